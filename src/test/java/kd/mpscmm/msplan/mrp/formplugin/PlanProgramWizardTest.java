/*
 * Exercises the plan program list, base form, wizard and summary page by feeding Host command
 * scripts and matching the printed output. After a script it reads the stored plan back through
 * plan() to check what the forms saved. OPEN and MODELS are script prefixes shared by several
 * tests, so a test that uses both starts on the wizard's third step. Within a test the scripts run
 * in order on one Host, and each script continues from the view the previous one left.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/** The plan program list and the three-step wizard (msplan_planprogramnew), driven as a user would. */
class PlanProgramWizardTest {
    /** Opens PP-1 (a new-style plan) from the new-style list: the wizard. */
    static final String OPEN = "list mrp_planprogram app=mrp isNew=1\nhyperlink billlistap 0 number\n";
    /** Step 1: the whole org range; step 2: demand and supply models and the matching dimension. */
    static final String MODELS = "check treeviewap -1\nclick next\n"
            + "event customcontrolap3 setDemand {}\nselect 0\nreturn\nevent customcontrolap3 setSupply {}\nselect 0\nreturn\n"
            + "event customcontrolap3 MatchingOne {}\nreturn 200105\nclick next\n";

    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/planprogram-data.json");
    }

    /**
     * Dotted names such as mul.number fetch the referenced record's number. The summary test
     * relies on the result being null once the plan is deleted.
     */
    static DynamicObject plan(String number) {
        return QueryServiceHelper.queryOne("mrp_planprogram", "status,step,mul.number,demandmodel.number,supplymodel.number,relativetransfer.number,day",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void listHidesOtherPlansAndOpensNewStylePlansInTheWizardAndOldOnesInTheBill() {
        // PP-3 is the plan the list must filter out. The hyperlink steps below use list rows 0 and
        // 1 by index.
        String out = host.run("list mrp_planprogram app=mrp isNew=1");
        assertTrue(out.contains("PP-1") && out.contains("PP-2") && !out.contains("PP-3"), out);
        // Opening the new-style plan in the wizard locks its record, which Host reports as a
        // locked line.
        out = host.run("hyperlink billlistap 0 number\nviews");
        assertTrue(out.contains("msplan_planprogramnew (FormView") && out.contains("locked mrp_planprogram 400001"), out);
        // close returns to the list before row 1 is opened, and that plan opens in the plain bill
        // view.
        out = host.run("close\nhyperlink billlistap 1 number\nviews");
        assertTrue(out.contains("mrp_planprogram (BaseView"), out);
    }

    @Test
    void listCopiesANewStylePlanThroughTheBaseFormAndAuditsOnlySubmittedPlans() {
        // One script covers both paths. Copying row 0 opens the base form rather than a bill copy,
        // and auditing row 1 (PP-2) fails on its status. The rows listing must still show a row
        // with no step and status A.
        String out = host.run("list mrp_planprogram app=mrp isNew=1\nop copy\nop audit\nselect 0\nop copy\nviews\nclose\nselect 1\nop audit\nrows");
        // with no row selected, copy and audit are refused before the list's plug-ins run
        assertTrue(out.contains("> op copy\n  [tip] 请选择要执行的数据。\n> op audit\n  [tip] 请选择要执行的数据。\n"), out);
        assertTrue(out.contains("opened msplan_planprogrambase") && out.contains("[error] PP-2：数据状态不允许audit。"), out);
        assertTrue(out.contains("step=null status=A"), out);
        // Copying row 1 opens an editable copy. The first save is refused for the empty number,
        // and the second saves it as PP-4 with the name it was copied with.
        out = host.run("select 1\nop copy\nop save\nset number PP-4\nop save\nclose\nrows");
        assertTrue(out.contains("[error] 请填写“编码”。") && out.contains("number=PP-4 name=旧方案"), out);
        // Audit now passes because submit ran first, and the stored row gains step -2 and status
        // C.
        out = host.run("select 1\nop submit\nselect 1\nop audit\nrows");
        assertTrue(out.contains("operation audit done") && out.contains("number=PP-2 name=旧方案 type=A step=-2 status=C"), out);
    }

    @Test
    void wizardRunsItsThreeStepsAndSubmitsThePlan() {
        // In one script, show number must print the demand model DM-1 chosen in MODELS. The
        // businessentity F7 opens a view-only list whose F7 throws. Submit with outofdate 2 but no
        // day is refused and leaves the wizard open.
        String out = host.run(OPEN + MODELS + "event customcontrolap3 showDemand {}\nshow number\nset name X\nf7 businessentity\nclose\nset outofdate 2\nclick submit\nviews");
        assertTrue(out.contains("number = DM-1") && out.contains("open for viewing only\n> f7 businessentity\n  ! IllegalStateException: mrp_resourceregister_cf_n is open for viewing only\n> close\nclosed mrp_resourceregister_cf_n") && out.contains("[tip] 请填写指定拖期期间的值") && !out.contains("提交成功") && out.contains("msplan_planprogramnew (FormView"), out);
        // The refused submit must leave the stored status untouched.
        assertEquals("A", plan("PP-1").getString("status"));
        // With day filled the same submit succeeds, and the summary page replaces the wizard.
        out = host.run("set day 3\nclick submit\nviews");
        assertTrue(out.contains("提交成功") && out.contains("msplan_planprogramsu (FormView"), out);
        // The stored plan must carry every choice from the wizard: the relation, both models,
        // relativetransfer BFT-M and the day.
        DynamicObject plan = plan("PP-1");
        assertEquals("B", plan.getString("status"));
        assertEquals("-2", plan.getString("step"));
        assertEquals("MUL-1", plan.getString("mul.number"));
        assertEquals("DM-1", plan.getString("demandmodel.number"));
        assertEquals("SM-1", plan.getString("supplymodel.number"));
        assertEquals("BFT-M", plan.getString("relativetransfer.number"));
        assertEquals(3, plan.getInt("day"));
    }

    @Test
    void switchingToAnotherRelationListsItsNodes() {
        // Leaves the wizard after step 1, so the next script starts back on the list.
        host.run(OPEN + "check treeviewap -1\nclick next\nclose");
        // Reopening PP-1 and clicking card row 1 must switch to MUL-2 and list its node N-2.
        String out = host.run("hyperlink billlistap 0 number\nclick cardentryflexpanelap row=1\nbilllist billlistap");
        assertTrue(out.contains("shownumber: MUL-2") && out.contains("nodenumber=N-2"), out);
    }

    @Test
    void summaryPageMovesTheStatusChecksTheDaySettingAndDeletes() {
        // The summary page has no pre control, so Host reports the missing control instead of
        // going back.
        String out = host.run(OPEN + MODELS + "click submit\nclick pre");
        assertTrue(out.contains("No control pre on msplan_planprogramsu"), out);
        // item runs the summary page's menu actions in turn. The DemandModel event, answered with
        // a field list, must map demand to the returned text without reloading the demand priority
        // mapping.
        out = host.run("item audit\nitem disable\nitem enable\nitem unaudit\nevent customcontrolap2 DemandModel {'row':0}\nreturn [{'id':'billno','text':'单据编号'}]");
        assertTrue(out.contains("审核成功") && out.contains("禁用成功") && out.contains("启用成功") && out.contains("反审核成功")
                && out.contains("\"demand\":\"单据编号\"") && !out.contains("需求优先级映射已重新加载"), out);
        // After audit, disable, enable and unaudit the plan is back to status A.
        assertEquals("A", plan("PP-1").getString("status"));
        // Submit from the summary page applies the same day rule as the wizard and must leave the
        // status at A.
        out = host.run("set outofdate 2\nitem submit");
        assertTrue(out.contains("提交失败") && out.contains("请填写指定拖期期间的值"), out);
        assertEquals("A", plan("PP-1").getString("status"));
        // Submit, unsubmit and submit again end in status B with day 5 stored.
        out = host.run("set day 5\nitem submit\nitem unsubmit\nitem submit");
        assertTrue(!out.contains("需求优先级映射已重新加载"), out);
        assertEquals("B", plan("PP-1").getString("status"));
        assertEquals(5, plan("PP-1").getInt("day"));
        // Delete runs after unsubmit and must ask no confirmation. It closes the summary page and
        // removes the record, so plan() then returns null.
        out = host.run("item unsubmit\nitem delete");
        assertTrue(out.contains("删除成功") && !out.contains("[confirm"), out);
        out = host.run("views");
        assertTrue(!out.contains("msplan_planprogramsu"), out);
        assertEquals(null, plan("PP-1"));
    }

    @Test
    void newPlanFromTheBaseFormOpensTheWizardWhichShowsNodesAndWarnsBeforeClosingUnsavedChanges() {
        // The value returned to the base form is the record the wizard then locks, and the
        // wizard's data carries code PP-2.
        String out = host.run("list mrp_planprogram app=mrp isNew=1\nop new\nreturn 400002");
        assertTrue(out.contains("opened msplan_planprogrambase") && out.contains("\"code\":\"PP-2\"") && out.contains("locked mrp_planprogram 400002"), out);
        // Lists the relation choices, then opens a node detail from the node grid and another from
        // a demand node click. Splitting on the layout name into 3 parts means exactly two node
        // detail layouts opened.
        out = host.run("listbox listboxap relationid\nhyperlink billlistap 0 demandorg_number\nclose\nevent customcontrolap1 nodeClick {'type':'demand','id':'100101'}\nclose");
        assertTrue(out.contains("\"type\":\"supply\"") && out.contains("caption: 供应网络")
                && out.split("opened mrp_nodedetails_layout").length == 3, out);
        // Changing planoutlook makes close ask before discarding, and the question names the
        // changed field. Answering no cancels the close.
        out = host.run("set planoutlook 30\nclose\nconfirm no");
        assertTrue(out.contains("是否不保存直接退出") && out.contains("计划展望期") && out.contains("cancelled"), out);
        // Answering yes closes the wizard and releases the lock it took when it opened.
        out = host.run("close\nconfirm yes\nviews");
        assertTrue(out.contains("unlocked mrp_planprogram 400002") && out.contains("closed msplan_planprogramnew"), out);
    }
}
