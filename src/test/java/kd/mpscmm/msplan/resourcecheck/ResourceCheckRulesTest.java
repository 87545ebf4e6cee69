/*
 * Calls the resource-check validation service, task methods and utilities directly, without forms,
 * so each rule is tested apart from the jobs that use it. config() loads a stored config by
 * number, and validate() turns the service's result map into a message, or null on success. Tests
 * change loaded configs in memory and pass them on unsaved. Stored data changes only through a
 * Host script, a delete, or the result building that buildResultData does.
 */
package kd.mpscmm.msplan.resourcecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.Host;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckDataValidService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/** The rules the resource-check jobs rest on. */
class ResourceCheckRulesTest {

    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/resourcecheck-data.json");
    }

    private static DynamicObject config(String number) {
        // Only these three numbers are mapped. Any other number gives null, and unboxing it for
        // Long.valueOf throws a NullPointerException.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(Map.of("RC-STOCK", 600001, "RC-SQL", 600002, "RC-GROUP", 600003)
                .get(number)), "msplan_resourcecheck");
    }

    private static String validate(DynamicObject config) {
        // The result flag decides: a null return means the config passed, otherwise the service's
        // message comes back.
        Map<String, Object> r = new ResourceCheckDataValidService().checkData(config, "submit", true);
        return (Boolean) r.get("result") ? null : (String) r.get("msg");
    }

    @Test
    void conditionsCompareNumbersAndTreatEmptyValues() {
        // Condition A compares by numeric value, so BigDecimal 8.0 holds against long 8.
        assertTrue(ExecResourceCheckTask.holds(new BigDecimal("8.0"), "A", 8L));
        // G holds for null and for blank text alike.
        assertTrue(ExecResourceCheckTask.holds(null, "G", null) && ExecResourceCheckTask.holds(" ", "G", null));
        // A null left side fails F against 5, 5 F 5 holds and 5 E 5 does not, and an unknown code
        // throws.
        assertFalse(ExecResourceCheckTask.holds(null, "F", 5));
        assertTrue(ExecResourceCheckTask.holds(5, "F", 5) && !ExecResourceCheckTask.holds(5, "E", 5));
        assertThrows(IllegalArgumentException.class, () -> ExecResourceCheckTask.holds(1, "Z", 1));
    }

    @Test
    void sqlParametersAreReplacedOnlyWhenEnabledAndAudited() {
        // CURORG is replaced with its value 100101, and ${OTHER} is left as written.
        assertEquals("select 1 where 100101 = ${OTHER}", ExecResourceCheckTask.buildSql("select 1 where ${CURORG} = ${OTHER}"));
        // Disabling the parameter through the list stops its replacement.
        host.run("list msplan_sqlparam app=msplan\nselect 0\nop disable");
        assertEquals("select ${CURORG}", ExecResourceCheckTask.buildSql("select ${CURORG}"));
    }

    @Test
    void simpleSqlIsOneLineCutToTheFieldLength() {
        // Runs of spaces, newlines and tabs become one space, and the ends are trimmed.
        assertEquals("select a from b", SqlParamUtils.getSimpleSql("select  a\n\tfrom b "));
        // The input is 7 + 400 + 1 = 408 characters long and is cut to 255.
        assertEquals(255, SqlParamUtils.getSimpleSql("select " + "x,".repeat(200) + "y").length());
        assertEquals("", SqlParamUtils.getSimpleSql(null));
    }

    @Test
    void filterTextJoinsRowsByTheirLogic() {
        // Blank filter JSON gives null.
        assertNull(ResourceCheckUtils.translateJsonString(" ", "pm_purapplybill"));
        // A row's logic joins it to the row before: logic 1 gives or, and a missing logic gives
        // and. Brackets and compare types are copied, and field names become display names.
        String json = "{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\">\",\"value\":[{\"value\":1}]},"
                + "{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[{\"value\":\"PA-1\"}],\"logic\":\"1\",\"leftBracket\":\"(\"},"
                + "{\"fieldName\":\"org.number\",\"compareType\":\"is null\",\"rightBracket\":\")\"}]}";
        assertEquals("申请数量 > 1 或者 (单据编号 = PA-1 并且 申请组织.number is null)", ResourceCheckUtils.translateJsonString(json, "pm_purapplybill"));
        // The entity prefix is dropped and only the first part of the path is turned into a
        // display name.
        assertEquals("申请组织.name", ResourceCheckUtils.getFieldName("pm_purapplybill", "pm_purapplybill.org.name"));
    }

    @Test
    void validationFindsProblemsPerCheckType() {
        // The stored config passes, and each case below reloads it so that only one change is
        // tested at a time.
        assertNull(validate(config("RC-STOCK")));
        DynamicObject stock = config("RC-STOCK");
        stock.getDynamicObjectCollection("checklogicentry").get(0).set("entryleftfieldnumber", "nosuchfield");
        assertEquals("字段“nosuchfield”不在实体“pm_purapplybill”中。", validate(stock));
        stock = config("RC-STOCK");
        // A malformed conversion formula is reported with the formula and the parse error.
        stock.getDynamicObjectCollection("resultfieldentry").get(0).set("resultconverttype", "1");
        stock.getDynamicObjectCollection("resultfieldentry").get(0).set("resultcalculateexc", "qty */ 2");
        assertTrue(validate(stock).startsWith("计算公式“qty */ 2”有误："), validate(stock));
        DynamicObject sql = config("RC-SQL");
        // A SQL check may only hold a query. After switching checktype to C, the Java class is
        // validated instead.
        sql.set("txtsql_tag", "delete from t_pm_purapplybill");
        assertEquals("“SQL查询”只能是查询语句。", validate(sql));
        sql.set("checktype", "C");
        sql.set("javapluginclass", "no.such.Plugin");
        assertEquals("Java插件“no.such.Plugin”不存在。", validate(sql));
        DynamicObject group = config("RC-GROUP");
        // A group may not contain another group, not even itself.
        group.getDynamicObjectCollection("groupcheckentry").addNew().set("resourcecheckitem", config("RC-GROUP"));
        assertEquals("检查项“RC-GROUP”是分组检查，不能再被分组。", validate(group));
    }

    /** A Java check plug-in: bills of more than 10 fail. */
    public static class BigQtyCheck implements BiFunction<String, Set<Object>, Map<Object, String>> {
        /**
         * Loads the bills for the ids as the entity's main type. Those with qty above 10 are
         * returned, keyed by pk with a message, and the test expects every bill not returned to
         * pass.
         */
        @Override
        public Map<Object, String> apply(String entity, Set<Object> ids) {
            Map<Object, String> failing = new HashMap<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(), ResourceCheckUtils.getMainEntityType(entity))) {
                if (bill.getInt("qty") > 10) {
                    failing.put(bill.getPkValue(), "big " + bill.getString("billno"));
                }
            }
            return failing;
        }
    }

    @Test
    void javaCheckFailsTheBillsItsPluginNamesWithinItsFilter() {
        // RC-SQL becomes a Java check in memory, and validation accepts BigQtyCheck.
        DynamicObject java = config("RC-SQL");
        java.set("checktype", "C");
        java.set("javapluginclass", BigQtyCheck.class.getName());
        assertNull(validate(java));
        // With null ids the check covers the bills its filter admits. Excluding PA-2 leaves two:
        // PA-1 fails with the plug-in's message and the other passes.
        java.set("javafilterrulevalue_tag", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"<>\",\"value\":[{\"value\":\"PA-2\"}]}]}");
        List<ExecResourceCheckTask.Outcome> outcomes = ExecResourceCheckTask.check(java, null);
        assertEquals(2, outcomes.size());
        assertEquals("big PA-1", outcomes.get(0).msg);
        assertTrue(outcomes.get(1).pass);
    }

    @Test
    void groupRunMapsItsItemsToTheGroupAndMarksTheLastResult() {
        Set<Long> all = new HashSet<>();
        Map<Long, Set<Long>> src = new HashMap<>();
        // The group is expanded into its items, so all holds each item once. src maps each item to
        // every selected config that brought it in, which is why RC-STOCK comes from both.
        Long tag = ResourceCheckUtils.buildResultData(new Object[]{600003L, 600001L}, all, src);
        assertEquals(Set.of(600001L, 600002L), all);
        assertEquals(Set.of(600003L, 600001L), src.get(600001L));
        assertEquals(Set.of(600003L), src.get(600002L));
        // The group's last result is labelled with its number and the returned tag, and the stored
        // result holds one summary row per item.
        assertEquals("RC-GROUP-" + tag, config("RC-GROUP").getString("lastcheckresult"));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(config("RC-GROUP").getLong("lastcheckresultid"), "msplan_checkresult")
                .getDynamicObjectCollection("sumentry").size());
    }

    @Test
    void billsWithoutMatchingCheckObjectFail() {
        // Of the two ids given, only one yields an outcome, and it passes.
        List<ExecResourceCheckTask.Outcome> outcomes = ExecResourceCheckTask.check(config("RC-STOCK"), Set.of(400001L, 400003L));
        assertEquals(1, outcomes.size());
        assertTrue(outcomes.get(0).pass);
        // Deleting M-1's stock rows leaves the first bill with no check object of matching
        // dimensions.
        DeleteServiceHelper.delete("im_inv_realbalance", new QFilter[]{new QFilter("material.number", "=", "M-1")});
        outcomes = ExecResourceCheckTask.check(config("RC-STOCK"), null);
        assertEquals("没有维度匹配的检查对象数据。", outcomes.get(0).msg);
    }
}
