// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

/** Runs an entity's operation on records: its operation plug-ins, then save, submit/audit (status A→B→C),
 *  unsubmit/unaudit (back to A), enable/disable, delete. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        DynamicObject[] objs = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            objs[i] = BusinessDataServiceHelper.loadSingle(pks[i], entityNumber);
        }
        return executeOperate(operationKey, entityNumber, objs, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objs, OperateOption option) {
        MainEntityType type = Meta.form(entityNumber).getEntityType();
        String opType = Meta.form(entityNumber).operations.getOrDefault(operationKey, operationKey);
        OperationResult r = new OperationResult();
        if (!Meta.runOpPlugins(Meta.form(entityNumber), operationKey, objs, option, r)) {
            return r;
        }
        String from = Map.of("submit", "A", "audit", "B", "unsubmit", "B", "unaudit", "C").get(opType);
        String to = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A").get(opType);
        for (DynamicObject o : objs) {
            if ("delete".equals(opType)) {
                Store.delete(type, o.getPkValue());
                r.getSuccessPkIds().add(o.getPkValue());
                continue;
            }
            String status = o.containsProperty("billstatus") ? "billstatus" : "status";
            if (from != null && o.containsProperty(status) && !from.equals(o.getString(status))) {
                r.addErrorInfo(new kd.bos.entity.operate.result.OperateErrorInfo(
                        String.format("%s：数据状态不允许%s。", o.getString("number"), operationKey), o.getPkValue()));
                continue;
            }
            if (to != null && o.containsProperty(status)) {
                o.set(status, to);
            }
            if (opType.endsWith("able") && o.containsProperty("enable")) {
                o.set("enable", "enable".equals(opType) ? "1" : "0");
            }
            Store.save(o);
            r.getSuccessPkIds().add(o.getPkValue());
        }
        return r;
    }
}
