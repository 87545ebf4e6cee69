/*
 * Tests the multi-org supply/demand relation bill MOSD-1 end to end. Each test starts from three
 * template rows imported through the supply tab, then edits list rows or graph nodes. It then
 * checks the mrp_nodedetails records behind the bill, either through the host's query command or
 * through QueryServiceHelper. Several tests save first, delete something, close without saving and
 * confirm, and then expect the node records to be back as saved.
 */
package kd.mpscmm.msplan.formplugin.multiorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/** The multi-org supply/demand relation bill: its two tabs, the relation graph, commit and rollback of node changes. */
class MultiorgsupdemPluginTest {
    private Host host;

    @BeforeEach
    void start() throws Exception {
        host = Sheets.host();
        host.run("open mrp_multiorgsupdem pk=MOSD-1");
        // Cells follow the template's column order and are separated by "|". Sheets.fill leaves
        // empty cells unwritten, so the second row carries only a supply org, a ratio and a
        // relation type.
        Sheets.importFile(host, "tabpageap", "imp", Sheets.fill(Sheets.SUPPLY,
                "D1||S1||0.6|跨组织调拨|T1||M1|||S2||1|跨组织领料", "||S2||0.4|跨组织调拨", "D2||S1||1|跨组织领料"));
        // btncancel closes the import dialog once the import has run, returning to the bill.
        host.run("click btncancel");
    }

    /**
     * Counts the rows of entity whose field equals value, by querying only their ids. It gives 0
     * when nothing matches.
     */
    private static long rows(String entity, String field, Object value) {
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(field, "=", value)}).size();
    }

    @Test
    void relationViewShowsDemandAndSupplyOrgsAndKeepsTheSavedLayout() {
        // Picks the relationid entry of the list box, then sends the conserve event the graph
        // control would send when node 200001 is moved to (10, 20).
        String out = host.run("listbox listboxap relationid\nevent customcontrolap conserve [{\"id\":\"200001\",\"position\":{\"x\":10,\"y\":20}}]");
        // Before the saved layout is applied, demand node 200001 starts at x 0, and supply nodes
        // 200003 and 200002 point at it.
        assertTrue(out.contains("{\"beDirectedId\":[\"200003\",\"200002\"],\"id\":\"200001\",\"name\":\"需求组织1\",\"pointId\":[],\"type\":\"demand\",\"x\":0"), out);
        assertTrue(out.contains("\"id\":\"200002\",\"name\":\"供应组织1\",\"pointId\":[\"200001\",\"200004\"],\"type\":\"supply\""), out);
        assertTrue(out.contains("保存视图成功。") && out.contains("\"id\":\"200001\",\"name\":\"需求组织1\",\"pointId\":[],\"type\":\"demand\",\"x\":10,\"y\":20"), out);
        // The moved position must also be stored in the bill's cussave_tag field, not just shown
        // on the page.
        assertTrue(host.run("query mrp_multiorgsupdem cussave_tag").contains("position:{x:10,y:20}"));
    }

    @Test
    void graphOpensAndAddsNodesAndListsOpenTheirNode() {
        // Each action opens a child page, and close dismisses it before the next action. A node
        // click opens the layout page, and addNode and the list link open node details. The new
        // item of tabpageap1 opens the page captioned 库存供应策略.
        String out = host.run("event customcontrolap nodeClick {'id':'200001','type':'demand'}\nclose\nevent customcontrolap addNode {}\nclose"
                + "\nbilllist billlistap link 2\nclose\nitem tabpageap1 new\nclose");
        assertTrue(out.contains("opened mrp_nodedetails_layout") && out.contains("opened mrp_nodedetails (") && out.contains("caption: 库存供应策略"), out);
        // The clicked node's event arguments are still in the page cache after its child page has
        // closed.
        out = host.run("cache");
        assertTrue(out.contains("eventArgs={'id':'200001','type':'demand'}"), out);
    }

    @Test
    void deletedSupplyRowsAndNodesComeBackWhenClosingWithoutSaving() {
        // Saving first makes every later deletion a change to a saved bill. Deleting list row 2
        // removes D2 and leaves 2 rows.
        String out = host.run("item bar_save\nbilllist billlistap select 2\nitem tabpageap delete\nconfirm yes\nbilllist billlistap");
        assertTrue(out.contains("(2 rows)") && !out.contains("demandorg.number=D2"), out);
        // Deleting supply node 200003, which points only at 200001, also removes its list row and
        // leaves 1 row.
        host.run("event customcontrolap selectNode {'id':'200003','type':'supply','pointId':['200001'],'beDirectedId':[]}\nevent customcontrolap deleteTop {}\nconfirm yes");
        assertTrue(host.run("billlist billlistap").contains("(1 rows)"));
        // Closing without saving and confirming must undo both deletions. That means 3 enabled
        // nodes with a default supply again, and no disabled node left behind.
        host.run("item bar_close\nconfirm yes");
        assertEquals(3, QueryServiceHelper.query("mrp_nodedetails", "defaultsupply.id", new QFilter[]{new QFilter("enable", "=", "1")}).size());
        assertEquals(0, rows("mrp_nodedetails", "enable", "0"));
    }

    @Test
    void aSupplyNodeThatIsAlsoADemandOrgComesBackWithItsOwnSupply() throws Exception {
        // Closes the bill from the setup, reopens MOSD-1 and imports a chain: D1 supplied from S1,
        // and S1 supplied from S2. S1 is then both a supply node and a demand org.
        host.run("item bar_close\nconfirm yes\nopen mrp_multiorgsupdem pk=MOSD-1");
        Sheets.importFile(host, "tabpageap", "imp", Sheets.fill(Sheets.SUPPLY, "D1||S1||1|跨组织调拨", "S1||S2||1|跨组织调拨"));
        // Node 200002 is S1 as supplier to D1's 200001, and 200003 points at it. The test deletes
        // this node.
        host.run("click btncancel\nitem bar_save\nevent customcontrolap selectNode {'id':'200002','type':'supply','pointId':['200001'],'beDirectedId':['200003']}"
                + "\nevent customcontrolap deleteTop {}\nconfirm yes");
        String out = host.run("item bar_close\nconfirm yes\nquery mrp_nodedetails demandorg.number,enable,defaultsupply.defaultsupplyorg.number");
        // After the discarded close, S1's node is enabled again with S2 as its default supply org,
        // and there are 2 nodes in all.
        assertTrue(out.contains("demandorg.number=S1 enable=1 defaultsupply.defaultsupplyorg.number=S2") && out.contains("(2 rows)"), out);
    }

    @Test
    void aNodeWithSupplyAndStockComesBackWholeWhenClosingWithoutSaving() throws Exception {
        // Adding a stock strategy for D1 gives D1's node a stock demand org as well as a demand
        // org.
        Sheets.importFile(host, "tabpageap1", "import", Sheets.fill(Sheets.STOCK, "D1||5|IT1||IS1||S1||1|1|全部仓库"));
        // Both supply rows of D1 are deleted after a save. Closing without saving must bring the
        // node back with its stock part intact.
        host.run("click btncancel\nitem bar_save\nbilllist billlistap select 0 1\nitem tabpageap delete\nconfirm yes\nitem bar_close\nconfirm yes");
        String out = host.run("query mrp_nodedetails demandorg.number,stockdemandorg.number,enable");
        assertTrue(out.contains("demandorg.number=D1 stockdemandorg.number=D1 enable=1") && out.contains("(2 rows)"), out);
        // Reverse case: the stock row is deleted and the bill is closed without saving. The same 2
        // node records must remain.
        host.run("open mrp_multiorgsupdem pk=MOSD-1\nbilllist billlistap1 select 0\nitem tabpageap1 delete\nconfirm yes\nitem bar_close\nconfirm yes");
        out = host.run("query mrp_nodedetails demandorg.number,stockdemandorg.number,enable");
        assertTrue(out.contains("demandorg.number=D1 stockdemandorg.number=D1 enable=1") && out.contains("(2 rows)"), out);
    }

    @Test
    void orgsThatAPlanProgramUsesAreNotDeleted() throws Exception {
        // In MOSD-2, D2 is used by a plan program, so deleting D2's row is refused with that
        // message and the row stays.
        host.run("item bar_close\nconfirm yes\nopen mrp_multiorgsupdem pk=MOSD-2");
        Sheets.importFile(host, "tabpageap", "imp", Sheets.fill(Sheets.SUPPLY, "D2||S1||1|跨组织领料"));
        String out = host.run("click btncancel\nitem bar_save\nbilllist billlistap select 0\nitem tabpageap delete\nconfirm yes\nbilllist billlistap");
        assertTrue(out.contains("D2:组织已被“计划方案定义”多组织供需关系“字段引用。") && out.contains("(1 rows)"), out);
    }

    @Test
    void deletedStockRowsLeaveTheRestOfTheStockSupply() throws Exception {
        Sheets.importFile(host, "tabpageap1", "import", Sheets.fill(Sheets.STOCK,
                "D1||5|IT1||IS1||S1||1|1|全部仓库", "D2||3|IT1||IS1||S2||1|1|全部仓库"));
        // Without any save, deleting D1's stock row takes D1 out of the enabled stock nodes at
        // once, while D2's row and node stay.
        String out = host.run("click btncancel\nbilllist billlistap1 select 0\nitem tabpageap1 delete\nconfirm yes\nbilllist billlistap1");
        assertTrue(out.contains("(1 rows)") && out.contains("stockdemandorg.number=D2 showentity.storageorg1.number=S2"), out);
        out = host.run("query mrp_nodedetails stockdemandorg.number enable=1");
        assertTrue(out.contains("stockdemandorg.number=D2") && !out.contains("stockdemandorg.number=D1"), out);
    }

    @Test
    void saveCommitsTheChangesAndDeleteCascadesToTheNodes() {
        // Deleting row 2, then saving, submitting and unsubmitting, leaves a single enabled node
        // row.
        String out = host.run("billlist billlistap select 2\nitem tabpageap delete\nconfirm yes\nitem bar_save\nop submit\nop unsubmit\nquery mrp_nodedetails enable");
        assertTrue(out.contains("enable=1\n  (1 rows)"), out);
        // Deleting the bill asks for no confirmation and closes the form, after which no enabled
        // node is left.
        out = host.run("op delete");
        assertTrue(!out.contains("[confirm") && out.contains("closed mrp_multiorgsupdem"), out);
        assertEquals(0, rows("mrp_nodedetails", "enable", "1"));
    }

    @Test
    void exportWritesTheSelectedOrAllNodesIntoTheTemplate() throws Exception {
        // With nothing selected, every list row is exported into the template. Each code is
        // followed by its name, and ratios get ten decimals, so 0.6 becomes 0.6000000000.
        String book = Sheets.cells(host.run("item tabpageap exp"));
        assertTrue(book.contains("\nD1|需求组织1|S1|供应组织1|0.6000000000|跨组织调拨|T1|自制件供应|M1|电机||S2|供应组织2|1.0000000000|跨组织领料|"), book);
        assertTrue(book.contains("\n||S2|供应组织2|0.4000000000|跨组织调拨|") && book.contains("\nD2|需求组织2|S1|"), book);
        // With only list row 2 selected, the export holds D2's row and no D1 row.
        book = Sheets.cells(host.run("billlist billlistap select 2\nitem tabpageap exp"));
        assertTrue(book.contains("\nD2|需求组织2|S1|") && !book.contains("\nD1|"), book);
        // Removing the first supply-org entry from row 0's node details and saving must still keep
        // T1 and M1 in that row's export.
        book = Sheets.cells(host.run("billlist billlistap link 0\ndelrow supplyorgentryentity 0\nitem bar_save\nclose\nitem tabpageap exp"));
        assertTrue(book.contains("|T1|自制件供应|M1|电机|"), book);
    }
}
