// Stand-in for the platform's operation result.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success;
    private final java.util.List<Object> successPkIds = new java.util.ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public java.util.List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
