package kd.mpscmm.msplan.formplugin.planexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mservice.PlanOrderDropServiceImpl;

/**
 * Convert rules for plan orders, dropping to purchase requests, and batch edits of plan orders.
 */
class PlanOrderDropRulesTest {
    @BeforeEach
    void start() {
        Host.start().run("load src/test/resources/planorder.json");
    }

    private static long id(String billno) {
        return QueryServiceHelper.queryOne("mrp_planorder", "id", new QFilter[]{new QFilter("billno", "=", billno)}).getLong("id");
    }

    @Test
    void rulesAreTheEnabledOnesAndEachOrderGoesToTheFirstThatAdmitsIt() {
        // Only one enabled rule leads to pm_purapplybill, and none remains once order type "10030"
        // is applied.
        List<ConvertRuleElement> rules = BOTPHelper.getRules("mrp_planorder", "pm_purapplybill");
        assertEquals(1, rules.size());
        assertTrue(BOTPHelper.excludeConvertRuleByOrdertype(rules, "10030").isEmpty());
        // The list must be mutable: excludeConvertRule removes the orders it assigns to a rule.
        List<Long> ids = new ArrayList<>(List.of(id("PLO-1"), id("PLO-3")));
        Map<ConvertRuleElement, java.util.Set<Long>> byRule = BOTPHelper.excludeConvertRule(rules, ids, "mrp_planorder");
        assertEquals(java.util.Set.of(id("PLO-1")), byRule.get(rules.get(0)));
        // PLO-3 fits no rule and stays in the list.
        assertEquals(List.of(id("PLO-3")), ids);
    }

    @Test
    @SuppressWarnings("unchecked")
    void dropRefusesUnauditedOrdersAndMoreThanTheRest() {
        ConvertRuleElement rule = BOTPHelper.getRules("mrp_planorder", "pm_purapplybill").get(0);
        // PLO-7 asks 61 with 60 left, PLO-6 is not audited, and PLO-2 drops 50, all that is left
        // of it.
        Map<String, Object> r = new PlanOrderDropServiceImpl().dropPlanOrder(List.of(id("PLO-7"), id("PLO-6"), id("PLO-2")), "mrp_planorder",
                null, Map.of(id("PLO-7"), new BigDecimal(61), id("PLO-2"), new BigDecimal(50)), rule);
        Map<Long, String> errors = (Map<Long, String>) r.get("error");
        assertTrue(errors.get(id("PLO-7")).contains("剩余投放数量60") && errors.get(id("PLO-6")).contains("不是已审核"), errors.toString());
        assertEquals(List.of(id("PLO-2")), r.get("success"));
        DynamicObject order = BusinessDataServiceHelper.loadSingle(id("PLO-2"), "mrp_planorder");
        // Dropping the whole rest sets dropstatus "D" and leaves surplusdropqty at zero.
        assertEquals("D", order.getString("dropstatus"));
        assertEquals(0, order.getBigDecimal("surplusdropqty").signum());
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchUpdateRefusesUnsavedOrdersAPurchasedToMadeTypeAndAnEarlyStart() {
        PlanOrderBatchUpdateService service = new PlanOrderBatchUpdateService();
        DynamicObject type = BusinessDataServiceHelper.loadSingle(1000000000000000604L, "msplan_batch_edit");
        // Edit type 604 sets order type "10030": PLO-6 may not go from purchased to self-made, and
        // PLO-1 is still only saved.
        Map<Long, String> errors = (Map<Long, String>) service.batchUpdate(List.of(id("PLO-6"), id("PLO-1")), "mrp_planorder", type, "10030").get("error");
        assertTrue(errors.get(id("PLO-6")).contains("不支持从外购修改成自制") && errors.get(id("PLO-1")).contains("暂存状态"), errors.toString());
        DynamicObject start = BusinessDataServiceHelper.loadSingle(1000000000000000602L, "msplan_batch_edit");
        // Edit type 602 sets a start date that must fall after PLO-5's preparation date.
        Map<String, Object> r = service.batchUpdate(List.of(id("PLO-5")), "mrp_planorder", start, Timestamp.valueOf("2026-01-02 00:00:00"));
        assertTrue(((Map<Long, String>) r.get("error")).get(id("PLO-5")).contains("计划开始日期必须大于计划准备日期"), r.toString());
    }
}
