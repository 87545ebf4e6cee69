/*
 * Provides the form logic for a data version bill. It lets the user pick synchronization settings,
 * start and stop background sync jobs, and manage the sync history rows. The multi-select base
 * data field and the settings entry grid mirror each other: sync2EntryGrid rebuilds the grid from
 * the selector on bind, after an F7 selection and after save-like operations, and the selector is
 * refilled from the grid, or pruned to it, before the F7 opens, before save or submit and after an
 * entry row is deleted. Running state comes from the MMC-DATASYNC distributed cache and from the
 * queryDataSyncActionStatus service, and it feeds both the operation guards and the self-built
 * progress bar. History rows are edited in memory, written straight back with BusinessDataWriter,
 * and the page is then marked unchanged.
 */
package kd.mpscmm.msplan.datasync.formplugin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.mvc.base.BaseView;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.log4j.Logger;

/**
 * 数据版本单据表单插件
 */
public class DataVersionFormPlugin extends AbstractFormPlugin
        implements AfterF7SelectListener, CellClickListener, ProgresssListener {
    /**
     * logger
     */
    private static Logger logger = Logger.getLogger(DataVersionFormPlugin.class);
    /**
     * 清除同步数据
     */
    private static final String OPER_CLEARSYNCDATAS = "clearsyncdatas";
    /**
     * 激活按钮
     */
    private static final String OPER_ACTIVATE = "activatestatus";
    /**
     * 数据预览
     */
    private static final String OPER_DATAVIEWER = "dataviewer";
    /**
     * 选择同步主数据
     */
    private static final String OPER_SHOWDATASYNCSELECTOR = "showdatasyncselector";
    /**
     * 同步主数据选择器
     */
    private static final String CTRL_DATASYNCSELECTOR = "datasyncselector";
    /**
     * 同步设置分录控件
     */
    private static final String CTRL_SYNCSETTINGS = "entryentity";
    /**
     * 同步设置字段
     */
    private static final String ENTRY_SYNCSETTING = "settings";

    public void initialize() {
        super.initialize();
    }

    /**
     * 注册事件
     */
    public void registerListener(EventObject e) {
        // Wires the listeners. An F7 selection on the selector rebuilds the settings grid, clicks
        // on the two grids decide which row drives the data viewer column, and progress bar ticks
        // are handled by onProgress.
        super.registerListener(e);
        // 同步选择器
        BasedataEdit dsSelector = getControl(CTRL_DATASYNCSELECTOR);
        dsSelector.addAfterF7SelectListener(this);

        // 同步设置分录
        SubEntryGrid subs = getControl("subentryentity");
        subs.addCellClickListener(this);
        // 历史同步记录分录
        EntryGrid grid = getControl("hisentity");
        grid.addCellClickListener(this);
        // 自建进度条
        ProgressBar pb = getControl("progressbarap");
        pb.addProgressListener(this);

    }

    /**
     * Runs before each operation. Setting cancel on the event stops the operation, so
     * afterDoOperation never runs for it.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        Object src = evt.getSource();
        if (src instanceof Donothing) {
            Donothing oper = (Donothing) src;
            String operKey = oper.getOperateKey();
            if (OPER_SHOWDATASYNCSELECTOR.equals(operKey)) {
                // 新建一个归零
                // 下层网格同步到选择器
                IDataModel model = getModel();
                // The selector is refilled in init mode, and endInit plus the view refresh sit in
                // finally so the model always leaves init mode, even if filling a row throws.
                model.beginInit();
                try {
                    DynamicObject data = model.getDataEntity();
                    DynamicObjectCollection selections = data.getDynamicObjectCollection(CTRL_DATASYNCSELECTOR);
                    // The selector is emptied and then refilled with one row per settings grid
                    // row, in grid order. For example, three grid rows give three selector rows
                    // holding the same base data. The F7 opened in afterDoOperation therefore
                    // starts from the grid's current choices.
                    selections.clear();
                    int size = model.getEntryRowCount(CTRL_SYNCSETTINGS);
                    for (int i = 0; i < size; i++) {
                        DynamicObject row = selections.addNew();
                        row.set("fbasedataid", model.getValue(ENTRY_SYNCSETTING, i));
                    }
                } finally {
                    model.endInit();
                    // 更新主数据选择器
                    getView().updateView(CTRL_DATASYNCSELECTOR);
                }
            } else if (OPER_CLEARSYNCDATAS.equals(operKey) || OPER_ACTIVATE.equals(operKey)) {
                // Clearing and activating history are both refused when billstatus is "C", and
                // also while exist reports the version as executing. In either case a tip is shown
                // and the operation is cancelled.
                String billstatus = (String) getModel().getValue("billstatus");
                if ("C".equals(billstatus)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("数据已审核，不允许操作。", "DataVersionFormPlugin_0", "mpscmm-msplan-formplugin"));
                    evt.setCancel(true);
                    return;
                }

                if (exist((Long) getModel().getValue("id"))) {
                    getView().showTipNotification(ResManager.loadKDString("数据版本同步中，请等待本次同步完成再进行后续操作。",
                            "DataVersionFormPlugin_1", "mpscmm-msplan-formplugin"));
                    evt.setCancel(true);
                }
            }
        } else if (src instanceof UnAudit || src instanceof Audit || src instanceof Save || src instanceof Submit
                || src instanceof UnSubmit) {
            // Save, submit, audit and their reversals all stamp the current user as modifier and
            // the current time as modifytime before the operation runs.
            DynamicObject data = getModel().getDataEntity();
            long userId = UserServiceHelper.getCurrentUserId();
            getModel().setValue("modifier", userId);
            data.set("modifytime", new Timestamp(System.currentTimeMillis()));
            if (src instanceof Save || src instanceof Submit) {
                // 保存同步页面的顺序到同步主数据选择器
                DynamicObjectCollection selections = data.getDynamicObjectCollection(CTRL_DATASYNCSELECTOR);
                DynamicObjectCollection newSelections = getModel().getEntryEntity(CTRL_SYNCSETTINGS);
                Set<Long> ids = new HashSet<>();
                for (DynamicObject obj : newSelections) {
                    ids.add(obj.getDynamicObject(ENTRY_SYNCSETTING).getLong("id"));
                }
                // Removes every selector row whose base data id is not among the settings ids in
                // the grid, so rows deleted from the grid are not saved in the selector. The
                // remaining selector rows keep their own order.
                selections.removeIf(e -> !ids.contains(e.getDynamicObject("fbasedataid").get("id")));
            }
        }
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rebuilds the settings grid from the stored selector before the view binds, so the grid
        // shows what the selector holds.
        sync2EntryGrid();
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认历史网格选择第一行
        EntryGrid hisGrid = getControl("hisentity");
        // Row 0 of the history grid is selected by default, which matches the row 0 passed to
        // hideDataViewerCtrl below.
        hisGrid.selectRows(0);
        // 自建进度条控件同步数据
        startSelfProgressChecker();

        hideDataViewerCtrl(0);
    }

    /**
     * 同步进度条
     */
    private void startSelfProgressChecker() {
        // The progress bar control is hidden first. It is started only when a stored version
        // reports status "A", and each of its ticks then arrives in onProgress.
        getView().setVisible(false, new String[] {"progressbarap"});

        DynamicObject entity = getModel().getDataEntity();
        // 获取当前版本id
        Long versionId = (Long) entity.getLong("id");
        // An id of 0 means the version has no stored id, so there is no sync status to query.
        if (versionId == 0L) {
            return;
        }

        // 查询同步执行状态
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                "IMMCDataSyncService", "queryDataSyncActionStatus", new Object[] {versionId});
        // The service result is a map with an "ok" flag and a "desc" map holding "status". If "ok"
        // is missing or false, the bar is not started.
        if (Boolean.TRUE.equals((Boolean) result.get("ok"))) {
            Map<?, ?> statistics = (Map<?, ?>) result.get("desc");
            String status = (String) statistics.get("status");
            if ("A".equals(status)) {
                ProgressBar pb = getControl("progressbarap");
                pb.start();
            }
        }
    }

    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        // 清空下同步设置分录
        DynamicObjectCollection subentryentity = getModel().getEntryEntity("subentryentity");
        if (subentryentity != null) {
            getModel().deleteEntryData("subentryentity");
        }

        // 清空同步历史分录
        DynamicObjectCollection hisentity = getModel().getEntryEntity("hisentity");
        if (hisentity != null) {
            getModel().deleteEntryData("hisentity");
        }

    }

    /**
     * 判断是否存在有效数据
     */
    private boolean checkExistEnableRow(DynamicObjectCollection hisEntrys) {
        // Returns true when at least one history row has activestatus "A" together with syncstatus
        // "S". An empty collection gives false. The scan checks every row and does not stop at the
        // first match.
        boolean isEnableRow = false;
        for (int i = 0; i < hisEntrys.size(); i++) {
            DynamicObject his = hisEntrys.get(i);
            String status = his.getString("activestatus");
            String syncstatus = his.getString("syncstatus");
            if ("A".equals(status) && "S".equals(syncstatus)) {
                isEnableRow = true;
            }
        }
        return isEnableRow;
    }

    /**
     * Dispatches on the operation key. Most branches work on the first selected history row and
     * end by redrawing the controls they touched.
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operKey = evt.getOperateKey();
        if (OPER_CLEARSYNCDATAS.equals(operKey)) {
            IDataModel model = getModel();
            EntryGrid grid = getControl("hisentity");
            // Only the first selected row is used. With no selection, a message is shown and
            // nothing changes.
            int[] selections = grid.getSelectRows();
            if (selections == null || selections.length == 0) {
                getView().showMessage(
                        ResManager.loadKDString("请选择需要删除的历史同步记录。", "DataVersionFormPlugin_2", "mpscmm-msplan-formplugin"));
                return;
            }
            int row = selections[0];
            DynamicObjectCollection hisEntrys = model.getEntryEntity("hisentity");
            // Guards against a selection index past the end of the entries. For example, selected
            // row 3 is rejected when only rows 0 to 2 remain.
            if (hisEntrys.size() <= row) {
                getView().showMessage(ResManager.loadKDString("所选同步记录被删除，请重新选择。", "DataVersionFormPlugin_3",
                        "mpscmm-msplan-formplugin"));
                return;
            }
            DynamicObject his = hisEntrys.get(row);
            // 当前删除对象的主键
            Object hisPk = his.get("id");
            // 标记为已删除
            his.set("activestatus", "D");
            for (int i = 0; i < hisEntrys.size(); i++) {
                his = hisEntrys.get(i);
                String status = his.getString("activestatus");
                String syncstatus = his.getString("syncstatus");
                if ("A".equals(status)) {
                    // 已存在生效记录
                    break;
                } else if ("B".equals(status) && "S".equals(syncstatus)) {
                    if (!checkExistEnableRow(hisEntrys)) {
                        his.set("activestatus", "A");
                        break;
                    }
                }
            }

            // 更新模型字段，提交保存
            DynamicObject entity = model.getDataEntity();
            // The whole bill, including the edited history, is written directly. The cache is then
            // cleared and the grid redrawn with the same row reselected.
            BusinessDataWriter.update(model.getDataEntityType(), new DynamicObject[] {entity});
            // 清理元数据缓冲
            BaseDataServiceHelper.clearCache(entity);

            ((BaseView) getView()).updateView("hisentity");
            // 选择之前的行为当前行
            grid.selectRows(row);

            // Reapplies data viewer visibility for the reselected row. The following
            // setDataChanged(false) keeps the already written edits from counting as unsaved
            // changes.
            hideDataViewerCtrl(row);

            // 标记数据未修改
            getModel().setDataChanged(false);

            // Clears the stored sync data for the deleted history row through the clearDatas
            // service on a pool thread, and this method does not wait for it. hisPk was captured
            // before the loop reused his, so it still holds the deleted row's key.
            ThreadPools.executeOnceIncludeRequestContext("mmc-datasync-data-clear-%s-%S", new Runnable() {
                public void run() {
                    DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService", "clearDatas",
                            new Object[] {hisPk});

                }
            });

        } else if (OPER_DATAVIEWER.equals(operKey)) {
            // Opens the msplan_ds_rpt report, filtered to this version and to the settings of the
            // sub-entry row last clicked in the data viewer column.
            ReportQueryParam queryParam = new ReportQueryParam();
            DynamicObjectCollection subs = getModel().getEntryEntity("subentryentity");
            String rowStr = getPageCache().get("subEntityRow");
            // The row index comes from the page cache written by cellClick. A blank value falls
            // back to row 0, which must exist in the sub-entries for get to succeed.
            int subEntityRow = (StringUtils.isBlank(rowStr) ? 0 : Integer.parseInt(rowStr));
            DynamicObject sub = subs.get(subEntityRow);
            DynamicObject selectedVersion = getModel().getDataEntity();

            DynamicObject selectedSettings = sub.getDynamicObject("hissettings");

            FilterInfo filter = queryParam.getFilter();
            // 设置过滤条件
            filter.addFilterItem("dataversion", selectedVersion.getPkValue());
            // The report is filtered by the version's primary key and by the primary key of the
            // sub-entry's hissettings.
            filter.addFilterItem("syncsettings", selectedSettings.getPkValue());

            // 显示报表界面
            ReportShowParameter params = new ReportShowParameter();
            params.setFormId("msplan_ds_rpt");
            params.setCloseCallBack(new CloseCallBack(this, OPER_DATAVIEWER));
            params.setQueryParam(queryParam);
            params.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String pageId = sub.getString("id");
            logger.warn("mmc-datasync-detail-veiw, " + pageId);
            // The page id joins the version id and the sub-entry id with a dash. For example,
            // version 100 and sub-entry 200 give "100-200", so each version and sub-entry pair
            // gets its own page id.
            params.setPageId(selectedVersion.getString("id") + '-' + pageId);
            params.setHasRight(true);
            getView().showForm(params);

        } else if (OPER_SHOWDATASYNCSELECTOR.equals(operKey)) {
            BasedataEdit dsSelector = getControl(CTRL_DATASYNCSELECTOR);
            // Opens the selector's F7 after beforeDoOperation has refilled it from the grid.
            // afterF7Select then rebuilds the grid from the new choice.
            dsSelector.click();
        } else if ("deleteentry".equals(operKey)) {
            // rebuild selectors
            IDataModel model = getModel();
            // After an entry row is deleted, the selector is pruned in init mode the same way as
            // on save, so it holds only the settings still in the grid.
            model.beginInit();
            try {
                DynamicObject data = model.getDataEntity();
                DynamicObjectCollection selections = data.getDynamicObjectCollection(CTRL_DATASYNCSELECTOR);
                DynamicObjectCollection newSelections = model.getEntryEntity(CTRL_SYNCSETTINGS);
                Set<Long> ids = new HashSet<>();
                for (DynamicObject obj : newSelections) {
                    ids.add(obj.getDynamicObject(ENTRY_SYNCSETTING).getLong("id"));
                }
                selections.removeIf(e -> !ids.contains(e.getDynamicObject("fbasedataid").get("id")));
            } finally {
                model.endInit();
                getView().updateView(CTRL_DATASYNCSELECTOR);
            }
        } else if ("executedatasync".equals(operKey)) {
            String billstatusfield = (String) getModel().getValue("billstatusfield");
            // Sync runs only when billstatusfield equals "1", ignoring case. Otherwise a tip is
            // shown and no job is created.
            if (!"1".equalsIgnoreCase(billstatusfield)) {
                getView().showTipNotification(ResManager.loadKDString("使用状态不为启用，不允许同步。",
                        "DataVersionFormPlugin_4", "mpscmm-msplan-formplugin"));
                return;
            }

            Long pk = (Long) getModel().getDataEntity().getLong("id");
            // On failure, dispatch returns "ok" false with ec and em, shown here as "ec:em". On
            // success the progress form has already been opened.
            Map<String, Object> ret = dispatch(pk);
            if (!Boolean.TRUE.equals((Boolean) ret.get("ok"))) {
                getView().showMessage(ret.get("ec") + ":" + ret.get("em"));
            }
        } else if ("save".equals(operKey) || "submit".equals(operKey) || "unsubmit".equals(operKey)
                || "audit".equals(operKey) || "unaudit".equals(operKey)) {
            sync2EntryGrid();
            getView().updateView("modifier");
            getView().updateView("modifytime");
        } else if ("stopdatasync".equals(operKey)) {
            // 停止同步
            Long versionId = (Long) getModel().getDataEntity().getLong("id");
            // Stopping needs a selected history row. Only the first one is used, and its entry id
            // is sent to stopDataVersion along with the version id.
            EntryGrid grid = getControl("hisentity");
            if (grid.getSelectRows().length == 0) {
                getView().showMessage(ResManager.loadKDString("请选择一条历史同步记录。", "DataVersionFormPlugin_5",
                        "mpscmm-msplan-formplugin"));
                return;
            }
            int sels = grid.getSelectRows()[0];
            Long hisEntryID = (Long) getModel().getValue("hisentity.id", sels);
            Map<String, Object> statistics = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm",
                    "msplan", "IMMCDataSyncService", "stopDataVersion", new Object[] {versionId, hisEntryID});
            // A failed stop raises KDBizException carrying ec and em. A successful stop refreshes
            // the form so the history shows the new state.
            if (!Boolean.TRUE.equals((Boolean) statistics.get("ok"))) {
                throw new KDBizException("STOP_DATA_SYNC_FAILED, ec: " + statistics.get("ec") + ", em: "
                        + statistics.get("em"));
            }
            getView().invokeOperation("refresh");
        } else if (OPER_ACTIVATE.equals(operKey)) {
            // 激活同步历史
            IDataModel model = getModel();
            EntryGrid grid = getControl("hisentity");
            int[] selections = grid.getSelectRows();
            if (selections == null || selections.length == 0) {
                getView().showMessage(
                        ResManager.loadKDString("请选择需要激活的历史同步记录。", "DataVersionFormPlugin_6", "mpscmm-msplan-formplugin"));
                return;
            }
            int row = selections[0];
            DynamicObjectCollection hisEntrys = model.getEntryEntity("hisentity");
            if (hisEntrys.size() <= row) {
                getView().showMessage(ResManager.loadKDString("所选同步记录被删除，请重新选择。", "DataVersionFormPlugin_3",
                        "mpscmm-msplan-formplugin"));
                return;
            }
            DynamicObject his = hisEntrys.get(row);
            String syncStatus = his.getString("syncstatus");
            // Activation is allowed only for rows whose syncstatus is "S".
            if (!"S".equals(syncStatus)) {
                getView().showMessage(ResManager.loadKDString("仅允许激活成功同步的历史数据。", "DataVersionFormPlugin_7",
                        "mpscmm-msplan-formplugin"));
                return;
            }
            String currentStatus = his.getString("activestatus");
            // A "B" row becomes "A", and every other row that was "A" becomes "B", so the selected
            // row ends as the only "A" row. The bill is then persisted as in the clear branch. A
            // row that is already "A" matches neither branch, so nothing is written.
            if ("B".equals(currentStatus)) {
                // 当前记录为历史生效数据
                his.set("activestatus", "A");
                // 其他记录均转为历史数据
                for (int i = 0; i < hisEntrys.size(); i++) {
                    DynamicObject _his = hisEntrys.get(i);
                    String status = _his.getString("activestatus");
                    // Compares references, so only the very row object chosen above is skipped.
                    if (_his != his && "A".equals(status)) {
                        _his.set("activestatus", "B");
                    }
                }
                // 更新模型字段，提交保存
                DynamicObject entity = model.getDataEntity();
                BusinessDataWriter.update(model.getDataEntityType(), new DynamicObject[] {entity});
                // 清理元数据缓冲
                BaseDataServiceHelper.clearCache(entity);

                ((BaseView) getView()).updateView("hisentity");
                // 选择之前的行为当前行
                grid.selectRows(row);
                getModel().setDataChanged(false);
            } else if ("D".equals(currentStatus)) {
                getView().showMessage(ResManager.loadKDString("历史数据已被清空，不允许进行激活。",
                        "DataVersionFormPlugin_8", "mpscmm-msplan-formplugin"));
                return;
            }
        } else if ("refresh".equals(operKey)) {
            // A refresh re-evaluates viewer visibility from history row 0 and redraws the
            // sub-entries.
            hideDataViewerCtrl(0);
            getView().updateView("subentryentity");
        }
    }

    /**
     * Uses the key "<versionId>_lock" in the MMC-DATASYNC cache. If the key has no value, it
     * stores "1" and returns true. If a value is already there, it returns false.
     */
    public boolean tryLock(Long versionId) {
        String lockKey = versionId + "_lock";
        DistributeSessionlessCache cache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MMC-DATASYNC");
        boolean ret = (cache.get(lockKey) == null);
        if (ret) {
            cache.put(lockKey, "1");
        }
        return ret;
    }

    /**
     * 检查当前任务是否在执行中 exist.
     *
     * @param versionId the version id
     * @return true, if successful
     */
    public static boolean exist(Long versionId) {
        // Returns true only when the "executor" field under the key equal to the version id holds
        // "1". A missing value gives false. Both the clear and activate guard and dispatch rely on
        // it.
        DistributeSessionlessCache cache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MMC-DATASYNC");
        String val = (String) cache.get(String.valueOf(versionId), "executor");
        return "1".equals(val);
    }

    /**
     * Orders history rows by startdatetime, newest first. For example, a row starting at time 20
     * sorts before one starting at time 10. Null rows sort ahead of non-null ones, and two nulls
     * compare equal. Non-null rows must have a startdatetime.
     */
    static class DataVersionFormSyncHisEntrySorter implements Comparator<DynamicObject> {
        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }
            long s1 = o1.getDate("startdatetime").getTime();
            long s2 = o2.getDate("startdatetime").getTime();
            // Returns 1 when s1 is earlier than s2, which pushes later starts to the front.
            return s1 < s2 ? 1 : (s1 == s2 ? 0 : -1);
        }
    }

    /**
     * Dispatch 正式执行同步
     *
     * @param pk the pk
     * @return the java.util. map
     */
    private Map<String, Object> dispatch(Long pk) {
        // 任务的参数
        Map<String, Object> params = new HashMap<>();
        // The "PK" entry carries the version id into the job task's parameters.
        params.put("PK", pk);
        Map<String, Object> ret = new HashMap<>();

        // A version whose lock key is already set is rejected with ec "10000" before anything is
        // loaded.
        if (!tryLock(pk)) {
            ret.put("ok", false);
            ret.put("ec", "10000");
            ret.put("em", ResManager.loadKDString("版本被锁定，请释放版本锁后进行数据同步。", "DataVersionFormPlugin_9",
                    "mpscmm-msplan-formplugin"));
            return ret;
        }

        // 读取同步历史
        DynamicObject dataVer = BusinessDataServiceHelper.loadSingle(pk, "msplan_ds_version");
        DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
        if (!hisEntrys.isEmpty()) {
            // After the newest-first sort, row 0 is the latest run. If that row has syncstatus "A"
            // and exist(pk) holds, the request fails with ec "10001". An empty history skips this
            // check.
            hisEntrys.sort(new DataVersionFormSyncHisEntrySorter());
            if ("A".equals(hisEntrys.get(0).getString("syncstatus")) && exist(pk)) {
                ret.put("ok", false);
                ret.put("ec", "10001");
                ret.put("em", ResManager.loadKDString("数据版本同步中，请等待本次同步完成再进行后续操作。",
                        "DataVersionFormPlugin_1", "mpscmm-msplan-formplugin"));
                return ret;
            }
        }

        String className = "kd.mpscmm.msplan.mservice.service.datasync.task.DataSyncCalcTask";
        // Builds a realtime job for app "mrp" that runs DataSyncCalcTask with the params. Its form
        // info lets the job run in the background, allows stopping, uses DataSyncCalcClickTask as
        // the click class, and closes back with action "dispatch_key", which closedCallBack turns
        // into a refresh.
        JobInfo jobInfo = this.createJobInfo("mrp", JobType.REALTIME,
                ResManager.loadKDString("数据版本同步", "DataVersionFormPlugin_10", "mpscmm-msplan-formplugin"), className,
                params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "dispatch_key");
        String clickClassName = "kd.mpscmm.msplan.mservice.service.datasync.task.DataSyncCalcClickTask";
        JobFormInfo jobFormInfo =
                this.createJobFormInfo(jobInfo,
                        ResManager.loadKDString("数据版本同步", "DataVersionFormPlugin_10",
                                "mpscmm-msplan-formplugin"),
                        closeCallBack, true, true, clickClassName);
        // The class-qualified call reaches the static overload that opens the progress form.
        DataVersionFormPlugin.dispatch(jobFormInfo, this.getView(), pk);
        ret.put("ok", true);
        return ret;
    }

    /**
     * 显示同步任务进度界面
     *
     * @param jobFormInfo 任务界面信息
     * @param view 当前视图
     * @param versionid 数据版本id
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view, Long versionid) {
        // Ties the job form to this page's root and page ids, then opens msplan_taskprogress
        // modally. Its custom params carry the job form info serialized as JSON under
        // "sch_clientjobinfo", the service app id and the version id. The caption is the job form
        // caption if set, else the job name, else left unset.
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (!StringUtils.isBlank(jobFormInfo.getCaption())) {
            showParameter.setCaption(jobFormInfo.getCaption());
        } else if (!StringUtils.isBlank(jobFormInfo.getJobInfo().getName())) {
            showParameter.setCaption(jobFormInfo.getJobInfo().getName());
        }

        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());

        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("versionid", versionid);
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());

        view.showForm(showParameter);
    }

    private JobInfo createJobInfo(String appId, JobType jobType, String jobName, String taskClassname,
            Map<String, Object> params) {
        // Each job gets a fresh random UUID as its id and runs as the current request's user,
        // whose string id is parsed to a long, in the current language.
        JobInfo jobInfo = new JobInfo();

        jobInfo.setAppId(appId);
        jobInfo.setJobType(jobType);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(jobName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassname);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setParams(params);

        return jobInfo;
    }

    private JobFormInfo createJobFormInfo(JobInfo jobInfo, String caption, CloseCallBack closeCallBack,
            boolean isCanBackground, boolean isCanStop, String clickClassName) {
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);

        jobFormInfo.setCanBackground(isCanBackground);
        jobFormInfo.setCanStop(isCanStop);
        jobFormInfo.setClickClassName(clickClassName);
        return jobFormInfo;
    }

    /**
     * after select.
     */
    @Override
    public void afterF7Select(final AfterF7SelectEvent paramAfterF7SelectEvent) {
        // A new F7 selection rebuilds the settings grid at once from the updated selector.
        sync2EntryGrid();

        // 标记修改修改了，才可以回调更新数据
        getModel().getDataEntity().getDataEntityState().setBizChanged(true);
    }

    /**
     * Deletes all grid rows, creates one row per selection and fills settings in selector order.
     * An empty selector returns early and leaves the existing grid rows untouched.
     */
    private void sync2EntryGrid() {
        // rebuild entry grid
        IDataModel model = getModel();
        DynamicObject data = model.getDataEntity();
        DynamicObjectCollection selections = data.getDynamicObjectCollection(CTRL_DATASYNCSELECTOR);
        int size = selections.size();
        if (size == 0) {
            return;
        }
        model.beginInit();
        try {
            // 清理为之前的
            model.deleteEntryData(CTRL_SYNCSETTINGS);
            model.batchCreateNewEntryRow("entryentity", size);
            int i = 0;
            for (DynamicObject selection : selections) {
                model.setValue("settings", selection.getDynamicObject("fbasedataid"), i);
                i++;
            }
        } finally {
            model.endInit();

            // After endInit, each rebuilt row has its biz-changed flag cleared, so the rebuild
            // itself is not recorded as a row edit. The grid is redrawn last.
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                entry.getDataEntityState().setBizChanged(false);
            }

            getView().updateView(CTRL_SYNCSETTINGS);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Closing the progress form opened by dispatch (action "dispatch_key"), or a
        // "showdatasyncprogressor" callback, refreshes the form so the history reflects the run.
        if ("showdatasyncprogressor".equals(evt.getActionId())) {
            getView().invokeOperation("refresh");
        } else if ("dispatch_key".equals(evt.getActionId())) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Clicks on the history grid reapply viewer visibility for the first selected row. Clicks on
     * the sub-entry grid's dataviewer column store the clicked row in the page cache for the
     * dataviewer operation.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        Object src = evt.getSource();
        if (src == getControl("hisentity")) {
            EntryGrid grid = (EntryGrid) src;
            int[] selections = grid.getSelectRows();
            if (selections == null || selections.length == 0) {
                // 不处理
                return;
            }
            int row = selections[0];
            hideDataViewerCtrl(row);
        } else if (src == getControl("subentryentity")) {
            if (OPER_DATAVIEWER.equals(evt.getFieldKey())) {
                // 记录数据预览列点击的行
                getPageCache().put("subEntityRow", String.valueOf(evt.getRow()));
            }
        }
    }

    /**
     * Hides the dataviewer operate item on every sub-entry row when the given history row's
     * activestatus is "D", "B" or blank. For "A" it leaves the items as they are. An empty history
     * returns at once. Otherwise the row index must lie within the history entries.
     */
    private void hideDataViewerCtrl(int hisEntryRow) {
        IDataModel model = getModel();
        DynamicObjectCollection hisEntrys = model.getEntryEntity("hisentity");
        if (hisEntrys.isEmpty()) {
            return;
        }
        DynamicObject his = hisEntrys.get(hisEntryRow);
        String syncStatus = his.getString("activestatus");
        SubEntryGrid subEntity = getControl("subentryentity");
        if ("D".equals(syncStatus) || "B".equals(syncStatus) || StringUtils.isBlank(syncStatus)) {
            // 记录不可见
            List<String> keys = new ArrayList<>();
            keys.add(OPER_DATAVIEWER);
            int rc = model.getEntryRowCount("subentryentity");
            for (int i = 0; i < rc; i++) {
                subEntity.hideOperateItems(OPER_DATAVIEWER, i, keys);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    /**
     * Called on each progress bar tick. It polls the sync status and turns it into a percentage
     * for the bar.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        DynamicObject entity = getModel().getDataEntity();
        // 获取当前版本id
        Long versionId = (Long) entity.getLong("id");

        // 读取后台缓存中的进度
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                "IMMCDataSyncService", "queryDataSyncActionStatus", new Object[] {versionId});
        // While the service reports status "A", a counter kept in the page cache advances by one
        // per tick and wraps to 0 on reaching 100. For example, cached "41" gives 42 and cached
        // "99" gives 0, so a running task never shows 100. Any other status, or a failed query,
        // gives 100.
        int ip = 0;
        String cacheKey = "running.task.current.progress";
        if (Boolean.TRUE.equals((Boolean) result.get("ok"))) {
            Map<?, ?> statistics = (Map<?, ?>) result.get("desc");
            String status = (String) statistics.get("status");
            if ("A".equals(status)) {
                String p = getPageCache().get(cacheKey);
                if (!StringUtils.isEmpty(p)) {
                    ip = Integer.parseInt(p);
                }
                ip++;
                if (ip == 100) {
                    ip = 0;
                }
            } else {
                ip = 100;
            }
        } else {
            ip = 100;
        }

        getPageCache().put(cacheKey, String.valueOf(ip));

        evt.setProgress(ip);
        // Reaching 100 refreshes the form and stops the bar, which ends the polling.
        if (ip == 100) {
            getView().invokeOperation("refresh");
            ProgressBar pb = getControl("progressbarap");
            pb.stop();
        }
    }
}
