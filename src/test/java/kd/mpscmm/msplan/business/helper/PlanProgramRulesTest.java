/*
 * Tests PlanProgramHelper.getPriorityType and the field tree that MetaHelper builds with
 * DemandSelectStrategy, both against data loaded from planprogram-data.json. getPriorityType
 * returns the priority element rows of an org number in their order. The tree test walks every
 * node and compares ids as dotted field paths.
 */
package kd.mpscmm.msplan.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.standin.Host;
import kd.mpscmm.common.colsAssist.DemandSelectStrategy;
import kd.mpscmm.common.colsAssist.MetaHelper;

/** The rules the plan program jobs rest on: priority elements, entity objects, entity designs, the field tree. */
class PlanProgramRulesTest {
    @BeforeEach
    void start() {
        // Each test starts by loading the same fixture, and the status update in the first test
        // rests on that data.
        Host.start().run("load src/test/resources/planprogram-data.json");
    }

    @Test
    void priorityElementsComeInTheirOrderAndOnlyFromAuditedTypes() {
        DynamicObjectCollection rows = PlanProgramHelper.getPriorityType("100101");
        assertEquals(2, rows.size());
        assertEquals("需求日期", rows.get(0).getString("elementname"));
        assertEquals("0", rows.get(1).getString("elementtype"));
        // After every row of t_mrp_priority_type is set to status A, nothing is returned. So only
        // types in the status the fixture gives them are read.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("scm"), "update t_mrp_priority_type set fstatus = 'A'");
        assertTrue(PlanProgramHelper.getPriorityType("100101").isEmpty());
    }

    @Test
    void fieldTreeHasTheHeaderTheEntriesAndTheBaseDataColumns() {
        // With an empty prefix, the root's id is the entity number and child ids are bare field
        // keys.
        TreeNode root = new MetaHelper(new DemandSelectStrategy(), EntityMetadataCache.getDataEntityType("sm_salorder")).buildTree("");
        assertEquals("sm_salorder", root.getId());
        List<String> ids = new ArrayList<>();
        collect(root, ids);
        // Paths run entry, then entry.field, then entry.basedata.column, so base data columns
        // appear under the entry field that refers to them.
        assertTrue(ids.containsAll(List.of("billno", "bizdate", "billentry", "billentry.qty", "billentry.material.number", "billentry.material.name")), ids.toString());
        // System keys such as id and org_id are left out of the tree.
        assertFalse(ids.contains("id") || ids.contains("org_id"), ids.toString());
    }

    /**
     * Adds ids depth-first, parent before children; a null child list marks a leaf.
     */
    private static void collect(TreeNode n, List<String> ids) {
        ids.add(n.getId());
        if (n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                collect(c, ids);
            }
        }
    }
}
