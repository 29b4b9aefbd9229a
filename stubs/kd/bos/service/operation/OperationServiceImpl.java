// Stand-in for the platform's server-side operation service: a save of data objects, each checked for a number that
// another record of its entity already has; the records that pass are written to the store.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            String entity = obj.getDataEntityType().getName();
            if (obj.containsProperty("number")) {
                QFilter sameNumber = new QFilter("number", "=", obj.getString("number"));
                sameNumber.and(new QFilter("id", "!=", Values.key(obj.getPkValue())));
                if (!Store.query(entity, sameNumber).isEmpty()) {
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("number " + obj.getString("number") + " already exists"));
                    continue;
                }
            }
            result.getSuccessPkIds().add(Store.save(obj));
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        if (!result.isSuccess()) {
            result.setMessage(result.getAllErrorOrValidateInfo().size() + " of " + dataEntities.length + " records not saved");
        }
        return result;
    }
}
