/*
 * Drives the plan-order edit form through text scripts run on a Host and checks the printed output
 * of each script. Each test starts a fresh Host that loads a data file and selects an
 * organization. Most tests then create a new order from the list with a fixed order type, set
 * quantity 10 and material FG-1, and run further commands. The assertions cover filling from the
 * material plan, BOM expansion and reselection, quantity and date recalculation, field checks, F7
 * candidates, and saving, submitting, copying and numbering.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class PlanOrderEditTest {
    /**
     * Every test begins from this data file and organization; each script is a series of
     * newline-separated commands.
     */
    private static final String DATA = "load src/test/resources/planorder-data.json\norg ORG-P1\n";
    /**
     * Opens the list with an order-type menu parameter and creates a new order from it.
     */
    private static final String NEW_FABRICATED = "list mrp_planorder orderType=10030\nop new\n";

    private Host host;

    @BeforeEach
    void start() {
        // A new Host for each test keeps one test's script state out of the next test.
        host = Host.start();
        host.run(DATA);
    }

    private String newOrder(String script) {
        // The shared base of quantity 10 and material FG-1 gives the reference amounts used by the
        // quantity assertions.
        return host.run(NEW_FABRICATED + "set orderqty 10\nset material FG-1\n" + script);
    }

    @Test
    void orderTypeMenuGivesCaptionOrderTypeAndDefaultPlanScope() {
        // Checks the caption shown, and that an order created afterwards from the list takes the
        // list's order type and the plan scope set up by the init step.
        String out = host.run("open mrp_planorder orderType=10040\nclose\nopen msplan_planscopeinit app=msplan\nitem init\nconfirm ok\nclose\n"
                + NEW_FABRICATED + "show ordertype planscope");
        assertTrue(out.contains("caption: 外购计划订单"), out);
        assertTrue(out.contains("ordertype = 10030\n  planscope = ORG-P1\n"), out);
    }

    @Test
    void materialFillsItsPlanAndAMaterialOfAnotherTypeIsRefused() {
        // Setting a material fills the unit, planner, inbound org, warehouse and BOM from its plan
        // record.
        String out = newOrder("show materialattr unit planpersonid inwarorg inwarehouse bom\nset material PU-1\nshow material");
        assertTrue(out.contains("materialattr = 10030\n  unit = PCS\n  planpersonid = OP-1\n  inwarorg = ORG-P1\n  inwarehouse = WH-1\n  bom = BOM-FG-1"), out);
        // Switching to a material of another type is refused with a tip, and the material stays
        // FG-1.
        assertTrue(out.contains("[tip] 不存在物料属性与订单类型一致的物料计划信息。") && out.contains("material = FG-1"), out);
    }

    @Test
    void bomIsExpandedAndManufacturingVersionRepicksIt() {
        String out = newOrder("entry entryentity entrymaterial entrystandqty entryrequireqty\nentry copentry copentryallqty\n"
                + "show manuversion\nset manuversion null\nshow bom\nentry entryentity\nset manuversion MV-1\nshow bom");
        // At quantity 10, RM-1 has standard 10.00 and required 11.00, and RM-2 has 40.00 and
        // 42.00.
        assertTrue(out.contains("entrymaterial=RM-1 entrystandqty=10.00") && out.contains("entryrequireqty=11.00"), out);
        assertTrue(out.contains("entrymaterial=RM-2 entrystandqty=40.00") && out.contains("entryrequireqty=42.00"), out);
        assertTrue(out.contains("copentryallqty=5.0") && out.contains("manuversion = MV-1"), out);
        // Clearing the manufacturing version clears the BOM and its rows, and setting the version
        // again picks BOM-FG-1 back.
        assertTrue(out.contains("bom = null\n> entry entryentity\n  (0 rows)") && out.endsWith("bom = BOM-FG-1\n"), out);
    }

    @Test
    void configuredCodePicksTheBomOfItsConfiguration() {
        String out = host.run(NEW_FABRICATED + "set orderqty 10\nset material FG-C\nshow bom\nset configuredcode CC-1\nshow bom\n"
                + "entry entryentity entrymaterial entrystandqty\nset configuredcode null\nshow bom");
        // Without a configured code no BOM is chosen, which matches the zero-code rule in
        // getBomAndChildEntryInfo.
        assertTrue(out.contains("bom = null\n> set configuredcode CC-1\n> show bom\n  bom = BOM-FG-C"), out);
        assertTrue(out.contains("[0] entrymaterial=RM-1 entrystandqty=3.00\n  (1 rows)") && out.endsWith("bom = null\n"), out);
        String saved = host.run("op save");
        // Saving after the configured code is cleared is refused with a required-field error.
        assertTrue(saved.contains("[error] 请填写“配置号”。"), saved);
    }

    @Test
    void keyPartFlagComesFromTheMaterialOrFromTheBomAsTheAppParameterSays() {
        String fromMaterial = newOrder("entry entryentity entrymaterial iskeypart");
        assertTrue(fromMaterial.contains("[0] iskeypart=true entrymaterial=RM-1"), fromMaterial);
        // Discards the open order and loads a second data file, after which the same component
        // reports iskeypart false.
        host.run("close\nconfirm yes\nclose\nload src/test/resources/planorder-keypart.json");
        String fromBom = newOrder("entry entryentity entrymaterial iskeypart");
        assertTrue(fromBom.contains("[0] iskeypart=false entrymaterial=RM-1"), fromBom);
    }

    @Test
    void materialTabExpandsTheBomAgainUnlessLocked() {
        String out = newOrder("delrow entryentity 0\ntab tabap tabpageap1\nentry entryentity entrymaterial\n"
                + "set materiallock true\ndelrow entryentity 0\ntab tabap tabpageap1\nentry entryentity entrymaterial");
        // Deleting a row and revisiting the material tab restores both rows; once the order is
        // locked, the deleted row stays gone.
        assertTrue(out.contains("[0] entrymaterial=RM-1\n  [1] entrymaterial=RM-2\n  (2 rows)"), out);
        assertTrue(out.endsWith("[0] entrymaterial=RM-2\n  (1 rows)\n"), out);
    }

    @Test
    void auxPropertyPicksTheBomOfItsValue() {
        String out = host.run(NEW_FABRICATED + "set orderqty 10\nset material FG-A\nset auxproperty BLUE\nshow bom\n"
                + "entry entryentity entrymaterial\nset auxproperty RED\nshow bom\nset auxproperty null\nshow bom");
        assertTrue(out.contains("bom = BOM-FG-A-BLUE\n> entry entryentity entrymaterial\n  [0] entrymaterial=RM-2"), out);
        assertTrue(out.contains("bom = BOM-FG-A-RED") && out.endsWith("bom = null\n"), out);
        // 无本辅助属性的BOM时，按影响计划的辅助属性值取
        out = host.run("set auxproperty BLUE-L\nshow bom");
        assertTrue(out.endsWith("bom = BOM-FG-A-BLUE\n"), out);
    }

    @Test
    void orderQuantityRecalculatesRowsLockedOrNot() {
        String out = newOrder("set orderqty 20\nentry entryentity entryrequireqty\nentry copentry copentryallqty\n"
                + "set materiallock true\nset orderqty 30\nentry entryentity entryrequireqty\nentry copentry copentryallqty");
        // Rows follow the quantity with or without the lock: 11 → 22 → 33 and 42 → 82 → 122, so
        // RM-2 stays a constant 2 above its standard quantity. Co-product totals go to 10.0 and
        // then 15.0.
        assertTrue(out.contains("[0] entryrequireqty=22.00\n  [1] entryrequireqty=82.00") && out.contains("copentryallqty=10.0"), out);
        assertTrue(out.contains("[0] entryrequireqty=33.00\n  [1] entryrequireqty=122.00") && out.contains("copentryallqty=15.0"), out);
    }

    @Test
    void dateChainFollowsThePlanCalendarAndRefusesBadDates() {
        String out = newOrder("set orderdate 2026-12-12\nshow startdate enddate availabledate\nentry entryentity entryrequiredate\n"
                + "set startdate 2026-12-01\nshow startdate\nset unfoldbomdate 2100-06-01");
        // Start, end and available dates are derived in sequence from the order date along the
        // plan calendar.
        assertTrue(out.contains("startdate = 2026-12-15 00:00:00\n  enddate = 2026-12-18 00:00:00\n  availabledate = 2026-12-21 00:00:00"), out);
        assertTrue(out.contains("[0] entryrequiredate=2026-12-15 00:00:00\n  [1] entryrequiredate=2026-12-16 00:00:00"), out);
        // A start date before the preparation date is rejected, and the previous start date is
        // restored.
        assertTrue(out.contains("[tip] 计划开始日期必须大于计划准备日期。\n> show startdate\n  startdate = 2026-12-15"), out);
        assertTrue(out.contains("[tip] 展BOM时间不在有效期内。"), out);
    }

    @Test
    void orgAndSupplyRuleChangesAndComponentRowEdits() {
        String out = newOrder("set org ORG-I1\nshow supplyrule material inwarorg\nset supplyrule 1\nconfirm cancel\nshow supplyrule\n"
                + "set supplyrule 1\nconfirm ok\nshow supplyrule inwarorg\nset material FG-1\naddrow entryentity\n"
                + "set entryscraprate 1 row=2\nset entryrequiredate 2020-01-01 row=2\nset entrymaterial RM-2 row=2\n"
                + "entry entryentity entrymaterial entrymaterialplanid entrysupplyorgunitid\nset entrymaterial RM-2 row=0\n"
                + "show inwarehouse\nset inwarorg ORG-I1\nshow inwarehouse");
        assertTrue(out.contains("supplyrule = 3\n  material = null\n  inwarorg = ORG-I1"), out);
        // Cancelling the supply-rule confirmation keeps rule 3; confirming sets rule 1 and puts
        // the inbound org back to ORG-P1.
        assertTrue(out.contains("> confirm cancel\n> show supplyrule\n  supplyrule = 3") && out.contains("supplyrule = 1\n  inwarorg = ORG-P1"), out);
        assertTrue(out.contains("[tip] 变动损耗率超出大于等于0小于1的范围。"), out);
        assertTrue(out.contains("[tip] 订单物料第3行，需求日期不在计划开始时间和计划完成时间之间。"), out);
        assertTrue(out.contains("[2] entrymaterialplanid=RM-2 entrymaterial=RM-2 entrysupplyorgunitid=ORG-P1"), out);
        // Rows expanded from the BOM lock their material, so row 0 cannot be changed.
        assertTrue(out.contains("Field entrymaterial is locked on row 0"), out);
        assertTrue(out.contains("inwarehouse = WH-1\n> set inwarorg ORG-I1\n> show inwarehouse\n  inwarehouse = null"), out);
    }

    @Test
    void f7sNeedTheirFieldsAndOfferPlanViewOrgs() {
        String out = host.run(NEW_FABRICATED + "f7 configuredcode\nf7 manuversion\nf7 proorpurorg\nset orderqty 10\nset material FG-1\n"
                + "f7 planpersonid\nf7 entrywarehouse row=1\nf7 inwarelocation\nf7 entrylocation row=1");
        // F7s for configured code and manufacturing version are cancelled with a tip until a
        // material is entered.
        assertTrue(out.contains("[tip] 请先录入物料。\n  F7 of configuredcode cancelled\n> f7 manuversion\n  [tip] 请先录入物料。"), out);
        assertTrue(out.contains("candidates: ORG-I1, ORG-P1"), out);
        assertTrue(out.contains("f7 planpersonid\n  candidates: OP-1\n> f7 entrywarehouse row=1\n  candidates: WH-2\n> f7 inwarelocation\n  candidates: LOC-1"), out);
        assertTrue(out.contains("[tip] 订单物料第2行，请先录入仓库。"), out);
        String noSupplyOrg = host.run("set proorpurorg null\nf7 planscope\nf7 material");
        // With no supply org, the plan scope and material F7s are refused, each with its own tip.
        assertTrue(noSupplyOrg.contains("[tip] 请先录入供应组织。\n  F7 of planscope cancelled\n> f7 material\n  [tip] 请输入供应组织。"), noSupplyOrg);
    }

    @Test
    void savedSubmittedClosedAndCopiedOrders() {
        String out = newOrder("set billno PO-1\nop save\nop submit\nclose\nrows\nedit 1\nop copy\nshow billno billstatus\n"
                + "entry entryentity entryrequireqty\nclose\nconfirm yes\nopen mrp_planorder pk=200001\nitem bar_save\nset orderqty 5");
        assertTrue(out.contains("operation save done {islog=islog}") && out.contains("operation submit done {islog=islog}"), out);
        // The list row shows the saved and submitted order with status B.
        assertTrue(out.contains("billno=PO-1 ordertype=10030 material.number=FG-1 orderqty=10.0000000000 proorpurorg.number=ORG-P1 billstatus=B"), out);
        // A copy clears the bill number and returns to status A while keeping the component
        // quantities.
        assertTrue(out.contains("billno = null\n  billstatus = A") && out.contains("[1] entryrequireqty=42.00"), out);
        // Reopening the submitted order by primary key gives a view-only form with the save button
        // hidden.
        assertTrue(out.contains("Toolbar item bar_save is hidden") && out.contains("mrp_planorder is open for viewing only"), out);
    }

    @Test
    void aCopiedLockedOrderKeepsItsHandEnteredComponentRowsWithNewIds() {
        String out = newOrder("addrow entryentity\nset entrymaterial RM-2 row=2\nset entryrequireqty 7 row=2\nset materiallock true\n"
                + "set billno PO-1\nop save\nop copy\nset billno PO-2\nop save\nentry entryentity entrymaterial entryrequireqty");
        // The hand-entered third row survives copying a locked order.
        assertTrue(out.contains("[2] entryrequireqty=7 entrymaterial=RM-2\n  (3 rows)"), out);
        java.util.Set<Object> ids = new java.util.HashSet<>();
        kd.bos.servicehelper.QueryServiceHelper.query("mrp_planorder", "entryentity.id rowid", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("billno", "in", java.util.List.of("PO-1", "PO-2"))}).forEach(r -> ids.add(r.get("rowid")));
        // Two orders of three rows each give six distinct row ids, so the copy did not reuse the
        // original's row ids.
        assertTrue(ids.size() == 6, ids.toString());
    }

    @Test
    void variableLeadTimeNeedsTheOrderQuantity() {
        String out = host.run(NEW_FABRICATED + "set material VL-1\nset orderdate 2026-12-14\nset orderqty 10\nset startdate 2026-12-16\nshow enddate");
        // The tip appears while the quantity is still empty; once the quantity is set, the end
        // date is derived.
        assertTrue(out.contains("[tip] 当物料有变动提前期，请先录入订单数量。"), out);
        assertTrue(out.contains("enddate = 2026-12-18 00:00:00"), out);
    }

    @Test
    void aNewOrderSavedWithoutANumberGetsTheNextOfItsCodeRule() {
        String out = newOrder("op save\nshow billno");
        // Saving without a bill number assigns the first number of the code rule.
        assertTrue(out.contains("billno = PLO-000001"), out);
    }
}
