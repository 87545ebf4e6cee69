/*
 * Tests the data-sync service's status query and stop for the loaded version V-1, using the
 * service's shared distributed cache to simulate a running sync. The asserts expect the status to
 * come from the cache while it names executor 1, and otherwise from the version's history entries.
 * Stop must mark a running history entry cancelled and remove the version's lock key from the
 * cache.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class MMCDataSyncServiceImplTest {
    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * service object.
     */
    private final MMCDataSyncServiceImpl service = new MMCDataSyncServiceImpl();
    private Long v1;

    @BeforeEach
    void start() {
        Host.start().run("load src/test/resources/gantt-datasync-data.json");
        // V-1's id is used as the cache key and as the pk in every call below.
        v1 = QueryServiceHelper.queryOne("msplan_ds_version", "id", new QFilter[]{new QFilter("number", "=", "V-1")}).getLong("id");
    }

    @SuppressWarnings("unchecked")
    private Object status(Long versionId) {
        // The result carries a nested desc map, and only its status entry is compared.
        return ((Map<String, Object>) service.queryDataSyncActionStatus(versionId).get("desc")).get("status");
    }

    @Test
    void statusIsRunningFromTheCacheElseTheLatestRecord() {
        // With no cache entry and no history record the status is N.
        assertEquals("N", status(v1));
        DistributeSessionlessCache cache = MMCDataSyncServiceImpl.getCache();
        // Cache entries are keyed by the version id as text. executor 1 with a progress value
        // makes the status A.
        cache.put(String.valueOf(v1), "executor", "1");
        cache.put(String.valueOf(v1), "progress", 40);
        assertEquals("A", status(v1));
        // executor 0 stops the cache deciding the status, so it now follows the newest history
        // record, and a record left at syncstatus A reads back as F.
        cache.put(String.valueOf(v1), "executor", "0");
        DynamicObject version = BusinessDataServiceHelper.loadSingle(v1, "msplan_ds_version");
        DynamicObject his = version.getDynamicObjectCollection("hisentity").addNew();
        his.set("syncstatus", "A");
        his.set("startdatetime", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[]{version});
        assertEquals("F", status(v1));
    }

    @Test
    void stoppingARecordLeftRunningCancelsItAndFreesTheVersion() {
        DynamicObject version = BusinessDataServiceHelper.loadSingle(v1, "msplan_ds_version");
        DynamicObject his = version.getDynamicObjectCollection("hisentity").addNew();
        his.set("syncstatus", "A");
        his.set("startdatetime", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[]{version});
        // The lock is a separate cache key made of the id followed by _lock.
        MMCDataSyncServiceImpl.getCache().put(v1 + "_lock", "1");
        // The history entry id is read after the save that assigned it.
        assertEquals(Boolean.TRUE, service.stopDataVersion(v1, his.getLong("id")).get("ok"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(v1, "msplan_ds_version").getDynamicObjectCollection("hisentity").get(0).getString("syncstatus"));
        assertNull(MMCDataSyncServiceImpl.getCache().get(v1 + "_lock"));
    }
}
