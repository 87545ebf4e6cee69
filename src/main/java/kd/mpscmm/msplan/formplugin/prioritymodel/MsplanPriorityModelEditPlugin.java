/*
 * Backs the edit form of a priority model, whose entry rows each bind a priority element to a
 * field or condition on a chosen demand bill. Clicks on the field or condition cell build a field
 * tree from the demand bill's metadata and open a modal picker. closedCallBack writes the picker's
 * result back to the current entry row. Choosing a priority type rebuilds the rows from that
 * type's entries, and an unsubmit re-syncs them with the stored type. The demand bill F7 is
 * limited to a fixed set of bill numbers, and the header fieldtype value is derived from the app
 * the form was opened in.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.colsAssist.DemandSelectStrategy;
import kd.mpscmm.common.colsAssist.IColsSelectStrategy;
import kd.mpscmm.common.colsAssist.MetaHelper;
import kd.mpscmm.common.enums.ElementTypeEnum;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.formplugin.ResourceRigisterConfigEdit;

/**
 * @description 优先级单据编辑插件
 */
public class MsplanPriorityModelEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 字段选择弹出页面的表单Id
     */
    private final static String FORMID_SELECTFIELD = "msplan_billfieldselect";
    /**
     * Custom-parameter key under which the serialized field tree JSON is passed to both the field
     * picker and the condition form.
     */
    public static final String CUSTPARAM_TREENODES = "treenodes";
    /**
     * Action id that closedCallBack uses to route the field picker's result to the fieldflag and
     * fieldname columns.
     */
    public static final String CALLBACK_TREENODES = "callback_treenodes";
    /**
     * Action id that closedCallBack uses to route the condition form's result to
     * closedCallBackByFunction.
     */
    public static final String CALLBACK_CONDITION = "callback_condition";
    /**
     * Header field key filled by setAppIdParam.
     */
    public static final String FIELDTYPE = "fieldtype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册单元格点击事件
        this.addClickListeners("fieldflag", "conditiondesc");
        // Hooking the demandbill F7 to this plugin makes beforeF7Select run, so the bill lookup is
        // narrowed before it opens.
        BasedataEdit demandBill = this.getControl("demandbill");
        demandBill.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String name = control.getKey();
        // Read once and shared by the fieldflag and conditiondesc branches, so both act on the row
        // the user clicked.
        int currentIndex = getModel().getEntryCurrentRowIndex("entryentity");
        if ("fieldflag".equals(name) && getModel().getValue("demandbill") != null) {
            // 根据需求单据得到对应的单据元实体MainEntityType
            DynamicObject demandBill = (DynamicObject) getModel().getValue("demandbill");
            // The selected demand bill's id value is used as the key to load its entity metadata,
            // which becomes the root of the field tree.
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(demandBill.getString("id"));
            // 初始化参数
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
            // Primary key fields are included in the tree and only physical fields are offered.
            parameter.setIncludePKField(true);
            parameter.setOnlyPhysicsField(true);
            String elementType = (String) getModel().getValue("elementtype", currentIndex);
            // The row's element type picks the prototype property that the tree is matched
            // against. If the type is none of QTY, DATE or ENTITY, or it is ENTITY with no element
            // object, no form opens.
            if (ElementTypeEnum.QTY.getValue().equals(elementType)) {
                // 数字型,即弹出单据上数字型字段
                showFieldForm(parameter, new IntegerProp());
            }else if (ElementTypeEnum.DATE.getValue().equals(elementType)) {
                // 日期型,即弹出单据上日期型字段
                showFieldForm(parameter, new DateProp());
            } else if (ElementTypeEnum.ENTITY.getValue().equals(elementType) && getModel().getValue("elementobject", currentIndex) != null) {
                // 单据型,即弹出引用其他单据字段
                DynamicObject elementObj = (DynamicObject) getModel().getValue("elementobject", currentIndex);
                BasedataProp basedataProp = new BasedataProp();
                // The prototype base-data property carries the row's element object id as its base
                // entity id, so the match can depend on which entity the element refers to.
                basedataProp.setBaseEntityId(elementObj.getString("id"));
               showFieldForm(parameter, basedataProp);
            }
        }else if ("fieldflag".equals(name)) {
            // A click on fieldflag with no demand bill only shows this tip and opens nothing.
            this.getView().showTipNotification(ResManager.loadKDString("需求单据为空，请先维护需求单据。", "MsplanPriorityModelEditPlugin_1", "mpscmm-msplan-formplugin"));
        }else if ("conditiondesc".equals(name) && getModel().getValue("demandbill") != null) {
            DynamicObject entity = (DynamicObject) getModel().getValue("demandbill");
            MainEntityType mainType = ControlUtil.getMainEntityType(entity);
            // A row with no saved condition passes an empty formula to the condition form.
            String conditionJson = "";
            if (getModel().getValue("pentryfruncondition_tag", currentIndex) != null) {
                conditionJson = (String) getModel().getValue("pentryfruncondition_tag", currentIndex);
            }
            if (mainType != null) {
                // A blank element type makes getRequireBillCols return every demand bill column,
                // built with the default DemandSelectStrategy.
                TreeNode billTreeNode = getRequireBillCols("", mainType);
                String fldNodes = SerializationUtils.toJsonString(billTreeNode);
                // Passing false lets the condition refer to entry fields as well as header fields.
                // The result returns under CALLBACK_CONDITION.
                showConditionForm(conditionJson, mainType.getName(), false,
                    fldNodes, CALLBACK_CONDITION);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only the unsubmit operation reconciles the entry rows with the current definition of the
        // selected priority type.
        if ("unsubmit".equals(operateKey)) {
            Object prioritytype = getModel().getValue("prioritytype");
            if (prioritytype != null) {
                // Type entries are keyed by their entry id, which is the value that each model row
                // stores in elementid.
                Map<Long,DynamicObject> exsitEntry = new HashMap<>(16);
                List<DynamicObject> removeIds = new ArrayList<>(16);
                // The priority type is reloaded from the database, so the rows are compared
                // against its stored entries rather than the cached reference.
                DynamicObject mrp_priority_type = BusinessDataServiceHelper.loadSingle(((DynamicObject) prioritytype).getPkValue(),"mrp_priority_type");
                DynamicObjectCollection entryentity = mrp_priority_type.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryentity) {
                    exsitEntry.put(dynamicObject.getLong("id"),dynamicObject);
                }
              DynamicObjectCollection entryentity1 =  getModel().getEntryEntity("entryentity");
                for (DynamicObject dynamicObject : entryentity1) {
                    Long elementid = dynamicObject.getLong("elementid");
                    // Rows whose element still exists take the type's current name, type, object
                    // and sort. If the element type changed, the field chosen earlier no longer
                    // fits, so it is blanked.
                    if(exsitEntry.containsKey(elementid)){
                        DynamicObject dynamicObject1 = exsitEntry.get(elementid);
                        String elementtype = dynamicObject.getString("elementtype");
                        String elementtype1 = dynamicObject1.getString("elementtype");
                        dynamicObject.set("elementname", dynamicObject1.get("elementname"));
                        dynamicObject.set("elementtype",dynamicObject1.get("elementtype"));
                        dynamicObject.set("elementobject",dynamicObject1.get("elementobject"));
                        dynamicObject.set("sort",dynamicObject1.get("sort"));
                        //优先级定义类型变更，需要列里字段清空
                        if(!elementtype.equals(elementtype1)){
                            dynamicObject.set("fieldflag","");
                            dynamicObject.set("fieldname","");
                        }
                     }else{
                       // Rows whose element was removed from the type are only collected here.
                       // They are deleted after the loop so the collection is not changed while it
                       // is being iterated.
                       removeIds.add(dynamicObject);
                    }
                    // Removing each visited id leaves in the map only the type entries that have
                    // no row yet. Example: type entries 1, 2, 3 and rows with elementid 1 and 4
                    // refresh row 1, drop row 4 and append rows for 2 and 3.
                    exsitEntry.remove(elementid);
                }
                for (DynamicObject remove : removeIds) {
                    entryentity1.remove(remove);
                }
                for (Map.Entry<Long, DynamicObject> mapEntry : exsitEntry.entrySet()) {
                    DynamicObject dynamicObject1 = mapEntry.getValue();
                    // Appended rows get the element data and elementid but no field or condition,
                    // so the user must still choose one.
                    DynamicObject dynamicObject = entryentity1.addNew();
                    dynamicObject.set("elementname", dynamicObject1.get("elementname"));
                    dynamicObject.set("elementtype",dynamicObject1.get("elementtype"));
                    dynamicObject.set("elementobject",dynamicObject1.get("elementobject"));
                    dynamicObject.set("elementid",dynamicObject1.get("id"));
                    dynamicObject.set("sort",dynamicObject1.get("sort"));
                }
            }
            // The refresh runs after every unsubmit, even when no priority type is set.
            this.getView().updateView();
        }
    }

    /**
     * Opens the modal condition editor, passing the existing formula, the entity number, the
     * head-only flag as a string and the field tree JSON. sourceCtrlKey becomes the close
     * callback's action id.
     */
    private void showConditionForm(String conditionJson, String entityNumber, boolean onlyHeadFields,
                                   String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", String.valueOf(onlyHeadFields));
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取需求单据列
     *
     * @param elementType     优先级元素类型
     * @param mainEntityType  单据实体
     */
    private TreeNode getRequireBillCols(String elementType, MainEntityType mainEntityType) {

        // Default strategy, kept when the element type is blank or matches none of the three known
        // values.
        IColsSelectStrategy strategy = new DemandSelectStrategy();

        // 优先级元素类型为空，展示需求单所有列
        if (StringUtils.isBlank(elementType)) {
            return new MetaHelper(strategy, mainEntityType).buildTree("");
        }

        // Element types are compared case-insensitively: QTY keeps only quantity fields, DATE
        // keeps date and date-time fields, and ENTITY keeps base-data fields.
        if (StringUtils.equalsIgnoreCase(ElementTypeEnum.QTY.getValue(), elementType)) {
            strategy = new QtyColStrategy();
        } else if (StringUtils.equalsIgnoreCase(ElementTypeEnum.DATE.getValue(), elementType)) {
            strategy = new DateColStrategy();
        } else if (StringUtils.equalsIgnoreCase(ElementTypeEnum.ENTITY.getValue(), elementType)) {
            strategy = new EntityColStrategy();
        }
        return new MetaHelper(strategy, mainEntityType).buildTree("");
    }
    /**
     * Builds the filtered field tree for the demand bill and opens the field picker, whose result
     * returns under CALLBACK_TREENODES.
     */
    private void showFieldForm(BillTreeBuildParameter parameter, IDataEntityProperty property) {
        // 构建单据树型结构
        TreeNode srcBillNode = buildBillTreeNodes(parameter, property);
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showBillFieldForm(nodesJson, CALLBACK_TREENODES);
    }
    /**
     * 弹出单据字段选择页面
     * @param nodesJson 字段树节点json
     * @param custumparam 回调标识
     */
    private void showBillFieldForm(String nodesJson, String custumparam) {
        // Opens the field picker modally, with the tree JSON under CUSTPARAM_TREENODES and the
        // given callback id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, custumparam));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 构建树节点数据
     */
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, IDataEntityProperty property) {
        MainEntityType mainType = parameter.getMainType();
        // Sets the match property on the caller's parameter object before BillFieldEntityHelper
        // builds the flat node list from it.
        parameter.setMatchedProperty(property);
        // The root node has an empty id and the entity's name and display name, and it starts
        // expanded.
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        // 获取字段树结构
        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldTreeNodes(parameter);
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        // The id map is filled completely before any linking, so a child listed ahead of its
        // parent still finds it.
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        for (TreeNode node : fldNodes) {
            TreeNode parentNode = nodeMap.get(node.getParentid());
            // Nodes whose parent id is not in the list hang under the root, and their parentid is
            // reset to the root's empty id so the tree stays consistent.
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        return billNode;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String fieldType = "";
        // fieldtype is derived from the app id only when it is null or blank, so a value already
        // saved on the bill is kept.
        if(getModel().getValue(FIELDTYPE) != null){
            fieldType =  (String) getModel().getValue(FIELDTYPE);
        }
        if(StringUtils.isBlank(fieldType)){
            this.setAppIdParam(this.getView().getFormShowParameter().getAppId());
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill always takes the fieldtype of the app it is being copied in, replacing the
        // copied value.
        this.setAppIdParam(this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if("prioritytype".equals(propertyName) && getModel().getValue("prioritytype") != null){
            // Rows are cleared before rebuilding, so the model ends up with exactly one row per
            // entry of the new type.
            getModel().deleteEntryData("entryentity");
            DynamicObject priorityType = (DynamicObject) getModel().getValue("prioritytype");
            DynamicObjectCollection dynamicObjectCollection = priorityType.getDynamicObjectCollection("entryentity");
            // Distinct element object ids of the type's entries, used to look up their priority
            // definitions in a single query.
            Set<String> elementIds = new HashSet<>(16);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject elementObject = dynamicObject.getDynamicObject("elementobject");
                if(elementObject != null){
                    elementIds.add(elementObject.getString("id"));
                }
            }
            //元素与优先级定义设置预先关联出来
            Map<String, Long> defineMap = new HashMap<>(16);
            // Loads the msplan_priority_define records for this type and these elements into a map
            // from element object id to define id. If two records share an element, the last one
            // read wins.
            QFilter typeFilter = new QFilter("prioritytype", "=", priorityType.getLong("id"));
            QFilter entityFilter = new QFilter("elementobject",  "in", elementIds);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(MsplanPriorityModelEditPlugin.class.getName(), "msplan_priority_define",
                    "id, elementobject", new QFilter[] {typeFilter, entityFilter}, null);) {
                while(dataSet.hasNext()){
                    Row row = dataSet.next();
                    defineMap.put(row.getString("elementobject"), row.getLong("id"));
                }
            }
            // Row counter that keeps each value in the TableValueSetter aligned with its type
            // entry.
            int rowIndex = 0;
            // The rows are created in one batch between beginInit and endInit, and only the entry
            // grid is refreshed afterwards.
            getModel().beginInit();
            TableValueSetter tableValueSetter = new TableValueSetter();
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                long elementEntryId = dynamicObject.getLong("id");
                // elementid stores the type entry's id. afterDoOperation later matches rows to
                // type entries through it.
                tableValueSetter.set("elementid", elementEntryId, rowIndex);
                String elementname = dynamicObject.getString("elementname");
                tableValueSetter.set("elementname", elementname, rowIndex);
                String elementType = dynamicObject.getString("elementtype");
                tableValueSetter.set("elementtype", elementType, rowIndex);
                String sort = dynamicObject.getString("sort");
                tableValueSetter.set("sort", sort, rowIndex);
                String elementObject = "";
                // elementobject and prioritydefine are filled only for type entries that have an
                // element object, and prioritydefine only when a definition was found for it.
                if(dynamicObject.get("elementobject") != null){
                    DynamicObject entity = dynamicObject.getDynamicObject("elementobject");
                    elementObject = entity.getString("id");
                    tableValueSetter.set("elementobject", elementObject, rowIndex);
                    if(defineMap.get(elementObject) != null){
                        tableValueSetter.set("prioritydefine", defineMap.get(elementObject), rowIndex);
                    }

                }
                rowIndex ++;
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", tableValueSetter);
            getModel().endInit();
            this.getView().updateView("entryentity");
        } else if("prioritytype".equals(propertyName)){
            // Clearing the priority type leaves the model with no rows.
            getModel().deleteEntryData("entryentity");
        } else if("demandbill".equals(propertyName)) {
            // Chosen fields belong to the previous demand bill, so every row's fieldflag and
            // fieldname are blanked when the bill changes.
            int rowCount = getModel().getEntryRowCount("entryentity");
            for (int i =0 ; i < rowCount; i ++) {
                this.getModel().setValue("fieldflag", "", i);
                this.getModel().setValue("fieldname", "", i);
            }
        } else if("fieldflag".equals(propertyName)) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            String fieldflag = "";
            // A null fieldflag is written back as an empty string, so the column holds "" rather
            // than null.
            if (getModel().getValue("fieldflag", rowIndex) != null){
                fieldflag =  (String)getModel().getValue("fieldflag", rowIndex);
            }
            if(StringUtils.isBlank(fieldflag)){
                this.getModel().setValue("fieldflag", "", rowIndex);
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CALLBACK_TREENODES.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // The field picker returns the chosen field's id as a string, and the full caption of
            // that field is looked up in the demand bill's metadata.
            String fieldId = (String) closedCallBackEvent.getReturnData();
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            // 获取需求单据的实体类型
            DynamicObject demanbill = (DynamicObject) getModel().getValue("demandbill");
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(demanbill.getString("id"));
            // 获取所选字段的完整标题
            String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
            // fieldname is set before fieldflag, both on the row that was current when the picker
            // closed.
            this.getModel().setValue("fieldname", fieldCaption, rowIndex);
            this.getModel().setValue("fieldflag", fieldId, rowIndex);
        } else if (CALLBACK_CONDITION.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // The condition form returns serialized CRCondition JSON.
            closedCallBackByFunction(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 行级公式回调，需要显示表达式描述、保存当前表达式值
     * @param returnData 回调参数
     */
    private void closedCallBackByFunction(Object returnData) {
        // The raw JSON is stored in the hidden tag column so the condition form can be reopened
        // with it, and the parsed expression description fills the visible conditiondesc column.
        // The JSON is parsed before the row check, and nothing is written when no row is current.
        String json = String.valueOf(returnData);
        int row = getModel().getEntryCurrentRowIndex("entryentity");
        CRCondition condition = SerializationUtils.fromJsonString(json, CRCondition.class);
        if (row >= 0) {
            getModel().setValue("pentryfruncondition_tag", json, row);
            getModel().setValue("conditiondesc", condition.getExprDesc(), row);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the demandbill lookup is filtered. It offers bills in the fixed metadata category
        // plus the two order forms added here.
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if("demandbill".equals(propertyName)) {
            List<String> entityList = getEntityList("0P89LIWGDWP7");
            entityList.add("mrp_pls_order");
            entityList.add("mps_pls_order");
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("number","in",entityList));
        }
    }
    /*
     * 获取指定分类下的单据编码
     */
    private List<String> getEntityList(String typeId) {
        // Reads the design numbers of all entities whose parent is typeId from the metadata
        // database. A category with no children gives an empty list, which the caller still
        // extends.
        String oql = "select fnumber from T_META_ENTITYDESIGN where fparentid = '" + typeId + "'";
        try (DataSet dataSet = DB.queryDataSet(ResourceRigisterConfigEdit.class.getName(), DBRoute.meta, oql)) {
            // A mutable list is returned because beforeF7Select appends to it.
            List<String> list = new ArrayList<String>(16);
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                String fid = (String) row.get("fnumber");
                list.add(fid);
            }
            return list;
        }
    }

    /**
     * 取数量类型字段
     */
    private static class QtyColStrategy extends DemandSelectStrategy {
        /**
         * Keeps only quantity properties. The empty set returned below adds no base-data
         * sub-columns to the tree.
         */
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof QtyProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    /**
     * 取日期类型字段
     *
     */
    private static class DateColStrategy extends DemandSelectStrategy {
        /**
         * Keeps both date and date-time properties. No base-data sub-columns are added.
         */
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof DateProp || pro instanceof DateTimeProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    /**
     * 取关联实体
     *
     */
    private static class EntityColStrategy extends DemandSelectStrategy {
        /**
         * Keeps only base-data reference properties, without expanding their columns.
         */
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof BasedataProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }
    /**
     * 设置AppId对应的业务类型
     */
    private void setAppIdParam(String param) {
        // mds gives A, mrp gives B, sfc gives C, and msplan or msmpmm gives D. Any other app id,
        // null included, is stored unchanged.
        if ("mds".equals(param)) {
            this.getModel().setValue(FIELDTYPE, Character.valueOf('A'));
        } else if ("sfc".equals(param)) {
            this.getModel().setValue(FIELDTYPE, Character.valueOf('C'));
        } else if ("mrp".equals(param)) {
            this.getModel().setValue(FIELDTYPE, Character.valueOf('B'));
        } else if (!"msplan".equals(param) && !"msmpmm".equals(param)) {
            this.getModel().setValue(FIELDTYPE, param);
        } else {
            this.getModel().setValue(FIELDTYPE, Character.valueOf('D'));
        }
    }
}
