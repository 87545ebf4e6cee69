/*
 * On save with the islog option, loads the stored copy of every order being saved in one query and
 * compares each header field's old and new value as normalised text. It writes one
 * msplan_planupdatelog row per differing field, stamped with the current user and time. text()
 * makes values comparable: references become their primary key, dates are cut to the second,
 * decimals lose trailing zeros, and empty strings become null. Orders with no stored copy get no
 * log.
 */
package kd.mpscmm.msplan.opplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.RefIdProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划订单保存：带 islog 选项时（如批量修改），为每个改变了的表头字段记一条修改日志（msplan_planupdatelog）
 */
public class PlanOrderSaveLogOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the presence of the islog variable counts; its value is not read.
        if (!"save".equals(e.getOperationKey()) || getOption().getVariableValue("islog") == null) {
            return;
        }
        DynamicObject[] orders = e.getDataEntities();
        if (orders.length == 0) {
            return;
        }
        // 表头字段（不含分录与引用id），一次取出全部原单
        List<IDataEntityProperty> props = orders[0].getDynamicObjectType().getProperties().stream()
                .filter(p -> !(p instanceof EntryProp || p instanceof RefIdProp)).collect(Collectors.toList());
        // Keyed by primary key so each saved order finds its stored copy. The load asks only for
        // the header field names and filters by the ids of all orders.
        Map<Object, DynamicObject> olds = new HashMap<>();
        for (DynamicObject old : BusinessDataServiceHelper.load(orders[0].getDynamicObjectType().getName(),
                props.stream().map(IDataEntityProperty::getName).collect(Collectors.joining(",")),
                new QFilter[]{new QFilter("id", "in", Arrays.stream(orders).map(DynamicObject::getPkValue).collect(Collectors.toList()))})) {
            olds.put(old.getPkValue(), old);
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject order : orders) {
            DynamicObject old = olds.get(order.getPkValue());
            // With no stored row there is nothing to compare, so the order is skipped.
            if (old == null) {
                continue;
            }
            for (IDataEntityProperty p : props) {
                String oldValue = text(old.get(p.getName()));
                String newValue = text(order.get(p.getName()));
                // Because text is compared, 1.50 against 1.5, or the same reference reloaded, is
                // not a change; null and "" both count as null.
                if (!Objects.equals(oldValue, newValue)) {
                    DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msplan_planupdatelog");
                    log.set("planorderid", order.getPkValue());
                    log.set("billno", order.getString("billno"));
                    log.set("field", p.getName());
                    log.set("oldvalue", oldValue);
                    log.set("newvalue", newValue);
                    log.set("modifier", RequestContext.get().getCurrUserId());
                    log.set("modifytime", new Date());
                    logs.add(log);
                }
            }
        }
        // All logs are saved in one call; with no changes the array is empty.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            // A reference compares by its pk, e.g. "123456", so edits inside the referenced record
            // are not logged.
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            // Milliseconds are dropped, so times that differ only below a second count as equal.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        // Anything else uses toString, e.g. Boolean true gives "true".
        return v == null || "".equals(v) ? null : v.toString();
    }
}
