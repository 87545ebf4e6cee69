/*
 * Drives the plan data control view schema form on planprogram-data.json. It checks the tree
 * contents, saving and duplicate names, deleting with a schema node or the root focused,
 * recreating the default schema, and the close prompt. Results are read both from the form output
 * and from queries on the stored org view records.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

/** The plan data control view schemas (PlanBizViewSchemaFormPlugin on the platform's org view maintenance). */
class PlanBizViewSchemaTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/planprogram-data.json");
    }

    @Test
    void onlyPlanSchemasAreShownSavedWithoutDuplicatesAndDeleted() {
        String out = host.run("open mrp_planbizviewschema app=mrp");
        // The root node label and the default schema are shown, while the non-plan schema is left
        // out.
        assertTrue(out.contains("16\\16:计划数据控制 [914427355726916608:计划控制视图默认方案]") && !out.contains("非计划方案"), out);
        out = host.run("treeclick schematree 914427355726916608\nset name 计划控制视图A\nitem bar_save\nquery bos_org_structure org.number,isctrlunit");
        // Saving locks the schema record, and the org structure query then shows ORG-1 as a
        // control unit.
        assertTrue(out.contains("locked bos_org_viewschema 914427355726916608") && out.contains("保存成功")
                && out.contains("org.number=ORG-1 isctrlunit=true"), out);
        out = host.run("item bar_new\nset number PV-2\nset name 计划控制视图A\nitem bar_save");
        // A new schema with a name already used in the view is refused and its save is cancelled.
        assertTrue(out.contains("该组织视图方案中已存在") && out.contains("save cancelled"), out);
        out = host.run("set name 计划控制视图B\nitem bar_save\nclose\nopen mrp_planbizviewschema app=mrp");
        assertTrue(out.contains("计划控制视图B") && out.contains("计划控制视图A"), out);
        out = host.run("treeclick schematree 914427355726916608\nitem bar_del\nquery bos_org_viewschema number");
        // Deleting the focused default schema removes it and leaves PV-2.
        assertTrue(out.contains("删除成功") && out.contains("number=PV-2") && !out.contains("number=PlanSchemeDefault"), out);
    }

    @Test
    void deleteWithTheRootFocusedDeletesNothing() {
        // The root node id contains a backslash. Delete still reports done, with no number parse
        // error, and the default schema stays.
        String out = host.run("open mrp_planbizviewschema app=mrp\ntreeclick schematree 16\\\\16\nitem bar_del\nquery bos_org_viewschema number");
        assertTrue(out.contains("operation delete done") && !out.contains("NumberFormatException") && out.contains("number=PlanSchemeDefault"), out);
    }

    @Test
    void initDataCreatesTheDefaultSchemaAndCloseAsksWhenChanged() {
        String out = host.run("open mrp_planbizviewschema app=mrp\ntreeclick schematree 914427355726916608\nitem bar_del\nitem bar_init\n"
                + "query bos_org_viewschema number");
        // The init action recreates the default schema after it was deleted.
        assertTrue(out.contains("number=PlanSchemeDefault"), out);
        out = host.run("set isdatachangedflag true\nitem bar_close\nconfirm yes\nviews");
        // With the changed flag set, closing asks before leaving, and "confirm yes" closes the
        // form.
        assertTrue(out.contains("是否不保存直接退出") && out.contains("closed mrp_planbizviewschema"), out);
    }
}
