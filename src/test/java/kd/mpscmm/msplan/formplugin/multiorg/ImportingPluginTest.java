/*
 * Runs the import of the multi-org supply and demand relation against mrp_multiorgsupdem MOSD-1 on
 * a Host from Sheets.host. Sheets.fill writes "|"-separated rows into the supply or stock
 * template, and Sheets.importFile uploads the file through the given tab item and returns the
 * transcript of the background import. A row whose leading cells are empty continues the demand
 * org above it, e.g. "D1||S1||0.6" then "||S2||0.4" gives D1 two supplies. Results are checked in
 * the dialog counts, the import log, the error text and workbook, and the enabled mrp_nodedetails
 * rows.
 */
package kd.mpscmm.msplan.formplugin.multiorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/** The import chain of the multi-org supply/demand relation: dialog, background import, log; and the rules it checks. */
class ImportingPluginTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Sheets.host();
        host.run("open mrp_multiorgsupdem pk=MOSD-1");
    }

    private static int nodes(String filter) {
        // Counts enabled node detail rows whose given field is not null, so nodes("demandorg") is
        // the number of saved demand org nodes.
        return QueryServiceHelper.query("mrp_nodedetails", "id", new QFilter[]{new QFilter(filter, "is not null", null), new QFilter("enable", "=", "1")}).size();
    }

    private String supply(String... rows) throws Exception {
        // Imports the rows through item imp on tabpageap with the supply template.
        return Sheets.importFile(host, "tabpageap", "imp", Sheets.fill(Sheets.SUPPLY, rows));
    }

    @Test
    void filledTemplateIsImportedInTheBackgroundAndLogged() throws Exception {
        // Three rows make two demand orgs, D1 (S1 0.6 with category T1 and material M1, plus S2
        // 0.4) and D2 (S1 1), so successall is 2 and two nodes are saved.
        String out = supply("D1||S1||0.6|跨组织调拨|T1||M1|||S2||1|跨组织领料", "||S2||0.4|跨组织调拨", "D2||S1||1|跨组织领料");
        assertTrue(out.contains("progressbarap: 100%") && out.contains("successall = 2") && out.contains("failpanel (hidden)"), out);
        assertEquals(2, nodes("demandorg"));
        // The log reports total 2 and no failures, and the list shows 3 default supply rows: S1
        // and S2 for D1, and S1 for D2.
        out = host.run("click btnresult\nshow total success fali\nclick labelap1\nclose\nbilllist billlistap");
        assertTrue(out.contains("opened msplan_importlog") && out.contains("total = 2") && out.contains("fali = 0") && out.contains("(3 rows)"), out);
        assertTrue(out.contains("defaultsupply.defaultsupplyorg.number=S2 defaultsupply.supplyratio=0.4"), out);
    }

    @Test
    void ratiosComputedByFormulasAreImported() throws Exception {
        // The formulas =3/5 and =2/5 evaluate to 0.6 and 0.4, which add up to 1, and are stored
        // with ten decimals.
        String out = supply("D1||S1||=3/5|跨组织调拨", "||S2||=2/5|跨组织调拨");
        assertTrue(out.contains("successall = 1"), out);
        out = host.run("click btncancel\nbilllist billlistap");
        assertTrue(out.contains("supplyratio=0.6000000000") && out.contains("supplyratio=0.4000000000"), out);
    }

    @Test
    void rowsWithMistakesGiveTheErrorCountAndAnErrorWorkbook() throws Exception {
        // S1 repeated under D1 and the unknown S9 under D2 make both groups fail, so success is 0
        // and failed is 2.
        String out = supply("D1||S1||0.6|跨组织调拨", "||S1||0.4|跨组织调拨", "D2||S9||1|跨组织领料");
        assertTrue(out.contains("success = 0") && out.contains("failed = 2") && out.contains("successpanel (hidden)"), out);
        // The error workbook puts the message in front of each failing row's cells under the
        // template's field keys.
        String book = Sheets.cells(host.run("click btndetails"));
        assertTrue(book.contains("错误信息|demandorg.number|") && book.contains("\n默认供应设置页签中已存在该供应组织。|S1|0.4|"), book);
        assertTrue(book.contains("\n默认供应设置页签中的供应组织编码不存在，请确认业务单元中存在该组织。|D2|S9|"), book);
        assertEquals(0, nodes("demandorg"));
    }

    @Test
    void fileOfAnotherLayoutIsRefused() throws Exception {
        // A stock template uploaded into the supply dialog is refused: the path is cleared, the
        // file panel hidden, and OK asks for data; the empty-data message does not appear yet.
        Path stock = Sheets.fill(Sheets.STOCK, "D1||5");
        String out = host.run("item tabpageap imp\nupload btnupload " + stock + "\nshow filepath filepanel\nclick btnok");
        assertTrue(out.contains("数据模板格式错误") && out.contains("filepath = null") && out.contains("filepanel (hidden)") && out.contains("请先上传数据。"), out);
        assertTrue(!out.contains("未解析到有效数据"), out);
        // An empty supply template passes the layout check but yields no data.
        out = host.run("upload btnupload " + Sheets.fill(Sheets.SUPPLY));
        assertTrue(out.contains("未解析到有效数据，请录入数据后再试。") && !out.contains("数据模板格式错误"), out);
    }

    @Test
    void cancelKeepsTheImportAsAnUnsavedChangeThatClosingRollsBack() throws Exception {
        // The import is left unsaved, so closing asks first, and answering yes discards it,
        // leaving no nodes.
        supply("D2||S1||1|跨组织领料");
        String out = host.run("click btncancel\nclose\nconfirm yes");
        assertTrue(out.contains("您还未保存当前节点") && out.contains("closed mrp_multiorgsupdem"), out);
        assertEquals(0, nodes("demandorg"));
    }

    @Test
    void stockSupplyIsImportedWithItsOrgWarehouseAndMaterialRows() throws Exception {
        // One stock row fills D1's lead time 5, item types IT1 and IT2, warehouse W1 at location
        // L1 under S1, and material M1 with ratio 0.5.
        String out = Sheets.importFile(host, "tabpageap1", "import", Sheets.fill(Sheets.STOCK,
                "D1||5|IT1,IT2||IS1||S1||1|1|指定仓库|S1||W1||L1|||1|否|M1|||S1||W1||L1|||1|0.5"));
        assertTrue(out.contains("successall = 1"), out);
        out = host.run("click btncancel\nbilllist billlistap1\nquery mrp_nodedetails bodtime,stocksetup,materialsetup.stockratio\n"
                + "query mrp_nodedetails stocktype.fbasedataid.number");
        assertTrue(out.contains("stockdemandorg.number=D1 showentity.storageorg1.number=S1") && out.contains("showentity.stocknumber1.number=W1"), out);
        // The row's stock setup choice is stored as 2.
        assertTrue(out.contains("bodtime=5 stocksetup=2 materialsetup.stockratio=0.5") && out.contains("fbasedataid.number=IT2"), out);
    }

    // ---- the rules the import checks ---------------------------------------------------------------------------

    @Test
    void defaultSupplyRatiosMustLieInZeroToOneAndAddUpToOne() throws Exception {
        // Data starts on sheet row 5, so D1's S1 0.6 plus S2 0.3 = 0.9 is reported on row 6, the
        // end of its group, and D2's ratio 1.5 on row 7.
        supply("D1||S1||0.6|跨组织调拨", "||S2||0.3|跨组织调拨", "D2||S1||1.5|跨组织领料");
        String out = host.run("click btnresult\nshow textareafield");
        assertTrue(out.contains("第6行默认供应组织设置的供应比例不等于1。") && out.contains("第7行默认供应设置页签中的可供比例请填写[0,1]范围内的值。"), out);
        host.run("close\nopen mrp_multiorgsupdem pk=MOSD-1");
        // 0.6 + 0.6 = 1.2 exceeds 1 and is reported on row 6.
        supply("D1||S1||0.6|跨组织调拨", "||S2||0.6|跨组织调拨");
        out = host.run("click btnresult\nshow textareafield");
        assertTrue(out.contains("第6行当前需求组织的默认供应设置供应比例大于1。"), out);
    }

    @Test
    void supplyOrgCategoryRowsNeedAKnownCategoryAndUniqueMaterials() throws Exception {
        // Category T9 does not exist, so row 5 fails; later, material M1 repeated on the
        // continuation row 6 is refused.
        supply("D1||S1||1|跨组织调拨|T9||M1|||S2||1|跨组织领料");
        String out = host.run("click btnresult\nshow textareafield fali");
        assertTrue(out.contains("fali = 1") && out.contains("第5行供应组织分类不存在当前供应组织分类编码。"), out);
        host.run("close\nopen mrp_multiorgsupdem pk=MOSD-1");
        supply("D1||S1||1|跨组织调拨|T1||M1|||S2||1|跨组织领料", "||||||||M1|||||");
        out = host.run("click btnresult\nshow textareafield");
        assertTrue(out.contains("第6行物料设置页签中已存在该物料编码。"), out);
    }

    @Test
    void importTypeNewRefusesAnExistingDemandOrgAndOverrideAMissingOne() throws Exception {
        // D1 is imported first, so a second import of D1 as new fails on row 5.
        supply("D1||S1||1|跨组织调拨");
        host.run("click btncancel");
        supply("D1||S2||1|跨组织调拨");
        String out = host.run("click btnresult\nshow textareafield fali");
        assertTrue(out.contains("第5行") && out.contains("fali = 1"), out);
        Path file = Sheets.fill(Sheets.SUPPLY, "D1||S2||1|跨组织调拨", "D2||S1||1|跨组织调拨");
        // With override, D1 is replaced while D2 has no existing node and fails on row 6; D1's
        // enabled node then has supply org S2.
        out = host.run("close\nitem tabpageap imp\nset importtype override\nupload btnupload " + file + "\nclick btnok\nprogress\nclick btnresult\nshow textareafield fali");
        assertTrue(out.contains("fali = 1") && out.contains("第6行"), out);
        assertEquals("S2", QueryServiceHelper.queryOne("mrp_nodedetails", "defaultsupply.defaultsupplyorg.number o",
                new QFilter[]{new QFilter("demandorg.number", "=", "D1"), new QFilter("enable", "=", "1")}).getString("o"));
    }

    @Test
    void overrideRefusesADemandOrgRepeatedInTheFile() throws Exception {
        supply("D1||S1||1|跨组织调拨", "D2||S1||1|跨组织调拨");
        // In the override file, D1 appears again on row 7, which is refused.
        Path file = Sheets.fill(Sheets.SUPPLY, "D1||S2||1|跨组织调拨", "D2||S2||1|跨组织调拨", "D1||S1||1|跨组织领料");
        String out = host.run("click btncancel\nitem tabpageap imp\nset importtype override\nupload btnupload " + file
                + "\nclick btnok\nprogress\nclick btnresult\nshow textareafield fali");
        assertTrue(out.contains("第7行已存在需求组织。") && out.contains("fali = 1"), out);
    }

    @Test
    void aPriorityLevelUsedForAnotherMaterialIsKept() throws Exception {
        // M1 and M2 both use priority 1 under S1 and W1; the levels belong to different materials,
        // so both are kept.
        Sheets.importFile(host, "tabpageap1", "import", Sheets.fill(Sheets.STOCK,
                "D1||5|IT1||IS1||S1||1|1|全部仓库||||||||||M1|||S1||W1|||||1|0.5", "|||||||||||||||||||||M2|||S1||W1|||||1|0.5"));
        String out = host.run("click btncancel\nquery mrp_nodedetails materialsetup.materiel.number,materialsetup.prioritylevel");
        assertTrue(out.contains("number=M1 materialsetup.prioritylevel=1") && out.contains("number=M2 materialsetup.prioritylevel=1"), out);
    }

    @Test
    void aRepeatedWarehouseOrMaterialPriorityNamesBothExcelRows() throws Exception {
        // W1 and W2 both have priority 1 under S1, so the message names rows 5 and 6.
        Sheets.importFile(host, "tabpageap1", "import", Sheets.fill(Sheets.STOCK, "D1||5|IT1||IS1||S1||1|1|指定仓库|S1||W1|||||1|否",
                "||||||||||||S1||W2|||||1|否"));
        String out = host.run("click btnresult\nshow textareafield\nclose");
        assertTrue(out.contains("第[5,6]行仓库设置页签中同一库存组织下不同的仓库供货优先级重复"), out);
        // The same duplicate priority for M1 on W1 and W2 is reported for the special material
        // tab.
        Sheets.importFile(host, "tabpageap1", "import", Sheets.fill(Sheets.STOCK, "D1||5|IT1||IS1||S1||1|1|全部仓库||||||||||M1|||S1||W1|||||1|0.5",
                "|||||||||||||||||||||M1|||S1||W2|||||1|0.5"));
        out = host.run("click btnresult\nshow textareafield");
        assertTrue(out.contains("第[5,6]行特殊物料供应设置页签中同一库存组织下不同的仓库供货优先级重复"), out);
    }

    @Test
    void specialMaterialRatiosOfOneOrgAndMaterialAddUpToAtMostOne() throws Exception {
        // M1's ratios under S1 are 0.6 + 0.3 + 0.3 = 1.2, above 1, so the group fails with that
        // sum.
        String head = "D1||5|IT1||IS1||S1||1|1|全部仓库||||||||||M1|||S1||W1||L1|||1|0.6";
        Sheets.importFile(host, "tabpageap1", "import", Sheets.fill(Sheets.STOCK, head,
                "|||||||||||||||||||||M1|||S1||W2|||||2|0.3", "|||||||||||||||||||||M1|||S1||W3|||||3|0.3"));
        String out = host.run("click btnresult\nshow textareafield fali");
        assertTrue(out.contains("fali = 1") && out.contains("各项库存可供比例之和为1.2"), out);
    }
}
