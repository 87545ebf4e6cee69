package kd.mpscmm.msplan.mrp.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.mpscmm.common.colsAssist.DemandSelectStrategy;
import kd.mpscmm.common.colsAssist.IColsSelectStrategy;
import kd.mpscmm.common.colsAssist.MetaHelper;
import kd.mpscmm.common.enums.ElementTypeEnum;
import kd.mpscmm.msplan.business.helper.PlanProgramHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * 计划方案
 *
 */
public class PlanProgramBaseNewPlugin extends AbstractFormPlugin implements ListboxClickListener, TreeNodeClickListener, TreeNodeCheckListener, HyperLinkClickListener {
    private static class QtyColStrategy extends DemandSelectStrategy {
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof QtyProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNoKey, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    private static class DateColStrategy extends DemandSelectStrategy {
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof DateProp || pro instanceof DateTimeProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNoKey, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    private static class EntityColStrategy extends DemandSelectStrategy {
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
        this.setlableStyle(isedit, "labelap32");
        this.setTreeNodeEdit(isedit);
    }

    public void setTreeNodeEdit(boolean isedit) {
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
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        if (returnData == null) {
            return;
        }
        if ("supply".equals(actionId) || "demand".equals(actionId)) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            ListSelectedRow selectedRow = listSelectedRows.get(0);
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                    "mrp_resourceregister_cf");
            Map<String, Object> modelData = getModelData(dynamicObject);
            if ("supply".equals(actionId)) {
                this.setCloseTipMessage(kd.bos.dataentity.resource.ResManager.loadKDString("供应模型", "PlanProgramBaseNewPlugin_34", "mpscmm-msplan-formplugin", new Object[]{}));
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
            this.getPageCache().put("relativetransfer", returnData.toString());
            this.initCatchFrontData();
        } else if ("entrydemandname".equals(actionId)) {
            try {
                Object[] cast = (Object[]) JSONUtils.cast(returnData.toString(), Object[].class);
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
            DynamicObject saveDynamicObject = this.getSaveDynamicObject();
            this.setCurrent();
            this.getDynMessage(saveDynamicObject);
            this.initStepFrontData(this.getSetpsMap());
            this.removeEdit();
        }
    }

    //给供应信息的匹配维度赋值
    private void setSupplyObjectValue(DynamicObject dynamicObject) {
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
        if (BillOperationStatus.VIEW.getValue() != this.getView().getFormShowParameter().getStatus().getValue()) {
            MutexHelper.release("mrp_planprogram", "modify", this.getFiledValue("id").toString());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.setParentPageId();
        this.setBizChanged(this.getModel().getDataEntity(true), false, "radiogroupfield2", "muentryentity",
                "rearentryentity", "entryentitytype", "resulttype");
        StringBuilder stringBuilder = new StringBuilder();
        //被修改的数据
        if (this.getModel().getDataChanged()) {
            e.setCancel(true);
            //统计改哪些地方了，没保存的
            String changeDesc = this.getModel().getChangeDesc();
            String[] split;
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
                this.releaseLock();
            }
        }

    }

}
