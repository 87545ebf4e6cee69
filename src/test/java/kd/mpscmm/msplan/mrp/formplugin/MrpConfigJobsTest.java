package kd.mpscmm.msplan.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/** The jobs of the MRP configuration forms, driven through the stand-in host as a user would. */
class MrpConfigJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/mrpconfig-data.json");
    }

    /**
     * Checks the stored records directly, so a passing assertion means the data was written and
     * not just shown on the form.
     */
    private boolean exists(String entity, String field, Object value) {
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    @Test
    void fieldMappingRowsFromTheTargetsMustInputFieldsThenSourceFieldAndFormula() {
        String out = host.run("open mrp_billfieldtransfer app=mrp\nset number BFT-9\nf7 srcbill pm_purapplybill\nf7 destbill mrp_supply_model_inh\n"
                + "entry entryentity destfieldflag\nclick sourcefieldflag row=0\nreturn material\nset converttype 1 row=1\n"
                + "click calculatetext row=1\nreturn \"{\\\"expression\\\":\\\"qty * 2\\\",\\\"exprTran\\\":\\\"需求数量*2\\\"}\"\n"
                + "addrow entryentity 2\nclick destfieldflag row=3\nreturn qty\nclick destfieldflag row=3\nreturn remark\ndelrow entryentity 4\nop submit\n"
                + "entry entryentity destfieldflag sourcefieldflag calculateexc\nshow status fieldtype");
        // The entry rows are seeded from the target's must-input fields, in the order material,
        // qty, supplyorg.
        assertTrue(out.contains("[0] destfieldflag=material") && out.contains("[1] destfieldflag=qty") && out.contains("[2] destfieldflag=supplyorg"), out);
        // Picking qty for row 3 is refused as a duplicate, while remark is accepted. Deleting row
        // 4 must not raise a NullPointerException.
        assertTrue(out.contains("不允许重复配置") && out.contains("sourcefieldflag=material") && out.contains("calculateexc=qty * 2")
                && out.contains("destfieldflag=remark") && !out.contains("NullPointerException"), out);
        // Submitting moves the status to B.
        assertTrue(out.contains("status = B") && out.contains("fieldtype = B"), out);
        // A copy has no number, so its first save fails on the must-input code and the second
        // save, with BFT-10, succeeds.
        out = host.run("op copy\nop save\nset number BFT-10\nop save");
        assertTrue(out.contains("[error] 请填写“编码”。\n  operation save failed") && out.contains("operation save done"), out);
        assertTrue(exists("mrp_billfieldtransfer", "number", "BFT-10"), out);
    }

    @Test
    void fieldMappingNewModeEditsTheControlsRowsSavesThemAsEntryRowsAndChecksChangesOnClose() {
        // With isNew=1 the rows live in the custom control. Adding a row before both entities are
        // chosen gives a message, and the generated row id is read from the output.
        String out = host.run("open mrp_billfieldtransfer app=mrp isNew=1\nevent customcontrolap addRow {}\nf7 srcbill pm_purapplybill\nf7 destbill mrp_supply_model_inh");
        Matcher id = Pattern.compile("\"id\":\"(\\d+)\"").matcher(out);
        assertTrue(out.contains("源实体和目标实体为空") && out.contains("物料 material") && id.find(), out);
        // The openSource event must carry the id captured above, or the returned source field
        // would not land on that row.
        out = host.run("event customcontrolap openSource \"{\\\"id\\\":\\\"" + id.group(1) + "\\\",\\\"type\\\":\\\"source\\\",\\\"target\\\":\\\"物料 material\\\"}\"\n"
                + "return material\nset number BFT-N\nop save\nentry entryentity sourcefieldflag\nitem clear\nitem close\nconfirm ok");
        // Saving switches isNew to 2. After the rows are cleared, closing asks about unsaved
        // changes, and ok closes the form.
        assertTrue(out.contains("save done {isNew=2}") && out.contains("sourcefieldflag=material") && out.contains("检测到您有更改内容") && out.contains("closed"), out);
    }

    @Test
    void exceptionDisplayInitialisesDefaultsAndRefusesADuplicatePriority() {
        // Initialisation creates 31 default definitions for ORG1.
        String out = host.run("org ORG1\nopen mrp_exceptionshow app=mrp\nitem btninit\nconfirm yes\nentry entryentity number");
        assertTrue(out.contains("数据初始化成功") && out.contains("(31 rows)"), out);
        // The group id is looked up because it is generated when the data is loaded.
        Object group = QueryServiceHelper.queryOne("mrp_exceptiongroup", "id", new QFilter[]{new QFilter("number", "=", "4")}).get("id");
        // Priority 8 collides with another definition in the group, so the first save is refused.
        // Priority 40 saves.
        out = host.run("treeclick treeview " + group + "\nentry entryentity number priority\nset priority 8 row=0\nitem btnsave\nconfirm yes\n"
                + "set priority 40 row=0\nitem btnsave\nconfirm yes");
        assertTrue(out.contains("(3 rows)") && out.contains("代码40的优先级重复") && out.contains("保存成功"), out);
        assertEquals(40, QueryServiceHelper.queryOne("mrp_definitionexception", "priority", new QFilter[]{new QFilter("number", "=", "40")}).getInt("priority"));
        // Swapping two priorities in one save is accepted. Two rows both at 99 are refused when
        // closing, and the form stays open.
        out = host.run("set priority 8 row=0\nset priority 40 row=1\nitem btnsave\nconfirm yes\nset priority 99 row=0\nset priority 99 row=1\nitem btnclose\nconfirm yes");
        assertTrue(out.contains("保存成功") && out.contains("代码41的优先级重复") && !out.contains("closed"), out);
    }

    @Test
    void dataSourceTestFetchesTheRowsItsFilterSelectsAndABadFormulaIsNotSaved() {
        // Testing before the first save is refused. An unparseable formula in the filter cancels
        // the save.
        String out = host.run("open msplan_resource_dataconf app=mrp\nitem datasourcetest\nset number DS-1\nf7 billfieldtransfer BFT-1\n"
                + "filter filtergridap billno = D-2\nfilter filtergridap bizdate_mmc_formula 17 or\ngridf7 filtergridap bizdate_mmc_formula\n"
                + "return \"{\\\"expression\\\":\\\"YEAR(bizdate) >\\\"}\"\nitem bar_save");
        assertTrue(out.contains("请先将数据源保存后再进行测试") && out.contains("解析失败") && out.contains("save cancelled"), out);
        out = host.run("gridf7 filtergridap bizdate_mmc_formula\nreturn \"{\\\"expression\\\":\\\"YEAR(bizdate) > 2025\\\"}\"\nitem bar_save\nitem datasourcetest\nparams");
        // After the formula is fixed, the test run must return the D-2 and D-1 rows selected by
        // the filter.
        assertTrue(out.contains("save done") && out.contains("D-2, M2") && out.contains("D-1, M1"), out);
    }

    @Test
    void dataSourceManagerListsNewOpensAndDeletesTheRegistersDataSources() {
        // The register id is looked up because it is generated on load. The manager is opened
        // scoped to that register.
        Object rr = QueryServiceHelper.queryOne("mrp_resourceregister_cf", "id", new QFilter[]{new QFilter("number", "=", "RR-0")}).get("id");
        String out = host.run("open mrp_resourcedata_manager app=mrp resourcenumid=" + rr + "\nbilllist resoucedatabilllist\nitem barnewds\nshow cgnumber\n"
                + "set number DS-C\nf7 billfieldtransfer BFT-1\nitem bar_save\nclose\nbilllist resoucedatabilllist\nbilllist resoucedatabilllist link 0\nshow number\nclose\n"
                + "billlist resoucedatabilllist select 0\nitem bardelds\nconfirm ok\n"
                + "billlist resoucedatabilllist select 1\nitem bardelds\nconfirm ok\nbilllist resoucedatabilllist");
        // A new data source takes its group number from the register. The list then holds three
        // sources.
        assertTrue(out.contains("cgnumber = RR-0") && out.contains("(3 rows)") && out.contains("number = DS-A"), out);
        // DS-A, which plan program PP-1 uses, is not deleted
        assertTrue(out.contains("[error] DS-A：已被“计划方案”引用，不能删除。") && exists("mrp_resource_dataconfig", "number", "DS-A"), out);
        // DS-B had no references and is removed, and DS-C, created here, remains.
        assertTrue(!exists("mrp_resource_dataconfig", "number", "DS-B") && exists("mrp_resource_dataconfig", "number", "DS-C"), out);
    }

    @Test
    void registerFillsTheTargetsFieldsAndKeepsItsDataSourcesInStep() {
        // Data source setup is tried before the register is saved, and the business entity is
        // cleared after saving. Both must be refused.
        String out = host.run("open mrp_resourceregister_cf app=mrp\nset number RR-1\nset businesstype 01\nset type 01\nf7 businessentity\n"
                + "f7 businessentity mrp_supply_model_inh\nshow databasentity\nentry entryentity signid bizdatatype\nitem bardatasourcesetup\n"
                + "f7 outtosupply BFT-1\naddrow entryentityds\nf7 billfieldtransferds BFT-1 row=0\ncell entryentityds filterdescds 0\n"
                + "filter filtergridap billno = D-1\nclick btnok\nentry entryentityds numberds nameds filterdescds\nitem bar_save\nset businessentity null\nitem barindexsetup");
        // The database table name is derived from the chosen entity number.
        assertTrue(out.contains("candidates: mrp_supply_model_inh") && out.contains("databasentity = t_mrp_supply_model_inh"), out);
        // Each target field becomes a row with its business data type.
        assertTrue(out.contains("signid=material bizdatatype=A") && out.contains("signid=supplyorg bizdatatype=B") && out.contains("未保存的资源注册配置数据"), out);
        // A data source row added without a number gets the next generated DATACONFIG number and
        // takes its name from the mapping.
        assertTrue(out.contains("numberds=DATACONFIG-0001") && out.contains("nameds=需求单模型") && out.contains("filterdescds=单据编号 = D-1"), out);
        // A saved register refuses a change of target entity. The generated data source is
        // persisted with the register.
        assertTrue(out.contains("不允许修改目标实体") && out.contains("opened mrp_indexconfig (ListView") && exists("mrp_resource_dataconfig", "number", "DATACONFIG-0001"), out);
    }

    @Test
    void demandAndCapacityRegistersNeedTheirMappingToTheBomExpandModelAndSave() {
        // The first save of RR-D runs without a relative transfer and must fail on that must-input
        // field.
        String out = host.run("open mrp_resourceregister_cf app=mrp\nset number RR-D\nset businesstype 01\nset type 02\nf7 businessentity mrp_demandbill_model_inh\n"
                + "f7 relativeresource RR-0\nf7 outputmapping BFT-1\nitem bar_save\nf7 relativetransfer\nf7 relativetransfer BFT-D\nitem bar_save\nclose\n"
                + "open mrp_resourceregister_cf app=mrp\nset number RR-C\nset businesstype 12\nset type 02\nf7 businessentity mrp_cps_require\n"
                + "f7 relativeresource RR-0\nf7 relativetransfer\nf7 relativetransfer BFT-C\nitem bar_save");
        // The relative transfer candidates narrow by model: BFT-D for demand and BFT-C for
        // capacity.
        assertTrue(out.contains("请填写“关联映射”") && out.contains("candidates: BFT-D\n") && out.contains("candidates: BFT-C\n"), out);
        assertTrue(exists("mrp_resourceregister_cf", "number", "RR-D") && exists("mrp_resourceregister_cf", "number", "RR-C"), out);
    }

    @Test
    void stockSupplyPolicyOffersTheStorageOrgsWarehousesAndFollowsTheirChanges() {
        // Only orgs already entered in the storage rows are offered for stockorg, and only their
        // warehouses and locations further on.
        String out = host.run("open mrp_stocksupply_policy app=mrp\nentry stockstypeentity\naddrow entryentity 2\nset storageorg ORG2 row=0\n"
                + "set storageorg ORG3 row=1\nset stocksetup 2\nf7 stockorg row=0\nf7 stockorg ORG2 row=0\nop save\nf7 stocknumber row=0\nf7 stocknumber WH1 row=0\n"
                + "f7 stockindex row=0\nop newstocksetup\nentry stocksetupentry stockorg stocknumber warehousetext\nset storageorg null row=0\n"
                + "entry stocksetupentry stockorg");
        // The storage orgs entered above are the only stockorg candidates. WH1 is the only
        // warehouse offered, and L1 is offered for stockindex.
        assertTrue(out.contains("stocktype=T1") && out.contains("candidates: ORG2, ORG3") && out.contains("candidates: WH1\n") && out.contains("candidates: L1"), out);
        // The warehouse text is filled from the chosen warehouse.
        assertTrue(out.contains("warehousetext=广东省深圳市南山区") && out.contains("(2 rows)"), out);
        // stock setup 2 makes the warehouse must-input
        assertTrue(out.contains("[error] 请填写“仓库”。\n  operation save failed") && out.endsWith("(0 rows)\n"), out);
    }

    @Test
    void stockRowsOfADeletedStorageOrgGoAfterAnEarlierStockRowWasDeleted() {
        // Deleting stock row 0 first shifts the remaining rows. Deleting ORG3's storage row
        // afterwards must still remove exactly ORG3's stock row.
        String out = host.run("open mrp_stocksupply_policy app=mrp\naddrow entryentity 2\nset storageorg ORG2 row=0\nset storageorg ORG3 row=1\n"
                + "addrow stocksetupentry 3\nset stockorg ORG2 row=0\nset stockorg ORG2 row=1\nset stockorg ORG3 row=2\ndelrow stocksetupentry 0\n"
                + "select entryentity 1\nop deleteentry\nentry stocksetupentry stockorg");
        // Only the remaining ORG2 stock row may be left.
        assertTrue(out.endsWith("> entry stocksetupentry stockorg\n  [0] stockorg=ORG2\n  (1 rows)\n"), out);
    }
}
