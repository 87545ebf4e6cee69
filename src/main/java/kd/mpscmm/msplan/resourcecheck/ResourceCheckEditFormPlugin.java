/*
 * Backs the edit form of a resource check configuration. It keeps dependent fields consistent by
 * clearing them when a controlling field changes, and it narrows F7 lookups to entities that fit
 * the current header. Clicks open modal dialogs for filter conditions, field pickers, the formula
 * designer and validation details. Each dialog is opened with a close-callback action ID equal to
 * the clicked field key, and closedCallBack uses that ID to write the result back to the current
 * entry row. The page cache holds two kinds of shared state: the "isIgnoreChangeListener" flag,
 * which mutes propertyChanged during batch resets, and field-tree JSON cached per source entity.
 * The result-field entry is rebuilt from the result entity's entry fields whenever the result
 * table or main entity changes.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.business.helper.ResourceFieldHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckDataValidService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
 * 描述: 资源检查表单插件
 **/
public class ResourceCheckEditFormPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener, ItemClickListener ,CellClickListener {
	
	/**
	 * Resource project name passed to every ResManager.loadKDString call, so all localized tips of
	 * this plugin resolve from the same bundle.
	 */
	private static final String APPPARAM = "mpscmm-msplan-formplugin";
	
    /**
     * Conversion-type codes stored in converttype and resultconverttype. BY_CAL and BY_OTHER let a
     * click open the formula designer. The designer callback also accepts BY_FLEXMETRIC before it
     * writes a formula back.
     */
    public static final String BY_CAL = "1";
    public static final String BY_CONDITION = "2";
    public static final String BY_NUMBER = "3";
    public static final String BY_OTHER = "4";
	public static final String BY_FLEXMETRIC = "5";

    /**
     * Page-cache key prefix for serialized field trees. openCalBillFieldView appends "_" and the
     * source entity PK, so entity "e1" is cached under "cache_srcbilltree_cal_e1". Each entity's
     * tree is built at most once per page.
     */
    private static final String CACHE_SRCBILL_CAL="cache_srcbilltree_cal";
    //配置公式单据标识
    public static final String FormId_Formula = "botp_formula";
    //参数 - 公式
    public static final String CustParamKey_Formula = "formula";
    //参数 - 树结构节点
    public static final String CustParamKey_TreeNodes = "treenodes";
    //参数 - 实体标识
    public static final String CustParamKey_EntityNumber = "entitynumber";
    //参数 - 方法类型
    public static final String CustParamKey_FunctionTypes = "functiontypes";
	
	/**
	 * 支持的函数
	 */
	private String[] supportMethodReport = new String[] { "ROUND", "ABS", "INT", "STRING", "LEFT", "RIGHT", "LOWER", "UPPER", "CONCAT",
			"REPLACE", "LEN", "NOW", "TO_DATE", "DATE", "YMDDATE", "YEAR", "MONTH", "DAY", "QUARTER", "DATEDIF",
			"DATEADD", "TO_CHAR", "GetInwareOrgByOrg", "GetPurChaseOrgByOrg" };

    /**
     * Narrows three base-data lookups before they open, choosing the filter by the key of the
     * control that raised the event. Controls without a matching key keep their list unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control con = (Control) e.getSource();
        String source = con.getKey();
        // The result table can only be an entity returned by getAllResultEntityIdSet, which also
        // includes the check-result entity itself.
        if ("resultentitynumber".equals(source)) {
            filterById(e, getAllResultEntityIdSet());
        } else if ("entryleftentity".equals(source) || "entryrightentity".equals(source)) {
            // Left and right entities of a check-logic row are limited to the header's main entity
            // and source entity, the only two entities getEntityByType can copy into a row.
            filterById(e, getHeadEntityNumberSet());
        } else if ("resourcecheckitem".equals(source)) {
            // Check items are limited to those whose own mainentity equals this form's main entity
            // number.
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            String entityNumber = getMainEntityNumber();
            QFilter qfilter = new QFilter("mainentity", "=", entityNumber);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * Adds the filter to the lookup's existing filter list instead of replacing that list, so
     * filters set elsewhere on the parameter still apply.
     */
    private void filterById(BeforeF7SelectEvent e, Set<String> idSet) {
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = null;
        // A null or empty set gets the equality filter below instead of an "in" filter built from
        // no values.
        if (idSet != null && !idSet.isEmpty()) {
            qfilter = new QFilter("id", "in", idSet);
        } else {
            // 无可选实体时不返回数据
            qfilter = new QFilter("id", "=", "");
        }
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    // 检查范围和检查对象的实体标识
    private Set<String> getHeadEntityNumberSet() {
        // Holds at most two entity numbers. When both header entities are unset, their two empty
        // strings collapse into one element, so the set always has at least one element and
        // filterById takes its "in" branch.
        Set<String> dsSet = new HashSet<String>(16);
        DynamicObject entity = (DynamicObject) this.getModel().getValue("mainentity");
        String code = entity == null ? "" : (String) entity.getPkValue();
        dsSet.add(code);
        dsSet.add(getSrcEntityNumber());
        return dsSet;
    }

    /**
     * Returns the PK of the mainentity base data, which this plugin uses as the entity number. It
     * returns an empty string when nothing is selected, and callers test for that with isEmpty.
     */
    private String getMainEntityNumber() {
        DynamicObject entity = (DynamicObject) this.getModel().getValue("mainentity");
        return entity == null ? "" : (String) entity.getPkValue();
    }

    private String getSrcEntityNumber() {
        DynamicObject entity = getSrcEntityObject();
        return entity == null ? "" : (String) entity.getPkValue();
    }

    /**
     * Raw srcentity value. It can be null when the check uses only one entity or when a type or
     * range change has cleared it.
     */
    private DynamicObject getSrcEntityObject() {
        return (DynamicObject) this.getModel().getValue("srcentity");
    }

    // 结果表可选实体：继承路径包含指定基类的实体及资源检查结果
    private Set<String> getAllResultEntityIdSet() {
        // Collects the numbers of entity metadata rows whose inheritance path matches the pattern,
        // then adds the check-result entity.
        Set<String> dsSet = new HashSet<String>(16);
        // 资源检查明细
        QFilter parentFilter = new QFilter("inheritpath", "like", "%445UHYN+EFU5%");
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ResourceCheckEditFormPlugin.class.getName(), "bos_entitymeta",
                "number", new QFilter[] { parentFilter }, "id")) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                dsSet.add(arow.getString("number"));
            }
        }
        // 资源检查结果
        dsSet.add("msplan_checkresult");
        // Duplicate numbers collapse in the set, so the lookup filter gets each ID once.
        return dsSet;
    }

    /**
     * Wires the listeners this plugin depends on. Click listeners drive click(), F7 listeners
     * drive beforeF7Select(), and cell listeners drive cellClick(). Without these registrations
     * the dialogs would never open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("javafilterrule");
        addClickListeners("calculatetext");
        addClickListeners("targetfieldnumber");
        addClickListeners("srcfieldnumber");
        addClickListeners("entryleftfieldnumber");
        addClickListeners("entryrightfieldnumber");
        addClickListeners("resultcalculatetext");
        addClickListeners("resultsrcfieldflag");
        // F7时过滤带入值
        BasedataEdit resultEntityNumber = this.getControl("resultentitynumber");
        resultEntityNumber.addBeforeF7SelectListener(this);
        BasedataEdit groupCheckItemNumber = this.getControl("resourcecheckitem");
        groupCheckItemNumber.addBeforeF7SelectListener(this);
        BasedataEdit entryLeftEntity = this.getControl("entryleftentity");
        entryLeftEntity.addBeforeF7SelectListener(this);
        BasedataEdit entryRightEntity = this.getControl("entryrightentity");
        entryRightEntity.addBeforeF7SelectListener(this);
        // The two entry grids are hooked only when getControl returns them, so a form layout
        // without one of the grids does not fail here.
        EntryGrid filterEntryGrid = this.getView().getControl("filterentry");
        if (filterEntryGrid != null) {
            filterEntryGrid.addCellClickListener(this);
        }
        EntryGrid checkLogicEntryGrid = this.getView().getControl("checklogicentry");
        if (checkLogicEntryGrid != null) {
            checkLogicEntryGrid.addCellClickListener(this);
        }
        addClickListeners("bizresultfieldname");
    }

    /**
     * Central change dispatcher. Each handled property clears or rebuilds the fields that depend
     * on it, so stale field numbers, formulas or filters never outlive the entity or type they
     * were chosen for.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Batch resets set this flag while they write many cells. Returning here stops those
        // writes from starting their own cascades, for example clearing entryrightentitytype
        // inside changeByEntryFilterType.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }

        String proName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // An empty change set carries nothing to compare, so nothing is cleared.
        if (changeSet.length <= 0) {
            return;
        }
        // 获取改变前的值
        Object oldValue = changeSet[0].getOldValue();
        // 获取改变后的值
        Object newValue = changeSet[0].getNewValue();
        // Only the first change is read, so the row index and values come from changeSet[0].
        // Header fields and entry fields go through the same path.
        int rowIndex = changeSet[0].getRowIndex();
        // Setting a value to what it already was, such as picking the same main entity again,
        // keeps all entries intact.
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        if ("checkrange".equals(proName)) {
            this.clearValueByChangeRange((String) newValue);
        } else if ("checktype".equals(proName)) {
            this.clearValueByCheckType((String) newValue);
        } else if ("mainentity".equals(proName)) {
            // A null old or new value is passed through as null, so the handlers receive null when
            // an entity is cleared.
            this.changeByMainEntity(oldValue == null ? null : (DynamicObject) oldValue,
                    newValue == null ? null : (DynamicObject) newValue);
        } else if ("srcentity".equals(proName)) {
            this.changeBySrcEntity(oldValue == null ? null : (DynamicObject) oldValue,
                    newValue == null ? null : (DynamicObject) newValue);
        } else if ("resultentitynumber".equals(proName)) {
            // Result-field rows describe fields of the previous result entity, so they are
            // dropped. They are rebuilt when the "updateresultfieldentry" operation completes and
            // afterDoOperation calls initResultFieldEntryColumn.
            this.getModel().deleteEntryData("resultfieldentry");
            this.getView().updateView("resultfieldentry");
        } else if ("entryfiltertype".equals(proName)) {
            this.changeByEntryFilterType((String) newValue, rowIndex);
        } else if ("entryleftentitytype".equals(proName)) {
            this.changeByEntryLeftEntityType((String) newValue, rowIndex);
        } else if ("entryrightentitytype".equals(proName)) {
            this.changeByEntryRightEntityType((String) newValue, rowIndex);
        } else if ("targetfieldnumber".equals(proName) || "srcfieldnumber".equals(proName)
                || "entryleftfieldnumber".equals(proName) || "entryrightfieldnumber".equals(proName)
                || "resultsrcfieldflag".equals(proName)) {
            // Only a cleared field number triggers clearing. Non-empty numbers are written by
            // closedCallBack, which sets the paired name field at the same time.
            if (newValue == null || "".equals(newValue.toString())) {
                this.changeByFieldNumber(proName, rowIndex);
            }
        } else if ("converttype".equals(proName)) {
            this.clearValueByConvertType((String) newValue, rowIndex);
        } else if ("condition".equals(proName)) {
            this.clearValueByCondition((String) newValue, rowIndex);
        } else if ("resultconverttype".equals(proName)) {
            this.clearValueByResultConvertType((String) newValue, rowIndex);
        } else if ("resultcalculatetext".equals(proName)) {
            this.clearValueByResultCalculateText(newValue, rowIndex);
        } else if ("calculatetext".equals(proName)) {
            this.clearValueByCalculateText(newValue, rowIndex);
        } else if ("bizresultfieldname".equals(proName)) {
			// The number is cleared together with the caption, so a blank name never keeps a field
			// number picked earlier.
			if (newValue == null || "".equals(newValue.toString())) {
				this.getModel().setValue("bizresultfieldnumber", "");
			}
        } else if ("onetype".equals(proName)) {
            // The Boolean is unboxed into changeByOneType's primitive parameter.
            this.changeByOneType((Boolean) newValue);
        }
    }

    /**
     * When the check type is A (formula configuration), the new main entity becomes filter row
     * "A", and the match and logic entries are deleted because their field numbers point at the
     * old entity. Under type C the Java filter is cleared. For every check type, the result page
     * is rebuilt and the group-check entry is cleared.
     */
    private void changeByMainEntity(DynamicObject oldValue, DynamicObject newValue) {
        if (this.isCheckTypeA()) {
            this.addEntityToFilterEntry(newValue, "A");
            // 删除维度分录
            this.getModel().deleteEntryData("fieldmatchentry");
            // 删除结果分录
            this.getModel().deleteEntryData("checklogicentry");
            this.getView().updateView("fieldmatchentry");
            this.getView().updateView("checklogicentry");
        }
        // 清除Java配置
        if (this.isCheckTypeC()) {
            this.clearJavaPageData();
        }

        // 结果表
        this.clearAndResetResultPageData();

        // 分组检查
        this.clearGroupCheckPageData();
    }

    /**
     * Mirrors changeByMainEntity for the source entity using filter row "B". The result page and
     * group check are left alone because they depend only on the main entity.
     */
    private void changeBySrcEntity(DynamicObject oldValue, DynamicObject newValue) {
        if (this.isCheckTypeA()) {
            this.addEntityToFilterEntry(newValue, "B");
            // 删除维度分录
            this.getModel().deleteEntryData("fieldmatchentry");
            this.getModel().deleteEntryData("checklogicentry");
            this.getView().updateView("fieldmatchentry");
            this.getView().updateView("checklogicentry");
        }

    }

    /**
     * Rebuilds the left-entity-type combo. "A" (check range) is always offered, and "B" (check
     * object) only when onetype is false. Turning onetype on also drops srcentity and every
     * check-logic row, since those rows could reference it.
     */
    private void changeByOneType(boolean newValue) {
        ComboEdit combEntryLeftEntityType = this.getControl("entryleftentitytype");
        List<ComboItem> listAdd = new ArrayList<ComboItem>(16);
        listAdd.add(this.genCombItemData("A",
                ResManager.loadKDString("检查范围", "ResourceCheckEditFormPlugin_06", APPPARAM, new Object[0])));
        if (newValue) {
            this.getModel().setValue("srcentity", null);
            this.getModel().deleteEntryData("checklogicentry");
        } else {
            listAdd.add(this.genCombItemData("B",
                    ResManager.loadKDString("检查对象", "ResourceCheckEditFormPlugin_07", APPPARAM, new Object[0])));
        }
        combEntryLeftEntityType.setComboItems(listAdd);
    }

    /**
     * Builds a combo item whose caption is wrapped in a LocaleString and whose stored value is
     * keyString.
     */
    private ComboItem genCombItemData(String keyString, String displayName) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(displayName));
        comboItem.setValue(keyString);
        return comboItem;
    }

    /**
     * "A" maps to mainentity. Every other value, including "B" and null, maps to srcentity.
     */
    private DynamicObject getEntityByType(String entityNumberType) {
        String entityField = "A".equals(entityNumberType) ? "mainentity" : "srcentity";
        return (DynamicObject) this.getModel().getValue(entityField);
    }

    /**
     * A new filter type invalidates every other column of the check-logic row, so all of them are
     * reset in one batch. The flag set first keeps propertyChanged from reacting to each cleared
     * cell.
     */
    private void changeByEntryFilterType(String newValue, int rowIndex) {
        this.getModel().beginInit();
        this.getPageCache().put("isIgnoreChangeListener", "true");

        // Without the flag, clearing these cells would run the condition and right-entity-type
        // handlers on the same row in the middle of this reset.
        this.getModel().setValue("entryleftfieldnumber", null, rowIndex);
        this.getModel().setValue("entryleftfieldname", null, rowIndex);
        this.getModel().setValue("condition", null, rowIndex);
        this.getModel().setValue("entryrightentitytype", null, rowIndex);
        this.getModel().setValue("entryrightentity", null, rowIndex);
        this.getModel().setValue("entryrightfieldnumber", null, rowIndex);
        this.getModel().setValue("entryrightfieldname", null, rowIndex);
        this.getModel().setValue("entryfilterrule", null, rowIndex);
        this.getModel().setValue("entryfiltervalue", null, rowIndex);
        this.getModel().setValue("entryfiltervalue_tag", null, rowIndex);

        // The model writes are finished before the per-row view refresh, so the grid shows the
        // cleared cells of this row only.
        this.getModel().endInit();
        this.getView().updateView("entryleftfieldnumber", rowIndex);
        this.getView().updateView("entryleftfieldname", rowIndex);
        this.getView().updateView("condition", rowIndex);
        this.getView().updateView("entryrightentitytype", rowIndex);
        this.getView().updateView("entryrightentity", rowIndex);
        this.getView().updateView("entryrightfieldnumber", rowIndex);
        this.getView().updateView("entryrightfieldname", rowIndex);
        this.getView().updateView("entryfilterrule", rowIndex);
        this.getView().updateView("entryfiltervalue", rowIndex);
        this.getView().updateView("entryfiltervalue_tag", rowIndex);
        // Re-enables propertyChanged once the row is consistent. Later user edits are then handled
        // normally.
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Copies the header entity chosen by the type code into the row's left entity. The field
     * number and name are cleared because they were picked from whatever entity the row held
     * before.
     */
    private void changeByEntryLeftEntityType(String newValue, int rowIndex) {
        DynamicObject entity = this.getEntityByType(newValue);
        this.getModel().beginInit();
        this.getPageCache().put("isIgnoreChangeListener", "true");

        this.getModel().setValue("entryleftentity", entity, rowIndex);
        this.getModel().setValue("entryleftfieldnumber", null, rowIndex);
        this.getModel().setValue("entryleftfieldname", null, rowIndex);

        this.getModel().endInit();
        this.getView().updateView("entryleftentity", rowIndex);
        this.getView().updateView("entryleftfieldnumber", rowIndex);
        this.getView().updateView("entryleftfieldname", rowIndex);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Same as changeByEntryLeftEntityType, applied to the right-hand side of the check-logic row.
     */
    private void changeByEntryRightEntityType(String newValue, int rowIndex) {
        DynamicObject entity = this.getEntityByType(newValue);
        this.getModel().beginInit();
        this.getPageCache().put("isIgnoreChangeListener", "true");

        this.getModel().setValue("entryrightentity", entity, rowIndex);
        this.getModel().setValue("entryrightfieldnumber", null, rowIndex);
        this.getModel().setValue("entryrightfieldname", null, rowIndex);

        this.getModel().endInit();
        this.getView().updateView("entryrightentity", rowIndex);
        this.getView().updateView("entryrightfieldnumber", rowIndex);
        this.getView().updateView("entryrightfieldname", rowIndex);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Clears the caption paired with a cleared field number, for example entryleftfieldname for
     * entryleftfieldnumber. Clearing targetfieldnumber also wipes the source field and formula of
     * that match row, since they map onto the target field.
     */
    private void changeByFieldNumber(String fieldNumber, int rowIndex) {
        String fieldName = this.getFieldNameByFieldNumber(fieldNumber);
        this.getModel().setValue(fieldName, null, rowIndex);
        this.getView().updateView(fieldName, rowIndex);
        // 维度字段编码
        if ("targetfieldnumber".equals(fieldNumber)) {
            this.getModel().setValue("srcfieldnumber", null, rowIndex);
            this.getModel().setValue("srcfieldname", null, rowIndex);
            this.getModel().setValue("calculatetext", null, rowIndex);
            this.getModel().setValue("calculateexc", null, rowIndex);
            this.getModel().setValue("calculateexc_tag", null, rowIndex);
        }
    }

    /**
     * Returns the first filter row whose entitytype equals type, or null when there is none.
     * addEntityToFilterEntry keeps at most one row per type.
     */
    private DynamicObject getFilterEntryByType(String type) {
        DynamicObjectCollection coll = this.getModel().getEntryEntity("filterentry");
        for (DynamicObject entry : coll) {
            if (type.equals(entry.getString("entitytype"))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 维度过滤
     * 
     * @param newValue
     * @param type
     */
    private void addEntityToFilterEntry(DynamicObject newValue, String type) {
        // Keeps one filter row per entity type. A new entity reuses or appends the row for the
        // type, and a null entity removes it. The rule columns are reset because a filter built
        // for the previous entity no longer applies.
        DynamicObject entry = this.getFilterEntryByType(type);
        DynamicObjectCollection coll = this.getModel().getEntryEntity("filterentry");
        if (newValue != null) {
            if (entry == null) {
                entry = coll.addNew();
            }
            // seq is set to the current row count, so a row appended to an empty entry gets 1 and
            // one appended after a single row gets 2.
            entry.set("seq", coll.size());
            entry.set("entitytype", type);
            entry.set("filterentity", newValue);
            entry.set("filterrule", "");
            entry.set("filterrulevalue", "");
            entry.set("filterrulevalue_tag", "");

        } else {
            // A cleared entity drops its filter row. When no row exists for that type, nothing
            // changes.
            if (entry != null) {
                coll.remove(entry);
            }
        }
        // The rows were changed directly on the collection rather than through setValue, so the
        // entry cache is refreshed before the grid is redrawn.
        this.getModel().updateEntryCache(coll);
        this.getView().updateView("filterentry");
    }

    /**
     * 检查类型A
     * 
     * @return
     */
    private boolean isCheckTypeA() {
        // Type codes follow clearValueByCheckType: A is formula configuration, B is SQL query, C
        // is Java plugin.
        return "A".equals(this.getModel().getValue("checktype"));
    }

    /**
     * 检查类型B
     * 
     * @return
     */
    private boolean isCheckTypeB() {
        return "B".equals(this.getModel().getValue("checktype"));
    }

    /**
     * 检查类型C
     * 
     * @return
     */
    private boolean isCheckTypeC() {
        return "C".equals(this.getModel().getValue("checktype"));
    }

    /**
     * 判断是检查范围-分组检查
     * 
     * @return
     */
    private boolean isGroupCheckRange() {
        // Range "B" is group check. initResultFieldEntryColumn skips result rows for it.
        return "B".equals(this.getModel().getValue("checkrange"));
    }

    /**
     * 根据维度转换方式清空值
     * 
     * @param newData
     */
    public void clearValueByConvertType(String newData, int rowIndex) {
        // Any change of conversion type, whatever the new value, clears the source field and
        // formula of the row. Both depend on the type, so neither can carry over.
        this.getModel().setValue("srcfieldnumber", null, rowIndex);
        this.getModel().setValue("srcfieldname", null, rowIndex);
        this.getModel().setValue("calculatetext", null, rowIndex);
        this.getModel().setValue("calculateexc", null, rowIndex);
        this.getModel().setValue("calculateexc_tag", null, rowIndex);
    }

    /**
     * 结果转换类型改变
     * 
     * @param newData
     * @param rowIndex
     */
    public void clearValueByResultConvertType(String newData, int rowIndex) {
        // Result-entry counterpart of clearValueByConvertType. The source field, its name, the
        // formula JSON, expression and description are all cleared.
        this.getModel().setValue("resultsrcfieldflag", null, rowIndex);
        this.getModel().setValue("resultsrcfieldname", null, rowIndex);
        this.getModel().setValue("resultcalculateexc", null, rowIndex);
        this.getModel().setValue("resultcalculateexc_tag", null, rowIndex);
        this.getModel().setValue("resultcalculatetext", null, rowIndex);
    }

    public void clearValueByCalculateText(Object newData, int rowIndex) {
        // The formula description lives in calculatetext. When it is emptied, the stored
        // expression and its JSON are dropped, so no hidden formula remains.
        if (newData == null || "".equals(newData.toString())) {
            this.getModel().setValue("calculateexc", null, rowIndex);
            this.getModel().setValue("calculateexc_tag", null, rowIndex);
        }
    }

    /**
     * 根据结果计算公式处公式改变
     * 
     * @param newData
     * @param rowIndex
     */
    public void clearValueByResultCalculateText(Object newData, int rowIndex) {
        if (newData == null || "".equals(newData.toString())) {
            this.getModel().setValue("resultcalculateexc", null, rowIndex);
            this.getModel().setValue("resultcalculateexc_tag", null, rowIndex);
        }
    }

    /**
     * 根据字段条件清空值
     * 
     * @param newData
     */
    public void clearValueByCondition(String newData, int rowIndex) {
        // 选择为空（G）或不为空（H）时无需右侧值
        if ("G".equals(newData) || "H".equals(newData)) {
            // Other conditions keep the right-hand side because they compare the left field
            // against it.
            this.getModel().setValue("entryrightentitytype", null, rowIndex);
            this.getModel().setValue("entryrightentity", null, rowIndex);
            this.getModel().setValue("entryrightfieldnumber", null, rowIndex);
            this.getModel().setValue("entryrightfieldname", null, rowIndex);
        }
    }

    /**
     * 检查类型切换，清空数据
     * 
     * @param newData
     */
    public void clearValueByCheckType(String newData) {

        // 配置公式
        if ("A".equals(newData)) {
            // Each check type keeps only its own page. Type A keeps the entity configuration and
            // drops the SQL and Java settings. Types B and C also drop srcentity and the entity
            // entries they do not use.
            this.clearSqlPageData();
            this.clearJavaPageData();
        }
        // SQL查询
        else if ("B".equals(newData)) {
            this.getModel().setValue("srcentity", null);
            this.clearEntityConfigPageData();
            this.clearJavaPageData();
        }
        // Java插件
        else if ("C".equals(newData)) {
            this.getModel().setValue("srcentity", null);
            this.clearEntityConfigPageData();
            this.clearSqlPageData();
        }
    }

    /**
     * 切换检查范围，清空数据
     * 
     * @param newData
     */
    public void clearValueByChangeRange(String newData) {
        // Single-range checks clear group-check rows. Group check ("B") clears every other page,
        // including srcentity and the result entry, which initResultFieldEntryColumn then leaves
        // empty for this range.
        if ("A".equals(newData)) {
            this.clearGroupCheckPageData();
        }
        // 分组检查
        else if ("B".equals(newData)) {
            this.getModel().setValue("srcentity", null);
            this.clearEntityConfigPageData();
            this.clearSqlPageData();
            this.clearJavaPageData();
            this.clearAndResetResultPageData();
        }
    }

    /**
     * 清空实体配置页签数据
     */
    private void clearEntityConfigPageData() {
        // Entries are deleted in the model first, then each grid is refreshed so the client stops
        // showing the removed rows.
        this.getModel().deleteEntryData("filterentry");
        this.getModel().deleteEntryData("fieldmatchentry");
        this.getModel().deleteEntryData("checklogicentry");
        this.getView().updateView("filterentry");
        this.getView().updateView("fieldmatchentry");
        this.getView().updateView("checklogicentry");
    }

    /**
     * 清空Sql查询页签数据
     */
    private void clearSqlPageData() {
        // The SQL lives in two model fields and in the codesql editor control. All three are
        // cleared so afterBindData and setSqlCodeToModel cannot bring the old text back.
        this.getModel().setValue("txtsql", "");
        this.getModel().setValue("txtsql_tag", "");
        CodeEdit codeSQLshow = this.getView().getControl("codesql");
        codeSQLshow.setText("");
    }

    /**
     * 清空JAVA查询条件
     */
    private void clearJavaPageData() {
        // Resets the Java plugin class and every stored form of its filter.
        this.getModel().setValue("javapluginclass", "");

        this.getModel().setValue("javafilterrule", "");
        this.getModel().setValue("javafilterrulevalue", "");
        this.getModel().setValue("javafilterrulevalue_tag", "");
    }

    /**
     * 清空结果页签，并重新初始化结果列名
     */
    private void clearAndResetResultPageData() {
        // After the rows are deleted, initResultFieldEntryColumn rebuilds them. It returns without
        // adding rows when the result entity or main entity is unset, or when the range is group
        // check.
        this.getModel().deleteEntryData("resultfieldentry");
        this.getView().updateView("resultfieldentry");
        this.initResultFieldEntryColumn();
    }

    /**
     * 清空分组检查页签数据
     */
    private void clearGroupCheckPageData() {
        this.getModel().deleteEntryData("groupcheckentry");
        this.getView().updateView("groupcheckentry");
    }

    /**
     * 界面的SQL代码赋值到模型
     */
    private void setSqlCodeToModel() {
        // Only the SQL check type copies the editor text. txtsql gets the form produced by
        // SqlParamUtils.getSimpleSql, and txtsql_tag keeps the raw text that afterBindData loads
        // back into the editor.
        if (!this.isCheckTypeB()) {
            return;
        }
        IDataModel model = this.getModel();
        CodeEdit codeSQLshow = this.getView().getControl("codesql");
        String sql = codeSQLshow.getText();
        // 填充主数据
        model.setValue("txtsql", SqlParamUtils.getSimpleSql(sql));
        model.setValue("txtsql_tag", sql);

    }

    /**
     * Prepares or blocks operations before they run. Cancelling through e.setCancel stops the
     * operation, and a tip explains why.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        // The codesql editor is not a model field, so its text is copied into the model before
        // save or submit persists the record.
        if ("save".equals(key) || "submit".equals(key)) {
            this.setSqlCodeToModel();
        }
        // Rebuilding result fields needs both the main entity and a result entity.
        // initResultFieldEntryColumn reads field metadata from both.
        if ("updateresultfieldentry".equals(key)) {
            // 检查范围
            String mainEntityNumber = getMainEntityNumber();
            if (StringUtils.isEmpty(mainEntityNumber) == true) {
                e.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("检查范围为空，不允许进行操作。", "ResourceCheckEditFormPlugin_01", APPPARAM, new Object[0]));
                return;
            }
            DynamicObject resultEntity = (DynamicObject) this.getModel().getValue("resultentitynumber");
            if (resultEntity == null) {
                e.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("结果表实体标识为空，不允许进行操作。", "ResourceCheckEditFormPlugin_02", APPPARAM, new Object[0]));
            }
        } 
        if("optest".equals(key)) {

        	// The SQL is copied first so the test validation sees the editor's current text rather
        	// than the last saved copy.
        	this.setSqlCodeToModel();
        	ResourceCheckDataValidService services = new ResourceCheckDataValidService();
        	Map<String, Object> resultMap = services.checkData(this.getModel().getDataEntity(true), key, true);
        	// The service map carries a Boolean under "result" and the failure text under "msg".
        	// The text is shown in a modal detail form.
        	boolean isValid = (Boolean) resultMap.get("result");//是否校验通过标志
        	if(!isValid) {
        		this.openShowDetialForm(resultMap.get("msg").toString());
        	}
        	else{
				this.getView().showSuccessNotification(ResManager.loadKDString("校验测试成功。", "ResourceCheckEditFormPlugin_04", APPPARAM, new Object[0]));
			} 
		}
        
       //维度匹配分录新增数据时候，对检查实体进行校验
        if ("newfieldmatchentry".equals(key)||"insertfieldmatchentry".equals(key)) {
        	// New or inserted match rows need both header entities, because afterAddRow copies
        	// them into each new row. Missing either one cancels the operation with a tip.
        	DynamicObject mainObject = getAndCheckMainObjectEntity();
        	if(mainObject==null) {
        		e.setCancel(true);
        		return;
        	}
        	//如果源实体为空，需要提示需要填写检查对象
        	String srcEntityNumber = getSrcEntityNumber();
        	if(StringUtils.isEmpty(srcEntityNumber)) {
        		this.getView().showTipNotification(ResManager.loadKDString("未设置检查对象，不允许新增匹配维度分录。", "ResourceCheckEditFormPlugin_05", APPPARAM, new Object[0]));
        		e.setCancel(true);
        	}
        }
        
        if("viewsqlparamlist".equals(key)) {
        	 // Opens a single-select modal list of SQL parameters restricted to enable = 1 and
        	 // status = C. No close callback is registered, so closedCallBack gets nothing back
        	 // from this list.
        	 ListFilterParameter listFilter = new ListFilterParameter();
             QFilter qFilter = new QFilter("enable", "=", "1");
             qFilter.and(new QFilter("status", "=", "C"));
             listFilter.setFilter(qFilter);
        	 ListShowParameter showParam = new ListShowParameter();
		     showParam.setHasRight(true);
		     showParam.setBillFormId("msplan_sqlparam");
		     showParam.setLookUp(true);
		     showParam.setFormId("bos_list");
		     // The list's own filters are cleared here, and setListFilterParameter then replaces
		     // the whole parameter with listFilter.
		     showParam.getListFilterParameter().setQFilters(null);
		     showParam.getOpenStyle().setShowType(ShowType.Modal);
		     showParam.setShowFilter(false);
		     showParam.setShowQuickFilter(true);
		     showParam.setListFilterParameter(listFilter);
		     showParam.setF7Style(0);
		     StyleCss css = new StyleCss();
		     css.setHeight("680");
		     css.setWidth("960");
		     showParam.getOpenStyle().setInlineStyleCss(css);
		     showParam.setShowTitle(false);
		     showParam.setMultiSelect(false);
		     this.getView().showForm(showParam);
		}
        
    }
    
    
    /* 打开显示详细信息窗口 */
    public void openShowDetialForm(String msg) {
    	// Shows the validation message in a modal detail form through the "msgString" custom
    	// parameter. The close action ID equals the form ID, and closedCallBack has no branch for
    	// it.
    	FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msplan_rc_detialshow");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setCustomParam("msgString", msg);
		showParameter.setCloseCallBack(new CloseCallBack(this, "msplan_rc_detialshow"));
		this.getView().showForm(showParameter);
    }
    
    
    

    /**
     * Runs after the record is bound to the view. It restores the SQL editor text, locks key
     * header fields once results exist, and backfills a blank fieldappid.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        Object sql = model.getValue("txtsql_tag");
        if (sql != null) {
            CodeEdit codeSQLshow = this.getView().getControl("codesql");
            codeSQLshow.setText(sql.toString());
            this.getView().updateView("codesql");
        }

        // Once check results reference this record, mainentity, idsetfieldtag, checkrange,
        // checktype and onetype become read-only, so results already produced keep matching their
        // configuration.
        this.getView().setEnable(!this.checkHasResultData(), "mainentity", "idsetfieldtag", "checkrange",
                "checktype", "onetype");
        String fieldType = "";
        if (this.getModel().getValue("fieldappid") != null) {
            fieldType = (String) this.getModel().getValue("fieldappid");
        }
        // A blank fieldappid is filled with the app ID of the show parameter. That property's
        // biz-changed bit is then cleared by its ordinal, so the backfill alone does not mark the
        // record modified.
        if (StringUtils.isBlank(fieldType)) {
            this.getModel().setValue("fieldappid", this.getView().getFormShowParameter().getAppId());
            // 修复异常数据，将“fieldappid”改为未改变的，防止保存
            DynamicObject dy = this.getModel().getDataEntity(true);
            dy.getDataEntityState().setBizChanged(
                    ((IDataEntityProperty) dy.getDataEntityType().getProperties().get("fieldappid")).getOrdinal(),
                    false);
        }
    }

    /**
     * Runs after the operation completes. A successful audit triggers a refresh so the form shows
     * the audited state.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("updateresultfieldentry".equals(key)) {
            // The result-field rows are rebuilt only after the operation has run, so the rebuild
            // uses the entity settings that beforeDoOperation checked.
            this.initResultFieldEntryColumn();
        }
        if ("audit".equals(key) && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 初始化结果字段时跳过的系统字段，包括ID
     * 
     * @return 系统字段标识
     */
    public Set<String> getUnInitResultSysFields() {
        // Field numbers never turned into result rows. Existing rows that point at them are
        // removed by initResultFieldEntryColumn.
        Set<String> fieldNumberSet = new HashSet<String>(16);
        // IDField
        fieldNumberSet.add("id");
        // seq为分录临时序号
        fieldNumberSet.add("seq");
        // 修改人
        fieldNumberSet.add("modifierfield");
        // 修改时间
        fieldNumberSet.add("modifydatefield");
        return fieldNumberSet;
    }

    // 初始化结果字段表分录，剔除结果表中已经不存在的字段，新增结果表中新增的字段
    public void initResultFieldEntryColumn() {
        DynamicObject resultEntity = (DynamicObject) this.getModel().getValue("resultentitynumber");
        // 检查范围
        String mainEntityNumber = getMainEntityNumber();
        // Without both entities there is no field list to sync, so the entry is left as it is.
        if (resultEntity == null || StringUtils.isEmpty(mainEntityNumber) == true) {
            return;
        }
        // 增加分组检查的判断
        if (this.isGroupCheckRange()) {
            return;
        }
        // 获取表中所有分录实体的字段
        Map<String, IDataEntityProperty> allFields = ResourceCheckUtils
                .getEntityEntryFields((String) resultEntity.getPkValue(), "entryentity");
        // 不需要插入的字段列表
        Set<String> notInsertColumnSet = this.getUnInitResultSysFields();
        // 第一步 删除不存在的字段
        // 已经存在的字段
        Set<String> existsFieldNumberSet = new HashSet<String>(16);
        // Rows whose field no longer exists on the result entity, or that is a system field, are
        // collected for removal. All other rows record their field as already present.
        DynamicObjectCollection coll = this.getModel().getEntryEntity("resultfieldentry");
        if (!coll.isEmpty()) {
            Set<DynamicObject> removeSet = new HashSet<DynamicObject>(16);
            for (DynamicObject dy : coll) {
                String fieldNumber = dy.getString("resultfieldflag");
                // 存在且不是系统字段
                if (allFields.get(fieldNumber) != null && !notInsertColumnSet.contains(fieldNumber)) {
                    existsFieldNumberSet.add(fieldNumber);
                } else {
                    removeSet.add(dy);
                }
            }
            // Rows are removed after the loop rather than inside it, so the collection is not
            // changed while it is being iterated.
            if (!removeSet.isEmpty()) {
                for (DynamicObject dy : removeSet) {
                    coll.remove(dy);
                }
            }
        }
        // 第二步 增加不存在的字段
        List<String> addFields = this.getAddFieldNumberSet(existsFieldNumberSet, allFields, notInsertColumnSet);
        // Rows are added and filled between beginInit and endInit, so the many setValue calls in
        // buildRow are treated as initialization.
        this.getModel().beginInit();
        if (addFields != null && !addFields.isEmpty()) {
            // New rows are appended after the kept rows. With two kept rows and three new fields,
            // buildRow fills rows 2, 3 and 4.
            int rowIndex = coll.size();
            this.getModel().batchCreateNewEntryRow("resultfieldentry", addFields.size());
            MainEntityType mainType = EntityMetadataCache.getDataEntityType((String) resultEntity.getPkValue());
            for (String field : addFields) {
                this.buildRow(mainType, rowIndex, field, resultEntity);
                rowIndex++;
            }
        }

        this.getView().updateView("resultfieldentry");
        // The collection is read again so the loop below also sees the rows just created by
        // batchCreateNewEntryRow.
        coll = this.getModel().getEntryEntity("resultfieldentry");
        // 填充默认的字段转换
        Map<String, String> defFieldTransMap = ExecUtils.getDefFieldTransferMap(mainEntityNumber, getIdSetTag());
        // A field listed in the default transfer map becomes a direct source-field mapping (type
        // "0") to the mapped main-entity field, and its formula columns are emptied. This also
        // overwrites whatever mapping that row already had.
        if (defFieldTransMap != null && !defFieldTransMap.isEmpty()) {
            for (DynamicObject dy : coll) {
                String fieldNumber = dy.getString("resultfieldflag");
                String fromField = defFieldTransMap.get(fieldNumber);
                if (!StringUtils.isEmpty(fromField)) {
                    dy.set("resultconverttype", "0");
                    dy.set("resultsrcfieldflag", fromField);
                    dy.set("resultsrcfieldname", ResourceCheckUtils.getFieldName(mainEntityNumber, fromField));
                    dy.set("resultcalculatetext", "");
                    dy.set("resultcalculateexc", "");
                    dy.set("resultcalculateexc_tag", "");
                }
            }
            // The rows were edited with dy.set rather than setValue, so the entry cache is
            // refreshed before endInit and the final redraw.
            this.getModel().updateEntryCache(coll);
        }
        this.getModel().endInit();
        this.getView().updateView("resultfieldentry");
    }

    /**
     * 获取字段有效标识
     * 
     * @return
     */
    public String getIdSetTag() {
        // A null or empty idsetfieldtag falls back to "id".
        Object data = this.getModel().getValue("idsetfieldtag");
        return (data == null || StringUtils.isEmpty(data.toString())) ? "id" : data.toString();
    }

    /**
     * Lists each entity field that is neither present in the entry nor a system field. The order
     * follows the map's key iteration, and that order sets the order of the new rows.
     */
    public List<String> getAddFieldNumberSet(Set<String> existsFieldNumberSet,
            Map<String, IDataEntityProperty> allFields, Set<String> notInsertColumnSet) {
        List<String> addList = new ArrayList<String>(16);
        for (String field : allFields.keySet()) {
            if (existsFieldNumberSet.contains(field) || notInsertColumnSet.contains(field)) {
                continue;
            }
            addList.add(field);
        }
        return addList;
    }

    private void buildRow(MainEntityType dataEntityType, int rowIndex, String signid, DynamicObject entityNumber) {
        // The property is found by its number on the result entity. Its display name and a data
        // type derived by BillFieldEntityHelper fill the row.
        DynamicProperty findProperty = (DynamicProperty) dataEntityType.findProperty(signid);
        this.getModel().setValue("resultentityflag", entityNumber.getPkValue(), rowIndex);
        this.getModel().setValue("resultfieldflag", signid, rowIndex);
        LocaleString signName = findProperty.getDisplayName();
        this.getModel().setValue("resultfieldname", signName, rowIndex);
        String dataType = BillFieldEntityHelper.getMetaDataFieldType(findProperty);
        this.getModel().setValue("resultdatatype", dataType, rowIndex);
        // The source entity of every result row is the main entity, stored as a plain string.
        // getEntityNumberByRow reads it back through its String branch.
        this.getModel().setValue("resultsrcentityflag", getMainEntityNumber(), rowIndex);
    }

    /**
     * Opens the filter dialog for a clicked rule cell. The row index travels with the dialog, so
     * the callback writes to the clicked row. Check-logic rows open the dialog only when their
     * filter type is not A. Type A rows compare a left field with a right field chosen through
     * openFieldSelect.
     */
    @Override
    public void cellClick(CellClickEvent e) {
        String fieldKey = e.getFieldKey();
        int row = e.getRow();
        if ("filterrule".equals(fieldKey)) {
            DynamicObject entity = (DynamicObject) this.getModel().getValue("filterentity", row);
            if (entity != null) {
                Object filterds = this.getModel().getValue("filterrulevalue_tag", row);
                this.openFilterSetForm(row, "configfilterconditiondatacallback", entity.getString("number"), filterds);
            }
        }
        if ("entryfilterrule".equals(fieldKey)) {
            DynamicObject entity = (DynamicObject) this.getModel().getValue("entryleftentity", row);
            if (entity != null && !this.isFilterTypeA(row)) {
                Object filterds = this.getModel().getValue("entryfiltervalue_tag", row);
                this.openFilterSetForm(row, "configchecklogicconditiondatacallback", entity.getString("number"),
                        filterds);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent e) {

    }

    /**
     * Returns the main entity, or null after showing a tip asking the user to fill it in. Callers
     * only need to stop on null.
     */
    public DynamicObject getAndCheckMainObjectEntity() {
        // 检查范围为空的提示。
        DynamicObject objectentity = (DynamicObject) this.getModel().getValue("mainentity");
        if (objectentity == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先填写检查范围数据。", "ResourceCheckEditFormPlugin_03", APPPARAM, new Object[0]));
            return null;
        }
        return objectentity;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp prop = e.getEntryProp();
        String key = prop.getName();
        // New match rows start with the header's main and source entities. beforeDoOperation
        // cancels new and insert operations when either entity is missing, so both are normally
        // set here.
        if ("fieldmatchentry".equals(key)) {
            DynamicObject mainObject = this.getAndCheckMainObjectEntity();
            DynamicObject srcObject = this.getSrcEntityObject();
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowData : rowDataEntities) {
                int row = rowData.getRowIndex();
                this.getModel().setValue("entrytargetentity", mainObject, row);
                this.getModel().setValue("entrysrcentity", srcObject, row);
                this.getView().updateView("entrytargetentity", row);
                this.getView().updateView("entrysrcentity", row);
            }
        }
    }

    @Override
    public void click(EventObject event) {
        // Routes clicks by control key. Most cases open a modal whose close-callback action ID is
        // that same key, which is how closedCallBack knows which field to fill.
        super.click(event);
        if (event == null) {
            return;
        }
        Object srcObj = event.getSource();
        Control srcC = srcObj instanceof Control ? (Control) srcObj : null;
        String srcKey = srcC == null ? null : srcC.getKey();
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        if (srcKey == null) {
            return;
        }
        switch (srcKey) {
            case "javafilterrule":
                // The Java filter is a header field, so row 0 is passed. The callback branch for
                // this action does not read the row.
                DynamicObject objectentity = this.getAndCheckMainObjectEntity();
                if (objectentity == null) {
                    return;
                }
                // 返回已经存在的数据，如果不存在，构建一个新的结构返回数据
                Object filterds = this.getModel().getValue("javafilterrulevalue_tag");
                this.openFilterSetForm(0, "javafilterconditiondatacallback", objectentity.getString("number"), filterds);
                break;
            case "targetfieldnumber":
                openFieldSelect(srcKey, "fieldmatchentry");
                break;
            case "srcfieldnumber":
                openFieldSelect(srcKey, "fieldmatchentry");
                break;
            case "entryleftfieldnumber":
                openFieldSelect(srcKey, "checklogicentry");
                break;
            case "entryrightfieldnumber":
                openFieldSelect(srcKey, "checklogicentry");
                break;
            case "resultsrcfieldflag":
                openFieldSelect(srcKey, "resultfieldentry");
                break;
            case "calculatetext":
                // The formula designer opens only for conversion types BY_CAL or BY_OTHER on a row
                // that has a source entity. The current row of fieldmatchentry decides both.
                int row = this.getModel().getEntryCurrentRowIndex("fieldmatchentry");
                String convertType = (String) this.getModel().getValue("converttype", row);
                String entityNumber = getEntityNumberByRow("entrysrcentity", row);
                if (entityNumber != null && !"".equals(entityNumber)
                        && (BY_CAL.equals(convertType) || BY_OTHER.equals(convertType))) {
                    openCalBillFieldView(row, srcKey, entityNumber);
                }
                break;
            case "resultcalculatetext":
                // Same as the calculatetext case for result rows. The entity comes from
                // resultsrcentityflag, which buildRow fills with the main entity number.
                int row2 = this.getModel().getEntryCurrentRowIndex("resultfieldentry");
                String convertType2 = (String) this.getModel().getValue("resultconverttype", row2);
                String entityNumber2 = getEntityNumberByRow("resultsrcentityflag", row2);
                if (entityNumber2 != null && !"".equals(entityNumber2)
                        && (BY_CAL.equals(convertType2) || BY_OTHER.equals(convertType2))) {
                    openCalBillFieldView(row2, srcKey, entityNumber2);
                }
                break;
            case "bizresultfieldname":
                DynamicObject mainEntity = this.getAndCheckMainObjectEntity();
                if (mainEntity != null) {
                    // The field tree for the business result field is built from the main entity
                    // and limited to properties that match the bizresultfieldnumber property.
                    this.openBillFieldListWithTextProp((String) mainEntity.getPkValue(), srcKey);
                }
                break;
            default:
                break;
        }
    }

    private void openFilterSetForm(int row, String customerParam, String number, Object filterds) {
        // The filter dialog receives the current filter JSON, the entity number, the row and the
        // document status. It returns a map with "filter", "number" and "row", which
        // closedCallBack reads under the customerParam action ID.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("msplan_data_filterset");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, customerParam));
        Map<String, Object> params = new HashMap<String, Object>(16);
        String status = (String) this.getModel().getValue("status");
        params.put("filter", filterds);
        params.put("number", number);
        params.put("row", row);
        params.put("status", status);
        fsp.setCustomParams(params);
        this.getView().showForm(fsp);
    }

    /**
     * Type "0" means a direct source field. Only this type lets the source-field pickers open, and
     * initResultFieldEntryColumn assigns it to default transfers.
     */
    public boolean isSrcFieldByConvertType(String convertType) {
        return "0".equals(convertType);
    }

    /**
     * Reads the row's filter type. Type A rows pick left and right fields, while other types use a
     * filter expression opened from cellClick.
     */
    public boolean isFilterTypeA(int row) {
        String filterType = (String) this.getModel().getValue("entryfiltertype", row);
        return "A".equals(filterType);
    }

    public void openFieldSelect(String fieldNumber, String entryEntity) {
        // Resolves which entity the picker lists fields from. Source-field pickers stop unless the
        // conversion type is "0", and left or right pickers get an empty entity unless the filter
        // type is A. A null or empty entity opens nothing.
        int row = this.getModel().getEntryCurrentRowIndex(entryEntity);
        String entityNumber = null;
        if ("targetfieldnumber".equals(fieldNumber)) {// targetfieldnumber
            entityNumber = getEntityNumberByRow("entrytargetentity", row);
        } else if ("srcfieldnumber".equals(fieldNumber)) {// srcfieldnumber
            entityNumber = getEntityNumberByRow("entrysrcentity", row);
            String converttype = (String) this.getModel().getValue("converttype", row);
            // 转化类型为原来字段
            if (!isSrcFieldByConvertType(converttype)) {
                return;
            }
        } else if ("entryleftfieldnumber".equals(fieldNumber)) {// entryleftfieldnumber
            entityNumber = isFilterTypeA(row) ? getEntityNumberByRow("entryleftentity", row) : "";
        } else if ("entryrightfieldnumber".equals(fieldNumber)) {// entryrightfieldnumber
            entityNumber = isFilterTypeA(row) ? getEntityNumberByRow("entryrightentity", row) : "";
        } else if ("resultsrcfieldflag".equals(fieldNumber)) {// resultsrcfieldflag
            entityNumber = getEntityNumberByRow("resultsrcentityflag", row);
            String converttype = (String) this.getModel().getValue("resultconverttype", row);
            // 转化类型为原来字段
            if (!isSrcFieldByConvertType(converttype)) {
                return;
            }
        } else if ("bizresultfieldname".equals(fieldNumber)) {
		}
        if (entityNumber != null && !"".equals(entityNumber)) {
            openBillFieldList(entityNumber, entryEntity, fieldNumber);
        }
    }

    /**
     * 获取实体标识
     * 
     * @param fieldNumber
     * @param row
     * @return
     */
    public String getEntityNumberByRow(String fieldNumber, int row) {
        // Entity columns hold either base data, whose PK is the number, or a plain string such as
        // resultsrcentityflag. Anything else, including null, gives null.
        Object data = this.getModel().getValue(fieldNumber, row);
        if (data instanceof DynamicObject) {
            return (String) ((DynamicObject) data).getPkValue();
        } else if (data instanceof String) {
            return (String) data;
        }
        return null;
    }

    /**
     * 获取字段所在分录
     * 
     * @param fieldNumber
     * @return
     */
    public String getEntryEntityByField(String fieldNumber) {
        // Maps a field key to the entry that owns it, so callbacks can find the current row.
        // Unknown keys give "", which callers pass on as an entry name.
        String entryName = "";
        // 维度匹配分录字段转换
        if ("targetfieldnumber".equals(fieldNumber) || "srcfieldnumber".equals(fieldNumber)
                || "calculatetext".equals(fieldNumber)) {
            entryName = "fieldmatchentry";
        }
        // 检查逻辑分录
        if ("entryleftfieldnumber".equals(fieldNumber) || "entryrightfieldnumber".equals(fieldNumber)) {
            entryName = "checklogicentry";
        }
        // 结果字段分录
        if ("resultsrcfieldflag".equals(fieldNumber) || "resultcalculatetext".equals(fieldNumber)) {
            entryName = "resultfieldentry";
        }
        return entryName;
    }

    /**
     * 根据字段编码获取字段名称所在的字段
     * 
     * @param fieldNumber
     * @return
     */
    public String getFieldNameByFieldNumber(String fieldNumber) {
        // Pairs each field-number column with the column holding its caption. Unknown keys give
        // "".
        String fieldName = "";
        switch (fieldNumber) {
            case "targetfieldnumber":// 维度匹配分录字段转换
                fieldName = "targetfieldname";
                break;
            case "srcfieldnumber": // 维度匹配分录字段转换
                fieldName = "srcfieldname";
                break;
            case "entryleftfieldnumber":// 检查逻辑分录
                fieldName = "entryleftfieldname";
                break;
            case "entryrightfieldnumber":// 检查逻辑分录
                fieldName = "entryrightfieldname";
                break;
            case "resultsrcfieldflag":// 结果字段分录
                fieldName = "resultsrcfieldname";
                break;
            default:
                break;
        }
        return fieldName;
    }

    /**
     * 获取公式字段
     * 
     * @param textFieldNumber
     * @param isTag
     * @return
     */
    public String getCalcExecFieldByText(String textFieldNumber, boolean isTag) {
        // isTag selects the column holding the formula JSON, otherwise the column holding the
        // expression. For example, ("calculatetext", true) gives "calculateexc_tag".
        String fieldName = "";
        switch (textFieldNumber) {
            case "calculatetext":// 获取计算公式的值
                fieldName = isTag ? "calculateexc_tag" : "calculateexc";
                break;
            case "resultcalculatetext":// 取结果公式计算公式的值
                fieldName = isTag ? "resultcalculateexc_tag" : "resultcalculateexc";
                break;
            default:
                break;
        }
        return fieldName;
    }

    /**
     * 根据字段获取所在实体编号所在的字段
     */
    public String getEntityNumberFieldByFieldNumber(String fieldNumber) {
        // Pairs each field-number column with the row column holding the entity to search.
        // closedCallBack uses it to label the returned field.
        String entityNumberField = "";
        switch (fieldNumber) {
            case "targetfieldnumber":// 维度匹配分录字段转换
                entityNumberField = "entrytargetentity";
                break;
            case "srcfieldnumber":// 维度匹配分录字段转换
                entityNumberField = "entrysrcentity";
                break;
            case "entryleftfieldnumber":// 检查逻辑分录
                entityNumberField = "entryleftentity";
                break;
            case "entryrightfieldnumber":// 检查逻辑分录
                entityNumberField = "entryrightentity";
                break;
            case "resultsrcfieldflag":// 结果字段分录
                entityNumberField = "resultsrcentityflag";
                break;
            default:
                break;
        }
        return entityNumberField;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("javafilterconditiondatacallback".equals(actionId)) {
            // The returned filter JSON is stored in the _tag column, and a readable description
            // made by translateJsonString goes into the visible rule field.
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            if (data != null) {
                String filter = (String) data.get("filter");
                String number = (String) data.get("number");
                String filterDesc = ResourceCheckUtils.translateJsonString(filter, number);
                this.getModel().setValue("javafilterrule", filterDesc);
                this.getModel().setValue("javafilterrulevalue_tag", filter);
            }
        }
        if ("configfilterconditiondatacallback".equals(actionId)
                || "configchecklogicconditiondatacallback".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            if (data != null) {
                String filter = (String) data.get("filter");
                String number = (String) data.get("number");
                // The row comes from the dialog's returned data rather than the grid's current
                // row, so the value lands on the row that was clicked.
                int returnRow = (Integer) data.get("row");
                String filterDesc = ResourceCheckUtils.translateJsonString(filter, number);
                if ("configfilterconditiondatacallback".equals(actionId)) {
                    this.getModel().setValue("filterrule", filterDesc, returnRow);
                    this.getModel().setValue("filterrulevalue_tag", filter, returnRow);
                } else {
                    this.getModel().setValue("entryfilterrule", filterDesc, returnRow);
                    this.getModel().setValue("entryfiltervalue_tag", filter, returnRow);
                }
            }
        }

        // 各类字段的回调
        if ("targetfieldnumber".equals(actionId) || "srcfieldnumber".equals(actionId)
                || "entryleftfieldnumber".equals(actionId) || "entryrightfieldnumber".equals(actionId)
                || "resultsrcfieldflag".equals(actionId)) {
            // The field picker returns a field number string. It is written to the current row of
            // the entry that owns the field, and its caption is looked up on that row's entity.
            Object returnData = event.getReturnData();
            if (returnData != null) {
                String fieldNumber = (String) returnData;
                String entityField = getEntityNumberFieldByFieldNumber(actionId);
                int row = this.getModel().getEntryCurrentRowIndex(getEntryEntityByField(actionId));
                String entityNumber = this.getEntityNumberByRow(entityField, row);
                String fieldCaption = ResourceCheckUtils.getFieldName(entityNumber, fieldNumber);

                String numberField = actionId;
                String nameField = this.getFieldNameByFieldNumber(actionId);

                // Field numbers may come back prefixed with the entity number. With entity "e1",
                // the value "e1.qty" is stored as "qty".
                String startStr = entityNumber + ".";
                if (fieldNumber.startsWith(startStr)) {
                    fieldNumber = fieldNumber.replace(startStr, "");
                }
                // The stored number is non-empty, so propertyChanged does not run
                // changeByFieldNumber and the caption set next stays.
                this.getModel().setValue(numberField, fieldNumber, row);
                this.getModel().setValue(nameField, fieldCaption, row);
            }
        }
		if ("bizresultfieldname".equals(actionId)) {
			Object returnData = event.getReturnData();
			if (returnData != null) {
				// The business result field is a header field, so its caption and prefix-stripped
				// number are taken against the main entity rather than a row entity.
				String fieldNumber = (String) returnData;
				String entityNumber = this.getMainEntityNumber();
				String fieldCaption = ResourceCheckUtils.getFieldName(entityNumber, fieldNumber);
				String startStr = entityNumber + ".";
				if (fieldNumber.startsWith(startStr)) {
					fieldNumber = fieldNumber.replace(startStr, "");
				}
				this.getModel().setValue("bizresultfieldname", fieldCaption);
				this.getModel().setValue("bizresultfieldnumber", fieldNumber);
			}
		}
        // 通过字段计算公式的回调
        if ("calculatetext".equals(actionId) || "resultcalculatetext".equals(actionId)) {
            Object returnData = event.getReturnData();
            // The row is the current row of the owning entry. A blank or non-string return leaves
            // the row unchanged.
            int row = this.getModel().getEntryCurrentRowIndex(getEntryEntityByField(actionId));
            if (returnData instanceof String && kd.bos.dataentity.utils.StringUtils.isNotBlank(returnData)) {
                String formulaJson = (String) returnData;
                String convertTypeField = "calculatetext".equals(actionId) ? "converttype" : "resultconverttype";
                String convertType = (String) this.getModel().getValue(convertTypeField, row);
                // The formula is written back only while the row's conversion type still allows a
                // formula. The type may have changed while the designer was open.
                if (BY_CAL.equals(convertType) || BY_OTHER.equals(convertType)|| BY_FLEXMETRIC.equals(convertType)) {
					setCurrentRowForCRFormula(formulaJson, row, actionId);
                }
            }
        }
    }

    /**
     * Stores the designer's JSON in the _tag column, the parsed expression in the exc column and
     * its description in the visible text field. Because the text is non-empty, the clear-on-empty
     * handlers leave the two other columns alone.
     */
    private void setCurrentRowForCRFormula(String formulaJson, int row, String fieldText) {
        // 反序列json对象
        CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
        // 设置JSON值
        this.getModel().setValue(getCalcExecFieldByText(fieldText, true), formulaJson, row);
        // 公式赋值
        this.getModel().setValue(getCalcExecFieldByText(fieldText, false), formula.getExpression(), row);
        // 公式描述
        this.getModel().setValue(fieldText, formula.getExprDesc(), row);
    }

    /**
     * 获取单据主实体信息 构建字段树节点后打开字段选择界面。
     *
     * @param entityNumber
     * @param entryEntity
     * @param fieldNumber
     */
    private void openBillFieldList(String entityNumber, String entryEntity, String fieldNumber) {
        // Builds a field tree of the entity's physical fields, including its primary key, and
        // opens the picker. With no current row, the value has nowhere to go, so no picker opens.
        int row = this.getModel().getEntryCurrentRowIndex(entryEntity);
        MainEntityType billMainType = ResourceCheckUtils.getMainEntityType(entityNumber);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);
        // 构建单据树节点。
        if (row >= 0) {
            TreeNode srcBillNode = buildBillTreeNodes(parameter, "", true);
            String nodesJson = SerializationUtils.toJsonString(srcBillNode);
            this.showBillFieldForm(nodesJson, fieldNumber);
        }
    }

    /**
     * Variant for the header's business result field. The primary key is left out and the tree is
     * limited to properties that match the bizresultfieldnumber property.
     */
    private void openBillFieldListWithTextProp(String entityNumber, String fieldNumber) {
        MainEntityType billMainType = ResourceCheckUtils.getMainEntityType(entityNumber);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        parameter.setIncludePKField(false);
        parameter.setOnlyPhysicsField(true);
        parameter.setMatchedProperty(this.getTextProp());
        // 构建单据树节点。
        TreeNode srcBillNode = buildBillTreeNodes(parameter, "", false);
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        this.showBillFieldForm(nodesJson, fieldNumber);
    }

    private IDataEntityProperty getTextProp() {
        // The property is looked up on this form's own data entity type.
        return this.getModel().getDataEntityType().findProperty("bizresultfieldnumber");
    }

    private void showBillFieldForm(String nodesJson, String custumparam) {
        FormShowParameter showParameter = new FormShowParameter();
        // The picker gets the tree as JSON under "treenodes". The close action ID is the field
        // key, so closedCallBack routes the picked field back to that key.
        showParameter.setFormId("msplan_billfieldselect");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // 设置回调监听
        showParameter.setCloseCallBack(new CloseCallBack(this, custumparam));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Turns the flat field-node list into a tree under a root node for the entity. Nodes whose
     * parent ID is not in the list hang under the root. For example, nodes X (parent unknown) and
     * Y (parent X) give root, then X, then Y.
     */
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, final String field, boolean isShowIdField) {
        // 构单据
        MainEntityType mainType = parameter.getMainType();
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);// 展开节点
        // 构建字段。
        List<TreeNode> fldNodes = isShowIdField ? BillFieldEntityHelper.buildFldCalTreeNodes(parameter)
                : BillFieldEntityHelper.buildFldTreeNodes(parameter);
        // 将所有字段树节点放入map
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        // Each node is indexed by ID first, so a child can find its parent even when the parent
        // comes later in the list.
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        for (TreeNode node : fldNodes) {
            final TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) { // 从map中获取不到父节点，说明此节点为单据根节点，则直接挂在单据下。
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else { // 将节点挂在父节点上。
                parentNode.addChild(node);
            }
        }
        return billNode;
    }

    /**
     * Reads one page-cache entry by key.
     */
    private String getPageCache(String cache) {
        return this.getPageCache().get(cache);
    }

    private void openCalBillFieldView(int row, String fieldNumber, String srcEntityPk) {
        // Field trees are cached per source entity for the life of the page, so repeat designer
        // opens skip ResourceFieldHelper.buildCalTreeNodes. Both branches open the designer with
        // the row's stored formula JSON, or with the JSON of a new empty CRFormula when none is
        // stored.
        MainEntityType sourceMainType = ResourceCheckUtils.getMainEntityType(srcEntityPk);
        // 按主实体缓存
        String cacheJs = CACHE_SRCBILL_CAL + "_" + srcEntityPk;
        String nodesJson = this.getPageCache(cacheJs);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(nodesJson)) {
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
            parameter.setIncludePKField(true);
            TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
            nodesJson = SerializationUtils.toJsonString(billTreeNode);
            this.getPageCache().put(cacheJs, nodesJson);
            String formula = (String) this.getModel().getValue(getCalcExecFieldByText(fieldNumber, true), row);
            if (StringUtils.isBlank(formula)) {
                CRFormula crFormula = new CRFormula();
                formula = SerializationUtils.toJsonString(crFormula);
            }
            this.showFormulaForm(formula, sourceMainType.getName(), nodesJson, fieldNumber);
        } else {
            String formula = (String) this.getModel().getValue(getCalcExecFieldByText(fieldNumber, true), row);
            if (StringUtils.isBlank(formula)) {
                CRFormula crFormula = new CRFormula();
                formula = SerializationUtils.toJsonString(crFormula);
            }
            this.showFormulaForm(formula, sourceMainType.getName(), nodesJson, fieldNumber);
        }

    }

    /**
     * 显示表格设计器项表单界面，进入单据运算公式设计器。
     *
     * @param formulaJson
     * @param entityNumber
     * @param fieldNodes
     * @param sourceCtrlKey
     */
    private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        // Passes the formula JSON, entity name, field tree and an XML list of the functions in
        // supportMethodReport to the formula designer. The close action ID is the text field key,
        // which routes the result to setCurrentRowForCRFormula.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_Formula);
        showParameter.getCustomParams().put(CustParamKey_Formula,
                formulaJson);
        showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
        showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
        final String funcsXML = ResourceFieldHelper
                .getFuncsXML(this.supportMethodReport);
        showParameter.getCustomParams().put(CustParamKey_FunctionTypes, funcsXML);
        // 设置回调监听
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 检查是否存在结果，根据结果可以限制是否可编辑
     * 
     * @return
     */
    private boolean checkHasResultData() {
        // A record without a primary key yet cannot have results, so the query is skipped.
        if (this.getModel().getDataEntity().getPkValue() == null) {
            return false;
        }
        // Otherwise the PK is read as a Long and checked against the check-result entity's
        // resourcecheck reference.
        Long pkId = (Long) this.getModel().getDataEntity().getPkValue();
        QFilter qfilter = new QFilter("resourcecheck", "=", pkId);
        return QueryServiceHelper.exists("msplan_checkresult", new QFilter[] { qfilter });
    }

    /**
     * A new record gets a localized default operation name only when opname is empty, so a name
     * supplied by the caller stays.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object opname = this.getModel().getValue("opname");
        if (opname == null || "".equals(opname.toString())) {
            this.getModel().setValue("opname",
                    ResManager.loadKDString("资源检查", "ResourceCheckEditFormPlugin_08", APPPARAM, new Object[0]));
        }
    }

}
