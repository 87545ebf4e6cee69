/*
 * Runs a batch update of plan orders in a progress dialog, splitting the selected ids into chunks
 * that a thread pool processes in the background. The progress bar's ticks drive everything: the
 * first tick after data binding starts the worker threads, and later ticks read counters that the
 * workers update in the page cache. The "taskid" cache entry moves from "-1" (not started) to "-2"
 * (started) to "0" (finished). Each order adds one to the processed count, so the dialog knows the
 * run is complete when the processed count equals the total. It then shows either a success notice
 * or an operation result listing the successes and failures.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.formplugin.batchupd.BatchUpdateFactory;
import kd.mpscmm.msplan.formplugin.batchupd.BatchUpdateService;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 批量修改界面插件
 */
public class PlanOrderBatchUpdPlugin extends AbstractFormPlugin implements ProgresssListener {

    private final static Log logger = LogFactory.getLog(PlanOrderBatchUpdPlugin.class);
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String BATCHUPDFIELD = "batchupdfield";
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own parser for the submitted
     * date value.
     */
    private static final ThreadLocal<SimpleDateFormat> DATETIME = ThreadLocal.withInitial(()->new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Target chunk size: onProgress divides the id count by this to decide how many chunks
     * averageAssign produces.
     */
    private final int count = 200;
    private static final String BATCHUPD_COUNT = "batchupdcount";
    private static final String BATCHUPD_SUM = "batchupdnumber";
    private static final String BATCHUPD_SUCCESS_COUNT = "batchupdsuccesscount";
    private static final String BATCHUPD_SUCCESS_BIllNO = "batchupdsuccessbillno";
    private static final String BATCHUPD_FAILD_COUNT = "batchupdfaildcount";
    private static final String BATCHOPERA = "batchopera";
    private static final String NEWVALUE = "newvalue";
    private static final String ENTITYNUMBER = "entitynumber";
    private static final String MSPLAN_BATCH_EDIT = "msplan_batch_edit";
    private static final String MSPLAN_BATCHUPDFIELD = "msplan_batchupdfield";
    private static final String CACHEKEY_ERROR = "error";
    private static final String CACHEKEY_ERRORMSG = "errorMsg";
    /**
     * Chosen in initialize from the entity number passed by the opener; every chunk's update is
     * delegated to it.
     */
    private BatchUpdateService batchUpdateService;

    @Override
    public void initialize() {
        String pluginType = (String) getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        this.batchUpdateService = BatchUpdateFactory.buildPlugin(pluginType);
    }

    private String getTip() {
        return String.format(ResManager.loadKDString("正在批量修改%1$d/%2$d条", "PlanOrderBatchUpdPlugin_0", "mpscmm-msplan-formplugin", new Object[0]), getDropCount(), getDropSum());
    }

    /**
     * Percentage of orders processed so far, using integer division; for example, 30 of 450 gives
     * 3000 / 450 = 6. It returns 0 before the total is set, which onProgress treats as
     * "preparing".
     */
    private int getProgress() {
        int count = StringUtils.isBlank(getDropCount()) ? 0 : getDropCount();
        int sum = StringUtils.isBlank(getDropSum()) ? 0 : getDropSum();
        if (sum == 0) {
            return 0;
        }
        return (count * 100) / sum;
    }

    /**
     * Adds a delta to the cached processed count rather than setting it. Worker threads call this
     * concurrently, so the read and write are synchronized on the plugin instance.
     */
    private synchronized void setDropCount(int batchupdcount) {
        int oldbatchupdcount = getDropCount();
        int oldcount = StringUtils.isBlank(oldbatchupdcount) ? 0 : oldbatchupdcount;
        getPageCache().put(BATCHUPD_COUNT, String.valueOf(oldcount + batchupdcount));
    }

    private synchronized int getDropCount() {
        return StringUtils.isBlank(getPageCache().get(BATCHUPD_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(BATCHUPD_COUNT));
    }

    private void setDropSum(int batchupdsum) {
        getPageCache().put(BATCHUPD_SUM, String.valueOf(batchupdsum));
    }

    private int getDropSum() {
        return StringUtils.isBlank(getPageCache().get(BATCHUPD_SUM)) ? 0 : Integer.parseInt(getPageCache().get(BATCHUPD_SUM));
    }

    /**
     * Adds to the success count and appends the bill number to a "###"-joined list, which errorMsg
     * later splits to list each successful order.
     */
    private synchronized void setDropSuccessCount(int batchupdsuccesscount, String batchupdSuccessBillno) {
        int oldbatchupdsuccesscount = getDropSuccessCount();
        int oldsuccesscount = StringUtils.isBlank(oldbatchupdsuccesscount) ? 0 : oldbatchupdsuccesscount;
        getPageCache().put(BATCHUPD_SUCCESS_COUNT, String.valueOf(batchupdsuccesscount + oldsuccesscount));
        String billno = getDropSuccessBillno();
        if (StringUtils.isBlank(billno)) {
            getPageCache().put(BATCHUPD_SUCCESS_BIllNO, batchupdSuccessBillno);
        } else {
            getPageCache().put(BATCHUPD_SUCCESS_BIllNO, String.valueOf(billno + "###" + batchupdSuccessBillno));
        }
    }

    private String getDropSuccessBillno() {
        return getPageCache().get(BATCHUPD_SUCCESS_BIllNO);
    }

    private int getDropSuccessCount() {
        return StringUtils.isBlank(getPageCache().get(BATCHUPD_SUCCESS_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(BATCHUPD_SUCCESS_COUNT));
    }

    /**
     * Adds to the failure count; like the processed count, each worker adds to it per order or per
     * failed chunk.
     */
    private synchronized void setDropFaildCount(int batchupdfaildcount) {
        int oldbatchupdfaildcount = getDropFaildCount();
        int oldfaildcount = StringUtils.isBlank(oldbatchupdfaildcount) ? 0 : oldbatchupdfaildcount;
        getPageCache().put(BATCHUPD_FAILD_COUNT, String.valueOf(batchupdfaildcount + oldfaildcount));
    }

    private synchronized int getDropFaildCount() {
        return StringUtils.isBlank(getPageCache().get(BATCHUPD_FAILD_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(BATCHUPD_FAILD_COUNT));
    }

    /**
     * Sets the error flag that onProgress checks at completion, and appends the message to the
     * "###"-joined error text.
     */
    private synchronized void setError(String errorMsg) {
        getPageCache().put(CACHEKEY_ERROR, String.valueOf(true));
        if (getPageCache().get(CACHEKEY_ERRORMSG) != null) {
            String error = getPageCache().get(CACHEKEY_ERRORMSG);
            StringBuilder sb = new StringBuilder();
            sb.append(error);
            sb.append("###");
            sb.append(errorMsg);
            getPageCache().put(CACHEKEY_ERRORMSG, sb.toString());
        } else {
            getPageCache().put(CACHEKEY_ERRORMSG, errorMsg);
        }
    }

    private void settaskid(String taskid) {
        getPageCache().put("taskid", taskid);
    }

    private String gettaskid() {
        return getPageCache().get("taskid");
    }

    /**
     * Splits source into at most n contiguous sublists whose sizes differ by at most one, with the
     * first (size % n) lists taking one extra element. For example, 5 items with n = 2 give [0,3)
     * and [3,5). For 450 ids with n = 3, the result is three lists of 150. Empty sublists are
     * dropped. The result holds views over source, not copies. n must be positive.
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<List<T>>();
        int remainder = source.size() % n;
        int number = source.size() / n;
        int offset = 0;
        List<T> value;
        for (int i = 0; i < n; i++) {
            value = null;
            if (remainder > 0) {
                value = source.subList(i * number + offset, (i + 1) * number + offset + 1);
                remainder--;
                offset++;
            } else {
                value = source.subList(i * number + offset, (i + 1) * number + offset);
            }
            if (value != null && value.size() > 0) {
                result.add(value);
            }
        }
        return result;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The dialog is driven by this control's ticks, so onProgress only runs if the listener is
        // attached here.
        ProgressBar progressBar = (ProgressBar)this.getControl(PROGRESSBARAP);
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
    }

    /**
     * 执行每个线程的业务操作
     */
    private void execute(List<Long> planorders, DynamicObject batchopera, Object newValue, String entitynumber,
            Map<Long, String> idBillnoMap) {
        String threadname = Thread.currentThread().getName();
        if (planorders != null && planorders.size() > 0) {
            settaskid(String.valueOf(planorders.size()));
            try {
                // Every id starts out marked "data does not exist". Ids that the load below finds
                // are then removed, so only ids missing from the database keep this error.
                Map<Long, String> planOrderIdBillNo = Maps.newHashMapWithExpectedSize(planorders.size());
                Map<Long, String> errors = new HashMap<>(planorders.size());
                for (Long planorderId : planorders) {
                    // The map is looked up by the id's string form, matching onProgress, which
                    // builds the id list from the keys' toString values.
                    String billno = ((Map<?, String>) idBillnoMap).get(String.valueOf(planorderId));
                    planOrderIdBillNo.put(planorderId, billno);
                    errors.put(planorderId, String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码【%s】数据不存在。", "PlanOrderBatchUpdPlugin_14", "mpscmm-msplan-formplugin", new Object[0]), billno));
                }
                // Only the id field is loaded; the query just checks which of the chunk's orders
                // still exist.
                DynamicObject[] updates = BusinessDataServiceHelper.load(entitynumber, "id", new QFilter[] {new QFilter("id", "in", planorders)});
                List<Long> planorderIds = new ArrayList<>(updates.length);
                for (DynamicObject update : updates) {
                    Long planorderId = update.getLong("id");
                    planorderIds.add(planorderId);
                    if (errors.containsKey(planorderId)) {
                        errors.remove(planorderId);
                    }
                }
                // 批量修改
                Map<String, Object> result = batchUpdateService.batchUpdate(planorderIds, entitynumber, batchopera, newValue);
                Map<Long, String> errorMap = (Map<Long, String>)result.get("error");
                List<Long> successIds = (List<Long>)result.get("success");
                // Merges the not-found errors into the service's errors, so each id is classified
                // below from a single map.
                errorMap.putAll(errors);
                // 增加处理结果
                for (Map.Entry<Long, String> entry : planOrderIdBillNo.entrySet()) {
                    Long planOrderId = entry.getKey();
                    String error = errorMap.get(planOrderId);
                    if (StringUtils.isNotBlank(error)) {
                        setError(error);
                        // 失败+1
                        setDropFaildCount(1);
                        // 本次执行+1
                        setDropCount(1);
                        continue;
                    }
                    if (successIds.contains(planOrderId)) {
                        // 本次执行+1
                        setDropCount(1);
                        // 成功+1
                        setDropSuccessCount(1, entry.getValue());
                        continue;
                    }
                    // 失败+1
                    setDropFaildCount(1);
                    // 本次执行+1
                    setDropCount(1);
                }
            } catch (Exception ex) {
                int size = planorders.size();
                setError(String.format(ResManager.loadKDString("计划订单批量修改失败%s", "PlanOrderBatchUpdPlugin_11", "mpscmm-msplan-formplugin", new Object[0]), ex.getMessage()));
                setDropFaildCount(size);
                setDropCount(size);
                logger.error(ex.getMessage(), ex);
            }
        }
        logger.info("线程" + threadname + "的结束时间为" + new Date());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar progressBar = (ProgressBar)this.getControl(PROGRESSBARAP);
        // "-1" tells the first progress tick to start the worker threads, and progressBar.start()
        // begins the tick callbacks.
        settaskid("-1");
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent paramProgressEvent) {
        int progress = getProgress();
        if (progress == 0) {
            Label lblTip = (Label)this.getControl("labelap");
            lblTip.setText(ResManager.loadKDString("准备批量修改...", "PlanOrderBatchUpdPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
            paramProgressEvent.setProgress(0);
            logger.info("计划订单批量修改");
        } else {
            Label lblTip = (Label)this.getControl("labelap");
            lblTip.setText(getTip());
            paramProgressEvent.setProgress(getProgress());
        }
        // "0" is set after the result has been shown, so the tick that follows stops the bar.
        if (("0").equals(gettaskid())) {
            ProgressBar progressBar = (ProgressBar)this.getControl(PROGRESSBARAP);
            progressBar.stop();
        } else if (("-1").equals(gettaskid())) {
            // The state switches to "-2" before any work is submitted, so later ticks do not start
            // the pool again.
            settaskid("-2");
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Map<Long, String> idBillnoMap = (Map<Long, String>) formShowParameter.getCustomParam(BATCHUPDFIELD);
            List<Long> ids = new ArrayList<>(idBillnoMap.size());
            for (Object id : idBillnoMap.keySet()) {
                ids.add(Long.valueOf(id.toString()));
            }
            String entitynumber = (String) formShowParameter.getCustomParam(ENTITYNUMBER);
            Long batchoperaId = (Long) formShowParameter.getCustomParam(BATCHOPERA);
            // The batch-edit definition supplies the field mapping and the data-source entity used
            // to convert the raw new value.
            DynamicObject batchopera = BusinessDataServiceHelper.loadSingleFromCache(batchoperaId, MSPLAN_BATCH_EDIT);
            String mapping = batchopera.getString("mapping");
            String entityNumber = batchopera.getString("datasource");
            Object newValue = dealNewValue(formShowParameter, mapping, entityNumber);
            // Both timestamps are taken back to back, so the logged duration covers no work.
            long starttime = System.currentTimeMillis();
            long endtime = System.currentTimeMillis();
            if (ids != null && ids.size() > 0) {
                logger.info("处理计划订单集合转换耗时" + (endtime - starttime) + "ms");
                // The total must be cached before the workers start, because getProgress and the
                // completion check divide by or compare against it.
                setDropSum(ids.size());
                // 创建线程池
                ThreadPool pool = ThreadPools.newFixedThreadPool(
                    "PlanOrder-batchupdate-onProgress-" + UUID.randomUUID(),
                    Integer.getInteger("plan.order.batchupdate.poolsize", 1));
                // Chunk count is the id count divided by count, rounded up; for example, 450 ids
                // give 3 chunks and 400 give 2. This is always at least 1 here, so averageAssign
                // never divides by zero.
                int averageNum = ids.size() % count == 0 ? (ids.size() / count) : (ids.size() / count + 1);
                List<List<Long>> averagelist = averageAssign(ids, averageNum);
                for (List<Long> planorders : averagelist) {
                    pool.execute(() -> execute(planorders, batchopera, newValue, entitynumber, idBillnoMap));
                }
                // close is called right after submission; onProgress does not wait here, and
                // completion is detected on later ticks through the counters.
                pool.close();
            }
        }
        int count = getDropCount();
        int sum = getDropSum();
        // Returns until every id has been counted. A zero total (not yet started) or a zero
        // processed count also returns early.
        if (count == 0 || sum == 0 || count != sum) {
            return;
        }
        Label lblTip = (Label)this.getControl("labelap");
        lblTip.setText(String.format(ResManager.loadKDString("批量修改总数：%1$s,已批量修改：%2$s,批量修改失败：%3$s", "PlanOrderBatchUpdPlugin_12", "mpscmm-msplan-formplugin", new Object[0]), getDropSum(), getDropSuccessCount(), getDropFaildCount()));
        String error = getPageCache().get(CACHEKEY_ERROR);
        // If any order failed, the detailed result is shown and the dialog stays open. Otherwise
        // the dialog notifies success, returns "success" to its parent and closes.
        if (Boolean.parseBoolean(error)) {
            errorMsg();
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("批量修改成功。", "PlanOrderBatchUpdPlugin_3", "mpscmm-msplan-formplugin", new Object[0]));
            getView().returnDataToParent("success");
            getView().invokeOperation("close");
        }
        settaskid("0");
    }

    /**
     * Converts the raw value passed by the opener to the type of the mapped field. It looks the
     * field up by mapping in the msplan_batchupdfield metadata.
     */
    private Object dealNewValue(FormShowParameter formShowParameter, String mapping, String entityNumber) {
        // 获取修改的新值
        Object newValue = formShowParameter.getCustomParam(NEWVALUE);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(MSPLAN_BATCHUPDFIELD);
        // 根据元数据的不同类型转换值的类型
        IDataEntityProperty property = dataEntityType.findProperty(mapping);
        if (property instanceof DateTimeProp) {
            try {
                // A date must arrive as yyyy-MM-dd HH:mm:ss. If parsing fails, the error is logged
                // and the value stays the unparsed original.
                newValue = DATETIME.get().parse(newValue.toString());
                newValue = PlanOrderHelper.getCompDate((Date)newValue);
            } catch (ParseException e) {
                logger.error("日期转换错误", e);
            }
        } else if (property instanceof BasedataProp
            && StringUtils.isNotBlank(entityNumber) && newValue instanceof JSONObject) {
            // A base-data value arrives as a JSON object. An id of 0 clears the field to null; any
            // other id is replaced by the cached record from the data-source entity.
            Long newValueId = 0L;
            JSONObject jobj = (JSONObject)newValue;
            newValueId = jobj.getLong("id");
            if (newValueId == 0L) {
                newValue = null;
            } else {
                newValue = BusinessDataServiceHelper.loadSingleFromCache(newValueId, entityNumber);
            }
        }
        return newValue;
    }

    /**
     * Builds an operation result listing each successful bill number and each error message, with
     * each error getting its own OperateErrorInfo indexed by its position.
     */
    private void errorMsg() {
        int batchupdSum = getDropSum();
        if (batchupdSum == 0) {
            return;
        }
        String errormsgs = getPageCache().get(CACHEKEY_ERRORMSG);
        String successBillNO = getDropSuccessBillno();
        IFormView entryView = getView();
        OperationResult operationResult = new OperationResult();
        String operateName = ResManager.loadKDString("已批量修改结果：", "PlanOrderBatchUpdPlugin_4", "mpscmm-msplan-formplugin", new Object[0]);
        operationResult.setBillCount(batchupdSum);
        List<Object> successIndexs = new ArrayList<>();
        if (!StringUtils.isBlank(successBillNO)) {
            String[] successBillNOs = successBillNO.split("###");
            for (int i = 0; i < successBillNOs.length; i++) {
                successIndexs.add(String.format(ResManager.loadKDString("编码【%s】已批量修改", "PlanOrderBatchUpdPlugin_13", "mpscmm-msplan-formplugin", new Object[0]), successBillNOs[i]));
            }
        }
        operationResult.setSuccessPkIds(successIndexs);
        // Without any error text nothing is displayed, even though the success list has already
        // been prepared.
        if (errormsgs == null) {
            return;
        }
        String[] errormsg = errormsgs.split("###");
        for (int i = 0; i < errormsg.length; i++) {
            String error = errormsg[i];
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, i);
            operateErrorInfo.setMessage(error);
            operateErrorInfo.setTitle(ResManager.loadKDString("计划订单批量修改", "PlanOrderBatchUpdPlugin_7", "mpscmm-msplan-formplugin", new Object[0]));
            operationResult.addErrorInfo(operateErrorInfo);
        }
        operationResult.setMessage(ResManager.loadKDString("数据校验发现错误。", "PlanOrderBatchUpdPlugin_8", "mpscmm-msplan-formplugin", new Object[0]));
        entryView.showOperationResult(operationResult, operateName);
    }

}
