/*
 * Drives the two metadata forms through a scripted host. Each test first checks the prompt a form
 * gives when its query runs with no input, then checks the rows the query fills into an entry
 * grid. Where a form exports, the test also checks the workbook. Every test gets a new host from
 * start, so forms opened in one test never carry into the next.
 */
package kd.mpscmm.msplan.formplugin.multiorg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

/** The two metadata tools: the field list of an entity (GetFieldsFormPlugin) and where base data is used (GetRelateFormPlugin). */
class MetadataToolsTest {
    private Host host;

    @BeforeEach
    void start() {
        // Sheets.host starts the host and loads the shared multi-org data file before any form is
        // opened.
        host = Sheets.host();
    }

    @Test
    void fieldListOfAnEntityIsShownAndExported() throws Exception {
        // The script clicks getinfo once with no entity chosen, to draw the prompt asserted below,
        // and again after the F7 picks mrp_orgtpy.
        String out = host.run("open msplan_getfields\nclick exportentrydata\nclick getinfo\nf7 entityobj mrp_orgtpy\nclick getinfo\nentry entryentityinfo");
        assertTrue(out.contains("请填写需要查询的单据对象。"), out);
        assertTrue(out.contains("propertykeyinfo=number propertynameinfo=编码 typeinfo=String databasefield=fnumber"), out);
        // The export is read back through Sheets.cells, so each row comes out with a "|" after
        // every cell, including the last one.
        String book = Sheets.cells(host.run("click exportentrydata"));
        assertTrue(book.startsWith("属性名称|属性标识|类型|数据库字段|\n") && book.contains("name|name|String|fname|"), book);
    }

    @Test
    void appPickerNeedsACloudAndListsItsApps() {
        // The app F7 is opened before any cloud is chosen, then again after cloud BASE is picked.
        // Last, the cloud is switched to SCMC and the app field is shown.
        String out = host.run("open msplan_getrelate\nf7 mulbasedataapp\nf7 mulbasedatcloud BASE\nf7 mulbasedataapp\nf7 mulbasedataapp bd\nset mulbasedatcloud SCMC\nshow mulbasedataapp");
        // The assertion needs the no-cloud prompt and a cancelled app F7, and the candidate list
        // under BASE must be exactly bd.
        assertTrue(out.contains("请选择所属云") && out.contains("F7 of mulbasedataapp cancelled") && out.contains("candidates: bd\n"), out);
        // After the cloud is switched to SCMC, the app field must hold no rows.
        assertTrue(out.contains("mulbasedataapp = 0 rows"), out);
    }

    @Test
    void whereABaseDataIsUsedIsFoundInTheChosenCloudsPages() throws Exception {
        // The script clicks getmetadata once with no base data chosen, for the prompt, and again
        // with mrp_orgtpy while the search is limited to cloud SCMC.
        String out = host.run("open msplan_getrelate\nf7 mulbasedatcloud SCMC\nclick getmetadata\nf7 formnumber mrp_orgtpy\nclick getmetadata\nentry entryentity");
        assertTrue(out.contains("请选择被单据引用的基础资料。"), out);
        // The found row gives the field key qualified by its entry, and it names the page
        // mrp_nodedetails.
        assertTrue(out.contains("cloud=SCMC app=mrp propertykey=materialentryentity.msupplyorggroup") && out.contains("page=mrp_nodedetails\n"), out);
        // The advconbaritemap toolbar item exports the found rows. In the workbook, cloud, app and
        // page come out as display names in the second row.
        String book = Sheets.cells(host.run("item advconbaritemap"));
        assertTrue(book.startsWith("所属云|所属应用|单据|字段标识|字段名称|是否跨应用|\n供应链云|计划|供需关系节点|"), book);
    }

    @Test
    void baseDataReferencesOfEntitiesAreListedWithoutTheSystemOnesWhenAsked() {
        // getf7 lists the base-data references of the chosen entity. With chkf left unset,
        // mrp_nodedetails gives 20 rows.
        String out = host.run("open msplan_getrelate\nclick getf7\nf7 ment mrp_nodedetails\nclick getf7\nentry entryentity1");
        assertTrue(out.contains("请选择要操作的单据对象。") && out.contains("refpropnumber=mrp_orgtpy propertykey1=materialentryentity.msupplyorggroup refpropname=供应组织分类"), out);
        assertTrue(out.contains("refpropnumber=bos_org propertykey1=demandorg") && out.contains("(20 rows)"), out);
        // With chkf set on the same entity, the list drops to 10 rows. The bos_org and bd_material
        // references disappear, but bd_warehouse stays.
        out = host.run("set chkf true\nclick getf7\nentry entryentity1");
        assertTrue(!out.contains("bos_org") && !out.contains("bd_material") && out.contains("refpropnumber=bd_warehouse") && out.contains("(10 rows)"), out);
    }

    @Test
    void pluginsOfAFormAreListed() {
        // getplugin is clicked once with no entity, for the prompt, and again after
        // mrp_multiorgsupdem is picked. The grid must then include that form's plugin class.
        String out = host.run("open msplan_getrelate\nclick getplugin\nf7 billentity mrp_multiorgsupdem\nclick getplugin\nentry entryentity2");
        assertTrue(out.contains("请选择要操作的单据对象。") && out.contains("formpluginclass=kd.mpscmm.msplan.formplugin.MultiorgsupdemPlugin"), out);
    }
}
