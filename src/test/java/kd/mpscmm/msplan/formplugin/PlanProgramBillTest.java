/*
 * Scripts the plan program bill mrp_planprogram through Host: the checks that stop a save, the
 * entries filled from the chosen demand and supply models, pickers that write demand fields and
 * filter conditions back into rows, and the filters of F7 lookups. Each test loads
 * planprogram-data.json on a new Host, and later host.run calls continue the same page, so rows
 * and values set earlier in a test carry over.
 */
package kd.mpscmm.msplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

/** The plan program bill (PlanProgramEdit, PlanProgramNewEdit, PlanProgramMRPAndCpsPlugin on mrp_planprogram). */
class PlanProgramBillTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/planprogram-data.json");
    }

    @Test
    void billChecksTheDayFollowsItsModelsAndPicksDemandFieldsAndConditions() {
        // A new bill starts with type A; an out-of-date setting of 2 without a day value stops the
        // save with a tip.
        String out = host.run("open mrp_planprogram app=mrp\nshow type\nset number PP-9\nset name 新方案\nset outofdate 2\nop save");
        assertTrue(out.contains("type = A") && out.contains("请填写需求参数页签下指定拖期期间的值") && out.contains("save cancelled"), out);
        // Once day is set, choosing DM-1 and SM-1 fills the entries from those models, which the
        // entry listings then show row by row.
        out = host.run("set day 2\naddrow pentryentity\nset demandmodel DM-1\nset supplymodel SM-1\n"
                + "entry entryentity\nentry scentryentity\nentry rearentryentity\nentry pentryentity");
        assertTrue(out.contains("entrydemandsrc=sm_salorder resourceregister=DC-1") && out.contains("resourceregisters=DC-3")
                && out.contains("entryentitytype=im_inv_realbalance adjuststrategy=null resulttype=\n")
                && out.contains("entryentitytype=pm_purorderbill adjuststrategy=null resulttype=0,1,2")
                && out.contains("pentrydemandentity=sm_salorder"), out);
        // The pickers return values through "return"; rear rows are deleted from index 1 down to 0
        // so the first delete does not shift the second; after save, submit and unsubmit the
        // status is back to A, and clearing the supply model empties scentryentity.
        out = host.run("click pentrydemandname row=0\nreturn [{'id':'billno','text':'单据编号'}]\n"
                + "click pentryfrunconditiondesc row=0\nreturn {'expression':'qty>0','exprDesc':'数量大于0'}\nentry pentryentity\ndelrow rearentryentity 1\ndelrow rearentryentity 0\n"
                + "op save\nop submit\nop unsubmit\nshow status\nset supplymodel null\nentry scentryentity");
        assertTrue(out.contains("pentrydemandlogo=billno pentrydemandname=单据编号") && out.contains("pentryfrunconditiondesc=数量大于0")
                && out.contains("operation save done") && out.contains("operation unsubmit done") && out.contains("status = A") && out.endsWith("entry scentryentity\n  (0 rows)\n"), out);
    }

    @Test
    void f7FiltersFollowTheRowsAndTheDemandModel() {
        // The priority model F7 is refused while no demand model is set, and row 1's demand org
        // candidates leave out ORG-1, already used in row 0.
        String out = host.run("open mrp_planprogram app=mrp\nf7 prioritymodel\naddrow orgentryentity\nset entrydemandorg ORG-1 row=0\n"
                + "addrow orgentryentity\nf7 entrydemandorg row=1\nf7 relativetransfer");
        assertTrue(out.contains("请先填写需求模型") && out.contains("candidates: ORG-2, ORG-3") && out.contains("candidates: BFT-M, BFT-O"), out);
        // With DM-1 set, only PM-1 is offered; after choosing it, pentryentity is expected to hold
        // 0 rows even though a row was added before.
        out = host.run("set demandmodel DM-1\naddrow pentryentity\nf7 prioritymodel\nf7 prioritymodel PM-1\nentry pentryentity");
        assertTrue(out.contains("candidates: PM-1\n") && out.contains("prioritymodel = PM-1") && out.contains("(0 rows)"), out);
    }
}
