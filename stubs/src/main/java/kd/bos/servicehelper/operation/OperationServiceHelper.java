// Stand-in for the Kingdee Cosmic platform class of this name: runs an entity's operation on objects (the type comes
// from the entity's metadata): its operation plug-ins, then save/submit/audit/unaudit moving the status, or delete.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        FormMeta meta = Meta.form(entityNumber);
        OperationResult r = new OperationResult();
        if (!Meta.runOpPlugins(meta, operationKey, dataEntities, option, r)) {
            return r;
        }
        String type = meta.operations.getOrDefault(operationKey, operationKey);
        for (DynamicObject o : dataEntities) {
            if ("delete".equals(type)) {
                Store.delete((MainEntityType) o.getDataEntityType(), o.getPkValue());
            } else {
                String status = Map.of("submit", "B", "audit", "C", "unaudit", "A").get(type);
                String field = o.containsProperty("billstatus") ? "billstatus" : "status";
                if (status != null && o.containsProperty(field)) {
                    o.set(field, status);
                }
                Store.save(o);
            }
            r.getSuccessPkIds().add(o.getPkValue());
        }
        return r;
    }
}
