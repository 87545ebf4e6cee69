/*
 * Runs the resource-check configuration form, its list operations and the result views through
 * Host scripts over a fixture of configs and pm_purapplybill bills. After a run, bill() reads a
 * bill back to see what the check wrote. List row indexes refer to configs in list order: the
 * asserts tie row 0 to RC-STOCK and row 3 to RC-DRAFT. Several tests change a stored config with
 * the data services before running it, so the outcome shows what that setting does.
 */
package kd.mpscmm.msplan.resourcecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** The resource-check jobs, driven through the stand-in host as a user would. */
class ResourceCheckJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/resourcecheck-data.json");
    }

    /**
     * Returns null when the check left the field empty.
     */
    private String bill(String billno, String field) {
        return QueryServiceHelper.queryOne("pm_purapplybill", field, new QFilter[]{new QFilter("billno", "=", billno)}).getString(field);
    }

    @Test
    void configFormFollowsTheCheckRangeAndPicksFiltersAndFields() {
        // One script picks the result and main entities and sets the check object entity. It adds
        // a field match row and answers its field picker with material. Then it builds a two-row
        // filter, where the trailing or joins the second row, and confirms it.
        String out = host.run("open msplan_resourcecheck app=msplan\nf7 resultentitynumber msplan_checkresult\nf7 mainentity pm_purapplybill\n"
                + "entry resultfieldentry\nset srcentity im_inv_realbalance\nop newfieldmatchentry\nclick targetfieldnumber row=0\nreturn material\n"
                + "cell filterentry filterrule 0\nfilter filtergridap qty > 10\nfilter filtergridap billno = PA-1 or\nclick btnok\nentry filterentry\nentry fieldmatchentry");
        // Choosing the result entity fills the result field entry, matching bizbillno to the
        // bill's billno.
        assertTrue(out.contains("resultfieldflag=bizbillno") && out.contains("resultsrcfieldflag=billno"), out);
        // Setting srcentity adds a filter row of entity type B for that entity.
        assertTrue(out.contains("entitytype=B filterentity=im_inv_realbalance"), out);
        // The filter text uses the fields' display names and joins the rows with the localized or.
        assertTrue(out.contains("filterrule=申请数量 > 10 或者 单据编号 = PA-1"), out);
        assertTrue(out.contains("targetfieldnumber=material") && out.contains("targetfieldname=物料"), out);
        // Switching checkrange to B clears the filter rows and srcentity. optest then reports that
        // a group check has no items.
        out = host.run("set checkrange B\nentry filterentry\nshow srcentity\nop optest\nshow textareafield");
        assertTrue(out.contains("(0 rows)") && out.contains("srcentity = null"), out);
        assertTrue(out.contains("textareafield = 分组检查的“检查项”不能为空。"), out);
        // The unsaved form is discarded, and a stored config is opened. On that config the filter
        // dialog's btnok is hidden or locked, so clicking it throws.
        out = host.run("close\nclose\nconfirm yes\nopen msplan_resourcecheck app=msplan pk=RC-STOCK\ncell filterentry filterrule 0\nclick btnok");
        assertTrue(out.contains("! IllegalStateException: Control btnok is hidden or locked"), out);
    }

    @Test
    void runningACheckWritesResultsAndTheBillsResultField() {
        // Row 3 is refused for not being audited and available, while row 0 runs after the confirm
        // question.
        String out = host.run("list msplan_resourcecheck app=msplan\nselect 3\nop execcheck\nselect 0\nop execcheck\nconfirm yes\nrows");
        assertTrue(out.contains("编码为“RC-DRAFT”的资源检查配置不处于审核可用状态。"), out);
        // Two bills are checked and one fails: PA-1 passes, PA-2 fails, and PA-3 is not checked,
        // so it keeps no result.
        assertTrue(out.contains("[success] 资源检查完成：共检查2行单据数据，1行未通过。"), out);
        assertEquals("通过", bill("PA-1", "checkresult"));
        // A failed bill stores the failed condition, written with display names, as its result
        // text.
        assertEquals("不满足检查逻辑：申请数量 <= 库存数量", bill("PA-2", "checkresult"));
        assertEquals(null, bill("PA-3", "checkresult"));
        // Row 0's result holds only the failed bill, with its quantity and material copied into
        // the biz fields.
        out = host.run("notice\nclose\nhyperlink billlistap 0 lastcheckresult\nentry entryentity");
        assertTrue(out.contains("[message] 资源检查完成") && out.contains("opened msplan_checkresult (ListView"), out);
        assertTrue(out.contains("bizbillno=PA-2") && out.contains("bizqty=8") && out.contains("bizmaterial=M-2") && out.contains("(1 rows)"), out);
        // checktype is locked on a stored config opened with edit.
        out = host.run("close\nedit 0\nset checktype B");
        assertTrue(out.contains("! IllegalStateException: Field checktype is locked"), out);
    }

    @Test
    void configBuiltInTheFormRuns() {
        // Builds a SQL config (checktype B) in the form, then saves, submits and audits it. It
        // then runs it as list row 4, where the SQL picks bills with fqty above 10.
        String out = host.run("list msplan_resourcecheck app=msplan\nop new\nset number RC-NEW\nset name 新配置\nf7 resultentitynumber msplan_checkresult\n"
                + "f7 mainentity pm_purapplybill\nset checktype B\ncode codesql select fid as id from t_pm_purapplybill where fqty > 10\n"
                + "op save\nop submit\nop audit\nclose\nrows\nselect 4\nop execcheck\nconfirm yes\nhyperlink billlistap 4 lastcheckresult\nentry entryentity");
        // Three bills are checked and only PA-1 fails, so the bills the SQL returns are the
        // failing ones.
        assertTrue(out.contains("[success] 资源检查完成：共检查3行单据数据，1行未通过。"), out);
        assertTrue(out.contains("bizbillno=PA-1") && out.contains("(1 rows)"), out);
    }

    @Test
    void formulaConversionsMatchDimensionsAndFillResultFields() {
        // Before the run, the second field match is changed to converttype 1 with formula baseqty
        // / 2 against qty. The second result field is changed to converttype 4 with qty * 2 + 1.
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(600001L, "msplan_resourcecheck");
        DynamicObject match = stock.getDynamicObjectCollection("fieldmatchentry").get(1);
        match.set("converttype", "1");
        match.set("targetfieldnumber", "qty");
        match.set("calculateexc", "baseqty / 2");
        stock.getDynamicObjectCollection("resultfieldentry").get(1).set("resultconverttype", "4");
        stock.getDynamicObjectCollection("resultfieldentry").get(1).set("resultcalculateexc", "qty * 2 + 1");
        SaveServiceHelper.save(new DynamicObject[]{stock});
        String out = host.run("list msplan_resourcecheck app=msplan\nselect 0\nop execcheck\nconfirm yes\nhyperlink billlistap 0 lastcheckresult\nentry entryentity");
        // PA-2 no longer finds a check object with matching dimensions, so it fails with the
        // no-match message. Its result row shows bizqty 17, that is qty 8 * 2 + 1.
        assertEquals("通过", bill("PA-1", "checkresult"));
        assertEquals("没有维度匹配的检查对象数据。", bill("PA-2", "checkresult"));
        assertTrue(out.contains("bizbillno=PA-2") && out.contains("bizqty=17"), out);
    }

    @Test
    void blankEntityTypeInTheCheckLogicReadsTheCheckedBill() {
        // Drops the second result field and rewrites the first logic row. Its left side becomes
        // baseqty of entity type B, its condition D, and its right side qty with no entity type,
        // which is then read from the checked bill.
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(600001L, "msplan_resourcecheck");
        stock.getDynamicObjectCollection("resultfieldentry").remove(1);
        DynamicObject logic = stock.getDynamicObjectCollection("checklogicentry").get(0);
        logic.set("entryleftentitytype", "B");
        logic.set("entryleftfieldnumber", "baseqty");
        logic.set("condition", "D");
        logic.set("entryrightentitytype", null);
        logic.set("entryrightfieldnumber", "qty");
        SaveServiceHelper.save(new DynamicObject[]{stock});
        host.run("list msplan_resourcecheck app=msplan\nselect 0\nop execcheck\nconfirm yes");
        // Under condition D, PA-1 passes and PA-2 fails.
        assertEquals("通过", bill("PA-1", "checkresult"));
        assertTrue(bill("PA-2", "checkresult").startsWith("不满足检查逻辑"), bill("PA-2", "checkresult"));
    }

    @Test
    void checkingChosenBillsChecksOnlyThose() {
        // Checking two configs together is refused because they differ in check range or return
        // field. Row 0 alone opens a bill picker, and returning its row 1 checks just that bill.
        String out = host.run("list msplan_resourcecheck app=msplan\nselect 0 1\nop execcheck_select\nselect 0\nop execcheck_select\nselect 1\nreturn");
        assertTrue(out.contains("只允许选择同一“检查范围”及“返回字段标识”的方案进行选单检查。"), out);
        assertTrue(out.contains("共检查1行单据数据，1行未通过。"), out);
        // PA-1 was not picked, so its result stays empty.
        assertEquals(null, bill("PA-1", "checkresult"));
    }

    @Test
    void checkPointIsSetOncePerEntityAndUnset() {
        // Setting two configs as check point at once is refused for the same entity, and so is
        // setting one that is already set. unset then clears it.
        String out = host.run("list msplan_resourcecheck app=msplan\nselect 0 1\nop setdefaultvale\nselect 0\nop setdefaultvale\nconfirm yes\n"
                + "rows\nselect 0\nop setdefaultvale\nop unsetdefaultvale\nconfirm yes\nrows");
        assertTrue(out.contains("检查范围“pm_purapplybill”只允许选择一个配置设置为检查项点。"), out);
        assertTrue(out.contains("已勾选“业务单据列表进行资源检查”，不允许重复设置。"), out);
        assertTrue(out.contains("RC-STOCK name=库存是否足够 mainentity=pm_purapplybill checktype=A status=C enable=1 isdefault=true"), out);
        // Only the listing after unset is searched, so the isdefault=true printed by the first
        // listing does not count.
        assertTrue(!out.substring(out.lastIndexOf("> rows")).contains("isdefault=true"), out);
    }

    @Test
    void groupResultShowsItsItemsAndBusinessResults() {
        // Runs the group config in row 2, opens its last result and walks each summary grid down
        // to its detail grid.
        String out = host.run("list msplan_resourcecheck app=msplan\nselect 2\nop execcheck\nconfirm yes\nhyperlink billlistap 2 lastcheckresult\n"
                + "billlist resultsumbilllistap\nbilllist bizresultsumbilllistap\nrowclick resultsumbilllistap 1\nbilllist resultdetialistgridviewap\n"
                + "rowclick bizresultsumbilllistap 2\nbilllist bizresultdetialbilllistap");
        assertTrue(out.contains("detialitem.number=RC-STOCK") && out.contains("detialitem.number=RC-SQL"), out);
        assertTrue(out.contains("bizbillno=PA-1 resourcecheck.number=RC-SQL checkpass=false checkmsg=申请数量超过10"), out);
        // Only the text after the last item detail listing is searched, so the items shown for
        // summary row 1 must be RC-SQL alone.
        String detail = out.substring(out.lastIndexOf("billlist resultdetialistgridviewap"));
        assertTrue(detail.contains("resourcecheck.number=RC-SQL") && !detail.contains("resourcecheck.number=RC-STOCK checkdate"), out);
        // The business detail for summary row 2 ends the output with its single failing RC-SQL
        // row.
        assertTrue(out.endsWith("checkmsg=申请数量超过10\n  (1 rows)\n"), out);
        out = host.run("close\nhyperlink billlistap 0 lastcheckresult\nbilllist bizresultsumbilllistap");
        assertTrue(out.contains("bizbillno=PA-1 resourcecheck.number=RC-STOCK checkpass=true") && out.contains("bizbillno=PA-2 resourcecheck.number=RC-STOCK checkpass=false"), out);
    }

    @Test
    void listValidationTestShowsTheProblemsOfEachConfig() {
        // Both configs pass the validation test while the SQL parameter is enabled.
        String out = host.run("list msplan_resourcecheck app=msplan\nselect 0 1\nop optest");
        assertTrue(out.contains("[success] 校验测试成功。"), out);
        // With the first SQL parameter disabled, RC-SQL's SQL fails to run, and optest writes that
        // into the text area.
        out = host.run("close\nlist msplan_sqlparam app=msplan\nedit 0\nop disable\nclose\nclose\nlist msplan_resourcecheck app=msplan\nselect 0 1\nop optest\nshow textareafield");
        assertTrue(out.contains("textareafield = RC-SQL SQL执行出错"), out);
    }

    @Test
    void sqlParameterPluginIsTested() {
        // The stored plug-in runs and prints its value. java.lang.String is refused for not
        // extending the standard interface, and type B is refused for not being a fixed parameter.
        String out = host.run("list msplan_sqlparam app=msplan\nedit 0\nop testplguinclassvalue\nset pluginclass java.lang.String\nop testplguinclassvalue\n"
                + "set type B\nop testplguinclassvalue");
        assertTrue(out.contains("[success] 执行取数结果：100101"), out);
        assertTrue(out.contains("[error] 取数插件未继承标准接口类"), out);
        assertTrue(out.contains("参数类型不为“固定参数”，不允许进行测试。"), out);
    }

    @Test
    void parameterFormSwitchesTheQueue() {
        // isbatchcompute true fills execqueue with the batch consumer's queue, and false empties
        // it.
        String out = host.run("list msplan_resourcecheck app=msplan\nop paramset\nset isbatchcompute true\nshow execqueue\nset isbatchcompute false\nshow execqueue");
        assertTrue(out.contains("execqueue = kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchTaskConsumer_queue"), out);
        assertTrue(out.endsWith("execqueue = \n"), out);
    }

    @Test
    void exportSqlScriptsTheSelectedConfigs() {
        // exportsql with nothing selected is refused. With row 1 it writes INSERT statements
        // holding RC-SQL into the text area.
        String out = host.run("list msplan_resourcecheck app=msplan\nop exportsql\nselect 1\nop exportsql\nshow textareafield");
        assertTrue(out.contains("未选择需要导出脚本的数据。"), out);
        assertTrue(out.contains("INSERT INTO t_msplan_resourcecheck (fid,") && out.contains("'RC-SQL'"), out);
        // A new, unsaved config cannot be exported.
        out = host.run("close\nclose\nopen msplan_resourcecheck app=msplan\nop exportsql");
        assertTrue(out.contains("当前配置数据未保存，不允许执行脚本导出。"), out);
    }

    @Test
    void listsOfOtherAppsShowTheirOwnConfigsOnly() {
        // The list filters configs by the app it is opened from: pm shows none, msmpmm all four.
        assertTrue(host.run("list msplan_resourcecheck app=pm").contains("(0 rows)"));
        assertTrue(host.run("list msplan_resourcecheck app=msmpmm").contains("(4 rows)"));
    }
}
