/*
 * Tests the init operation of the msplan_metasql_calcset list: after a yes, missing parameters are
 * created and changed ones are reset. After a no, nothing changes. QUERY prints each parameter's
 * number, name, type and value after the operation.
 */
package kd.mpscmm.msplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class MetaSqlToolCalcSetListPluginTest {
    private static final String QUERY = "query msplan_metasql_calcset number,name,paramtype,param";
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/calendar-inventory-data.json\nlist msplan_metasql_calcset app=msplan");
    }

    @Test
    void initCreatesTheMissingParametersAndRepairsTheChangedOnes() {
        // After yes, BATCH_SIZE, with a changed name, type and value in the data, is restored, and
        // the missing ones are added.
        String out = host.run("op init\nconfirm yes\n" + QUERY);
        assertTrue(out.contains("[success] 初始化成功。"), out);
        assertTrue(out.contains("number=BATCH_SIZE name=每批计算物料数 paramtype=INTEGER param=1000"), out);
        assertTrue(out.contains("number=THREAD_COUNT name=并行计算线程数 paramtype=INTEGER param=8"), out);
        assertTrue(out.contains("number=KEEP_TEMP_RESULT name=保留中间计算结果 paramtype=BOOLEAN param=false"), out);
    }

    @Test
    void answeringNoChangesNothing() {
        String out = host.run("op init\nconfirm no\n" + QUERY);
        assertTrue(out.contains("number=BATCH_SIZE name=旧名称 paramtype=STRING param=x"), out);
        // After no, the missing KEEP_TEMP_RESULT is not created at all.
        assertEquals(-1, out.indexOf("KEEP_TEMP_RESULT"), out);
    }
}
