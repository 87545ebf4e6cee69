/*
 * Exercises the priority type form's element rows. It checks that the business type follows the
 * app, that prioritydefine follows the element type, and that an element object without number and
 * name fields is rejected. It also checks the field picker, which returns the chosen fields as
 * comma-joined keys and semicolon-joined names. Each test opens a new Host with no data loaded.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class PriorityTypeTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
    }

    @Test
    void businessTypeComesFromTheAppAndAnElementObjectNeedsNumberAndName() {
        // The msplan app gives business type D. Closing asks because the form changed, and
        // "confirm yes" discards it.
        assertTrue(host.run("open mrp_priority_type app=msplan\nshow fieldtype\nclose\nconfirm yes").contains("fieldtype = D"));
        String out = host.run("open mrp_priority_type app=mrp\nshow fieldtype\naddrow entryentity\nset elementtype 2 row=0\nentry entryentity prioritydefine\n"
                + "set elementtype 0 row=0\nentry entryentity prioritydefine\nclick elementfield row=0\n"
                + "set elementobject mps_pls_order row=0\nentry entryentity elementobject\nset elementobject bd_material row=0\nentry entryentity elementobject");
        // The mrp app gives business type B. Element type 2 sets prioritydefine to 0, and element
        // type 0 sets it to 1.
        assertTrue(out.contains("fieldtype = B") && out.contains("prioritydefine=0") && out.contains("prioritydefine=1"), out);
        // The field picker is refused on a row with no element object. mps_pls_order is rejected
        // because it lacks number and name fields.
        assertTrue(out.contains("1行要素对象为空") && out.contains("1行要素对象不包含编码(number)，名称(name)字段"), out);
        // The rejected object leaves elementobject null, while bd_material is accepted.
        assertTrue(out.contains("elementobject=null") && out.contains("elementobject=bd_material"), out);
    }

    @Test
    void pickedFieldsOfTheElementObjectComeBackAsKeysAndNames() {
        String out = host.run("open mrp_priority_type app=mrp\naddrow entryentity\nset elementobject bd_material row=0\nclick elementfield row=0\n"
                + "entry entryentity fieldid\nsearchenter searchap time\nentry entryentity fieldid\nsearchenter searchap\nentry entryentity fieldid\n"
                + "rowclick entryentity 0 1 2\nunselect f7selectedlistap masterid\nclick btnok\nentry entryentity elementval elementfield");
        // Searching "time" narrows the picker to createtime and modifytime. number never appears
        // among the offered fields.
        assertTrue(out.contains("fieldid=createtime") && out.contains("fieldid=modifytime") && !out.contains("fieldid=number"), out);
        // A split length of 3 means "fieldid=status" appears exactly twice.
        assertTrue(out.contains("(2 rows)") && out.split("fieldid=status").length == 3, out);
        // Rows 0–2 are picked and masterid is unselected. The keys are then joined with a comma
        // and the names with a full-width semicolon.
        assertTrue(out.contains("elementval=createtime,modifytime") && out.contains("elementfield=createtime；modifytime"), out);
    }

    @Test
    void aPickerSearchesTheFieldsOfItsOwnElementObjectWhileAnotherPickerIsOpen() {
        String out = host.run("open mrp_priority_type app=mrp\naddrow entryentity\nset elementobject bd_material row=0\nclick elementfield row=0\n"
                + "open mrp_priority_type app=mrp\naddrow entryentity\nset elementobject bd_warehouse row=0\nclick elementfield row=0\nclose\nclose\nconfirm yes\n"
                + "searchenter searchap time\nentry entryentity billnumber");
        // The bd_warehouse picker is closed first. The search in the remaining picker still lists
        // bd_material fields in both result rows.
        assertTrue(out.endsWith("[0] billnumber=bd_material\n  [1] billnumber=bd_material\n  (2 rows)\n"), out);
    }

    @Test
    void removingAllChosenFieldsReturnsNoneAndBlankFieldsEmptyTheKeys() {
        String out = host.run("open mrp_priority_type app=mrp\naddrow entryentity\nset elementobject bd_material row=0\nclick elementfield row=0\n"
                + "rowclick entryentity 0\nclick btnok\nentry entryentity elementval\nclick elementfield row=0\ncache\nunselect f7selectedlistap\ncache\nclick btnok\n"
                + "entry entryentity elementval elementfield");
        // Picking only masterid stores it as the key. Reopening the picker puts it in the cache as
        // valueTextItems.
        assertTrue(out.contains("elementval=masterid") && out.contains("{valueTextItems=[{\"text\":\"masterid\""), out);
        // Unselecting everything empties the cache, shown as {}. Confirming then blanks both
        // elementval and elementfield.
        assertTrue(out.contains("  {}") && out.contains("elementval= elementfield="), out);
    }
}
