package kd.mpscmm.msplan.mrp.formplugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.log4j.Logger;

public class PlanProgramBaseNewPlugin extends AbstractFormPlugin implements ListboxClickListener, TreeNodeClickListener, TreeNodeCheckListener, HyperLinkClickListener {
    private static final Logger logger     = Logger.getLogger(PlanProgramBaseNewPlugin.class);
    private         int    current               = 0;

    private List<Long> saveidList = new ArrayList<>();



    /**
     * 构建优先级要素的供给对象，并写入页面缓存
     *
     * @param priorityTypeCol 优先级要素集合
     * @param businessentity  业务实体
     */
    private Object[] getSupplyObject(DynamicObjectCollection priorityTypeCol, DynamicObject businessentity) {
        Object[] objects = new Object[priorityTypeCol.size()];
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        for (DynamicObject priorityType : priorityTypeCol) {
            stringBuilder.setLength(0);
            Map<String, Object> map = new HashMap<>(8);
            String type = "";
            String elementtype = priorityType.getString("elementtype");
            // 0：数值 1：日期 其他：实体
            if ("0".equals(elementtype)) {
                type = ResManager.loadKDString("数值", "PlanProgramBaseNewPlugin_2", "mpscmm-msplan-formplugin");
            } else if ("1".equals(elementtype)) {
                type = ResManager.loadKDString("日期", "PlanProgramBaseNewPlugin_3", "mpscmm-msplan-formplugin");
            } else {
                type = ResManager.loadKDString("实体", "PlanProgramBaseNewPlugin_4", "mpscmm-msplan-formplugin");
            }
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
        TreeView treeView = this.getControl("treeviewap");
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        List<Long> checkedNodeId = checkedNodeIds.stream()
                .map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toList());

        EntryGrid control = this.getControl("muentryentity");
        int[] selectRows = control.getSelectRows();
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
        String key = ((Control) evt.getSource()).getKey();
        if ("cardentryflexpanelap".equals(key)) {
            this.clickMul();
        } else if ("save".equals(key)) {
            List<Map<String, String>> steps = this.nextStepMap(false);
            this.checkStep(false, null, false);
            this.initStepFrontData(steps);
            this.getPageCache().remove("closetipMessage");
            this.getPageCache().remove("isMove");
            this.getModel().setDataChanged(false);
            removeEdit();
        } else if ("next".equals(key)) {
            this.setCurrent();
            boolean isSave = this.checkStep(true, null, false);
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
            this.checkStep(false, "pre", true);
            List<Map<String, String>> steps = this.perStepMap();
            this.setStepFlexVis(current);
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
            this.checkStep(false, null, true);
            this.submitOperation(true);


        }
    }

    private void clickMul() {
        EntryGrid control = this.getControl("muentryentity");
        int[] selectRows = control.getSelectRows();
        if (!this.hasEdit()) {
            String befRow = this.getPageCache().get("row");
            control.selectRows(Integer.parseInt(befRow));
            return;
        }

        int row = selectRows[0];
        //判断点中的行是否与上次行一样
        if (!this.isNodeChange(row)) {
            return;
        }
        setCloseTipMessage(ResManager.loadKDString("多组织供需关系", "PlanProgramBaseNewPlugin_7", "mpscmm-msplan-formplugin"));
        DynamicObject saveDynamicObject = getSaveDynamicObject();
        //组织范围和关系视图修改时，则提示是否切换
        if (this.isOrgChange(saveDynamicObject) || this.isOrgNodeMove()) {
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
        String befRow = this.getPageCache().get("row");
        this.setRadiofieldValue(Integer.parseInt(befRow), false);
        this.setClickEntiryStyle(row);
        this.getPageCache().put("row", row + "");
        this.setRadiofieldValue(row, true);
        control.selectRows(row);
        this.setStepOneLable(row);
        this.setSaveListValue(saveDynamicObject);
        if(saveidList.size()==0){
            this.setBillListQf(row, null);
            this.initRelationalView(row, new QFilter("1", "=", 1), false);
        }else{
            this.setBillListQf(row, new QFilter("demandorg.id", "in", saveidList));
            this.initRelationalView(row, new QFilter("demandorg.id", "in", saveidList), false);
        }
        this.initTreeView(row);//设置树
        setInitNum(-1);
    }

    private void setSaveListValue(DynamicObject saveDynamicObject) {
        if(saveDynamicObject!=null){
            Long selectMulId = this.getSelectMulId();
            String orgrangid = saveDynamicObject.getString("orgrangid_tag");
            DynamicObject mul = saveDynamicObject.getDynamicObject("mul");
            if(mul!=null&&mul.getString("id").equals(String.valueOf(selectMulId))&&orgrangid!=null&&!orgrangid.isEmpty()){
                List<Long> idList = (List<Long>) SerializationUtils.deSerializeFromBase64(orgrangid);
                this.saveidList = idList;
            }
        }
    }

    public void setCloseTipMessage(String message) {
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
        OperateOption option = OperateOption.create();
        option.setVariableValue("isnew", "1");
        DynamicObject saveDynamicObject1 = getSaveDynamicObject();
        MutexHelper.release("mrp_planprogram", "modify", saveDynamicObject1.getString("id"));
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "mrp_planprogram", new DynamicObject[0], option);
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "PlanProgramBaseNewPlugin_10", "mpscmm-msplan-formplugin"));
            if (isEdit) {
                DynamicObject saveDynamicObject = getSaveDynamicObject();
                saveDynamicObject.set("step", "-2");
                SaveServiceHelper.save(new DynamicObject[]{saveDynamicObject});
                StringBuilder stringBuilder = new StringBuilder(saveDynamicObject.get("id").toString());
                stringBuilder.append(":").append("submit");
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


            if (errorMessage.size() != 0) {
                for (String s : errorMessage) {
                    stringBuilder.append(s).append("\n");
                }
                this.getView().showMessage(ResManager.loadKDString("提交失败。", "PlanProgramBaseNewPlugin_11", "mpscmm-msplan-formplugin"), stringBuilder.toString(), MessageTypes.Default);
            }
        }
    }

    public void removeEdit() {
        this.getPageCache().remove("edit");
        this.setEnableFiled(true);
    }
    public boolean hasEdit(){
        if(this.getPageCache().get("edit")==null&&BillOperationStatus.VIEW.getValue()!=this.getView().getFormShowParameter().getStatus().getValue()){
            return true;
        }else{
            return false;
        }
    }

    private boolean checkStep(boolean isNext, String isPre, boolean isTip) {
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
        try {
            DynamicObject dyn = this.getSaveDynamicObject();
            List<String> errorMessage = new ArrayList<>(8);
            this.checkDay(errorMessage, isTip); //校验天数
            this.reMoveIsNotExistValue(dyn, false);
            this.saveStepThreeValue(dyn);
            if (errorMessage.size() != 0) {
                return false;
            }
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

}
