/*
 * Tests the plan scope initialisation form msplan_planscopeinit: after confirmation, the init item
 * turns plan scope on, creates plan scope records for the produce and inventory orgs, and records
 * the init status and user. Other tests cover a cancelled confirm, a repeated init, a held
 * distributed lock, and the uninit item that stays hidden until a shortcut event. Each test loads
 * demo-data.json and opens the form. Effects are checked through PlanScopeHelper.isEnablePlanScope
 * and queries on the stored records.
 */
package kd.mpscmm.msplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

class PlanScopeInitFormPluginTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load examples/demo-data.json\nopen msplan_planscopeinit app=msplan");
    }

    private String planScopeOrgs() {
        // Joins the creating org numbers of type A plan scopes, sorted by number, so the order is
        // stable and "" means there are none.
        return QueryServiceHelper.query("msplan_planscope", "createorg.number org", new QFilter[]{new QFilter("type", "=", "A")}, "createorg.number")
                .stream().map(r -> r.getString("org")).collect(Collectors.joining(","));
    }

    @Test
    void initEnablesPlanScopeAndMakesOnePerProduceOrInventoryOrg() {
        String out = host.run("item init\nconfirm ok\nshow initstatus inituser");
        assertTrue(out.contains("初始化成功。"), out);
        assertTrue(out.contains("initstatus = B") && out.contains("inituser = admin"), out);
        assertTrue(PlanScopeHelper.isEnablePlanScope());
        assertEquals("ORG-I1,ORG-P1", planScopeOrgs());
        // After init the form holds 13 control scope entry rows.
        assertEquals(13, QueryServiceHelper.query("msplan_planscopeinit", "ctrlscopeentry.entity", null).size());

        // A second init on the same page is refused at once, without a confirm.
        out = host.run("item init");
        assertTrue(out.contains("操作失败，计划范围参数已初始化。"), out);
        assertFalse(out.contains("[confirm"), out);
    }

    @Test
    void cancelledConfirmLeavesPlanScopeOff() {
        host.run("item init\nconfirm cancel");
        assertFalse(PlanScopeHelper.isEnablePlanScope());
        assertEquals("", planScopeOrgs());
    }

    @Test
    void orgThatHasAnOrgPlanScopeGetsNoSecond() {
        // Shortcut [17,18,79] makes uninit usable; after uninit and a new init, each org still has
        // exactly one plan scope.
        host.run("item init\nconfirm ok\nevent tbmain shortCuts [17,18,79]\nitem uninit\nitem init\nconfirm ok");
        assertEquals("ORG-I1,ORG-P1", planScopeOrgs());
    }

    @Test
    void otherUserInitialisingOrDoneIsRefused() {
        // The test holds the same lock key that init uses, so init on the page is refused while it
        // is held and plan scope stays off.
        DLock lock = DLock.create("mpscmm/msplan/msplan_planscopeinit/init");
        assertTrue(lock.tryLock());
        try {
            String out = host.run("item init\nconfirm ok");
            assertTrue(out.contains("其他用户正在进行初始化，请重新打开页面。"), out);
        } finally {
            lock.unlock();
        }
        assertFalse(PlanScopeHelper.isEnablePlanScope());

        // A second page initialises and closes, and the original page, still open, then refuses
        // init because it was done elsewhere.
        String out = host.run("open msplan_planscopeinit\nitem init\nconfirm ok\nclose\nitem init");
        assertTrue(out.contains("操作失败，其他用户已进行初始化，请重新打开页面。"), out);
    }

    @Test
    void hiddenUninitNeedsTheShortcut() {
        // Uninit does nothing before a shortcut, and shortcut [17,18,80] still leaves it hidden.
        String out = host.run("item init\nconfirm ok\nitem uninit\nevent tbmain shortCuts [17,18,80]\nitem uninit");
        assertTrue(out.contains("uninit is hidden"), out);
        assertTrue(PlanScopeHelper.isEnablePlanScope());
        // Shortcut [17,18,79] unhides uninit, which resets enableplanscope to false and initstatus
        // to A.
        out = host.run("event tbmain shortCuts [17,18,79]\nitem uninit\nshow enableplanscope initstatus");
        assertTrue(out.contains("enableplanscope = false") && out.contains("initstatus = A"), out);
        assertFalse(PlanScopeHelper.isEnablePlanScope());
    }
}
