package kd.mpscmm.msplan.mrp.formplugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.business.helper.PlanProgramHelper;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

import org.apache.log4j.Logger;

public class PlanProgramBaseNewPlugin extends AbstractFormPlugin implements
        ListboxClickListener,
        TreeNodeClickListener,
        TreeNodeCheckListener,
        HyperLinkClickListener {

    private static final Logger logger = Logger.getLogger(PlanProgramBaseNewPlugin.class);//日志

    private static final String MESSAGE = "message";//信息
    private static final String ID = "id";//id标识
    private static final String NUMBER = "number";//编码标识
    private static final String ORG = "org";//组织标识
    private static final String NAME = "name";//名称
    private static final String MRP_PLANPROGRAM = "mrp_planprogram";//计划方案表
    private static final String MRP_MULTIORGSUPDEM = "mrp_multiorgsupdem";
    private static final String BEDIRECTEDID = "beDirectedId";//被定向id
    private static final String NODEDETAILS = "mrp_nodedetails";
    private static final String MUENTRYENTITY = "muentryentity";
    private static final String MUNAME = "muname";
    private static final String MUNUMBER = "munumber";
    private static final String MUID = "muid";
    private static final String CARDENTRYFLEXPANELAP = "cardentryflexpanelap";
    private static final String MUNEW = "munew";
    private static final String FC = "fc";
    private static final String BC = "bc";
    private static final String ROW = "row";//行
    private static final String NODECLICK = "nodeClick";//节点点击
    private static final String TYPE = "type";//类型
    private static final String LISTBOXAP = "listboxap";
    private static final String RELATIONID = "relationid";//关联id
    private static final String FROMID = "formid";
    private static final String PARENTDNYID = "parentdnyid";
    private static final String ENABLE = "enable";//启用
    private static final String BILLLISTAP = "billlistap";
    private static final String BILLLISTAPS = "billlistap1";
    private static final String DEMANDORG = "demandorg";//需求组织
    private static final String STOCKDEMANDORG = "stockdemandorg";
    private static final String DEFAULTSUPPLY = "defaultsupply";//默认供应
    private static final String TREEVIEWAP = "treeviewap";
    private static final String NODEDETAILS_LAYOUT = "mrp_nodedetails_layout";
    private static final String DEFAULTSUPPLYORG = "defaultsupplyorg";//默认供应组织
    private static final String SHOWNAME = "showname";//显示名称
    private static final String SHOWNUMBER = "shownumber";//显示编码
    private static final String NUM = "num";
    private static final String ALLNODENUM = "allnodenum";
    private static final String NODENUM = "nodenum";//节点编码
    private static final String DEMAND = "demand";//需求
    private static final String SUPPLY = "supply";//供应
    private static final String CLICK = "click";//点击
    private static final String NEXT = "next";//下一步
    private static final String PRE = "pre";//上一步
    private static final String SAVE = "save";//保存按钮
    private static final String STEP0 = "step0";
    private static final String STEP1 = "step1";
    private static final String STEP2 = "step2";
    private int current = 0;//当前步骤初始化为0
    private int selectRow = 1;//选择行
    private int initNum = -1;
    private Boolean isPentry = Boolean.TRUE;//false更新过需求优先级
    private List<Long> saveidList = new ArrayList<>();//保存id列表
    private List<Long> reloadId = new ArrayList<>();//重新加载id
    private boolean isxy = false;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {             //在打开当前页面前---触发事件
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {                        //给界面控件注册监听
        super.registerListener(e);
        this.addClickListeners(CARDENTRYFLEXPANELAP, SAVE, NEXT, PRE, "modelEdit", "submit", "setmodel");
        Listbox box = this.getControl(LISTBOXAP);
        box.addListboxClickListener(this);

        TreeView tree = this.getView().getControl(TREEVIEWAP);
        tree.addTreeNodeClickListener(this);

        TreeView tree1 = this.getView().getControl(TREEVIEWAP);
        tree1.addTreeNodeCheckListener(this);

        BillList billList = this.getControl(BILLLISTAP);
        BillList billLists = this.getControl("billlistap1");

        billList.addHyperClickListener(this);
        billLists.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dynamicObject = getSaveDynamicObject();
        Long dynId = getDynMessage(dynamicObject);
        initStepFrontData(getSetpsMap());
        checkModel(dynamicObject);
        Map<Object, DynamicObject> reloadIdValue = getReloadIdValue();
        initMoldeFrontData(getEditModelData(dynamicObject,"supplymodel",reloadIdValue), getEditModelData(dynamicObject,"demandmodel",reloadIdValue), getEditBomData(dynamicObject));
        initMultiorgsupdem(dynId);
        getMulRow(dynId);
        setStepOneLable(this.selectRow);
        billListqFilter();
        initTreeView(this.selectRow);
        setInitNum(this.initNum);
        initRelationalQfilter();
        setAnchor();
        if (this.isPentry) {
            createPlanPriorityEntry(false, dynamicObject);
        }
        setStepThreeValue(dynamicObject);
        setViewEnable(BillOperationStatus.VIEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue());
    }

    private void setParentPageId() {
        Object viewId = this.getView().getFormShowParameter().getCustomParam("viewId");//获取父页面id
        if (viewId != null) {
            this.getView().getFormShowParameter().setParentPageId(viewId.toString());
        }
    }

    private void setViewEnable(boolean con) {
        if (con) {
            this.getView().setEnable(false, new String[]{"planoutlook", "plantags", "isreserve", "isyield", "islossrate", "isadjust", "isreplace", "iscenterwarehouse", "issafestock", "safestockeffectset",
                    "computemode", "appmode", "outofdate", "scoutofdate", "adjusteffectset", "day", "scday", "allowleadtime", "earlytoler", "allowdelaytime", "delaytoler", "considerbatchstr", "setmodel", "setmodels",
                    "releasemode", "ocpweakreserve", "isautoauditplanbill", "auditordertype", "isautoacollaborativebill", "isautodropplanbill", "droptimerange", "dropordertype", "auditordertype", "senddropfailmsg", "dropbatchcount"});//设置锁定输入框
            int rearentryentity = this.getModel().getEntryRowCount("rearentryentity");
            for (int i = 0; i < rearentryentity; i++) {
                this.getView().setEnable(false, i, new String[]{"adjuststrategy", "resulttype"});
            }
            String treeviewap = this.getPageCache().get(TREEVIEWAP);
            if (treeviewap != null && !treeviewap.isEmpty()) {
                List<TreeNode> list = new ArrayList<>(8);
                TreeView control = this.getControl(TREEVIEWAP);
                List<String> checkedNodeIds = control.getTreeState().getCheckedNodeIds();
                if (checkedNodeIds == null || checkedNodeIds.size() == 0) {
                    String checkIds = this.getPageCache().get("checkIds");
                    if (checkIds != null && !checkIds.isEmpty()) {
                        checkedNodeIds = SerializationUtils.deSerializeFromBase64(checkIds);
                        this.getPageCache().remove("checkIds");
                    }
                }
                TreeNode root = SerializationUtils.deSerializeFromBase64(treeviewap);
                root.setDisabled(true);
                if (checkedNodeIds != null && checkedNodeIds.contains(root.getId())) {
                    list.add(root);
                }
                List<TreeNode> childrens = root.getChildren();
                for (TreeNode treeNode : childrens) {
                    treeNode.setCheckable(treeNode.isCheckable());
                    treeNode.setDisabled(true);
                    if (checkedNodeIds != null && checkedNodeIds.contains(treeNode.getId())) {
                        list.add(treeNode);
                    }
                }
                control.deleteAllNodes();
                control.addNode(root);
                control.checkNodes(list);
            }
            SplitContainer splitc = this.getControl("splitcontainerap");
            splitc.hidePanel(SplitDirection.left, true);
            this.getView().setVisible(false, new String[]{"editbase"});
        }
    }

    public Map<Object, DynamicObject> getReloadIdValue() {
        if (this.reloadId.size() != 0) {
            return BusinessDataServiceHelper.loadFromCache("msplan_resource_dataconf", new QFilter[]{new QFilter("id", "in", this.reloadId)});
        }
        Map<Object, DynamicObject> reloadId = new HashMap<>(8);
        return reloadId;
    }

    public void checkModel(DynamicObject dynamicObject) {
        Object status = dynamicObject.get("status");
        if ("A".equals(status) && this.hasEdit()) {
            loadModelData(dynamicObject);
            reloadRequirePriority(dynamicObject);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("scoutofdate".equals(name)) {
            if (!"2".equals(newValue.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"scday"});
                this.getModel().setValue("scday", null);
                setMus("scday", false);
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"scday"});
                this.setMus("scday", true);
            }
        } else if ("outofdate".equals(name)) {
            if (!"2".equals(newValue.toString())) {
                this.getView().setEnable(false, new String[]{"day"});
                this.getModel().setValue("day", null);
                this.setMus("day", false);
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"day"});
                this.setMus("day", true);
            }
        }
    }

    private void setMus(String sign, boolean b) {
        DecimalEdit control = this.getControl(sign);
        control.setMustInput(b);
    }

    private void reloadRequirePriority(DynamicObject dynamicObject) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("pentryentity");
        if (dynamicObjectCollection.size() == 0) {
            createPlanPriorityEntry(true, dynamicObject);
            writePlanDemandEntity(dynamicObject.get("demandmodel"), dynamicObject);
        } else {
            List<Object> idList = new ArrayList<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject1 : dynamicObjectCollection) {
                DynamicObject value = dynamicObject1.getDynamicObject("pentrytypename");
                if (value != null) {
                    Object pkValue = value.getPkValue();
                    idList.add(pkValue);
                }
            }
            DynamicObjectCollection priorityTypeCol = PlanProgramHelper.getPriorityType(this.getPageCache().get("org"));
            boolean flag = false;
            if (idList.size() == priorityTypeCol.size()) {
                for (int i = 0; i < priorityTypeCol.size(); i++) {
                    if (!((DynamicObject) priorityTypeCol.get(i)).get(ID).equals(idList.get(i))) {
                        flag = true;
                        break;
                    }
                }
            } else {
                flag = true;
            }
            if (flag) {
                isPentry = false;
                createPlanPriorityEntry(true, dynamicObject);
                writePlanDemandEntity(dynamicObject.get("demandmodel"), dynamicObject);
                this.setCloseTipMessage(ResManager.loadKDString("需求优先级映射", "PlanProgramBaseNewPlugin_56", "mpscmm-msplan-formplugin", new Object[0]));
                this.getView().showTipNotification(ResManager.loadKDString("需求优先级映射已重新加载，请重新保存数据。", "PlanProgramBaseNewPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
            }
        }
    }

    private void writePlanDemandEntity(Object newObject, DynamicObject dynamicObject) {
        DynamicObject resRegistConfig = newObject instanceof DynamicObject ? (DynamicObject) newObject : null;
        DynamicObject businessentity = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(resRegistConfig, "businessentity");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("pentryentity");
        for (DynamicObject dynamicObject1 : dynamicObjectCollection) {
            dynamicObject1.set("pentrydemandentity", businessentity);
            dynamicObject1.set("pentrydemandlogo", null);
            dynamicObject1.set("pentrydemandname", null);
            dynamicObject1.set("pentryfruncondition", null);
            dynamicObject1.set("pentryfrunconditiondesc", null);
        }
    }

    private void loadModelData(DynamicObject dynamicObject) {
        DynamicObject demandModel = dynamicObject.getDynamicObject("demandmodel");
        DynamicObject supplyModel = dynamicObject.getDynamicObject("supplymodel");
        if (demandModel == null && supplyModel == null) {
            return;
        }
        DynamicObjectCollection resDataConfigs = getResourceDataConfig(demandModel == null ? 0L : demandModel.getPkValue(), getResDataFilter("entryentity", dynamicObject));
        removeResData(resDataConfigs);
        boolean flag = dealWithResData(resDataConfigs, "entryentity", dynamicObject);
        if (resDataConfigs != null && !resDataConfigs.isEmpty()) {
            batchCreateEntrys("entryentity", "", "entrydemandsrc", "resourceregister", resDataConfigs, dynamicObject);
            flag = true;
        }
        DynamicObjectCollection supResDataConfigs = getResourceDataConfig(supplyModel == null ? 0L : supplyModel.getPkValue(), getResDataFilter("scentryentity", dynamicObject));
        removeResData(supResDataConfigs);
        flag = dealWithResData(supResDataConfigs, "scentryentity", dynamicObject) || flag;
        if (supResDataConfigs != null && !supResDataConfigs.isEmpty()) {
            batchCreateEntrys("scentryentity", "rearentryentity", "entrysupplyres", "resourceregisters", supResDataConfigs, dynamicObject);
            flag = true;
        }
        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("需求参数、供应参数已重新加载模型，请重新保存数据。", "PlanProgramBaseNewPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
            if (current == 2) {
                current = 1;
            }
        }
    }

    private void removeResData(DynamicObjectCollection resDataConfigs) {
        List<String> list = new ArrayList<>(8);
        for (DynamicObject dynamicObject : resDataConfigs) {
            list.add(dynamicObject.getString("srcbill"));
        }
        DynamicObjectCollection dynamicObjects = queryEntity(list);
        list.clear();
        for (DynamicObject dynamicObject : dynamicObjects) {
            list.add(dynamicObject.getString(ID));
        }
        Iterator<DynamicObject> iterator = resDataConfigs.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            if (!list.contains(next.getString("srcbill"))) {
                iterator.remove();
            }
        }
    }

    private DynamicObjectCollection queryEntity(List<String> list) {
        QFilter qFilter = new QFilter(ID, "in", list);
        return QueryServiceHelper.query("bos_entityobject", ID, new QFilter[]{qFilter});
    }

    private void batchCreateEntrys(String entryKey, String rearEntryKey, String fieldKey, String dataFieldKey, DynamicObjectCollection resDataConfigs, DynamicObject dynamicObject) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryKey);
        for (DynamicObject dynamicObject_re : resDataConfigs) {
            DynamicObject dynamicObject1 = dynamicObjectCollection.addNew();
            dynamicObject1.set(ID, dynamicObject_re.get(ID));
            dynamicObject1.set(fieldKey, dynamicObject_re.get("srcbill"));
            dynamicObject1.set(dataFieldKey, dynamicObject_re.get(ID));
            this.reloadId.add(Long.valueOf(dynamicObject_re.getLong(ID)));
        }
        if (StringUtils.isNotBlank(rearEntryKey)) {
            Set<Object> bills = getRearEntryBillEntity(dynamicObject);
            DynamicObjectCollection dynamicObjectCollection_re = dynamicObject.getDynamicObjectCollection(rearEntryKey);
            for (int i = 0; i < resDataConfigs.size(); i++) {
                DynamicObject resDataConfig = (DynamicObject) resDataConfigs.get(i);
                Object srcbill = resDataConfig.get("srcbill");
                if (srcbill != null && PlanProgramHelper.entityObjectIsExist(srcbill) && bills.add(srcbill)) {
                    DynamicObject dynamicObject1 = dynamicObjectCollection_re.addNew();
                    if (!"im_inv_realbalance".equals(srcbill)) {
                        dynamicObject1.set("entryentitytype", srcbill);
                        dynamicObject1.set("resulttype", "0,1,2");
                    } else {
                        dynamicObject1.set("entryentitytype", srcbill);
                        dynamicObject1.set("resulttype", "");
                    }
                }
            }
        }
    }

    private Set<Object> getRearEntryBillEntity(DynamicObject dynamicObject) {
        if (this.hasRearEntryEntity()) {
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("rearentryentity");
            Set<Object> bills = new HashSet<>(entrys.size());
            for (DynamicObject entry : entrys) {
                DynamicObject src = entry.getDynamicObject("entryentitytype");
                if (src != null) {
                    bills.add(src.getPkValue());
                }
            }
            return bills;
        } else {
            return new HashSet<>();
        }
    }

    protected boolean hasRearEntryEntity() {
        boolean has = hasProperty("rearentryentity");
        return has;
    }

    private boolean hasProperty(String prop) {
        IDataModel model = this.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        IDataEntityProperty property = dataEntityType.findProperty(prop);
        return property != null;
    }

    protected boolean dealWithResData(DynamicObjectCollection resDataConfigs, String entryKey, DynamicObject dynamicObject) {
        String fieldKey = "";
        String dataFieldKey = "";
        String billType = "";
        boolean flag = false;
        if (StringUtils.equalsIgnoreCase("entryentity", entryKey)) {
            fieldKey = "entrydemandsrc";
            dataFieldKey = "resourceregister";
        } else {
            fieldKey = "entrysupplyres";
            dataFieldKey = "resourceregisters";
            billType = "entryentitytype";
        }
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : dynamicObjectCollection) {
            Iterator<DynamicObject> iterable = resDataConfigs.iterator();
            while (iterable.hasNext()) {
                DynamicObject data = iterable.next();
                DynamicObject resourceRegister = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, dataFieldKey);
                Long resId = resourceRegister == null ? 0L : resourceRegister.getLong(ID);
                Long newResId = data.getLong(ID);
                if (resId.equals(newResId)) {
                    Object srcbill = data.get("srcbill");
                    if (PlanProgramHelper.entityObjectIsExist(srcbill)) {
                        entry.set(fieldKey, srcbill);
                        if (StringUtils.isNotBlank(billType)) {
                            entry.set(billType, srcbill);
                        }
                        flag = true;
                    }
                    iterable.remove();
                    break;
                }
            }
        }
        return flag;
    }

    private QFilter getResDataFilter(String entryKey, DynamicObject dynamicObject) {
        if (StringUtils.isBlank(entryKey)) {
            return null;
        } else {
            String fieldKey = StringUtils.equalsIgnoreCase("entryentity", entryKey) ? "entrydemandsrc" : "entrysupplyres";
            String dataFieldKey = StringUtils.equalsIgnoreCase("entryentity", entryKey) ? "resourceregister" : "resourceregisters";
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection(entryKey);
            QFilter qFilter = null;
            for (DynamicObject entry : entrys) {
                DynamicObject srcBill = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, fieldKey);
                DynamicObject dataRes = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, dataFieldKey);
                if (srcBill != null && dataRes != null) {
                    QFilter newQFilter = ((new QFilter(ID, "!=", dataRes.getPkValue())).or(new QFilter("billfieldtransfer.srcbill", "!=", srcBill.getPkValue())));
                    if (qFilter == null) {
                        qFilter = newQFilter;
                    } else {
                        qFilter.and(newQFilter);
                    }
                }
            }
            return qFilter;
        }
    }


}
