/*
 * Drives a three-step editor for one saved plan program record, loaded by the id in the form's
 * "message" parameter. Step 0 picks a multi-org supply and demand relation and its demand
 * organizations, step 1 picks demand, supply and BOM resource models with their matching
 * dimensions, and step 2 edits program parameters and the demand priority mapping. Working state
 * sits in base64 page-cache entries such as "step", "row", "treeviewap", "demand", "supply" and
 * "supplyObject", and in the fields current, selectRow and saveidList. afterCreateNewData builds
 * the entries and caches that afterBindData and the event handlers read. Each Save, Next or
 * Previous click reloads the record, copies cached and model values into it and saves it.
 */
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
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AnchorItems;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QCP;
import kd.bos.util.JSONUtils;
import java.util.Collections;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.common.colsAssist.DemandSelectStrategy;
import kd.mpscmm.common.colsAssist.IColsSelectStrategy;
import kd.mpscmm.common.colsAssist.MetaHelper;
import kd.mpscmm.common.enums.ElementTypeEnum;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import java.util.Optional;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import java.io.IOException;
import java.util.Arrays;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.mpscmm.common.multiorgsupdem.OrgNode;

public class PlanProgramBaseNewPlugin extends AbstractFormPlugin implements
        ListboxClickListener,
        TreeNodeClickListener,
        TreeNodeCheckListener,
        HyperLinkClickListener {

    private static final Logger logger = Logger.getLogger(PlanProgramBaseNewPlugin.class);//日志

    /**
     * Keys of controls, fields and cache entries; the methods below mostly write the same strings
     * as inline literals.
     */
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
    /**
     * Index of the active wizard step, 0 to 2. getDynMessage sets it from the record's stored
     * step, and setCurrent and nextStepMap recompute it from the cached step list. It selects the
     * checkStep branch that validates and saves, the panel shown by setStepFlexVis and the button
     * layout in setVisButton.
     */
    private int current = 0;//当前步骤初始化为0
    /**
     * Zero-based muentryentity row of the relation saved on the record. getMulRow sets it, and
     * afterBindData then marks, selects, styles and caches that row under "row".
     */
    private int selectRow = 1;//选择行
    /**
     * Count shown in the node label. A value of -1 makes setInitNum show the full total, but
     * initTreeNode overwrites it with either the total node count or the count of saved nodes
     * before afterCreateNewData passes it on.
     */
    private int initNum = -1;
    /**
     * Starts true. reloadRequirePriority sets it false after rebuilding the priority rows from the
     * organization's current priority types, so afterCreateNewData does not then redraw the stale
     * saved rows over them.
     */
    private Boolean isPentry = Boolean.TRUE;//false更新过需求优先级
    /**
     * Demand-organization ids restored from the record's orgrangid_tag, or reset by
     * setSaveListValue when another relation is chosen. It decides which tree nodes start checked
     * and adds a demandorg.id filter to both bill lists and the relation view; when empty, no
     * organization filter is applied.
     */
    private List<Long> saveidList = new ArrayList<>();//保存id列表
    /**
     * Ids of resource data configs appended as new entry rows by batchCreateEntrys. Those rows
     * hold a bare id in their resource field, so getReloadIdValue loads the configs and
     * getEditModelData looks the rows up in that map.
     */
    private List<Long> reloadId = new ArrayList<>();//重新加载id
    /**
     * Set true by initOrgNode when a saved node position matched a node; initJsonData sends it to
     * the relation view control as isConserve.
     */
    private boolean isxy = false;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {             //在打开当前页面前---触发事件
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {                        //给界面控件注册监听
        super.registerListener(e);
        // Clicks on these keys land in click(), which switches on the control key. The tree gets
        // both a click and a check listener, and both bill lists send hyperlinks to
        // hyperLinkClick.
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
        // Throws when the "message" parameter is missing or names no record, so the form cannot
        // load without one.
        DynamicObject dynamicObject = getSaveDynamicObject();
        // getDynMessage fills saveidList, current and the "org" and "nameAndNumber" cache entries,
        // and returns the saved relation id or 0; every step below reads that state.
        Long dynId = getDynMessage(dynamicObject);
        // The step bar reads current and the cached name and number, so it must follow
        // getDynMessage; getSetpsMap also caches the step list under "step".
        initStepFrontData(getSetpsMap());
        // checkModel may append reloaded rows to the record's demand and supply entries and fills
        // reloadId, so it has to run before the model data below is built.
        checkModel(dynamicObject);
        // Loaded only after checkModel, so the configs it appended can be resolved by id.
        Map<Object, DynamicObject> reloadIdValue = getReloadIdValue();
        // Caches "supply", "demand", "bom" and the matching-dimension ids, and rebuilds
        // rearentryentity from the supply rows; the priority code and setStepThreeValue rely on
        // these caches.
        initMoldeFrontData(getEditModelData(dynamicObject,"supplymodel",reloadIdValue), getEditModelData(dynamicObject,"demandmodel",reloadIdValue), getEditBomData(dynamicObject));
        // Relation rows must exist before getMulRow searches them for the saved relation id.
        initMultiorgsupdem(dynId);
        getMulRow(dynId);
        // From here selectRow is fixed, and the labels, bill list filters, tree and relation view
        // are all built for that row.
        setStepOneLable(this.selectRow);
        billListqFilter();
        // initTreeView reads saveidList to choose the starting check marks, caches the tree under
        // "treeviewap" and sets initNum and "allnodenum", which setInitNum and setViewEnable use
        // next.
        initTreeView(this.selectRow);
        setInitNum(this.initNum);
        initRelationalQfilter();
        setAnchor();
        // Skipped when reloadRequirePriority already rebuilt the priority rows; otherwise the
        // saved rows are drawn, or nothing happens when the record has none.
        if (this.isPentry) {
            createPlanPriorityEntry(false, dynamicObject);
        }
        setStepThreeValue(dynamicObject);
        // Locks the form last, after every control has been filled, when it was opened in view
        // status.
        setViewEnable(BillOperationStatus.VIEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue());
    }

    private void setParentPageId() {
        // Called from beforeClosed; when the opener passed "viewId", it becomes this form's parent
        // page id before closing.
        Object viewId = this.getView().getFormShowParameter().getCustomParam("viewId");//获取父页面id
        if (viewId != null) {
            this.getView().getFormShowParameter().setParentPageId(viewId.toString());
        }
    }

    /**
     * In view status disables every step-3 field and each rearentryentity row, redraws the
     * organization tree with its nodes disabled while keeping check marks, hides the left split
     * panel and hides editbase; with false it does nothing.
     */
    private void setViewEnable(boolean con) {
        if (con) {
            this.getView().setEnable(false, new String[]{"planoutlook", "plantags", "isreserve", "isyield", "islossrate", "isadjust", "isreplace", "iscenterwarehouse", "issafestock", "safestockeffectset",
                    "computemode", "appmode", "outofdate", "scoutofdate", "adjusteffectset", "day", "scday", "allowleadtime", "earlytoler", "allowdelaytime", "delaytoler", "considerbatchstr", "setmodel", "setmodels",
                    "releasemode", "ocpweakreserve", "isautoauditplanbill", "auditordertype", "isautoacollaborativebill", "isautodropplanbill", "droptimerange", "dropordertype", "auditordertype", "senddropfailmsg", "dropbatchcount"});//设置锁定输入框
            int rearentryentity = this.getModel().getEntryRowCount("rearentryentity");
            for (int i = 0; i < rearentryentity; i++) {
                this.getView().setEnable(false, i, new String[]{"adjuststrategy", "resulttype"});
            }
            // Redrawing relies on the tree cached by initTreeView; without that cache the tree is
            // left as it is.
            String treeviewap = this.getPageCache().get(TREEVIEWAP);
            if (treeviewap != null && !treeviewap.isEmpty()) {
                List<TreeNode> list = new ArrayList<>(8);
                TreeView control = this.getControl(TREEVIEWAP);
                List<String> checkedNodeIds = control.getTreeState().getCheckedNodeIds();
                // When the live tree reports no checks, the ids saved under "checkIds" are used
                // once and then removed from the cache.
                if (checkedNodeIds == null || checkedNodeIds.size() == 0) {
                    String checkIds = this.getPageCache().get("checkIds");
                    if (checkIds != null && !checkIds.isEmpty()) {
                        checkedNodeIds = SerializationUtils.deSerializeFromBase64(checkIds);
                        this.getPageCache().remove("checkIds");
                    }
                }
                // A fresh copy of the cached root is disabled and re-added, and checkNodes
                // restores the marks that deleteAllNodes drops; only the root and its direct
                // children are visited here.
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
        // Avoids a query with an empty id list. The returned map is keyed by primary key and read
        // by getEditModelData with Long keys.
        if (this.reloadId.size() != 0) {
            return BusinessDataServiceHelper.loadFromCache("msplan_resource_dataconf", new QFilter[]{new QFilter("id", "in", this.reloadId)});
        }
        return new HashMap<>(8);
    }

    public void checkModel(DynamicObject dynamicObject) {
        // Only draft records (status "A") opened for editing are refreshed: new or changed
        // resource configs are merged into the demand and supply entries, then the priority
        // mapping is checked against the organization's current types.
        Object status = dynamicObject.get("status");
        if ("A".equals(status) && this.hasEdit()) {
            loadModelData(dynamicObject);
            reloadRequirePriority(dynamicObject);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Both lateness fields follow one rule: only mode "2" needs a day count. Any other value
        // disables the day field, clears it and drops its required flag; "2" enables it and makes
        // it required. Example: switching outofdate from "2" to "1" empties day.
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
        // Casts to DecimalEdit, so it suits decimal fields such as day and scday.
        DecimalEdit control = this.getControl(sign);
        control.setMustInput(b);
    }

    private void reloadRequirePriority(DynamicObject dynamicObject) {
        // Compares the saved priority rows with the organization's current priority types position
        // by position. A count difference or any id mismatch rebuilds the rows. Example: saved
        // [10, 11] against types [10, 12] rebuilds, and so does [11, 10] against [10, 11].
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("pentryentity");
        // With no saved rows the mapping is built from scratch without the reload tip, and
        // isPentry stays true.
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
            // The organization id was cached by getDynMessage, which runs before checkModel.
            DynamicObjectCollection priorityTypeCol = PlanProgramHelper.getPriorityType(this.getPageCache().get("org"));
            boolean flag = false;
            if (idList.size() == priorityTypeCol.size()) {
                for (int i = 0; i < priorityTypeCol.size(); i++) {
                    if (!priorityTypeCol.get(i).get(ID).equals(idList.get(i))) {
                        flag = true;
                        break;
                    }
                }
            } else {
                flag = true;
            }
            if (flag) {
                // Tells afterCreateNewData not to redraw the old saved rows over the rebuilt ones.
                isPentry = false;
                createPlanPriorityEntry(true, dynamicObject);
                writePlanDemandEntity(dynamicObject.get("demandmodel"), dynamicObject);
                // Recorded as an unsaved change, so closing the form asks for confirmation even
                // without model edits.
                this.setCloseTipMessage(ResManager.loadKDString("需求优先级映射", "PlanProgramBaseNewPlugin_56", "mpscmm-msplan-formplugin", new Object[0]));
                this.getView().showTipNotification(ResManager.loadKDString("需求优先级映射已重新加载，请重新保存数据。", "PlanProgramBaseNewPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
            }
        }
    }

    private void writePlanDemandEntity(Object newObject, DynamicObject dynamicObject) {
        // Anything other than a DynamicObject counts as no model. Every saved priority row gets
        // the model's business entity and loses its chosen target field, logo and conditions, so
        // choices made against the previous entity are not kept.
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
        // Merges the current resource data configs of the demand and supply models into the
        // record's entryentity and scentryentity rows. Configs identical to a row (same id and
        // source bill) are excluded by the query, configs whose source entity no longer exists are
        // dropped, a config matching a row by id updates that row's source, and the rest are
        // appended as new rows.
        DynamicObject demandModel = dynamicObject.getDynamicObject("demandmodel");
        DynamicObject supplyModel = dynamicObject.getDynamicObject("supplymodel");
        // Nothing is reloaded when neither model is set.
        if (demandModel == null && supplyModel == null) {
            return;
        }
        // A missing model is queried with id 0; getResDataFilter builds the exclusion for rows
        // already present with the same source.
        DynamicObjectCollection resDataConfigs = getResourceDataConfig(demandModel == null ? 0L : demandModel.getPkValue(), getResDataFilter("entryentity", dynamicObject));
        removeResData(resDataConfigs);
        boolean flag = dealWithResData(resDataConfigs, "entryentity", dynamicObject);
        if (resDataConfigs != null && !resDataConfigs.isEmpty()) {
            batchCreateEntrys("entryentity", "", "entrydemandsrc", "resourceregister", resDataConfigs, dynamicObject);
            flag = true;
        }
        DynamicObjectCollection supResDataConfigs = getResourceDataConfig(supplyModel == null ? 0L : supplyModel.getPkValue(), getResDataFilter("scentryentity", dynamicObject));
        removeResData(supResDataConfigs);
        // dealWithResData is the left operand so it still runs when flag is already true; swapping
        // the operands would skip it.
        flag = dealWithResData(supResDataConfigs, "scentryentity", dynamicObject) || flag;
        if (supResDataConfigs != null && !supResDataConfigs.isEmpty()) {
            batchCreateEntrys("scentryentity", "rearentryentity", "entrysupplyres", "resourceregisters", supResDataConfigs, dynamicObject);
            flag = true;
        }
        // Any change asks the user to save again, and a record stored on step 2 is moved back to
        // step 1 so afterBindData shows the model step panel.
        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("需求参数、供应参数已重新加载模型，请重新保存数据。", "PlanProgramBaseNewPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
            if (current == 2) {
                current = 1;
            }
        }
    }

    private void removeResData(DynamicObjectCollection resDataConfigs) {
        // Keeps only configs whose srcbill is the id of an existing bos_entityobject record.
        // Example: configs with sources A and B where only A exists leave just the A config. The
        // list is reused, first for source values, then for the ids that exist.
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
        // Returns only the ids of the listed entity objects that exist.
        QFilter qFilter = new QFilter(ID, "in", list);
        return QueryServiceHelper.query("bos_entityobject", ID, new QFilter[]{qFilter});
    }

    private void batchCreateEntrys(String entryKey, String rearEntryKey, String fieldKey, String dataFieldKey, DynamicObjectCollection resDataConfigs, DynamicObject dynamicObject) {
        // Appends one entry row per config, storing the config id as the row id and in the
        // resource field, and its source bill in the source field. The ids go to reloadId because
        // these rows hold bare ids rather than loaded objects.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryKey);
        for (DynamicObject dynamicObject_re : resDataConfigs) {
            DynamicObject dynamicObject1 = dynamicObjectCollection.addNew();
            dynamicObject1.set(ID, dynamicObject_re.get(ID));
            dynamicObject1.set(fieldKey, dynamicObject_re.get("srcbill"));
            dynamicObject1.set(dataFieldKey, dynamicObject_re.get(ID));
            this.reloadId.add(Long.valueOf(dynamicObject_re.getLong(ID)));
        }
        // Only the supply side passes a rear entry key. A rearentryentity row is added for each
        // config whose source exists and is not listed yet; HashSet.add returns false for repeats.
        // Example: sources X, X and Y with X already present add one row, for Y.
        if (StringUtils.isNotBlank(rearEntryKey)) {
            Set<Object> bills = getRearEntryBillEntity(dynamicObject);
            DynamicObjectCollection dynamicObjectCollection_re = dynamicObject.getDynamicObjectCollection(rearEntryKey);
            for (int i = 0; i < resDataConfigs.size(); i++) {
                DynamicObject resDataConfig = resDataConfigs.get(i);
                Object srcbill = resDataConfig.get("srcbill");
                if (srcbill != null && PlanProgramHelper.entityObjectIsExist(srcbill) && bills.add(srcbill)) {
                    DynamicObject dynamicObject1 = dynamicObjectCollection_re.addNew();
                    // The real-time inventory balance entity gets an empty result type and every
                    // other source gets "0,1,2", the same defaults setRearentryentityValue uses.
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
        // Primary keys of the bill types already in rearentryentity, or an empty set when the form
        // has no such entry.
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
        return hasProperty("rearentryentity");
    }

    private boolean hasProperty(String prop) {
        // True when the form's main entity type declares a property of that name.
        IDataModel model = this.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        IDataEntityProperty property = dataEntityType.findProperty(prop);
        return property != null;
    }

    protected boolean dealWithResData(DynamicObjectCollection resDataConfigs, String entryKey, DynamicObject dynamicObject) {
        // Picks field keys by entry: demand rows use entrydemandsrc and resourceregister, supply
        // rows use entrysupplyres and resourceregisters and also update entryentitytype.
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
        // For each row, the first config with the row's resource id is consumed: if its source
        // entity exists, the row's source is overwritten and the result becomes true. The config
        // is removed either way so batchCreateEntrys does not append it again. Example: a row with
        // resource 100 and source A, and config 100 now pointing at existing B, sets the row's
        // source to B.
        for (DynamicObject entry : dynamicObjectCollection) {
            Iterator<DynamicObject> iterable = resDataConfigs.iterator();
            while (iterable.hasNext()) {
                DynamicObject data = iterable.next();
                DynamicObject resourceRegister = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, dataFieldKey);
                // A row without a resource compares as id 0.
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
        // Excludes configs already present with the same source: each row holding both a source
        // and a resource adds (id != resource OR srcbill != source), joined by AND. Returns null
        // for a blank key or when no row qualifies, and getResourceDataConfig then adds no extra
        // filter.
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






    private void setStepThreeValue(DynamicObject dynamicObject) {
        // Copies the saved step-3 values from the record into the form model.
        getModel().setValue("planoutlook", dynamicObject.get("planoutlook"));
        // Drops tags whose plan tag record no longer exists before they are copied.
        reMoveIsNotExistValue(dynamicObject, true);
        getModel().setValue("plantags", dynamicObject.get("plantags"));
        getModel().setValue("isreserve", dynamicObject.get("isreserve"));
        getModel().setValue("isyield", dynamicObject.get("isyield"));
        getModel().setValue("islossrate", dynamicObject.get("islossrate"));
        getModel().setValue("isadjust", dynamicObject.get("isadjust"));
        getModel().setValue("isreplace", dynamicObject.get("isreplace"));
        getModel().setValue("iscenterwarehouse", dynamicObject.get("iscenterwarehouse"));
        getModel().setValue("issafestock", dynamicObject.get("issafestock"));
        getModel().setValue("releasemode", dynamicObject.get("releasemode"));
        getModel().setValue("ocpweakreserve", dynamicObject.get("ocpweakreserve"));
        getModel().setValue("isautoauditplanbill", dynamicObject.get("isautoauditplanbill"));
        getModel().setValue("auditordertype", dynamicObject.get("auditordertype"));
        getModel().setValue("isautoacollaborativebill", dynamicObject.get("isautoacollaborativebill"));
        getModel().setValue("isautodropplanbill", dynamicObject.get("isautodropplanbill"));
        getModel().setValue("droptimerange", dynamicObject.get("droptimerange"));
        getModel().setValue("dropordertype", dynamicObject.get("dropordertype"));
        getModel().setValue("auditordertype", dynamicObject.get("auditordertype"));
        getModel().setValue("senddropfailmsg", dynamicObject.get("senddropfailmsg"));
        getModel().setValue("dropbatchcount", dynamicObject.get("dropbatchcount"));
        // These fields are copied only when the record holds a non-empty value, so an empty saved
        // value leaves the model's current value in place.
        if (dynamicObject.get("safestockeffectset") != null && !dynamicObject.getString("safestockeffectset").isEmpty())
            getModel().setValue("safestockeffectset", dynamicObject.get("safestockeffectset"));

        if (!(dynamicObject.get("computemode") == null || dynamicObject.getString("computemode").isEmpty()))
            getModel().setValue("computemode", dynamicObject.get("computemode"));

        if (!(dynamicObject.get("appmode") == null || dynamicObject.getString("appmode").isEmpty()))
            getModel().setValue("appmode", dynamicObject.get("appmode"));
        if (!(dynamicObject.get("outofdate") == null || dynamicObject.getString("outofdate").isEmpty())) {
            getModel().setValue("outofdate", dynamicObject.get("outofdate"));
            // Day counts are editable only for lateness mode "2", matching propertyChanged.
            if (!"2".equals(dynamicObject.getString("outofdate"))) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"day"});
            }
        }
        if (!(dynamicObject.get("scoutofdate") == null || dynamicObject.getString("scoutofdate").isEmpty())) {
            getModel().setValue("scoutofdate", dynamicObject.get("scoutofdate"));
            if (!"2".equals(dynamicObject.getString("scoutofdate"))) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"scday"});
            }
        }
        if (dynamicObject.get("adjusteffectset") != null && !dynamicObject.getString("adjusteffectset").isEmpty()) {
            getModel().setValue("adjusteffectset", dynamicObject.get("adjusteffectset"));
        }
        getModel().setValue("day", dynamicObject.get("day"));
        getModel().setValue("scday", dynamicObject.get("scday"));
        getModel().setValue("allowleadtime", dynamicObject.get("allowleadtime"));
        getModel().setValue("earlytoler", dynamicObject.get("earlytoler"));
        getModel().setValue("allowdelaytime", dynamicObject.get("allowdelaytime"));
        getModel().setValue("delaytoler", dynamicObject.get("delaytoler"));
        getModel().setValue("considerbatchstr", dynamicObject.get("considerbatchstr"));
        DynamicObjectCollection rearentryentity_s = dynamicObject.getDynamicObjectCollection("rearentryentity");
        // The model's rearentryentity is replaced only when the record has saved rows; otherwise
        // the rows built from the supply model in getEditModelData stay.
        if (rearentryentity_s != null && rearentryentity_s.size() != 0) {
            DynamicObjectCollection rearentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("rearentryentity");
            rearentryentity.clear();
            for (DynamicObject dynamicObjects : rearentryentity_s) {
                DynamicObject dynamicObject1 = rearentryentity.addNew();
                dynamicObject1.set("entryentitytype", dynamicObjects.get("entryentitytype"));
                dynamicObject1.set("adjuststrategy", dynamicObjects.get("adjuststrategy"));
                dynamicObject1.set("resulttype", dynamicObjects.get("resulttype"));
            }
        }
    }

    private void initRelationalQfilter() {
        // With no saved organizations the relation view uses a 1 = 1 filter that keeps every node
        // of the relation; otherwise only the saved demand organizations.
        if (this.saveidList.size() == 0) {
            initRelationalView(this.selectRow, new QFilter("1", "=", Integer.valueOf(1)), Boolean.valueOf(false));
        } else {
            initRelationalView(this.selectRow, new QFilter("demandorg.id", "in", this.saveidList), Boolean.valueOf(false));
        }
    }

    private void billListqFilter() {
        // Same choice for the two bill lists, where null adds no organization filter.
        if (this.saveidList.size() == 0) {
            setBillListQf(this.selectRow, null);
        } else {
            setBillListQf(this.selectRow, new QFilter("demandorg.id", "in", this.saveidList));
        }
    }

    private void getMulRow(Long dynId) {
        // No saved relation selects the first row.
        if (dynId == null || dynId.longValue() == 0L) {
            this.selectRow = 0;
            return;
        }
        // select the row whose muid matches dynId; keep the current row if none does
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("muentryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            String muid = dynamicObject.getString("muid");
            if (!muid.equals(dynId.toString())) {
                continue;
            }
            // seq is one-based while grid rows are zero-based. Example: the matching muid on the
            // row with seq 3 gives selectRow 2.
            this.selectRow = dynamicObject.getInt("seq") - 1;
            break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Opens on the table panel, matching the first listbox item.
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap4"});
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap2"});
        setVisButton(false, this.current);
        initListBox();
        EntryGrid entryGrid = (EntryGrid) getControl("muentryentity");
        // Radio marks, grid selection, cached "row" and card style must agree, because later
        // row-change checks compare the clicked row with the cached "row".
        setRadiofieldValue(this.selectRow, true);
        entryGrid.selectRows(this.selectRow, true);
        getPageCache().put("row", this.selectRow + "");
        setEntityStyle(this.selectRow, false);
        // Shows the panel of the step chosen in afterCreateNewData.
        setStepFlexVis(this.current);
        setInitEnable();
        setMutex();
        // Clears the changed flag raised by the setValue calls made while loading, so beforeClosed
        // does not report them as edits.
        getModel().setDataChanged(false);
    }

    private void setMutex() {
        // Takes the modify lock on mrp_planprogram for the value passed as isNeedMu; releaseLock
        // and submitOperation release it by the record id.
        if (getView().getFormShowParameter().getCustomParam("isNeedMu") != null) {
            MutexHelper.require("mrp_planprogram", getView().getFormShowParameter().getCustomParam("isNeedMu"), "modify", new StringBuilder());
        }
    }

    private void setInitEnable() {
        // Applies propertyChanged's day-field rule to loaded values without clearing them; an
        // empty mode leaves the field as it is.
        if (getModel().getValue("outofdate") != null && !getModel().getValue("outofdate").toString().isEmpty()) {
            if (!"2".equals(getModel().getValue("outofdate"))) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"day"});
            } else {
                getView().setEnable(Boolean.valueOf(true), new String[]{"day"});
                setMus("day", true);
            }
        }
        if (getModel().getValue("scoutofdate") != null && !getModel().getValue("scoutofdate").toString().isEmpty()) {
            if (!"2".equals(getModel().getValue("scoutofdate"))) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"scday"});
            } else {
                getView().setEnable(Boolean.valueOf(true), new String[]{"scday"});
                setMus("scday", true);
            }
        }
    }

    public Map<String, Object> getEditBomData(DynamicObject dynamicObjects) {
        // Returns null when there is no record or no demand model. Otherwise caches the demand
        // model's matching dimension as "relativetransfer_bom", loads its related resource and
        // caches that resource's view data as "bom". With no related resource, getModelData
        // returns an empty map, which still counts as BOM data in initMoldeFrontData.
        if (dynamicObjects != null) {
            DynamicObject dynamicObject = dynamicObjects.getDynamicObject("demandmodel");
            if (dynamicObject != null) {
                DynamicObject relativeresource = dynamicObject.getDynamicObject("relativeresource");
                DynamicObject relativetransfer = dynamicObject.getDynamicObject("relativetransfer");
                if (relativetransfer != null) {
                    getPageCache().put("relativetransfer_bom", relativetransfer.getString("id"));
                }
                if (relativeresource != null) {
                    relativeresource = BusinessDataServiceHelper.loadSingle(relativeresource.getPkValue(), "mrp_resourceregister_cf");
                }
                Map<String, Object> bomData = getModelData(relativeresource);
                getPageCache().put("bom", SerializationUtils.serializeToBase64(bomData));
                return bomData;
            }
        }
        return null;
    }

    public Map<String, Object> getEditModelData(DynamicObject dynamicObject, String sign, Map<Object, DynamicObject> map) {
        // Builds the view data for one model from the record: title, code, id and target entity
        // name, plus one dataSource item per entry row with display name, checked flag, resource
        // id, source bill and priority. Caches it as "supply" or "demand"; returns null and caches
        // nothing when that model is not set.
        DynamicObject supplymodel = dynamicObject.getDynamicObject(sign);
        DynamicObjectCollection scentryentity = null;
        if ("supplymodel".equals(sign)) {
            scentryentity = dynamicObject.getDynamicObjectCollection("scentryentity");
        } else {
            scentryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Only the demand side records its matching dimension, which initMoldeFrontData turns
            // into isMatchingOne.
            DynamicObject relativetransfer = dynamicObject.getDynamicObject("relativetransfer");
            if (relativetransfer != null) {
                getPageCache().put("relativetransfer", relativetransfer.getString("id"));
            }
        }
        Map<String, Object> data = new HashMap<>(8);
        // Sized for every row; rows skipped below leave null slots that removeNullValue drops.
        Object[] object = new Object[scentryentity.size()];
        if (supplymodel != null) {
            String name = supplymodel.getString("name");
            String number = supplymodel.getString("number");
            DynamicObject businessentity = supplymodel.getDynamicObject("businessentity");
            String busName = null;
            if (businessentity != null) {
                busName = businessentity.getString("name");
            }
            data.put("title", name);
            data.put("code", number);
            data.put("id", supplymodel.getLong("id"));
            data.put("targetEntity", busName);
        }
        if (supplymodel != null && scentryentity != null) {
            StringBuilder stringBuilder = new StringBuilder();
            int i = 0;
            for (DynamicObject dynamicObject_res : scentryentity) {
                stringBuilder.setLength(0);
                Map<String, Object> dataSource = new HashMap<>(8);
                DynamicObject resourceregisters = null;
                DynamicObject entrysupplyres = null;
                boolean check = false;
                String id_pro = "0";
                String srcbill_res = "";

                if ("supplymodel".equals(sign)) {
                    // A loaded resource object also supplies the row's supply priority; a bare id
                    // is resolved through the reload map and keeps priority "0".
                    if (dynamicObject_res.get("resourceregisters") instanceof DynamicObject) {
                        resourceregisters = dynamicObject_res.getDynamicObject("resourceregisters");
                        id_pro = dynamicObject_res.getString("supplypriority");
                    } else {
                        resourceregisters = map.get(Long.valueOf(dynamicObject_res.getLong("resourceregisters")));
                    }

                    if (dynamicObject_res.get("entrysupplyres") instanceof DynamicObject) {
                        entrysupplyres = dynamicObject_res.getDynamicObject("entrysupplyres");
                        srcbill_res = entrysupplyres.getString("id");
                    } else {
                        srcbill_res = dynamicObject_res.getString("entrysupplyres");
                    }
                    check = dynamicObject_res.getBoolean("entryisscmrpoperat");
                } else {
                    if (dynamicObject_res.get("resourceregister") instanceof DynamicObject) {
                        resourceregisters = dynamicObject_res.getDynamicObject("resourceregister");
                    } else {
                        resourceregisters = map.get(Long.valueOf(dynamicObject_res.getLong("resourceregister")));
                    }

                    if (dynamicObject_res.get("entrydemandsrc") instanceof DynamicObject) {
                        entrysupplyres = dynamicObject_res.getDynamicObject("entrydemandsrc");
                        srcbill_res = entrysupplyres.getString("id");
                    } else {
                        srcbill_res = dynamicObject_res.getString("entrydemandsrc");
                    }
                    check = dynamicObject_res.getBoolean("entryismrpoperat");
                }

                // Rows whose resource cannot be resolved are left out of dataSource.
                if (resourceregisters == null) {
                    continue;
                }
                String name_res = resourceregisters.getString("name");
                String number_res = resourceregisters.getString("number");
                String id_res = resourceregisters.getString("id");
                // Display name is number, a space and name. Example: number R01 and name Orders
                // give "R01 Orders".
                stringBuilder.append(number_res).append(' ').append(name_res);
                dataSource.put("name", stringBuilder.toString());
                dataSource.put("checked", check);
                dataSource.put("id", id_res);
                dataSource.put("srcbill", srcbill_res);
                dataSource.put("priority", id_pro);
                object[i] = dataSource;
                i++;
            }
            Object[] objects = removeNullValue(object);
            data.put("dataSource", objects);
            if ("supplymodel".equals(sign)) {
                getPageCache().put("supply", SerializationUtils.serializeToBase64(data));
                // Supply rows also rebuild the model's rearentryentity from their source bills.
                setRearentryentityValue(data.get("dataSource"));
            } else {
                getPageCache().put("demand", SerializationUtils.serializeToBase64(data));
            }
            return data;
        }
        return null;
    }

    private Object[] removeNullValue(Object[] object) {
        // Keeps order while dropping nulls. Example: [a, null, b] becomes [a, b].
        List<Object> objects = new ArrayList<>(object.length);
        for (Object ob : object) {
            if (ob != null) {
                objects.add(ob);
            }
        }
        return objects.toArray();
    }

    private void setlableStyle(boolean isEdit, String sign) {
        // Sets the font colour metadata "fc": dark when editable, grey when not.
        if (isEdit) {
            HashMap<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("fc", "#212121");
            getView().updateControlMetadata(sign, fieldMap);
        } else {
            HashMap<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("fc", "#B2B2B2");
            getView().updateControlMetadata(sign, fieldMap);
        }
    }

    private void setEntityStyle(int row, boolean isper) {
        // Calls the entry's client method setCustomProperties with the row index and a map of
        // control styles. A selected row gets a white card background and blue name and number
        // text; an unselected row gets black text and an empty card style.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Object[] objects = new Object[2];
        Map<String, Map<String, String>> mapEntry = new HashMap<>();
        Map<String, String> map = new HashMap<>(8);
        Map<String, String> map1 = new HashMap<>(8);
        objects[0] = Integer.valueOf(row);
        if (!isper) {
            map1.put("bc", "White");
            map.put("fc", "#5582F3");
            mapEntry.put("cardentryflexpanelap", map1);
            mapEntry.put("muname", map);
            mapEntry.put("munumber", map);
            objects[1] = mapEntry;
        } else {
            map.put("fc", "Black");
            mapEntry.put("cardentryflexpanelap", map1);
            mapEntry.put("muentryentity", map);
            objects[1] = mapEntry;
        }
        proxy.invokeControlMethod("muentryentity", "setCustomProperties", objects);
    }

    public void initMoldeFrontData(Map<String, Object> supplyData, Map<String, Object> demandData, Map<String, Object> modelData) {
        // Sends the three model maps to the model control with action "init"; nothing happens when
        // the control is absent.
        CustomControl control = (CustomControl) getView().getControl("customcontrolap3");
        if (control == null) {
            return;
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("action", "init");
        paramsMap.put("isEnglish", Boolean.valueOf(false));
        if ("en-US".equals(Lang.get().getLangTag())) {
            paramsMap.put("isEnglish", Boolean.valueOf(true));
        }
        // isMatchingOne follows whether a matching dimension id is cached. isMatchingTwo is true
        // whenever BOM data was passed, even an empty map, and is decided before nulls are
        // replaced below.
        paramsMap.put("isMatchingOne", Boolean.FALSE);
        if (getPageCache().get("relativetransfer") != null) {
            paramsMap.put("isMatchingOne", Boolean.TRUE);
        }
        paramsMap.put("isMatchingTwo", Boolean.FALSE);
        if (supplyData == null) {
            supplyData = new HashMap<>(8);
        }
        if (demandData == null) {
            demandData = new HashMap<>(8);
        }
        if (modelData == null) {
            modelData = new HashMap<>(8);
        } else {
            paramsMap.put("isMatchingTwo", Boolean.TRUE);
        }
        paramsMap.put("isSubmit", Boolean.FALSE);
        // isSubmit puts the control in read-only mode when the form is not editable.
        if (!hasEdit()) {
            paramsMap.put("isSubmit", Boolean.TRUE);
        }
        paramsMap.put("supplyModel", supplyData);
        paramsMap.put("demandModel", demandData);
        paramsMap.put("BOMModel", modelData);
        control.setData(paramsMap);
    }

    private void initCatchFrontData() {
        // After a matching dimension is chosen, tells the model control both matching flags are
        // set, without resending model data.
        CustomControl control = (CustomControl) getView().getControl("customcontrolap3");
        if (control == null) {
            return;
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("action", "changeMatching");
        paramsMap.put("isMatchingTwo", Boolean.TRUE);
        paramsMap.put("isMatchingOne", Boolean.TRUE);
        control.setData(paramsMap);
    }


    private void createPlanPriorityEntry(boolean isEdit, DynamicObject dynamicObject) {
        // Two sources for the priority rows: with isEdit false or no organization cached, the
        // record's saved rows are redrawn, and nothing happens when it has none; otherwise rows
        // are built from the organization's priority types. Either way the rows are cached as
        // "supplyObject" and sent to the priority control.
        if (getPageCache().get("org") == null || (!isEdit)) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("pentryentity");
            if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
                return;
            }
            Object[] supplyObject = getEditSupplyObject(dynamicObjectCollection);
            initSupplyData(supplyObject);
        } else {
            String orgid = getPageCache().get("org");
            DynamicObjectCollection priorityTypeCol = PlanProgramHelper.getPriorityType(orgid);
            if (priorityTypeCol == null || priorityTypeCol.isEmpty()) {
                priorityTypeCol = new DynamicObjectCollection();
            }
            // The demand model's business entity is looked up from the cached demand map for the
            // new rows.
            String demand = getPageCache().get("demand");
            Object primaryKeyValue = null;
            if (demand != null) {
                Map<String, Object> object = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(demand);
                primaryKeyValue = object.get("id");
            }
            DynamicObject resRegistConfig = null;
            if (primaryKeyValue != null) {
                resRegistConfig = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "mrp_resourceregister_cf");
            }
            DynamicObject businessentity = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(resRegistConfig, "businessentity");
            Object[] supplyObject = getSupplyObject(priorityTypeCol, businessentity);
            initSupplyData(supplyObject);
        }
    }


    private Object[] getEditSupplyObject(DynamicObjectCollection priorityTypeCol) {
        // Turns saved priority rows into control row maps. Each label is the element name followed
        // by its type in parentheses, chosen from the element type: quantity, date, otherwise
        // entity. demandid is the saved demand entity, or the cached demand model's business
        // entity when the row has none.
        Object[] objects = new Object[priorityTypeCol.size()];
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        DynamicObject entitySign = getEntitySign("demand");
        String type = "";
        for (DynamicObject priorityType : priorityTypeCol) {
            stringBuilder.setLength(0);
            Map<String, Object> map = new HashMap<>(8);
            type = "";
            String elementtype = priorityType.getString("pentryelementtype");
            if (ElementTypeEnum.QTY.getValue().equals(elementtype)) {
                type = ResManager.loadKDString("\u6570\u503c", "PlanProgramBaseNewPlugin_2", "mpscmm-msplan-formplugin", new Object[0]);
            } else if (ElementTypeEnum.DATE.getValue().equals(elementtype)) {
                type = ResManager.loadKDString("\u65e5\u671f", "PlanProgramBaseNewPlugin_3", "mpscmm-msplan-formplugin", new Object[0]);
            } else {
                type = ResManager.loadKDString("\u5b9e\u4f53", "PlanProgramBaseNewPlugin_4", "mpscmm-msplan-formplugin", new Object[0]);
            }
            DynamicObject dynamicObject = priorityType.getDynamicObject("pentrytypename");
            // Rows without a priority type are skipped; i only advances on kept rows, so each
            // map's "row" equals its array index and unused slots stay null at the end. Example:
            // three rows where the second lacks a type give [r0, r2 as row 1, null].
            if (dynamicObject == null) {
                continue;
            }
            stringBuilder.append(priorityType.getString("pentryelementname")).append('(').append(type).append(')');
            map.put("id", dynamicObject.getString("id"));
            DynamicObject dynamicObject_pen = priorityType.getDynamicObject("pentrydemandentity");
            Object pkid = null;
            if (dynamicObject_pen == null) {
                if (entitySign != null) {
                    pkid = entitySign.getPkValue();
                }
            } else {
                pkid = dynamicObject_pen.getPkValue();
            }
            map.put("priority", stringBuilder.toString());
            map.put("demandid", pkid);
            map.put("pentryelementtype", priorityType.getString("pentryelementtype"));
            map.put("pentryelementname", priorityType.getString("pentryelementname"));
            map.put("pentrydemandlogo", priorityType.getString("pentrydemandlogo"));
            map.put("demand", priorityType.get("pentrydemandname"));
            map.put("row", Integer.valueOf(i));
            objects[i] = map;
            i++;
        }
        // closedCallBack and savePentryentity read this cached array.
        getPageCache().put("supplyObject", SerializationUtils.serializeToBase64(objects));
        return objects;
    }

    private DynamicObject getEntitySign(String sign) {
        // Reads the cached model map under sign ("demand" or "supply"), loads that resource
        // register by its id and returns its business entity; null when nothing is cached or the
        // map has no id. Each call loads the register again.
        String demand = getPageCache().get(sign);
        if (demand != null && !demand.isEmpty()) {
            Map<String, Object> o = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(demand);
            Object primaryKeyValue = o.get("id");
            if (primaryKeyValue != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "mrp_resourceregister_cf");
                return DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dynamicObject, "businessentity");
            }
        }
        return null;
    }

    private void initSupplyData(Object[] supplyObject) {
        // Sends the priority rows to the priority control with action "init"; isSubmit is false
        // here whatever the form's state.
        CustomControl control = (CustomControl) getView().getControl("customcontrolap2");
        if (control == null) {
            return;
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("action", "init");
        paramsMap.put("isEnglish", Boolean.valueOf(false));
        if ("en-US".equals(Lang.get().getLangTag())) {
            paramsMap.put("isEnglish", Boolean.valueOf(true));
        }
        paramsMap.put("rowData", supplyObject);
        paramsMap.put("isSubmit", Boolean.FALSE);
        control.setData(paramsMap);
    }





    /**
     * 构建优先级要素的供给对象，并写入页面缓存
     *
     * @param priorityTypeCol 优先级要素集合
     * @param businessentity  业务实体
     */
    private Object[] getSupplyObject(DynamicObjectCollection priorityTypeCol, DynamicObject businessentity) {
        // One map per priority type, holding the type id, element name, element type and a label
        // such as name(type).
        Object[] objects = new Object[priorityTypeCol.size()];
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        for (DynamicObject priorityType : priorityTypeCol) {
            stringBuilder.setLength(0);
            Map<String, Object> map = new HashMap<>(8);
            String type = "";
            String elementtype = priorityType.getString("elementtype");
            // 0：数值 1：日期 其他：实体
            if (ElementTypeEnum.QTY.getValue().equals(elementtype)) {
                type = ResManager.loadKDString("数值", "PlanProgramBaseNewPlugin_2", "mpscmm-msplan-formplugin");
            } else if (ElementTypeEnum.DATE.getValue().equals(elementtype)) {
                type = ResManager.loadKDString("日期", "PlanProgramBaseNewPlugin_3", "mpscmm-msplan-formplugin");
            } else {
                type = ResManager.loadKDString("实体", "PlanProgramBaseNewPlugin_4", "mpscmm-msplan-formplugin");
            }
            // demandid is taken from the cached demand model only when no businessentity argument
            // was given; otherwise it stays null, and savePentryentity fills a null demandid from
            // the cached demand model at save time.
            Object objectId = null;
            DynamicObject entitySign = getEntitySign("demand");
            if (businessentity == null && entitySign != null) {
                objectId = entitySign.getPkValue();
            }

            stringBuilder.append(priorityType.get("elementname")).append('(').append(type).append(')');
            map.put("id", priorityType.getString("id"));
            map.put("pentryelementname", priorityType.get("elementname"));
            map.put("pentryelementtype", priorityType.getString("elementtype"));
            map.put("priority", stringBuilder.toString());
            map.put("demandid", objectId);
            // row is the array index; the target-field callback uses it to find and update this
            // map.
            map.put("row", i);
            objects[i] = map;
            i++;
        }
        this.getPageCache().put("supplyObject", SerializationUtils.serializeToBase64(objects));
        return objects;
    }

    /**
     * 获取资源库的资源数据配置表
     *
     * @param resRegistId 资源库标识
     * @return
     */
    private DynamicObjectCollection getResourceDataConfig(Object resRegistId, QFilter qFilter) {
        // Enabled configs of one resource register (cgnumber), optionally narrowed by an extra
        // filter. The source bill is selected under the alias srcbill, the name every caller
        // reads.
        QFilter qFilterId = new QFilter("cgnumber", "=", resRegistId);
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        String selectProPerty = "id,billfieldtransfer.id,billfieldtransfer.srcbill srcbill,name,number";
        QFilter[] qFilters;
        if (qFilter == null) {
            qFilters = new QFilter[]{qFilterId,qFilterEnable};
        } else {
            qFilters = new QFilter[]{qFilterId,qFilterEnable,qFilter};
        }

        return QueryServiceHelper
                .query("mrp_resource_dataconfig",
                        selectProPerty,
                        qFilters);

    }


    private void setVisButton(boolean isSet, int current) {
        // Step 0 hides Previous and Submit, step 1 shows all but Submit, step 2 hides Next and
        // shows Submit. isSet, used when the step bar previews a step other than the current one,
        // and view status both disable the shown buttons.
        if (current == 0) {
            getView().setVisible(false, "pre", "submit");
            getView().setVisible(true, "next", "save");
            getView().setEnable(true, "next", "save");
            if (isSet){
                getView().setEnable(false, "next", "save");
            }
            if(BillOperationStatus.VIEW.getValue()==this.getView().getFormShowParameter().getStatus().getValue()){
                getView().setEnable(false, "next", "save");
            }
        } else if (current == 1) {
            getView().setVisible(true, "pre", "save", "next", "step1");
            getView().setVisible(false, "submit");
            getView().setEnable(true, "pre", "save", "next", "step1");
            if (isSet){
                getView().setEnable(false, "pre", "save", "next", "step1");
            }
            if(BillOperationStatus.VIEW.getValue()==this.getView().getFormShowParameter().getStatus().getValue()){
                getView().setEnable(false, "pre", "save", "next", "step1");
            }


        } else if (current == 2) {
            getView().setVisible(false, "next");
            getView().setVisible(true, "submit", "pre", "save");
            getView().setEnable(true, "submit", "pre", "save");
            if (isSet){
                getView().setEnable(false, "submit", "pre", "save");
            }
            if(BillOperationStatus.VIEW.getValue()==this.getView().getFormShowParameter().getStatus().getValue()){
                getView().setEnable(false, "submit", "pre", "save");
            }
        }
    }

    /**
     * 设置节点数量标签，num 为 -1 时取全部节点数
     *
     * @param num
     */
    private void setInitNum(int num) {
        // Shows "(shown/total)". Example: allnodenum 7 with num -1 gives (7/7), with num 3 gives
        // (3/7). A missing total counts as 0.
        Label label_num = this.getControl("num");
        String nodenum = this.getPageCache().get("allnodenum");
        if (nodenum == null) {
            nodenum = "0";
        }
        int nodeNum_now = 0;
        if (num == -1) {
            nodeNum_now = Integer.parseInt(nodenum);
        } else {
            nodeNum_now = num;
        }
        StringBuilder stringBuilder = new StringBuilder("(");
        stringBuilder.append(nodeNum_now).append("/").append(nodenum).append(")");
        label_num.setText(stringBuilder.toString());
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // Toggles between the table panel and the relation view panel; switching to the relation
        // view redraws it from the checked tree nodes, read-only while the "edit" flag is set.
        String itemId = listboxEvent.getItemId();
        if ("formid".equals(itemId)) {
            getView().setVisible(Boolean.FALSE, "flexpanelap4");
            getView().setVisible(Boolean.TRUE, "flexpanelap2");
        } else if ("relationid".equals(itemId)) {
            getView().setVisible(Boolean.FALSE, "flexpanelap2");
            getView().setVisible(Boolean.TRUE, "flexpanelap4");
            boolean isSubmit = false;
            if (this.getPageCache().get("edit") != null) {
                isSubmit = true;
            }
            this.picInit(isSubmit);
        }
    }

    public void picInit(boolean isSubmit) {
        // Filters the relation view to the checked tree node ids, parsed as longs; these may
        // include the root "-1" and the generated ids of supply nodes.
        TreeView treeView = this.getControl("treeviewap");
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        List<Long> checkedNodeId = checkedNodeIds.stream()
                .map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toList());

        EntryGrid control = this.getControl("muentryentity");
        int[] selectRows = control.getSelectRows();
        // Does nothing when no relation row is selected.
        if(selectRows.length==0){
            return;
        }
        int row = selectRows[0];
        QFilter qFilter = new QFilter("demandorg", "in", checkedNodeId);
        this.initRelationalView(row, qFilter, isSubmit);
    }


    /**
     * 初始化列表
     */
    private void initListBox() {
        // Two views, "formid" for the table panel and "relationid" for the relation view, the item
        // ids listboxClick switches on.
        Listbox listboxap = this.getControl("listboxap");
        List<ListboxItem> items = new ArrayList<>(8);
        ListboxItem listboxItem = new ListboxItem("formid",ResManager.loadKDString("表格视图", "PlanProgramBaseNewPlugin_5", "mpscmm-msplan-formplugin"));
        ListboxItem listboxItem1 = new ListboxItem("relationid",ResManager.loadKDString("关系视图", "PlanProgramBaseNewPlugin_6", "mpscmm-msplan-formplugin"));
        items.add(listboxItem);
        items.add(listboxItem1);
        listboxap.addItems(items);
    }

    /**
     * 供给、库存单据列表过滤条件
     *
     * @param sign
     * @param qFilter
     * @param row
     */
    private void setBillListFilter(String sign, QFilter qFilter, int row) {
        // Filters a node-detail bill list by the given filter, the row's relation (parentdnyid),
        // enabled rows and a non-zero organization: stockdemandorg for billlistap1, demandorg for
        // billlistap. They are set as data permission filters, then the selection is cleared and
        // the list refreshed.
        List<QFilter> qFlist = new ArrayList<>(8);
        BillList billList = this.getControl(sign);
        qFlist.add(qFilter);
        String muid = this.getParentId(row);
        QFilter qFilter_p = new QFilter("parentdnyid", "=", muid);
        qFlist.add(qFilter_p);
        qFlist.add(new QFilter("enable", "=", "1"));
        if ("billlistap1".equals(sign)) {
            qFlist.add(new QFilter("stockdemandorg", "!=", 0));
        } else {
            qFlist.add(new QFilter("demandorg", "!=", 0));
        }
        billList.setDataPermQFilters(qFlist);
        billList.setClearSelection(true);
        billList.refresh();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Both registered sources are bill lists, so the event is a bill list hyperlink event. The
        // demand org number link opens the node detail titled for the supply network; any other
        // link opens it titled for the stock supply strategy.
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) e).getCurrentRow();
        String fieldName = e.getFieldName();
        if (currentRow != null) {
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            if ("demandorg_number".equals(fieldName)) {
                this.openNodeDetailPage(primaryKeyValue, "supplyorg");
            } else {
                this.openNodeDetailPage(primaryKeyValue, "stocksupply");
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Dispatch by control key: the relation card, Save, Next, Previous or Set model, and
        // Submit.
        String key = ((Control) evt.getSource()).getKey();
        if ("cardentryflexpanelap".equals(key)) {
            this.clickMul();
        } else if ("save".equals(key)) {
            // nextStepMap(false) re-marks the process step without moving it and sets current to
            // it, so Save validates and saves the step on screen.
            List<Map<String, String>> steps = this.nextStepMap(false);
            this.checkStep(false, null, false);
            this.initStepFrontData(steps);
            // Once saved, changes should not trigger the close prompt, and removeEdit ends any
            // step-bar preview and re-enables fields.
            this.getPageCache().remove("closetipMessage");
            this.getPageCache().remove("isMove");
            this.getModel().setDataChanged(false);
            removeEdit();
        } else if ("next".equals(key)) {
            // current is recomputed from the cached step list first, so validation applies to the
            // step shown.
            this.setCurrent();
            boolean isSave = this.checkStep(true, null, false);
            // Only a successful save advances. Example: from step 1 the record is saved with step
            // "2" and the list becomes finish, finish, process.
            if (isSave) {
                List<Map<String, String>> steps = this.nextStepMap(true);
                this.setStepFlexVis(current);
                this.initStepFrontData(steps);
                this.setVisButton(false, current);
                this.getModel().setDataChanged(false);
                this.getPageCache().remove("closetipMessage");
                this.getPageCache().remove("isMove");
                removeEdit();
            }
        } else if ("pre".equals(key) || "setmodel".equals(key)) {
            this.setCurrent();
            // Going back saves with isPre set, which stores step current - 1. On step 1 the model
            // presence checks are skipped because isNext is false; on step 2 isTip suppresses the
            // success and day messages.
            this.checkStep(false, "pre", true);
            List<Map<String, String>> steps = this.perStepMap();
            this.setStepFlexVis(current);
            // Back on step 0 the relation view is redrawn from the checked tree nodes.
            if (current == 0) {
                this.picInit(false);
            }
            this.initStepFrontData(steps);
            this.setVisButton(false, current);
            this.getModel().setDataChanged(false);
            this.getPageCache().remove("closetipMessage");
            removeEdit();
        } else if ("submit".equals(key)) {
            this.setCurrent();
            // checkStepThree called checkDay with isTip true, so on failure the day tip is shown
            // by calling it again without suppression.
            if (this.checkStep(false, null, true)) {
                this.submitOperation(true);
            } else {
                this.checkDay(new ArrayList<>(1), false);
            }


        }
    }

    private void clickMul() {
        // In read-only mode the grid selection is put back on the cached row and nothing else
        // changes.
        EntryGrid control = this.getControl("muentryentity");
        int[] selectRows = control.getSelectRows();
        if (!this.hasEdit()) {
            String befRow = this.getPageCache().get("row");
            control.selectRows(Integer.parseInt(befRow));
            return;
        }

        // Clicking the row that is already active does nothing.
        int row = selectRows[0];
        //判断点中的行是否与上次行一样
        if (!this.isNodeChange(row)) {
            return;
        }
        // Marks the relation as changed for the close prompt.
        setCloseTipMessage(ResManager.loadKDString("多组织供需关系", "PlanProgramBaseNewPlugin_7", "mpscmm-msplan-formplugin"));
        DynamicObject saveDynamicObject = getSaveDynamicObject();
        //组织范围和关系视图修改时，则提示是否切换
        if (this.isOrgChange(saveDynamicObject) || this.isOrgNodeMove()) {
            // When switching would discard a changed organization range or moved relation view
            // nodes, the target row is cached as "row_now" and the decision goes to
            // confirmCallBack under "click"; the message names whichever of the two changed.
            this.getPageCache().put("row_now", row + "");
            String strs = "";
            if (this.isOrgChange(saveDynamicObject) && this.isOrgNodeMove()) {
                strs = ResManager.loadKDString("切换将重置组织运算范围和关系视图节点位置，确定要切换吗？", "PlanProgramBaseNewPlugin_8", "mpscmm-msplan-formplugin");
            } else if (this.isOrgChange(saveDynamicObject)) {
                strs = ResManager.loadKDString("切换将重置组织运算范围，确定要切换吗？", "PlanProgramBaseNewPlugin_43", "mpscmm-msplan-formplugin");
            } else if (this.isOrgNodeMove()) {
                strs = ResManager.loadKDString("切换将重置关系视图节点位置，确定要切换吗？", "PlanProgramBaseNewPlugin_44", "mpscmm-msplan-formplugin");
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("click", this);
            this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            this.clickNoChange(row, saveDynamicObject, control);
        }
    }

    private void clickNoChange(int row, DynamicObject saveDynamicObject, EntryGrid control) {
        // Moves the radio mark, card style, cached "row" and grid selection from the old row to
        // the new one, then rebuilds the labels, bill lists, relation view and tree for the new
        // relation.
        String befRow = this.getPageCache().get("row");
        this.setRadiofieldValue(Integer.parseInt(befRow), false);
        this.setClickEntiryStyle(row);
        this.getPageCache().put("row", row + "");
        this.setRadiofieldValue(row, true);
        control.selectRows(row);
        this.setStepOneLable(row);
        // saveidList comes from the record only when the record's relation is the new row's;
        // otherwise it is empty and the lists, relation view and tree show every organization.
        this.setSaveListValue(saveDynamicObject);
        if(saveidList.size()==0){
            this.setBillListQf(row, null);
            this.initRelationalView(row, new QFilter("1", "=", 1), false);
        }else{
            this.setBillListQf(row, new QFilter("demandorg.id", "in", saveidList));
            this.initRelationalView(row, new QFilter("demandorg.id", "in", saveidList), false);
        }
        this.initTreeView(row);//设置树
        // After the tree is rebuilt the label shows the full node total.
        setInitNum(-1);
    }

    private void setSaveListValue(DynamicObject saveDynamicObject) {
        // With a record, saveidList is reset and filled from orgrangid_tag only if the record's
        // relation id equals the selected row's muid. Example: record relation 55 while the row
        // with muid 60 is selected leaves the list empty.
        if(saveDynamicObject!=null){
            Long selectMulId = this.getSelectMulId();
            String orgrangid = saveDynamicObject.getString("orgrangid_tag");
            DynamicObject mul = saveDynamicObject.getDynamicObject("mul");
            this.saveidList = new ArrayList<>();
            if(mul!=null&&mul.getString("id").equals(String.valueOf(selectMulId))&&orgrangid!=null&&!orgrangid.isEmpty()){
                List<Long> idList = (List<Long>) SerializationUtils.deSerializeFromBase64(orgrangid);
                this.saveidList = idList;
            }
        }
    }

    public void setCloseTipMessage(String message) {
        // Adds a label to the cached set of unsaved-change labels; being a set, adding the same
        // label twice keeps one entry. beforeClosed lists these labels in its prompt.
        String closetipMessage = this.getPageCache().get("closetipMessage");
        Set<String> list = new HashSet<>(8);
        if (closetipMessage == null) {
            list.add(message);
        } else {
            list = (Set<String>) SerializationUtils.deSerializeFromBase64(closetipMessage);
            list.add(message);
        }
        this.getPageCache().put("closetipMessage", SerializationUtils.serializeToBase64(list));
    }

    public void submitOperation(boolean isEdit) {
        // Runs the submit operation with variable isnew = 1 on a freshly loaded record.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isnew", "1");
        DynamicObject saveDynamicObject1 = getSaveDynamicObject();
        // The modify lock is released before the operation runs, whatever its outcome.
        MutexHelper.release("mrp_planprogram", "modify", saveDynamicObject1.getString("id"));
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "mrp_planprogram", new DynamicObject[]{saveDynamicObject1}, option);
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "PlanProgramBaseNewPlugin_10", "mpscmm-msplan-formplugin"));
            if (isEdit) {
                // Loaded again rather than reusing the submitted copy, so step "-2" is written
                // over the stored state the operation left; initJsonData checks for step -2.
                DynamicObject saveDynamicObject = getSaveDynamicObject();
                saveDynamicObject.set("step", "-2");
                SaveServiceHelper.save(new DynamicObject[]{saveDynamicObject});
                StringBuilder stringBuilder = new StringBuilder(saveDynamicObject.get("id").toString());
                stringBuilder.append(":").append("submit");
                // The parent receives "id:submit", for example "1001:submit".
                this.getView().returnDataToParent(stringBuilder.toString());
                this.getModel().setDataChanged(false);
                this.getPageCache().remove("closetipMessage");
                this.getView().close();
            }
        } else {
            List<String> errorMessage = new ArrayList<>(8);
            StringBuilder stringBuilder = new StringBuilder();
            if (operationResult.getValidateResult() != null && operationResult.getValidateResult().getValidateErrors() != null) {
                List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
                for (ValidateResult validateResult : validateErrors) {
                    List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        // Messages of the form "prefix:detail" whose prefix names the demand
                        // priority mapping are kept only when the detail names the field key, with
                        // that label replaced by the demand model target field label; others under
                        // that prefix are dropped. Messages without a colon are kept unchanged.
                        String message = operateErrorInfo.getMessage();
                        if (message.contains(":")) {
                            String[] split = message.split(":");
                            if (split.length > 1) {
                                if (split[0].contains(ResManager.loadKDString("“需求优先级映射”","PlanProgramBaseNewPlugin_46", "mpscmm-msplan-formplugin"))) {
                                    if (split[1].contains(ResManager.loadKDString("“字段标识”","PlanProgramBaseNewPlugin_47", "mpscmm-msplan-formplugin"))) {
                                        String replace = message.replace(ResManager.loadKDString("“字段标识”","PlanProgramBaseNewPlugin_47", "mpscmm-msplan-formplugin"), ResManager.loadKDString("“需求模型-目标实体字段”", "PlanProgramBaseNewPlugin_48", "mpscmm-msplan-formplugin"));
                                        errorMessage.add(replace);
                                    }
                                    continue;
                                }
                                errorMessage.add(operateErrorInfo.getMessage());
                            }
                        } else {
                            errorMessage.add(operateErrorInfo.getMessage());
                        }
                    }
                }
            }


            // No message is shown when every error was filtered out.
            if (errorMessage.size() != 0) {
                for (String s : errorMessage) {
                    stringBuilder.append(s).append("\n");
                }
                this.getView().showMessage(ResManager.loadKDString("提交失败。", "PlanProgramBaseNewPlugin_11", "mpscmm-msplan-formplugin"), stringBuilder.toString(), MessageTypes.Default);
            }
        }
    }

    public void removeEdit() {
        // Leaves step-bar preview mode: the "edit" flag is cleared and fields are re-enabled.
        this.getPageCache().remove("edit");
        this.setEnableFiled(true);
    }
    public boolean hasEdit(){
        // Editable means no step-bar preview flag and not opened in view status.
        if(this.getPageCache().get("edit")==null&&BillOperationStatus.VIEW.getValue()!=this.getView().getFormShowParameter().getStatus().getValue()){
            return true;
        }else{
            return false;
        }
    }

    private boolean checkStep(boolean isNext, String isPre, boolean isTip) {
        // Validates and saves the step in current; any other value returns false without saving.
        boolean isSave = false;
        if (current == 0) {
            isSave = this.checkStepOne(isNext);
        } else if (current == 1) {
            isSave = this.checkAndSaveStepTwo(isNext, isPre);
        } else if (current == 2) {
            isSave = this.checkStepThree(isPre, isTip);
        }
        return isSave;
    }

    /**
     * 步骤三检查与保存
     *
     * @param isPre  非空时为上一步
     * @param isTip  是否提示
     * @return
     */
    private Boolean checkStepThree(String isPre, boolean isTip) {
        // Collects the day error, prunes deleted plan tags and copies the model into the record
        // before deciding, but saves only when no error was collected.
        try {
            DynamicObject dyn = this.getSaveDynamicObject();
            List<String> errorMessage = new ArrayList<>(8);
            this.checkDay(errorMessage, isTip); //校验天数
            this.reMoveIsNotExistValue(dyn, false);
            this.saveStepThreeValue(dyn);
            if (errorMessage.size() != 0) {
                return false;
            }
            // Going back stores the previous step; otherwise the stored step is kept.
            if (isPre != null) {
                dyn.set("step", current - 1 + "");
            }
            this.otherMessage(dyn);
            SaveServiceHelper.save(new DynamicObject[]{dyn});
            if (!isTip) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","PlanProgramBaseNewPlugin_13", "mpscmm-msplan-formplugin"));
            }
            return true;
        } catch (Exception ex) {
            logger.error("checkStepTwo" + ex);
            throw new KDBizException(ex.getMessage());
        }
    }





  public void reMoveIsNotExistValue(DynamicObject dyn, boolean isLoad) {
    // Takes the tags from the record when loading and from the model otherwise, keeps those whose
    // id still exists in mpdm_plantag and writes the result to the model. Example: tags 1, 2 and 3
    // with tag 2 deleted leave 1 and 3.
    MulBasedataDynamicObjectCollection plantags = null;
    if (isLoad) {
      plantags = (MulBasedataDynamicObjectCollection)dyn.get("plantags");
    } else {
      plantags = (MulBasedataDynamicObjectCollection)this.getModel().getValue("plantags");
    }
    List<Long> list = new ArrayList<>(plantags.size());
    for (DynamicObject dynamicObject : plantags) {
      list.add(Long.valueOf(dynamicObject.getLong("fbasedataid_id")));
    }
    DynamicObjectCollection query = QueryServiceHelper.query("mpdm_plantag", "id",
        new QFilter[]{new QFilter("id", "in", list)});
    list.clear();
    for (DynamicObject dynamicObject : query) {
      list.add(Long.valueOf(dynamicObject.getLong("id")));
    }
    // drop tags that no longer exist in the plan tag base data
    for (Iterator<DynamicObject> iterator = plantags.iterator(); iterator.hasNext();) {
      DynamicObject next = iterator.next();
      if (!list.contains(next.getLong("fbasedataid_id"))) {
        iterator.remove();
      }
    }
    this.getModel().setValue("plantags", plantags);
    this.getView().updateView("plantags");
  }

  public void checkDay(List<String> errorMessage, boolean isTip) {
    //拖期方式为指定期间时，必须填写指定拖期期间
    if (("2".equals(this.getModel().getValue("outofdate")) && this.getModel().getValue("day") == null)
        || ("2".equals(this.getModel().getValue("scoutofdate")) && this.getModel().getValue("scday") == null)) {
      // When the condition holds, one message covering both fields is added to errorMessage and
      // shown as a tip only when isTip is false.
      String message = ResManager.loadKDString("请填写指定拖期期间的值。",
          "PlanProgramBaseNewPlugin_14", "mpscmm-msplan-formplugin", new Object[0]);
      errorMessage.add(message);
      if (!isTip) {
        this.getView().showTipNotification(message);
      }
    }
  }

  public void saveStepThreeValue(DynamicObject dyn) {
    // Copies the step-3 fields from the model into the record; the caller saves it.
    dyn.set("planoutlook", this.getModel().getValue("planoutlook"));
    dyn.set("plantags", this.getModel().getValue("plantags"));
    dyn.set("isreserve", this.getModel().getValue("isreserve"));
    dyn.set("isyield", this.getModel().getValue("isyield"));
    dyn.set("islossrate", this.getModel().getValue("islossrate"));
    dyn.set("isadjust", this.getModel().getValue("isadjust"));
    dyn.set("isreplace", this.getModel().getValue("isreplace"));
    dyn.set("iscenterwarehouse", this.getModel().getValue("iscenterwarehouse"));
    dyn.set("issafestock", this.getModel().getValue("issafestock"));
    dyn.set("safestockeffectset", this.getModel().getValue("safestockeffectset"));
    dyn.set("computemode", this.getModel().getValue("computemode"));
    dyn.set("appmode", this.getModel().getValue("appmode"));
    dyn.set("outofdate", this.getModel().getValue("outofdate"));
    dyn.set("scoutofdate", this.getModel().getValue("scoutofdate"));
    dyn.set("adjusteffectset", this.getModel().getValue("adjusteffectset"));
    dyn.set("day", this.getModel().getValue("day"));
    dyn.set("scday", this.getModel().getValue("scday"));
    dyn.set("allowleadtime", this.getModel().getValue("allowleadtime"));
    dyn.set("earlytoler", this.getModel().getValue("earlytoler"));
    dyn.set("allowdelaytime", this.getModel().getValue("allowdelaytime"));
    dyn.set("delaytoler", this.getModel().getValue("delaytoler"));
    dyn.set("considerbatchstr", this.getModel().getValue("considerbatchstr"));
    dyn.set("releasemode", this.getModel().getValue("releasemode"));
    dyn.set("ocpweakreserve", this.getModel().getValue("ocpweakreserve"));
    dyn.set("isautoauditplanbill", this.getModel().getValue("isautoauditplanbill"));
    dyn.set("auditordertype", this.getModel().getValue("auditordertype"));
    dyn.set("isautoacollaborativebill", this.getModel().getValue("isautoacollaborativebill"));
    dyn.set("isautodropplanbill", this.getModel().getValue("isautodropplanbill"));
    dyn.set("droptimerange", this.getModel().getValue("droptimerange"));
    dyn.set("dropordertype", this.getModel().getValue("dropordertype"));
    dyn.set("auditordertype", this.getModel().getValue("auditordertype"));
    dyn.set("senddropfailmsg", this.getModel().getValue("senddropfailmsg"));
    dyn.set("dropbatchcount", this.getModel().getValue("dropbatchcount"));
    // Priority rows come from the cached "supplyObject", not from the model.
    savePentryentity(dyn);

    DynamicObjectCollection rearentryentity = dyn.getDynamicObjectCollection("rearentryentity");
    // rearentryentity is cleared and refilled from the model rows, so rows removed in the form are
    // not kept.
    rearentryentity.clear();
    DynamicObjectCollection rearentryentity_s = this.getModel().getEntryEntity("rearentryentity");
    for (DynamicObject dynamicObject : rearentryentity_s) {
      DynamicObject dynamicObject1 = rearentryentity.addNew();
      dynamicObject1.set("entryentitytype", dynamicObject.get("entryentitytype"));
      dynamicObject1.set("adjuststrategy", dynamicObject.get("adjuststrategy"));
        dynamicObject1.set("resulttype", dynamicObject.get("resulttype"));
    }
  }

    private void savePentryentity(DynamicObject dyn) {
        // Replaces the record's priority rows with the cached "supplyObject" array; with no cache
        // the rows are left empty. The map id becomes pentrytypename, the chosen field text
        // pentrydemandname, and a missing demandid falls back to the cached demand model's
        // business entity.
        DynamicObjectCollection pentryentity = dyn.getDynamicObjectCollection("pentryentity");
        pentryentity.clear();
        String supplyObject = this.getPageCache().get("supplyObject");
        if (supplyObject == null || supplyObject.isEmpty())
            return;
        DynamicObject entitySign = getEntitySign("demand");
        Object[] object = (Object[])SerializationUtils.deSerializeFromBase64(supplyObject);
        for (Object object1 : object) {
            DynamicObject dynamicObject = pentryentity.addNew();
            Map<String, Object> map = (Map<String, Object>)object1;
            if (map != null) {
                Object demandid = map.get("demandid");
                if (demandid == null && entitySign != null) demandid = entitySign.getPkValue();
                dynamicObject.set("pentrytypename", map.get("id"));
                dynamicObject.set("pentryelementname", map.get("pentryelementname"));
                dynamicObject.set("pentryelementtype", map.get("pentryelementtype"));
                dynamicObject.set("pentrydemandentity", demandid);
                dynamicObject.set("pentrydemandlogo", map.get("pentrydemandlogo"));
                dynamicObject.set("pentrydemandname", map.get("demand"));
            }
        }
    }

  private boolean checkAndSaveStepTwo(Boolean isNext, String isPre) {
    // Writes the cached demand model, supply model and matching dimension into the record; a
    // missing one is an error only when isNext is true, and so is the output type check.
    try {
      DynamicObject dyn = getSaveDynamicObject();
      List<String> errorMessage = new ArrayList<>(8);
      checkOrSaveDemandModel(errorMessage, isNext, dyn);
      checkOrSaveSupplyModel(errorMessage, isNext, dyn);
      checkOrSaveRelativetransfer(errorMessage, isNext, dyn);
      if (isNext) {
        checkSupplyAndDemandModel(errorMessage);
      }
        savePentryentity(dyn);
      StringBuilder stringBuilder = new StringBuilder();
      // Any error shows one message listing all of them, and nothing is saved.
      if (errorMessage.size() != 0) {
        for (String s : errorMessage) {
          stringBuilder.append(s).append("\n");
        }
        getView().showMessage(
            ResManager.loadKDString("保存失败。", "PlanProgramBaseNewPlugin_12",
                "mpscmm-msplan-formplugin", new Object[0]),
            stringBuilder.toString(), MessageTypes.Default);
        return false;
      }
      // Step stored: current + 1 for Next, current for Save, and current - 1 when going back,
      // which overrides the others. Example: current 1 going back stores "0".
      if (isNext) {
        dyn.set("step", (current + 1) + "");
      } else {
        dyn.set("step", current + "");
      }
      if (isPre != null) {
        dyn.set("step", (current - 1) + "");
      }
      otherMessage(dyn);
      SaveServiceHelper.save(new DynamicObject[] {dyn});
      getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
          "PlanProgramBaseNewPlugin_13", "mpscmm-msplan-formplugin", new Object[0]));
    } catch (Exception ex) {
      logger.error("checkStepTwo" + ex);
      throw new KDBizException(ex.getMessage());
    }
    return true;
  }

  private void otherMessage(DynamicObject dyn) {
    // Stamps the current user and the server time as modifier and modify time.
    dyn.set("modifier", RequestContext.getOrCreate().getUid());
    dyn.set("modifytime", TimeServiceHelper.now());
  }

  public void checkSupplyAndDemandModel(List<String> errorMessage) {
    // Checks that the demand model's output type equals the source entity of the supply model's
    // output-to-supply transfer; skipped when either model is missing from the cache.
    Set<Long> outToSupplyIds = new HashSet<>(8);
    String supply = this.getPageCache().get("supply");
    String demand = this.getPageCache().get("demand");
    if (supply == null || supply.isEmpty()) {
      return;
    }
    if (demand == null || demand.isEmpty()) {
      return;
    }
    Map<String, Object> supplyData =
        (Map)SerializationUtils.deSerializeFromBase64(supply);
    Map<String, Object> demandData =
        (Map)SerializationUtils.deSerializeFromBase64(demand);
    Object supplyId = supplyData.get("id");
    Object demandId = demandData.get("id");
    DynamicObject dynamicObject_supply =
        BusinessDataServiceHelper.loadSingle(supplyId, "mrp_resourceregister_cf");
    DynamicObject dynamicObject_demand =
        BusinessDataServiceHelper.loadSingle(demandId, "mrp_resourceregister_cf");

    if (dynamicObject_supply != null && dynamicObject_supply.get("outtosupply") != null) {
      DynamicObject outToSupply = (DynamicObject)dynamicObject_supply.get("outtosupply");
      outToSupplyIds.add(outToSupply.getLong("id"));
    }

    Map<Long, String> outToSupplyMaps = new HashMap<>(8);
    QFilter idFilter = new QFilter("id", "in", outToSupplyIds);
    // Maps each transfer id to its source entity id; the DataSet is closed in finally, and a close
    // failure is added as suppressed to an earlier one.
    DataSet dataSet = QueryServiceHelper.queryDataSet("PlanProgramSaveValidator",
        "mrp_billfieldtransfer", "id, srcbill.id", new QFilter[] {idFilter}, null);
    Throwable e = null;
    try {
      for (Row row : dataSet) {
        outToSupplyMaps.put(row.getLong("id"), row.getString("srcbill.id"));
      }
    } catch (Throwable e1) {
      e = e1;
      throw e1;
    } finally {
      if (dataSet != null) {
        if (e != null) {
          try {
            dataSet.close();
          } catch (Throwable e1) {
            e.addSuppressed(e1);
          }
        } else {
          dataSet.close();
        }
      }
    }
    // Both ids start empty, so two models without these settings compare equal. Example: output
    // type A and transfer source A pass; a transfer absent from the map yields null and fails.
    String demandEntityId = "";
    String supplyEntityId = "";
    if (dynamicObject_demand != null && dynamicObject_demand.get("outputtype") != null) {
      DynamicObject outputType = dynamicObject_demand.getDynamicObject("outputtype");
      demandEntityId = outputType.getString("id");
    }
    if (dynamicObject_supply != null && dynamicObject_supply.get("outtosupply") != null) {
      DynamicObject outToSupply = (DynamicObject)dynamicObject_supply.get("outtosupply");
      if (outToSupply != null) {
        supplyEntityId = outToSupplyMaps.get(outToSupply.get("id"));
      }
    }
    if (!demandEntityId.equals(supplyEntityId)) {
      errorMessage.add(ResManager.loadKDString("需求模型输出类型的对象与供应模型“输出转供应映射”的源实体不匹配。",
          "PlanProgramBaseNewPlugin_15", "mpscmm-msplan-formplugin", new Object[0]));
    }
  }

  public void checkOrSaveRelativetransfer(List<String> errorMessage, boolean isSave,
      DynamicObject dyn) {
    // The cached matching dimension is stored as a long id; its absence is an error only when
    // isSave is true.
    String relativetransfer = this.getPageCache().get("relativetransfer");
    if (relativetransfer != null && !relativetransfer.isEmpty()) {
      dyn.set("relativetransfer", Long.parseLong(relativetransfer));
    } else if (isSave) {
      errorMessage.add(ResManager.loadKDString("请设置供需匹配维度。",
          "PlanProgramBaseNewPlugin_16", "mpscmm-msplan-formplugin", new Object[0]));
    }
  }

  public void checkOrSaveSupplyModel(List<String> errorMessage, boolean isSave,
      DynamicObject dyn) {
    // Same pattern for the supply model: saved from the cache when present, an error on Next when
    // absent.
    String supply = this.getPageCache().get("supply");
    if (supply != null && !supply.isEmpty()) {
      saveSupply(supply, dyn);
    } else if (isSave) {
      errorMessage.add(ResManager.loadKDString("请设置供应模型。",
          "PlanProgramBaseNewPlugin_17", "mpscmm-msplan-formplugin", new Object[0]));
    }
  }

  public void saveSupply(String supply, DynamicObject dyn) {
    // Rebuilds scentryentity from the cached supply map: each dataSource item becomes a row with
    // operation flag 1 when checked and 0 otherwise, plus its priority, source bill and resource
    // register id.
    Map<String, Object> supplyData =
        (Map)SerializationUtils.deSerializeFromBase64(supply);
    Object demandmodelId = supplyData.get("id");
    dyn.set("supplymodel", demandmodelId);
    Object[] dataSource = (Object[])supplyData.get("dataSource");
    DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("scentryentity");
    entryentity.clear();
    for (Object object : dataSource) {
      DynamicObject dynamicObject = entryentity.addNew();
      Map<String, Object> dataMap = (Map)object;
      if (dataMap != null) {
        dynamicObject.set("entryisscmrpoperat", 0);
        if ((Boolean)dataMap.get("checked")) {
          dynamicObject.set("entryisscmrpoperat", 1);
        }
        dynamicObject.set("supplypriority", dataMap.get("priority"));
        dynamicObject.set("entrysupplyres", dataMap.get("srcbill"));
        dynamicObject.set("resourceregisters", dataMap.get("id"));
      }
    }
  }


  public void checkOrSaveDemandModel(List<String> errorMessage, boolean isSave,
      DynamicObject dyn) {
    // Same pattern for the demand model.
    String demand = this.getPageCache().get("demand");
    if (demand != null && !demand.isEmpty()) {
      saveDemand(demand, dyn);
    } else if (isSave) {
      errorMessage.add(ResManager.loadKDString("请设置需求模型。",
          "PlanProgramBaseNewPlugin_18", "mpscmm-msplan-formplugin", new Object[0]));
    }
  }

  public void saveDemand(String demand, DynamicObject dyn) {
    // Rebuilds entryentity from the cached demand map like saveSupply, but without a priority.
    Map<String, Object> demandData =
        (Map)SerializationUtils.deSerializeFromBase64(demand);
    Object demandmodelId = demandData.get("id");
    dyn.set("demandmodel", demandmodelId);
    Object[] dataSource = (Object[])demandData.get("dataSource");
    DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
    entryentity.clear();
    for (Object object : dataSource) {
      DynamicObject dynamicObject = entryentity.addNew();
      Map<String, Object> dataMap = (Map)object;
      if (dataMap != null) {
        dynamicObject.set("entryismrpoperat", 0);
        if ((Boolean)dataMap.get("checked")) {
          dynamicObject.set("entryismrpoperat", 1);
        }
        dynamicObject.set("entrydemandsrc", dataMap.get("srcbill"));
        dynamicObject.set("resourceregister", dataMap.get("id"));
      }
    }
  }

  private void setRadiofieldValue(int row, boolean isSel) {
    // Marks the active relation row with radiofield3 true and radiogroupfield2 "11", or clears
    // both. beforeClosed excludes radiogroupfield2 from change tracking, so these marks do not
    // count as edits. A missing row is ignored.
    DynamicObject entryRowEntity = getModel().getEntryRowEntity("muentryentity", row);
    if (entryRowEntity == null) {
      return;
    }
    if (isSel) {
      entryRowEntity.set("radiofield3", isSel);
      entryRowEntity.set("radiogroupfield2", "11");
    } else {
      entryRowEntity.set("radiofield3", null);
      entryRowEntity.set("radiogroupfield2", null);
    }
    getView().updateView("muentryentity", row);
  }

  private void saveStepOneMessage(boolean isNext, DynamicObject dyn) {
    try {
      // Stores the selected relation and the checked demand organizations, serialized into both
      // orgrangid_tag and selorgrangid_tag, then the step: current + 1 on Next, current on Save.
      Long selectMulId = getSelectMulId();
      List<Long> checkDemandOrg = getCheckDemandOrg();
      if (dyn != null) {
        dyn.set("mul", selectMulId);
        dyn.set("orgrangid_tag", SerializationUtils.serializeToBase64(checkDemandOrg));
        dyn.set("selorgrangid_tag", SerializationUtils.serializeToBase64(checkDemandOrg));
        if (isNext) {
          dyn.set("step", current + 1);
        } else {
          dyn.set("step", current);
        }
      }
      SaveServiceHelper.save(new DynamicObject[] {dyn});
    } catch (Exception ex) {
      // Failures are logged and rethrown as business exceptions.
      logger.error("saveStepOneMessage" + ex);
      throw new KDBizException(ex.getMessage());
    }
  }

  public Long getSelectMulId() {
    // Relation id of the selected row, or of row 0 when nothing is selected.
    int selectRow = getSelectRow();
    DynamicObject entryRowEntity = getModel().getEntryRowEntity("muentryentity", selectRow);
    return entryRowEntity.getLong("muid");
  }

  public List<Long> getCheckDemandOrg() {
    // Keeps only checked nodes that are direct children of the cached root, the demand
    // organizations; the root and supply nodes are left out. Example: children 10, 11 and 12 with
    // 10 and 12 checked give [10, 12].
    TreeView treeView = (TreeView)getControl("treeviewap");
    List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
    TreeNode treenode = (TreeNode)SerializationUtils
        .deSerializeFromBase64(this.getPageCache().get("treeviewap"));
    List<TreeNode> children = treenode.getChildren();
    List<String> demandOrgList = new ArrayList<>(8);
    for (TreeNode treeNode : children) {
      demandOrgList.add(treeNode.getId());
    }
    List<String> collect = demandOrgList.stream().filter(item -> checkedNodeIds.contains(item))
        .collect(Collectors.toList());
    List<Long> orgIdList =
        collect.stream().map(Long::parseLong).collect(Collectors.toList());
    return orgIdList;
  }

  public void savePosition() {
    // Asks the relation view control to save its node layout, sending the current time with each
    // request; nothing happens when the control is absent.
    CustomControl control = (CustomControl)this.getView().getControl("customcontrolap1");
    if (control == null) {
      return;
    }
    Map<String, Object> paramsMap = new HashMap<>();
    paramsMap.put("action", "save");
    paramsMap.put("time", TimeServiceHelper.now().toString());
    paramsMap.put("CQsave", true);
    control.setData(paramsMap);
  }

  private boolean checkStepOne(Boolean isNext) {
    // For Next a relation row and at least one organization must be selected; Save requires
    // neither.
    EntryGrid muentryentity = (EntryGrid)getControl("muentryentity");
    int[] selectRows = muentryentity.getSelectRows();
    List<String> errorMessage = new ArrayList<>(8);
    if (isNext && (selectRows == null || selectRows.length == 0)) {
      errorMessage.add(ResManager.loadKDString("多组织供需关系为空，请新增或修改多组织供需关系。",
          "PlanProgramBaseNewPlugin_20", "mpscmm-msplan-formplugin", new Object[0]));
    } else {
      TreeView tree = (TreeView)getView().getControl("treeviewap");
      List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
      // only the root node ("-1") checked means no organization is selected
      if (checkedNodeIds.size() == 1 && checkedNodeIds.contains("-1")
          || checkedNodeIds.size() == 0) {
        // The organization check runs only for a non-empty range, and a passing check also saves
        // the relation view layout.
        if (isNext) {
          errorMessage.add(ResManager.loadKDString("多组织供需关系组织范围为空，请选择。",
              "PlanProgramBaseNewPlugin_21", "mpscmm-msplan-formplugin", new Object[0]));
        }
      } else if (chenckDemdandOrg(errorMessage, isNext)) {
        savePosition();
      }
    }
    StringBuilder stringBuilder = new StringBuilder();
    if (errorMessage.size() != 0) {
      for (String s : errorMessage) {
        stringBuilder.append(s).append("\n");
      }
      getView().showMessage(
          ResManager.loadKDString("保存失败。", "PlanProgramBaseNewPlugin_12",
              "mpscmm-msplan-formplugin", new Object[0]),
          stringBuilder.toString(), MessageTypes.Default);
      return false;
    }
    // Reached only when no errors were collected; the record is then stamped and saved.
    DynamicObject dyn = getSaveDynamicObject();
    otherMessage(dyn);
    saveStepOneMessage(isNext, dyn);
    getView().showSuccessNotification(ResManager.loadKDString("保存成功",
        "PlanProgramBaseNewPlugin_19", "mpscmm-msplan-formplugin", new Object[0]));
    return true;
  }



    /**
     * 做各组织依赖档案校验
     *
     * @param errorMessage 错误信息
     * @param isNext 是否是下一步触发的
     * @return boolean
     */
    public Boolean chenckDemdandOrg(List<String> errorMessage, Boolean isNext) {
        // Save skips this check.
        if (!isNext) {
            return true;
        }
        Long selectMulId = getSelectMulId();
        // Reads every node detail of the selected relation, enabled or not. A detail with only a
        // stock demand org (demandorg "0") lacks a supply network; one with only a demand org
        // lacks a stock supply strategy. The first kind is reported before the second and only one
        // message is added. Example: names A and B are joined as "A,B".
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
            // Drops the trailing comma.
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



    private void setStepFlexVis(int current) {
        // Shows the panel of one step and hides the other two; other values change nothing.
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
        // Moves the step list back one: the process step becomes wait and the one before it
        // becomes process, clamped at step 0. Example: finish, process, wait becomes process,
        // wait, wait with current 0.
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
        // Eleven anchors in page order, each pointing at a section key, anchor1 to anchor10 and
        // anchor24.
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
        // current becomes the index of the step marked process; it is left unchanged when no list
        // is cached or no step is in process.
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
        // Marks the process step finish and, with isnext, makes the next one process; without it
        // the same step is marked process again, so only current is refreshed. The list is cached
        // again.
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
        // Two prompts share this handler by callback id: "click" from a relation row switch and
        // "close" from beforeClosed.
        switch (callBackId) {
            case "click":
                EntryGrid control = (EntryGrid)getControl("muentryentity");
                // A confirmed switch works like clickNoChange, except the relation view shows
                // every organization and the node-move flag is cleared; a rejected one puts the
                // grid selection back on the cached row.
                if (result == MessageBoxResult.Yes) {
                    String rows = getPageCache().get("row_now");
                    int row = 0;
                    // Falls back to row 0 when no target row was cached.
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
                // The changed flag and tips are cleared first so the close raised here passes
                // beforeClosed without asking again.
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

        // In read-only mode only navigation and display events pass: nodeClick, stepsChange,
        // changeTitle, MatchingOne, MatchingTwo, showSupply, showDemand, showBOM and CQconserve;
        // all others are ignored.
        String eventName = e.getEventName();
        if ((!hasEdit() && !"nodeClick".equals(eventName)) && !"stepsChange".equals(eventName) && !"changeTitle".equals(eventName)
            && !"MatchingOne".equals(eventName) && !"MatchingTwo".equals(eventName) && !"showSupply".equals(eventName)
            && !"showDemand".equals(eventName) && !"showBOM".equals(eventName) && !"CQconserve".equals(eventName)) {
            return;
        }
        if ("nodeClick".equals(eventName)) {
            // Arguments are JSON with the node type and id; a demand node, or another node with
            // incoming links (beDirectedId), opens the enabled node detail of that organization in
            // the selected relation.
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
            // The argument is the step index clicked in the step bar. Clicking the current step
            // returns to normal editing; another step is shown as a read-only preview with the
            // "edit" flag set, fields disabled, a read-only relation view and that step's buttons
            // disabled. Example: on step 2, clicking step 0 shows step 0 with its buttons
            // disabled.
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
            // The control sends its full item array, which replaces dataSource in the cached
            // supply map so the next save stores the user's choices; nothing happens when no
            // supply model is cached.
            String eventArgs = e.getEventArgs();

            try {
                Object[] objects = JSONUtils.cast(eventArgs, Object[].class);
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
            // Same for the demand model.
            String eventArgs = e.getEventArgs();
            try {
                Object[] objects = JSONUtils.cast(eventArgs, Object[].class);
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
                // Opens the field picker for one priority row and caches the row index, which
                // closedCallBack uses when the picked field comes back.
                Map<String, Object> map = (Map<String, Object>)JSONUtils.cast(eventArgs, Map.class);
                clickPlanFieldSelect("entrydemandname", map);
                getPageCache().put("editRow", map.get("row").toString());
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        } else if ("showSupply".equals(eventName) || "showDemand".equals(eventName) || "showBOM".equals(eventName)) {
            // Opens the cached supply, demand or BOM model record in view mode.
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
            // The base information dialog opens only outside view status.
            if (BillOperationStatus.VIEW.getValue() != getView().getFormShowParameter().getStatus().getValue()) {
                openPage();
            }
        } else if ("supplyPriority".equals(eventName)) {
            // Priority changes update the cached supply map like supplyChange and are also noted
            // for the close prompt.
            setCloseTipMessage(ResManager.loadKDString("供应模型优先级", "PlanProgramBaseNewPlugin_32", "mpscmm-msplan-formplugin", new Object[0]));
            String eventArgs = e.getEventArgs();

            try {
                Object[] objects = JSONUtils.cast(eventArgs, Object[].class);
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
            // The layout payload is cached and written straight to the record's table by a
            // parameterized update, outside the model save, using the record id from
            // nameAndNumber.
            String eventArgs = e.getEventArgs();
            getPageCache().put("conserve", eventArgs);
            String sql = "update t_mrp_planprogram set fcussave_tag = ? where fid = ?";
            DB.execute(DBRoute.of("scm"), sql, new Object[] {eventArgs, getFiledValue("id")});
            return;
        } else if ("isMove".equals(eventName)) {
            // Flags that relation view nodes were moved; clickMul asks before discarding that.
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
        // Passes the cached record header; on close the "home" callback reloads the header and the
        // step bar.
        formShowParameter.setCustomParam("message", getPageCache().get("nameAndNumber"));
        // 设置页面显示类型
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 关闭事件
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "home"));
        getView().showForm(formShowParameter);
    }


    //获取数量数据所对应的列表字段
    private static class QtyColStrategy extends DemandSelectStrategy {
        /**
         * Column strategy for quantity elements: only quantity properties are offered, with no
         * extra base data columns.
         */
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof QtyProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNoKey, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    //获取日期数据所对应的列表字段。
    private static class DateColStrategy extends DemandSelectStrategy {
        /**
         * Date elements: date and date-time properties.
         */
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof DateProp || pro instanceof DateTimeProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNoKey, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    //获取基础属性所对应的列表字段。
    private static class EntityColStrategy extends DemandSelectStrategy {
        /**
         * Entity elements: base data properties.
         */
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof BasedataProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNoKey, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    /**
     * 修改字段是否可录入
     */
    public void setEnableFiled(boolean isedit) {
        //查看模式下不修改
        if (BillOperationStatus.VIEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            return;
        }
        // Toggles every step-3 field together; used when entering or leaving step-bar preview mode
        // and after saving.
        this.getView().setEnable(isedit, new String[]{"planoutlook", "plantags", "isreserve", "isyield", "islossrate",
                "isadjust", "isreplace", "iscenterwarehouse", "issafestock", "safestockeffectset", "computemode",
                "appmode", "outofdate", "scoutofdate", "adjusteffectset", "day", "scday", "allowleadtime", "earlytoler",
                "allowdelaytime", "delaytoler", "considerbatchstr", "setmodel", "setmodels", "releasemode",
                "ocpweakreserve", "isautoauditplanbill", "auditordertype", "isautoacollaborativebill", "isautodropplanbill", "droptimerange",
                "dropordertype", "auditordertype","senddropfailmsg","dropbatchcount"});
        //将隐藏的放开
        if (isedit) {
            this.setInitEnable();
        }
        //把重排分录行的内容放开
        int count = this.getModel().getEntryRowCount("rearentryentity");
        for (int i = 0; i < count; i++) {
            this.getView().setEnable(isedit, i, new String[]{"adjuststrategy", "resulttype"});
        }
        // The left panel and editbase are shown only when editable.
        SplitContainer splitc = ((SplitContainer) this.getControl("splitcontainerap"));
        if (isedit) {
            splitc.hidePanel(SplitDirection.left, false);
        } else {
            splitc.hidePanel(SplitDirection.left, true);
        }
        this.getView().setVisible(isedit, new String[]{"editbase"});
        //建模编辑状态
        this.modelEditStatus();
        //改变labelap3和labelap32字段的背景
        this.setlableStyle(isedit, "labelap3");
        // Tree nodes are enabled or disabled to match.
        this.setlableStyle(isedit, "labelap32");
        this.setTreeNodeEdit(isedit);
    }

    public void setTreeNodeEdit(boolean isedit) {
        // Redraws the tree from the cached root with the root and demand nodes enabled or disabled
        // per isedit, keeping check marks; when the live tree has none, the ids under "checkIds"
        // are used once. Nothing happens without a cached tree.
        String treeviewapJson = this.getPageCache().get("treeviewap");
        if (treeviewapJson == null || treeviewapJson.isEmpty()) {
            return;
        }
        List<TreeNode> list = new ArrayList<>(8);
        //先获取以前选中的节点
        TreeView control = (TreeView) this.getControl("treeviewap");
        List<String> checkedNodeIds = control.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds == null || checkedNodeIds.size() == 0) {
            String checkIdsString = this.getPageCache().get("checkIds");
            if (checkIdsString != null && !checkIdsString.isEmpty()) {
                checkedNodeIds = (List<String>) SerializationUtils.deSerializeFromBase64(checkIdsString);
                this.getPageCache().remove("checkIds");
            }
        }
        //再加载树节点
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(treeviewapJson);
        root.setDisabled(!isedit);
        if (checkedNodeIds != null && checkedNodeIds.contains(root.getId())) {
            list.add(root);
        }
        List<TreeNode> childrens = root.getChildren();
        if (childrens == null) {
            return;
        }
        for (TreeNode treeNode : childrens) {
            //设置以前的属性
            treeNode.setCheckable(treeNode.isCheckable());
            treeNode.setDisabled(!isedit);
            //选中节点
            if (checkedNodeIds != null && checkedNodeIds.contains(treeNode.getId())) {
                list.add(treeNode);
            }
        }
        control.deleteAllNodes();
        control.addNode(root);
        //加载以前勾选的节点
        control.checkNodes(list);
    }

    /**
     * 建模编辑状态
     */
    private void modelEditStatus() {
        // Resends the cached model maps so the model control's isSubmit flag follows the current
        // editable state.
        String demandJson = this.getPageCache().get("demand");
        String supplyJson = this.getPageCache().get("supply");
        String bomJson = this.getPageCache().get("bom");

        Map<String, Object> demandMap = null;
        Map<String, Object> supplyMap = null;
        Map<String, Object> bomMap = null;
        if (demandJson != null && !demandJson.isEmpty()) {
            demandMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(demandJson);
        }
        if (supplyJson != null && !supplyJson.isEmpty()) {
            supplyMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(supplyJson);
        }
        if (bomJson != null && !bomJson.isEmpty()) {
            bomMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(bomJson);
        }
        this.initMoldeFrontData(supplyMap, demandMap, bomMap);
    }

    /**
     * 打开需求单字段选择界面
     */
    private void clickPlanFieldSelect(String key, Map<String, Object> row) {
        // Finds the demand entity from the row's demandid, else from the cached demand model, and
        // opens a field tree of that entity narrowed by the row's element type; key becomes the
        // callback id closedCallBack handles. Without an entity a tip asks for the demand model
        // first.
        String elementType = "";
        if (row.get("pentryelementtype") != null) {
            elementType = row.get("pentryelementtype").toString();
        }
        //勾选具体需求字段，传递需求单业务实体信息
        Object demandid = row.get("demandid");
        MainEntityType mainEntityType = null;
        if (demandid != null) {
            mainEntityType = MetadataServiceHelper.getDataEntityType(demandid.toString());
        }
        if (mainEntityType == null) {
            DynamicObject demand = this.getEntitySign("demand");
            if (demand != null) {
                mainEntityType = MetadataServiceHelper.getDataEntityType(demand.getPkValue().toString());
            }
        }
        if (mainEntityType != null) {
            TreeNode nodes = getRequireBillCols(elementType, mainEntityType);
            //选择具体字段
            ControlUtil.showEntityFieldForm(nodes, "mrp_colstree_select", "p_jsontree", key, this.getView(), this);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("业务实体为空，请先填写需求参数-需求模型字段。", "PlanProgramBaseNewPlugin_33", "mpscmm-msplan-formplugin", new Object[]{}));
        }
    }

    /**
     * 获取需求字段，用于计划单的数量等字段的设置
     */
    private TreeNode getRequireBillCols(String elementType, MainEntityType mainEntityType) {
        // Blank or unknown element types use the unfiltered demand strategy; quantity, date and
        // entity types narrow the offered fields.
        IColsSelectStrategy strategy = new DemandSelectStrategy();
        if (StringUtils.isBlank(elementType)) {
            return new MetaHelper(strategy, mainEntityType).buildTree("");
        }
        if (StringUtils.equalsIgnoreCase(ElementTypeEnum.QTY.getValue(), elementType)) {
            strategy = new QtyColStrategy();
        } else if (StringUtils.equalsIgnoreCase(ElementTypeEnum.DATE.getValue(), elementType)) {
            strategy = new DateColStrategy();
        } else if (StringUtils.equalsIgnoreCase(ElementTypeEnum.ENTITY.getValue(), elementType)) {
            strategy = new EntityColStrategy();
        }
        return new MetaHelper(strategy, mainEntityType).buildTree("");
    }

    //打开关联转换
    private void openBillfieldtransfer(boolean isOne) {
        // Opens the matching dimension dialog with callback "billfieldtransfer". The demand-supply
        // dimension passes the cached id and both business entities and is editable when the form
        // is; the BOM dimension passes the BOM id and is read-only in both cases.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("msplan_planprogrammapping");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "billfieldtransfer"));
        //判断是否可编辑
        if (!this.hasEdit()) {
            formShowParameter.setCustomParam("hasEdit", "1");
        }
        if (isOne) {
            formShowParameter.setCustomParam("message", this.getPageCache().get("relativetransfer"));
            //传递需求单和供应单的信息过去
            DynamicObject demand = this.getEntitySign("demand");
            if (demand != null) {
                formShowParameter.setCustomParam("demand", demand.getPkValue());
            }
            DynamicObject supply = this.getEntitySign("supply");
            if (supply != null) {
                formShowParameter.setCustomParam("supply", supply.getPkValue());
            }
        } else {
            formShowParameter.setCustomParam("message", this.getPageCache().get("relativetransfer_bom"));
            formShowParameter.setCustomParam("hasEdit", "1");
        }
        formShowParameter.setCaption(ResManager.loadKDString("匹配维度详情", "PlanProgramBaseNewPlugin_51", "mpscmm-msplan-formplugin", new Object[]{}));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A null return means the dialog closed without a choice.
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        if (returnData == null) {
            return;
        }
        if ("supply".equals(actionId) || "demand".equals(actionId)) {
            // From the model picker: the first selected register is loaded and turned into fresh
            // view data with nothing checked and priority 0.
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            ListSelectedRow selectedRow = listSelectedRows.get(0);
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                    "mrp_resourceregister_cf");
            Map<String, Object> modelData = getModelData(dynamicObject);
            if ("supply".equals(actionId)) {
                this.setCloseTipMessage(kd.bos.dataentity.resource.ResManager.loadKDString("供应模型", "PlanProgramBaseNewPlugin_34", "mpscmm-msplan-formplugin", new Object[]{}));
                // A new supply model replaces the cache, rebuilds rearentryentity and refreshes
                // the model control with the cached demand and BOM data.
                this.getPageCache().put("supply", SerializationUtils.serializeToBase64(modelData));
                String demand = this.getPageCache().get("demand");
                Map<String, Object> demandData = null;
                if (demand != null && !demand.isEmpty()) {
                    demandData = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(demand);
                }
                String bom = this.getPageCache().get("bom");
                Map<String, Object> bomData = null;
                if (bom != null && !bom.isEmpty()) {
                    bomData = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(bom);
                }
                this.setRearentryentityValue(modelData.get("dataSource"));
                //刷新模型选择框的展示数据
                this.initMoldeFrontData(modelData, demandData, bomData);
            } else {
                // A new demand model replaces the cache, records its BOM matching dimension,
                // resets every priority row to its business entity and caches its related resource
                // as the BOM data.
                this.setCloseTipMessage(kd.bos.dataentity.resource.ResManager.loadKDString("需求模型", "PlanProgramBaseNewPlugin_35", "mpscmm-msplan-formplugin", new Object[]{}));
                this.getPageCache().put("demand", SerializationUtils.serializeToBase64(modelData));
                //设置关联BOM给BOM缓存
                DynamicObject relativeresource = dynamicObject.getDynamicObject("relativeresource");
                //关联转换
                DynamicObject relativetransfer_bom = dynamicObject.getDynamicObject("relativetransfer");
                if (relativetransfer_bom != null) {
                    this.getPageCache().put("relativetransfer_bom", relativetransfer_bom.getString("id"));
                }
                //给供应模型匹配字段赋值
                this.setSupplyObjectValue(dynamicObject);
                if (relativeresource != null) {
                    relativeresource = BusinessDataServiceHelper.loadSingle(relativeresource.getPkValue(),
                            "mrp_resourceregister_cf");
                }
                Map<String, Object> bomData = getModelData(relativeresource);
                this.getPageCache().put("bom", SerializationUtils.serializeToBase64(bomData));
                Map<String, Object> supplyData = null;
                String supply = this.getPageCache().get("supply");
                if (supply != null && !supply.isEmpty()) {
                    supplyData = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(supply);
                }
                this.initMoldeFrontData(supplyData, modelData, bomData);
            }
        } else if ("billfieldtransfer".equals(actionId)) {
            // Stores the chosen matching dimension id, later saved as relativetransfer.
            this.getPageCache().put("relativetransfer", returnData.toString());
            this.initCatchFrontData();
        } else if ("entrydemandname".equals(actionId)) {
            try {
                // Each returned field writes its text and id into the priority row cached as
                // editRow, then the priority control is redrawn.
                Object[] cast = JSONUtils.cast(returnData.toString(), Object[].class);
                for (Object object : cast) {
                    this.setCloseTipMessage(kd.bos.dataentity.resource.ResManager.loadKDString("需求优先级目标字段",
                            "PlanProgramBaseNewPlugin_37", "mpscmm-msplan-formplugin", new Object[]{}));
                    Map<String, Object> map = (Map<String, Object>) object;
                    //给供应对象赋值
                    int row = Integer.parseInt(this.getPageCache().get("editRow"));
                    String supply = this.getPageCache().get("supplyObject");
                    if (supply != null && !supply.isEmpty()) {
                        Object[] object1 = (Object[]) SerializationUtils.deSerializeFromBase64(supply);
                        Map<String, Object> map_n = (Map<String, Object>) object1[row];
                        map_n.put("demand", map.get("text"));
                        map_n.put("pentrydemandlogo", map.get("id"));
                        this.getPageCache().put("supplyObject", SerializationUtils.serializeToBase64(object1));
                        this.initSupplyData(object1);
                    }
                }
            } catch (Exception exception) {
                throw new KDBizException(exception.getMessage());
            }
        } else if ("home".equals(actionId)) {
            // After the base information dialog closes, the header, current step and step bar are
            // reloaded and preview mode ends.
            DynamicObject saveDynamicObject = this.getSaveDynamicObject();
            this.setCurrent();
            this.getDynMessage(saveDynamicObject);
            this.initStepFrontData(this.getSetpsMap());
            this.removeEdit();
        }
    }

    //给供应信息的匹配维度赋值
    private void setSupplyObjectValue(DynamicObject dynamicObject) {
        // Clears the chosen target field of every priority row and points demandid at the new
        // demand model's business entity, then redraws the priority control; nothing happens when
        // no rows are cached.
        String supplyobject = this.getPageCache().get("supplyObject");
        DynamicObject businessentity = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dynamicObject,
                "businessentity");
        if (supplyobject == null || supplyobject.isEmpty()) {
            return;
        }
        Object[] object = (Object[]) SerializationUtils.deSerializeFromBase64(supplyobject);
        for (Object o : object) {
            if (o == null) {
                continue;
            }
            Map<String, Object> map = (Map<String, Object>) o;
            map.put("demand", null);
            map.put("pentrydemandlogo", null);
            map.put("demandid", businessentity == null ? null : businessentity.getPkValue());
        }
        this.getPageCache().put("supplyObject", SerializationUtils.serializeToBase64(object));
        this.initSupplyData(object);
    }

    //设置重排分录默认值
    private void setRearentryentityValue(Object dataSource) {
        // Maps each source bill that is an existing entity to its default result type; repeats
        // collapse into one key and row order follows the map.
        Map<Object, String> map_s = new HashMap<>(8);
        if (dataSource != null) {
            Object[] object = (Object[]) dataSource;
            for (Object object1 : object) {
                Map<String, Object> map = (Map<String, Object>) object1;
                if (map != null) {
                    Object number = map.get("srcbill");
                    if (number != null && PlanProgramHelper.entityObjectIsExist(number)) {
                        if (!"im_inv_realbalance".equals(number)) {
                            map_s.put(number, "0,1,2");
                        } else {
                            map_s.put(number, "");
                        }
                    }
                }
            }
        }
        //防止重复
        this.getModel().deleteEntryData("rearentryentity");
        // Old rows were deleted above, so with no valid source the entry stays empty. Example:
        // sources X, X and the real-time balance entity give two rows, X with "0,1,2" and the
        // balance with an empty type.
        if (map_s.size() == 0) {
            return;
        }
        this.getModel().batchCreateNewEntryRow("rearentryentity", map_s.size());
        int i = 0;
        for (Map.Entry<Object, String> mapEntry : map_s.entrySet()) {
            this.getModel().setValue("entryentitytype", mapEntry.getKey(), i);
            this.getModel().setValue("resulttype", mapEntry.getValue(), i);
            i++;
        }
        this.getView().updateView("rearentryentity");
    }

    public void releaseLock() {
        // In view status no lock was taken; otherwise the modify lock keyed by the record id from
        // nameAndNumber is released.
        if (BillOperationStatus.VIEW.getValue() != this.getView().getFormShowParameter().getStatus().getValue()) {
            MutexHelper.release("mrp_planprogram", "modify", this.getFiledValue("id").toString());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Runs before any close. Fields the plugin sets itself are first excluded from change
        // tracking; then unsaved model changes or cached tips cancel the close and ask through
        // confirmCallBack "close".
        super.beforeClosed(e);
        this.setParentPageId();
        // Clears change flags on the relation marks and rear entry defaults so they are not
        // reported as user edits.
        this.setBizChanged(this.getModel().getDataEntity(true), false, "radiogroupfield2", "muentryentity",
                "rearentryentity", "entryentitytype", "resulttype");
        StringBuilder stringBuilder = new StringBuilder();
        //被修改的数据
        if (this.getModel().getDataChanged()) {
            e.setCancel(true);
            //统计改哪些地方了，没保存的
            String changeDesc = this.getModel().getChangeDesc();
            String[] split;
            // Only descriptions containing the full-width comma are split into parts and listed.
            if (changeDesc != null && changeDesc.contains("，")) {
                split = changeDesc.split("，");
                for (String s : split) {
                    if (!s.isEmpty()) {
                        stringBuilder.append(s).append(",");
                    }
                }
            }
            //追加缓存中的关闭提示信息
            String closetipMessage = (this.getPageCache().get("closetipMessage"));
            if (closetipMessage != null && !closetipMessage.isEmpty()) {
                Set<String> list = (Set<String>) SerializationUtils.deSerializeFromBase64(closetipMessage);
                for (String s : list) {
                    stringBuilder.append(s).append(",");
                }
            }
            String tip = "";
            if (stringBuilder.length() <= 0) { //都没变，离开 直接退出
                this.getModel().setDataChanged(false);
                this.getView().close();
                this.releaseLock();
                return;
            }
            tip = stringBuilder.substring(0, stringBuilder.length() - 1);

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
            String strs = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "PlanProgramBaseNewPlugin_38", "mpscmm-msplan-formplugin", new Object[]{}));
            this.getView().showConfirm(strs, tip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            //数据未修改，但缓存中有关闭提示信息
            String closetipMessage = (this.getPageCache().get("closetipMessage"));
            // No model change but cached tips, such as a new model choice: the close still asks
            // first.
            if (closetipMessage != null && !closetipMessage.isEmpty()) {
                e.setCancel(true);
                Set<String> list = new HashSet<>(8);
                if (closetipMessage != null && !closetipMessage.isEmpty()) {
                    list = (Set<String>) SerializationUtils.deSerializeFromBase64(closetipMessage);
                }
                for (String s : list) {
                    stringBuilder.append(s).append(",");
                }
                String tip = "";
                if (stringBuilder.length() > 0) {
                    tip = stringBuilder.substring(0, stringBuilder.length() - 1);
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
                String strs = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "PlanProgramBaseNewPlugin_38", "mpscmm-msplan-formplugin", new Object[]{}));
                this.getView().showConfirm(strs, tip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                // Nothing to confirm, so the close proceeds and the lock is released.
                this.releaseLock();
            }
        }

    }


	
	
	
	/**
	 * 给实体对象设置属性的isBizChanged为isChanged
	 */
	public void setBizChanged(DynamicObject dataEntity, boolean isChanged, String... propKeys) {
		// For each key: the header property's flag, the matching _id property for base data, and
		// for an entry property the flag of each listed key on every row of that entry. Example:
		// "muentryentity" with "radiogroupfield2" clears that field's flag on each relation row.
		DataEntityState dataEntityState = dataEntity.getDataEntityState();
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		for (String propKey : propKeys) {
			IDataEntityProperty property = (IDataEntityProperty) properties.get(propKey);
			if (property != null) {
				dataEntityState.setBizChanged(property.getOrdinal(), isChanged);
				if (property instanceof BasedataProp) {
					property = (IDataEntityProperty) properties.get(propKey + "_id");
					Optional.ofNullable(property).ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), isChanged));
				} else if (property instanceof EntryProp) {
					DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(property.getName());
					DataEntityPropertyCollection treeEntryProperties = entryColl.getDynamicObjectType().getProperties();
					for (DynamicObject dynamicObject : entryColl) {
						for (String propKey1 : propKeys) {
							IDataEntityProperty property1 = (IDataEntityProperty) treeEntryProperties.get(propKey1);
							if (property1 != null) {
								dynamicObject.getDataEntityState().setBizChanged(property1.getOrdinal(), isChanged);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 获取树节点数据绑定的数据
	 */
	private Map<String, Object> getModelData(DynamicObject dynamicObject) {
		// 详情单据数据集
		DynamicObjectCollection resDataConfigs = getResourceDataConfig(dynamicObject==null?0L:dynamicObject.getPkValue(),null);
		// Queries the model's enabled data configs, with id 0 when no model is given, and returns
		// an empty map for no model; otherwise title, code, id, target entity name and one
		// dataSource item per config, unchecked with priority 0.
		Map<String, Object> data = new HashMap<>(8);
		Object[] object=new Object[resDataConfigs.size()];
		if (dynamicObject==null) {
			return data;
		}
		String busName=null;
		if(dynamicObject.containsProperty("businessentity")) {
			DynamicObject businessentity = dynamicObject.getDynamicObject("businessentity");
			if (businessentity!=null) {
				busName = businessentity.getString("name");
			}
		}
		// 选中的单据的title属性
		String name = dynamicObject.getString("name");
		String number = dynamicObject.getString("number");
		data.put("title", name);
		data.put("code", number);
		data.put("id", dynamicObject.getLong("id"));
		data.put("targetEntity",busName);
			
		StringBuilder stringBuilder=new StringBuilder();
		int i=0;
		for (DynamicObject dynamicObject_res : resDataConfigs) {
			stringBuilder.setLength(0);
			Map<String, Object> dataSource = new HashMap<>(8);
			String name_res = dynamicObject_res.getString("name");
			String number_res = dynamicObject_res.getString("number");
			String id_res = dynamicObject_res.getString("id");
			String srcbill_res = dynamicObject_res.getString("srcbill");
			// 此处根据需求可以拼接 编号，名称
			stringBuilder.append(number_res).append(' ').append(name_res);
			dataSource.put("name", stringBuilder.toString());
			dataSource.put("checked", false);
			dataSource.put("id",id_res);
			dataSource.put("srcbill", srcbill_res);
			dataSource.put("priority", 0);
			object[i]=dataSource;
			i++;
		}
		Object[] objects = removeNullValue(object);
		data.put("dataSource", objects );
		return data;
	}
	/**
	 * 打开供应或需求档案
	 */
	private void openSupplyBill(String sign) {
		// Opens the register list for picking: type "01" with callback "supply" for setSupply,
		// otherwise type "02" with callback "demand"; both limited to business type "01" or empty,
		// enabled and status C.
		ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("mrp_resourceregister_cf", false);
		ListFilterParameter listFilter = new ListFilterParameter();
		List<QFilter> list = new ArrayList<>(8);
		QFilter qFilter_supply = new QFilter("type", "=", "01");
		QFilter qFilter_bt = new QFilter("businesstype", "=", "01").or("businesstype","=","");
		// 资源登记单
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "supply"));
		if (!"setSupply".equals(sign)) {
			qFilter_supply = new QFilter("type", "=", "02");
			qFilter_bt = new QFilter("businesstype", "=", "01").or("businesstype","=","");
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "demand"));
		}
		QFilter qFilter = new QFilter("enable", "=", "1").and("status", "=", "C");
		list.add(qFilter_bt);
		list.add(qFilter_supply);
		list.add(qFilter);

		listFilter.setQFilters(list);
		formShowParameter.setListFilterParameter(listFilter);
		getView().showForm(formShowParameter);
	}
	/**
	 * 获取选中行号
	 * @return
	 */
	private int getSelectRow() {
		// First selected grid row, or 0 when none.
		int row=0;
		EntryGrid control = (EntryGrid) getControl("muentryentity");
		int[] selectRows = control.getSelectRows();
		if (selectRows.length>0) {
			row=selectRows[0];
		}
		return row;
	}
	/**
	 * 打开关联单据层级配置节点
	 * @param id
	 */
	private void openNodeDetailPage(Object id,String sign) {
		// Opens the node detail as a modal edit form; sign is passed on and picks the caption, and
		// "all" keeps the form's own caption.
		FormShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("mrp_nodedetails_layout");
		((BillShowParameter) formShowParameter).setPkId(id);
		// 设置单据状态为编辑
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("status", false);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, List<Long>> pkIdMap = new HashMap<String, List<Long>>();
		formShowParameter.setCustomParam("nodeMessage", SerializationUtils.serializeToBase64(pkIdMap));
		if ("supplyorg".equals(sign)) {
			//供应网络设置弹窗标题
			formShowParameter.setCaption(ResManager.loadKDString("供应网络","MultiorgsupdemPlugin_18","mpscmm-msplan-formplugin", new Object[0]));
		}else if ("stocksupply".equals(sign)) {
			//库存供应策略弹窗标题
			formShowParameter.setCaption(ResManager.loadKDString("库存供应策略","MultiorgsupdemPlugin_19","mpscmm-msplan-formplugin", new Object[0]));	
		}
		formShowParameter.setCustomParam("sign", sign);
		getView().showForm(formShowParameter);
	}
	
	private boolean isOrgChange(DynamicObject saveDynamicObject) {
		// Collects the checked demand organizations, the root's children, and removes the root
		// from the checked list; returns true when hasMulValue finds they differ from what is
		// saved for the active relation.
		TreeView treeView = (TreeView) getControl("treeviewap");
		// 获取选中的组织
		List<Long> checkedNodeIds = new ArrayList<>(8);
		List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
			
		// 移除id为-1的根节点
		Iterator<Map<String, Object>> iterator = checkedNodes.iterator();
		while(iterator.hasNext()) {
			// 找到-1节点
			Map<String, Object> next = iterator.next();
			if ("-1".equals(next.get("parentid"))) {
				checkedNodeIds.add(Long.parseLong(next.get("id").toString()));
			}
			if ("-1".equals(next.get("id"))) {
				iterator.remove();
			}
		}
		boolean isSame = hasMulValue(saveDynamicObject, checkedNodeIds, checkedNodes);
		if (isSame) {
			return false;
		}
		return true;
	}
		
	private boolean hasMulValue(DynamicObject saveDynamicObject, List<Long> checkedNodeIds,
			List<Map<String, Object>> checkedNodes) {
		// The selection counts as unchanged when the record's relation is the active row's and its
		// saved list holds the same ids, or, for another relation or none, when every tree node is
		// checked. An empty saved list counts as changed. Example: allnodenum 6 with all six
		// non-root nodes checked means no prompt.
		DynamicObject mul = saveDynamicObject.getDynamicObject("mul");
		if (mul!=null) {
			String id = mul.getString("id");
			String befRow = getPageCache().get("row");
			
			int berRow=0;
			if (befRow!=null) {
				berRow = Integer.parseInt(befRow);
			}
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("muentryentity", berRow);
			String muid = entryRowEntity.getString("muid");
			if (id.equals(muid)) {
				String orgrangid_tag = saveDynamicObject.getString("orgrangid_tag");
				if (orgrangid_tag ==null || orgrangid_tag.isEmpty()) {
					return false;
				}else {
					List<Long> demandOrgIdList = (List<Long>)SerializationUtils.deSerializeFromBase64(orgrangid_tag);
					boolean b = isSameList(demandOrgIdList,checkedNodeIds);
					if (b) {
						return true;
					}
				}
			}else {
				String allNodes = getPageCache().get("allnodenum");
				int allnode = Integer.parseInt(allNodes);
				// 可能是全部选择的情况
				if (checkedNodes.size()==allnode) {
					return true;
				}
			}
		}else {
			// 判断是否 全部选择
			String allNodes = getPageCache().get("allnodenum");
			int allnode = Integer.parseInt(allNodes);
			if (checkedNodes.size()==allnode) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 判断两个集合是否相等
	 * @param demandOrgIdList
	 * @param checkedNodeIds
	 * @return
	 */
	public boolean isSameList(List<Long> demandOrgIdList, List<Long> checkedNodeIds) {
		// Order does not matter: same size and every checked id present. Example: [1, 2] and [2,
		// 1] are the same.
		if (demandOrgIdList.size()!=checkedNodeIds.size()) {
			return false;
		}
		for (Long id : checkedNodeIds) {
			if (!demandOrgIdList.contains(id)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 判断组织节点是否拖动了
	 * @return
	 */
	private boolean isOrgNodeMove() {
		// True while the relation view's isMove flag is cached; Save, Next and a confirmed row
		// switch clear it.
		String isMove = getPageCache().get("isMove");
		if (isMove!=null) {
			return true;
		}
		return false;
	}
	/**
	 * 设置步骤一的 中文名，编码
	 */
	private void setStepOneLable(int row) {
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("muentryentity", row);
		// A missing row leaves the labels as they are.
		if (entryRowEntity==null) {
			return;
		}
		String muname = entryRowEntity.getString("muname");
		Label label_name = (Label) getControl("showname");
		label_name.setText(muname);

		String munumber = entryRowEntity.getString("munumber");
		Label label_number = (Label) getControl("shownumber");
		label_number.setText(munumber);
	}
	/**
	 * 初始化树节点信息
	 * @param row 
	 */
	private void initTreeView(int row) {
		// 默认选中的节点
		List<TreeNode> treeNodes = new ArrayList<>();
		// 将点击行的 组织信息，初始化到树控件里
		TreeNode treeNode = initTreeNode(row,treeNodes);
		
		// Replaces the whole tree, caches the root under "treeviewap" for later redraws and checks
		// the default nodes chosen by initTreeNode.
		TreeView treeView = (TreeView) getControl("treeviewap");
		treeView.deleteAllNodes();
		treeView.addNode(treeNode);
		treeView.updateNode(treeNode);
		getPageCache().put("treeviewap", SerializationUtils.serializeToBase64(treeNode));
		treeView.checkNodes(treeNodes);
	}
	
	
	/**
	 * 树节点点击事件
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		Object parentNodeId = evt.getParentNodeId();
	}
	/**
	 * 树节点复选框选中事件
	 */
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent e) {
		// The toggled node is disabled while it is handled and re-enabled at the end of the
		// demand-level branch.
		Object nodeId1 = e.getNodeId();
		TreeView treeView = (TreeView)e.getSource();
		// 处理期间将当前操作节点置灰
		setTreeNodeEnable(nodeId1,treeView,true);
		
		Object parentNodeId = e.getParentNodeId();
		Boolean checked = e.getChecked();
		// 不可编辑时取消勾选
		if (!this.hasEdit()) {
			// In read-only mode the check is cancelled.
			e.setCancel(true);
			return;
		}
		
		// 当点击根节点时刷新详情单下面的两个列表
		if (parentNodeId==null || "-1".equals(parentNodeId.toString()) || "".equals(parentNodeId.toString())) {
			// Only the root or a demand organization refreshes the lists: checked demand
			// organizations are collected, the root is removed from the checked list and the label
			// shows the remaining count.
			List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
			Map<String, Object> checkedNodeIdAndName = new HashMap<String,Object>(8);
			Iterator<Map<String, Object>> iterator = checkedNodes.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> next = iterator.next();
				// 根节点下的需求组织节点
				if ("-1".equals(next.get("parentid"))) {
					Object text = next.get("text");
					Object id = next.get("id");
					if (next.get("id")!=null) {
						checkedNodeIdAndName.put(id.toString(), text);
					}
				}
				if ("-1".equals(next.get("id"))) {
					iterator.remove();
				}
			}
			// The count includes checked supply nodes, as allnodenum does.
			setInitNum(checkedNodes.size());
			List<Long> checkedNodeId = checkedNodeIdAndName.keySet().stream().
					map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
			EntryGrid control = (EntryGrid) getControl("muentryentity");
			int[] selectRows = control.getSelectRows();
			if (selectRows.length==0) {
				return;
			}
			int row = selectRows[0];
			// The tree is rebuilt when the relation's organizations changed since it was drawn.
			isExitOrgId(checkedNodeIdAndName,row);
			QFilter qFilter = new QFilter("demandorg", "in", checkedNodeId);
			setBillListFilter("billlistap",qFilter,row);
			
			// The stock list filters on stockdemandorg, and the relation view accepts a match on
			// either organization field.
			qFilter = new QFilter("stockdemandorg", "in", checkedNodeId);
			setBillListFilter("billlistap1",qFilter,row);
			qFilter=qFilter.or("demandorg","in", checkedNodeId);
			initRelationalView(row,qFilter,false);
			
			// 将取消勾选的设置为可选
			setTreeNodeEnable(nodeId1,treeView,false);
		}
	}
	/**
	 * 设置树节点的disable状态
	 * @param nodeId1 下层组织id
	 * @param treeView 树节点
	 * @param disable 是否置灰
	 */
	private void setTreeNodeEnable(Object nodeId1,TreeView treeView,Boolean disable) {
		// Redraws the tree from the cached root with one demand node's disabled state set,
		// restoring the live check marks; checked ids that are not in the cached tree are skipped.
		if (nodeId1==null ||nodeId1.toString().isEmpty()) {
			return;
		}
		List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
		String treeNodeCache = getPageCache().get("treeviewap");
		
		if (treeNodeCache==null || treeNodeCache.isEmpty()) {
			return ;
		}
		TreeNode root =(TreeNode)SerializationUtils.deSerializeFromBase64(treeNodeCache);
		List<TreeNode> children = root.getChildren();
		if (children==null) {
			return;
		}
		for (TreeNode treeNode : children) {
			if (nodeId1.toString().equals(treeNode.getId())) {
				treeNode.setDisabled(disable);
			}
		}
		List<TreeNode> list = new ArrayList<>();
		for (String id : checkedNodeIds) {
			TreeNode treeNode = root.getTreeNode(id);
			if (treeNode!=null) {
				list.add(treeNode);
			}
		}
		treeView.deleteAllNodes();
		treeView.addNode(root);
		treeView.updateNode(root);
		treeView.checkNodes(list);
	}
	/**
	 * 判断节点是否已经存在，并刷新树
	 * @param nodeMap 当前选中的树节点
	 * @param row 多组织供需行号
	 */
	private void isExitOrgId(Map<String, Object> nodeMap,int row) {
		// Compares the tree with the enabled node details now stored for the relation; when an
		// organization was added or removed, the tree is rebuilt, the root unchecked, the
		// previously checked demand nodes checked again and a tip shown.
		String muid = getParentId(row);
		DynamicObjectCollection query = QueryServiceHelper.query("mrp_nodedetails", 
				"demandorg,demandorg.id,demandorg.name,demandorg.number", new QFilter[]{
				new QFilter("parentdnyid","=",muid).and("enable","=","1")
		});
		List<String> demandIdList = new ArrayList<>(8);
		List<String> nameList = new ArrayList<>(8);
		for (DynamicObject dynamicObject :query ) {
			if (!"0".equals(dynamicObject.getString("demandorg.id"))) {
				demandIdList.add(dynamicObject.getString("demandorg.id"));
			}
		}
		List<TreeNode> checkNode = getCheckNode(nodeMap.keySet(),demandIdList,nameList);
		if (nameList.size()!=0) {
			String tip = String.format(ResManager.loadKDString("多组织供需组织关系有变动，组织运算范围重新被加载。",
					"PlanProgramBaseNewPlugin_50", "mpscmm-msplan-formplugin", new Object[0]));
			initTreeView(row);
			TreeView treeView = (TreeView) getControl("treeviewap");
			treeView.uncheckNode("-1");
			treeView.checkNodes(checkNode);
			getView().showTipNotification(tip);
		}
	}
	/**
	 * 获取重新过滤后新的列表
	 * @param checkedNodeId 树选中的组织
	 * @param demandIdList 已存组织
	 * @param nameList 删除的组织
	 * @return
	 */
	private List<TreeNode> getCheckNode(Set<String> checkedNodeId, List<String> demandIdList,List<String> nameList) {
		// Returns the cached tree's checked demand nodes and fills nameList with each tree node
		// missing from the stored ids (by name) and each stored id missing from the tree (by id).
		// Example: tree 10 and 11, stored 10 and 12, checked 10 return node 10 and list 11's name
		// and 12.
		List<TreeNode> list = new ArrayList<>(8);
		List<String> idList = new ArrayList<>(8);
		String treeviewap = getPageCache().get("treeviewap");
		if (treeviewap==null ||treeviewap.isEmpty()) {
			return list;
		}
		TreeNode treeNode = (TreeNode)SerializationUtils.deSerializeFromBase64(treeviewap);
		List<TreeNode> childrens = treeNode.getChildren();
		
		for (TreeNode treeNode_c : childrens) {
			idList.add(treeNode_c.getId());
			if (checkedNodeId.contains(treeNode_c.getId())) {
				list.add(treeNode_c);
			}
			if (!demandIdList.contains(treeNode_c.getId())) {
				nameList.add(treeNode_c.getText());
			}
		}
		for (String s : demandIdList) {
			if (!idList.contains(s)) {
				nameList.add(s);
			}
		}
		return list;
	}
	/**
	 * 初始化树节点及子节点数据
	 * @param row 多组织供需行号
	 * @param treeNodes 默认选中的节点
	 */
	private TreeNode initTreeNode(int row,List<TreeNode> treeNodes) {
		// 将所有节点拼成树
		TreeNode treeNode = new TreeNode("", "-1", ResManager.loadKDString("全部","PlanProgramBaseNewPlugin_39","mpscmm-msplan-formplugin", new Object[0]));
		
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("muentryentity", row);
		// Without a row the root is returned with no children.
		if (entryRowEntity==null) {
			return treeNode;
		}
		String muid = entryRowEntity.getString("muid");
		QFilter qFilter = new QFilter("parentdnyid", "=", muid).and("enable", "=", "1");
		DynamicObject[] load = BusinessDataServiceHelper.load("mrp_nodedetails", "id,demandorg,defaultsupply,defaultsupply.defaultsupplyorg", new QFilter[] {qFilter});
		// 将节点按需求组织归类，将供应置为disable状态
		treeNode.setColor("black");
		treeNode.setIsOpened(true);
		
		List<TreeNode> list = new ArrayList<>(8);
		//总数量
		int i=0;
		//默认勾选的数量
		int j=0;
		for (DynamicObject dynamicObject : load) {
			TreeNode treeNode_c = new TreeNode();
			treeNode_c.setIsOpened(true);
			treeNode_c.setColor("black");
			// 需求组织的对象
			DynamicObject dynamicObject_dem = dynamicObject.getDynamicObject("demandorg");
			if (dynamicObject_dem!=null) {
				// 需求组织的供应组织
				DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("defaultsupply");
				// 需求组织对象的id
				Long id = dynamicObject_dem.getLong("id");
				
				treeNode_c.setText(dynamicObject_dem.getString("name"));
				treeNode_c.setId(id.toString());
				treeNode_c.setParentid("-1");
				// Demand organizations in saveidList start checked; j counts them and their supply
				// nodes, while i counts every non-root node.
				if (saveidList.contains(id)) {
					treeNodes.add(treeNode_c);
					j++;
				}
				List<TreeNode> list_c = new ArrayList<>(8);
				i++;
				// Supply nodes get generated global ids instead of organization ids, so each one
				// has its own id.
				long[] ids = getIds(dynamicObjectCollection.size());
				int k=0;
				for (DynamicObject dynamicObject_def : dynamicObjectCollection) {
					TreeNode treeNode_cc = new TreeNode();
					treeNode_cc.setColor("black");
					treeNode_cc.setDisabled(true);
					DynamicObject dynamicObject_sup = dynamicObject_def.getDynamicObject("defaultsupplyorg");
					treeNode_cc.setText(dynamicObject_sup.getString("name"));
					treeNode_cc.setId(String.valueOf(ids[k]));
					treeNode_cc.setParentid(id.toString());
					list_c.add(treeNode_cc);
					
					if (saveidList.contains(id)) {
						j++;
					}
					k++;
					i++;
				}
				treeNode_c.setChildren(list_c);
				list.add(treeNode_c);
			}
		}
		// 将所有节点的数量放到pageCache中
		this.getPageCache().put("allnodenum", i+"");
		// 关联单据多组织已经有值，并且默认值也选中了，即是老数据，将默认值初始化进树控件
		
		if (list.size()==treeNodes.size() || saveidList.size() == 0) {
			// When every demand organization is saved or nothing is saved, only the root is
			// checked and the label shows the total; otherwise the saved ones are checked.
			// Example: two demand orgs with two supply orgs each give i 6; saving only the first
			// gives j 3.
			treeNodes.clear();
			this.initNum=i;
			treeNodes.add(treeNode);
		}else {
			initNum = j;
		}
		treeNode.setChildren(list);
		return treeNode;
	}
	

	/**
	 * 生成全局Id列表
	 * @param size 获取的Id个数
	 * @return
	 */
	private long[] getIds(int size) {
		// Fresh global ids from the database, one per supply node.
		return DB.genGlobalLongIds(size);
	}
	/**
	 * 设置点击行的背景色
	 * @param row
	 */
	private void setClickEntiryStyle(int row) {
		// 之前点击的行
		String befRow = getPageCache().get("row");
		// The previous row comes from the cached "row", 0 when missing; equal rows are left alone.
		int berRow = 0;
		if(befRow!=null) {berRow = Integer.parseInt(befRow);}
		// 必须满足当前行号和之前点行号不一样
		if (berRow!=row) {
			// 设置之前点击的行和当前行的背景色
			setEntityStyle(berRow,true);
			setEntityStyle(row,false);
		}
	}
	/**
	 * 判断当前点击的节点和之前点击的节点是否不同
	 * @param row
	 * @return
	 */
	public boolean isNodeChange(int row) {
		// 之前点击的行
		String befRow = getPageCache().get("row");
		// A missing cache counts as row 0.
		int berRow = 0;
		if(befRow!=null) {berRow = Integer.parseInt(befRow);}
		if (berRow!=row) {
			return true;
		}
		return false;
	}
	
	/**
	 * 初始化多组织供需数据
	 * @param dynId 当前单据层级配置id
	 */
	private void initMultiorgsupdem(Long dynId) {
		// Lists enabled relations with status C, combined with an alternative match on the
		// record's own relation id.
		QFilter qFilter_enable = new QFilter("enable", "=", "1");
		QFilter qFilter_statc = new QFilter("status", "=", "C");
		QFilter qFilter_all = qFilter_enable.and(qFilter_statc);
		
		if (dynId!=null&&dynId!=0) {
			qFilter_all = qFilter_all.or(new QFilter("id", "=", dynId));
		}
		DynamicObjectCollection query = QueryServiceHelper.query("mrp_multiorgsupdem", "id,name,number", new QFilter[] {qFilter_all});
		if (query!=null && query.size()!=0) {
			// The returned row indexes are used directly as query positions, which lines up only
			// when the entry was empty before.
			int[] rows = this.getModel().batchCreateNewEntryRow("muentryentity", query.size());
			for (int row :rows) {
				this.getModel().setValue("muname", query.get(row).get("name"), row);
				this.getModel().setValue("munumber", query.get(row).get("number"), row);
				this.getModel().setValue("muid", query.get(row).get("id"), row);
			}
		}
		this.getView().updateView("muentryentity");
	}


	
	
	
	
	
	/**
	 * 动态单据列表过滤
	 * @param row
	 * @param qFilter_org
	 */
	public void setBillListQf(int row, QFilter qFilter_org) {
		//获取父级节点
		String muid = this.getParentId(row);
		//单据列表过滤
		QFilter qFilter = new QFilter("parentdnyid", "=", muid);
		// Both lists get the row's relation and, when given, the organization filter.
		if( qFilter_org != null) {
			qFilter = qFilter.and(qFilter_org);
		}
		this.setBillListFilter("billlistap1", qFilter, row);
		this.setBillListFilter("billlistap", qFilter, row);
	}
	
	/**
	 * 初始化页面的分步条
	 * @param setpsMap
	 */
	public void initStepFrontData(List<Map<String, String>> setpsMap) {
		// Needs "nameAndNumber" from getDynMessage; sends the current index, step list, name and
		// number to the step bar, and does nothing without the control.
		CustomControl control = (CustomControl) this.getView().getControl("customcontrolap");
		if(control == null) return;
		Map<String, Object> nameAndNumber = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("nameAndNumber"));
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		//参数设置
		paramsMap.put("action", "init");
		paramsMap.put("current", this.current);
		paramsMap.put("bigTitle", nameAndNumber.get("name"));
		paramsMap.put("steps", setpsMap);
		paramsMap.put("code", nameAndNumber.get("number"));
		control.setData(paramsMap);
	}
	
	public DynamicObject getSaveDynamicObject() {
		// Loads the full record named by the "message" parameter on each call, so each caller gets
		// its own copy; a missing parameter or record throws a business exception.
		Object customParam = this.getView().getFormShowParameter().getCustomParam("message");
		DynamicObject dynamicObject = null;
		if(customParam != null && !customParam.toString().isEmpty()) {
			dynamicObject = BusinessDataServiceHelper.loadSingle(customParam, "mrp_planprogram");
		}
		if(dynamicObject == null) {
			PlanProgramBaseNewPlugin.logger.error("getSaveDynamicObject" + customParam);
			throw new KDBizException(ResManager.loadKDString("没有获取到相关的动态对象。", "PlanProgramBaseNewPlugin_49", "mpscmm-msplan-formplugin", new Object[0]));
		}
		return dynamicObject;
	}
	
	//获取参数信息
	private Long getDynMessage(DynamicObject dynamicObject) {
		// Gathers the header fields that the step bar, title dialog and relation view need into
		// "nameAndNumber".
		Map<String, Object> object = new HashMap<String, Object>(8);
		Long id = 0L;
		if(dynamicObject != null) {
			//节点id串
			String orgrangid = dynamicObject.getString("orgrangid_tag");
			// The saved demand organization ids restore saveidList.
			if(orgrangid != null && !orgrangid.isEmpty()) {
				List<Long> idList = (List<Long>) SerializationUtils.deSerializeFromBase64(orgrangid);
				this.saveidList = idList;
			}
			String step = dynamicObject.getString("step");
			// An empty step means step 0.
			if(step != null && !step.isEmpty()) {
				this.current = Integer.parseInt(step);
			}else {
				this.current = 0;
			}
			object.put("step", step);
			//动态对象编码
			object.put("number", dynamicObject.get("number"));
			//业务组织
			DynamicObject dynamicObject_org = dynamicObject.getDynamicObject("org");
			if(dynamicObject_org != null) {
				this.getPageCache().put("org", dynamicObject_org.getString("id"));
			}
			//名称
			OrmLocaleValue orm = (OrmLocaleValue) dynamicObject.get("name");
			// The name is taken in English or Traditional Chinese for those language tags,
			// otherwise Simplified Chinese.
			String langTag = Lang.get().getLangTag();
			if(Lang.en_US.getLangTag().equals(langTag)) {
				object.put("name", orm.getLocaleValue_en());
			}else if(Lang.zh_TW.getLangTag().equals(langTag)){
				object.put("name", orm.getLocaleValue_zh_TW());
			}else {
				object.put("name", orm.getLocaleValue_zh_CN());
			}
			object.put("ismps", dynamicObject.get("ismps"));
			object.put("ismrp", dynamicObject.get("ismrp"));
			object.put("isreorderpoint", dynamicObject.get("isreorderpoint"));
			//上下限计划参数
			object.put("hiloinv", dynamicObject.get("hiloinv"));
			//动态对象id
			object.put("id", dynamicObject.getLong("id"));
			object.put("ctrlstrategy", dynamicObject.get("ctrlstrategy"));
			//状态
			object.put("status", dynamicObject.getString("status"));
			//多组织供需关系
			DynamicObject mul = dynamicObject.getDynamicObject("mul");
			if(mul != null) {
				object.put("mulid", mul.getLong("id"));
				id = mul.getLong("id");
			}
		}
		// Returns the record's relation id, or 0 without one.
		this.getPageCache().put("nameAndNumber", SerializationUtils.serializeToBase64(object));
		return id;
	}
	
	//获取对应信息
	public Object getFiledValue(String sign) {
		// Reads one header value from "nameAndNumber"; null when not cached.
		String nameAndNumber = this.getPageCache().get("nameAndNumber");
		Map<String, Object> map = new HashMap<String, Object>(8);
		if(nameAndNumber != null && !nameAndNumber.isEmpty()) { 
			map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameAndNumber);
		}
		return map.get(sign);
	}
	
	/**
	 * Three steps whose statuses follow current: step 0 gives process, wait, wait; 1 gives finish,
	 * process, wait; 2 gives finish, finish, process. The list is cached as "step".
	 */
	private List<Map<String, String>> getSetpsMap(){
		List<Map<String, String>> list = new ArrayList<Map<String, String>>(8);
		Map<String, String> map = new HashMap<String, String>(8);
		String orgStepTitle = ResManager.loadKDString("组织参数设置", "PlanProgramBaseNewPlugin_40", "mpscmm-msplan-formplugin", new Object[0]);
		map.put("title", orgStepTitle);
		map.put("status", "process");
		list.add(map);
		Map<String, String> map1 = new HashMap<String, String>(8);
		String modelStepTitle = ResManager.loadKDString("业务模型设置", "PlanProgramBaseNewPlugin_41", "mpscmm-msplan-formplugin", new Object[0]);
		map1.put("title", modelStepTitle);
		map1.put("status", "wait");
		list.add(map1);
		Map<String, String> map2 = new HashMap<String, String>(8);
		String programStepTitle = ResManager.loadKDString("方案参数设置", "PlanProgramBaseNewPlugin_42", "mpscmm-msplan-formplugin", new Object[0]);
		map2.put("title", programStepTitle);
		map2.put("status", "wait");
		list.add(map2);
		if(this.current == 1) {
			Map<String, String> map3 = list.get(0);
			map3.put("status", "finish");
			Map<String, String> map4 = list.get(1);
			map4.put("status", "process");
			Map<String, String> map5 = list.get(2);
			map5.put("status", "wait");
		}else if(this.current == 2) {
			Map<String, String> map3 = list.get(0);
			map3.put("status", "finish");
			Map<String, String> map4 = list.get(1);
			map4.put("status", "finish");
			Map<String, String> map5 = list.get(2);
			map5.put("status", "process");
		}
		this.getPageCache().put("step", SerializationUtils.serializeToBase64(list));
		return list;
	}
	
	public void initRelationalView(int row, QFilter Qfilter, Boolean isSubmit) {
		// Builds the relation view for a row: node details give each demand organization its
		// supply organizations, that map is inverted for supply nodes, saved positions are
		// applied, overlapping nodes trimmed, and all nodes sent to the control. Example: D1
		// supplied by S1 and S2, D2 by S1 gives supply S1 pointing at D1 and D2.
		try {
			Map<String, String> idAndName = new HashMap<String, String>(8);
			List<Map<String, Object>> cast;
			cast = new ArrayList<Map<String, Object>>(8);
			Boolean isThisPage = this.getPosition(row, cast);
			//获取需求组织与供给组织，供给组织是个集合
			Map<String, Set<String>> map = this.getSupplyAndDemandOrg(idAndName, Qfilter, row);
			//初始化需求组织，
			Map<String, OrgNode> orgDemandNodeMap = this.initOrgNode(map, idAndName, "demand", cast, isThisPage);
			//初始化供给组织，供给组织是个集合，节点id对应节点名称，一个节点对应多个指向节点
			Map<String, Set<String>> nodePointMap = this.initOrgNodePointId(map);
			// Supply nodes come from the inverted map: key is the supply org, value the demand
			// orgs it points at.
			Map<String, OrgNode> orgSupplyNodeMap = this.initOrgNode(nodePointMap, idAndName, "supply", cast, isThisPage);
			//对数据进行剪裁，删除无效数据
			this.pointMine(orgDemandNodeMap, orgSupplyNodeMap);
			// Demand nodes first, then supply nodes.
			OrgNode[] returnData = this.changeTpoArray(orgDemandNodeMap, orgSupplyNodeMap);
			this.initJsonData(returnData, isSubmit);
		} catch(Exception e) {
			PlanProgramBaseNewPlugin.logger.error("initRelationalView" + e);
			throw new KDBizException(e.getMessage());
		}
	}
	
	//获取是否已经保存
	private Boolean getPosition(int row, List<Map<String, Object>> cast) throws IOException {
		// Fills cast with saved positions and returns true only when the record's own layout is
		// used, which needs the record's relation to be this row's and a non-empty layout;
		// otherwise the relation's stored layout is used and false tells initOrgNode to scale it.
		String muid = this.getParentId(row);
		if(muid != null) {
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("mrp_multiorgsupdem", "id,cussave_tag", new QFilter[] {new QFilter("id","=",Long.parseLong(muid))});
			if(dynamicObject != null) {
				String cussave_tag = "";
				DynamicObject saveDynamicObject = this.getSaveDynamicObject();
				DynamicObject mul = saveDynamicObject.getDynamicObject("mul");
				if(mul != null && muid.equals(mul.getString("id"))) {
					cussave_tag = saveDynamicObject.getString("cussave_tag");
					if(cussave_tag != null && !cussave_tag.isEmpty()) {
						cast.addAll(JSONUtils.cast(cussave_tag, List.class));
						return true;
					}else {
						cussave_tag = dynamicObject.getString("cussave_tag");
						if(cussave_tag != null && !cussave_tag.isEmpty()) {
							cast.addAll(JSONUtils.cast(cussave_tag, List.class));
						}
					}
				}
			}
		}
		return false;
	}
	
	//数据返回
	private void initJsonData(OrgNode[] orgNode, boolean isSubmit) {
		// Does nothing without the control.
		CustomControl control = (CustomControl) this.getView().getControl("customcontrolap1");
		if(control == null) return;
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("action", "init");
		paramsMap.put("returnData", orgNode);
		paramsMap.put("isEnglish", false);
		paramsMap.put("miniSize", false);
		// isConserve tells whether saved positions were applied.
		paramsMap.put("isConserve", this.isxy);
		paramsMap.put("middleSize", true);
		Object step = getFiledValue("step");
		// Step -2, stored after submit, adds middleSize1.
		if(step != null && "-2".equals(step.toString())) {
			paramsMap.put("middleSize1", true);
		}
		//当前执行时间
		paramsMap.put("time", TimeServiceHelper.now().toString());
		if("en-US".equals(Lang.get().getLangTag())) {
			paramsMap.put("isEnglish", true);
		}
		paramsMap.put("hasSearch", false);
		// The relation view is read-only for status B or C, or whenever the caller asks.
		String status_o = this.getSaveDynamicObject().getString("status");
		paramsMap.put("isSubmit", false);
		if(status_o != null) {
			if("A".equals(status_o)) {
				paramsMap.put("isSubmit", false);
			}else if("B".equals(status_o) || "C".equals(status_o)) {
				paramsMap.put("isSubmit", true);
			}
		}
		if(isSubmit) {
			paramsMap.put("isSubmit", true);
		}
		control.setData(paramsMap);
	}
	
	//将map基本数据转成数组
	private OrgNode[] changeTpoArray(Map<String, OrgNode> orgDemandNodeMap, Map<String, OrgNode> orgSupplyNodeMap) {
		// Within each group the order follows HashMap iteration.
		OrgNode[] orgNodes = new OrgNode[orgDemandNodeMap.size() + orgSupplyNodeMap.size()];
		int i = 0;
		for(Map.Entry<String, OrgNode> mapEntry : orgDemandNodeMap.entrySet()) {
			orgNodes[i] = mapEntry.getValue();
			i += 1;
		}
		for(Map.Entry<String, OrgNode> mapEntry : orgSupplyNodeMap.entrySet()) {
			orgNodes[i] = mapEntry.getValue();
			i += 1;
		}
		return orgNodes;
	}
	
	//清除无效数据
	private void pointMine(Map<String, OrgNode> orgDemandNodeMap, Map<String, OrgNode> orgSupplyNodeMap) {
		// Trims organizations present as both demand and supply node: a supply node pointing only
		// at itself is dropped and the demand node points at itself; pointing at itself and
		// others, or only at others, drops the demand node. Example: D1 supplied only by itself
		// leaves one D1 node pointing at D1.
		for(Iterator<Map.Entry<String, OrgNode>> iterator = orgDemandNodeMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, OrgNode> next = iterator.next();
			String key = next.getKey();
			OrgNode orgNode_d = next.getValue();
			if(orgSupplyNodeMap.containsKey(key)) {
				OrgNode orgNode = orgSupplyNodeMap.get(key);
				String[] pointId = orgNode.getPointId();
				if(pointId.length > 0) {
					List<String> list = Arrays.asList(pointId);
					if(list.contains(key)) {
						if(list.size() == 1) {
							orgSupplyNodeMap.remove(key);
							List<String> list1 = new ArrayList<String>(8);
							list1.addAll(list);
							orgNode_d.setPointId(list1.toArray(new String[1]));
						}else {
							iterator.remove();
						}
					}else {
						iterator.remove();
					}
				}
			}
		}
	}
	
	//初始化供给组织对应的节点id(所在的组织节点)
	private Map<String, Set<String>> initOrgNodePointId(Map<String, Set<String>> map) {
		// Inverts demand-to-supply into supply-to-demand sets. Example: {D1: {S1, S2}, D2: {S1}}
		// gives {S1: {D1, D2}, S2: {D1}}.
		Map<String, Set<String>> nodePoint = new HashMap<String, Set<String>>(8);
		for(Map.Entry<String, Set<String>> mapEntry : map.entrySet()) {
			String orgId = mapEntry.getKey();
			Set<String> value = mapEntry.getValue();
			for(String id : value) {
				if(nodePoint.containsKey(id)) {
					Set<String> list = nodePoint.get(id);
					list.add(orgId);
				}else {
					Set<String> list = new HashSet<String>(8);
					list.add(orgId);
					nodePoint.put(id, list);
				}
			}
		}
		return nodePoint;
	}
	
	/**
	 * 获取分录行对应的父级id
	 * @param row
	 * @return
	 */
	public String getParentId(int row) {
		// Relation id (muid) of a row, or null when the row does not exist.
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("muentryentity", row);
		if(entryRowEntity == null)return null;
		return entryRowEntity.getString("muid");
	}
	
	/**
	 * 获取每个需求组织所对应供给组织
	 * @param idAndName
	 * @param qFilter
	 * @param row
	 * @return
	 */
	private Map<String, Set<String>> getSupplyAndDemandOrg(Map<String, String> idAndName, QFilter qFilter, int row){
		// The query yields one row per default supply entry of each enabled node detail of the
		// relation, narrowed by qFilter; rows without a demand organization are skipped, and names
		// of both organizations are collected for node labels.
		Map<String, Set<String>> map = new HashMap<String, Set<String>>(8);
		String muid = this.getParentId(row);
		DynamicObjectCollection query = QueryServiceHelper.query("mrp_nodedetails", "id,demandorg,demandorg.id,demandorg.name,defaultsupply.defaultsupplyorg.id,defaultsupply.defaultsupplyorg.name,nodenumber", new QFilter[] {
				new QFilter("parentdnyid", "=", muid).and("enable", "=", "1"),
				qFilter
		});
		for(DynamicObject dynamicObject : query) {
			//获取需求组织id
			String demandorgid = dynamicObject.getString("demandorg.id");
			String demandorgName = dynamicObject.getString("demandorg.name");
			//获取供给组织id
			String defaultsupplyorgId = dynamicObject.getString("defaultsupply.defaultsupplyorg.id");
			String defaultsupplyorgName = dynamicObject.getString("defaultsupply.defaultsupplyorg.name");
			if(demandorgid == null || demandorgid.isEmpty() || "0".equals(demandorgid)) {
				continue;
			}
			idAndName.put(demandorgid, demandorgName);
			idAndName.put(defaultsupplyorgId, defaultsupplyorgName);
			// A demand organization without supply still gets an empty set, so it appears as a
			// node.
			if(map.containsKey(demandorgid)) {
				Set<String> list = map.get(demandorgid);
				if(defaultsupplyorgId != null && !defaultsupplyorgId.isEmpty()) {
					list.add(defaultsupplyorgId);
				}
			}else {
				//新节点
				Set<String> list = new HashSet<String>(8);
				if(defaultsupplyorgId != null && !defaultsupplyorgId.isEmpty()) {
					list.add(defaultsupplyorgId);
				}
				map.put(demandorgid, list);
			}
		}
		return map;
	}
	
	//初始化节点的基础信息(key,节点id,value,指向节点数组)
	private Map<String, OrgNode> initOrgNode(Map<String, Set<String>> nodePointMap, Map<String, String> idAndName, String sign, List<Map<String, Object>> cast, boolean isThisPage){
		// Supply nodes store their targets as pointId, demand nodes store their sources as
		// beDirectedId.
		Map<String, OrgNode> orgNodeMap = new HashMap<String, OrgNode>(8);
		for(Map.Entry<String, Set<String>> mapEntry : nodePointMap.entrySet()) {
			String orgId = mapEntry.getKey();
			Set<String> value = mapEntry.getValue();
			OrgNode orgNode = new OrgNode(sign);
			orgNode.setId(String.valueOf(orgId));
			orgNode.setName(idAndName.get(orgId));
			String[] pointId = value.toArray(new String[value.size()]);
			if("supply".equals(sign)) {
				//指向的id
				orgNode.setPointId(pointId);
			}else {
				orgNode.setBeDirectedId(pointId);
			}
			orgNodeMap.put(orgId, orgNode);
		}
		// 判断是否已经保存过
		if(cast != null) {
			// Saved positions are matched by organization id. The record's own layout is used as
			// is; a relation layout is scaled by 0.68 and truncated. Example: x 500 becomes 340.
			for(Map<String, Object> map : cast) {
				Object object = map.get("id");
				if(object != null && !object.toString().isEmpty()) {
					OrgNode orgNode = orgNodeMap.get(object.toString());
					if(orgNode != null) {
						this.isxy = true;
						Map<String, Object> map1 = (Map<String, Object>) map.get("position");
						if(isThisPage) {
							if(map1.get("x") instanceof Double) {
								double x = (double) map1.get("x");
								orgNode.setX((int)x);
							}else if(map1.get("x") instanceof Integer) {
								orgNode.setX((Integer) map1.get("x"));
							}
							if(map1.get("y") instanceof Double) {
								double y = (double) map1.get("y");
								orgNode.setY((int)y);
							}else if(map1.get("y") instanceof Integer) {
								orgNode.setY((Integer)map1.get("y"));
							}
						}else {
							if(map1.get("x") instanceof Double) {
								double x = (double) map1.get("x");
								x = x * 0.68;
								orgNode.setX((int)x);
							}else if(map1.get("x") instanceof Integer) {
								double x = (Integer) map1.get("x");
								x = x * 0.68;
								orgNode.setX((int)x);
							}
							if(map1.get("y") instanceof Double) {
								double y = (double) map1.get("y");
								y = y * 0.68;
								orgNode.setY((int)y);
							}else if(map1.get("y") instanceof Integer) {
								double y = (Integer) map1.get("y");
								y = y * 0.68;
								orgNode.setY((int)y);
							}
						}
					}
				}
			}
		}
		return orgNodeMap;
	}
}
