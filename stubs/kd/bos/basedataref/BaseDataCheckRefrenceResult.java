// Stand-in for the platform's result of a reference check: where the reference was found.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(RefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public RefenceKey getRefenceKey() {
        return refenceKey;
    }
}
