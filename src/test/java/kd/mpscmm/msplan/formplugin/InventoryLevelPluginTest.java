/*
 * Tests the msplan_invlevel bill as used from apps im and mrp. The app sets the plan type (B in
 * im, A in mrp) and which plans a list shows. The chosen dimension decides the visible columns,
 * and a dimension switch clears the rows only after a confirm. The row F7s cascade from org to
 * group standard, group and material, and the reorder point is derived from the row values. The
 * newPlanWithGroupDimension helper leaves an open unsaved bill whose row 0 later tests fill in.
 */
package kd.mpscmm.msplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Session;

class InventoryLevelPluginTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/calendar-inventory-data.json");
    }

    /** A new inventory plan (app im) with the org + group + material dimension and one row of org ORG-P1. */
    private String newPlanWithGroupDimension() {
        // The commands select a dimension, add a row, then set the org, so row 0 exists before any
        // row-level command.
        return host.run("list msplan_invlevel app=im\nop new\nf7 dimension DIM-GRP\naddrow entryentity\nset bos_org ORG-P1 row=0");
    }

    @Test
    void importedPlansGetTheTypeOfTheirAppAndAppearInItsList() {
        // Imports under mrp, then under im, then lists mrp again to see only mrp plans.
        String out = host.run("list msplan_invlevel app=mrp\nop new\nimport billno=IL-X dimension=DM-NONE\nimport billno=IL-M dimension=DIM-MRP\nclose\nclose\n"
                + "list msplan_invlevel app=im\nop new\nimport billno=IL-I dimension=DIM-GRP\nclose\nclose\nlist msplan_invlevel app=mrp");
        // A dimension number that does not exist fails that import with this error.
        assertTrue(out.contains("[error] “库存水位维度”的值“DM-NONE”不存在，引入失败。"), out);
        // The mrp list ends with IL-M alone, of type A.
        assertTrue(out.endsWith("[0] billno=IL-M type=A dimension.number=DIM-MRP billstatus=A\n  (1 rows)\n"), out);
        assertTrue(host.run("list msplan_invlevel app=im").contains("[0] billno=IL-I type=B dimension.number=DIM-GRP billstatus=A\n  (1 rows)"));
    }

    @Test
    void theBillIsLaidOutByItsDimensionAndAnUnsupportedDimensionIsRefused() {
        // A new plan in im shows type B, and choosing the location dimension DIM-LOC is refused
        // with a tip.
        String out = host.run("list msplan_invlevel app=im\nop new\nshow type\nf7 dimension DIM-LOC");
        assertTrue(out.contains("type = B") && out.contains("[tip] 库存水位信息不支持仓位的维度，请重新设置。"), out);
        FormView bill = Session.current();
        // After the refusal the row shows the org but neither material nor plan tag columns.
        assertTrue(bill.isVisible("bos_org") && !bill.isVisible("bd_material") && !bill.isVisible("plantag"));
        // With the group dimension, group, material and material name columns become visible, and
        // the warehouse column stays hidden.
        host.run("set dimension DIM-GRP\nconfirm ok");
        assertTrue(bill.isVisible("bd_materialgroup") && bill.isVisible("bd_material") && bill.isVisible("materialname"));
        assertFalse(bill.isVisible("bd_warehouse"));
    }

    @Test
    void switchingTheDimensionAsksFirstClearingTheRowsOnOkAndRestoringOnCancel() {
        newPlanWithGroupDimension();
        // Cancelling the switch restores DIM-GRP and keeps the one row.
        String out = host.run("set dimension DIM-LOC\nconfirm cancel\nshow dimension\nentry entryentity");
        assertTrue(out.contains("切换库存水位维度将清除水位信息") && out.contains("dimension = DIM-GRP") && out.contains("(1 rows)"), out);
        // Confirming the switch sets DIM-LOC and clears every row.
        out = host.run("set dimension DIM-LOC\nconfirm ok\nshow dimension\nentry entryentity");
        assertTrue(out.contains("dimension = DIM-LOC") && out.contains("(0 rows)"), out);
    }

    @Test
    void theRowF7sCascadeFromOrgToStandardToGroupToMaterial() {
        // Without an org on the row, the group standard F7 offers nothing.
        String out = host.run("list msplan_invlevel app=im\nop new\nf7 dimension DIM-GRP\naddrow entryentity\nf7 bd_materialgroupstandard row=0");
        assertTrue(out.endsWith("candidates: (none)\n"), out);
        // With org ORG-P1, the standard F7 offers STD-1 and STD-DEF and the group F7 offers GRP-1
        // and GRP-2.
        out = host.run("set bos_org ORG-P1 row=0\nf7 bd_materialgroupstandard row=0\nf7 bd_materialgroupstandard STD-1 row=0\n"
                + "f7 bd_materialgroup row=0\nf7 bd_material row=0\nf7 bd_materialgroup GRP-1 row=0\nf7 bd_material row=0");
        assertTrue(out.contains("candidates: STD-1, STD-DEF") && out.contains("candidates: GRP-1, GRP-2"), out);
        // with the group in the dimension, the material needs a group and is one of that group's
        assertTrue(out.contains("candidates: (none)\n> f7 bd_materialgroup GRP-1") && out.endsWith("candidates: MAT-1\n"), out);
        // Changing the standard clears the group chosen under the previous one.
        out = host.run("f7 bd_materialgroupstandard STD-DEF row=0\nshow bd_materialgroup");
        assertTrue(out.contains("bd_materialgroup = null"), out);
    }

    @Test
    void aNewRowOfAnOrgTakesTheGroupStandardLastChosenForThatOrg() {
        newPlanWithGroupDimension();
        // Row 0 takes STD-DEF under ORG-P1, and the new row 1 set to ORG-P1 gets STD-DEF too.
        // Moving row 0 to ORG-I1 then clears its standard.
        String out = host.run("f7 bd_materialgroupstandard STD-DEF row=0\naddrow entryentity\nset bos_org ORG-P1 row=1\nset bos_org ORG-I1 row=0\nentry entryentity");
        assertTrue(out.contains("[1] seq=2") && out.split("\\[1] seq=2")[1].contains("bd_materialgroupstandard=STD-DEF"), out);
        assertTrue(out.split("\\[1] seq=2")[0].contains("bd_materialgroupstandard=null"), out);
    }

    @Test
    void theReorderPointIsDailyConsumptionTimesLeadTimePlusSafetyStockExceptForExternalPlansAndInMrp() {
        newPlanWithGroupDimension();
        // The reorder point stays null until daily consumption is set: 2.5 × 3 + 10 = 17.5.
        String out = host.run("set safeinv 10 row=0\nset leadtime 3 row=0\nshow reorder\nset dailyconsume 2.5 row=0\nshow reorder");
        assertTrue(out.contains("reorder = null") && out.contains("reorder = 17.5"), out);
        // With plan type C, raising safety stock to 20 leaves 17.5 instead of 2.5 × 3 + 20 = 27.5.
        out = host.run("set plantype C\nset safeinv 20 row=0\nshow reorder");
        assertTrue(out.contains("reorder = 17.5"), out);
        // The unsaved bill asks before closing: no keeps it open and yes closes it. A new mrp plan
        // then has type A with dimension DIM-MRP.
        out = host.run("close\nconfirm no\nclose\nconfirm yes\nclose\nlist msplan_invlevel app=mrp\nop new\nshow type dimension\nset bos_org ORG-P1 row=-1\n");
        assertTrue(out.contains("[confirm YesNo] 检测到您有更改内容，是否不保存直接退出？ 计划类型") && out.contains("confirm no\n> close\n  [confirm"), out);
        assertTrue(out.contains("confirm yes\nclosed msplan_invlevel") && out.contains("type = A") && out.contains("dimension = DIM-MRP"), out);
        // In mrp the dimension cannot be changed.
        assertFalse(Session.current().isEnabled("dimension"));
        // In mrp nothing is derived: 1 × 1 + 1 would be 2, yet reorder stays null.
        out = host.run("addrow entryentity\nset safeinv 1 row=0\nset leadtime 1 row=0\nset dailyconsume 1 row=0\nshow reorder");
        assertTrue(out.contains("reorder = null"), out);
    }

    @Test
    void auditSetsTheAuditorAndEachAppListsItsOwnPlansExportingOneAtATime() {
        newPlanWithGroupDimension();
        // The script saves, then audits (refused), submits, audits (passes) and audits again
        // (refused). It then saves a second plan, IL-2, under mrp.
        String out = host.run("f7 bd_materialgroupstandard STD-1 row=0\nf7 bd_materialgroup GRP-1 row=0\nf7 bd_material MAT-1 row=0\nset billno IL-1\n"
                + "op save\nop audit\nop submit\nop audit\nop audit\nclose\nclose\nlist msplan_invlevel app=mrp\nop new\naddrow entryentity\n"
                + "set bos_org ORG-P1 row=0\nf7 bd_warehouse WH-1 row=0\nf7 bd_material MAT-3 row=0\nset billno IL-2\nop save\nclose");
        // audit only from submitted: refused before submit and once audited
        assertEquals(2, out.split("IL-1：数据状态不允许audit。").length - 1, out);
        kd.bos.dataentity.entity.DynamicObject il1 = kd.bos.servicehelper.QueryServiceHelper.queryOne("msplan_invlevel", "billstatus,auditor",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("billno", "=", "IL-1")});
        // The one passing audit leaves status C and the current user as auditor.
        assertEquals("C", il1.getString("billstatus"));
        assertEquals(kd.bos.context.RequestContext.get().getCurrUserId(), il1.getLong("auditor"));
        // Exporting with no row selected gives a tip; with one selected, a download.
        out = host.run("rows\nop exportlist\nselect 0\nop exportlist\nclose\nlist msplan_invlevel app=im\nselect 0\nshow");
        // The mrp list shows IL-2, of type A, and not the im plan IL-1.
        assertTrue(out.contains("billno=IL-2 type=A") && !out.contains("billno=IL-1 type=B dimension.number=DIM-GRP billstatus=A"), out);
        assertTrue(out.contains("[tip] 请先选中一行数据进行导出。") && out.contains("[download] "), out);
        assertTrue(out.contains("billno=IL-1 type=B dimension.number=DIM-GRP billstatus=C"), out);
        // an audited plan is not deleted from its list; unaudited, it is
        out = host.run("select 0\nop delete\nrows\nselect 0\nop unaudit\nselect 0\nop delete\nrows");
        // Deleting the audited IL-1 fails and keeps it listed; after unaudit the delete empties
        // the list.
        assertTrue(out.contains("[error] IL-1：数据状态不允许delete。") && out.contains("billstatus=C\n  (1 rows)") && out.endsWith("(0 rows)\n"), out);
    }
}
