/*
 * Runs a bulk drop of the selected plan orders from a form with a progress bar, spreading the work
 * over thread pools and reporting a running tally. afterBindData stores the selected rows as JSON
 * in the page cache and starts the bar. The first onProgress tick rebuilds the rows and resolves
 * the conversion rule and drop configuration. It then hands the orders to runAssignPool for
 * one-to-one rules, or to runPool, which groups them by order type and org. Pool tasks end in
 * execute, which calls the remote drop service once per chunk and adds to counters kept in the
 * page cache through synchronized setters. Later ticks read those counters for the label and
 * percentage, and once the processed count equals the total they show a summary and set the task
 * marker that stops the bar.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 计划订单建议表，全部投放动态表单进度条线程分配源数据
 */
public class PlanOrderAllDropBatchDrop extends AbstractFormPlugin implements ProgresssListener {
    /**
     * 按钮数据标识
     */
    public static final String ALLDROPSTATUSSELECT = "alldropstatusselect";

    private static final Log logger = LogFactory.getLog(PlanOrderAllDropBatchDrop.class);

    /**
     * 进度条标识
     */
    private static final String PROGRESSBARAP = "progressbarap";
    /**
     * Value compared against each group-by policy mode to tell whether a conversion rule maps one
     * source row to one target bill, with no merging or splitting.
     */
    private static final String ONETOONE="OneToOne";

    /**
     * 页面缓存变量
     */
    private static final String CACHEKEY_TIP = "tip";
    /**
     * The keys below hold the shared counters, messages and task marker in the page cache, so the
     * tallies written by pool tasks are the values onProgress reads back.
     */
    private static final String CACHEKEY_PROGRESS = "progress";
    private static final String DROP_COUNT = "dropcount";
    private static final String DROP_SUM = "dropnumber";
    private static final String DROP_SUCCESS_COUNT = "dropsuccesscount";
    private static final String DROP_SUCCESS_BIllNO = "dropsuccessbillno";
    private static final String DROP_FAILD_COUNT = "dropfaildcount";
    private static final String CACHEKEY_ERROR = "error";
    private static final String CACHEKEY_ERRORMSG = "errorMsg";
    private String dropstatus;

    public String getDropstatus() {
        return dropstatus;
    }

    public void setDropstatus(String dropstatus) {
        this.dropstatus = dropstatus;
    }

    /**
     * 获取进度条上的文字
     *
     * @return 文字
     */
    private String getTip() {
        // Formats "current/total" from the running processed count and the total set in
        // onProgress, for example 37/120.
        String tip = String.format(ResManager.loadKDString("正在投放%1$d/%2$d条", "PlanOrderAllDropBatchDrop_10", "mpscmm-msplan-formplugin", new Object[0]), getDropCount(), getDropSum());

        return tip;
    }

    /**
     * 获取进度条的进度
     *
     * @return 进度(0~100)
     */
    private int getProgress() {
        // Gives an integer percentage by truncating division: 37 processed of 120 gives 3700 / 120
        // = 30. A zero total returns 0 instead of dividing by zero, and onProgress treats 0 as
        // "not started yet".
        int count = StringUtils.isBlank(getDropCount()) ? 0 : getDropCount();
        int sum = StringUtils.isBlank(getDropSum()) ? 0 : getDropSum();
        if (sum == 0) {
            return 0;
        }
        return (count * 100) / sum;
    }

    /**
     * 设置投放数量
     *
     * @param dropcount
     */
    private synchronized void setDropCount(int dropcount) {
        // Adds the delta to the cached count rather than replacing it; callers pass 1 per order or
        // a whole chunk size. synchronized makes the read-add-write a single step against other
        // callers on this plugin instance, since pool threads update the count concurrently.
        int olddropcount = this.getDropCount();
        int oldcount = StringUtils.isBlank(olddropcount) ? 0 : olddropcount;
        getPageCache().put(DROP_COUNT, String.valueOf(oldcount + dropcount));
    }

    /**
     * 获取投放数量
     *
     * @return
     */
    private synchronized int getDropCount() {
        // A missing or blank cache entry reads as 0; a non-numeric entry would make parseInt throw
        // NumberFormatException.
        return StringUtils.isBlank(getPageCache().get(DROP_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(DROP_COUNT));
    }

    /**
     * 设置单据总数量
     *
     * @param dropsum
     */
    private void setDropSum(int dropsum) {
        // Replaces rather than adds. onProgress sets it once to the number of selected rows, and
        // that is the target the processed count must reach for completion.
        getPageCache().put(DROP_SUM, String.valueOf(dropsum));
    }

    /**
     * 获取单据总数量
     *
     * @return
     */
    private int getDropSum() {
        return StringUtils.isBlank(getPageCache().get(DROP_SUM)) ? 0 : Integer.parseInt(getPageCache().get(DROP_SUM));
    }

    /**
     * 设置投放成功数量
     *
     * @param dropsuccesscount
     * @param dropSuccessBillno
     */
    private synchronized void setDropSuccessCount(int dropsuccesscount, String dropSuccessBillno) {
        // Uses the same accumulate-under-lock pattern as setDropCount and also appends the bill
        // number to a "###"-joined list. errorMsg later splits that list into one success line per
        // bill; the first bill is stored without a separator.
        int olddropsuccesscount = this.getDropSuccessCount();
        int oldsuccesscount = StringUtils.isBlank(olddropsuccesscount) ? 0 : olddropsuccesscount;
        getPageCache().put(DROP_SUCCESS_COUNT, String.valueOf(dropsuccesscount + oldsuccesscount));
        String billno = this.getDropSuccessBillno();
        if (StringUtils.isBlank(billno)) {
            getPageCache().put(DROP_SUCCESS_BIllNO, dropSuccessBillno);
        } else {
            getPageCache().put(DROP_SUCCESS_BIllNO, String.valueOf(billno + "###" + dropSuccessBillno));
        }

    }

    private String getDropSuccessBillno() {
        return getPageCache().get(DROP_SUCCESS_BIllNO);
    }

    /**
     * 获取投放成功数量
     *
     * @return
     */
    private int getDropSuccessCount() {
        return StringUtils.isBlank(getPageCache().get(DROP_SUCCESS_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(DROP_SUCCESS_COUNT));
    }

    /**
     * 设置投放失败数量
     *
     * @param dropfaildcount
     */
    private synchronized void setDropFaildCount(int dropfaildcount) {
        int olddropfaildcount = this.getDropFaildCount();
        int oldfaildcount = StringUtils.isBlank(olddropfaildcount) ? 0 : olddropfaildcount;
        getPageCache().put(DROP_FAILD_COUNT, String.valueOf(dropfaildcount + oldfaildcount));
    }

    /**
     * 获取投放失败数量
     *
     * @return
     */
    private synchronized int getDropFaildCount() {
        return StringUtils.isBlank(getPageCache().get(DROP_FAILD_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(DROP_FAILD_COUNT));
    }

    /**
     * 错误信息
     *
     * @param errorMsg
     */
    private synchronized void setError(String errorMsg) {
        // Raises the error flag checked at completion, then appends the message with "###" so
        // errorMsg can split it back into one error entry per message.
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

    /**
     * Sets the task marker shared by afterBindData, onProgress and execute. onProgress reads "-1"
     * as start pending, "-2" as running and "0" as finished.
     */
    private void settaskid(String taskid) {
        getPageCache().put("taskid", taskid);
    }

    private String gettaskid() {
        return getPageCache().get("taskid");
    }

    /**
     * 等量切分任务
     *
     * @param n 分配个数
     * @return
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        // Splits source into up to n consecutive sublists whose sizes differ by at most one, with
        // the extra elements going to the first ones. For example, 10 items with n=3 gives
        // remainder 1 and number 3, so the ranges are [0,4), [4,7) and [7,10). When n exceeds the
        // size the trailing ranges are empty and skipped: 2 items with n=3 yields two one-item
        // lists. The sublists are views over source, and an n of 0 throws ArithmeticException.
        List<List<T>> result = new ArrayList<List<T>>();
        int remainder = source.size() % n;
        int number = source.size() / n;
        int offset = 0;
        for (int i = 0; i < n; i++) {
            List<T> value = null;
            if (remainder > 0) {
                value = source.subList(i * number + offset, (i + 1) * number + offset + 1);
                remainder--;
                offset++;
            } else {
                value = source.subList(i * number + offset, (i + 1) * number + offset);
            }
            // Empty slices are dropped, so no task is submitted for them.
            if (value != null && value.size() > 0) {
                result.add(value);
            }

        }
        return result;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes onProgress fire on each progress bar tick; if the form lacks this
        // control, no ticks arrive and the drop never starts.
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }

    }


    /**
     * 业务数据保存的线程执行方法
     *
     * @param allDropList 数据集
     * @param loadRule    原始转换规则
     * @param planorderIds 计划订单ids
     */
    private void execute(List<Map<String, Object>> allDropList, ConvertRuleElement loadRule, DynamicObject dropConfigure, List<Long> planorderIds) {
        // Runs in a pool thread for one chunk. It collects bill numbers and quantities for the
        // chunk's ids from the full row list and calls the remote drop service once for the whole
        // chunk. It then tallies each id into the processed, success and failure counters that
        // onProgress reports.
        String threadname = Thread.currentThread().getName();

        if (allDropList != null) {
            logger.info(String.format("开始处理计划订单数据，数据量为%s", allDropList.size()));
        }
        long starttime = System.currentTimeMillis();
        String targetEntity = null;
        // 来源单据
        String entityNumber = getEntityNumber();
        if (loadRule != null) {
            targetEntity = loadRule.getTargetEntityNumber();
        }
        // 始终传入批量服务，服务内部处理。
        if (allDropList != null && allDropList.size() > 0) {
            // Overwrites the task marker with the row count. onProgress acts only on "0" and "-1",
            // so a positive count keeps the start branch from running again.
            settaskid(String.valueOf(allDropList.size()));

            Map<Long, BigDecimal> planOrderIdQtyMap = Maps.newHashMapWithExpectedSize(allDropList.size());
            Map<Long, String> planOrderIdBillNo = Maps.newHashMapWithExpectedSize(allDropList.size());
            for (Map<String, Object> map : allDropList) {
                // 源单Id
                Long id = Long.valueOf(map.get("id").toString());
                // allDropList holds every selected row, so rows outside this chunk are skipped and
                // only chunk ids get bill numbers and quantities.
                if(!planorderIds.contains(id)){
                    continue;
                }
                planOrderIdBillNo.put(id, map.get("billno").toString());
                // 数量
                Object qtyOjb = map.get("qty");
                // Rows without a quantity are left out of the quantity map passed to the service.
                if (qtyOjb != null) {
                    BigDecimal qty = new BigDecimal(qtyOjb.toString());
                    planOrderIdQtyMap.put(id, qty);
                }
            }

            try {
                // The service returns a map with "error" (id to message) and "success" (a list of
                // ids). A missing entry makes the loop below throw, which lands in the catch
                // block.
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService", "dropPlanOrder", new Object[]{planorderIds, entityNumber, dropConfigure, planOrderIdQtyMap, loadRule});
                Map<Long, String> errorMap = (Map<Long, String>) result.get("error");
                List<Long> successIds = (List<Long>) result.get("success");
                // Each chunk id is counted one of three ways: failed with its message, succeeded
                // with its bill number, or failed without a message when it appears in neither
                // result.
                for (Long planOrderId : planorderIds) {
                    if (errorMap.containsKey(planOrderId)) {
                        String error = errorMap.get(planOrderId);
                        setError(error);
                        setDropFaildCount(1);
                        setDropCount(1);
                    } else {
                        if (successIds.contains(planOrderId)) {
                            setDropCount(1);
                            setDropSuccessCount(1, planOrderIdBillNo.get(planOrderId));
                        } else {
                            // 既不在失败也不在成功结果中，按失败计
                            setDropFaildCount(1);
                            setDropCount(1);
                        }
                    }
                }

            } catch (Exception ex) {
                // Any exception fails the whole chunk with one combined message. The failed and
                // processed counts both advance by the chunk size, so the completion check can
                // still be reached.
                int size = planorderIds.size();
                setError(String.format(ResManager.loadKDString("计划订单投放失败%s。", "PlanOrderAllDropBatchDrop_11", "mpscmm-msplan-formplugin", new Object[0])
                        , ex.getMessage()));
                setDropFaildCount(size);
                setDropCount(size);
                logger.error(ex.getMessage(), ex);
            }
        }

        long endtime = System.currentTimeMillis();


        logger.info("计划订单保存成功" + targetEntity + "耗时" + (endtime - starttime) + "ms");
        logger.info("线程" + threadname + "的结束时间为" + new Date());

    }

    /**
     * Serializes the selected rows from the custom parameter into the page cache so onProgress can
     * rebuild them on a later call. They come back as maps, which is why later code reads fields
     * by key. Setting the marker to "-1" before starting the bar makes the first tick launch the
     * drop.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //先从页面参数中获取数据，现在list<DynamicObject>
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        logger.info(String.format("计划订单投放:开始时间%s", System.currentTimeMillis()));
        List<DynamicObject> selectDatas = (List<DynamicObject>) (formShowParameter.getCustomParam(ALLDROPSTATUSSELECT));
        String jsonStr = SerializationUtils.toJsonString(selectDatas);
        getPageCache().put("alldroplist",jsonStr);
        logger.info(String.format("计划订单投放:第二次序列化时间%s",System.currentTimeMillis()));
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);

        this.settaskid("-1");


        progressBar.start();
    }


    /**
     * Called on every tick. It refreshes the label and percentage and launches the drop once when
     * the marker is "-1". On the tick where the processed count equals the total, it shows the
     * summary and sets "0", which stops the bar on the next tick.
     */
    @Override
    public void onProgress(ProgressEvent paramProgressEvent) {
        int progress = this.getProgress();
        if (progress == 0) {
            Label lblTip = this.getControl("labelap");
            lblTip.setText(ResManager.loadKDString("准备投放...", "PlanOrderAllDropBatchDrop_1", "mpscmm-msplan-formplugin", new Object[0]));

            paramProgressEvent.setProgress(0);
            logger.info("计划订单投放");
        } else {
            Label lblTip = this.getControl("labelap");
            lblTip.setText(getTip());
            paramProgressEvent.setProgress(getProgress());
        }
        // taskid：-1 待启动投放，-2 投放中，0 投放结束
        if ("0".equals(gettaskid())) {
            ProgressBar progressBar = this.getControl(PROGRESSBARAP);
            progressBar.stop();
        }
        else if ("-1".equals(gettaskid())) {
            // Switched to "-2" before the heavy work so later ticks do not launch the drop a
            // second time.
            this.settaskid("-2");
            logger.info(String.format("计划订单投放:开始时间%s", System.currentTimeMillis()));
            String jsonStr = getPageCache().get("alldroplist");
            long starttime = System.currentTimeMillis();
            List<Map<String, Object>> list = SerializationUtils.fromJsonStringToList(jsonStr, Map.class);
            logger.info(String.format("计划订单投放:第三次序列化时间%s",System.currentTimeMillis()));
            long endtime = System.currentTimeMillis();

            if (list != null && list.size() > 0) {
                //打印序列化集合转化的日志，这部分耗时太久时需要关注
                logger.info("处理计划订单集合转换耗时" + (endtime - starttime) + "ms");
                // The total is the number of selected rows. The paths below must add one to the
                // processed count per row for completion to trigger.
                this.setDropSum(list.size());
                String targetEntity = null;
                //获取转换规则id
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String billtoconfig = (String) formShowParameter.getCustomParam("billtoconfig");
                String dropconf = (String) formShowParameter.getCustomParam("dropconf");
                String entityNumber = getEntityNumber();
                ConvertRuleElement loadRule = null;
                DynamicObject dropConfigure = null;
                // With a rule id from the caller, the rule and the drop configuration (by the
                // "dropconf" id) are loaded directly. dropconf must then be a numeric string, or
                // Long.valueOf throws.
                if (billtoconfig != null) {
                    loadRule = ConvertMetaServiceHelper.loadRule(billtoconfig);
                    targetEntity = loadRule.getTargetEntityNumber();
                    dropConfigure = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dropconf), "msplan_dropconfigure");
                }else{
                    //兼容性处理，从参数中拿到单据类型、采购协调组织，再去匹配转换规则
                    String ordertype = (String) formShowParameter.getCustomParam("ordertype");
                    // Without a rule id, the drop configuration is looked up from the proorpurorg
                    // parameter and the target entity from the order type. Candidate rules are
                    // then filtered by order type, and the loop leaves the last remaining rule in
                    // loadRule.
                    String purorg = (String) formShowParameter.getCustomParam("proorpurorg");
                   dropConfigure = PlanOrderHelper.getDropConfigure(Long.valueOf(purorg),getPageCache());
                    targetEntity = PlanOrderHelper.getTargetEntityByorderType(ordertype, dropConfigure);
                    List<ConvertRuleElement> rules = BOTPHelper.getRules(entityNumber, targetEntity);
                    rules = BOTPHelper.excludeConvertRuleByOrdertype(rules, ordertype);
                    if (rules != null && rules.size() > 0) {
                        for (ConvertRuleElement loadrule : rules) {
                            billtoconfig = loadrule.getId();
                            loadRule = loadrule;
                            targetEntity = loadRule.getTargetEntityNumber();
                        }
                    }
                }
                // No rule, or a rule without a group-by policy, goes to runPool, which resolves
                // configuration and rules per order type and org. The return skips this tick's
                // completion check.
                if (loadRule == null || loadRule.getGroupByPolicy() == null) {
                    this.runPool(list, loadRule, dropConfigure);
                    return;
                } else {
                    String groupMode = loadRule.getGroupByPolicy().getGroupMode();
                    String groupMode2 = loadRule.getGroupByPolicy().getGroupMode();
                    String groupMode3 = loadRule.getGroupByPolicy().getGroupMode();

                    // When every mode is OneToOne, each plan order maps to its own target bill, so
                    // orders can be chunked freely across threads in runAssignPool; any other mode
                    // goes through runPool.
                    if (ONETOONE.equals(groupMode) && ONETOONE.equals(groupMode2) && ONETOONE.equals(groupMode3)) {
                        // 无合并拆分，直接批量去投放
                        this.runAssignPool(list, loadRule, dropConfigure);
                    } else {
                        // 正常投放
                        this.runPool(list, loadRule, dropConfigure);

                    }
                }

            }

        }

        // Completion needs a nonzero total that the processed count has reached. With no selected
        // rows the total stays 0 and this block does not run.
        int count = this.getDropCount();
        int sum = this.getDropSum();
        if (count != 0 && sum != 0 && count == sum) {
            Label lblTip = this.getControl("labelap");
            lblTip.setText(String.format(ResManager.loadKDString("投放总数：%1$s，已投放：%2$s，投放失败：%3$s。", "PlanOrderAllDropBatchDrop_12", "mpscmm-msplan-formplugin", new Object[0]), getDropSum(), getDropSuccessCount(), getDropFaildCount()));
            String error = getPageCache().get(CACHEKEY_ERROR);
            // The error flag, not the failure count, decides between the detailed result dialog
            // and a plain success notification.
            if (Boolean.parseBoolean(error)) {
                errorMsg();
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("已投放。", "PlanOrderAllDropBatchDrop_3", "mpscmm-msplan-formplugin", new Object[0]));
            }

            this.settaskid("0");

        }
    }

    /**
     * The chunk size is the configured batch quantity, replaced by the target entity's batch-save
     * quantity when that is positive. The number of chunks rounds up: 250 orders with a batch of
     * 100 gives 3 chunks, sized 84, 83 and 83 by averageAssign. A batch quantity of 0 throws
     * ArithmeticException, and both loadRule and dropConfigure must be non-null.
     */
    private void runAssignPool(List<Map<String, Object>> list, ConvertRuleElement loadRule, DynamicObject dropConfigure) {
        int batchQty = dropConfigure.getInt("batchqty");
        int threadCount = dropConfigure.getInt("threadcount");
        // 取目标实体
        String targetEntity = loadRule.getTargetEntityNumber();

        // 可投数量(取允许批量保存数)
        int batchSaveQty = PlanOrderHelper.getBatchSaveQty(targetEntity, dropConfigure);
        if (batchSaveQty > 0) {
            batchQty = batchSaveQty;
        }

        List<Long> planOrderIds = new ArrayList<Long>(list.size());
        for (Map<String, Object> map : list) {
            // 源单Id
            Long id = Long.valueOf(map.get("id").toString());
            planOrderIds.add(id);
        }

        // The pool size comes from the system property when it is set, otherwise from the
        // configured thread count; each pool gets a unique name.
        ThreadPool pool = ThreadPools.newFixedThreadPool("PlanOrder-dropbatch-onProgress-" + UUID.randomUUID(),
                Integer.getInteger("paln.order.dropbatch.poolsize", threadCount));

        int averageNum = ((list.size() % batchQty) == 0) ? (list.size() / batchQty) : ((list.size() / batchQty) + 1);
        // 按批量数切分数据，每批一个任务
        List<List<Long>> averagelist = averageAssign(planOrderIds, averageNum);
        for (List<Long> average : averagelist) {
            // Every task receives the full row list plus its own id slice, and execute filters the
            // rows by that slice.
            pool.execute(() -> this.execute(list, loadRule, dropConfigure, average));
        }
        pool.close();
    }

    /**
     * Groups the selected orders by order type, and by proorpurorg org then order type, so each
     * group can get its own drop configuration and rule before poolPlanOrderData drops it. The
     * thread count defaults to 1 when no configuration is passed.
     */
    private void runPool(List<Map<String, Object>> list, ConvertRuleElement loadRule, DynamicObject defDropConfigure) {
        int threadCount = 1;
        if (defDropConfigure != null) {
            threadCount = defDropConfigure.getInt("threadcount");
        }
        // 要根据不同关联转换关系的组织、单据类型、原始单据筛选对应的策略和规则
        String entityNumber = getEntityNumber();

        List<Long> planOrderIds = new ArrayList<Long>(list.size());
        Map<Long, BigDecimal> planOrderIdQtyMap = Maps.newHashMapWithExpectedSize(list.size());

        for (Map<String, Object> map : list) {
            // 源单Id
            Long id = Long.valueOf(map.get("id").toString());
            planOrderIds.add(id);

            // 数量
            Object qtyObj = map.get("qty");
            if (qtyObj != null) {
                BigDecimal qty = new BigDecimal(qtyObj.toString());
                planOrderIdQtyMap.put(id, qty);
            }
        }

        StringBuilder selectfield = new StringBuilder();
        selectfield.append("id")
                .append(",").append("billno")
                .append(",").append("ordertype")
                .append(",").append("proorpurorg")
                .append(",").append("dropqty")
                .append(",").append("orderqty")
                .append(",").append("billtype")
                .append(",").append("billstatus")
                .append(",").append("org")
                .append(",").append("planscope")
                .append(",").append("material")
                .append(",").append("unit")
                .append(",").append("configuredcode")
                .append(",").append("supplier")
                .append(",").append("planoperatenum")
                .append(",").append("tracknumber")
                .append(",").append("ordertype");
        // Reloads the orders from the source entity; only orders returned here are grouped and
        // counted below.
        DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, selectfield.toString(), new QFilter[]{new QFilter("id", QCP.in, planOrderIds)});

        Map<Long, Map<String, List<Long>>> orgOrderIdByTypeMaps = Maps.newHashMapWithExpectedSize(orders.length);
        Map<String, List<Long>> orderIdByTypeMaps = Maps.newHashMapWithExpectedSize(orders.length);
        // 计划订单单号
        Map<Long, String> orderIdBillNoMap = Maps.newHashMapWithExpectedSize(orders.length);
        Map<String, ConvertRuleElement> orderIdloadRuleMap = Maps.newHashMapWithExpectedSize(orders.length);
        Map<Long, DynamicObject> orderMap = Arrays.stream(orders).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        Long defOrg = 0L;
        for (DynamicObject order : orders) {
            String ordertype = order.getString("ordertype");
            // 验证单据类型是否存在
            if (!StringUtils.isBlank(ordertype)) {
                Long orderId = order.getLong("id");
                List<Long> orderIds = orderIdByTypeMaps.computeIfAbsent(ordertype, k -> new ArrayList<>());
                orderIds.add(orderId);
                // Assumes each order with an order type has its proorpurorg reference set.
                Long proorpurorg = order.getDynamicObject("proorpurorg").getLong("id");
                Map<String, List<Long>> orgDataMap = orgOrderIdByTypeMaps.computeIfAbsent(proorpurorg, k -> new HashMap<>());
                List<Long> orderIdLists = orgDataMap.computeIfAbsent(ordertype, k -> new ArrayList<>());
                orderIdLists.add(orderId);
                orgDataMap.put(ordertype,orderIdLists);
                orgOrderIdByTypeMaps.put(proorpurorg, orgDataMap);

                // A rule passed in from onProgress is attached to every order type, which later
                // tells poolPlanOrderData to skip its own rule lookup.
                if (loadRule != null) {
                    orderIdloadRuleMap.put(ordertype, loadRule);
                }
                // defOrg ends up as the org of the last order that has a type, and it is used for
                // every group when dispatching by type alone.
                defOrg = proorpurorg;
                orderIdBillNoMap.put(orderId, order.getString("billno"));
            } else {
                // 单据类型为空，按失败计
                setDropFaildCount(1);
                setDropCount(1);
            }

        }


        QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
        // 协调组织
        QFilter qFilterOrg = new QFilter("createorg", QCP.in, orgOrderIdByTypeMaps.keySet());
        QFilter qFilterCtrlstrategy = new QFilter("ctrlstrategy", QCP.equals, "7");
        // 判断协调组织是否存在协调策略
        if (orgOrderIdByTypeMaps.size() > 1 && QueryServiceHelper.exists("msplan_dropconfigure", new QFilter[]{qFilterOrg, qFilterStatus, qFilterEnable, qFilterCtrlstrategy})) {
            for (Map.Entry<Long, Map<String, List<Long>>> map : orgOrderIdByTypeMaps.entrySet()) {
                Long proorpurorg = map.getKey();
                for (Map.Entry<String, List<Long>> entry : map.getValue().entrySet()) {
                    String ordertype = entry.getKey();
                    List<Long> orderIdsList = entry.getValue();
                    poolPlanOrderData(proorpurorg, ordertype, orderIdsList, defDropConfigure, threadCount, orderIdBillNoMap, orderMap, entityNumber, planOrderIdQtyMap, orderIdloadRuleMap, list, loadRule);
                }
            }
        } else {
            for (Map.Entry<String, List<Long>> entry : orderIdByTypeMaps.entrySet()) {
                String ordertype = entry.getKey();
                List<Long> orderIdsList = entry.getValue();
                poolPlanOrderData(defOrg, ordertype, orderIdsList, defDropConfigure, threadCount, orderIdBillNoMap, orderMap, entityNumber, planOrderIdQtyMap, orderIdloadRuleMap, list, loadRule);
            }
        }

    }

    /**
     * 线程池处理
     *
     * @param proorpurorg
     * @param ordertype
     * @param orderIdsList
     * @param defDropConfigure
     * @param threadCount
     * @param orderIdBillNoMap
     * @param orderMap
     * @param entityNumber
     * @param planOrderIdQtyMap
     * @param orderIdloadRuleMap
     * @param list
     * @param loadRule
     */
    private void poolPlanOrderData(Long proorpurorg, String ordertype, List<Long> orderIdsList, DynamicObject defDropConfigure, int threadCount, Map<Long, String> orderIdBillNoMap, Map<Long, DynamicObject> orderMap, String entityNumber, Map<Long, BigDecimal> planOrderIdQtyMap, Map<String, ConvertRuleElement> orderIdloadRuleMap, List<Map<String, Object>> list, ConvertRuleElement loadRule) {
        // Creates a separate pool for each org and type group, each running a single task. That
        // task resolves the configuration and rule and then drops the group's chunks one after
        // another through dealPlanOrderData.
        ThreadPool pool = ThreadPools.newFixedThreadPool("PlanOrder-dropbatch-onProgress-" + UUID.randomUUID(), Integer.getInteger("paln.order.dropbatch.poolsize", threadCount));
        pool.execute(() -> {
            DynamicObject dropConfigure = null;
            // 如果传入了投放配置，就直接拿入参，否则按组织获取
            if (defDropConfigure == null){
                dropConfigure = PlanOrderHelper.getDropConfigure(proorpurorg, null);
            }else {
                dropConfigure = defDropConfigure;
            }
            Map<Long, String> errorMap = Maps.newHashMapWithExpectedSize(orderIdsList.size());
            // Without a configuration, every order in the group is counted as failed with its bill
            // number in the message, and the failures go to recordDropFailLog.
            if (dropConfigure == null) {
                String error = ResManager.loadKDString("投放下游单据时失败：计划订单编码“%s”未匹配到相应的投放配置。", "PlanOrderAllDropBatchDrop_9", "mpscmm-msplan-formplugin", new Object[0]);
                for (Long planorderId : orderIdsList) {
                    String errorStr = String.format(error, orderIdBillNoMap.get(planorderId));

                    setError(errorStr);
                    setDropFaildCount(1);
                    setDropCount(1);

                    errorMap.put(planorderId, errorStr);
                }
                // 投放失败日志
                PlanOrderHelper.recordDropFailLog(orderIdsList, errorMap, orderMap, entityNumber, planOrderIdQtyMap);
            } else {

                // 取目标实体
                String targetEntity = PlanOrderHelper.getTargetEntityByorderType(ordertype, dropConfigure);
                // 可投数量(取允许批量保存数)
                int batchQty = dropConfigure.getInt("batchqty");

                // 判断传入规则是否为空。如果不为空就按传入规则投放，为空再走原始逻辑获取投放规则。
                if (orderIdloadRuleMap.get(ordertype) == null) {
                    // When no rule was passed in for this type, excludeConvertRule groups the
                    // order ids by matching rule, and the loop further down drops each rule's ids
                    // separately.
                    List<ConvertRuleElement> rules = BOTPHelper.getRules(entityNumber, targetEntity);
                    Map<ConvertRuleElement, Set<Long>> ruleIds = BOTPHelper.excludeConvertRule(rules, orderIdsList, entityNumber);
                    if (orderIdsList !=null && orderIdsList.size()>0){
                        String error = ResManager.loadKDString("计划订单投放下游单据时失败：计划订单编码“%s”不存在匹配的转换规则，或者原始转换规则被禁用。", "PlanOrderAllDropBatchDrop_14", "mpscmm-msplan-formplugin", new Object[0]);
                        for (Long planorderId : orderIdsList){
                            String errorStr = String.format(error,orderIdBillNoMap.get(planorderId));
                            setError(errorStr);
                            setDropFaildCount(1);
                            setDropCount(1);

                            errorMap.put(planorderId, errorStr);
                        }
                        // 投放失败日志
                        PlanOrderHelper.recordDropFailLog(orderIdsList, errorMap, orderMap, entityNumber, planOrderIdQtyMap);
                    }

                    for (Map.Entry<ConvertRuleElement, Set<Long>> rule : ruleIds.entrySet()) {
                        ConvertRuleElement key = rule.getKey();
                        // 规则下的计划订单Ids
                        List<Long> planorderIds = new ArrayList<>(rule.getValue());
                        dealPlanOrderData(key, targetEntity, dropConfigure, list, batchQty, planorderIds);
                    }
                }else {
                    dealPlanOrderData(loadRule, targetEntity, dropConfigure, list, batchQty, orderIdsList);
                }

            }
        });
        pool.close();
    }

    /**
     * Chunks are used only when the rule has no group-by policy or every mode is OneToOne;
     * otherwise all ids go to execute in one call. The chunk count comes from the full row list
     * size, not from planorderIds: 250 rows with a batch of 100 give 3 slices of this group's ids,
     * or fewer if the group has under 3 ids. loadRule must be non-null.
     */
    private void dealPlanOrderData(ConvertRuleElement loadRule, String targetEntity, DynamicObject dropConfigure, List<Map<String, Object>> list, int batchQty, List<Long> planorderIds) {
        boolean isBatchDrop = true;
        // 判断是否支持批量投放，还有判断批量投放的单个策略下是否一对一
        if (loadRule.getGroupByPolicy() != null) {
            String groupMode = loadRule.getGroupByPolicy().getGroupMode();
            String groupMode2 = loadRule.getGroupByPolicy().getGroupMode();
            String groupMode3 = loadRule.getGroupByPolicy().getGroupMode();

            if (!ONETOONE.equals(groupMode) || !ONETOONE.equals(groupMode2) || !ONETOONE.equals(groupMode3)) {
                isBatchDrop = false;
            }
        }
        if (isBatchDrop) {
            // 可投数量(取允许批量保存数)
            int batchSaveQty = PlanOrderHelper.getBatchSaveQty(targetEntity, dropConfigure);
            if (batchSaveQty > 0) {
                batchQty = batchSaveQty;
            }
            // 分隔后的数据
            int averageNum = ((list.size() % batchQty) == 0) ? (list.size() / batchQty) : ((list.size() / batchQty) + 1);

            // 按批量数切分数据
            List<List<Long>> averagelist = averageAssign(planorderIds, averageNum);
            for (List<Long> average : averagelist) {
                execute(list, loadRule, dropConfigure, average);
            }
        } else {
            execute(list, loadRule, dropConfigure, planorderIds);
        }
    }

    /**
     * Builds the detailed result shown when any error was recorded. It adds one success line per
     * accumulated bill number and one error entry per "###"-separated message, indexed by
     * position, with the bill count set to the total.
     */
    private void errorMsg() {
        int dropSum = this.getDropSum();
        if (dropSum == 0){
            return;
        }
        String errormsgs = getPageCache().get(CACHEKEY_ERRORMSG);
        String successBillNO = getDropSuccessBillno();
        IFormView entryView = this.getView();
        OperationResult operationResult = new OperationResult();
        String operateName = ResManager.loadKDString("已投放结果：", "PlanOrderAllDropBatchDrop_4", "mpscmm-msplan-formplugin", new Object[0]);
        operationResult.setBillCount(dropSum);
        List<Object> successIndexs = new ArrayList<>();
        if (!StringUtils.isBlank(successBillNO)) {
            String[] successBillNOs = successBillNO.split("###");
            for (int i = 0; i < successBillNOs.length; i++) {
                successIndexs.add(String.format(ResManager.loadKDString("编码“%s”已投放。", "PlanOrderAllDropBatchDrop_13", "mpscmm-msplan-formplugin", new Object[0]),successBillNOs[i]));
            }
        }
        operationResult.setSuccessPkIds(successIndexs);

        // If no message was stored, the method returns without showing anything.
        if (errormsgs == null) {
            return;
        }
        String[] errormsg = errormsgs.split("###");

        for (int i = 0; i < errormsg.length; i++) {
            String error = errormsg[i];
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, i);
            operateErrorInfo.setMessage(error);
            operateErrorInfo.setTitle(ResManager.loadKDString("计划订单投放", "PlanOrderAllDropBatchDrop_7", "mpscmm-msplan-formplugin", new Object[0]));
            operationResult.addErrorInfo(operateErrorInfo);
        }

        operationResult.setMessage(ResManager.loadKDString("数据校验发现错误。", "PlanOrderAllDropBatchDrop_8", "mpscmm-msplan-formplugin", new Object[0]));
        entryView.showOperationResult(operationResult, operateName);

    }


    /**
     * The source entity comes from the "entitynumber" parameter and defaults to "mrp_planorder"
     * when blank.
     */
    private String getEntityNumber() {
        // 来源单据
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entitynumber = (String) formShowParameter.getCustomParam("entitynumber");
        if (StringUtils.isBlank(entitynumber)) {
            entitynumber = "mrp_planorder";
        }
        return entitynumber;
    }
}
