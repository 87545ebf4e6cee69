/*
 * Drives the MRP resource register, field mapping and exception display forms on
 * mrpconfig-data.json, and checks stored records as well as the printed output. Each test starts a
 * new Host and reloads the data.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/** The rules the MRP configuration jobs rest on: what a register allows, dimension matching, the org switch. */
class MrpConfigRulesTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/mrpconfig-data.json");
    }

    /**
     * Checks storage directly by number, so a data source's removal is proven apart from what the
     * form prints.
     */
    private boolean dataSource(String number) {
        return QueryServiceHelper.exists("mrp_resource_dataconfig", new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void registerDeletesOnlyUnreferencedDataSourcesAndNotForItsFieldRows() {
        String out = host.run("open mrp_resourceregister_cf app=mrp pk=RR-0\ndelrow entryentity 0\nentry entryentity signid\nitem bar_save");
        // Deleting a field row and saving leaves both data sources in place, with no reference
        // message.
        assertTrue(out.contains("(1 rows)") && !out.contains("存在引用") && dataSource("DS-A") && dataSource("DS-B"), out);
        out = host.run("delrow entryentityds 0\ndelrow entryentityds 1\nitem bar_save\nop delete");
        // After both data source rows are removed and saved, DS-A is kept with a referenced
        // message while DS-B is deleted. The register's own delete is then cancelled.
        assertTrue(out.contains("“DS-A”：存在引用不能被删除") && out.contains("operation delete cancelled"), out);
        assertTrue(dataSource("DS-A") && !dataSource("DS-B"), out);
    }

    @Test
    void registerBusinessTypeNarrowsTheModelTypeAndDataSourceNumbersMustBeNew() {
        String out = host.run("open mrp_resourceregister_cf app=mrp\nset businesstype 04\nshow type\nset businesstype 09\nshow type\nset businesstype 10\nshow type\n"
                + "set businesstype 01\nset type 01\nf7 businessentity mrp_supply_model_inh\nf7 outtosupply BFT-1\nset number RR-2\naddrow entryentityds 2\n"
                + "set numberds DS-X row=0\nset numberds DS-X row=1\nitem bar_save\nset numberds DS-A row=1\nitem bar_save\nf7 billfieldtransferds BFT-1 row=0\nset businesstype 02");
        // Business type 04 sets type 04, 09 sets type 02, and 10 sets type 10.
        assertTrue(out.contains("type = 04") && out.contains("type = 02") && out.contains("type = 10"), out);
        // A number repeated within the rows, and one that already exists, are both reported. After
        // a row is bound to BFT-1, the business type can no longer be changed.
        assertTrue(out.contains("[DS-X]：数据源编码存在重复") && out.contains("[DS-A]：数据源编码已经存在") && out.contains("不允许修改业务类型"), out);
    }

    @Test
    void fieldMappingBetweenTwoModelsMatchesByDimensionAndAMappingTypeChangeClearsTheSource() {
        String out = host.run("open mrp_billfieldtransfer app=mrp\nf7 srcbill mrp_demandbill_model_inh\nf7 destbill mrp_supply_model_inh\nshow ismatchdim\n"
                + "entry entryentity destfieldflag");
        // Two models that match by dimension set ismatchdim and leave the mapping entry empty.
        assertTrue(out.contains("ismatchdim = true") && out.endsWith("(0 rows)\n"), out);
        out = host.run("close\nconfirm yes\nopen mrp_billfieldtransfer app=mrp\nf7 srcbill pm_purapplybill\nf7 destbill mrp_supply_model_inh\nclick sourcefieldflag row=0\n"
                + "return material\nset converttype 2 row=0\nclick sourcefieldflag row=0\nentry entryentity sourcefieldflag");
        // Setting converttype 2 clears the row's source field, and the source picker is then
        // refused for that mapping type.
        assertTrue(out.contains("[0] sourcefieldflag=null") && out.contains("只有映射类型为源单字段和其他的行"), out);
    }

    @Test
    void exceptionDisplaySwitchedToAnotherOrgShowsThatOrgsDefinitionsAfterSaving() {
        String out = host.run("org ORG1\nopen mrp_exceptionshow app=mrp\nitem btninit\nconfirm yes\nset createorg ORG2\nitem btninit\nconfirm yes\n"
                + "set priority 50 row=0\nset createorg ORG1\nconfirm yes\nentry entryentity number");
        // A split length of 2 means the data-changed prompt appears exactly once. Switching back
        // to ORG1 after the save shows 31 definitions.
        assertTrue(out.split("数据已更改", -1).length == 2 && out.contains("保存成功") && out.endsWith("(31 rows)\n"), out);
    }
}
