/*
 * Reports, stops and clears the data sync runs of a data version. A running sync is tracked in one
 * distributed cache region, keyed by version id, through executor, progress, current and stop
 * entries. When no executor is marked there, status comes from the version's history entries
 * instead. Every service method returns the same ok, ec, em and desc map built by result.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据版本同步服务（mpscmm/msplan/IMMCDataSyncService）：查询同步状态、终止同步、清除一次同步的数据。
 * 同步进行中的状态放在缓存 MMC-DATASYNC 中：&lt;版本id&gt; 的 executor=1 表示执行中，status/progress/current 为进度，
 * stop=1 要求任务终止；&lt;版本id&gt;_lock 为版本锁。
 */
public class MMCDataSyncServiceImpl {

	public static final String CACHE_REGION = "MMC-DATASYNC";

	public static final String ENTITY_VERSION = "msplan_ds_version";

	public static final String ENTITY_DATA = "msplan_ds_data";

	/**
	 * Each call fetches the region's cache from the common cache factory.
	 */
	public static DistributeSessionlessCache getCache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
	}

	/**
	 * 同步状态：执行中为 A（进度、当前步骤），否则为最近一次同步的结果 S/F/C，从未同步为 N
	 */
	public Map<String, Object> queryDataSyncActionStatus(Long versionId) {
		DistributeSessionlessCache cache = getCache();
		String key = String.valueOf(versionId);
		Map<String, Object> desc = new HashMap<>();
		// executor "1" means a run is active, so status is A with its progress (0 until one is
		// written) and its current step.
		if ("1".equals(cache.get(key, "executor"))) {
			desc.put("status", "A");
			Integer progress = cache.get(key, "progress");
			desc.put("progress", progress == null ? Integer.valueOf(0) : progress);
			desc.put("current", cache.get(key, "current"));
		} else {
			DynamicObject latest = latestHistory(versionId);
			// A version without any started history row reports N.
			String status = latest == null ? "N" : latest.getString("syncstatus");
			// 记录为同步中而已无执行者：按失败处理
			desc.put("status", "A".equals(status) ? "F" : status);
			// Progress is 100 whenever nothing is running.
			desc.put("progress", Integer.valueOf(100));
		}
		return result(true, null, null, desc);
	}

	/**
	 * 终止版本的同步：执行中的任务在下一步终止；记录仍为同步中而已无执行者时直接标记为取消并释放版本锁
	 */
	public Map<String, Object> stopDataVersion(Long versionId) {
		return stopDataVersion(versionId, null);
	}

	public Map<String, Object> stopDataVersion(Long versionId, Long hisEntryId) {
		DistributeSessionlessCache cache = getCache();
		String key = String.valueOf(versionId);
		if ("1".equals(cache.get(key, "executor"))) {
			// A running sync is only flagged to stop here; its lock is left in place.
			cache.put(key, "stop", "1");
			return result(true, null, null, null);
		}
		DynamicObject version = BusinessDataServiceHelper.loadSingle(versionId, ENTITY_VERSION);
		for (DynamicObject his : version.getDynamicObjectCollection("hisentity")) {
			// A null or zero entry id selects every history row; otherwise only the matching row
			// is selected.
			boolean chosen = hisEntryId == null || hisEntryId.longValue() == 0L || hisEntryId.longValue() == his.getLong("id");
			// Only rows still marked A become C. For each such row the version is saved and that
			// run's synced data is deleted.
			if (chosen && "A".equals(his.getString("syncstatus"))) {
				his.set("syncstatus", "C");
				SaveServiceHelper.save(new DynamicObject[] {version});
				clearDatas(his.get("id"));
			}
		}
		// With no executor running, the version's lock key is removed even when no row changed.
		cache.remove(key + "_lock");
		return result(true, null, null, null);
	}

	/**
	 * 清除一次同步（历史记录）的数据
	 */
	public void clearDatas(Object hisEntryPk) {
		// Deletes every data row whose hisentryid equals the given key.
		DeleteServiceHelper.delete(ENTITY_DATA, new QFilter[] {new QFilter("hisentryid", "=", hisEntryPk)});
	}

	private static DynamicObject latestHistory(Long versionId) {
		DynamicObject version = BusinessDataServiceHelper.loadSingle(versionId, ENTITY_VERSION);
		DynamicObjectCollection his = version.getDynamicObjectCollection("hisentity");
		// Rows without a start time are skipped. The latest start time wins, and null is returned
		// when no row qualifies.
		return his.stream().filter(h -> h.getDate("startdatetime") != null)
				.max(Comparator.comparing(h -> h.getDate("startdatetime"))).orElse(null);
	}

	private static Map<String, Object> result(boolean ok, String ec, String em, Map<String, Object> desc) {
		Map<String, Object> ret = new HashMap<>();
		ret.put("ok", ok);
		ret.put("ec", ec);
		ret.put("em", em);
		// desc is left out of the map rather than stored as null.
		if (desc != null) {
			ret.put("desc", desc);
		}
		return ret;
	}
}
