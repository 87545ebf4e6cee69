/*
 * Drives the multi-org relation picker through Host command scripts and checks the text Host
 * prints back. The first test chains several scripts on one Host, so each later assert relies on
 * the views that the earlier scripts left open. The second test opens the picker on its own, with
 * no bill behind it.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

/** The multi-org relation picker (msplan_selectmul), opened from the plan program bill's F7 of mul. */
class PlanProgramSelectOrgTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/planprogram-data.json");
    }

    @Test
    void choosingOrgsListsTheirRelationsAndConfirmReturnsTheChosenOne() {
        // This script only opens PP-2 and its mul F7, which leaves the picker open for the next
        // script.
        host.run("open mrp_planprogram app=mrp pk=PP-2 mul=1\nf7 mul");
        // Choosing ORG-1 and ORG-3 fills the relation entry, which must list MUL-1 and MUL-2 with
        // MUL-1 as the relation shown.
        String out = host.run("set mul ORG-1,ORG-3\nentry muentryentity");
        assertTrue(out.contains("MUL-1") && out.contains("MUL-2") && out.contains("shownumber: MUL-1"), out);
        // Clicking card row 1 switches to MUL-2, whose node list must show N-2 and not N-1. The
        // hyperlink on its first row opens the node detail bill, which close then shuts.
        out = host.run("click cardentryflexpanelap row=1\nbilllist billlistap\nhyperlink billlistap 0 demandorg_number\nclose");
        assertTrue(out.contains("shownumber: MUL-2") && out.contains("N-2") && !out.contains("N-1")
                && out.contains("opened mrp_nodedetails (BillView"), out);
        // the bill's node list follows the relation, and the bill closes without a question
        out = host.run("click btnok\nshow mul step\nbilllist billlistap\nclose");
        // After btnok the bill's mul holds MUL-2 and its step is -2.
        assertTrue(out.contains("mul = MUL-2") && out.contains("step = -2") && out.contains("N-2") && !out.contains("[confirm"), out);
        // views lists the open views, and the bill must be gone after the close in the previous
        // script.
        assertTrue(!host.run("views").contains("mrp_planprogram"));
    }

    @Test
    void confirmWithoutARelationIsRefused() {
        // Confirming with no relation chosen must show the refusal tip and leave the picker open,
        // as the views listing proves.
        String out = host.run("open msplan_selectmul app=mrp\nclick btnok\nviews");
        assertTrue(out.contains("请先选择多组织供需关系") && out.contains("msplan_selectmul (FormView"), out);
    }
}
