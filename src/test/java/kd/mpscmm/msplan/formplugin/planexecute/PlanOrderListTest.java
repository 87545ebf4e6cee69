/*
 * Scripts the plan order list of app mrp on planorder.json. Each test selects list rows by their
 * position and runs an operation: drop, direct drop, split, batch update, correction or the logs.
 * It then checks the messages, the progress counts, the changed plan orders, and the target bills
 * and log rows those operations write. Operations that run with progress are waited out before
 * anything is queried.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class PlanOrderListTest {
    /**
     * Opens the list under app mrp, and each test appends its own script to this line.
     */
    private static final String LIST = "list mrp_planorder app=mrp\n";
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/planorder.json");
    }

    @Test
    void listShowsPlanViewOrgsAndTheMenuOrderType() {
        // The org filter F7 offers only ORG-P1 and ORG-P2, and PLO-8 is not shown. Reopened with
        // orderType=10030, the list has 3 rows and none of type 10040.
        String out = host.run(LIST + "filterf7 proorpurorg.id\nclose\nlist mrp_planorder orderType=10030");
        assertTrue(out.contains("candidates: ORG-P1, ORG-P2\n") && !out.contains("PLO-8"), out);
        assertTrue(out.endsWith("(3 rows)\n") && !out.substring(out.lastIndexOf("orderType=10030")).contains("ordertype=10040"), out);
    }

    @Test
    void dropMakesTargetBillsAndLogsThem() {
        // Drops rows 0 and 1 through the drop page, trying on row 2 a later start date, a date
        // before the prep date, quantity 0 and then 20. The last op drop reruns on the selection
        // the list kept.
        String out = host.run(LIST + "select 0 1\nop drop\nshow billtoconfig\n"
                + "set startdate 2026-01-13 row=1\nentry entryentity\nset startdate 2026-01-01 row=1\nset qty 0 row=1\nselect entryentity 0 1\nop drop\n"
                + "set qty 20 row=1\nop drop\nprogress 5\nclose\nclose\nop drop\nquery mrp_planorder billno,dropqty,dropstatus billno=PLO-2\n"
                + "query pm_purapplybill billno,billentry.applyqty\nlist mrp_dropplanorderlog");
        assertTrue(out.contains("billtoconfig = mrp_planorder_pm_purapplybill"), out);
        assertTrue(out.contains("enddate=2026-01-18 00:00:00") && out.contains("[tip] 计划开始日期必须大于计划准备日期。"), out);
        assertTrue(out.contains("[tip] 请填写第2行本次投放数量,投放数量大于0。") && out.contains("[success] 已投放。"), out);
        // the list selects the kept rows again with their new status: fully dropped PLO-1 is no longer audited
        assertTrue(out.contains("存在1条状态不为已审核的数据，不允许投放"), out);
        // Dropping 20 of PLO-2 makes PA-000002 with that same 20. PLO-2 ends with a different drop
        // status from the fully dropped PLO-1.
        assertTrue(out.contains("billno=PLO-2 dropqty=20.0000000000 dropstatus=C") && out.contains("billno=PA-000002 billentry.applyqty=20"), out);
        assertTrue(out.contains("billno=PLO-1 dropstatus=D targetorder=pm_purapplybill targetbillno=PA-000001"), out);
    }

    @Test
    void directDropRefusesComponentsWithoutManufacturingInfo() {
        // Direct drop of rows 2 and 3 is refused because PLO-4's component MAT-4 has no
        // manufacturing info. Row 2 alone then goes through and makes MO-000001 for 10.
        String out = host.run(LIST + "select 2 3\nop alldropstatusselect\nselect 2\nop alldropstatusselect\nprogress 5\n"
                + "query pom_mftorder billno,treeentryentity.qty");
        assertTrue(out.contains("[error] 计划订单PLO-4：组件物料编码：MAT-4未查询到生产信息。"), out);
        assertTrue(out.contains("投放总数：1，已投放：1，投放失败：0。") && out.contains("billno=MO-000001 treeentryentity.qty=10"), out);
        // planorder-blanktype.json is loaded into the same host. Row 7 then fails direct drop,
        // counted as 1 failure out of 1.
        String blankType = host.run("close\nload src/test/resources/planorder-blanktype.json\nrows\nselect 7\nop alldropstatusselect\nprogress 5");
        assertTrue(blankType.contains("投放总数：1，已投放：0，投放失败：1。"), blankType);
    }

    @Test
    void splitPreviewsAndMakesTheOrders() {
        // Row 0 can't be split because of its status. Row 4 split into 3 gives one row of 33.34
        // and two of 33.33, so setting row 2 to 30 makes the sum 96.67 and the split is refused.
        // Setting 33.33 again restores the total and the split goes through.
        String out = host.run(LIST + "select 0\nop split\nselect 4\nop split\nset qty 3\nop split\nentry entryentity\n"
                + "set orderqty 30 row=2\nshow sumqty\nop sure\nset orderqty 33.33 row=2\nset startdate 2026-01-13 row=2\nop sure\nrows\n"
                + "query mrp_planorder billno,enddate,availabledate,entryentity.entryrequireqty billno=PLO-000011");
        assertTrue(out.contains("[tip] 单据状态为暂存或已提交才允许拆分。") && out.contains("orderqty=33.34"), out);
        assertTrue(out.contains("sumqty = 96.67") && out.contains("[error] 拆分后订单数量之和必须等于原订单数量。"), out);
        // Only the output after the last rows command is checked: the new PLO-000011 is listed and
        // PLO-5 no longer is.
        String rows = out.substring(out.lastIndexOf("> rows"));
        assertTrue(out.contains("[success] 拆分成功") && rows.contains("billno=PLO-000011") && !rows.contains("billno=PLO-5 "), out);
        // The required quantity 66.66000 is twice the 33.33 set on row 2.
        assertTrue(out.contains("enddate=2026-01-16 00:00:00 availabledate=2026-01-19 00:00:00 entryentity.entryrequireqty=66.66000"), out);
    }

    @Test
    void listDirectDropDropsTheRestOfAuditedOrdersAndFailsOnARefusal() {
        // Direct drop of rows 2 and 6 drops what remains of each order. Row 4 is PLO-5, which is
        // not audited, and that single refusal fails the whole alldrop.
        String out = host.run(LIST + "select 2 6\nop alldrop\nselect 4\nop alldrop\nquery mrp_planorder billno,dropqty,dropstatus\n"
                + "query pm_purapplybill billno,billentry.applyqty\nquery pom_mftorder billno,treeentryentity.qty\nlist mrp_dropplanorderlog");
        assertTrue(out.contains("billno=PLO-3 dropqty=10.0000000000 dropstatus=D") && out.contains("billno=PLO-7 dropqty=100.0000000000 dropstatus=D"), out);
        assertTrue(out.contains("billno=PA-000001 billentry.applyqty=60") && out.contains("billno=MO-000001 treeentryentity.qty=10"), out);
        assertTrue(out.contains("billno=PLO-7 dropstatus=D targetorder=pm_purapplybill targetbillno=PA-000001"), out);
        assertTrue(out.contains("[error] 计划订单编码“PLO-5”单据状态不是已审核。\n  operation alldrop failed"), out);
    }

    @Test
    void batchUpdateChangesSavedOrdersAndLogsTheChange() {
        // Of the three rows selected, one is not in saved status, so 2 are updated. The child
        // progress page gets the field operation and the new value 120.
        String out = host.run(LIST + "select 0 4 5\nop batchupdfield\nconfirm yes\n"
                + "child msplan_batchupdprogress batchopera=1000000000000000601 newvalue=120\nprogress 5\nreturn success\n"
                + "query mrp_planorder billno,orderqty,endproqty billno=PLO-6\nlist msplan_planupdatelog");
        assertTrue(out.contains("存在1条状态不为暂存的数据") && out.contains("批量修改总数：2,已批量修改：2,批量修改失败：0"), out);
        // PLO-6's quantity goes from 30 to 120, endproqty follows it, and the update log records
        // the old and new value.
        assertTrue(out.contains("billno=PLO-6 orderqty=120.0000000000 endproqty=120") && out.contains("field=orderqty oldvalue=30 newvalue=120"), out);
    }

    @Test
    void batchUpdateRefusesTurningABoughtOrderIntoAMadeOne() {
        // Changing PLO-6's type from 10040 to 10030 is refused, and the stored type stays 10040.
        String out = host.run(LIST + "select 5\nop batchupdfield\n"
                + "child msplan_batchupdprogress batchopera=1000000000000000604 newvalue=\"10030\"\nprogress 5\nquery mrp_planorder billno,ordertype billno=PLO-6");
        assertTrue(out.contains("“PLO-6”订单类型不支持从外购修改成自制、外协") && out.contains("billno=PLO-6 ordertype=10040"), out);
    }

    @Test
    void correctionRepairsOrdersMarkedDroppedWithoutADownstreamBill() {
        // The correction page lists PLO-7. Confirming with no row selected draws the tip, and
        // confirming with row 0 selected runs the repair.
        String out = host.run(LIST + "select 6\nop compensate\nentry entryentity\nitem confirm\nselect entryentity 0\nitem confirm\n"
                + "query mrp_planorder billno,dropqty,dropstatus billno=PLO-7");
        assertTrue(out.contains("planorderno=PLO-7") && out.contains("[tip] 请选择需要执行的数据。") && out.contains("[success] 修复成功。"), out);
        // After the repair, the drop quantity is zero, printed as 0E-10 at scale 10, and the drop
        // status is A.
        assertTrue(out.contains("billno=PLO-7 dropqty=0E-10 dropstatus=A"), out);
    }

    @Test
    void logsOfUpdatesAndDropsOpenTheirBills() {
        // The drop log is filtered by q_caculatelog.number, and its status filter offers D and E.
        // Its two hyperlinks open the source plan order and the target purchase application.
        String out = host.run(LIST + "select 0\nop alldropstatusselect\nprogress 5\nclose\nop updatelog\nclose\nrows\nop updatelog\nselect 0\nop updatelog\nclose\nclose\n"
                + "list mrp_dropplanorderlog q_caculatelog.number=OP-20260105\nfilterf7 dropstatus\nhyperlink billlistap 0 billno\nclose\n"
                + "hyperlink billlistap 0 targetbillno");
        // the selection is kept when the drop page closes, cleared by a refresh
        assertTrue(out.contains("operation refresh done\n> op updatelog\nopened msplan_planupdatelog") && out.contains("[tip] 请选择需要执行的数据。"), out);
        assertTrue(out.contains("items: D, E") && out.contains("opened mrp_planorder (BillView") && out.contains("opened pm_purapplybill (BillView"), out);
    }
}
