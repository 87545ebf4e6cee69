/*
 * Runs one data version's synchronisation as a scheduled task. execute adds a history row that
 * lists the version's chosen settings and saves it. It then calls sync once per setting, which
 * copies the selected fields of every row of the setting's entity into data records tied to the
 * version, the history row and the setting. A distributed cache entry keyed by the version id is
 * shared with callers: it holds the executor flag, the progress, the current step text and a stop
 * flag. finish always runs last, and the cache flags are reset and the key_lock entry removed even
 * if it throws.
 */
package kd.mpscmm.msplan.mservice.service.datasync.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncServiceImpl;

/**
 * 数据版本同步任务（参数 PK：数据版本id）：新增一条同步历史，按版本所选的同步设置逐个同步数据（同步实体的所选字段，
 * 写入同步数据），报告进度；结束时写同步状态（成功的记录生效，原生效记录转为历史），释放版本锁
 */
public class DataSyncCalcTask extends AbstractTask {

	private static final String MSPLAN_BUSINESS = "mpscmm-msplan-business";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) {
		// PK is the version id; any Number is accepted and widened to long.
		Long versionId = ((Number) map.get("PK")).longValue();
		DistributeSessionlessCache cache = MMCDataSyncServiceImpl.getCache();
		String key = String.valueOf(versionId);
		// The cache fields are reset before any work, so a poller sees a running task at 0% and a
		// stop flag left by an earlier run cannot cancel this one.
		cache.put(key, "executor", "1");
		cache.put(key, "progress", Integer.valueOf(0));
		cache.put(key, "current", ResManager.loadKDString("准备同步", "DataSyncCalcTask_0", MSPLAN_BUSINESS));
		cache.put(key, "stop", "0");
		// hisId stays null until the history row is saved, and finish does nothing while it is
		// null. status becomes C on a stop, F on a runtime failure, and otherwise stays S.
		Object hisId = null;
		String status = "S";
		Map<Object, Integer> counts = new HashMap<>();
		try {
			DynamicObject version = BusinessDataServiceHelper.loadSingle(versionId, MMCDataSyncServiceImpl.ENTITY_VERSION);
			List<DynamicObject> settings = new ArrayList<>();
			// Entry rows without a settings reference are skipped.
			for (DynamicObject row : version.getDynamicObjectCollection("entryentity")) {
				if (row.getDynamicObject("settings") != null) {
					settings.add(row.getDynamicObject("settings"));
				}
			}
			DynamicObject his = version.getDynamicObjectCollection("hisentity").addNew();
			his.set("startdatetime", new Timestamp(System.currentTimeMillis()));
			his.set("syncstatus", "A");
			for (DynamicObject setting : settings) {
				his.getDynamicObjectCollection("subentryentity").addNew().set("hissettings", setting);
			}
			// Saving before any sync gives the history row its id, which every data record and
			// finish need.
			SaveServiceHelper.save(new DynamicObject[] {version});
			hisId = his.get("id");
			for (int i = 0; i < settings.size(); i++) {
				DynamicObject setting = settings.get(i);
				String current = ResManager.loadKDString("正在同步：%s", "DataSyncCalcTask_1", MSPLAN_BUSINESS,
						setting.getString("name"));
				// With 4 settings the progress goes 0, 25, 50, 75 and never reaches 100 here; an
				// empty list skips the loop and its division.
				int progress = i * 100 / settings.size();
				cache.put(key, "progress", Integer.valueOf(progress));
				cache.put(key, "current", current);
				feedbackProgress(progress, current, null);
				// The stop check comes before each sync, so a stop takes effect between settings.
				// Settings already synced are cleared by finish, because the status is then C.
				if (isStopped(cache, key)) {
					status = "C";
					break;
				}
				counts.put(setting.getPkValue(), sync(setting, versionId, hisId));
			}
		} catch (RuntimeException e) {
			status = "F";
			// The exception message replaces the step text so pollers can read why the run failed.
			cache.put(key, "current", e.getMessage());
		} finally {
			try {
				finish(versionId, hisId, status, counts);
			} finally {
				cache.put(key, "executor", "0");
				cache.put(key, "stop", "0");
				cache.remove(key + "_lock");
			}
		}
	}

	private boolean isStopped(DistributeSessionlessCache cache, String key) {
		return isStop() || "1".equals(cache.get(key, "stop"));
	}

	/**
	 * 同步一个设置：同步实体的所选字段（未设置时为编码、名称）逐行写入同步数据，返回行数
	 */
	private int sync(DynamicObject setting, Long versionId, Object hisId) {
		String entityNumber = setting.getDynamicObject("entity").getString("number");
		// fields is a comma list of field keys; id is always selected as well, to fill srcid.
		String fields = StringUtils.isBlank(setting.getString("fields")) ? "number,name" : setting.getString("fields");
		DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id," + fields, null);
		List<DynamicObject> datas = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			// Each row becomes a JSON object in the setting's field order; for example, fields
			// "number, name" give {"number":…,"name":…}.
			Map<String, Object> values = new LinkedHashMap<>();
			for (String field : fields.split(",")) {
				values.put(field.trim(), row.get(field.trim()));
			}
			DynamicObject data = BusinessDataServiceHelper.newDynamicObject(MMCDataSyncServiceImpl.ENTITY_DATA);
			data.set("dataversion", versionId);
			data.set("hisentryid", hisId);
			data.set("syncsettings", setting.getPkValue());
			data.set("srcid", row.getString("id"));
			data.set("data", JSON.toJSONString(values));
			datas.add(data);
		}
		SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
		// This count is what finish stores as the setting's data count.
		return datas.size();
	}

	/**
	 * 写同步结果：成功则本次记录生效、原生效记录转为历史；取消或失败则清除本次已同步的数据
	 */
	private void finish(Long versionId, Object hisId, String status, Map<Object, Integer> counts) {
		if (hisId == null) {
			return;
		}
		// The history row of this run is found by comparing ids as strings, since hisId is
		// untyped.
		DynamicObject version = BusinessDataServiceHelper.loadSingle(versionId, MMCDataSyncServiceImpl.ENTITY_VERSION);
		for (DynamicObject his : version.getDynamicObjectCollection("hisentity")) {
			if (!String.valueOf(hisId).equals(his.getString("id"))) {
				// After a successful run, every other row with activestatus A moves to B, so only
				// this run's row keeps A.
				if ("S".equals(status) && "A".equals(his.getString("activestatus"))) {
					his.set("activestatus", "B");
				}
				continue;
			}
			his.set("syncstatus", status);
			his.set("enddatetime", new Timestamp(System.currentTimeMillis()));
			his.set("activestatus", "S".equals(status) ? "A" : "D");
			for (DynamicObject sub : his.getDynamicObjectCollection("subentryentity")) {
				DynamicObject setting = sub.getDynamicObject("hissettings");
				// A stopped or failed run records 0 for every setting, matching the clearing of
				// its data below.
				Integer count = setting == null || !"S".equals(status) ? null : counts.get(setting.getPkValue());
				sub.set("datacount", count == null ? Integer.valueOf(0) : count);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] {version});
		if (!"S".equals(status)) {
			new MMCDataSyncServiceImpl().clearDatas(hisId);
		}
	}
}
