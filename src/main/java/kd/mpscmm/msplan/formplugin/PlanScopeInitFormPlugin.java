/*
 * Drives the single plan scope parameter record (loaded by PlanScopeInitConst.PRE_INS_ID) from not
 * initialized to initialized, and back through a hidden button. Flow: the toolbar init operation
 * passes beforeDoOperation, afterDoOperation checks the stored status and asks for confirmation,
 * and confirmCallBack takes a distributed lock and runs executeInit. executeInit checks the status
 * again, then init stamps the record and its controlled entity rows, and generatePlanScope creates
 * missing plan scopes per organization. A shortcut that setShortCuts registers with the client
 * makes customEvent show the uninit button, whose click resets the record.
 */
package kd.mpscmm.msplan.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.common.consts.PlanScopeInitConst;
import kd.mpscmm.common.enums.PlanScopeInitStatusEnum;

/**
 * @description 计划范围参数初始化表单
 *
 */
public class PlanScopeInitFormPlugin extends AbstractFormPlugin {

    // 初始化
    private static final String KEY_INIT = "init";
    // 取消初始化
    private static final String KEY_UN_INIT = "uninit";

    // 工具栏
    private static final String KEY_TB_MAIN = "tbmain";

    // 快捷操作（ctrl + alt + O）
    private static final String KEY_SHORT_CUTS_KEY = "ctrl+alt+o";
    /**
     * Event argument string the client sends when the registered shortcut fires; customEvent
     * compares it exactly, so a different key string never shows the uninit button.
     */
    private static final String KEY_SHORT_CUTS_VALUE = "[17,18,79]";

    /**
     * Custom event name sent back by the client shortcut action; matched case-insensitively in
     * customEvent.
     */
    private static final String CUS_EVT_SHORT_CUTS = "shortCuts";

    // 回调KEY
    private static final String CALL_BACK_INIT = "callBackInit";

    // 锁
    private static final String LOCK_KEY_INIT = "mpscmm/msplan/msplan_planscopeinit/init";

    /**
     * Subscribes to toolbar clicks so itemClick receives the uninit button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(KEY_TB_MAIN);
    }

    /**
     * Replaces the blank new record with the stored preset record, so the form always shows and
     * edits that one row.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        DynamicObject planScopeInit = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID, "msplan_planscopeinit");
        e.setDataEntity(planScopeInit);
    }

    /**
     * The uninit button is hidden again on every bind, including the reload after init or uninit,
     * so it appears only after the shortcut in the same view.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏按钮
        this.getView().setVisible(Boolean.FALSE, KEY_UN_INIT);
        setShortCuts();
    }

    /**
     * Allows only a Donothing operation whose key is init; every other operation, of any type, is
     * cancelled with a tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing operate = (Donothing) source;
            String operateKey = operate.getOperateKey();
            if (!KEY_INIT.equals(operateKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("计划范围参数初始化不允许扩展修改。", "PlanScopeInitFormPlugin_5",
                        "mpscmm-msplan-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("计划范围参数初始化不允许扩展修改。", "PlanScopeInitFormPlugin_5",
                    "mpscmm-msplan-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Reads the status from the database rather than trusting the page, so a stale page cannot
     * start a second initialization.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (KEY_INIT.equals(operateKey)) {
            // 再次判断
            String initStatusFromDb = getInitStatusFromDb();
            String initStatus = (String) this.getModel().getValue("initstatus");
            if (PlanScopeInitStatusEnum.INIT.getValue().equals(initStatusFromDb)) {
                // 页面是未初始化，弹窗已经初始化。说明其他用户初始化完成，需刷新
                if (initStatusFromDb.equals(initStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，计划范围参数已初始化。", "PlanScopeInitFormPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，其他用户已进行初始化，请重新打开页面。", "PlanScopeInitFormPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
                }
                return;
            }
            // 确认
            String initConfirmMsg = ResManager.loadKDString("初始化后，计划范围参数将开启，制造相关应用将启用计划范围，MRP计算将按计划范围进行供需平衡，相关单据和基础资料中计划范围必录，计划订单、生产工单、生产组件清单、委外工单、委外组件清单、协同计划单等单据入库仓库和供货仓库将按计划范围取值；初始化后无法再回退到非初始化状态，请确认是否初始化？", "PlanScopeInitFormPlugin_2", "mpscmm-msplan-formplugin", new Object[0]);
            // The actual initialization happens only in confirmCallBack, under callback id
            // CALL_BACK_INIT.
            this.getView().showConfirm(initConfirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALL_BACK_INIT, this));
        }
    }

    /**
     * Runs only for the init callback with a Yes result; any other button closes the box with no
     * change.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (CALL_BACK_INIT.equals(callBackId) && MessageBoxResult.Yes == result) {
            // tryLock does not wait: if another session holds the lock, this one gets a tip and
            // stops.
            DLock lock = DLock.create(LOCK_KEY_INIT).fastMode();
            boolean tryLock = lock.tryLock();
            if (!tryLock) {
                this.getView().showTipNotification(ResManager.loadKDString("其他用户正在进行初始化，请重新打开页面。", "PlanScopeInitFormPlugin_3", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }
            boolean initSuccess;
            // Unlocking in finally releases the lock even when executeInit throws, so later
            // attempts are not blocked.
            try {
                // 初始化
                initSuccess = executeInit();
            } finally {
                // 释放
                lock.unlock();
            }
            // On success the record is loaded again so the page shows the new status, user, date
            // and entry rows.
            if (initSuccess) {
                DynamicObject planScopeInit = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID, "msplan_planscopeinit");
                getModel().createNewData(planScopeInit);
                this.getView().updateView();
                this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "PlanScopeInitFormPlugin_4", "mpscmm-msplan-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (KEY_UN_INIT.equals(itemKey)) {
            // 取消初始化，按钮仅在快捷键触发后显示
            unInit();
        }
    }

    /**
     * Completes the shortcut handshake: setShortCuts tells the client what to listen for, and the
     * client raises this event with the pressed keys.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        if (CUS_EVT_SHORT_CUTS.equalsIgnoreCase(eventName)) {
            String key = e.getEventArgs();
            if (KEY_SHORT_CUTS_VALUE.equals(key)) {
                this.getView().setVisible(Boolean.TRUE, KEY_UN_INIT);
            }
        }
    }

    /**
     * Sends the client one setShortCuts action holding a list with a single keyDown item for the
     * key combination in KEY_SHORT_CUTS_KEY.
     */
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyDown");
        item.put("shortCuts", KEY_SHORT_CUTS_KEY);
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * 取消初始化
     */
    private void unInit() {
        // 更新
        DynamicObject planScopeInit = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID, "msplan_planscopeinit");
        planScopeInit.set("enableplanscope", false);
        planScopeInit.set("initstatus", PlanScopeInitStatusEnum.NOT_INIT.getValue());
        SaveServiceHelper.save(new DynamicObject[]{planScopeInit});
        getModel().createNewData(planScopeInit);
        this.getView().updateView();
    }

    /**
     * 执行初始化
     * @return
     */
    private boolean executeInit() {
        // 再次判断
        String initStatusFromDb = getInitStatusFromDb();
        if (PlanScopeInitStatusEnum.INIT.getValue().equals(initStatusFromDb)) {
            this.getView().showTipNotification(ResManager.loadKDString("操作失败，其他用户已进行初始化，请重新打开页面。", "PlanScopeInitFormPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
            return false;
        }
        // 正式初始化
        init();
        // 生成计划范围
        generatePlanScope();
        return true;
    }

    /**
     * ctrlScopeEntry is cleared and rebuilt, so repeated runs never add duplicate rows; with the
     * 13 entities from getCtrlScopeEntityList, seq runs 1 to 13 in list order.
     */
    private void init(){
        // 更新
        DynamicObject planScopeInit = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID, "msplan_planscopeinit");
        planScopeInit.set("enableplanscope", true);
        planScopeInit.set("initstatus", PlanScopeInitStatusEnum.INIT.getValue());
        planScopeInit.set("inituser_id", RequestContext.get().getCurrUserId());
        planScopeInit.set("initdate", new Date());
        // 获取控制计划范围实体
        List<String> ctrlScopeEntityList = getCtrlScopeEntityList();
        DynamicObjectCollection ctrlScopeEntry = planScopeInit.getDynamicObjectCollection("ctrlscopeentry");
        ctrlScopeEntry.clear();
        int seq = 1;
        for (String entity : ctrlScopeEntityList) {
            DynamicObject row = ctrlScopeEntry.addNew();
            row.set("seq", seq++);
            row.set("entity_id", entity);
        }
        SaveServiceHelper.save(new DynamicObject[]{planScopeInit});
    }

    /**
     * 控制范围单据实体
     * @return
     */
    private List<String> getCtrlScopeEntityList() {
        // Fixed list in the order the entry rows receive their seq values.
        List<String> ctrlScopeEntityList = new ArrayList<>();
        ctrlScopeEntityList.add("msplan_planscope");
        ctrlScopeEntityList.add("msplan_planscope_whs");
        ctrlScopeEntityList.add("msplan_matplanscop");
        ctrlScopeEntityList.add("mds_mdsplandata");
        ctrlScopeEntityList.add("mds_safetystock");
        ctrlScopeEntityList.add("mrp_planprogram");
        ctrlScopeEntityList.add("mrp_cps_planpro");
        ctrlScopeEntityList.add("mrp_planorder");
        ctrlScopeEntityList.add("pom_mftorder");
        ctrlScopeEntityList.add("om_mftorder");
        ctrlScopeEntityList.add("pom_mftstock");
        ctrlScopeEntityList.add("om_mftstock");
        ctrlScopeEntityList.add("mrp_collaborativeorder");
        return ctrlScopeEntityList;
    }

    /**
     * 生成计划范围
     */
    private void generatePlanScope() {
        // Creates one type A plan scope for each organization that matches either filter and has
        // none yet. Example: orgs 1, 2 and 3 match and org 2 already has one, so scopes are
        // created for orgs 1 and 3 with two generated ids.
        QFilter produceFilter = OrgUnitServiceHelper.getBizOrgFilter("04");
        QFilter inventoryFilter = OrgUnitServiceHelper.getBizOrgFilter("05");
        QFilter[] orgFilters = new QFilter[]{produceFilter.or(inventoryFilter)};
        DynamicObjectCollection orgList = QueryServiceHelper.query("bos_org", "id, number, name", orgFilters);
        Set<Long> orgIdSet = orgList.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());

        QFilter[] planScopeFilters = new QFilter[]{new QFilter("type", "=", "A")};
        DynamicObjectCollection planScopeList = QueryServiceHelper.query("msplan_planscope", "createorg", planScopeFilters);
        Set<Long> planScopeOrgIdSet = planScopeList.stream().map(v -> v.getLong("createorg")).collect(Collectors.toSet());
        orgIdSet.removeAll(planScopeOrgIdSet);
        // Nothing is saved when every organization already has a plan scope.
        if (orgIdSet.isEmpty()) {
            return;
        }
        // Every id left in orgIdSet came from orgList, so the lookup below always finds an
        // organization.
        Map<Long, DynamicObject> orgMap = orgList.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        List<DynamicObject> newPlanScopeList = new ArrayList<>(orgIdSet.size());
        long[] planScopeIds = ID.genLongIds(orgIdSet.size());
        int idIdx = 0;
        for (long orgId : orgIdSet) {
            DynamicObject org = orgMap.get(orgId);
            String orgNumber = org.getString("number");
            // Number is cut to at most 60 characters and name to 155; a 70-character number keeps
            // its first 60.
            if (orgNumber.length() > 60) {
                orgNumber = orgNumber.substring(0, 60);
            }
            String orgName = org.getString("name");
            if (orgName.length() > 155) {
                orgName = orgName.substring(0, 155);
            }
            DynamicObject planScope = BusinessDataServiceHelper.newDynamicObject("msplan_planscope");
            // The generated id serves as both id and masterid, and idIdx moves one id forward per
            // organization.
            planScope.set("id", planScopeIds[idIdx]);
            planScope.set("masterid", planScopeIds[idIdx]);
            planScope.set("createorg_id", orgId);
            planScope.set("number", orgNumber);
            planScope.set("name", orgName);
            planScope.set("type", "A");
            planScope.set("status", "C");
            planScope.set("enable", "1");
            planScope.set("creator_id", RequestContext.get().getCurrUserId());
            planScope.set("modifier_id", RequestContext.get().getCurrUserId());
            planScope.set("createtime", new Date());
            planScope.set("modifytime", new Date());
            idIdx++;
            newPlanScopeList.add(planScope);
        }
        // 保存
        SaveServiceHelper.save(newPlanScopeList.toArray(new DynamicObject[0]));
    }

    /**
     * Queries the stored row directly so the result reflects other sessions' changes, not this
     * page's model.
     */
    private String getInitStatusFromDb() {
        QFilter idFilter = new QFilter("id", "=", PlanScopeInitConst.PRE_INS_ID);
        DynamicObject planScopeFromDb = QueryServiceHelper.queryOne("msplan_planscopeinit", "initstatus", idFilter.toArray());
        return planScopeFromDb.getString("initstatus");
    }
}
