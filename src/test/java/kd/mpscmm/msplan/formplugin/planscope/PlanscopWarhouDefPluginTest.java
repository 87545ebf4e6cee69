/*
 * Drives the plan scope warehouse relation form. Setup turns plan scope on, creates an audited
 * type-B scope PS-B and a saved but unaudited scope PS-X, then opens a new relation form. The
 * tests check the warehouse candidates, the strategy that is taken over and locked, and how the
 * plan scope type decides which warehouse fields are required or cleared.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class PlanscopWarhouDefPluginTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        // PS-X is only saved, never submitted or audited. The planscope candidates checked below
        // list ORG-P1 and PS-B but not PS-X.
        host.run("load examples/demo-data.json\nopen msplan_planscopeinit\nitem init\nconfirm ok\nclose\n"
                + "list msplan_planscope app=msplan\nop new\nset number PS-B\nset type B\nop save\nop submit\nop audit\nclose\n"
                + "op new\nset number PS-X\nop save\nclose\nclose\nlist msplan_planscope_whs app=msplan\nop new");
    }

    @Test
    void relationIsSavedWithItsWarehouse() {
        String out = host.run("f7 inv_supply_strategy SSP-1\nf7 planscope PS-B\nf7 warehouse WH-1\nf7 invorg ORG-I1\nset number W1\nop save\nclose\nrows");
        assertTrue(out.contains("operation save done") && out.contains("planscope.number=PS-B warehouse.number=WH-1 invorg.number=ORG-I1"), out);
    }

    @Test
    void warehouseF7NeedsAStrategyAndOffersItsOrgsUnusedWarehouses() {
        String out = host.run("f7 warehouse\nf7 inv_supply_strategy SSP-1\nf7 planscope PS-B\nf7 warehouse\nf7 warehouse WH-1\nset number W1\nop save\nclose\nop new\nf7 warehouse");
        // The warehouse picker is refused before a strategy is chosen. After W1 is saved with
        // WH-1, a new form offers only WH-2, because WH-1 is already used.
        assertTrue(out.contains("请选择“库存供应策略”。") && out.contains("candidates: WH-1, WH-2\n") && out.contains("candidates: WH-2\n"), out);
    }

    @Test
    void theFirstStrategyOfAnEffectuateTypeAndOrgIsTakenAndLocked() {
        String out = host.run("f7 inv_supply_strategy SSP-1\nf7 planscope ORG-P1\nset number W1\nop save\nclose\nop new\nshow inv_supply_strategy\nf7 inv_supply_strategy\n"
                + "set effectuate_type B\nshow inv_supply_strategy");
        // Once W1 has saved SSP-1 for ORG-P1, a new form shows SSP-1 in inv_supply_strategy and
        // reports the field as locked.
        assertTrue(out.contains("inv_supply_strategy = SSP-1") && out.contains("inv_supply_strategy is locked"), out);
    }

    @Test
    void planScopeTypeDecidesTheWarehouseRule() {
        // With type-B PS-B, saving without a warehouse asks for one. Switching the planscope to
        // ORG-P1 clears warehouse and invorg and resets is_ininv_whs to false.
        String out = host.run("f7 planscope\nf7 inv_supply_strategy SSP-1\nf7 planscope PS-B\nop save\nf7 warehouse WH-1\nf7 invorg ORG-I1\nset is_ininv_whs true\n"
                + "f7 planscope ORG-P1\nshow warehouse invorg is_ininv_whs");
        assertTrue(out.contains("candidates: ORG-P1, PS-B\n"), out);
        assertTrue(out.contains("请填写“计划仓库”。"), out);
        assertTrue(out.contains("warehouse = null") && out.contains("invorg = null") && out.contains("is_ininv_whs = false"), out);
    }
}
