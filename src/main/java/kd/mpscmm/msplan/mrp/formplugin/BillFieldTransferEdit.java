/*
 * Edits a mapping from fields of a source entity (srcbill) onto fields of a target entity
 * (destbill). Each row fills its target from a source field, a formula, a condition, a constant,
 * an "other" field-set result or a flexible-match expression. With the isNew custom parameter,
 * rows live in a custom control whose data is cached Base64-serialized under NOSE and indexed by
 * IDANDROWMAP, and they are copied into entryentity only on save or submit. Without that
 * parameter, entryentity rows are edited directly. Popup editors return through closedCallBack,
 * where a ",<rowId>" suffix on the callback id selects a cached row. Closing compares NOSE with
 * the NOSE_OLD snapshot before discarding edits.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.property.ComboItemsEditPlugin;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.business.helper.MrpEntityTypeUtil;
import kd.mpscmm.msplan.mrp.business.helper.ResourceFieldHelper;
import kd.mpscmm.msplan.mrp.common.consts.BillFieldTransferNotSelectFieldConst;

/**
 * <p>
 *     编辑视图
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BillFieldTransferEdit extends AbstractBasePlugIn implements ItemClickListener {

    // Persisted mapping entry and its columns. The direct editing path reads and writes these row
    // by row. The custom-control path fills them only in customToEntryEntity, which rebuilds the
    // whole entry from the cached rows.
    private static final String ENTRYENTITY = "entryentity";
    private static final String SOURCEFIELDNAME = "sourcefieldname";//源实体字段名称
    private static final String SOURCEFIELDFLAG = "sourcefieldflag";//源实体字段标识
    private static final String SOURCEENTITYFLAG = "sourceentityflag";//源实体实体标识
    // Form ids opened from this plugin. The first is the field-tree picker used for source, target
    // and flexible-dimension fields. The second is the list of flexible metric definitions that
    // click offers when dimension matching is on.
    private static final String FORMID_SELECTFIELD = "msplan_billfieldselect";
    private static final String FORMID_METRICDEFINE = "msplan_flexmetricdefine";
    // Form id of the combined field-set page. openFiledSetPage opens it for "other" rows, and for
    // flexible-match rows when dimension matching is on. Its result comes back under OTHERCALLBACK
    // with the row id attached.
    private static final String MSPALN_FILEDSET = "mspaln_filedset";//其他
    // Both target flag columns receive the same field key, as setTargetValue and the destination
    // callback write it; destfieldname holds only the caption.
    private static final String DESTENTITYFLAG = "destentityflag";
    private static final String DESTFIELDFLAG = "destfieldflag";//目标单字段标识
    private static final String DESTFIELDNAME = "destfieldname";//目标字段名称
    // Custom parameters read by the field picker: the serialized tree, and a "true" marker that
    // showBillFieldForm adds when the callback id contains flexdim.
    public static final String CUSTPARAM_TREENODES = "treenodes";
    public static final String CUSTPARAM_FLEXDIM = "cus_felxdim";

    // Close-callback action ids. When a popup is opened from the custom control, ",<rowId>" is
    // appended, for example "sourcefieldcallback,123", and closedCallBack splits on the comma to
    // send the result to cached row 123 instead of the entry row. These ids therefore must not
    // contain a comma themselves.
    private static final String CALLBACK_SOURCEFIELD = "sourcefieldcallback";
    private static final String OTHERCALLBACK = "othercallback";
    private static final String CALLBACK_DESTFIELD = "destfieldcallback";
    private static final String CALLBACK_CALTEXT = "caltextcallback";
    // Callback id of the combo-constant page opened by showComboForm; its result is a CRFormula
    // JSON string.
    private static final String CALLBACK_CALCOMBOX = "ffieldformuladesc";
    private static final String CALLBACK_FLEXDIM = "flexdim";//选择字段（弹性维度）
    private static final String CALLBACK_FLEXMETRICDEFINE = "callback_flexmetricdefine";//弹性指标定义的返回

    // Basedata fields naming the two entities. getMainEntityType loads their metadata and throws a
    // localized error when the requested one is empty.
    private static final String SRCBILL = "srcbill";//源实体
    private static final String DESTBILL = "destbill";//目标实体
    // Per-row formula columns. calculateexc_tag keeps the full JSON: a CRFormula, or a
    // CRValByConditions for condition rows. calculateexc keeps the raw expression and
    // calculatetext the display text; calculatetext is also the clickable cell that opens the
    // matching editor in click.
    private static final String CAL_EXC = "calculateexc_tag";
    private static final String CAL_CALCULATEEXC = "calculateexc";
    private static final String CAL_TEXT = "calculatetext";

    // Page-cache keys for serialized field trees. The source calculation tree is shared by the
    // formula and condition editors, and propertyChanged drops it on a srcbill change only on the
    // custom-control path. The target tree is dropped on every destbill change.
    private static final String CACHE_SRCBILL_CAL = "cache_srcbilltree_cal";
    private static final String CACHE_DESTBILL = "cache_destbilltree";
    // Entry column holding one of the convert-type codes declared below.
    private static final String CONVERTTYPE = "converttype"; //赋值方式id

    // Platform form id and custom-parameter keys of the formula editor; the condition editor's
    // form id and keys follow. Both editors receive the formula JSON, the entity name, the field
    // tree and the allowed-function XML.
    public static final String FormId_Formula = "botp_formula";
    public static final String CustParamKey_Formula = "formula";
    public static final String CustParamKey_TreeNodes = "treenodes";
    public static final String CustParamKey_EntityNumber = "entitynumber";
    public static final String CustParamKey_FunctionTypes = "functiontypes";

    public static final String FormId_Condition = "botp_valbycondition";
    public static final String CustParamKey_OnlyHeadField = "onlyheadfield";
    public static final String CustParamKey_CRValByConditions = "crvalbyconditions";

    //赋值方式
    private static final String BY_SOURCEFIELD = "0";
    // Convert-type codes stored in converttype: 0 source field, 1 formula, 2 condition, 3
    // constant, 4 other, 5 flexible match. getSaveType and getChangeType translate them to and
    // from the custom control's type strings.
    public static final String BY_CAL = "1";
    public static final String BY_CONDITION = "2";
    public static final String BY_NUMBER = "3";
    public static final String BY_OTHER = "4";
    public static final String BY_FLEXMETRIC = "5";

    // Passed to the condition editor only when the target field is basedata; it carries the base
    // entity id.
    public static final String CustParamKey_Base_entityId ="baseentityid";
    // filter_tag stores the filter grid's condition as JSON. It is written before save or submit
    // and restored in afterBindData. ismatchdim marks a mapping whose entities satisfied
    // isDimMatch.
    private static final String FILTER = "filter_tag";
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String ISMATCHDIM = "ismatchdim";

    // Toolbar item keys under advcontoolbarap2. clear empties the custom control; close runs the
    // unsaved-change check in showTipByCus.
    private static final String CLEAR = "clear";
    private static final String CLOSE = "close";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap2";

    // Page-cache keys of the custom-control path. NOSE holds the current row array, NOSE_OLD the
    // baseline compared on close, IDANDROWMAP maps row id to array position, and CHANGEMAP holds
    // recorded change text. Every method that adds, removes or reorders rows rebuilds IDANDROWMAP
    // together with NOSE.
    private static final String NOSE = "nose";
    private static final String NOSE_OLD = "nose_old";
    private static final String IDANDROWMAP = "idAndRowMap";
    private static final String CHANGEMAP = "changeMap";


    // Event names raised by the custom control and handled in customEvent.
    private static final String ADDROW = "addRow";
    private static final String DELETEROW = "deleteRow";

    private static final String OPENSOURCE = "openSource";
    private static final String OPENTARGET = "openTarget";

    private static final String CHANGESELECT = "changeSelect";
    private static final String ROWDROP = "rowDrop";

    // Row type strings used inside the custom control. getSaveType converts them to stored codes.
    private static final String SOURCE = "source";
    private static final String COMPUTE = "compute";
    private static final String CONSTANT = "constant";
    private static final String CONDITION = "condition";
    private static final String OTHER = "other";
    private static final String FLEXMETRIC = "flexmetric";
    // Column that setAppIdParam and beforeImportData fill from the app id.
    public static final String FIELDTYPE = "fieldtype";

    // Keys of one cached row map. target and source hold "caption key" text, which is split at
    // spaces when written back to the entry. formula holds a display expression, and formula_save
    // holds the serialized formula JSON.
    private static final String FIELD = "field";
    private static final String TARGET = "target";
    private static final String TYPE = "type";
    private static final String TEXT = "text";
    private static final String VALUE = "value";
    private static final String LABEL = "label";
    private static final String EXHIBITION = "exhibition";
    private static final String FIETYPE = "fieType";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String FORMULA_SAVE = "formula_save";
    private static final String FORMULA = "formula";
    private static final String CAST = "cast";

    // Custom parameters sent to the field-set page when it serves a flexible-match row.
    private static final String ISFLEXMETRIC = "isflexmetric";
    private static final String FLEX_TARGET = "flex_target";

    // Custom parameter carrying "srcPk" or "srcPk,destPk" to the field-set page.
    private static final String SRCBILLANDDESTBILLID = "srcbillAndDestbillId";

    // Function names offered by the formula and condition editors. initSupportMethod returns this
    // list unless the two entities form a report-extension model.
    private String[] supportMethod = new String[]{"ROUND", "ABS", "INT", "STRING", "LEFT", "RIGHT", "LOWER", "UPPER", "CONCAT", "REPLACE",
            "LEN", "NOW", "TO_DATE", "DATE", "YMDDATE", "YEAR", "MONTH", "DAY", "QUARTER", "DATEDIF", "DATEADD", "TO_CHAR",
            "GetRelationOrg"};

    // Report-extension variant: the same functions, with GetInwareOrgByOrg and GetPurChaseOrgByOrg
    // in place of GetRelationOrg.
    private String[] supportMethodReportExt = new String[]{"ROUND", "ABS", "INT", "STRING", "LEFT", "RIGHT", "LOWER", "UPPER", "CONCAT", "REPLACE",
            "LEN", "NOW", "TO_DATE", "DATE", "YMDDATE", "YEAR", "MONTH", "DAY", "QUARTER", "DATEDIF", "DATEADD", "TO_CHAR",
            "GetInwareOrgByOrg", "GetPurChaseOrgByOrg"};

    // Captions of the six type options attached to every row. labelList, exhibitionList and
    // fieTypeList are parallel: entry j of each goes into option j, whose value is
    // "<rowId>-(j+1)". Their order and length must therefore stay aligned.
    private List<String> labelList = Lists.newArrayList(
            ResManager.loadKDString("使用源单字段","BillFieldTransferEdit_28",
                    "mpscmm-msplan-formplugin"),
            ResManager.loadKDString("使用计算公式取值","BillFieldTransferEdit_29",
                    "mpscmm-msplan-formplugin"),
            ResManager.loadKDString("按条件进行取值","BillFieldTransferEdit_30",
                    "mpscmm-msplan-formplugin"),
            ResManager.loadKDString("设置常量","BillFieldTransferEdit_31",
                    "mpscmm-msplan-formplugin"),
            ResManager.loadKDString("其他", "BillFieldTransferEdit_32",
                    "mpscmm-msplan-formplugin"),
            ResManager.loadKDString("弹性匹配", "BillFieldTransferEdit_40",
                    "mpscmm-msplan-formplugin"));

    // Short captions for the same six options; textMap uses the same texts, keyed by type.
    private List<String> exhibitionList = Lists.newArrayList(
            ResManager.loadKDString("字段", "BillFieldTransferEdit_34",
                    "mpscmm-msplan-formplugin"),
            ResManager.loadKDString("公式", "BillFieldTransferEdit_35",
                    "mpscmm-msplan-formplugin"),
            ResManager.loadKDString("条件", "BillFieldTransferEdit_36",
                    "mpscmm-msplan-formplugin"),
            ResManager.loadKDString("常量", "BillFieldTransferEdit_37",
                    "mpscmm-msplan-formplugin"),
            ResManager.loadKDString("其他", "BillFieldTransferEdit_32",
                    "mpscmm-msplan-formplugin"),
            ResManager.loadKDString("弹性匹配", "BillFieldTransferEdit_40",
                    "mpscmm-msplan-formplugin"));

    // Type string for each option, in the same order as the two caption lists.
    private List<String> fieTypeList = Lists.newArrayList(SOURCE,COMPUTE,CONDITION,CONSTANT,OTHER, FLEXMETRIC);

    // Maps a type string to the short caption used as a row's text. It is empty until
    // putValueToTextMap runs; setRowData, changeEntryEntityToCuse and clearCusSourceFields each
    // fill it before reading.
    private Map<String,String> textMap = new HashMap<>(8);


    // Only addNoAliasCol writes to this log.
    private static final Log logger = LogFactory.getLog(BillFieldTransferEdit.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these cells reach click(). sourcefieldname and destfieldname are registered,
        // but click has no case for them, so only the two flag cells and calculatetext open
        // editors.
        this.addClickListeners(new String[]{SOURCEFIELDNAME, DESTFIELDNAME,CAL_TEXT,DESTFIELDFLAG,SOURCEFIELDFLAG});
        // Toolbar clicks are routed to itemClick.
        this.addItemClickListeners(new String[]{ADVCONTOOLBARAP});
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);

    }

    /**
     * 工具栏事件
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Clearing empties the control and removes the row cache and its index. It then records a
        // DELETEROW change so that a later close asks before leaving; NOSE_OLD stays as the last
        // baseline.
        if (CLEAR.equals(itemKey)){

            //将数据设置为空
            setDataToNose(new Object[0]);

            //清空缓存
            getPageCache().remove(NOSE);
            getPageCache().remove(IDANDROWMAP);
            putChangeToChache(DELETEROW);
        } else if (CLOSE.equals(itemKey)){
            // Close goes through the change check instead of closing the view directly.
            this.showTipByCus();
        }
    }

    private void showTipByCus(){

        // Decides whether closing needs confirmation. With a dirty model, the view closes at once.
        // With a clean model, a recorded deletion, or any difference between NOSE_OLD and NOSE,
        // opens the confirmation. When either cache is missing or nothing differs, the view
        // closes.
        Map<String, String> changeMap = getChangeMap();
        if (!this.getModel().getDataChanged()){

            if (changeMap.containsKey(DELETEROW)){
                //单据体分录行被删除的情况
                closeTips(changeMap,DELETEROW);
            } else {

                String nose_old = getView().getPageCache().get(NOSE_OLD);
                String nose = getView().getPageCache().get(NOSE);
                if (nose_old != null && nose != null){

                    // Both caches hold Base64-serialized Object[] row arrays written by the
                    // putNose helpers.
                    Object[] nose_oldMap = (Object[]) SerializationUtils.deSerializeFromBase64(nose_old);
                    Object[] noseMap = (Object[]) SerializationUtils.deSerializeFromBase64(nose);

                    //对比两个组件中的数据
                    compareMap(nose_oldMap, noseMap, changeMap);
                    // The map starts empty here, because CHANGEMAP only ever receives DELETEROW
                    // and that case was handled above. Any entry therefore comes from compareMap
                    // under OPENSOURCE.
                    if (changeMap.size() != 0){
                        closeTips(changeMap, OPENSOURCE);
                    } else {
                        this.getView().close();
                    }
                } else {
                    this.getView().close();
                }
            }
        } else {
            this.getView().close();
        }
    }

    private void closeTips(Map<String, String> changeMap, String sign){
        // Shows a save-type confirmation whose detail text is the change description stored under
        // sign. The view ends only in confirmCallBack, on a Yes result whose callback id is close.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE,this);
        String details = changeMap.get(sign);
        String str = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。","BillFieldTransferEdit_57",
                "mpscmm-msplan-formplugin");

        // The two extra entries relabel the dialog's buttons as return-to-edit and exit-directly.
        Map<Integer,String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(2,
                ResManager.loadKDString("返回编辑", "BillFieldTransferEdit_59",
                        "mpscmm-msplan-formplugin"));
        btnNameMaps.put(6,
                ResManager.loadKDString("直接退出", "BillFieldTransferEdit_60",
                        "mpscmm-msplan-formplugin"));
        this.getView().showConfirm(str, details, MessageBoxOptions.OKCancel, ConfirmTypes.Save,confirmCallBacks, btnNameMaps);
    }
    /**
     * 源实体改变时，清空分录中的源实体字段
     */
    public void clearSourceFields(){
        // Entry-path reset used when srcbill changes without dimension matching. Every entry row
        // keeps its target but loses its source field and all three formula columns.
        int count = this.getModel().getEntryRowCount(ENTRYENTITY);
        for (int i = 0; i < count; i++) {
            this.getModel().setValue(SOURCEENTITYFLAG, null, i);
            this.getModel().setValue(SOURCEFIELDFLAG, null, i);
            this.getModel().setValue(SOURCEFIELDNAME, null, i);

            this.getModel().setValue(CAL_CALCULATEEXC, null, i);
            this.getModel().setValue(CAL_TEXT, null, i);
            this.getModel().setValue(CAL_EXC, null, i);
        }
    }

    /**
     * 目标单与源单是否符合维度匹配的条件
     * @return true：符合，false：不符合
     */
    protected boolean isDimMatch(){
        // Both entities must be chosen. Dimension matching then holds when BillFieldEntityHelper
        // treats both as msplan models, or when the pair is one of five fixed source-to-target
        // entity numbers. Direction matters: mps_pls_order to mps_routemmodel matches, while the
        // reverse pair does not.
        if (this.getModel().getValue(SRCBILL) == null || this.getModel().getValue(DESTBILL) == null){
            return false;
        }

        DynamicObject srcBillObject = (DynamicObject) this.getModel().getValue(SRCBILL);
        DynamicObject destBillObject = (DynamicObject) this.getModel().getValue(DESTBILL);
        //如果都是弹性维度模型，则符合
        if (BillFieldEntityHelper.isAllMsplanModel(new DynamicObject[]{srcBillObject, destBillObject})){
            // Both entities being msplan models is enough, whatever their numbers.
            return true;
        }

        if (srcBillObject != null && destBillObject != null){
            String srcEntity = srcBillObject.getString(NUMBER);
            String destEntity = destBillObject.getString(NUMBER);
            // Fixed pairs compared by entity number; any pair not listed returns false.
            if (("mrp_pls_order".equals(srcEntity) && "mrp_capacitydefine_model".equals(destEntity))
            || ("mrp_resourcereq".equals(srcEntity) && "mrp_capacitydefine_model".equals(destEntity))
            || ("mps_pls_order".equals(srcEntity) && "mps_pls_assignedorder".equals(destEntity))
             || ("mps_pls_assignedorder".equals(srcEntity) && "mps_routemmodel".equals(destEntity))
                || ("mps_pls_order".equals(srcEntity) && "mps_routemmodel".equals(destEntity))){
                return true;
            }
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The flag is read before the switch, so it reflects the state before this change. Nothing
        // in this class sets it back to false, so once it is true, later entity changes keep
        // taking the dimension-match branches.
        String key = e.getProperty().getName();
        Boolean isMatchDim = (Boolean) this.getModel().getValue(ISMATCHDIM);

        switch (key){
            //切换源实体，将清空分录
            case SRCBILL:

                // With dimension matching, every entry row is deleted and, on the custom path, the
                // control and its caches are emptied. Without it, targets survive and only
                // source-side data is cleared: entry columns through clearSourceFields, and cached
                // rows through clearCusSourceFields.
                if (isMatchDim || isDimMatch()){
                    this.getModel().deleteEntryData(ENTRYENTITY);
                    if (!isMatchDim){
                        this.getModel().setValue(ISMATCHDIM, true);
                    }

                    //当且仅当新增单据体时，才会进行JSON数据的初始化
                    if (getIsNew()){
                        //设置控件数据为空
                        setDataToNose(new Object[0]);

                        //并且将相关缓存也清除
                        getPageCache().remove(CACHE_SRCBILL_CAL);
                        getPageCache().remove(NOSE);
                        getPageCache().remove(IDANDROWMAP);
                    }
                } else {
                    this.clearSourceFields();
                    //当且仅当新增单据体时，才会进行分录的初始化
                    if (getIsNew()){
                        //并且将相关缓存也清除
                        getPageCache().remove(CACHE_SRCBILL_CAL);
                        clearCusSourceFields();
                    }
                }

                // The filter grid restarts with an empty condition every time. It is then enabled
                // with the new source entity's columns, or disabled when no source is chosen.
                FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
                filterGrid.SetValue(new FilterCondition());
                DynamicObject bill = (DynamicObject) this.getModel().getValue(SRCBILL);
                if (bill != null) {
                    this.getView().setEnable(true, FILTERGRIDAP);
                    String number = bill.getString(NUMBER);
                    setFilterByDestBillType(number);
                } else {
                    this.getView().setEnable(false, FILTERGRIDAP);
                }
                this.getView().updateView(FILTERGRIDAP);
                break;
            //目标实体改变时，清空分录并按必录字段初始化
            case DESTBILL:

                //清空分录
                this.getModel().deleteEntryData(ENTRYENTITY);
                //清空缓存
                getPageCache().remove(CACHE_DESTBILL);

                // A target change always starts from no rows: the entry is emptied, the cached
                // target tree is dropped, and this call empties the control and NOSE. It still
                // evaluates getNoseData first, which rewrites IDANDROWMAP for rows that are then
                // discarded.
                initJsonData(true);
                // With dimension matching, rows stay empty and the user adds them. Otherwise, one
                // entry row per required target field is created, and on the custom path the
                // control gets matching rows as well.
                if (isMatchDim || isDimMatch()){

                    if (!isMatchDim){
                        this.getModel().setValue(ISMATCHDIM, true);
                    }
                } else {
                    setMustInputFields();
                    //当且仅当新增单据体时，才会进行分录的初始化
                    if (getIsNew()){
                        initJsonData(false);
                    }
                }
                break;
            //重新选择传递方式时，清空源实体字段和计算公式
            case CONVERTTYPE:
                // A change set can span several rows. Each changed row whose new code is not blank
                // loses its source and formula values.
                for (ChangeData changeData : e.getChangeSet()) {
                    convertTypeChanged(changeData.getRowIndex());
                }
                break;
            case DESTFIELDNAME:
                // Emptying a caption cell also clears the hidden flags behind it; see
                // clearDesttext and cleaSourcetext.
                this.clearDesttext();
                break;
            case SOURCEFIELDNAME:
                this.cleaSourcetext();
            default:
                break;

        }

    }

    public void setMustInputFields(){
        // Appends one entry row per required field of the target entity, in the map's iteration
        // order. It writes the field key into both target flag columns and the full display
        // caption into the name column. Row indexes start at 0, so the entry must already be
        // empty, which the destbill handling ensures by deleting rows first.
        DynamicObject bill = (DynamicObject) this.getModel().getValue(DESTBILL);
        if (bill != null){
            MainEntityType mainEntityType = getMainEntityType(DESTBILL);
            Map<String, IDataEntityProperty> mustEnableFieldsMap = BillFieldEntityHelper.getMustInputFields(mainEntityType);

            //设置分录
            if (!mustEnableFieldsMap.isEmpty()){
                // Rows are created in one batch, then filled by index.
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, mustEnableFieldsMap.size());

                int rowIndex = 0;
                for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : mustEnableFieldsMap.entrySet()) {
                    this.getModel().setValue(DESTENTITYFLAG, entityPropertyEntry.getKey(), rowIndex);
                    this.getModel().setValue(DESTFIELDFLAG, entityPropertyEntry.getKey(), rowIndex);
                    IDataEntityProperty property = entityPropertyEntry.getValue();
                    this.getModel().setValue(DESTFIELDNAME, BillFieldEntityHelper.getAbsoluteDisplayPropertyName(property), rowIndex);
                    rowIndex++;
                }
            }
        }
    }

    private void cleaSourcetext(){

        // The changed row is taken to be the entry's current row. When its source caption becomes
        // empty, both source flags are cleared too, so the row does not keep a field key without a
        // caption.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        OrmLocaleValue srcfieldname = (OrmLocaleValue) this.getModel().getValue(SOURCEFIELDNAME, rowIndex);
        if (StringUtils.isEmpty(srcfieldname.toString())) {
            this.getModel().setValue(SOURCEFIELDFLAG, null, rowIndex);
            this.getModel().setValue(SOURCEENTITYFLAG,null,rowIndex);
        }
    }

    private void clearDesttext(){

        // Emptying the target caption clears the target flags and the whole source side of the
        // current row. Source fields are picked against the target field, so a source chosen for
        // the old target is not kept.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        OrmLocaleValue destfieldname = (OrmLocaleValue) this.getModel().getValue(DESTFIELDNAME, rowIndex);
        if (StringUtils.isEmpty(destfieldname.toString())) {
            this.getModel().setValue(DESTFIELDFLAG, null, rowIndex);
            this.getModel().setValue(DESTENTITYFLAG,null,rowIndex);
            this.getModel().setValue(SOURCEENTITYFLAG, null, rowIndex);
            this.getModel().setValue(SOURCEFIELDNAME, null, rowIndex);
            this.getModel().setValue(SOURCEFIELDFLAG, null, rowIndex);
        }
    }


    /**
     * 界面数据加载完成后初始化分录值
     */
    @Override
    public void afterLoadData(EventObject e) {
        // On the custom path, loading a saved record turns its entry rows into control rows and
        // sets the NOSE_OLD baseline. On the entry path, the entry is shown as loaded.
        if (getIsNew()){
            this.changeEntryEntityToCuse();
        }
    }

    /**
     * 提交后替换校验提示中的字段名称，提交或撤销提交成功后刷新控件数据
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        // After a submit on the custom path, every validation message that contains the
        // target-field caption has that caption replaced with the target-entity caption.
        // setMessage is called for every error, changed or not.
        if (getIsNew() && "submit".equals(e.getOperateKey())){
            String message_t = ResManager.loadKDString("目标单字段名称", "BillFieldTransferEdit_63",
                    "mpscmm-msplan-formplugin");
            if (e.getOperationResult() != null && e.getOperationResult().getValidateResult() != null){
                List<ValidateResult> validateErrors = e.getOperationResult().getValidateResult().getValidateErrors();
                for (ValidateResult validateResult : validateErrors) {
                    List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        String message = operateErrorInfo.getMessage();
                        if (message.contains(message_t)){
                            message = message.replace(message_t, ResManager.loadKDString("目标实体", "BillFieldTransferEdit_62",
                                    "mpscmm-msplan-formplugin"));
                        }
                        operateErrorInfo.setMessage(message);
                    }
                }
            }
        }
        // After a successful submit or unsubmit on the custom path, the cached rows are pushed
        // again unchanged, so that setDataToNose sends an isSubmit flag matching the new status.
        if (("unsubmit".equals(e.getOperateKey()) || "submit".equals(e.getOperateKey())) && e.getOperationResult().isSuccess() && getIsNew()){
            Object[] rowData = getRowData();
            setDataToNose(rowData);
        }
    }

    //将entryentity中的数据转化为自定义控件的数据
    private void changeEntryEntityToCuse() {

        // Rebuilds the custom control from persisted entry rows. Each row gets a fresh global id,
        // so ids differ from one load to the next. NOSE, the NOSE_OLD baseline and IDANDROWMAP are
        // replaced together. An empty entry leaves every cache untouched.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

        if (entryEntity.size() > 0){
            //赋值给textMap
            putValueToTextMap();

            // One row map per entry row, in entry order, with the same shape that setRowData
            // builds.
            Object[] objects = new Object[entryEntity.size()];
            int i = 0;

            //用来保存匹配信息
            Map<String, Integer> idAndRowData = getIdAndRowData();
            // The id map is loaded from the cache, but each fresh id is added at its new position.
            for (DynamicObject dynamicObject : entryEntity) {
                Map<String,Object> message = new HashMap<>(8);

                //设置id
                String id = getId();
                message.put(ID, id);

                //设置字段
                Object[] object =new Object[labelList.size()];

                for(int j=0; j < labelList.size(); j++){
                    Map<String,String> fieldMap = new HashMap<>(8);

                    // Option values are "<id>-1" to "<id>-6". For id 123, the third option
                    // (condition) has value "123-3".
                    fieldMap.put(VALUE,id+"-"+(j+1));
                    fieldMap.put(LABEL, labelList.get(j));
                    fieldMap.put(FIETYPE, fieTypeList.get(j));
                    fieldMap.put(EXHIBITION, exhibitionList.get(j));
                    object[j] = fieldMap;
                }
                message.put(FIELD,object);

                //设置target
                String target = dynamicObject.getString(DESTFIELDNAME) + " " +dynamicObject.getString(DESTENTITYFLAG);
                // Target text is caption, a space, then the key: the format setTargetValue splits
                // on save. Caption "Material" and key "billentry.material" give "Material
                // billentry.material".
                message.put(TARGET, target);

                //设置type
                String type = getChangeType(dynamicObject.getString(CONVERTTYPE));
                // An unknown convert code maps to "". The row's text lookup then yields null, and
                // none of the branches below runs.
                message.put(TYPE, type);

                //设置text
                message.put(TEXT, textMap.get(message.get(TYPE)));

                if (SOURCE.equals(type)){

                    //设置源单字段
                    String source = dynamicObject.getString(SOURCEFIELDNAME) + " " +dynamicObject.getString(SOURCEFIELDFLAG);
                    // Source-field rows use the same "caption key" format for their source.
                    message.put(SOURCE, source);
                } else if (COMPUTE.equals(type)){

                    //设置公式
                    String formula_save = dynamicObject.getString(CAL_EXC);
                    // Formula rows show the formula's translated expression as source and keep the
                    // JSON for the editor. Without saved JSON, both stay unset.
                    if (formula_save != null && !formula_save.isEmpty()){
                        CRFormula formula = SerializationUtils.fromJsonString(formula_save, CRFormula.class);
                        message.put(SOURCE, formula.getExprTran());
                        message.put(FORMULA_SAVE, formula_save);
                    }
                } else if (CONDITION.equals(type)){

                    String formula_save = dynamicObject.getString(CAL_EXC);
                    if (formula_save != null && !formula_save.isEmpty()){
                        // Each condition item's translated expression is joined with a backslash,
                        // and the trailing backslash is dropped: items "A" and "B" give "A\B". If
                        // no item has a formula, source is "". With no items at all, neither
                        // source nor formula_save is set.
                        CRValByConditions valByConditions = SerializationUtils.fromJsonString(formula_save, CRValByConditions.class);
                        if (valByConditions.getItems().size() > 0){
                            StringBuilder sb = new StringBuilder();
                            for (CRValByCondition val : valByConditions.getItems()) {
                                CRFormula formula = val.getFormula();
                                if (formula != null){
                                    sb.append(formula.getExprTran()).append('\\');
                                }
                            }
                            String substring = "";
                            if (sb.length() != 0){
                                substring = sb.substring(0, sb.length() - 1);
                            }
                            message.put(SOURCE, substring);
                            message.put(FORMULA_SAVE, formula_save);
                        }
                    }
                } else if (OTHER.equals(type) || FLEXMETRIC.equals(type)){
                    // Other and flexible-match rows may carry both a source field and a formula.
                    // If the joined source text is blank after trimming, the formula's translated
                    // expression becomes the source. Otherwise it goes under formula, matching how
                    // OTHERCALLBACK fills rows.
                    String formula_save = dynamicObject.getString(CAL_EXC);
                    String source = dynamicObject.getString(SOURCEFIELDNAME) + " " +dynamicObject.getString(SOURCEFIELDFLAG);
                    message.put(SOURCE, source);
                    message.put(FORMULA_SAVE, formula_save);
                    if (source.trim().isEmpty()){

                        if (formula_save != null && !formula_save.isEmpty()){
                            CRFormula formula = SerializationUtils.fromJsonString(formula_save, CRFormula.class);
                            //设置计算公式和计算公式描述
                            message.put(SOURCE, formula.getExprTran());
                        }
                    } else {
                        if (formula_save != null && !formula_save.isEmpty()){
                            CRFormula formula = SerializationUtils.fromJsonString(formula_save, CRFormula.class);
                            //设置计算公式和计算公式描述
                            message.put(FORMULA, formula.getExprTran());
                        }
                    }

                } else if (CONSTANT.equals(type)){
                    // A constant is stored as a CRFormula whose translated expression is the
                    // chosen item's name, so that name shows as the row's source.
                    String formula_save = dynamicObject.getString(CAL_EXC);
                    if (formula_save != null && !formula_save.isEmpty()){
                        CRFormula formula = SerializationUtils.fromJsonString(formula_save, CRFormula.class);
                        //设置常量
                        message.put(SOURCE, formula.getExprTran());
                        message.put(FORMULA_SAVE, formula_save);
                    }
                }

                objects[i] = message;
                // Each fresh id points at its array position.
                idAndRowData.put(message.get(ID).toString(), i);
                i++;
            }

            //保存到缓存
            putNoseDataToPageChache(objects);
            //保存原始数据，关闭时用于比对
            putNoseOldDataToPageChache(objects);
            // NOSE_OLD receives the same rows as NOSE, so closing right after loading finds no
            // differences.
            putIdAndRowDataDataToPageChache(idAndRowData);
            setDataToNose(objects);
        }
    }

    // Inverse of getChangeType: converts a row type string to its stored convert code. An unknown
    // type yields "", which customToEntryEntity then stores as the code.
    private String getSaveType(String type){
        if (CONSTANT.equals(type)){
            return BY_NUMBER;
        } else if (OTHER.equals(type)){
            return BY_OTHER;
        } else if (CONDITION.equals(type)){
            return BY_CONDITION;
        }else if (COMPUTE.equals(type)){
            return BY_CAL;
        } else if (SOURCE.equals(type)){
            return BY_SOURCEFIELD;
        } else if (FLEXMETRIC.equals(type)){
            return BY_FLEXMETRIC;
        }
        return "";
    }

    // Converts a stored convert code to the control's type string; an unknown code yields "".
    private String getChangeType(String type){
        if (BY_NUMBER.equals(type)){
            return CONSTANT;
        } else if (BY_OTHER.equals(type)){
            return OTHER;
        } else if (BY_CONDITION.equals(type)){
            return CONDITION;
        }else if (BY_CAL.equals(type)){
            return COMPUTE;
        } else if (BY_SOURCEFIELD.equals(type)){
            return SOURCE;
        } else if (BY_FLEXMETRIC.equals(type)){
            return FLEXMETRIC;
        }
        return "";
    }

    public String getId(){
        // Row ids are the platform's generated global long ids, as decimal strings. They key
        // IDANDROWMAP and prefix every option value.
        return String.valueOf(DB.genGlobalLongId());
    }


    /**
     * 批量删除源字段
     */
    private void clearCusSourceFields() {
        // Custom-path reset on a source change without dimension matching. Each cached row keeps
        // its id and target, but reverts to type source with empty source, formula and
        // formula_save. Row order is unchanged, so IDANDROWMAP stays valid without rebuilding.
        Object[] rowDatas = getRowData();
        putValueToTextMap();
        for (Object object : rowDatas) {
            Map<String, Object> rowData = (Map<String, Object>) object;

            rowData.put(TYPE, SOURCE);
            rowData.put(TEXT,textMap.get(rowData.get(TYPE)));

            //设置源单字段、公式、公式描述
            rowData.put(SOURCE,"");
            rowData.put(FORMULA,"");
            rowData.put(FORMULA_SAVE, "");
        }
        putNoseDataToPageChache(rowDatas);
        setDataToNose(rowDatas);
    }


    @Override
    public void customEvent(CustomEventArgs e) {

        // Handles events raised by the custom control. deleteRow and rowDrop send the full
        // remaining row array, which replaces NOSE and rebuilds IDANDROWMAP from positions.
        // Single-row events send a map holding at least the row id. Failures inside the try blocks
        // are rethrown as KDBizException with the original message.
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (ADDROW.equals(eventName)){

            //检查源实体和目标实体是否为空
            this.checkEntity();

            // checkEntity throws unless at least one entity is chosen, and then no row is added.
            this.addRow();
        } else if (DELETEROW.equals(eventName)){

            try {
                // The control sends the rows left after the deletion. The change is recorded first
                // so that closing later asks for confirmation.
                Object[] rowDatas = JSONUtils.cast(eventArgs, Object[].class);
                //保存到页面缓存的nose里面
                putChangeToChache(eventName);
                getPageCache().remove(NOSE);
                putNoseDataToPageChache(rowDatas);
                getPageCache().remove(IDANDROWMAP);
                // Positions shift after a deletion, so the id map is rebuilt from the new array.
                Map<String, Integer> idAndRowMap = changeRowData(rowDatas);
                putIdAndRowDataDataToPageChache(idAndRowMap);
            }catch (Exception exception){
                throw new KDBizException(exception.getMessage());
            }
        }  else if (OPENSOURCE.equals(eventName)){
            try {
                // Opens the editor that matches the row's current type; see openPage.
                Map<String, Object> cast = (Map<String, Object>) JSONUtils.cast(eventArgs, Map.class);
                openPage(cast);
            }catch (Exception exception){
                throw new KDBizException(exception.getMessage());
            }
        } else if (OPENTARGET.equals(eventName)){
            try {
                // Opens the target-field picker for the row.
                Map<String, Object> cast = (Map<String, Object>) JSONUtils.cast(eventArgs, Map.class);
                openSourcePage(cast);
            }catch (Exception exception){
                throw new KDBizException(exception.getMessage());
            }
        } else if (CHANGESELECT.equals(eventName)){
            try {
                // The control sends the row id, the new type and its caption. The row's source and
                // formulas are cleared because they were built for the previous type, and the
                // control is redrawn from NOSE.
                Map<String, Object> cast = (Map<String, Object>) JSONUtils.cast(eventArgs, Map.class);
                String id = cast.get(ID).toString();

                Map<String, Integer> idAndRowData = getIdAndRowData();

                Integer row = idAndRowData.get(id);

                Object[] rowDatas = getRowData();

                Map<String, Object> rowData = (Map<String, Object>)rowDatas[row];
                rowData.put(TEXT, cast.get(TEXT));

                // A missing type is treated as flexible match, with the flexible-match caption.
                if (cast.get(TYPE) != null){
                    rowData.put(TYPE, cast.get(TYPE));
                } else {
                    rowData.put(TYPE, FLEXMETRIC);
                    rowData.put(TEXT, ResManager.loadKDString("弹性匹配", "BillFieldTransferEdit_45",
                            "mpscmm-msplan-formplugin"));
                }


                rowData.put(SOURCE, "");
                rowData.put(FORMULA, "");
                rowData.put(FORMULA_SAVE, "");

                putNoseDataToPageChache(rowDatas);
                setDataToNose(rowDatas);
            }catch (Exception exception){
                throw new KDBizException(exception.getMessage());
            }
        } else if (ROWDROP.equals(eventName)){
            try {
                // After a drag, the control sends the rows in their new order. Rebuilding
                // IDANDROWMAP from positions keeps callback ids pointing at the right rows. No
                // change entry is recorded; the NOSE_OLD comparison on close sees the reorder as
                // per-row differences.
                Object[] rowDatas = JSONUtils.cast(eventArgs, Object[].class);
                //保存到页面缓存的nose里面
                getPageCache().remove(NOSE);
                putNoseDataToPageChache(rowDatas);
                getPageCache().remove(IDANDROWMAP);
                Map<String, Integer> idAndRowMap = changeRowData(rowDatas);
                putIdAndRowDataDataToPageChache(idAndRowMap);
            }catch (Exception exception){
                throw new KDBizException(exception.getMessage());
            }
        }
    }



    private void putChangeToChache(String eventName) {
        // Only DELETEROW is recorded. It replaces anything already in the map, and showTipByCus
        // uses its text as the confirmation detail.
        Map<String, String> changeMap = getChangeMap();
        if (DELETEROW.equals(eventName)){
            changeMap.clear();
            changeMap.put(DELETEROW, ResManager.loadKDString("单据体分录行被删除", "BillFieldTransferEdit_51",
                    "mpscmm-msplan-formplugin"));
            getPageCache().put(CHANGEMAP, SerializationUtils.serializeToBase64(changeMap));
        }
    }

    private void removeChangeToChache(){
        // Runs before saving on the custom path. It drops recorded changes and makes the current
        // NOSE the new baseline, so closing after a save compares against the saved rows.
        getPageCache().remove(CHANGEMAP);
        getPageCache().put(NOSE_OLD, getPageCache().get(NOSE));
    }

    private Map<String,String> getChangeMap(){
        // Returns a fresh empty map when nothing is cached. Callers that change the map must write
        // it back themselves, as putChangeToChache does.
        Map<String, String> changeMap = new HashMap<>(8);
        String changeMaps = getPageCache().get(CHANGEMAP);
        if (changeMaps != null){
            changeMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(changeMaps);
        }
        return changeMap;
    }

    private void checkEntity() {

        // Rejects only the case where both entities are empty; one chosen entity is enough to add
        // a row.
        DynamicObject desEntity = (DynamicObject) this.getModel().getValue(DESTBILL);
        DynamicObject srcEntity = (DynamicObject) this.getModel().getValue(SRCBILL);
        if (desEntity == null && srcEntity == null){
            throw new KDBizException(ResManager.loadKDString("源实体和目标实体为空，请先赋值。", "BillFieldTransferEdit_50",
                    "mpscmm-msplan-formplugin"));
        }
    }

    //单据体分录行被删除时，需要将之前Map中的行号进行修正
    private Map<String,Integer> changeRowData(Object[] rowDatas) {
        // Maps each row id to its position. For rows a, b, c with b deleted, the control sends [a,
        // c] and the result is {a=0, c=1}.
        Map<String,Integer> idAndRowData = new HashMap<>(8);
        for (int i = 0; i < rowDatas.length; i++) {
            String id = ((Map<String, Object>) rowDatas[i]).get(ID).toString();
            idAndRowData.put(id, i);
        }
        return idAndRowData;
    }

    /*
    根据不同的返回行来判断，是哪一行返回的

     */
    private void openPage(Map<String, Object> cast) {

        // Routes the control's open request by the row's type string. A type that matches no
        // branch opens nothing.
        String type = cast.get(TYPE).toString();
        if (SOURCE.equals(type)){
            this.openSrcBillFieldList_new(cast);
        } else if (COMPUTE.equals(type)){
            this.openComputePage(cast);
        } else if (CONSTANT.equals(type)){
            this.openConstantPage(cast);
        } else if (CONDITION.equals(type)){
            this.openConditionPage(cast);
        } else if (OTHER.equals(type)){
            openFiledSetPage(cast, false);
        } else if (FLEXMETRIC.equals(type)){

            // Flexible-match rows open the flexible-dimension field picker unless dimension
            // matching is on. In that case they use the field-set page, like other rows.
            Boolean isMatchDim = (Boolean) this.getModel().getValue(ISMATCHDIM);
            if (!isMatchDim){
                this.openFlexDimFieldList(cast);
            } else {
                this.openFiledSetPage(cast, true);
            }
        }
    }

    /**
     * 源单字段选择
     */
    public void openSrcBillFieldList_new(Map<String,Object> cast){

        //源实体
        MainEntityType srcbillMainType = getMainEntityType(SRCBILL);

        // Opens the source-field picker for one cached row, limited to physical fields and to
        // fields matching the row's target. getMainEntityType throws before the target check when
        // srcbill is empty.
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcbillMainType);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);
        // The row's target text is "caption key"; without it there is nothing to match against, so
        // an error is shown.
        String source = cast.get("target").toString();
        if (source == null || source.isEmpty()){
            getView().showErrorNotification(ResManager.loadKDString("请先选择对应的目标实体字段。", "BillFieldTransferEdit_33",
                    "mpscmm-msplan-formplugin"));
            return;
        }

        String id = cast.get(ID).toString();

        // The target text is resolved against the target entity and passed to the tree builder as
        // the matched property.
        setParameterMatchedProperty(DESTBILL, source, parameter);

        TreeNode srcBillNode = this.buildBillTreeNodes(parameter, SRCBILL);
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);

        // The row id travels in the callback id, for example "sourcefieldcallback,123", and
        // closedCallBack writes the picked field back to that row.
        this.showBillFieldForm(nodesJson, CALLBACK_SOURCEFIELD + "," + id);
    }
    /*
     * 弹性指标定义和其他进行整合
     */
    private  void openFiledSetPage(Map<String,Object> cast, boolean isFlexMetric) {

        // srcbill is required and throws a localized error when empty. destbill is optional and
        // appended after a comma, giving "srcPk" or "srcPk,destPk".
        DynamicObject srcbillId = (DynamicObject) this.getModel().getValue(SRCBILL);
        DynamicObject destbillId = (DynamicObject) this.getModel().getValue(DESTBILL);
        String srcbillAndDestbillId = "";

        if (srcbillId != null){

            Object billentityPkValue = srcbillId.getPkValue();
            srcbillAndDestbillId = billentityPkValue.toString();
            if (destbillId != null){
                Object billentityPkValue1 = destbillId.getPkValue();
                srcbillAndDestbillId = srcbillAndDestbillId + "," + billentityPkValue1;
            }
        }else {
            throw new KDBizException(ResManager.loadKDString("源实体为空，请先给源实体赋值。", "BillFieldTransferEdit_25",
                    "mpscmm-msplan-formplugin"));
        }

        // The whole row map is passed Base64-serialized as cast, and the result returns under
        // OTHERCALLBACK with the row id.
        String id = cast.get(ID).toString();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MSPALN_FILEDSET);
        //源实体对应的字段属性
        showParameter.getCustomParams().put(CAST, SerializationUtils.serializeToBase64(cast));
        showParameter.getCustomParams().put(SRCBILLANDDESTBILLID, srcbillAndDestbillId);
        showParameter.setCloseCallBack(new CloseCallBack(this, OTHERCALLBACK + "," + id));
        // For flexible-match rows the page receives isflexmetric "true", plus the row's target
        // text when the row has one.
        if (isFlexMetric){
            showParameter.getCustomParams().put(ISFLEXMETRIC, "true");
            String target = "flexmetricid";
            if (cast.get(TARGET) != null) {

                target = cast.get(TARGET).toString();
                showParameter.getCustomParams().put(FLEX_TARGET, target);
            }

        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 选择常量
     */
    private void openConstantPage(Map<String,Object> cast){
        //目标字段名称
        String destfield = cast.get("target").toString();
        // The row id is carried through to the constant callbacks.
        String id = cast.get(ID).toString();
        this.openConstantView_new(destfield, id);
    }

    private void openConstantView_new(String targetPropName,String id){
        // The target text is "caption key". Only the second space-separated token is used, reduced
        // to its last dotted segment: "Material billentry.material" gives "material".
        if (targetPropName == null || "".equals(targetPropName)){
            getView().showErrorNotification(ResManager.loadKDString("请先选择对应的目标实体字段。", "BillFieldTransferEdit_33",
                    "mpscmm-msplan-formplugin"));
            return;
        }

        MainEntityType destMainType = getMainEntityType(DESTBILL);

        //处理分子实体的情况
        if (targetPropName.contains(" ")){
            // Text without a space is looked up as it stands.
            String[] split = targetPropName.split(" ");
            if (split[1].contains(".")){
                String[] field = targetPropName.split("[.]");
                targetPropName = field[field.length - 1];
            }else {
                targetPropName = split[1];
            }
        }


        IDataEntityProperty targetProperty = destMainType.findProperty(targetPropName);

        // Basedata targets open the base entity's list form, combo targets open the combo page,
        // and any other property type is refused with an error.
        if (targetProperty instanceof BasedataProp) {
            BasedataProp prop = (BasedataProp) targetProperty;
            FormShowParameter para = null;
            if (prop != null) {
                if (prop.getBaseEntityId()==null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择多类别基础资料类型。", "BillFieldTransferEdit_20",
                            "mpscmm-msplan-formplugin"));
                    return ;
                }
                // Without a base entity id or a designed list form there is nothing to list, so a
                // tip is shown instead of a form.
                if (FormMetadataCache.getListFormConfig(prop.getBaseEntityId()) == null) {
                    getView().showTipNotification(ResManager.loadKDString("当前基础资料未设计F7列表。", "BillFieldTransferEdit_21",
                            "mpscmm-msplan-formplugin"));
                    return ;
                }
                para = this.createShowListForm(prop);
            }
            if (para == null) {
                return ;
            }
            // The list selection returns through the shared calculation-text callback with the row
            // id.
            para.setCloseCallBack(new CloseCallBack(this, CALLBACK_CALTEXT + "," + id));
            this.getView().showForm(para);
        } else if (targetProperty instanceof ComboProp){
            // Combo targets return a CRFormula JSON through the combo callback.
            this.showComboForm((ComboProp) targetProperty,CALLBACK_CALCOMBOX + "," + id);
        } else {
            getView().showErrorNotification(
                    ResManager.loadKDString("映射类型为常量时，只支持处理为基础资料和枚举类型的字段。", "BillFieldTransferEdit_22",
                            "mpscmm-msplan-formplugin"));
        }
    }
    /**
     * 显示下拉form
     *
     * @param comboProp      下拉字段属性
     * @param sourceCtrlKey  回调标识
     */
    private void showComboForm(ComboProp comboProp, String sourceCtrlKey) {
        // The combo's items are sent as the serialized list built by getComboItems.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_constantview");
        showParameter.getCustomParams().put("comboProp", getComboItems(comboProp));
        showParameter.setCloseCallBack(new CloseCallBack(this,sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * combo的工具类
     */
    public static class ComboToJsonSerializer {

        /**
         * Holder that lets DcJsonSerializer write combo items as a collection of ValueMapItem.
         */
        private List<ValueMapItem> items = new ArrayList<>();

        /**
         * The annotation declares the collection's element type so the serializer can bind each
         * item.
         */
        @CollectionPropertyAttribute(collectionItemPropertyType = ValueMapItem.class)
        public List<ValueMapItem> getItems() {
            return items;
        }

        public void setItems(List<ValueMapItem> items) {
            this.items = items;
        }
    }

    private Object getComboItems(ComboProp comboProp) {
        // Serializes the combo items through a DcJsonSerializer whose binder is registered with
        // the platform combo-items serializer type.
        List<ValueMapItem> items = comboProp.getComboItems();
        ComboToJsonSerializer comboJson = new ComboToJsonSerializer();
        comboJson.setItems(items);

        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(ComboItemsEditPlugin.ComboJsonSerializer.class));
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));

        Map<String, Object> mapCombo = serializer.serializeToMap(comboJson, null);

        // Returns the "Items" entry of the serialized map. If that entry is absent, the raw
        // ValueMapItem list is returned instead.
        if (mapCombo.get("Items")!= null) {
            return mapCombo.get("Items");
        }

        return items;
    }
    protected FormShowParameter createShowListForm(BasedataProp prop){
        // The list is opened with false here, while click opens the metric-definition list with
        // true, and receiveFlexMetricData loops over several selected rows.
        return ShowFormHelper.createShowListForm(prop.getBaseEntityId(), false);
    }

    /**
     * 条件取值
     */
    private void openConditionPage(Map<String,Object> cast) {
        //目标字段名称
        String destfield = cast.get("target").toString();
        // Keeps the last space-separated token of the target text, which is the field key.
        if (destfield.contains(" ")){
            String[] splits = destfield.split(" ");
            destfield = splits[splits.length - 1];

            if (destfield.contains("[.]")){
                String[] split_e = destfield.split("[.]");
                destfield = splits[split_e.length - 1];
            }
        }
        if (destfield == null || "".equals(destfield)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择对应的目标实体字段。", "BillFieldTransferEdit_33",
                    "mpscmm-msplan-formplugin"));
            return;
        }


        String id = cast.get(ID).toString();
        // The saved condition JSON comes from the cached row, so reopening the editor shows the
        // earlier conditions.
        Map<String, Object> rowDate = getRowDate(id);
        //记录公式的保存信息
        Object object = rowDate.get(FORMULA_SAVE);
        String formula = "";
        if (rowDate.get(FORMULA_SAVE) != null){
            formula = object.toString();
        }
        this.openConditionView_new(destfield, formula, id);
    }

    private void openConditionView_new(String targetPropName, String formula, String id){

        //先查找本地缓存，如果不为空，直接赋值，不需要重复生成树
        String nodesJson = getPageCache(CACHE_SRCBILL_CAL);

        //源实体
        MainEntityType srcMainType = getMainEntityType(SRCBILL);
        // The cached source calculation tree is reused when present. Otherwise it is built with
        // ResourceFieldHelper and cached, so the formula and condition editors share one tree.
        MainEntityType destMainType = getMainEntityType(DESTBILL);
        //处理分子实体的情况
        if (targetPropName.contains(".")){
            // An entry field key such as "billentry.qty" becomes "qty" before the lookup on the
            // target type.
            String[] keys = targetPropName.split("\\.");
            targetPropName = keys[keys.length - 1];
        }

        IDataEntityProperty targetProperty = destMainType.findProperty(targetPropName);
        // A target key that no longer exists on the target entity aborts with an error.
        if (targetProperty == null){
            getView().showErrorNotification(
                    ResManager.loadKDString("目标单字段已经不存在，请重新选择。", "BillFieldTransferEdit_38",
                            "mpscmm-msplan-formplugin"));
            return;
        }

        //先查找之前是否有设置过公式，如果有设置过，则直接取出设置项
        if (StringUtils.isBlank(formula)) {
            // A row without saved conditions sends an empty serialized CRValByConditions.
            CRValByConditions valByConditions = new CRValByConditions();
            formula = SerializationUtils.toJsonString(valByConditions);
        }

        boolean onlyHeadField = false;

        // Both branches open the same editor with callback "caltextcallback,<id>"; they differ
        // only in whether the tree is built and cached first.
        if (StringUtils.isBlank(nodesJson)) {

            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcMainType);
            parameter.setIncludePKField(true);

            TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);//build 计算公式字段
            nodesJson = SerializationUtils.toJsonString(billTreeNode);

            //最后再次设置回缓存
            getPageCache().put(CACHE_SRCBILL_CAL, nodesJson);
            this.showConditionForm(formula,srcMainType.getName(), onlyHeadField,nodesJson ,targetProperty,CALLBACK_CALTEXT + "," + id);

        } else {
            this.showConditionForm(formula,srcMainType.getName(), onlyHeadField,nodesJson ,targetProperty,CALLBACK_CALTEXT + "," + id);
        }
    }


    /**
     * 计算公式
     */
    private void openComputePage(Map<String,Object> cast) {

        //获取行数
        String id = cast.get(ID).toString();
        // The row's saved formula JSON, if any, is passed so the editor starts from it.
        Map<String, Object> rowDate = getRowDate(id);
        //记录公式的保存信息
        Object object = rowDate.get(FORMULA_SAVE);
        String formula = "";
        if (rowDate.get(FORMULA_SAVE) != null){
            formula = object.toString();
        }
        this.openCalBillFieldView_new(formula,id);
    }


    private void openCalBillFieldView_new(String formula, String id){

        //先查找本地缓存，如果不为空，直接赋值，不需要重复生成树
        String nodesJson = getPageCache(CACHE_SRCBILL_CAL);

        //源实体
        MainEntityType sourceMainType = getMainEntityType(SRCBILL);

        // Same tree caching as the condition editor. A blank formula becomes a serialized empty
        // CRFormula before the formula editor opens.
        if (StringUtils.isBlank(nodesJson)) {
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
            parameter.setIncludePKField(true);


            TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
            nodesJson = SerializationUtils.toJsonString(billTreeNode);

            //最后再次设置回缓存
            getPageCache().put(CACHE_SRCBILL_CAL, nodesJson);
            if (StringUtils.isBlank(formula)) {
                CRFormula crFormula = new CRFormula();
                formula = SerializationUtils.toJsonString(crFormula);
            }
            this.showFormulaForm(formula,sourceMainType.getName(),nodesJson,CALLBACK_CALTEXT + "," + id);
        } else {
            if (StringUtils.isBlank(formula)) {
                CRFormula crFormula = new CRFormula();
                formula = SerializationUtils.toJsonString(crFormula);
            }
            this.showFormulaForm(formula,sourceMainType.getName(),nodesJson,CALLBACK_CALTEXT + "," + id);
        }
    }

    /**
     * 赋值到目标实体
     */
    private void openSourcePage(Map<String,Object> cast){
        // Opens the target-field picker for the row. getMainEntityType throws a localized error
        // first when destbill is empty.
        MainEntityType destbillMainType = getMainEntityType("destbill");
        this.openDestBillFieldList_new(cast);
    }
    /**
     * 目标实体字段选择
     */
    private void openDestBillFieldList_new(Map<String,Object> cast) {
        //目标实体
        MainEntityType destbillMainType = getMainEntityType(DESTBILL);
        // Builds the target tree with non-physical fields included, restricted against the row's
        // source field.
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(destbillMainType);
        // The row's source text is "caption key", or empty when no source has been chosen yet.
        String source = cast.get(SOURCE).toString();
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(false);

        String id = cast.get(ID).toString();

        // A blank source sets no matched property, so the full tree is offered.
        setParameterMatchedProperty(SRCBILL, source, parameter);

        TreeNode destBillNode = this.buildBillTreeNodes(parameter, DESTBILL);
        // This tree is rebuilt on every call and then stored in CACHE_DESTBILL.
        String nodesJson = SerializationUtils.toJsonString(destBillNode);

        //重新放入到缓存中，方便后面取值
        getPageCache().put(CACHE_DESTBILL, nodesJson);

        this.showBillFieldForm(nodesJson, CALLBACK_DESTFIELD + "," + id);
    }


    //设置配置过滤条件
    private void setParameterMatchedProperty(String entityField ,String source, BillTreeBuildParameter parameter) {
        // Resolves "caption key" text to a property of the given entity and passes it to the tree
        // builder as the matched property. Blank text leaves the parameter unchanged.
        if (!StringUtils.isBlank(source)) {
            MainEntityType srcbillMainType = getMainEntityType(entityField);
            // For "Supplier supplier.name", each segment before the last is looked up in turn.
            // When that segment is basedata, lookup moves to its base entity's type, so "name" is
            // found on the supplier entity.
            if (source.contains(".") && source.contains(" ")){

                String[] split = source.split(" ");
                source = split[split.length - 1];
                String[] split_e = source.split("[.]");

                // Segments that are not basedata, such as an entry key, leave the lookup type
                // unchanged.
                for (int i = 0; i < split_e.length - 1; i++) {
                    IDataEntityProperty property = srcbillMainType.findProperty(split_e[i]);

                    if (property instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp) property;
                        srcbillMainType = MetadataServiceHelper.getDataEntityType(basedataProp.getBaseEntityId());
                    }
                }
                source = split_e[split_e.length-1];
            }
            // Text without both a dot and a space is looked up whole.
            IDataEntityProperty property = srcbillMainType.findProperty(source);
            parameter.setMatchedProperty(property);
        }
    }


    /**
     * 新增行到组件
     */
    private void addRow(){
        //获取已有组件的数据
        Object[] rowData = this.getRowData();
        // Appends one blank row, with an empty target, at the end. Its id maps to the old array
        // length; with three rows it gets index 3.
        Map<String, Integer> idAndRowData = getIdAndRowData();
        //用来存放新增行和已有行的数据
        Object[] rowData_new = new Object[rowData.length + 1];
        // Existing rows keep their positions, so their id entries stay valid.
        System.arraycopy(rowData,0,rowData_new,0,rowData.length);

        //设置新增行的数据
        Map<String, Object> message =  setRowData("");
        //添加到数组中
        rowData_new[rowData.length] = message;
        // The new row's id is registered at its position.
        idAndRowData.put(message.get(ID).toString(), rowData.length);
        //更新到组件上
        putNoseDataToPageChache(rowData_new);
        putIdAndRowDataDataToPageChache(idAndRowData);
        setDataToNose(rowData_new);
    }

    private Object[] getRowData() {
        // Returns the deserialized cached rows, or an empty array when nothing is cached. Changes
        // reach the control only after putNoseDataToPageChache and setDataToNose.
        Object[] rowData;
        String nosePageCache = getPageCache(NOSE);
        if (nosePageCache != null){
            rowData = (Object[])SerializationUtils.deSerializeFromBase64(nosePageCache);
        } else {
            rowData = new Object[0];
        }
        return rowData;
    }

    private Map<String,Integer> getIdAndRowData(){
        // Returns the deserialized id-to-position map, or an empty map when nothing is cached.
        Map<String, Integer> idAndRowData;
        String idAndRowMap = getPageCache(IDANDROWMAP);
        if (idAndRowMap != null){
            idAndRowData = (Map<String, Integer>) SerializationUtils.deSerializeFromBase64(idAndRowMap);
        } else {
            idAndRowData = new HashMap<>();
        }
        return idAndRowData;
    }
    /**
     * 初始化JSON数据
     */
    private void initJsonData(boolean isInit){

        // Builds rows from the target's required fields, then drops them when isInit is true.
        // Either way, the result becomes both NOSE and the control's data.
        Object[] noseData = this.getNoseData();
        if (isInit){
            noseData = new Object[0];
        }
        //设置到缓存
        putNoseDataToPageChache(noseData);
        //设置到控件上
        setDataToNose(noseData);

    }

    private void putNoseDataToPageChache(Object[] noseData){
        // Every row array is cached Base64-serialized, so the row maps must stay serializable.
        getPageCache().put(NOSE, SerializationUtils.serializeToBase64(noseData));
    }


    private void putNoseOldDataToPageChache(Object[] noseData){
        // Baseline copy compared against NOSE when the form closes.
        getPageCache().put(NOSE_OLD, SerializationUtils.serializeToBase64(noseData));
    }

    private void putIdAndRowDataDataToPageChache(Map<String, Integer> idAndRowData){
        // Kept beside NOSE so that callbacks can find a row by id after deletions and reorders.
        getPageCache().put(IDANDROWMAP, SerializationUtils.serializeToBase64(idAndRowData));
    }

    /**
     * 设置控件数据
     */
    private void setDataToNose(Object[] noseData) {

        // Sends the whole row array with action init every time. When the form has no
        // customcontrolap control, nothing is sent.
        CustomControl control = this.getView().getControl("customcontrolap");
        if (control == null){
            return;
        }

        Map<String,Object> paramsMap = new HashMap<>();

        paramsMap.put("action", "init");
        paramsMap.put("rowData", noseData);
        paramsMap.put("isEnglish", false);
        // isEnglish is true only for the en-US language tag.
        if ("en-US".equals(Lang.get().getLangTag())){
            paramsMap.put("isEnglish",true);
        }

        // isSubmit follows getStatus, so the row data is sent again after submit or unsubmit.
        paramsMap.put("isSubmit",false);
        if (this.getStatus()){
            paramsMap.put("isSubmit",true);
        }
        control.setData(paramsMap);
    }

    private boolean getStatus() {
        // A missing status or status "A" counts as not submitted; any other value sets isSubmit.
        Object status = this.getModel().getValue("status");
        if (status == null || "A".equals(status.toString())){
            return false;
        }
        return true;
    }



    /**
     * 根据目标实体的必录字段生成控件数据
     */
    private Object[] getNoseData() {

        // Builds one control row per required target field, with "caption key" target text like
        // changeEntryEntityToCuse writes. It stores a fresh id map for these rows as a side
        // effect. No target, or no required fields, yields an empty array without touching
        // IDANDROWMAP.
        DynamicObject bill = (DynamicObject) this.getModel().getValue(DESTBILL);
        if (bill != null){
            MainEntityType mainEntityType = getMainEntityType(DESTBILL);
            Map<String, IDataEntityProperty> mustEnableFieldsMap = BillFieldEntityHelper.getMustInputFields(mainEntityType);

            if (!mustEnableFieldsMap.isEmpty()){
                Object[] rowData = new Object[mustEnableFieldsMap.size()];
                Map<String,Integer> map = new HashMap<>(mustEnableFieldsMap.size());

                int k = 0;
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : mustEnableFieldsMap.entrySet()){
                    IDataEntityProperty property = entityPropertyEntry.getValue();
                    String absoluteDisplayPropertyName = BillFieldEntityHelper.getAbsoluteDisplayPropertyName(property);


                    String key = entityPropertyEntry.getKey();
                    // The builder is shared across iterations, so it is reset before each row.
                    sb.setLength(0);
                    sb.append(absoluteDisplayPropertyName).append(' ').append(key);
                    Map<String, Object> message = this.setRowData(sb.toString());
                    map.put(message.get(ID).toString(), k);
                    rowData[k] = message;
                    k++;
                }
                // The id map is cached here even when the caller discards these rows.
                putIdAndRowDataDataToPageChache(map);

                return rowData;
            }
        }
        return new Object[0];
    }

    private Map<String, Object> setRowData(String value) {

        //赋值给textMap
        putValueToTextMap();

        // Template for a new control row: a fresh id, six options, empty source and formula, and
        // type source with its caption. formula_save stays absent until an editor returns.
        Map<String,Object> message = new HashMap<>(8);

        //设置id
        String id = String.valueOf(DB.genGlobalLongId());
        message.put(ID, id);

        //设置字段
        Object[] objects =new Object[labelList.size()];
        for(int i=0; i < labelList.size(); i++){
            Map<String,String> fieldMap = new HashMap<>(8);
            fieldMap.put(VALUE,id+"-"+(i+1));
            fieldMap.put(LABEL, labelList.get(i));
            fieldMap.put(EXHIBITION, exhibitionList.get(i));
            fieldMap.put(FIETYPE, fieTypeList.get(i));

            objects[i] = fieldMap;
        }
        message.put(FIELD, objects);

        //设置源字段
        message.put(SOURCE, "");
        message.put(TARGET, value);

        //设置计算公式描述
        message.put(FORMULA, "");

        //设置类型
        message.put(TYPE, SOURCE);

        //设置字段类型提示
        message.put(TEXT, textMap.get(message.get(TYPE)));

        return message;
    }

    private void setFilterByDestBillType(String number) {
        // Called with the source entity's number from propertyChanged and afterBindData. It loads
        // the entity's filter columns through MrpEntityTypeUtil and points the grid at that
        // entity.
        if (number != null) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
            MrpEntityTypeUtil helper = new MrpEntityTypeUtil();
            List<Map<String, Object>> filterColumns = helper.getFilterColumns(mainEntityType);

            //忽略没有alias的字段
            Map<String, IDataEntityProperty> fields = mainEntityType.getAllFields();

            // Columns of fields whose alias is empty are dropped before they reach the grid.
            List<Map<String, Object>> cols = removeNoAliascol(filterColumns, fields);

            FilterGrid filterGrid = getView().getControl("filtergridap");
            filterGrid.setEntityNumber(mainEntityType.getName());
            filterGrid.setFilterColumns(cols);
            this.getView().updateView(FILTERGRIDAP);
        }
    }

    private List<Map<String, Object>> removeNoAliascol(List<Map<String, Object>> cols, Map<String, IDataEntityProperty> fields) {

        // Collects the positions of columns to drop, then copies the rest in order. A field key
        // "billentry" with alias "" removes the column "billentry" and every column starting with
        // "billentry.". A null alias does not count as empty.
        Iterator<Map.Entry<String, IDataEntityProperty>> fieldIterator = fields.entrySet().iterator();
        List<Integer> indexList = new ArrayList<>();
        List<Map<String, Object>> res = new ArrayList<>();
        while (fieldIterator.hasNext()) {
            Map.Entry<String, IDataEntityProperty> entry = fieldIterator.next();
            IDataEntityProperty entity = entry.getValue();
            String key = entry.getKey();
            String alias = entity.getAlias();
            if ("".equals(alias)) {
                addNoAliasCol(key, indexList, cols);
            }
        }
        // Keeps a column only when its position was not collected; a position collected twice is
        // still dropped once.
        int i=0;
        for (Map<String, Object> map : cols) {
            if (!indexList.contains(i)) {
                res.add(map);
            }
            i++;
        }
        return res;
    }

    /**
     * 根据ID获取指定的字段数据
     * @param id 行id
     * @return 行数据
     */
    public Map<String,Object> getRowDate(String id){

        // Returns the cached row map for a row id, or null when the id is not in IDANDROWMAP.
        Map<String, Integer> idAndRowData = getIdAndRowData();

        //获取行号
        Integer rowNum = idAndRowData.get(id);

        Map<String,Object> rowData = null;
        // NOSE is read only when the id is known.
        if (rowNum != null){
            Object[] rowDatas = getRowData();
            rowData = (Map<String, Object>)rowDatas[rowNum];
        }
        return rowData;
    }

    private void addNoAliasCol(String key, List<Integer> indexList, List<Map<String, Object>> cols) {
        // Any exception, for example from a column without a String fieldName, is logged and ends
        // the scan for this key.
        try {
            int i=0;
            for (Map<String, Object> map : cols) {
                String skey = (String)map.get("fieldName");
                // The prefix test appends a dot, so key "bill" does not remove "billentry".
                if (skey.equals(key) || skey.indexOf(key+".")==0) {
                    indexList.add(i);
                }
                i++;
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void convertTypeChanged(int row) {
        // A blank new code is ignored; any other code clears the row's source and formula columns.
        String convertType = (String) this.getModel().getValue(CONVERTTYPE, row);
        if (StringUtils.isBlank(convertType)) {
            return ;
        }
            this.clearRow(row);
    }

    /**
     * 对当前行字段进行清空处理
     * @param row 当前行
     */
    private void clearRow(int row){
        // Clears all six source and formula columns of the row; the target columns are left alone.
        this.getModel().setValue(SOURCEFIELDNAME, null, row);
        this.getModel().setValue(SOURCEFIELDFLAG,null,row);
        this.getModel().setValue(SOURCEENTITYFLAG,null,row);
        this.getModel().setValue(CAL_EXC, null, row);
        this.getModel().setValue(CAL_CALCULATEEXC, null, row);
        this.getModel().setValue(CAL_TEXT, null, row);
    }

    /**
     * 回调参数接收处理
     *
     * @param e               e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Routes popup results. A comma in the action id means the popup was opened from the
        // custom control: the part after it is the row id, and the result goes into that cached
        // row, which is then pushed back to the control. Without a comma, the result is written
        // into the entry row that is current when the popup closes.
        String actionId = e.getActionId();

        boolean isNew = false;
        String[] split = new String[0];
        // This local isNew only means the callback carried a row id; it is unrelated to getIsNew.
        if (actionId.contains(",")){
            split = actionId.split(",");
            actionId = split[0];
            isNew = true;
        }

        // The result type depends on the popup: a field id string, formula JSON, a list selection
        // or a Base64 map.
        Object returnData = e.getReturnData();

        // Only the entry-path branches use this row index.
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        switch (actionId) {
            //返回
            case CALLBACK_SOURCEFIELD: {
                // The picker returns the chosen field id; a blank result changes nothing.
                if (returnData !=null && !StringUtils.isBlank(returnData)) {
                    String fieldId = (String) returnData;

                    MainEntityType srcbillMainType = getMainEntityType(SRCBILL);
                    // The caption is built from the source entity's metadata for that field id.
                    String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(srcbillMainType, fieldId);
                    if (isNew){

                        // Stored as "caption key", the format setSourceValue splits on save.
                        String sb = fieldCaption + " " + fieldId;
                        //还原回id
                        setRowDataValue(sb, SOURCE, split[1]);
                    } else {
                        this.getModel().setValue(SOURCEFIELDNAME, fieldCaption, row);
                        this.getModel().setValue(SOURCEFIELDFLAG, fieldId, row);
                        // Both source flag columns take the same field key.
                        this.getModel().setValue(SOURCEENTITYFLAG,fieldId,row);
                    }
                }
                break;
            }
            //目标字段传递
            case CALLBACK_DESTFIELD: {
                if (returnData !=null && !StringUtils.isBlank(returnData)) {
                    // The picked target id is built against the target entity's metadata.
                    String fieldId = (String) returnData;
                    MainEntityType srcbillMainType = getMainEntityType(DESTBILL);

                    boolean flag = true;
                    if (isNew){

                        // The duplicate check compares the picked key with the key token of every
                        // cached row's target, the edited row included.
                        List<String> exitField = getExitField(TARGET);
                        if (exitField.contains(fieldId)){
                            flag = false;
                            this.getView().showErrorNotification(ResManager.loadKDString("字段映射信息中已经配置了该目标单字段，不允许重复配置。", "BillFieldTransferEdit_17",
                                    "mpscmm-msplan-formplugin"));
                        }
                        if (flag){
                            // Stored as "caption key", the format setTargetValue splits on save.
                            String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(srcbillMainType, fieldId);

                            String sb = fieldCaption + " " + fieldId;
                            setRowDataValue(sb, TARGET, split[1]);
                        }
                    } else {
                        // On the entry path, every other row's destfieldflag is compared with the
                        // picked id.
                        int index = 0;
                        DynamicObjectCollection coll = getModel().getEntryEntity(ENTRYENTITY);
                        for (Iterator<DynamicObject> its = coll.iterator(); its.hasNext(); ) {
                            DynamicObject it = its.next();
                            String fieldName = it.getString(DESTFIELDFLAG);
                            // The current row is skipped, so choosing the field it already has is
                            // allowed.
                            if (index != row && fieldId.equals(fieldName)) {
                                this.getView().showErrorNotification(ResManager.loadKDString("字段映射信息中已经配置了该目标单字段，不允许重复配置。", "BillFieldTransferEdit_17",
                                        "mpscmm-msplan-formplugin"));
                                flag = false;
                                break;
                            }
                            index++;
                        }
                        if (flag){
                            String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(srcbillMainType, fieldId);
                            this.getModel().setValue(DESTFIELDNAME, fieldCaption, row);
                            this.getModel().setValue(DESTFIELDFLAG, fieldId,row);
                            this.getModel().setValue(DESTENTITYFLAG, fieldId,row);
                        }
                    }
                }
                break;
            }
            case CALLBACK_CALTEXT: {

                // On the custom path, the row's type decides how the result is read. Formula,
                // flexible-match and other rows take a CRFormula, condition rows a
                // CRValByConditions, and constant rows a list selection.
                if (isNew){
                    Map<String, Integer> idAndRowData = getIdAndRowData();
                    Integer rowNum = idAndRowData.get(split[1]);
                    Object[] rowDatas = getRowData();
                    Map<String, Object> rowData = (Map<String, Object>) rowDatas[rowNum];
                    String convertType = rowData.get(TYPE).toString();

                    // A blank string result leaves the row unchanged.
                    if (returnData instanceof String && StringUtils.isNotBlank(returnData)){
                        String formulaJson = (String) returnData;
                        // The translated expression becomes the visible source, and the JSON is
                        // kept for reopening the editor.
                        if (COMPUTE.equals(convertType) || FLEXMETRIC.equals(convertType) || OTHER.equals(convertType)){

                            CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);

                            rowData.put(SOURCE, formula.getExprTran());
                            rowData.put(FORMULA_SAVE, formulaJson);

                            putNoseDataToPageChache(rowDatas);
                            setDataToNose(rowDatas);
                        } else if (CONDITION.equals(convertType)){
                            // Condition items are joined with backslashes exactly as
                            // changeEntryEntityToCuse does. No items clears the row's source and
                            // formula_save.
                            CRValByConditions valByConditions = SerializationUtils.fromJsonString(formulaJson, CRValByConditions.class);
                            if (valByConditions.getItems().size() > 0){
                                StringBuilder sb = new StringBuilder();
                                for (CRValByCondition val : valByConditions.getItems()) {
                                    CRFormula formula = val.getFormula();
                                    if (formula != null){
                                        sb.append(formula.getExprTran()).append('\\');
                                    }
                                }
                                String substring = "";
                                if (sb.length() != 0){
                                    substring = sb.substring(0, sb.length() - 1);
                                }
                                rowData.put(SOURCE, substring);
                                rowData.put(FORMULA_SAVE, formulaJson);
                            } else {
                                rowData.put(SOURCE, "");
                                rowData.put(FORMULA_SAVE, null);
                            }


                            putNoseDataToPageChache(rowDatas);
                            setDataToNose(rowDatas);
                        }

                    } else if (returnData instanceof ListSelectedRowCollection && CONSTANT.equals(convertType)){

                        // An empty selection leaves the row unchanged.
                        if (StringUtils.isBlank(returnData) || ((ListSelectedRowCollection) returnData).size() == 0) {
                            return;
                        }
                        // A basedata constant is stored as a CRFormula: the selected row's name
                        // becomes the translated expression, and its primary key becomes the
                        // expression. setFormulaValue later copies the expression into
                        // calculateexc.
                        CRFormula formula = new CRFormula();
                        formula.setExprTran(((ListSelectedRowCollection) returnData).get(0).getName());
                        formula.setExpression(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue().toString());

                        String json = SerializationUtils.toJsonString(formula);
                        //设置计算公式和计算公式描述
                        rowData.put(SOURCE, formula.getExprTran());
                        rowData.put(FORMULA_SAVE, json);

                        putNoseDataToPageChache(rowDatas);
                        setDataToNose(rowDatas);
                    }
                } else {

                    // On the entry path, the current row's stored convert code decides how the
                    // result is read.
                    if (returnData instanceof String && StringUtils.isNotBlank(returnData)){
                        String formulaJson = (String) returnData;
                        String convertType = (String) this.getModel().getValue(CONVERTTYPE, row);

                        // Formula, other and flexible-match rows store the formula JSON,
                        // expression and description.
                        if (BY_CAL.equals(convertType) || BY_OTHER.equals(convertType) || BY_FLEXMETRIC.equals(convertType)) {
                            this.setCurrentRowForCRFormula(formulaJson, row);
                        } else if (BY_CONDITION.equals(convertType)) {
                            // Condition rows keep the full JSON, the first item's expression when
                            // it has a formula, and the overall description.
                            CRValByConditions valByConditions = SerializationUtils.fromJsonString(formulaJson, CRValByConditions.class);
                            this.getModel().setValue(CAL_EXC, formulaJson, row);
                            if (valByConditions.getItems() != null
                                    && !valByConditions.getItems().isEmpty() &&
                                    valByConditions.getItems().get(0).getFormula() != null) {
                                this.getModel().setValue(CAL_CALCULATEEXC, valByConditions.getItems().get(0).getFormula().getExpression(), row);
                            }
                            this.getModel().setValue(CAL_TEXT, valByConditions.getDescription(), row);
                        }

                    } else if (returnData instanceof ListSelectedRowCollection) {

                        // List selections are used only for constant rows.
                        String convertType = (String) this.getModel().getValue(CONVERTTYPE, row);
                        if (BY_NUMBER.equals(convertType)){

                            if (StringUtils.isBlank(returnData) || ((ListSelectedRowCollection) returnData).size() == 0){
                                return;
                            }
                            this.receiveConstantData((ListSelectedRowCollection) returnData);
                        }
                    }
                }
                break;
            }
            case CALLBACK_CALCOMBOX: {
                // The combo page returns a CRFormula JSON; an empty result changes nothing.
                String formulaJson = (String) returnData;
                if (StringUtils.isEmpty(formulaJson)) {
                    return;
                }

                // On the custom path, the translated expression becomes the row's source; on the
                // entry path, the expression and description go to the formula columns.
                if (isNew){
                    CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);

                    Map<String, Integer> idAndRowData_c = getIdAndRowData();
                    Object[] rowDatas_c = getRowData();

                    Integer rowNum_c = idAndRowData_c.get(split[1]);
                    Map<String, Object> rowData_c =  (Map<String, Object>) rowDatas_c[rowNum_c];

                    rowData_c.put(SOURCE, formula.getExprTran());
                    rowData_c.put(FORMULA_SAVE, formulaJson);

                    putNoseDataToPageChache(rowDatas_c);
                    setDataToNose(rowDatas_c);
                } else {
                    CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);

                    // Entry path: the JSON, the raw expression and the description text.
                    this.getModel().setValue(CAL_EXC, formulaJson, row);
                    this.getModel().setValue(CAL_CALCULATEEXC, formula.getExpression(), row);
                    this.getModel().setValue(CAL_TEXT, formula.getExprDesc(), row);
                }
                break;
            }
            case OTHERCALLBACK: {

                // Only openFiledSetPage opens this callback, and it always adds a row id, so
                // split[1] is present.
                Map<String, Integer> idAndRowData = getIdAndRowData();
                Integer rowNum = idAndRowData.get(split[1]);

                // A row deleted while the page was open is no longer in the map, so the result is
                // dropped.
                if (rowNum == null){
                    return;
                }
                Object[] rowDatas = getRowData();
                Object rowData_object = rowDatas[rowNum];
                if (rowData_object == null){
                    return;
                }
                Map<String, Object> rowData = (Map<String, Object>) rowDatas[rowNum];
                if (returnData != null && !StringUtils.isBlank(returnData)){
                    String fieldId = (String) returnData;
                    // The page returns a Base64-serialized map with optional "field" and
                    // "conditions" entries.
                    Map<String, String> returnMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(fieldId);
                    String field = returnMap.get(FIELD);
                    String conditions = returnMap.get("conditions");
                    // A field becomes the source, with the conditions' translated expression under
                    // formula. Without a field, the conditions' expression itself becomes the
                    // source.
                    if (field != null && !field.isEmpty()){
                        rowData.put(SOURCE, field);
                        if (conditions != null && !conditions.isEmpty()){

                            CRFormula formula = SerializationUtils.fromJsonString(conditions, CRFormula.class);
                            rowData.put(FORMULA, formula.getExprTran());
                            rowData.put(FORMULA_SAVE, conditions);
                        } else {
                            rowData.put(FORMULA, null);
                            rowData.put(FORMULA_SAVE, null);
                        }
                    } else {
                        // Neither a field nor conditions clears all three values.
                        if (conditions != null && !conditions.isEmpty()){
                            CRFormula formula = SerializationUtils.fromJsonString(conditions, CRFormula.class);
                            rowData.put(SOURCE, formula.getExprTran());
                            rowData.put(FORMULA_SAVE, conditions);
                            rowData.put(FORMULA, null);
                        } else {
                            rowData.put(SOURCE, null);
                            rowData.put(FORMULA_SAVE, null);
                            rowData.put(FORMULA, null);
                        }
                        putNoseDataToPageChache(rowDatas);
                        setDataToNose(rowDatas);
                    }
                } else {
                    // A null or blank result clears source, formula and formula_save.
                    rowData.put(SOURCE, null);
                    rowData.put(FORMULA_SAVE, null);
                    rowData.put(FORMULA, null);
                }

                // The control is refreshed in every case here.
                putNoseDataToPageChache(rowDatas);
                setDataToNose(rowDatas);
                break;
            }
            //弹性赋值
            case CALLBACK_FLEXDIM: {
                // The flexible-dimension picker returns formula JSON; a blank result changes
                // nothing.
                if (returnData !=null && !StringUtils.isBlank(returnData)) {
                    String formulaJson = (String) returnData;

                    if (isNew){

                        // Custom path: the translated expression becomes the row's source, and the
                        // JSON is kept.
                        CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);

                        Map<String, Integer> idAndRowData_c = getIdAndRowData();
                        Object[] rowDatas_c = getRowData();

                        Integer rowNum_c = idAndRowData_c.get(split[1]);
                        Map<String, Object> rowData_c =  (Map<String, Object>) rowDatas_c[rowNum_c];


                        rowData_c.put(SOURCE, formula.getExprTran());
                        rowData_c.put(FORMULA_SAVE, formulaJson);

                        putNoseDataToPageChache(rowDatas_c);
                        setDataToNose(rowDatas_c);
                    } else {
                        // Entry path: written like any formula result.
                        this.setCurrentRowForCRFormula(formulaJson, row);
                    }
                }
                break;
            }
            case CALLBACK_FLEXMETRICDEFINE:
                // The metric-definition list allows several selections; any non-empty selection
                // becomes one comparison expression.
                if (returnData instanceof ListSelectedRowCollection && ((ListSelectedRowCollection) returnData).size() > 0){
                    receiveFlexMetricData((ListSelectedRowCollection) returnData, row, split, isNew);
                }
            default:
                break;
        }
    }

    /**
     * 处理返回公式字段信息到指定的行
     * @param formulaJson 公式串
     * @param row         行
     */
    private void setCurrentRowForCRFormula(String formulaJson, int row){
        // Entry-path writer for formula results: the full JSON, the raw expression and the
        // formula's description text.
        CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);

        this.getModel().setValue(CAL_EXC, formulaJson, row);
        this.getModel().setValue(CAL_CALCULATEEXC, formula.getExpression(), row);
        this.getModel().setValue(CAL_TEXT, formula.getExprDesc(), row);
    }

    private List<String> getExitField(String sign) {
        // Collects the key part, the second space-separated token, of the given row text for every
        // cached row that has such text.
        Object[] rowData = getRowData();

        List<String> list = new ArrayList<>(8);
        for (Object object : rowData) {
            String message = (String) ((Map<String, Object>) object).get(sign);

            if (message != null && !message.isEmpty()){
                // Rows with text but no key token after a space cannot be split this way.
                if (message.split(" ")[1].contains("[.]")){
                    list.add(message.split(" ")[1].split("[.]")[1]);
                } else {
                    list.add(message.split(" ")[1]);
                }
            }
        }
        return list;
    }

    //按id找到控件中的行，并设置指定键的值
    private void setRowDataValue(String value, String key, String id){

        // Writes one key of the row with the given id and redraws the control. An unknown id is
        // ignored.
        Map<String, Integer> idAndRowData = getIdAndRowData();
        Integer rowNum = idAndRowData.get(id);

        if (rowNum != null){
            Object[] rowDatas = getRowData();
            Map<String, Object> rowData = (Map<String, Object>) rowDatas[rowNum];

            rowData.put(key, value);

            putNoseDataToPageChache(rowDatas);
            //给控件赋值
            setDataToNose(rowDatas);
        }
    }

    //赋值给textMap
    private void putValueToTextMap() {
        // Loads the short captions keyed by type string. Repeated calls overwrite the same six
        // entries.
        textMap.put(SOURCE, ResManager.loadKDString("字段", "BillFieldTransferEdit_34",
                "mpscmm-msplan-formplugin"));
        textMap.put(COMPUTE, ResManager.loadKDString("公式", "BillFieldTransferEdit_35",
                "mpscmm-msplan-formplugin"));
        textMap.put(CONDITION, ResManager.loadKDString("条件", "BillFieldTransferEdit_36",
                "mpscmm-msplan-formplugin"));
        textMap.put(CONSTANT, ResManager.loadKDString("常量", "BillFieldTransferEdit_37",
                "mpscmm-msplan-formplugin"));
        textMap.put(FLEXMETRIC, ResManager.loadKDString("弹性匹配", "BillFieldTransferEdit_40",
                "mpscmm-msplan-formplugin"));
        textMap.put(OTHER, ResManager.loadKDString("其他", "BillFieldTransferEdit_32",
                "mpscmm-msplan-formplugin"));
    }
    /**
     * 新增数据时初始化控件数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record starts with one control row per required target field, or with none when
        // destbill is empty.
        super.afterCreateNewData(e);

        //保存到缓存里
        initJsonData(false);
    }

    /**
     * 控制显示与隐藏的按钮
     *查看时，显示关闭按钮，隐藏保存按钮；新增或修改显示保存按钮，隐藏关闭按钮
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Entry-path view: the plain close button replaces the custom-path toolbar, and the filter
        // grid is enabled and filled from srcbill.
        if (!getIsNew()){
            this.getView().setVisible(false, "advconap1", CLOSE);
            this.getView().setVisible(true, "advconap", "bar_close");

            //过滤信息
            DynamicObject bill = (DynamicObject) this.getModel().getValue(SRCBILL);
            if (bill != null) {
                this.getView().setEnable(true, FILTERGRIDAP);
                String number = bill.getString(NUMBER);
                setFilterByDestBillType(number);
            } else {
                this.getView().setEnable(false, FILTERGRIDAP);
            }

            // A saved filter is restored and enables the grid even when no source entity is
            // chosen.
            String billfilterstr = (String) this.getModel().getDataEntity().get(FILTER);
            if (StringUtils.isNotBlank(billfilterstr)) {
                this.getView().setEnable(true, FILTERGRIDAP);
                FilterCondition filterCondition = SerializationUtils.fromJsonString(billfilterstr, FilterCondition.class);
                FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
                filterGrid.SetValue(filterCondition);
                this.getView().updateView(FILTERGRIDAP);
            }
            this.getView().setVisible(false, "billfilter");
        } else {
            // Custom-path view: the filter container and the plain close button are hidden, and
            // the custom toolbar is shown.
            this.getView().setVisible(false, "advconap", "billfilter", "bar_close");
            this.getView().setVisible(true, "advconap1", CLOSE);

            // Only a form opened in ADDNEW status converts entry rows here; other custom-path
            // loads rely on afterLoadData.
            if (OperationStatus.ADDNEW.name().equals(this.getView().getFormShowParameter().getStatus().name())) {
                this.changeEntryEntityToCuse();
            }
        }

        // fieldtype is filled from the app id only while it is still blank, so an existing value
        // survives rebinding.
        String fieldType = "";
        if (this.getModel().getValue(FIELDTYPE) != null){
            fieldType = (String) this.getModel().getValue(FIELDTYPE);
        }
        if (StringUtils.isBlank(fieldType)){
            this.setAppIdParam(this.getView().getFormShowParameter().getAppId());
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy always takes fieldtype from the current app id, overwriting the copied value.
        this.setAppIdParam(this.getView().getFormShowParameter().getAppId());
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }


    private boolean getIsNew(){
        // Reads isNew from the show parameter of the view without plugins for this page id. Any
        // non-null value selects the custom-control path.
        IFormView viewNoPlugin = getView().getViewNoPlugin(getView().getFormShowParameter().getPageId());
        Object isNew = viewNoPlugin.getFormShowParameter().getCustomParam("isNew");
        if (isNew == null){
            return false;
        }
        return true;
    }

    private void receiveConstantData(ListSelectedRowCollection returnData){
        // Entry-path counterpart of the constant branch: only the first selected row is used, and
        // its name becomes the display text.
        CRFormula formula = new CRFormula();
        formula.setExprTran(returnData.get(0).getName());
        formula.setExpression(returnData.get(0).getPrimaryKeyValue().toString());

        String json = SerializationUtils.toJsonString(formula);
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        //设置参数到页面
        this.getModel().setValue(CAL_EXC, json, row);
        this.getModel().setValue(CAL_CALCULATEEXC,formula.getExpression(),row);
        this.getModel().setValue(CAL_TEXT,formula.getExprTran(),row);
    }

    /**
     * 设置弹性指标定义返回的数据到表格以及缓存里面!
     * @param returnData  返回给表格的数据
     * @param row
     * @param split
     * @param isNew
     */
    private void receiveFlexMetricData(ListSelectedRowCollection returnData, int row, String[] split, boolean isNew) {

        // Builds a flexible metric comparison for the target field from the selected
        // metric-definition numbers. For target key "material" and numbers M1 and M2, the text is
        // "ElasticMetricCmp(@requireData.#material, @supplyData.#material, ['M1','M2'], '-')"
        // including the surrounding double quotes. The same text fills the translated expression,
        // the expression and the description.
        CRFormula formula = new CRFormula();

        StringBuilder expr = new StringBuilder("\"ElasticMetricCmp(@requireData.");
        String dest = "";

        Map<String,Object> rowData_c = null;
        Object[] rowDatas_c = null;
        if(isNew){
            Map<String, Integer> idAndRowData_c = getIdAndRowData();
            rowDatas_c = getRowData();

            Integer rowNum_c = idAndRowData_c.get(split[1]);
            rowData_c =  (Map<String, Object>) rowDatas_c[rowNum_c];

            // On the custom path, the key is the second token of the row's target text, reduced to
            // its last dotted segment. A target without a space leaves dest empty, and then
            // nothing is written.
            if (rowData_c.get(TARGET) != null && ((String) rowData_c.get(TARGET)).contains(" ")){
                String target = (String) rowData_c.get(TARGET);
                String[] targets = target.split(" ");
                dest = targets[1];
                if (dest.contains(".")){
                    String[] splits =  dest.split("[.]");
                    dest = splits[splits.length - 1];
                }
            }
        } else {
            // On the entry path, the key comes from destentityflag of the given row.
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            dest = dynamicObject.getString(DESTENTITYFLAG);
            if (dest.contains(".")){
                String[] splits =  dest.split("[.]");
                dest = splits[splits.length - 1];
            }
        }

        //拼接：ElasticMetricCmp(@requireData.#目标字段, @supplyData.#目标字段, ['指标编码',...], '-')
        if (StringUtils.isNotBlank(dest)){
            // requireData and supplyData both refer to the same target key.
            expr.append('#').append(dest).append(", @supplyData.").append('#').append(dest).append(", [");

            //遍历返回的数据
            int index = 0;
            // Numbers are quoted and comma-separated with no trailing comma; a single selection
            // gives ['M1'].
            for (;index < returnData.size(); index++) {
                String number = returnData.get(index).getNumber();
                if (index < returnData.size() - 1){
                    expr.append("'").append(number).append("'").append(',');
                } else {
                    expr.append("'").append(number).append("'");
                }
            }
            expr.append("], '-')\"");

            // All three formula texts are the same generated string.
            formula.setExprTran(expr.toString());
            formula.setExpression(expr.toString());
            formula.setDescription(new LocaleString(expr.toString()));
            String json = SerializationUtils.toJsonString(formula);

            // rowData_c is set only on the custom path, which decides whether the formula goes to
            // the cached row or the entry row.
            if (rowData_c != null && rowDatas_c != null){
                rowData_c.put(SOURCE, formula.getExprTran());
                rowData_c.put(FORMULA_SAVE, json);

                putNoseDataToPageChache(rowDatas_c);
                setDataToNose(rowDatas_c);
            } else {
                this.getModel().setValue(CAL_EXC,json, row);
                //设置参数到页面
                this.getModel().setValue(CAL_CALCULATEEXC, formula.getExpression(), row);
                this.getModel().setValue(CAL_TEXT, formula.getExprTran(), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Entry-path editing. The current row and its convert code are read before dispatch.
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Keys are lowercased before they are matched against the lowercase constants.
        String key = c.getKey().toLowerCase();
        //源实体字段选择，从源实体中选择取值字段
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        String convertType = (String) this.getModel().getValue(CONVERTTYPE,row);

        Boolean isMatchDim = (Boolean) this.getModel().getValue(ISMATCHDIM);
        switch (key) {
            case SOURCEFIELDFLAG:
                // Source-field picking is allowed for source-field and other rows.
                if (BY_SOURCEFIELD.equals(convertType) || BY_OTHER.equals(convertType)) {
                    this.openSrcBillFieldList();
                } else {

                    // Flexible-match rows may pick a source field only when dimension matching is
                    // on.
                    if (isMatchDim && BY_FLEXMETRIC.equals(convertType)){
                        this.openSrcBillFieldList();
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("只有映射类型为源单字段和其他的行才能选择进行源单字段的选择。", "BillFieldTransferEdit_18",
                                "mpscmm-msplan-formplugin"));
                    }
                }
                break;
            //目标实体字段选择
            case DESTFIELDFLAG:
                // The target picker opens for any convert type.
                this.openDestBillFieldList();
                break;
            case CAL_TEXT:
                // calculatetext opens the editor that matches the convert code; the condition and
                // constant editors need a target field first.
                Object targetPropName = this.getModel().getValue(DESTENTITYFLAG, row);

                if (BY_CAL.equals(convertType) || BY_OTHER.equals(convertType)) {
                    this.openCalBillFieldView(row);
                } else if (BY_CONDITION.equals(convertType)){
                    if (targetPropName == null || "".equals(targetPropName)) {
                        // Row numbers in messages are one-based: row index 0 is reported as row 1.
                        getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择第%s行目标单字段。", "BillFieldTransferEdit_41",
                                        "mpscmm-msplan-formplugin"), row + 1));
                        return;
                    }
                    this.openConditionView(row, (String) targetPropName);
                } else if (BY_NUMBER.equals(convertType)) {
                    if (targetPropName == null || "".equals(targetPropName)) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择第%s行目标单字段。", "BillFieldTransferEdit_41",
                                "mpscmm-msplan-formplugin"), row + 1));
                        return;
                    }
                    this.openConstantView(row, (String) targetPropName);
                } else if (BY_FLEXMETRIC.equals(convertType)){
                    // 未设置维度完全匹配时选择弹性维度字段，否则选择弹性指标定义
                    if (!isMatchDim ){
                        // Without dimension matching, flexible-match rows pick a
                        // flexible-dimension field.
                        this.openFlexDimFieldList();
                    } else {
                        // With dimension matching, flexible-match rows pick metric definitions
                        // from a multi-select list; receiveFlexMetricData handles the result.
                        FormShowParameter para = ShowFormHelper.createShowListForm(FORMID_METRICDEFINE, true);
                        para.setCloseCallBack(new CloseCallBack(this,CALLBACK_FLEXMETRICDEFINE));
                        this.getView().showForm(para);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 选择常量
     */
    private void openConstantView(int row, String targetPropName){

        // Entry-path version of openConstantView_new. The key comes from destentityflag, reduced
        // to its last dotted segment, and callbacks carry no row id.
        MainEntityType destMainType = getMainEntityType(DESTBILL);

        if (targetPropName.contains(".")){
            String[] field = targetPropName.split("[.]");
            targetPropName = field[field.length - 1];
        }
        IDataEntityProperty targetProperty = destMainType.findProperty(targetPropName);

        if (targetProperty instanceof BasedataProp) {
            BasedataProp prop = (BasedataProp) targetProperty;
            FormShowParameter para = null;
            if (prop != null) {
                if (prop.getBaseEntityId()==null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择多类别基础资料类型。", "BillFieldTransferEdit_20",
                            "mpscmm-msplan-formplugin"));
                    return ;
                }
                if (FormMetadataCache.getListFormConfig(prop.getBaseEntityId()) == null) {
                    getView().showTipNotification(ResManager.loadKDString("当前基础资料未设计F7列表。", "BillFieldTransferEdit_21",
                            "mpscmm-msplan-formplugin"));
                    return ;
                }
                para = this.createShowListForm(prop);
            }
            if (para == null) {
                return ;
            }
            // Without a row id, closedCallBack writes the selection into the current entry row.
            para.setCloseCallBack(new CloseCallBack(this, CALLBACK_CALTEXT));
            this.getView().showForm(para);
        } else if (targetProperty instanceof ComboProp){
            this.showComboForm((ComboProp) targetProperty,CALLBACK_CALCOMBOX);
        } else {
            getView().showErrorNotification(ResManager.loadKDString("映射类型为常量时，只支持处理为基础资料和枚举类型的字段。", "BillFieldTransferEdit_22",
                    "mpscmm-msplan-formplugin" ));
        }
    }

    /**
     * 条件取值
     */
    private void openConditionView(int row, String targetPropName){

        // Entry-path condition editor with the same tree caching as the custom path.
        String nodesJson = getPageCache(CACHE_SRCBILL_CAL);

        //源实体
        MainEntityType srcMainType = getMainEntityType(SRCBILL);
        MainEntityType destMainType = getMainEntityType(DESTBILL);
        if (targetPropName.contains(".")){
            String[] keys = targetPropName.split("\\.");
            targetPropName = keys[keys.length - 1];
        }
        IDataEntityProperty targetProperty = destMainType.findProperty(targetPropName);

        // A target key missing from the target entity is reported with its one-based row number.
        if (targetProperty == null){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行目标单字段已经不存在，请重新选择。", "BillFieldTransferEdit_43",
                    "mpscmm-msplan-formplugin"), row + 1));
            return;
        }
        //先查找之前是否有设置过公式，如果有设置过，则直接取出设置项
        String formula = (String) this.getModel().getValue(CAL_EXC,row);
        // The saved condition JSON is read from calculateexc_tag; a blank value becomes an empty
        // CRValByConditions.
        if (StringUtils.isBlank(formula)) {
            CRValByConditions valByConditions = new CRValByConditions();
            formula = SerializationUtils.toJsonString(valByConditions);
        }
        boolean onlyHeadField = false;

        if (StringUtils.isBlank(nodesJson)) {

            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcMainType);
            parameter.setIncludePKField(true);

            TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
            nodesJson = SerializationUtils.toJsonString(billTreeNode);

            //最后再次设置回缓存
            getPageCache().put(CACHE_SRCBILL_CAL, nodesJson);

            this.showConditionForm(formula,srcMainType.getName(), onlyHeadField,nodesJson ,targetProperty, CALLBACK_CALTEXT);

        } else {
            this.showConditionForm(formula,srcMainType.getName(), onlyHeadField,nodesJson ,targetProperty, CALLBACK_CALTEXT);
        }
    }

    private void showConditionForm(String formula, String entityNumber, boolean onlyHeadFields, String fieldNodes,
                                   IDataEntityProperty targetProperty,String sourceCtrlKey){

        // Builds the condition editor's parameters: condition JSON, entity name, field tree and
        // the function list from initSupportMethod.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_Condition);
        showParameter.getCustomParams().put(CustParamKey_CRValByConditions, formula);
        showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
        showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
        // The base entity id is added only for basedata targets.
        if (targetProperty instanceof BasedataProp) {
            showParameter.getCustomParams().put(CustParamKey_Base_entityId, ((BasedataProp) targetProperty).getBaseEntityId());
        }
        String funcsXML = ResourceFieldHelper.getFuncsXML(this.initSupportMethod());
        showParameter.getCustomParams().put(CustParamKey_FunctionTypes, funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }
    /**
     * 计算公式取值
     * @param row 行数
     */
    private void openCalBillFieldView(int row) {

        // Entry-path formula editor. The tree is cached like the custom path, and the row's saved
        // JSON seeds the editor.
        String nodesJson = getPageCache(CACHE_SRCBILL_CAL);

        //源实体
        MainEntityType sourceMainType = getMainEntityType(SRCBILL);

        if (StringUtils.isBlank(nodesJson)) {
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
            parameter.setIncludePKField(true);

            TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
            nodesJson = SerializationUtils.toJsonString(billTreeNode);

            //最后再次设置回缓存
            getPageCache().put(CACHE_SRCBILL_CAL, nodesJson);
            // A blank formula becomes a serialized empty CRFormula.
            String formula = (String) this.getModel().getValue(CAL_EXC, row);
            if (StringUtils.isBlank(formula)) {
                CRFormula crFormula = new CRFormula();
                formula = SerializationUtils.toJsonString(crFormula);
            }
            this.showFormulaForm(formula,sourceMainType.getName(),nodesJson,CALLBACK_CALTEXT);
        } else {
            String formula = (String) this.getModel().getValue(CAL_EXC,row);
            if (StringUtils.isBlank(formula)) {
                CRFormula crFormula = new CRFormula();
                formula = SerializationUtils.toJsonString(crFormula);
            }
            this.showFormulaForm(formula,sourceMainType.getName(),nodesJson,CALLBACK_CALTEXT);
        }
    }

    private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes,String sourceCtrlKey){

        // Opens the platform formula editor modally with the given formula JSON, entity name and
        // field tree.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_Formula);
        showParameter.getCustomParams().put(CustParamKey_Formula, formulaJson);
        showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
        showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);

        // The allowed functions depend on whether the entities form a report-extension model.
        String funcsXML = ResourceFieldHelper.getFuncsXML(this.initSupportMethod());
        showParameter.getCustomParams().put(CustParamKey_FunctionTypes, funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 源实体字段选择
     */
    private void openSrcBillFieldList() {
        //当前操作行数
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);

        //源实体
        MainEntityType srcbillMainType = getMainEntityType(SRCBILL);
        // Entry-path source picker over the physical fields of the source entity.
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcbillMainType);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);


        //目标字段名称
        String destfield = "";
        if (this.getModel().getValue(DESTFIELDFLAG, row) != null) {
            destfield = (String) this.getModel().getValue(DESTFIELDFLAG, row);
        }

        // A row without a target key cannot be matched, so a tip with its one-based row number is
        // shown.
        if (StringUtils.isBlank(destfield)){
            getView().showTipNotification(String.format(ResManager.loadKDString("第%s行数据目标字段为空，不允许编辑源单字段。",
                    "BillFieldTransferEdit_42", "mpscmm-msplan-formplugin"), row + 1));
            return;
        }

        if (row >= 0) {
            //如果有目标字段，则增加过滤条件
            if (!StringUtils.isBlank(destfield)) {

                //目标实体
                MainEntityType destbillMainType = getMainEntityType(DESTBILL);

                //处理分子实体的情况
                if (destfield.contains(".")){
                    String[] split = destfield.split("[.]");
                    destfield = split[split.length - 1];
                }
                // The target property is found under the key's last dotted segment and restricts
                // the source tree.
                IDataEntityProperty property = destbillMainType.findProperty(destfield);
                parameter.setMatchedProperty(property);

            }
            TreeNode srcBillNode = this.buildBillTreeNodes(parameter, SRCBILL);
            String nodesJson = SerializationUtils.toJsonString(srcBillNode);

            // Without a row id, closedCallBack writes the picked field into the current entry row.
            this.showBillFieldForm(nodesJson, CALLBACK_SOURCEFIELD);
        }
    }
    /**
     * 获取缓存数据
     */
    private String getPageCache(String cache){
        // Returns null for a missing key, which callers treat as not cached.
        return getPageCache().get(cache);
    }


    /**
     * 目标实体字段选择
     */
    private void openDestBillFieldList() {
        //当前操作行数
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);

        //目标实体
        MainEntityType destbillMainType = getMainEntityType(DESTBILL);

        // Entry-path target picker over all fields of the target entity.
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(destbillMainType);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(false);


        if (row >= 0) {
            // Reuses the cached target tree when present; otherwise builds one without a matched
            // property and caches it.
            String destbillFieldTree = getPageCache(CACHE_DESTBILL);

            //保存到缓存里面
            if (StringUtils.isBlank(destbillFieldTree)) {

                TreeNode destBillNode = this.buildBillTreeNodes(parameter, DESTBILL);
                String nodesJson = SerializationUtils.toJsonString(destBillNode);

                //最后再次设置回缓存
                getPageCache().put(CACHE_DESTBILL, nodesJson);
                this.showBillFieldForm(nodesJson, CALLBACK_DESTFIELD);
            } else {
                String nodesJson = destbillFieldTree;
                this.showBillFieldForm(nodesJson, CALLBACK_DESTFIELD);
            }
        }

    }

    /***
     * 弹性指标定义 -->选择字段
     */
    private void openFlexDimFieldList() {

        //源实体
        MainEntityType srcbill = getMainEntityType(SRCBILL);

        // Flexible-dimension picker over the physical fields of the source entity.
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcbill);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);

        // Tree nodes come from the flexible-dimension builder instead of the plain field builder.
        TreeNode billNode = buildFlexBillTreeNodes(parameter, SRCBILL);
        String nodesJson = SerializationUtils.toJsonString(billNode);
        this.showBillFieldForm(nodesJson, CALLBACK_FLEXDIM);

    }

    /***
     * 弹性指标定义 -->选择字段
     */
    private void openFlexDimFieldList(Map<String, Object> cast) {

        //源实体
        MainEntityType srcbill = getMainEntityType(SRCBILL);

        // Custom-path variant of the flexible-dimension picker.
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcbill);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);

        TreeNode billNode = buildFlexBillTreeNodes(parameter, SRCBILL);
        String nodesJson = SerializationUtils.toJsonString(billNode);
        // The callback id is "flexdim,<rowId>", which showBillFieldForm still recognises through
        // contains.
        this.showBillFieldForm(nodesJson, CALLBACK_FLEXDIM + "," + cast.get(ID).toString());

    }

    /**
     * 根据指定的条件来显示字段信息
     * @param nodesJson    结点
     * @param custumparam  参数
     */
    private void showBillFieldForm(String nodesJson, String custumparam){
        // Opens the field picker modally with the serialized tree.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);

        // Matches both "flexdim" and "flexdim,<rowId>".
        if (CALLBACK_FLEXDIM.equals(custumparam) || custumparam.contains(CALLBACK_FLEXDIM)){//弹性指标定义
            showParameter.getCustomParams().put(CUSTPARAM_FLEXDIM, "true");
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, custumparam));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 按实体移除不可选择的字段结点
     */
    private void removeFldNodesByEntity(List<TreeNode> fldNodes, String field) {
        // The entity number comes from the basedata field named by field, or is empty when that
        // field is empty.
        String entityNumber = "";
        if (this.getModel().getValue(field) != null){
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(field);
            entityNumber = dynamicObject.getString(NUMBER);
        }

        Set<String> fieldSet = null;
        // Three model entities have fixed sets of field ids that the picker must not offer; other
        // entities keep all nodes.
        if ("mrp_demandbill_model_inh".equals(entityNumber)){
            //过滤需求单的不存在的字段
            fieldSet = BillFieldTransferNotSelectFieldConst.getDemandNotExistFields();
        } else if ("mrp_supply_model_inh".equals(entityNumber)){
            //过滤供应单的不存在的字段
            fieldSet = BillFieldTransferNotSelectFieldConst.getSupplyNotExistFields();
        } else if ("mrp_bomexpand_model_inh".equals(entityNumber)){
            //过滤BOM展开单的不存在的字段
            fieldSet = BillFieldTransferNotSelectFieldConst.getBomNotExistFields();
        }

        // An empty or missing set removes nothing.
        if (fieldSet != null && !fieldSet.isEmpty()){
            removeFields(fldNodes, fieldSet);
        }

    }

    private void removeFields(List<TreeNode> fldNodes, Set<String> fieldsSet){


        // Removal goes through the iterator, which allows nodes to be deleted while the list is
        // walked.
        Iterator<TreeNode> treeNodeIterator = fldNodes.iterator();
        while (treeNodeIterator.hasNext()){
            TreeNode treeNode = treeNodeIterator.next();
            if (fieldsSet.contains(treeNode.getId())){
                treeNodeIterator.remove();
            }
        }
    }

    /**
     * 弹性指标定义 --> 取实体树
     * @param parameter  字段参数
     * @return
     */
    private TreeNode buildFlexBillTreeNodes(BillTreeBuildParameter parameter, String field) {

        // Same assembly as buildBillTreeNodes, but starting from the flexible-dimension field
        // nodes.
        MainEntityType mainType = parameter.getMainType();
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);

        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFlexFldTreeNodes(parameter);
        // Unselectable fields are removed before the tree is assembled.
        removeFldNodesByEntity(fldNodes, field);

        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        for (TreeNode node : fldNodes) {
            // A node whose parent is not in the list is re-parented to the root.
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        return billNode;
    }
    /**
     * 根据传入的字段树参数-> 取实体树
     * @param  parameter  字段参数
     * @return TreeNode
     */
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, String field) {

        // Assembles a tree under a root node with an empty id, named after the entity. Each field
        // node is attached to its parent when that parent is in the list, and to the root
        // otherwise.
        MainEntityType mainType = parameter.getMainType();
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldTreeNodes(parameter);
        // Filtering runs first, so children of a removed node, such as fields under a removed
        // "billentry", end up directly under the root.
        removeFldNodesByEntity(fldNodes, field);

        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }

        for (TreeNode node : fldNodes) {
            // A parent found in the map takes the node as a child, keeping entry fields grouped
            // under their entry.
            TreeNode parentNode = nodeMap.get(node.getParentid());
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
    public void confirmCallBack(MessageBoxClosedEvent e){
        super.confirmCallBack(e);
        // Only a Yes answer to the close confirmation closes the view; any other answer keeps
        // editing.
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        if (result == MessageBoxResult.Yes && CLOSE.equals(callBackId)){
            this.getView().close();
        }

    }
    //比较nose_old和nose之间的数据是否相等
    private void compareMap(Object[] nose_oldMap, Object[] noseMap, Map<String, String> changeMap) {
        // Compares rows by position and collects change text under OPENSOURCE. Row i is compared
        // with baseline row i, or with an empty map when the baseline is shorter. Rows present
        // only in the baseline are not visited; deletions are recorded separately as DELETEROW.
        StringBuilder message = new StringBuilder();

        //nose_old中没有数据时
        if (nose_oldMap.length == 0){
            // With an empty baseline, every current row counts as new; any row with a target,
            // source or formula adds an OPENSOURCE entry.
            int i = 1;
            //如果noseMap中有数据，则都是新增行
            for (Object object : noseMap) {
                Map<String, Object> rowData = (Map<String, Object>) object;
                String messages = compareNewRowData(i, rowData, message);
                i++;
                if (messages != null && !messages.isEmpty()){

                    StringBuilder message_old = new StringBuilder();
                    String opensource = changeMap.get(OPENSOURCE);
                    if (opensource != null){
                        message_old.append(opensource).append('\n').append(messages);
                    }
                    changeMap.put(OPENSOURCE, message_old.toString());
                }
            }
        } else {
            int i = 1;
            for (Object object : noseMap) {
                // The builder is reset for each row in this branch, so each row produces its own
                // text.
                message.setLength(0);
                Map<String, Object> rowData = (Map<String, Object>) object;

                Map<String, Object> rowData_old = new HashMap<>(8);
                //补充nose_old和nose长度不一致的情况
                if (nose_oldMap.length > (i-1)){
                    // A baseline row exists only while i stays within the baseline's length.
                    rowData_old = (Map<String, Object>) nose_oldMap[i - 1];
                }

                String messages = compareTarget(i, rowData, rowData_old, message);

                if (messages != null && !messages.isEmpty()){

                    StringBuilder message_old = new StringBuilder();
                    String opensource = changeMap.get(OPENSOURCE);
                    if (opensource != null){
                        message_old.append(opensource).append('\n').append(messages);
                        changeMap.put(OPENSOURCE, message_old.toString());
                    } else {
                        changeMap.put(OPENSOURCE, message.toString());
                    }
                }
                i++;
            }
        }
    }

    // Describes what a new row fills in. It writes a target header when the row has a target,
    // followed by source and formula parts. When only source or formula is set, it writes a source
    // header instead.
    private String compareNewRowData(int i, Map<String, Object> rowData, StringBuilder message) {
        if (!isEmp(rowData.get(TARGET))){
            message.append(String.format(ResManager.loadKDString("字段映射信息第%s行变动字段：目标实体","BillFieldTransferEdit_52",
                    "mpscmm-msplan-formplugin"), i));
            if (!isEmp(rowData.get(SOURCE)) || !isEmp(rowData.get(FORMULA_SAVE))){
                message.append('，')
                        .append(ResManager.loadKDString("源实体", "BillFieldTransferEdit_54",
                                "mpscmm-msplan-formplugin"));

                if (!isEmp(rowData.get(FORMULA))){

                    message.append('，')
                            .append(ResManager.loadKDString("计算公式", "BillFieldTransferEdit_55",
                                    "mpscmm-msplan-formplugin"));
                }
            }
        } else {

            if (!isEmp(rowData.get(SOURCE))){
                message.append(String.format(ResManager.loadKDString("字段映射信息第%s行变动字段：源实体","BillFieldTransferEdit_53",
                        "mpscmm-msplan-formplugin"), i));
                if (!isEmp(rowData.get(FORMULA))){
                    message.append('，')
                            .append(ResManager.loadKDString("计算公式", "BillFieldTransferEdit_55",
                                    "mpscmm-msplan-formplugin"));
                }
            } else if (!isEmp(rowData.get(FORMULA))){
                message.append(String.format(ResManager.loadKDString("字段映射信息第%s行变动字段：源实体","BillFieldTransferEdit_53",
                        "mpscmm-msplan-formplugin"), i));
            }
        }
        return message.toString();
    }

    private void compareFormula(int i, Map<String, Object> rowData, Map<String, Object> rowData_old, StringBuilder message, boolean isPre){

        // isPre says whether a header for this row is already in the builder: true appends only a
        // short formula part, false starts with the row header.
        if (!isEmp(rowData.get(FORMULA)) && !isEmp(rowData_old.get(FORMULA))) {
            if (!rowData.get(FORMULA).toString().equals(rowData_old.get(FORMULA).toString())) {
                if (isPre) {
                    message.append('，')
                            .append(ResManager.loadKDString("计算公式", "BillFieldTransferEdit_55",
                                    "mpscmm-msplan-formplugin"));
                } else {
                    message.append(String.format(ResManager.loadKDString("字段映射信息第%s行变动字段：计算公式","BillFieldTransferEdit_56",
                            "mpscmm-msplan-formplugin"), i));
                }
            }
        } else if (!isEmp(rowData_old.get(FORMULA)) && isEmp(rowData.get(FORMULA))) {
            message.append('，')
                    .append(ResManager.loadKDString("计算公式", "BillFieldTransferEdit_55",
                            "mpscmm-msplan-formplugin"));
        } else if (isEmp(rowData_old.get(FORMULA)) && !isEmp(rowData.get(FORMULA))) {
            message.append('，')
                    .append(ResManager.loadKDString("计算公式", "BillFieldTransferEdit_55",
                            "mpscmm-msplan-formplugin"));

        }
    }

    private void compareSource(int i, Map<String, Object> rowData, Map<String, Object> rowData_old, StringBuilder message, boolean isPre) {

        // Same pattern as compareFormula one level up. A differing source adds its part and then
        // checks the formula; an equal source defers to compareFormula without a header.
        if (!isEmp(rowData.get(SOURCE)) && !isEmp(rowData_old.get(SOURCE))) {
            if (!rowData.get(SOURCE).toString().equals(rowData_old.get(SOURCE).toString())) {
                if (isPre) {
                    message.append('，')
                            .append(ResManager.loadKDString("源实体", "BillFieldTransferEdit_54",
                                    "mpscmm-msplan-formplugin"));
                    compareFormula(i, rowData, rowData_old, message, true);
                } else {
                    message.append(String.format(ResManager.loadKDString("字段映射信息第%s行变动字段：源实体","BillFieldTransferEdit_53",
                            "mpscmm-msplan-formplugin"), i));
                    compareFormula(i, rowData, rowData_old, message, true);
                }
            } else {
                compareFormula(i, rowData, rowData_old, message, false);
            }
        } else {
            // A source that was added or removed counts as a change.
            if (!isEmp(rowData_old.get(SOURCE)) && isEmp(rowData.get(SOURCE)) || (isEmp(rowData_old.get(SOURCE)) && !isEmp(rowData.get(SOURCE)))) {
                if (isPre) {
                    message.append('，')
                            .append(ResManager.loadKDString("源实体", "BillFieldTransferEdit_54",
                                    "mpscmm-msplan-formplugin"));
                } else {

                    message.append(String.format(ResManager.loadKDString("字段映射信息第%s行变动字段：源实体","BillFieldTransferEdit_53",
                            "mpscmm-msplan-formplugin"), i));
                }
            } else {
                compareFormula(i, rowData, rowData_old, message, false);
            }
        }

    }

    private String compareTarget(int i, Map<String, Object> rowData, Map<String, Object> rowData_old, StringBuilder message) {

        // Entry point for one row. A changed, added or removed target writes the row header and
        // lets compareSource append to it; otherwise compareSource starts its own header if
        // something differs.
        if (!isEmp(rowData.get(TARGET)) && !isEmp(rowData_old.get(TARGET))) {

            if (!rowData.get(TARGET).toString().equals(rowData_old.get(TARGET).toString())) {

                message.append(String.format(ResManager.loadKDString("字段映射信息第%s行变动字段：目标实体","BillFieldTransferEdit_52",
                        "mpscmm-msplan-formplugin"), i));
                compareSource(i, rowData, rowData_old, message, true);
            } else {
                compareSource(i, rowData, rowData_old, message, false);
            }
        } else {

            // A target that was added or removed counts as a change, just like a different target.
            if (!isEmp(rowData_old.get(TARGET)) && isEmp(rowData.get(TARGET)) || (isEmp(rowData_old.get(TARGET)) && !isEmp(rowData.get(TARGET)))) {
                message.append(String.format(ResManager.loadKDString("字段映射信息第%s行变动字段：目标实体","BillFieldTransferEdit_52",
                        "mpscmm-msplan-formplugin"), i));
                compareSource(i, rowData, rowData_old, message, true);
            } else {
                compareSource(i, rowData, rowData_old, message, false);
            }
        }

        return message.toString();
    }

    public Boolean isEmp(Object value){
        // Null and an empty toString both count as empty; whitespace does not.
        if (value == null){
            return Boolean.TRUE;
        }
        if (value.toString().isEmpty()){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Runs only for Save and Submit operations.
        super.beforeDoOperation(e);
        //设置过滤条件
        if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {

            FormOperate operate = (FormOperate) e.getSource();
            FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
            // The grid's current condition is serialized into filter_tag so it is persisted with
            // the record.
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

            String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
            this.getModel().setValue(FILTER, filterString);
            // The operation option isNew is "1" on the entry path and "2" on the custom path.
            operate.getOption().setVariableValue("isNew","1");
            if(getIsNew()){
                operate.getOption().setVariableValue("isNew", "2");
                //保存之前先清空变更记录缓存
                removeChangeToChache();
                //保存的时候把数据保存到分录里面
                customToEntryEntity();
            }
        }
    }

    //设置fieldtype的值
    private void setAppIdParam(String param) {
        // Maps the app id to a one-letter field type: mds to A, mrp to B, sfc to C, and msplan or
        // msmpmm to D. Any other id is stored as it is.
        if ("mds".equals(param)){
            this.getModel().setValue(FIELDTYPE, 'A');
        } else if ("sfc".equals(param)){
            this.getModel().setValue(FIELDTYPE, 'C');
        } else if ("mrp".equals(param)){
            this.getModel().setValue(FIELDTYPE, 'B');
        } else if ("msplan".equals(param) || "msmpmm".equals(param)){
            this.getModel().setValue(FIELDTYPE, 'D');
        } else {
            this.getModel().setValue(FIELDTYPE,param);
        }

    }

    //将数据转化到entryentity里面
    private void customToEntryEntity() {

        // Rewrites the whole entry from the cached rows: existing rows are deleted first, so the
        // entry mirrors the control exactly.
        this.getModel().deleteEntryData(ENTRYENTITY);
        // Empty rows are dropped, and the control and caches are reindexed before rows are
        // created.
        Object[] rowDatas = clearNullData();

        if (rowDatas.length > 0){
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, rowDatas.length);

            int i = 0;
            for (Object object : rowDatas) {
                Map<String, Object> message = (Map<String, Object>) object;
                String type = message.get(TYPE).toString();

                // The row's type string is converted to the stored code, "" for an unknown type.
                String saveType = getSaveType(type);

                Object targets = message.get(TARGET);
                // Target text is written only when present; the convert code is always set.
                if (targets != null){
                    //设置目标字段
                    setTargetValue(targets, i);
                }
                //设置converttype
                this.getModel().setValue(CONVERTTYPE, saveType, i);

                // A row whose source is null keeps only its target and convert code. Otherwise the
                // type decides which columns are filled: constant and formula rows write formula
                // columns, other and flexible-match rows write both formula and source, condition
                // rows write condition columns, and source rows write source columns.
                Object sources = message.get(SOURCE);
                if (sources != null) {
                    if (CONSTANT.equals(type)) {
                        //设置常量
                        setFormulaValue(message, i);
                    } else if (OTHER.equals(type) || FLEXMETRIC.equals(type)) {
                        //设置计算公式
                        setFormulaValue(message, i);
                        //设置源单字段
                        setSourceValue(sources, i);
                    } else if (CONDITION.equals(type)) {
                        //设置条件设置
                        setConditionValue(message, i);
                    } else if (COMPUTE.equals(type)) {
                        //设置计算公式
                        setFormulaValue(message, i);
                    } else if (SOURCE.equals(type)) {
                        //设置源单字段
                        setSourceValue(sources, i);
                    }
                }

                i++;
            }
        }
    }

    //点击保存的时候，数据组件中可能会含有空数据
    private Object[] clearNullData(){

        // Keeps rows that have a source or a target, renumbers IDANDROWMAP for the survivors and
        // redraws the control, so after saving the control shows the same rows as the entry.
        Object[] rowDatas = getRowData();

        Map<String,Integer> idAndRowData = getIdAndRowData();
        // The map is rebuilt from scratch, because positions change when rows are dropped.
        idAndRowData.clear();

        List<Object> list = new ArrayList<>(8);
        for (Object object : rowDatas) {
            Map<String, Object> message = (Map<String, Object>) object;
            // A freshly added row with empty target and empty source is dropped.
            if (!isEmpty(message.get(SOURCE)) || !isEmpty(message.get(TARGET))){
                list.add(object);
            }
        }

        Object[] rowDatas_new = new Object[list.size()];
        for (int i = 0; i < list.size(); i++) {
            rowDatas_new[i] = list.get(i);
            Map<String, Object> map = (Map<String, Object>) list.get(i);
            // Survivors are indexed by their new positions.
            idAndRowData.put(map.get(ID).toString(), i);
        }

        // NOSE and its index are cached together, keeping the two in step.
        putNoseDataToPageChache(rowDatas_new);
        putIdAndRowDataDataToPageChache(idAndRowData);

        setDataToNose(rowDatas_new);
        return rowDatas_new;
    }

    public boolean isEmpty(Object o){
        // Same test as isEmp, returning a primitive.
        if (o == null || o.toString().isEmpty()){
            return true;
        }
        return false;
    }
    //设置目标字段
    private void setTargetValue(Object targets, int i) {
        // Splits "caption key" at spaces: the last token is the key for both flag columns, and the
        // first token is the caption. "Order qty billentry.qty" stores "Order" as caption and
        // "billentry.qty" as key. Text without a space writes nothing.
        String target = targets.toString();
        if (target.contains(" ")){

            String[] split = target.split(" ");
            this.getModel().setValue(DESTENTITYFLAG, split[split.length - 1], i);
            this.getModel().setValue(DESTFIELDFLAG, split[split.length - 1], i);
            this.getModel().setValue(DESTFIELDNAME, split[0], i);
        }
    }

    private void setConditionValue(Map<String, Object> message, int i) {
        // Stores the JSON and, when present, the first item's expression and the overall
        // description.
        String formula_save = (String)message.get(FORMULA_SAVE);
        this.getModel().setValue(CAL_EXC, formula_save, i);

        //设置计算公式
        if (formula_save != null && !formula_save.isEmpty()) {
            CRValByConditions valByConditions = SerializationUtils.fromJsonString(formula_save, CRValByConditions.class);
            if (valByConditions.getItems() != null
                    && !valByConditions.getItems().isEmpty() &&
                    valByConditions.getItems().get(0).getFormula() != null) {
                this.getModel().setValue(CAL_CALCULATEEXC, valByConditions.getItems().get(0).getFormula().getExpression(), i);
            }
            this.getModel().setValue(CAL_TEXT, valByConditions.getDescription(), i);
        }
    }

    private void setFormulaValue(Map<String, Object> message, int i) {

        // Stores formula_save as it is, null included; a non-empty value also yields the
        // expression and the translated expression.
        Object formula_save = message.get(FORMULA_SAVE);
        this.getModel().setValue(CAL_EXC, formula_save, i);

        //设置计算公式
        if (formula_save != null && !formula_save.toString().isEmpty()) {
            CRFormula formula = SerializationUtils.fromJsonString(formula_save.toString(), CRFormula.class);
            this.getModel().setValue(CAL_CALCULATEEXC, formula.getExpression(), i);
            this.getModel().setValue(CAL_TEXT, formula.getExprTran(), i);
        }
    }

    private void setSourceValue(Object sources, int i) {
        // Same "caption key" split as setTargetValue, written to the three source columns.
        String source = sources.toString();
        if (source.contains(" ")){
            String[] split = source.split(" ");

            if (split.length > 0){
                this.getModel().setValue(SOURCEENTITYFLAG, split[split.length - 1], i);
                this.getModel().setValue(SOURCEFIELDFLAG, split[split.length - 1], i);
                this.getModel().setValue(SOURCEFIELDNAME,split[0], i);
            }
        }
    }

    protected String[] initSupportMethod() {
        //报表扩展模型使用扩展的函数列表
        if (isReportExtModel()){
            // Report-extension models get their own function list.
            return supportMethodReportExt;
        } else {
            return supportMethod;
        }
    }

    private MainEntityType getMainEntityType(String entityname){
        // Loads metadata using the selected bill's primary key value. An empty entity throws a
        // localized business error naming srcbill or destbill, which aborts the calling action.
        DynamicObject accEntity = (DynamicObject) this.getModel().getValue(entityname);
        if (accEntity != null) {
            Object billentityPkValue = accEntity.getPkValue();
            return MetadataServiceHelper.getDataEntityType(billentityPkValue.toString());
        }
        else if(SRCBILL.equals(entityname)){
            throw new KDBizException(
                    ResManager.loadKDString("源实体为空，请先给源实体赋值。", "BillFieldTransferEdit_25",
                            "mpscmm-msplan-formplugin"));
        } else if(DESTBILL.equals(entityname)){
            throw new KDBizException(
                    ResManager.loadKDString("目标实体为空，请先给目标实体赋值。", "BillFieldTransferEdit_26",
                            "mpscmm-msplan-formplugin") );
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("获取到对应的实体为空。", "BillFieldTransferEdit_27",
                            "mpscmm-msplan-formplugin") );
        }
    }

    protected boolean isReportExtModel(){

        // Both entities must be chosen before BillFieldEntityHelper decides.
        if (this.getModel().getValue(SRCBILL)==null || this.getModel().getValue(DESTBILL)==null) {
            return false;
        }

        DynamicObject srcBillObject = (DynamicObject) this.getModel().getValue(SRCBILL);
        DynamicObject destBillObject = (DynamicObject) this.getModel().getValue(DESTBILL);
        // The pair is passed in source-then-target order.
        return BillFieldEntityHelper.isReportExtModel(new DynamicObject[]{srcBillObject,destBillObject});
    }

    /**
     * 导入之前，对fieldtype单独处理
     * @param e
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        //设置appid
        String appType = this.getView().getFormShowParameter().getAppId();
        // The value is written into the import source data, replacing whatever the file supplied.
        Map<String, Object> map = e.getSourceData();
        if ("mds".equals(appType)){
            map.put(FIELDTYPE, 'A');
        } else if ("mrp".equals(appType)){
            map.put(FIELDTYPE, 'B');
        } else if ("sfc".equals(appType)){
            map.put(FIELDTYPE, 'C');
        } else if ("msplan".equals(appType) || "msmpmm".equals(appType)){
            map.put(FIELDTYPE, 'D');
        } else {
            map.put(FIELDTYPE,appType);
        }
    }
}
