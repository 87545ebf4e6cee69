package kd.mpscmm.msplan.mrp.formplugin;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AnchorItems;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;

import org.apache.log4j.Logger;

public class PlanProgramBaseNewPlugin extends AbstractFormPlugin implements ListboxClickListener, TreeNodeClickListener,
    TreeNodeCheckListener, HyperLinkClickListener {
    private final static Logger logger = Logger.getLogger(PlanProgramBaseNewPlugin.class);

    /**
     * 做各组织依赖档案校验
     *
     * @param errorMessage 错误信息
     * @param isNext 是否是下一步触发的
     * @return boolean
     */
    public Boolean chenckDemdandOrg(List<String> errorMessage, Boolean isNext) {
        if (!isNext) {
            return true;
        }
        Long selectMulId = getSelectMulId();
        DynamicObjectCollection query = QueryServiceHelper.query("mrp_nodedetails",
            "id,demandorg,stockdemandorg,demandorg.name,stockdemandorg.name",
            new QFilter[] {new QFilter("parentdnyid", QCP.equals, selectMulId.toString()),});
        List<String> demandList = new ArrayList<>(8);
        List<String> stockdemandorgList = new ArrayList<>(8);
        for (DynamicObject dynamicObject : query) {
            String demandorg = dynamicObject.getString("demandorg");
            String stockdemandorg = dynamicObject.getString("stockdemandorg");
            if (demandorg != null && stockdemandorg != null) {
                if ("0".equals(demandorg) && !"0".equals(stockdemandorg)) {
                    demandList.add(dynamicObject.getString("stockdemandorg.name"));
                }
                if (!"0".equals(demandorg) && "0".equals(stockdemandorg)) {
                    stockdemandorgList.add(dynamicObject.getString("demandorg.name"));
                }
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (demandList.size() != 0) {
            for (String name : demandList) {
                stringBuilder.append(name).append(",");
            }
            String substring = "";
            if (stringBuilder.length() > 1) {
                substring = stringBuilder.substring(0, stringBuilder.length() - 1);
            }
            errorMessage.add(String.format(ResManager.loadKDString("选择的多组织供需中需求组织(%s)不存在供应网络，请重新维护多组织供需。",
                "PlanProgramBaseNewPlugin_53", "mpscmm-msplan-formplugin", new Object[0]), substring));
            return false;
        } else if (stockdemandorgList.size() != 0) {
            stringBuilder.setLength(0);
            for (String name : stockdemandorgList) {
                stringBuilder.append(name).append(",");
            }
            String substring = "";
            if (stringBuilder.length() > 1) {
                substring = stringBuilder.substring(0, stringBuilder.length() - 1);
            }
            errorMessage.add(String.format(ResManager.loadKDString("选择的多组织供需中需求组织(%s)不存在库存供应策略，请重新维护多组织供需。",
                "PlanProgramBaseNewPlugin_54", "mpscmm-msplan-formplugin", new Object[0]), substring));
            return false;
        } else {
            return true;
        }
    }

    private int current = 0;

    private List<Long> saveidList = new ArrayList<>();

    private void setStepFlexVis(int current) {
        if (current == 0) {
            getView().setVisible(Boolean.FALSE, new String[] {"step1", "step2"});
            getView().setVisible(Boolean.TRUE, new String[] {"step0"});
        } else if (current == 1) {
            getView().setVisible(Boolean.FALSE, new String[] {"step0", "step2"});
            getView().setVisible(Boolean.TRUE, new String[] {"step1"});
        } else if (current == 2) {
            getView().setVisible(Boolean.FALSE, new String[] {"step0", "step1"});
            getView().setVisible(Boolean.TRUE, new String[] {"step2"});
        }
    }

    private List<Map<String, String>> perStepMap() {
        List<Map<String, String>> listMap;
        String stepCache = getPageCache().get("step");
        Map<String, String> map;

        listMap = (List<Map<String, String>>)SerializationUtils.deSerializeFromBase64(stepCache);
        if (stepCache != null) {
            int i = 0;

            for (Map<String, String> map1 : listMap) {
                if ("process".equals(map1.get("status"))) {
                    map1.put("status", "wait");
                    current = i - 1;
                    if (current == -1) {
                        current = 0;
                    }
                    break;
                } else {
                    ++i;
                }
            }
            map = listMap.get(current);
            map.put("status", "process");
            getPageCache().put("step", SerializationUtils.serializeToBase64(listMap));
            return listMap;
        } else {
            return listMap;
        }
    }

    // 设置锚点导航
    public void setAnchor() {
        // 添加锚点导航
        AnchorItems expectItems = new AnchorItems();
        expectItems
            .setCaption(ResManager.loadKDString("展望期", "PlanProgramBaseNewPlugin_22", "mpscmm-msplan-formplugin", new Object[0]));
        expectItems.setTarget("anchor1");

        AnchorItems scopeItems = new AnchorItems();
        scopeItems.setCaption(
            ResManager.loadKDString("计划订单生成范围", "PlanProgramBaseNewPlugin_23", "mpscmm-msplan-formplugin", new Object[0]));
        scopeItems.setTarget("anchor2");

        AnchorItems autoReleaseItems = new AnchorItems();
        autoReleaseItems
            .setCaption(ResManager.loadKDString("计划订单自动投放设置", "PlanProgramBaseNewPlugin_55", "mpscmm-msplan-formplugin", new Object[0]));
        autoReleaseItems.setTarget("anchor24");

        AnchorItems factorItems = new AnchorItems();
        factorItems.setCaption(
            ResManager.loadKDString("考量因素", "PlanProgramBaseNewPlugin_24", "mpscmm-msplan-formplugin", new Object[0]));
        factorItems.setTarget("anchor3");

        AnchorItems priorityMapItems = new AnchorItems();
        priorityMapItems.setCaption(
            ResManager.loadKDString("需求优先级映射", "PlanProgramBaseNewPlugin_25", "mpscmm-msplan-formplugin", new Object[0]));
        priorityMapItems.setTarget("anchor4");

        AnchorItems calcModeItems = new AnchorItems();
        calcModeItems.setCaption(
            ResManager.loadKDString("优先级计算模式", "PlanProgramBaseNewPlugin_26", "mpscmm-msplan-formplugin", new Object[0]));
        calcModeItems.setTarget("anchor5");

        AnchorItems applyModeItems = new AnchorItems();
        applyModeItems.setCaption(
            ResManager.loadKDString("优先级应用模式", "PlanProgramBaseNewPlugin_27", "mpscmm-msplan-formplugin", new Object[0]));

        applyModeItems.setTarget("anchor6");

        AnchorItems demandLeadItems = new AnchorItems();
        demandLeadItems.setCaption(
            ResManager.loadKDString("需求拖期", "PlanProgramBaseNewPlugin_28", "mpscmm-msplan-formplugin", new Object[0]));
        demandLeadItems.setTarget("anchor7");

        AnchorItems supplyLeadItems = new AnchorItems();
        supplyLeadItems.setCaption(
            ResManager.loadKDString("供应拖期", "PlanProgramBaseNewPlugin_29", "mpscmm-msplan-formplugin", new Object[0]));
        supplyLeadItems.setTarget("anchor8");

        AnchorItems adjustItems = new AnchorItems();
        adjustItems
            .setCaption(ResManager.loadKDString("调整期间", "PlanProgramBaseNewPlugin_30", "mpscmm-msplan-formplugin", new Object[0]));
        adjustItems.setTarget("anchor9");

        AnchorItems outputItems = new AnchorItems();
        outputItems.setCaption(
            ResManager.loadKDString("调整及输出策略", "PlanProgramBaseNewPlugin_31", "mpscmm-msplan-formplugin", new Object[0]));
        outputItems.setTarget("anchor10");

        List<AnchorItems> list = new ArrayList<>(8);
        list.add(expectItems);
        list.add(scopeItems);
        list.add(autoReleaseItems);
        list.add(factorItems);
        list.add(priorityMapItems);
        list.add(calcModeItems);
        list.add(applyModeItems);
        list.add(demandLeadItems);
        list.add(supplyLeadItems);
        list.add(adjustItems);
        list.add(outputItems);

        AnchorControl anchorControl = this.getControl("anchorcontrolap");
        anchorControl.addItems(list);
    }

    private void setCurrent() {
        List<Map<String, String>> listMap;
        String stepCache = getPageCache().get("step");
        Map<String, String> map;
        listMap = (List<Map<String, String>>)SerializationUtils.deSerializeFromBase64(stepCache);
        if (stepCache != null) {
            int i = 0;
            for (Map<String, String> map1 : listMap) {
                if ("process".equals(map1.get("status"))) {
                    current = i;
                    break;
                } else {
                    ++i;
                }
            }
        }
    }

    private List<Map<String, String>> nextStepMap(boolean isnext) {
        List<Map<String, String>> listMap;
        String stepCache = getPageCache().get("step");
        Map<String, String> map;
        listMap = (List<Map<String, String>>)SerializationUtils.deSerializeFromBase64(stepCache);
        if (stepCache != null) {
            int i = 0;

            for (Map<String, String> map1 : listMap) {
                if ("process".equals(map1.get("status"))) {
                    map1.put("status", "finish");
                    current = i;
                    if (isnext) {
                        current = i + 1;
                    }

                    break;
                } else {
                    ++i;
                }
            }
            map = listMap.get(current);
            map.put("status", "process");
            getPageCache().put("step", SerializationUtils.serializeToBase64(listMap));
            return listMap;
        } else {
            return listMap;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId) {
            case "click":
                EntryGrid control = (EntryGrid)getControl("muentryentity");
                if (result == MessageBoxResult.Yes) {
                    String rows = getPageCache().get("row_now");
                    int row = 0;
                    if (rows != null && !rows.isEmpty()) {
                        row = Integer.parseInt(rows);
                    }
                    setStepOneLable(row);
                    // 获取当前组织|多组织缓存
                    DynamicObject saveDynamicObject = getSaveDynamicObject();
                    setSaveListValue(saveDynamicObject);
                    if (saveidList.size() == 0) {
                        setBillListQf(row, null);
                    } else {
                        setBillListQf(row, new QFilter("demandorg.id", QCP.in, saveidList));
                    }
                    initTreeView(row);
                    setClickEntiryStyle(row);
                    setInitNum(-1);
                    // 根据row获取多组织
                    initRelationalView(row, new QFilter("1", QCP.equals, 1), false);
                    String befRow = getPageCache().get("row");
                    setRadiofieldValue(Integer.parseInt(befRow), false);
                    setRadiofieldValue(row, true);
                    getPageCache().put("row", row + "");
                    // 选中当期行
                    control.selectRows(row);
                    getPageCache().remove("isMove");
                } else {
                    String befRow = getPageCache().get("row");
                    // 选中之前行
                    control.selectRows(Integer.parseInt(befRow));
                }
                break;
            case "close":
                if (result == MessageBoxResult.Yes) {
                    this.getModel().setDataChanged(false);
                    // 移除缓存，防止有提示弹窗
                    getPageCache().remove("closetipMessage");
                    releaseLock();
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        String eventName = e.getEventName();
        if ((!hasEdit() && !"nodeClick".equals(eventName)) && !"stepsChange".equals(eventName) && !"changeTitle".equals(eventName)
            && !"MatchingOne".equals(eventName) && !"MatchingTwo".equals(eventName) && !"showSupply".equals(eventName)
            && !"showDemand".equals(eventName) && !"showBOM".equals(eventName) && !"CQconserve".equals(eventName)) {
            return;
        }
        if ("nodeClick".equals(eventName)) {
            String eventArgs = e.getEventArgs();

            try {
                Map<String, Object> eventMap = (Map<String, Object>)JSONUtils.cast(eventArgs, Map.class);

                int row = getSelectRow();
                if ("demand".equals(eventMap.get("type"))) {
                    DynamicObject dynamicObject =
                        QueryServiceHelper.queryOne("mrp_nodedetails", "id", new QFilter[] {
                            new QFilter("parentdnyid", QCP.equals, getParentId(row)).and("demandorg", QCP.equals, Long.parseLong((String)eventMap.get("id"))).and("enable", QCP.equals, "1")});

                    if (dynamicObject != null) {
                        openNodeDetailPage(dynamicObject.get("id"), "all");
                    }
                } else {
                    List<String> beDirectedId = (List<String>)eventMap.get("beDirectedId");
                    if (beDirectedId != null && beDirectedId.size() != 0) {
                        // 获取明细id
                        DynamicObject dynamicObject =
                            QueryServiceHelper.queryOne("mrp_nodedetails", "id", new QFilter[] {
                                new QFilter("parentdnyid", QCP.equals, getParentId(row)).and("demandorg", QCP.equals, Long.parseLong((String)eventMap.get("id"))).and("enable", QCP.equals, "1")});

                        if (dynamicObject != null) {
                            openNodeDetailPage(dynamicObject.get("id"), "all");
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("customEvent" + ex);
                throw new KDBizException(ex.getMessage());
            }
        } else if ("setSupply".equals(eventName) || "initSupply".equals(eventName)) {
            openSupplyBill("setSupply");
        } else if ("setDemand".equals(eventName) || "initDemand".equals(eventName)) {
            openSupplyBill("setDemand");
        } else if ("matchOne".equals(eventName)) {
            openBillfieldtransfer(true);
        } else if ("stepsChange".equals(eventName)) {
            String eventArgs = e.getEventArgs();
            if (eventArgs != null && !eventArgs.isEmpty()) {
                setStepFlexVis(Integer.parseInt(eventArgs));
            }
            // 设置current
            setCurrent();
            if (eventArgs == null || eventArgs.equals(String.valueOf(current))) {
                setVisButton(false, current);
                getPageCache().remove("edit");
                picInit(false);
                setEnableFiled(true);
            } else {
                getPageCache().put("edit", "1");
                setEnableFiled(false);
                picInit(true);
                setVisButton(true, Integer.parseInt(eventArgs));
            }
        } else if ("supplyChange".equals(eventName)) {
            String eventArgs = e.getEventArgs();

            try {
                Object[] objects = (Object[])JSONUtils.cast(eventArgs, Object[].class);
                String supply = getPageCache().get("supply");
                if (supply != null && !supply.isEmpty()) {
                    Map<String, Object> map = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(supply);
                    map.put("dataSource", objects);
                    getPageCache().put("supply", SerializationUtils.serializeToBase64(map));
                }
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        } else if ("demandChange".equals(eventName)) {
            String eventArgs = e.getEventArgs();
            try {
                Object[] objects = (Object[])JSONUtils.cast(eventArgs, Object[].class);
                String demand = getPageCache().get("demand");
                if (demand != null && !demand.isEmpty()) {
                    Map<String, Object> map = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(demand);
                    map.put("dataSource", objects);
                    getPageCache().put("demand", SerializationUtils.serializeToBase64(map));

                }
            } catch (Exception ex) {

                throw new KDBizException(ex.getMessage());
            }
        } else if ("MatchingOne".equals(eventName)) {
            openBillfieldtransfer(true);
        } else if ("MatchingTwo".equals(eventName)) {
            openBillfieldtransfer(false);
        } else if ("DemandModel".equals(eventName)) {
            String eventArgs = e.getEventArgs();
            try {
                Map<String, Object> map = (Map<String, Object>)JSONUtils.cast(eventArgs, Map.class);
                clickPlanFieldSelect("entrydemandname", map);
                getPageCache().put("editRow", map.get("row").toString());
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        } else if ("showSupply".equals(eventName) || "showDemand".equals(eventName) || "showBOM".equals(eventName)) {
            String sign = "supply";
            if ("showDemand".equals(eventName)) {
                sign = "demand";
            } else if ("showBOM".equals(eventName)) {
                sign = "bom";

            }
            Map<String, Object> map =
                (Map<String, Object>)SerializationUtils.deSerializeFromBase64(getPageCache().get(sign));
            Object id = map.get("id");
            openResourceregister(id);
        } else if ("changeTitle".equals(eventName)) {
            if (BillOperationStatus.VIEW.getValue() != getView().getFormShowParameter().getStatus().getValue()) {
                openPage();
            }
        } else if ("supplyPriority".equals(eventName)) {
            setCloseTipMessage(ResManager.loadKDString("供应模型优先级", "PlanProgramBaseNewPlugin_32", "mpscmm-msplan-formplugin", new Object[0]));
            String eventArgs = e.getEventArgs();

            try {
                Object[] objects = (Object[])JSONUtils.cast(eventArgs, Object[].class);
                String demand = getPageCache().get("supply");
                if (demand != null && !demand.isEmpty()) {
                    Map<String, Object> map = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(demand);
                    map.put("dataSource", objects);
                    getPageCache().put("supply", SerializationUtils.serializeToBase64(map));
                }
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        } else if ("CQconserve".equals(eventName)) {
            String eventArgs = e.getEventArgs();
            getPageCache().put("conserve", eventArgs);
            String sql = "update t_mrp_planprogram set fcussave_tag = ? where fid = ?";
            DB.execute(DBRoute.of("scm"), sql, new Object[] {eventArgs, getFiledValue("id")});
            return;
        } else if ("isMove".equals(eventName)) {
            getPageCache().put("isMove", "1");
        }

    }

    private void openResourceregister(Object id) {
        FormShowParameter formShowParameter = new BillShowParameter();
        // 设置要打开的表单标识
        formShowParameter.setFormId("mrp_resourceregister_cf_n");
        // 设置要打开的单据主键
        ((BillShowParameter)formShowParameter).setPkId(id);
        // 设置打开方式为主页新标签页
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置操作方式为查看
        formShowParameter.setStatus(OperationStatus.VIEW);
        // 打开界面
        this.getView().showForm(formShowParameter);
    }

    public void openPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("msplan_planprogrambase");
        formShowParameter.setCustomParam("message", getPageCache().get("nameAndNumber"));
        // 设置页面显示类型
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 关闭事件
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "home"));
        getView().showForm(formShowParameter);
    }

}
