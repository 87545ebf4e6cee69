/*
 * Form plugin behind a report extension model bill. The bill has a chosen report entity and three
 * entries: source entities numbered DS_nnn (entryentity), match dimensions (entrymatch) and report
 * columns (columnentryentity). The column entry is synced from the report entity's fields and
 * base-data property items. Lookup filters keep each F7 choice consistent with the report entity
 * and the source rows. Field changes clear values that depend on them. Modal child forms
 * (condition, formula, field parameter, data-source picker, match list) return through
 * closedCallBack, keyed by action id. The page cache holds a serialized field tree per source
 * entity.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.common.util.ReportExtUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.business.helper.ResourceFieldHelper;

public class ReportExtModelFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ItemClickListener, CellClickListener, HyperLinkClickListener {
	private static final Log logger = LogFactory.getLog(ReportExtModelFormPlugin.class);

    public static final String APPNUMBER = "mpscmm-msplan-formplugin";

	/**
	 * The BY_* codes are compared with a column row's "converttype" value. Codes 1, 4 and 6 let a
	 * click on calculatetext open the formula editor. Codes 1, 4, 5 and 6 let a returned formula
	 * be stored on the row.
	 */
	public static final String BY_CAL = "1";

	public static final String BY_CONDITION = "2";

	public static final String BY_NUMBER = "3";

	public static final String BY_OTHER = "4";

	public static final String BY_FLEXMETRIC = "5";

	public static final String BY_COLUMNCOMPUTE = "6";


	// 缓存标识key
	private static final String CACHE_SRCBILL_CAL = "cache_srcbilltree_cal";
		
    /**
     * Form id of the formula editor, plus the custom parameter keys showFormulaForm uses to pass
     * it the formula JSON, entity number, field tree and function list.
     */
    public static final String FormId_Formula = "botp_formula";
	
	public static final String CustParamKey_Formula = "formula";
	
	public static final String CustParamKey_TreeNodes = "treenodes";
	
	public static final String CustParamKey_EntityNumber = "entitynumber";
	
	public static final String CustParamKey_FunctionTypes = "functiontypes";
	
	/**
	 * Function names handed to ResourceFieldHelper.getFuncsXML, which builds the function list
	 * offered in the formula editor.
	 */
	private String[] supportMethodReport = new String[] {"ROUND", "ABS", "INT", "STRING", "LEFT", "RIGHT", "LOWER", "UPPER", "CONCAT", "REPLACE", "LEN", "NOW", "TO_DATE", "DATE", "YMDDATE", "YEAR", "MONTH", "DAY", "QUARTER", "DATEDIF", "DATEADD", "TO_CHAR","GetInwareOrgByOrg","GetPurChaseOrgByOrg"};

	/**
	 * Narrows each F7 lookup by the control key. It adds QFilters to the list parameter, or
	 * cancels the lookup with a tip when a value it needs is still empty.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con = (Control) evt.getSource();
		String source = con.getKey();
		int rowIndex = evt.getRow();
		// A source entity may be any entity except the report entity itself, so the report entity
		// is excluded by its primary key.
		if ("extentity".equals(source)) {
			DynamicObject reportEntity = getReportEntity();
			if (reportEntity == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入报表实体。", "ReportExtModelFormPlugin_01",
								"mpscmm-msplan-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			QFilter qfilter = new QFilter("id", "<>", reportEntity.getPkValue());
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

		} else if ("reportentity".equals(source)) {
			// The report entity can only be picked from the entity numbers returned by
			// getAllReportEntityIdSet. These are matched against id because the report entity's
			// primary key is its entity number; initColumnEntry reads it as a String.
			Set<String> allReportEntityIdSet = getAllReportEntityIdSet();
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			QFilter qfilter = null;
			// An empty set becomes "id = ''" so the list shows nothing, rather than building an
			// "in" filter over no values.
			if (allReportEntityIdSet.isEmpty()) {
				qfilter = new QFilter("id", "=", "");
			} else {
				qfilter = new QFilter("id", "in", allReportEntityIdSet);
			}
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else if ("datasourceentity".equals(source)) {
			// A value-source entity is limited to the report entity plus every entity already
			// chosen on a source row.
			Set<Object> allEntityIdSet = getAllEntityIdSet();
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			QFilter qfilter = null;
			if (allEntityIdSet.isEmpty()) {
				qfilter = new QFilter("id", "=", "");
			} else {
				qfilter = new QFilter("id", "in", allEntityIdSet);
			}
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else if ("matchdimensions".equals(source)) {
			DynamicObject reportEntity = getReportEntity();
			if (reportEntity == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入报表实体。", "ReportExtModelFormPlugin_01",
								"mpscmm-msplan-formplugin", new Object[0]));
				evt.setCancel(true);

				return;
			}
			DynamicObject extEntity = (DynamicObject) this.getModel().getValue("extentity", rowIndex);
			if (extEntity == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入当前行的来源实体。", "ReportExtModelFormPlugin_06",
								"mpscmm-msplan-formplugin", new Object[0]));
				evt.setCancel(true);

				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			Set<Object> srcEntityIdSet = new HashSet<>(16);
			srcEntityIdSet.add(reportEntity.getPkValue());
			srcEntityIdSet.add(extEntity.getPkValue());

			QFilter qfilter = new QFilter("srcbill.id", "in", srcEntityIdSet);
			qfilter.and(new QFilter("destbill.id", "in", srcEntityIdSet));

			qfilter.and(new QFilter("enable", "=", "1"));
			qfilter.and(new QFilter("status", "=", "C"));
			qfilter.and(new QFilter("ismatchdim", "=", true));

			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else if ("entrymatchdimensions".equals(source)) {
			DynamicObject reportEntity = getReportEntity();
			if (reportEntity == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入报表实体。", "ReportExtModelFormPlugin_01",
								"mpscmm-msplan-formplugin", new Object[0]));
				evt.setCancel(true);

				return;
			}
			
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			Set<Object> srcEntityIdSet = new HashSet<>(16);
			srcEntityIdSet.add(reportEntity.getPkValue());
			QFilter qfilter = new QFilter("srcbill.id", "in", srcEntityIdSet);
			qfilter.and(new QFilter("destbill.id", "in", srcEntityIdSet));
			qfilter.and(new QFilter("enable", "=", "1"));
			qfilter.and(new QFilter("status", "=", "C"));
			qfilter.and(new QFilter("ismatchdim", "=", true));

			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		} 
	}

	// 获取所有的实体集合-包括-报表实体和数据源
	private Set<Object> getAllEntityIdSet() {
		DynamicObject reportEntity = getReportEntity();
		Set<Object> entityIdSet = new HashSet<>(16);
		if (reportEntity != null) {
			entityIdSet.add(reportEntity.getPkValue());
		}
		Set<Object> dsEntityIdSet = getDataSourceEntryEntityIdSet();
		if (!dsEntityIdSet.isEmpty()) {
			entityIdSet.addAll(dsEntityIdSet);
		}

		return entityIdSet;
	}

	// 从实体元数据中（根据父基类过滤）获取所有报表实体编码
	private Set<String> getAllReportEntityIdSet() {
		Set<String> dsSet = new HashSet<>(16);

		QFilter parentFilter = new QFilter("inheritpath", "like", "%" + "3H565I47ZN/P" + "%");
		DataSet ds = QueryServiceHelper.queryDataSet(ReportExtModelFormPlugin.class.getName(), "bos_entitymeta",
				"number", new QFilter[] { parentFilter }, "id");
		try {
			while (ds.hasNext()) {
				Row dsRow = ds.next();
				dsSet.add(dsRow.getString("number"));
			}
		} finally {
			if (ds != null)
				ds.close();
		}
		return dsSet;
	}

	// 获取数据源实体
	private Set<Object> getDataSourceEntryEntityIdSet() {
		Set<Object> entityIdSet = new HashSet<>(16);
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		if (coll != null && !coll.isEmpty()) {
			for (DynamicObject dy : coll) {
				DynamicObject dsSource = dy.getDynamicObject("extentity");
				if (dsSource != null) {
					entityIdSet.add(dsSource.getPkValue());
				}
			}
		}
		return entityIdSet;
	}

	/**
	 * Cascades edits to dependent fields. Nothing happens while the page cache holds the string
	 * "true" under isIgnoreChangeListener, which lets other code make bulk changes without
	 * triggering these cascades.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		String name = e.getProperty().getName();

		ChangeData[] changeData = e.getChangeSet();
		// Only the first change in the set is read; rowIndex matters only for the entry fields
		// handled below.
		Object oldValue = changeData[0].getOldValue();
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();

		// A new report entity invalidates every row built against the old one. All three entries
		// are cleared, then the column entry is rebuilt. If the new value is null, initColumnEntry
		// returns at once and the columns stay empty.
		if ("reportentity".equals(name)) {
			if (Objects.equals(oldValue, newValue)) {
				return;
			}
			this.getModel().deleteEntryData("entryentity");
			this.getView().updateView("entryentity");

			this.getModel().deleteEntryData("entrymatch");
			this.getView().updateView("entrymatch");

			this.getModel().deleteEntryData("columnentryentity");
			this.initColumnEntry((DynamicObject) newValue);
			this.getView().updateView("columnentryentity");
		} else if ("extentity".equals(name)) {
			if (Objects.equals(oldValue, newValue)) {
				return;
			}
			this.getModel().setValue("matchdimensions", null, rowIndex);
			this.getModel().setValue("filterrule", null, rowIndex);
			this.getModel().setValue("filterrulevalue_tag", null, rowIndex);

			this.getView().updateView("matchdimensions", rowIndex);
			this.getView().updateView("filterrule", rowIndex);

		} else if ("srcdsnumber".equals(name)) {
			if (Objects.equals(oldValue, newValue)) {
				return;
			}
			this.getModel().setValue("calculateexc", null, rowIndex);
			this.getModel().setValue("calculatetext", null, rowIndex);
			this.getModel().setValue("datasourceentity", null, rowIndex);
			if (newValue != null) {
				this.getModel().setValue("datasourceentity", getExtEntity((String) newValue), rowIndex);
			}

			this.getView().updateView("calculatetext", rowIndex);
			this.getView().updateView("calculatetext", rowIndex);
			this.getView().updateView("datasourceentity", rowIndex);
		}
	}
	
	/**
	 * Returns the extentity of the first source row whose dsnumber equals srcDsNumber; that value
	 * can itself be null. It returns null when no row matches or the entry is empty.
	 */
	public DynamicObject getExtEntity(String srcDsNumber) {
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		if (coll != null && !coll.isEmpty()) {
			for (DynamicObject dy : coll) {
				DynamicObject dsSource = dy.getDynamicObject("extentity");
				String dsNumber = dy.getString("dsnumber");
				if (dsNumber != null && dsNumber.equals(srcDsNumber)) {
					return dsSource;
				}
			}
		}
		return null;
	}


	/**
	 * Field numbers never shown as columns. initColumnEntry removes existing rows that carry them,
	 * and getAddFieldNumberSet never adds them.
	 */
	public Set<String> getSysFields() {

		Set<String> fieldNumberSet = new HashSet<>(16);
		fieldNumberSet.add("status");
		fieldNumberSet.add("enable");
		fieldNumberSet.add("masterid");
		fieldNumberSet.add("creator");
		fieldNumberSet.add("createtime");
		fieldNumberSet.add("modifier");
		fieldNumberSet.add("modifytime");
		
		return fieldNumberSet;
	}

	/**
	 * 初始化单据列头
	 */
	public void initColumnEntry(DynamicObject reportEntity) {
		// Syncs the column entry with the report entity's metadata. Rows for fields that no longer
		// exist are removed first, then one row is appended per missing field. Rows already
		// present keep their edited values.
		if (reportEntity == null) {
			return;
		}
		// The report entity's primary key is used as its entity number for the metadata lookups
		// below.
		String entityNumber = ((String) reportEntity.getPkValue());
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		EntityMetadata entityMetadata = ReportExtUtils.getEntityMetadata(entityNumber);
		// Base-data property items, keyed by field number. A key found here gets a
		// base-data-property row rather than a plain field row.
		Map<String, EntityItem<?>> baseDataPropItemMap = ReportExtUtils.getBaseDataPropFieldItemMap(entityMetadata);
		Set<String> notInsertColumnSet = getSysFields();
		
		
		// Collects the field numbers of rows that are kept, so they are not added again.
		Set<String> existsFieldNumberSet = new HashSet<>(16);
		// 删除已经不存在的基础资料属性值
		DynamicObjectCollection coll = this.getModel().getEntryEntity("columnentryentity");
		if (!coll.isEmpty()) {
			Set<DynamicObject> removeSet = new HashSet<>(16);
			for (DynamicObject dy : coll) {
				String fieldNumber = dy.getString("fieldnumber");
				boolean isdynamicfield = dy.getBoolean("isdynamicfield");
				// 不是实体属性或者基础资料属性值时，需要做删除处理
				if(!isdynamicfield) {
					if ((baseDataPropItemMap.get(fieldNumber) == null && allFields.get(fieldNumber)==null)
							|| (notInsertColumnSet.contains(fieldNumber))) { 
						removeSet.add(dy);
						continue;
					} 
				}
				existsFieldNumberSet.add(fieldNumber);
			}
			// Rows are gathered during the loop and removed afterwards, so the collection is not
			// changed while it is being iterated.
			if (!removeSet.isEmpty()) {
				for (DynamicObject dy : removeSet) {
					coll.remove(dy);
				}
				this.getView().updateView("columnentryentity");
			}

		}
		// 获取要新增的字段
		List<String> addFields = getAddFieldNumberSet(allFields, baseDataPropItemMap, notInsertColumnSet,
				existsFieldNumberSet);

		int rowIndex;
		// New rows go after the rows that remain. Example: 5 rows left and 3 fields to add gives
		// rows 5, 6 and 7. Their order follows the HashSet iteration in getAllFieldSet.
		if (addFields != null && !addFields.isEmpty()) {

			rowIndex = coll.size();// 从最后一行开始添加新的值
			this.getModel().batchCreateNewEntryRow("columnentryentity", addFields.size());

			for (String field : addFields) {
				// The map lookup returns null for a plain entity field, which makes buildRow take
				// its property branch.
				buildRow(entityMetadata, baseDataPropItemMap.get(field), mainType, rowIndex, field);
				rowIndex = rowIndex + 1;
			}
		}

	}

	// 获取所有属性字段集合
	private Set<String> getAllFieldSet(Map<String, IDataEntityProperty> allFields,
			Map<String, EntityItem<?>> baseDataPropItemMap) {
		// A field number present in both maps appears once in the result.
		Set<String> fieldSet = new HashSet<>(64);
		for (String field : allFields.keySet()) {
			fieldSet.add(field);
		}

		for (String field : baseDataPropItemMap.keySet()) {
			fieldSet.add(field);
		}

		return fieldSet;
	}

	/**
	 * 获取需要增加的字段
	 */
	private List<String> getAddFieldNumberSet(Map<String, IDataEntityProperty> allFields,
			Map<String, EntityItem<?>> baseDataPropItemMap, Set<String> notInsertColumnSet,
			Set<String> existsFieldNumberSet) {
		// Keeps each known field that is neither already a column row nor a system field.
		List<String> addList = new ArrayList<>(16);
		Set<String> fieldSet = getAllFieldSet(allFields, baseDataPropItemMap);

		for (String field : fieldSet) {
			if (existsFieldNumberSet.contains(field) || notInsertColumnSet.contains(field)) {
				continue;
			}
			addList.add(field);
		}

		return addList;
	}

	// 构建字段行
	private void buildRow(EntityMetadata entityMetadata, EntityItem<?> baseDataPropItemMap,
			MainEntityType dataEntityType, int rowIndex, String signid) {

		// Fills one column row. With no base-data item, the name comes from the entity property's
		// display name and the data type from BillFieldEntityHelper.
		this.getModel().setValue("fieldnumber", signid, rowIndex);

		String dataType = "";
		if (baseDataPropItemMap == null) {
			DynamicProperty findProperty = (DynamicProperty) dataEntityType.findProperty(signid);

			LocaleString signName = findProperty.getDisplayName();
			this.getModel().setValue("fieldname", signName, rowIndex);
			dataType = BillFieldEntityHelper.getMetaDataFieldType(findProperty);
		} else {
			// For a base-data property, the full parameter JSON goes into fieldparam_tag and its
			// short text into fieldparam. The data type is the localized "基础资料属性" label.
			this.getModel().setValue("fieldname", ReportExtUtils.getBasePropFieldName(baseDataPropItemMap), rowIndex);

			String fieldParamJs = ReportExtUtils.buildJsonByMetaField(entityMetadata, baseDataPropItemMap);

			this.getModel().setValue("fieldparam", ReportExtUtils.getSimpleText(fieldParamJs), rowIndex);
			this.getModel().setValue("fieldparam_tag", fieldParamJs, rowIndex);

			dataType = getBaseDataPropDesc();
		}
		this.getModel().setValue("datatype", dataType, rowIndex);

	}

	/**
	 * Wires the click listeners for calculatetext and srcdsnumber and the F7 listeners handled in
	 * beforeF7Select. It also adds a cell click on the source entry for filterrule, and hyperlink
	 * clicks on the column and match entries.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners(new String[] { "calculatetext", "srcdsnumber" });

		if (getControl("extentity") != null) {
			BasedataEdit billfieldtransferds = (BasedataEdit) getControl("extentity");
			billfieldtransferds.addBeforeF7SelectListener(this);
		}

		if (getControl("matchdimensions") != null) {
			BasedataEdit billfieldtransferds = (BasedataEdit) getControl("matchdimensions");
			billfieldtransferds.addBeforeF7SelectListener(this);
		}

		if (getControl("datasourceentity") != null) {
			BasedataEdit billfieldtransferds = (BasedataEdit) getControl("datasourceentity");
			billfieldtransferds.addBeforeF7SelectListener(this);
		}

		BasedataEdit reportEntityBaseData = (BasedataEdit)getControl("reportentity");
		reportEntityBaseData.addBeforeF7SelectListener(this);

		EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.addCellClickListener(this);
		}
		EntryGrid columEntryGrid = (EntryGrid) getView().getControl("columnentryentity");
		if (columEntryGrid != null) {
			columEntryGrid.addHyperClickListener(this);
		}
		
		EntryGrid matchEntryGrid = (EntryGrid) getView().getControl("entrymatch");
		if (matchEntryGrid != null) {
			matchEntryGrid.addHyperClickListener(this);
		}
	}

	/**
	 * The two field checks are independent. A fieldnumber link opens the field parameter form for
	 * that row in edit mode.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		if (e == null || e.getFieldName() == null) {
			return;
		}
		String fieldName = e.getFieldName();
		if ("fieldnumber".equals(fieldName)) { // 打开字段
			this.openDynamicObjectField(e.getRowIndex(), "edit");
		}
		
		// Opens the linked field-transfer bill in a new main tab, in edit status. Nothing happens
		// when the row has no value.
		if ("entrymatchdimensions".equals(fieldName)) { // 打开匹配维度
			DynamicObject obj=(DynamicObject)this.getModel().getValue("entrymatchdimensions", e.getRowIndex());
			if (obj != null) {
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId("mrp_billfieldtransfer");
				showParameter.setPkId(obj.getPkValue());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.EDIT);
				this.getView().showForm(showParameter);
			}
			
		}
	}

	/**
	 * A click on a filterrule cell opens the condition form only after the row's source entity is
	 * filled in, because the condition is built against that entity.
	 */
	public void cellClick(CellClickEvent e) {
		String fieldKey = e.getFieldKey();
		int row = e.getRow();
		if ("filterrule".equals(fieldKey)) {
			DynamicObject bill = (DynamicObject) this.getModel().getValue("extentity", row);
			if (bill == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先填写来源对象实体。", "ReportExtModelFormPlugin_02", "mpscmm-msplan-formplugin", new Object[0]));
				return;
			}
			this.openConditionSet(row);
		}
	}

	private String getBaseDataPropDesc() {
		return ResManager.loadKDString("基础资料属性", "ReportExtModelFormPlugin_09", "mpscmm-msplan-formplugin",
				new Object[0]);
	}

	/**
	 * 解析JsonString表达式，返回过滤表达式
	 */
	protected String translateJsonString(String filters, String number) {

		// Returns null when either argument is blank. Otherwise it returns the readable text from
		// convertFilterCondition. That call rewrites formula rows inside the parsed condition
		// before the FilterBuilder here is built over it.
		if (StringUtils.isBlank(filters) || StringUtils.isBlank(number)) {
			return null;
		}
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filters,
				FilterCondition.class);

		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);

		String filterStr = convertFilterCondition(filterCondition, mainType);

		FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);

		UserService userService = new UserService();
		fb.setUserService(userService);

		fb.buildFilter(false);

		return filterStr;
	}

	/**
	 * Builds a readable description one filter row at a time. Each ordinary row is rendered alone,
	 * by running FilterBuilder over a one-row condition. A formula row, whose field ends in
	 * "_mmc_formula", is rendered as "field 计算公式 expression". The logic word ("1" gives 或者,
	 * anything else 并且) follows every row except the last.
	 */
	protected String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {
		List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
		Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
		StringBuilder filterStr = new StringBuilder();
		List<SimpleFilterRow> filterRow = new ArrayList<>(16);
		FilterCondition fc = new FilterCondition();
		int row = 1;
		int size = simpleFilterRows.size();
		while (simpleFilterRowIterator.hasNext()) {
			SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
			String leftBracket = simpleFilterRow.getLeftBracket();
			String rightBracket = simpleFilterRow.getRightBracket();
			// Brackets are taken off the row while it is rendered alone and added back around the
			// text, then restored at the end of the loop. A single row built with its own bracket
			// would not be balanced.
			simpleFilterRow.setLeftBracket("");
			simpleFilterRow.setRightBracket("");
			String logicDesc = "";
			String logic = simpleFilterRow.getLogic();
			if ("1".equals(logic)) {
				logicDesc = ResManager.loadKDString("或者", "ReportExtModelFormPlugin_03",
						"mpscmm-msplan-formplugin", new Object[0]);
			} else {
				logicDesc = ResManager.loadKDString("并且", "ReportExtModelFormPlugin_04",
						"mpscmm-msplan-formplugin", new Object[0]);
			}

			String fieldName = simpleFilterRow.getFieldName();
			List<FilterValue> filterValues = simpleFilterRow.getValue();

			UserService userService = new UserService();

			// Example: field "qty_mmc_formula" with value "\"@this\" > 10" becomes "qty 计算公式 qty >
			// 10". Each space-separated word that names an entity property is then shown by its
			// display name.
			if (fieldName.endsWith("_mmc_formula") && filterValues != null && !filterValues.isEmpty()) {
				String value = (filterValues.get(0).getValue() == null) ? ""
						: (String) filterValues.get(0).getValue();
				fieldName = fieldName.replaceAll("_mmc_formula", "");
				if (value.contains("@this")) {
					value = value.replaceAll("\"@this\"", fieldName);
				}
				value = value.replaceAll("\\s+", " ");

				value = fieldName.concat(" ")
						.concat(ResManager.loadKDString("计算公式", "ReportExtModelFormPlugin_05",
								"mpscmm-msplan-formplugin", new Object[0]))
						.concat(" ").concat(value);
				filterStr.append(leftBracket);
				if (value.length() > 0) {
					String[] words = value.split(" ");
					for (String word : words) {
						DynamicProperty dynamicProperty = mainType.getProperty(word);
						if (dynamicProperty != null && dynamicProperty.getDisplayName() != null) {
							String displayName = dynamicProperty.getDisplayName().toString();
							filterStr.append(displayName).append(' ');
						} else {
							filterStr.append(word).append(' ');
						}
					}
				}
				if (size == row) {
					filterStr.append(rightBracket).append(' ');
				} else {
					filterStr.append(rightBracket).append(' ').append(logicDesc).append(' ');
				}

				// After rendering, the formula row in the caller's condition is changed in place:
				// compare type "37", the plain field name, and an empty value list.
				simpleFilterRow.setCompareType("37");
				simpleFilterRow.setFieldName(fieldName);
				simpleFilterRow.setValue(new ArrayList<>(0));
			} else {
				// filterRow is reused: it holds just this row while FilterBuilder runs, then is
				// cleared for the next row.
				filterRow.add(simpleFilterRow);
				fc.setFilterRow(filterRow);

				FilterBuilder fb = new FilterBuilder(mainType, fc, false);
				fb.setUserService(userService);
				fb.buildFilter(false);
				filterRow.clear();
				if (size == row) {
					filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(' ');
				} else {

					// In this branch the logic word directly follows the right bracket, with no
					// space before it.
					filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket)
							.append(logicDesc).append(' ');

				}
			}

			simpleFilterRow.setLeftBracket(leftBracket);
			simpleFilterRow.setRightBracket(rightBracket);
			row++;
		}

		return filterStr.toString();
	}

	/**
	 * Opens the condition form modally with the row's saved filter JSON, the source entity number,
	 * the row index and the bill status. The row index travels with the form, so
	 * conditiondatacallback writes back to the right row whatever row is current.
	 */
	private void openConditionSet(int row) {

		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("mpdm_datacondition");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, "conditiondatacallback"));

		Map<String, Object> params = new HashMap<>(16);

		String status = (String) this.getModel().getValue("status");
		DynamicObject objectentity = (DynamicObject) this.getModel().getValue("extentity", row);

		Object filterds = this.getModel().getValue("filterrulevalue_tag", row);

		params.put("filter", filterds);
		params.put("number", objectentity.get("number"));
		params.put("row", Integer.valueOf(row));
		params.put("status", status);

		fsp.setCustomParams(params);

		this.getView().showForm(fsp);
	}

	public DynamicObject getReportEntity() {
		Object obj = this.getModel().getValue("reportentity");
		return (obj == null) ? null : (DynamicObject) obj;
	}

	/**
	 * Column refresh and adding match rows both need a report entity, so those operations are
	 * cancelled without one.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		if ("updatecolumn".equalsIgnoreCase(operateKey) || "newmatchentry".equalsIgnoreCase(operateKey)) {
			DynamicObject reportEntity = getReportEntity();
			if (reportEntity == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入报表实体。", "ReportExtModelFormPlugin_01",
								"mpscmm-msplan-formplugin", new Object[0]));
				e.setCancel(true);
			}
		} else if ("adddynamicfield".equalsIgnoreCase(operateKey)) {
			// Row -1 marks a new field. The callback appends a row when it gets a negative index
			// back.
			this.openDynamicObjectField(-1, "addnew");
		} else if ("deletecolumnentry".equalsIgnoreCase(operateKey)) {
			// The whole delete is cancelled if any selected column row is a system-preset field;
			// no row is deleted in that case.
			EntryGrid entryGrid = (EntryGrid) (Object) getView().getControl("columnentryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows != null && selectRows.length > 0) {
				for (int i = 0; i < selectRows.length; i++) {
					int rowIndex = selectRows[i];
					boolean isSysSetField = (Boolean) this.getModel().getValue("issyssetfield", rowIndex);
					if (isSysSetField) {
						this.getView().showTipNotification(ResManager.loadKDString("您所选择的数据包含系统预设字段，不允许进行删除。",
								"ReportExtModelFormPlugin_07", "mpscmm-msplan-formplugin", new Object[0]));
						e.setCancel(true);
						return;
					}
				}
			}

		}
	}

	/**
	 * Localized values give the text for the current locale, other values are cast to String, and
	 * null gives "".
	 */
	public String getColumnFieldStr(int rowIndex, String fieldNumber) {
		Object data = this.getModel().getValue(fieldNumber, rowIndex);

		if (data != null) {
			if (data instanceof OrmLocaleValue) {
				return ((OrmLocaleValue) data).getLocaleValue();
			} else {
				return (String) data;
			}
		}
		return "";
	}

	/**
	 * Returned as the strings "true" or "false": "true" only when the bill's status is "A". It is
	 * passed to the field parameter form as its "status" parameter.
	 */
	private String isEnable() {
		DynamicObject dy = this.getModel().getDataEntity(true);
		return "A".equals(dy.getString("status")) ? "true" : "false";
	}

	// 获取行是否支持自定义字段的编辑
	public boolean getIsDynamicField(int rowIndex) {
		return (Boolean) this.getModel().getValue("isdynamicfield", rowIndex);
	}

	/**
	 * Opens the field parameter form modally. For "addnew" the field number, name and parameter
	 * are empty and the field counts as dynamic. For an edit they are read from the row, and an
	 * empty or "{}" parameter is rebuilt from the report entity and the field. Callback
	 * "openDynamicObjectField" gets rowIndex back.
	 */
	public void openDynamicObjectField(int rowIndex, String openType) {

		String fieldParam = "";
		String fieldNumber = "";
		String fieldName = "";
		boolean isDynamicObject=false;
		DynamicObject reportEntity = getReportEntity();
		if (reportEntity == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入报表实体。", "ReportExtModelFormPlugin_01",
							"mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		if("addnew".equals(openType)) {
			isDynamicObject = true;
		}else {		
			isDynamicObject = getIsDynamicField(rowIndex);			
			fieldNumber = getColumnFieldStr(rowIndex, "fieldnumber");
			fieldName = getColumnFieldStr(rowIndex, "fieldname");
			fieldParam = getColumnFieldStr(rowIndex, "fieldparam_tag");
			if (kd.bos.util.StringUtils.isEmpty(fieldParam) || "{}".equals(fieldParam)) {
				fieldParam = ReportExtUtils.buildJsonByProp((String) reportEntity.getPkValue(), fieldNumber, fieldName);
			}
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msplan_fieldparamset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setCustomParam("fieldparam", fieldParam);
		showParameter.setCustomParam("isdynamicfield", isDynamicObject);
		showParameter.setCustomParam("fieldnumber", fieldNumber);
		showParameter.setCustomParam("fieldname", fieldName);
		showParameter.setCustomParam("opentype", openType);
		showParameter.setCustomParam("reportEntityNumber", reportEntity.getPkValue());
		showParameter.setCustomParam("dynamicfields", getDynamicFieldJsonArray(rowIndex).toJSONString());
		showParameter.setCustomParam("status", isEnable());
		showParameter.setCustomParam("rowIndex", rowIndex);
		showParameter.setCloseCallBack(new CloseCallBack(this, "openDynamicObjectField"));
		if ("addnew".equals(openType)) {
			showParameter.setCaption(ResManager.loadKDString("新增字段", "ReportExtModelFormPlugin_10", "mpscmm-msplan-formplugin",
					new Object[0]));
		}
		this.getView().showForm(showParameter);
	}

	// 获取列分录中除指定行外的所有自定义字段
	public JSONArray getDynamicFieldJsonArray(int unRowIndex) {
		JSONArray js = new JSONArray(16);
		DynamicObjectCollection coll = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("columnentryentity");
		for (int i = 0; i < coll.size(); i++) {
			if (i != unRowIndex && getIsDynamicField(i)) { // 不包含当前行
				JSONObject dataObject = new JSONObject();
				dataObject.put("fieldnumber", coll.get(i).get("fieldnumber"));
				dataObject.put("fieldname", coll.get(i).get("fieldname"));
				dataObject.put("fieldparam_tag", coll.get(i).get("fieldparam_tag"));
				js.add(dataObject);
			}
		}
		return js;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		// Both clickable fields are read against the current row of the column entry.
		int row = this.getModel().getEntryCurrentRowIndex("columnentryentity");
		DynamicObject srcEntity;

		switch (key) {
		case "calculatetext":
			String convertType = (String) this.getModel().getValue("converttype", row);
			// The formula needs a source entity: the row's datasourceentity, or else the report
			// entity. The editor opens only for convert types 1, 4 and 6.
			srcEntity = getCalDataSource(row);
			if (srcEntity == null) {
				this.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("请先录入第“%s”行“取值来源对象”。", "ReportExtModelFormPlugin_08",
										"mpscmm-msplan-formplugin", new Object[0]),
								new Object[] { Integer.valueOf(row + 1) }));
				return;
			}

			if (BY_CAL.equals(convertType) || BY_OTHER.equals(convertType) || BY_COLUMNCOMPUTE.equals(convertType))
				openCalBillFieldView(row);
			break;
		case "srcdsnumber":
			// Offers each complete source row (number, entity key and name) in the data-source
			// picker. The chosen dsnumber returns through the "srcdsnumber" callback.
			List<Map<String, Object>> list = getExtEntityList();
			Map<String, Object> params = new HashMap<>();
			params.put("list", list);
			params.put("formId", "msplan_select_reportds");
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, "srcdsnumber"));
			this.getView().showForm(showParameter);
			break;
		default:
			break;
		}
	}

	private String getPageCache(String cache) {
		return this.getPageCache().get(cache);
	}

	private MainEntityType getMainEntityType(String entityname) {

		return MetadataServiceHelper.getDataEntityType(entityname);
	}

	// 取值来源对象为空时取报表实体
	private DynamicObject getCalDataSource(int row) {
		DynamicObject srcEntity = (DynamicObject) getModel().getValue("datasourceentity", row);
		if (srcEntity == null) {
			srcEntity = getReportEntity();
		}
		return srcEntity;
	}

	/**
	 * 通过取值公式方式打开公式录入表单，展现计算表单字段
	 * 
	 * @param row
	 */
	private void openCalBillFieldView(int row) {

		// The field tree of the source entity is serialized once per entity and kept in the page
		// cache under the prefix, "_" and the entity key. Either way, the editor opens with the
		// row's stored formula JSON, or with an empty CRFormula when none is stored.
		DynamicObject srcEntity = getCalDataSource(row);

		MainEntityType sourceMainType = getMainEntityType((String) srcEntity.getPkValue());

		String cacheJs = CACHE_SRCBILL_CAL + '_' + (String) srcEntity.getPkValue();
		String nodesJson = this.getPageCache(cacheJs);
		if (StringUtils.isBlank(nodesJson)) {
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
			parameter.setIncludePKField(true);

			TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);

			nodesJson = SerializationUtils.toJsonString(billTreeNode);
			this.getPageCache().put(cacheJs, nodesJson);
			String formula = (String) this.getModel().getValue("calculateexc_tag", row);

			if (!StringUtils.isBlank(formula)) {
				showFormulaForm(formula, sourceMainType.getName(), nodesJson, "calculatetext");
			} else {
				showFormulaForm(SerializationUtils.toJsonString(new CRFormula()), sourceMainType.getName(), nodesJson, "calculatetext");
			}
		} else {
			String formula = (String) this.getModel().getValue("calculateexc_tag", row);
			if (!StringUtils.isBlank(formula)) {
				showFormulaForm(formula, sourceMainType.getName(), nodesJson, "calculatetext");
			} else {
				showFormulaForm(SerializationUtils.toJsonString(new CRFormula()), sourceMainType.getName(), nodesJson, "calculatetext");
			}
		}

	}

	/**
	 * 打开公式录入界面
	 * 
	 * @param formulaJson
	 * @param entityNumber
	 * @param fieldNodes
	 * @param sourceCtrlKey
	 */
	private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {

		// The close callback's action id is sourceCtrlKey ("calculatetext" here), which routes the
		// returned formula to the matching closedCallBack branch.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FormId_Formula);

		showParameter.getCustomParams().put(CustParamKey_Formula, formulaJson);
		showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
		showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
		String funcsXML = ResourceFieldHelper.getFuncsXML(supportMethodReport);
		showParameter.getCustomParams().put(CustParamKey_FunctionTypes, funcsXML);
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}
	

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();

		// Updating columns reruns the sync without clearing first, so dynamic and existing rows
		// survive.
		if ("updatecolumn".equalsIgnoreCase(operateKey)) {
			initColumnEntry(getReportEntity());
		} else if ("newmatchentry".equalsIgnoreCase(operateKey)) {
			// Lists field-transfer records with ismatchdim set, where the report entity is on
			// either side, and preselects the ids already in the match entry.
			ListShowParameter lsp = new ListShowParameter();
			lsp.setBillFormId("mrp_billfieldtransfer");
			lsp.setShowTitle(false);
			lsp.getOpenStyle().setShowType(ShowType.Modal);
			lsp.setSelectedRows(getMatchIdArray());
			lsp.setCloseCallBack(new CloseCallBack(this, operateKey));

			Set<Object> srcEntityIdSet = new HashSet<>(16);
			srcEntityIdSet.add(getReportEntity().getPkValue());
			QFilter qfilter = new QFilter("srcbill.id", "in", srcEntityIdSet)
					.or(new QFilter("destbill.id", "in", srcEntityIdSet));

			qfilter.and(new QFilter("ismatchdim", "=", true));
			lsp.getListFilterParameter().getQFilters().add(qfilter);
			this.getView().showForm(lsp);
		}

	}

	/**
	 * Copies the match ids into an array for setSelectedRows, keeping entry order.
	 */
	private Long[] getMatchIdArray() {
		List<Long> selIds = getMatchIdList();
		Long[] ids = new Long[selIds.size()];
		int i = 0;
		for (Long id : selIds) {
			ids[i] = id;
			i++;
		}
		return ids;
	}

	/**
	 * Ids of the match rows that have a value; empty rows are skipped.
	 */
	private List<Long> getMatchIdList() {
		int rowCount = this.getModel().getEntryRowCount("entrymatch");
		List<Long> selIds = new ArrayList<>(16);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject mu = (DynamicObject) this.getModel().getValue("entrymatchdimensions", i);
			if (mu != null) {
				selIds.add(Long.valueOf(mu.getLong("id")));
			}

		}
		return selIds;
	}

	public void cellDoubleClick(CellClickEvent e) {
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		EntryProp prop = e.getEntryProp();
		String key = prop.getName();
		if ("entryentity".equals(key)) {
			// Each new source row gets "DS_" plus its 1-based row index padded to three digits.
			// Row 0 gives DS_001 and row 11 gives DS_012; row 999 and above give four digits.
			String formatMask = "%03d";
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity rowData : rowDataEntities) {
				int row = rowData.getRowIndex();
				String dsNumber = "DS_" + String.format(formatMask, row + 1);
				this.getModel().setValue("dsnumber", dsNumber, row);
				this.getView().updateView("dsnumber", row);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// The current column row is read for the calculatetext branch. The other branches take the
		// row from their returned data or read it again.
		int row = this.getModel().getEntryCurrentRowIndex("columnentryentity");

		switch (actionId) {
		// When the condition form closes with no data, nothing changes. Otherwise the readable
		// text and the raw JSON are written to the row the form was opened for.
		case "conditiondatacallback":
			Map<String, Object> data = (Map<String, Object>) e.getReturnData();
			if (data != null) {
				String filter = (String) data.get("filter");
				String number = (String) data.get("number");
				int returnRow = ((Integer) data.get("row")).intValue();
				String filterDesc = translateJsonString(filter, number);
				this.getModel().setValue("filterrule", filterDesc, returnRow);
				this.getModel().setValue("filterrulevalue_tag", filter, returnRow);
			}
			break;
		// Setting srcdsnumber fires propertyChanged, which clears the formula and resolves
		// datasourceentity for this number.
		case "srcdsnumber":
			if (returnData != null) {
				Map<String, Object> result = (Map<String, Object>) returnData;
				String dsNumber = (String) result.get("dsnumber");
				int rowIndex = this.getModel().getEntryCurrentRowIndex("columnentryentity");
				this.getModel().setValue("srcdsnumber", dsNumber, rowIndex);
			}
			break;
		// Only a non-blank string result is stored, and only when the row's convert type is 1, 4,
		// 5 or 6.
		case "calculatetext":
			if ((returnData instanceof String) && StringUtils.isNotBlank(returnData)) {
				String formulaJson = (String) returnData;
				String convertType = (String) this.getModel().getValue("converttype", row);

				if (BY_CAL.equals(convertType) || BY_OTHER.equals(convertType) || BY_FLEXMETRIC.equals(convertType) || BY_COLUMNCOMPUTE.equals(convertType)) {
					setCurrentRowForCRFormula(formulaJson, row);
				} else {
					break;
				}
			}
			break;
		// An empty parameter means nothing was confirmed. A negative rowIndex appends one column
		// row and writes to it: with 4 rows, the new row is index 4.
		case "openDynamicObjectField":
			if (returnData != null) {
				Map<String, Object> result = (Map<String, Object>) returnData;
				String fieldparam = (String) result.get("fieldparam");
				if (fieldparam != null && !"".equals(fieldparam)) {
					int rowIndex =Integer.parseInt(result.get("rowIndex").toString());
					if (rowIndex < 0) {						
						this.getModel().batchCreateNewEntryRow("columnentryentity", 1);				
						rowIndex = this.getModel().getEntryEntity("columnentryentity").size() - 1;
					}
					setDataByFieldParam(fieldparam, rowIndex, result);
				}
			}
			break;
		// Only ids not already in the match entry are appended. Example: existing [10, 20] and
		// returned [20, 30] adds 30 at row 2. Existing rows are never removed here.
		case "newmatchentry":
			ListSelectedRowCollection returnLSRC = (returnData instanceof ListSelectedRowCollection)
					? (ListSelectedRowCollection) returnData
					: null;
			int returnLSRCSize = (returnLSRC != null && !returnLSRC.isEmpty()) ? returnLSRC.size() : 0;
			List<Long> existIdList = this.getMatchIdList();
			List<Long> addIdList = new ArrayList<>(16);

			for (int index = 0; index < returnLSRCSize; index++) {
					ListSelectedRow returnLSR = returnLSRC.get(index);
					if (returnLSR != null) {
						Long matchId =(Long)returnLSR.getPrimaryKeyValue();
						if (!existIdList.contains(matchId)) {
							addIdList.add(matchId);
						}
					}

			}
			if (!addIdList.isEmpty()) {
				int size = this.getModel().getEntryRowCount("entrymatch");
				this.getModel().batchCreateNewEntryRow("entrymatch", addIdList.size());
				for (int i = 0; i < addIdList.size(); i++) {
					this.getModel().setValue("entrymatchdimensions", addIdList.get(i), size + i);
				}
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Reads the field number from the JSON key "fieldnumer" and the name from "fieldname". Only a
	 * new field gets the returned type description and the isdynamicfield flag, which then
	 * protects the row in initColumnEntry.
	 */
	private void setDataByFieldParam(String fieldparam, int rowIndex, Map<String, Object> result) {
		JSONObject fieldJsonObject = JSON.parseObject(fieldparam);
		this.getModel().setValue("fieldnumber", fieldJsonObject.getString("fieldnumer"), rowIndex);
		this.getModel().setValue("fieldname", fieldJsonObject.getString("fieldname"), rowIndex);

		this.getModel().setValue("fieldparam", ReportExtUtils.getSimpleText(fieldparam), rowIndex);
		this.getModel().setValue("fieldparam_tag", fieldparam, rowIndex);

		if ("addnew".equals(result.get("opentype").toString())) {
			this.getModel().setValue("datatype",
					result.get("fieldtypedesc") == null ? "" : result.get("fieldtypedesc").toString(), rowIndex);
			this.getModel().setValue("isdynamicfield", Boolean.valueOf(true), rowIndex);
		}

	}

	/**
	 * Keeps the full formula JSON in calculateexc_tag for reopening the editor, the expression in
	 * calculateexc and the readable description in calculatetext.
	 */
	private void setCurrentRowForCRFormula(String formulaJson, int row) {
		CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
		this.getModel().setValue("calculateexc_tag", formulaJson, row);
		this.getModel().setValue("calculateexc", formula.getExpression(), row);
		this.getModel().setValue("calculatetext", formula.getExprDesc(), row);
		this.getView().updateView("calculatetext", row);
	}

	/**
	 * Source rows lacking an entity or a dsnumber are left out of the picker list.
	 */
	public List<Map<String, Object>> getExtEntityList() {
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		List<Map<String, Object>> list = new ArrayList<>(16);
		if (coll != null && !coll.isEmpty()) {
			for (DynamicObject dy : coll) {
				DynamicObject extentity = dy.getDynamicObject("extentity");
				String dsNumber = dy.getString("dsnumber");
				if (extentity == null || kd.bos.util.StringUtils.isEmpty(dsNumber))
					continue;

				Map<String, Object> map = new HashMap<>(16);
				map.put("number", dsNumber);
				map.put("extentity", extentity.getPkValue());
				map.put("extentityname", extentity.getString("name"));
				list.add(map);
			}
		}
		return list;
	}

	/**
	 * When fieldappid is blank, it is filled from the app id of the form show parameter. Its
	 * change flag is then reset, so this automatic fill alone does not mark the bill as changed.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String fieldType = "";
		if (this.getModel().getValue("fieldappid") != null) {
			fieldType = (String) this.getModel().getValue("fieldappid");
		}
		if (StringUtils.isBlank(fieldType)) {
			this.getModel().setValue("fieldappid", this.getView().getFormShowParameter().getAppId());
			DynamicObject dy = this.getModel().getDataEntity(true);
			dy.getDataEntityState().setBizChanged(((IDataEntityProperty) dy.getDataEntityType().getProperties().get("fieldappid")).getOrdinal(), false);
		}
	}

}
