/*
 * Exercises column editing on the report extension model, with msplan_ds_rpt chosen as report
 * entity in setup. One test edits a property column through the field and reference-column
 * pickers. Others check that a column confirmed without edits keeps its display property, and that
 * a new dynamic column is checked in turn for a type, a unique number and what its type needs.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class ReportExtFieldParamTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        // Choosing the report entity fills columnentryentity, which every test edits.
        host.run("load src/test/resources/priority-report-data.json\nopen msplan_reportext_model app=mrp\nf7 reportentity msplan_ds_rpt");
    }

    @Test
    void aPropertyColumnIsEditedThroughTheFieldAndReferenceColumnPickers() {
        String out = host.run("hyperlink columnentryentity 0 fieldnumber\nshow fieldtype refbasedataprop\nclick refbasedataprop\nrowclick entry 0\nclick btnok\n"
                + "show entityobject\nclick displayprop\nentry entry fieldnumber\nrowclick entry 0\nclick btnok\nclick refprop\ncheck coltree name\ncheck coltree number\n"
                + "entry collist col\nrowdblclick collist 0\nclick ok\nshow displayprop refprop\nset entityobject bd_warehouse\nshow displayprop refprop\n"
                + "set entityobject bd_material\nclick btnok\nentry columnentryentity fieldnumber fieldparam");
        // Row 0 opens as type H, referring to material on entity bd_material.
        assertTrue(out.contains("fieldtype = H") && out.contains("refbasedataprop = material") && out.contains("entityobject = bd_material"), out);
        assertTrue(out.contains("[0] fieldnumber=creator") && out.contains("fieldnumber=name") && out.contains("col=name\n  [1] col=number"), out);
        // Changing entityobject to bd_warehouse clears both displayprop and refprop.
        assertTrue(out.contains("displayprop = creator\n  refprop = number") && out.contains("displayprop = \n  refprop = "), out);
        // Back on bd_material, confirming writes fieldparam with "material." and an empty display
        // property, because the switch cleared it.
        assertTrue(out.contains("fieldnumber=materialname fieldparam=基础资料属性; material."), out);
    }

    @Test
    void aPropertyColumnOpenedAndConfirmedKeepsItsDisplayProperty() {
        String out = host.run("hyperlink columnentryentity 0 fieldnumber\nclick btnok\nentry columnentryentity fieldnumber fieldparam");
        // Without edits, the stored display property name survives the confirm.
        assertTrue(out.contains("[0] fieldnumber=materialname fieldparam=基础资料属性; material.name\n"), out);
    }

    @Test
    void aNewColumnNeedsAUniqueNumberAndWhatItsTypeRequires() {
        // Each confirm fails on the next rule in turn: no field type, duplicate number qty, type E
        // without a date format, type F without status rows, a blank status row, a duplicate
        // status value, and type G without an entity object.
        String out = host.run("op adddynamicfield\nclick btnok\nset fieldnumer qty\nset fieldname 扩展\nset fieldtype E\nclick btnok\nset fieldnumer extdate\n"
                + "click btnok\nset fieldtype F\nclick btnok\naddrow statusentryentity 2\nset combstatusvalue A row=0\nset combstatusname 有效 row=0\n"
                + "set combstatusvalue A row=1\nclick btnok\nset combstatusname 失效 row=1\nclick btnok\nset combstatusvalue B row=1\nset fieldtype G\nclick btnok\n"
                + "set entityobject bd_material\nclick btnok\nentry columnentryentity fieldnumber datatype isdynamicfield fieldparam");
        assertTrue(out.contains("未录入字段类型") && out.contains("字段编码“qty”已经存在") && out.contains("请录入日期格式"), out);
        assertTrue(out.contains("未录入状态列表数据") && out.contains("第2行：状态名称与状态值不允许为空") && out.contains("第2行：状态值存在重复数据"), out);
        // The column finally saved is extdate, of type 基础资料 on bd_material, with isdynamicfield
        // true.
        assertTrue(out.contains("未录入基础资料对象") && out.contains("fieldnumber=extdate datatype=基础资料 fieldparam=基础资料; bd_material. isdynamicfield=true"), out);
        // A new type-H column that refers to extdate takes its entity object bd_material.
        // Reopening column 5 and clearing its entity object makes the confirm fail.
        out = host.run("op adddynamicfield\nset fieldtype H\nclick refbasedataprop\nrowclick entry 1\nclick btnok\nshow refbasedataprop entityobject\nclose\n"
                + "hyperlink columnentryentity 5 fieldnumber\nset entityobject null\nclick btnok");
        assertTrue(out.contains("refbasedataprop = extdate\n  entityobject = bd_material") && out.endsWith("> click btnok\n  [tip] 未录入基础资料对象。\n"), out);
    }
}
