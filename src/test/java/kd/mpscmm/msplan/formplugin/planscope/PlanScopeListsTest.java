/*
 * Checks list-level rules of the three plan scope lists and of the stock supply policy list. Each
 * test loads only the demo data, so plan scope starts off. The parameterised test runs the same
 * script once for each plan scope entity.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.context.RequestContext;
import kd.bos.standin.Host;

class PlanScopeListsTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load examples/demo-data.json");
    }

    @ParameterizedTest
    @ValueSource(strings = {"msplan_planscope", "msplan_planscope_whs", "msplan_matplanscop"})
    void newIsRefusedUntilPlanScopeIsOnThenTakesTheSearchedOrg(String entity) {
        String out = host.run("list " + entity + " app=msplan\nop new");
        // Before initialisation, "new" is cancelled with the message that the plan scope parameter
        // is not enabled.
        assertTrue(out.contains("计划范围参数未启用。") && out.contains("operation new cancelled"), out);
        out = host.run("close\nopen msplan_planscopeinit\nitem init\nconfirm ok\nclose\n"
                + "list " + entity + " app=msplan\nsearch createorg.id=ORG-I1\nop new\nshow createorg");
        assertTrue(out.contains("createorg = ORG-I1"), out);
    }

    @Test
    void createOrgFilterOffersOnlyPlanViewOrgsAndDefaultsToTheCurrentOne() {
        String out = host.run("list mrp_stocksupply_policy app=mrp\nfilterf7 createorg.id\ncache");
        // The createorg filter offers only ORG-I1 and ORG-P1. The cached createOrg defaults to
        // 100101.
        assertTrue(out.contains("candidates: ORG-I1, ORG-P1") && out.contains("createOrg=100101"), out);
        // "org" changes the shared RequestContext. The old id is saved here and restored in
        // finally so that later tests run under the same org.
        long org = RequestContext.get().getOrgId();
        try {
            out = host.run("org ORG-A\nlist mrp_stocksupply_policy app=mrp\ncache");
        } finally {
            RequestContext.get().setOrgId(org);
        }
        // After switching to ORG-A, the list's cached createOrg is still 100101 and SSP-1 is still
        // listed.
        assertTrue(out.contains("createOrg=100101") && out.contains("SSP-1"), out);
    }
}
