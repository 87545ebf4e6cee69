// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.operation;

import java.util.Date;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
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
        OperationResult r = new OperationResult();
        if (!Meta.runOpPlugins(Meta.form(entityNumber), operationKey, objs, option, r)) {
            return r;
        }
        return perform(operationKey, entityNumber, objs, r);
    }

    /** The work of the operation on each record, after its operation plug-ins (a form's and a list's operations too):
     *  the status it starts from is checked (an audited bill is not deleted; base data is, as msplan saves its data
     *  sources audited and deletes them), a referenced base-data record is not deleted, audit stores its auditor. */
    public static OperationResult perform(String operationKey, String entityNumber, DynamicObject[] objs, OperationResult r) {
        MainEntityType type = Meta.form(entityNumber).getEntityType();
        String opType = Meta.form(entityNumber).operations.getOrDefault(operationKey, operationKey);
        String from = Map.of("submit", "A", "audit", "B", "unsubmit", "B", "unaudit", "C").get(opType);
        String to = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A").get(opType);
        for (DynamicObject o : objs) {
            String name = o.containsProperty("number") ? o.getString("number") : o.containsProperty("billno") ? o.getString("billno") : String.valueOf(o.getPkValue());
            String status = o.containsProperty("billstatus") ? "billstatus" : "status";
            boolean delete = "delete".equals(opType);
            if (o.containsProperty(status) && (delete ? "bill".equals(Meta.form(entityNumber).kind) && "C".equals(o.getString(status))
                    : from != null && !from.equals(o.getString(status)))) {
                r.addErrorInfo(new OperateErrorInfo(String.format("%s：数据状态不允许%s。", name, operationKey), o.getPkValue()));
                continue;
            }
            if (delete) {
                Map<Object, BaseDataCheckRefrenceResult> refs = type instanceof BasedataEntityType
                        ? new BaseDataCheckRefrence().checkRef((BasedataEntityType) type, new Object[]{o.getPkValue()}) : Map.of();
                if (!refs.isEmpty()) {
                    String by = Meta.form(refs.get(o.getPkValue()).getRefenceKey().getRefEntityKey()).getEntityType().getDisplayName().toString();
                    r.addErrorInfo(new OperateErrorInfo(String.format("%s：已被“%s”引用，不能删除。", name, by), o.getPkValue()));
                    continue;
                }
                Store.delete(type, o.getPkValue());
                r.getSuccessPkIds().add(o.getPkValue());
                continue;
            }
            if (to != null && o.containsProperty(status)) {
                o.set(status, to);
            }
            if (opType.endsWith("able") && o.containsProperty("enable")) {
                o.set("enable", "enable".equals(opType) ? "1" : "0");
            }
            if (opType.endsWith("audit") && o.containsProperty("auditor")) {
                o.set("auditor", "audit".equals(opType) ? AbstractFormDataModel.reference((BasedataProp) type.getProperty("auditor"), RequestContext.get().getCurrUserId()) : null);
            }
            if (opType.endsWith("audit") && o.containsProperty("auditdate")) {
                o.set("auditdate", "audit".equals(opType) ? new Date() : null);
            }
            if (o.containsProperty("billno") && Meta.form(entityNumber).codeRule != null && (o.getString("billno") == null || o.getString("billno").isEmpty())) {
                o.set("billno", CodeRuleServiceHelper.getNumber(entityNumber, o, null));
            }
            Store.save(o);
            r.getSuccessPkIds().add(o.getPkValue());
        }
        return r;
    }
}
