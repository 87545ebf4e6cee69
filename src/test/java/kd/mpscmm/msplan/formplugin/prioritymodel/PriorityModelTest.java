/*
 * Exercises the priority model form and list with the data in priority-report-data.json. Elements
 * are filled from the chosen priority type, and the field and condition pickers read from the
 * chosen demand bill. Unsubmitting a model reloads its elements from a type that was changed after
 * submit. CHANGE_TYPE is appended after submit to alter the type that the model uses.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

class PriorityModelTest {
    /**
     * Edits the first listed priority type: it deletes entry row 1, renames row 0, adds a third
     * element row of element type 0, and saves. A model built on the old elements then sees three
     * changed rows.
     */
    private static final String CHANGE_TYPE = "list mrp_priority_type app=mrp\nedit 0\ndelrow entryentity 1\nset elementname 需求数量 row=0\n"
            + "addrow entryentity\nset elementname 优先级 row=2\nset elementtype 0 row=2\nop save\nclose\nclose\n";
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/priority-report-data.json");
    }

    @Test
    void elementsComeFromTheTypeAndTheirFieldsAndConditionsFromTheDemandBill() {
        String out = host.run("open msplan_priority_model app=msplan\nshow fieldtype\nf7 prioritytype PT-1\nentry entryentity elementname prioritydefine\n"
                + "click fieldflag row=0\nf7 demandbill\nf7 demandbill mrp_pls_order\nclick fieldflag row=0\nreturn entryentity.qty\n"
                + "click conditiondesc row=0\nreturn \"{'expression':'entryentity.qty > 10','exprDesc':'数量 大于 10'}\"\n"
                + "entry entryentity fieldflag fieldname conditiondesc\nset demandbill mps_pls_order\nentry entryentity fieldflag fieldname");
        // The msplan app gives business type D. PT-1 fills three element rows, the first named 物料
        // with prioritydefine PD-1.
        assertTrue(out.contains("fieldtype = D") && out.contains("elementname=物料 prioritydefine=PD-1") && out.contains("(3 rows)"), out);
        // The field picker is refused while no demand bill is set. The demand bill candidates
        // include both order bills and exclude bd_material.
        assertTrue(out.contains("需求单据为空") && out.contains("candidates: mps_pls_order, ") && out.contains(" mrp_pls_order\n") && !out.contains("bd_material,"), out);
        // A returned field key is stored in fieldflag and shown in fieldname as entry caption plus
        // field caption. The condition's exprDesc goes to conditiondesc.
        assertTrue(out.contains("fieldflag=entryentity.qty") && out.contains("fieldname=明细.数量") && out.contains("conditiondesc=数量 大于 10"), out);
        // Changing the demand bill blanks fieldflag and fieldname on all three rows.
        assertTrue(out.endsWith("[0] fieldname= fieldflag=\n  [1] fieldname= fieldflag=\n  [2] fieldname= fieldflag=\n  (3 rows)\n"), out);
    }

    @Test
    void unsubmittingReloadsTheElementsOfTheChangedType() {
        host.run("open msplan_priority_model app=msplan\nset number PM-1\nf7 prioritytype PT-1\nf7 demandbill mrp_pls_order\nclick fieldflag row=0\n"
                + "return entryentity.qty\nclick fieldflag row=2\nreturn entryentity.material\nop save\nop submit\nclose\n" + CHANGE_TYPE);
        String out = host.run("list msplan_priority_model app=msplan\nedit 0\nop unsubmit\nentry entryentity elementname fieldflag");
        // After unsubmit, the first two rows keep the field keys picked before submit, under the
        // new element names. The added 优先级 row has no fieldflag.
        assertTrue(out.contains("[0] elementname=需求数量 fieldflag=entryentity.qty\n  [1] elementname=物料 fieldflag=entryentity.material\n  [2] elementname=优先级 fieldflag=null\n"), out);
    }

    @Test
    void theListShowsTheMpsCaptionAndUnsubmittingSavesTheReloadedElements() {
        host.run("open msplan_priority_model app=msplan\nset number PM-1\nf7 prioritytype PT-1\nop save\nop submit\nclose\n" + CHANGE_TYPE);
        String out = host.run("list msplan_priority_model app=msplan showMode=mps\nselect 0\nop unsubmit");
        // showMode=mps gives the list this caption.
        assertTrue(out.contains("caption: 优先级模型"), out);
        // Reads the stored model to prove that the reloaded elements were saved, not only shown on
        // the form.
        DynamicObject model = BusinessDataServiceHelper.loadSingle("msplan_priority_model", "id", new QFilter[]{new QFilter("number", "=", "PM-1")});
        // The names are collected into sorted sets, so the comparison ignores row order.
        java.util.Set<String> names = new java.util.TreeSet<>();
        model.getDynamicObjectCollection("entryentity").forEach(r -> names.add(r.getString("elementname")));
        assertEquals(new java.util.TreeSet<>(java.util.List.of("需求数量", "物料", "优先级")), names);
        // Unsubmit leaves the model in status A.
        assertEquals("A", model.getString("status"));
    }
}
