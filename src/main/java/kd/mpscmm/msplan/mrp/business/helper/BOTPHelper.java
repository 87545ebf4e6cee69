/*
 * Selects conversion rules for pushing orders: getRules loads the enabled rules between two
 * entities, excludeConvertRuleByOrdertype drops rules whose ordertype run condition excludes a
 * given type, and excludeConvertRule gives each order id to the first rule, in list order, whose
 * condition its row meets. All three read a rule's run condition only through condition(), which
 * understands a single "field=v1,v2" form.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 单据转换（BOTP）规则帮助类
 */
public class BOTPHelper {

    private BOTPHelper() {
    }

    /**
     * 源单到目标单的启用的转换规则；目标单为空时没有规则
     */
    public static List<ConvertRuleElement> getRules(String srcEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        if (StringUtils.isBlank(targetEntity)) {
            return rules;
        }
        for (ConvertRuleElement rule : ConvertMetaServiceHelper.loadRules(srcEntity, targetEntity)) {
            if (rule.isEnabled()) {
                rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * 去掉运行条件不接受该订单类型的规则（条件为空的规则接受所有订单）
     */
    public static List<ConvertRuleElement> excludeConvertRuleByOrdertype(List<ConvertRuleElement> rules, String ordertype) {
        List<ConvertRuleElement> result = new ArrayList<>();
        for (ConvertRuleElement rule : rules) {
            String[] condition = condition(rule);
            // Kept when there is no parsable condition, when the condition is on a field other
            // than ordertype, or when the type equals one of the listed values exactly; e.g.
            // "ordertype=A,B" keeps the rule for A and drops it for C.
            if (condition == null || !"ordertype".equals(condition[0]) || Arrays.asList(condition[1].split(",")).contains(ordertype)) {
                result.add(rule);
            }
        }
        return result;
    }

    /**
     * 把订单分给运行条件满足的第一条规则，分到的订单从 orderIds 中移除（剩下的没有可用规则）
     */
    public static Map<ConvertRuleElement, Set<Long>> excludeConvertRule(List<ConvertRuleElement> rules, List<Long> orderIds, String entity) {
        // LinkedHashMap keeps rules in input order. orderIds is edited in place, so afterwards the
        // caller holds only the orders no rule accepted.
        Map<ConvertRuleElement, Set<Long>> result = new LinkedHashMap<>();
        for (ConvertRuleElement rule : rules) {
            // Stops querying once every order has been assigned.
            if (orderIds.isEmpty()) {
                break;
            }
            QFilter filter = new QFilter("id", "in", new ArrayList<>(orderIds));
            String[] condition = condition(rule);
            if (condition != null) {
                // The condition becomes an "in" filter on the named field of the order entity,
                // e.g. "ordertype=A,B" gives ordertype in (A, B).
                filter.and(new QFilter(condition[0], "in", condition[1].split(",")));
            }
            Set<Long> ids = new HashSet<>();
            for (DynamicObject order : QueryServiceHelper.query(entity, "id", new QFilter[]{filter})) {
                ids.add(order.getLong("id"));
            }
            // Rules that match none of the remaining orders are left out of the map.
            if (!ids.isEmpty()) {
                result.put(rule, ids);
                // Removing matched ids here means a later rule never receives an order already
                // given to an earlier one.
                for (Iterator<Long> it = orderIds.iterator(); it.hasNext(); ) {
                    if (ids.contains(it.next())) {
                        it.remove();
                    }
                }
            }
        }
        return result;
    }

    /** 运行条件 "字段=值1,值2" 拆为 {字段, 值列表}；无条件为 null */
    private static String[] condition(ConvertRuleElement rule) {
        String condition = rule.getRunCondition();
        // Text without "=" counts as no condition.
        if (StringUtils.isBlank(condition) || !condition.contains("=")) {
            return null;
        }
        // Splits only at the first "=", so a value may itself contain "="; the two sides are
        // trimmed, but the comma-separated values are not, e.g. "ordertype = A,B" gives
        // {"ordertype", "A,B"}.
        String[] parts = condition.split("=", 2);
        return new String[]{parts[0].trim(), parts[1].trim()};
    }
}
