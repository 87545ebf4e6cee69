/*
 * Covers the report extension model's header and data source rows. It checks that a report entity
 * is required before column operations, and that choosing msplan_ds_rpt loads its columns. It also
 * checks that data source rows get sequential numbers, filters and value sources. A final test
 * covers system columns, match dimensions and the app-scoped list.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class ReportExtModelTest {
    /**
     * A script line returning a JSON filter on billno = PO-1 for row 0 of mrp_pls_order. The
     * backslashes are doubled once for Java and once for the script, so the inner filter arrives
     * as a quoted string.
     */
    private static final String FILTER = "return json \"{'filter':'{\\\\'filterRow\\\\':[{\\\\'fieldName\\\\':\\\\'billno\\\\',\\\\'compareType\\\\':\\\\'=\\\\',"
            + "\\\\'value\\\\':[{\\\\'value\\\\':\\\\'PO-1\\\\'}]}]}','number':'mrp_pls_order','row':0}\"\n";
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/priority-report-data.json");
    }

    @Test
    void aReportEntityGivesColumnsAndDataSourcesGiveFiltersValueSourcesAndFormulas() {
        String out = host.run("open msplan_reportext_model app=mrp\nshow fieldappid\nop updatecolumn\nop adddynamicfield\nf7 reportentity\nf7 reportentity msplan_ds_rpt\n"
                + "entry columnentryentity fieldnumber datatype fieldparam\naddrow entryentity 2\nf7 extentity mrp_pls_order row=0\n"
                + "f7 matchdimensions row=0\ncell entryentity filterrule 1\ncell entryentity filterrule 0\n" + FILTER
                + "entry entryentity dsnumber filterrule\nset converttype 1 row=4\nclick srcdsnumber row=4\nitem ok\nrowclick entryentity 0\nitem ok\n"
                + "f7 datasourceentity row=4\nclick calculatetext row=4\nreturn \"{'expression':'qty*2','exprDesc':'数量*2'}\"\n"
                + "entry columnentryentity srcdsnumber datasourceentity calculateexc calculatetext");
        // Both column operations are refused until a report entity is entered. Only msplan_ds_rpt
        // is offered as report entity.
        assertTrue(out.contains("fieldappid = mrp") && out.contains("> op updatecolumn\n  [tip] 请先录入报表实体。") && out.contains("> op adddynamicfield\n  [tip] 请先录入报表实体。") && out.contains("candidates: msplan_ds_rpt\n"), out);
        // Loaded columns carry their data type and fieldparam, and status is not among them.
        assertTrue(out.contains("fieldnumber=materialname datatype=基础资料属性 fieldparam=基础资料属性; material.name")
                && out.contains("fieldnumber=qty datatype=小数") && !out.contains("fieldnumber=status"), out);
        // Row 1 has no source entity, so its filter cell is refused. Row 0's filter is rendered as
        // "单据编号 = PO-1", and the added rows are numbered DS_001 and DS_002.
        assertTrue(out.contains("candidates: BT-1\n") && out.contains("请先填写来源对象实体") && out.contains("dsnumber=DS_001 filterrule=单据编号 = PO-1"), out);
        // Confirming the source-row picker with no row selected gives the select-a-row tip. Row 0
        // is then picked.
        assertTrue(out.contains("dsnumber=DS_002 filterrule=null") && out.contains("[tip] 请选择一行数据。"), out);
        assertTrue(out.contains("candidates: mrp_pls_order, msplan_ds_rpt\n"), out);
        // Column 4, with converttype 1, gets DS_001 as its source, mrp_pls_order as its entity,
        // and the formula's expression and description.
        assertTrue(out.contains("datasourceentity=mrp_pls_order calculatetext=数量*2 calculateexc=qty*2 srcdsnumber=DS_001"), out);
    }

    @Test
    void systemColumnsStayMatchDimensionsArePickedAndTheListShowsTheAppsModels() {
        String out = host.run("open msplan_reportext_model app=mrp\nf7 reportentity msplan_ds_rpt\nset issyssetfield true row=1\n"
                + "rowclick columnentryentity 1 2\nop deletecolumnentry\nrowclick columnentryentity 2\nop deletecolumnentry\n"
                + "op newmatchentry\nselect 0\nreturn\nentry entrymatch\nhyperlink entrymatch 0 entrymatchdimensions\nclose\nset number RM-1\nop save\nclose\n"
                + "list msplan_reportext_model app=sfc\nlist msplan_reportext_model app=msplan");
        // System column 1 cannot be deleted. Deleting column 2 on its own succeeds.
        assertTrue(out.contains("系统预设字段，不允许进行删除") && out.contains("operation deletecolumnentry done"), out);
        // The new match entry takes BT-1, and its hyperlink opens the field mapping form.
        assertTrue(out.contains("entrymatchdimensions=BT-1") && out.contains("opened mrp_billfieldtransfer (BaseView"), out);
        // The sfc list shows no rows, while the msplan list shows the saved mrp model.
        assertTrue(out.contains("(0 rows)") && out.contains("reportentity.number=msplan_ds_rpt fieldappid=mrp"), out);
    }
}
