/*
 * Drives the material plan scope relation form through a Host session and checks the text each run
 * prints. Every test starts from the state that start() builds: demo data is loaded, plan scope is
 * turned on, one warehouse relation W1 is saved, and a new material relation form is left open.
 * Later commands act on that open form. Each assertion searches the combined output for candidate
 * lists, messages or field values, and passes the whole output as the failure message.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class MatPlanScopRelaPluginTest {
    /**
     * A fresh Host for each test. It holds the stack of open forms, so each run call carries on
     * from where the last one stopped.
     */
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        // The order here matters. Plan scope must be initialised before a plan scope list accepts
        // "new". W1 ties ORG-P1 to inventory org ORG-I1 under strategy SSP-1, and the candidate
        // tests below rely on that. The closing "op new" leaves the material relation form open.
        host.run("load examples/demo-data.json\nopen msplan_planscopeinit\nitem init\nconfirm ok\nclose\n"
                + "list msplan_planscope_whs app=msplan\nop new\nf7 inv_supply_strategy SSP-1\nf7 planscope ORG-P1\nf7 invorg ORG-I1\nset number W1\nop save\nclose\n"
                + "list msplan_matplanscop app=msplan\nop new");
    }

    @Test
    void relationIsFilledAndSaved() {
        String out = host.run("f7 material MAT-1\nf7 planscope ORG-P1\nf7 supplier_org ORG-I1\nf7 supplier_warehouse WH-1\n"
                + "f7 supplier_shipping LOC-1\nf7 operator OP-1\nset plantype B\nset number R1\nop save\nclose\nrows");
        // "rows" lists the saved records after the form is closed. The record's createorg comes
        // out as ORG-P1, the same org picked as planscope.
        assertTrue(out.contains("operation save done") && out.contains("number=R1 createorg.number=ORG-P1 material.number=MAT-1 planscope.number=ORG-P1"), out);
    }

    @Test
    void f7CandidatesFollowTheFilledFields() {
        String out = host.run("f7 operator\nf7 supplier_org\nf7 supplier_warehouse\nf7 supplynetwork\nf7 planscope\nf7 in_storage_warehouse");
        assertTrue(out.contains("candidates: OP-1\n"), out);
        assertTrue(out.contains("candidates: ORG-I1, ORG-P1\n"), out);
        // The supplier warehouse picker refuses to open until a supplier org is chosen. The
        // in-storage warehouse picker refuses until a plan scope is filled.
        assertTrue(out.contains("请先选择“供货组织”。") && out.contains("请先填写“计划范围”。"), out);
        assertTrue(out.contains("candidates: SN-1\n") && out.contains("candidates: ORG-P1\n"), out);
        // This run continues on the same form. With ORG-I1 chosen, the warehouse candidates
        // appear. Shipping still needs a warehouse, and once WH-2 is picked the shipping
        // candidates narrow to LOC-2.
        out = host.run("f7 supplier_org ORG-I1\nf7 supplier_warehouse\nf7 supplier_shipping\nf7 supplier_warehouse WH-2\nf7 supplier_shipping");
        assertTrue(out.contains("candidates: WH-1, WH-2\n") && out.contains("请先选择“供货仓库”。") && out.contains("candidates: LOC-2\n"), out);
    }

    @Test
    void changingAFieldClearsTheFieldsThatDependOnIt() {
        String out = host.run("f7 supplier_org ORG-I1\nf7 supplier_warehouse WH-1\nf7 supplier_shipping LOC-1\nf7 supplier_warehouse WH-2\n"
                + "show supplier_shipping\nf7 supplier_org ORG-P1\nshow supplier_warehouse");
        // Picking a new warehouse clears supplier_shipping. Picking a new supplier org clears
        // supplier_warehouse.
        assertTrue(out.contains("supplier_shipping = null") && out.contains("supplier_warehouse = null"), out);
    }

    @Test
    void materialNeedsAnAuditedMaterialPlanAndAChangeMayClearTheEntry() {
        String out = host.run("f7 material MAT-2\nshow material");
        assertTrue(out.contains("未维护“已审核”、“可用”的“物料计划信息”") && out.contains("material = null"), out);
        // MAT-1 fills materialattr. Changing the material to MAT-3 asks first; cancelling keeps
        // MAT-1 and the two added entry rows. The next run confirms the change, and the entry is
        // emptied.
        out = host.run("f7 material MAT-1\nshow materialattr\naddrow entrymatplanscop 2\nf7 material MAT-3\nconfirm cancel\nshow material\nentry entrymatplanscop");
        assertTrue(out.contains("materialattr = 10030") && out.contains("修改“物料编码”会清空分录值") && out.contains("material = MAT-1") && out.contains("(2 rows)"), out);
        out = host.run("f7 material MAT-3\nconfirm ok\nentry entrymatplanscop");
        assertTrue(out.contains("(0 rows)"), out);
    }

    @Test
    void planTypeDecidesRequiredFields() {
        String out = host.run("f7 material MAT-1\nset number R2\nset plantype A\nop save\nset plantype E\nop save\nset max 9\nset min 1\nop save");
        // The two refused saves report a missing reorder point and a missing maximum stock. The
        // third save, after max and min are set, completes.
        assertTrue(out.contains("请填写“再订货点”。") && out.contains("请填写“最大库存”。") && out.contains("operation save done"), out);
    }

    @Test
    void inStorageOrgComesFromThePlanScopeWarehouse() {
        // Closes the open form and list, then builds plan scope PS-B of type B through save,
        // submit and audit. It then saves relation W2, which places WH-2 in ORG-I1, and opens a
        // new material relation on PS-B.
        String out = host.run("close\nclose\nlist msplan_planscope app=msplan\nop new\nset number PS-B\nset type B\nop save\nop submit\nop audit\nclose\nclose\n"
                + "list msplan_planscope_whs app=msplan\nop new\nf7 planscope PS-B\nf7 warehouse WH-2\nf7 invorg ORG-I1\nset number W2\nop save\nclose\nclose\n"
                + "list msplan_matplanscop app=msplan\nop new\nf7 planscope PS-B\nf7 in_storage_warehouse\nf7 in_storage_warehouse WH-2\nshow in_storage_org");
        // The only in-storage warehouse offered is WH-2. Picking it fills in_storage_org from W2's
        // inventory org.
        assertTrue(out.contains("candidates: WH-2\n") && out.contains("in_storage_org = ORG-I1"), out);
    }

    @Test
    void importIsRefusedWhilePlanScopeIsOff() {
        // The first import succeeds while plan scope is on. After "uninit" through the init form,
        // a second import is rejected with the not-enabled error.
        String out = host.run("import number=I1 material=MAT-1\nclose\nclose\nopen msplan_planscopeinit\nevent tbmain shortCuts [17,18,79]\nitem uninit\nclose\n"
                + "open msplan_matplanscop app=msplan\nimport number=I2 material=MAT-1");
        assertTrue(out.contains("imported msplan_matplanscop") && out.contains("[error] 计划范围参数未启用。"), out);
    }
}
