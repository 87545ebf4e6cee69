/*
 * Extracts relationship information from entity metadata: which pages reference a chosen base data
 * entity, which base data each field of selected entities references, and which form and operation
 * plugins an entity registers. Button clicks go through search to one of three inner helpers, each
 * of which reads its inputs from the data model, walks metadata and rewrites its own entry grid
 * through populateEntryEntity. Toolbar item clicks export those grids to Excel, and each helper's
 * getExportInfo supplies the entry keys and column fields, so an export only shows what an earlier
 * search filled in. Changing the cloud selection clears the app selection, and the app picker is
 * filtered by the chosen clouds.
 */
package kd.mpscmm.msplan.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.mpscmm.msplan.business.helper.ExportHelper;

/**
 * 单据界面关联信息提取
 *
 */
public class GetRelateFormPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
	/**
	 * Used only to log the start time and elapsed milliseconds of each search.
	 */
	private static final Log LOG = LogFactory.getLog(GetRelateFormPlugin.class);
	// 页面字段
	private static final String FORMNUMBER = "formnumber";
	/**
	 * Multi-select cloud field; its ids drive both the app picker filter and the page query in
	 * GetMetadata.
	 */
	private static final String MULBASEDATCLOUD = "mulbasedatcloud";
	private static final String MULBASEDATAAPP = "mulbasedataapp";
	// 按钮key
	private static final String[] BUTTON_TAGS = {"getf7", "getmetadata", "getplugin"};
	// 右边工具栏按钮key
	private static final String[] TOOLBAR_BUTTON_TAGS = {"advconbaritemap","advconbaritemap1","advconbaritemap2"};
	// 常量
	private static final String CONSTANT_NUMBER = "number";
	/**
	 * Column under which each row of a multi-select base data value stores the referenced record's
	 * id; used to collect cloud and app ids.
	 */
	private static final String CONSTANT_FBASEDATAID_ID = "fbasedataid_id";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The index order of BUTTON_TAGS is what search dispatches on, so reordering the array
		// changes which helper a button runs.
		addClickListeners(BUTTON_TAGS);
		IFormView formView = this.getView();
		// The cast requires the app control to be a multi-select base data edit; registering here
		// makes beforeF7Select run whenever its picker opens.
		MulBasedataEdit mulBasedataEdit = (MulBasedataEdit) formView.getControl(MULBASEDATAAPP);
		//将所属应用字段添加所属云过滤，只能录入所属云下的应用
		mulBasedataEdit.addBeforeF7SelectListener(this);
		// 为右侧导航按钮添加点击事件
		Toolbar toolbar1 = (Toolbar) formView.getControl("advcontoolbarap");
		// All three right-hand toolbars report to itemClick, which chooses the export by item key
		// alone.
		toolbar1.addItemClickListener(this);
		Toolbar toolbar2 = (Toolbar) formView.getControl("advcontoolbarap1");
		toolbar2.addItemClickListener(this);
		Toolbar toolbar3 = (Toolbar) formView.getControl("advcontoolbarap2");
		toolbar3.addItemClickListener(this);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The app filter is applied only when the picker opens, so apps chosen under an earlier
		// cloud selection are cleared here whenever the cloud field changes.
		super.propertyChanged(e);
		// 当所属云字段的值改变时，清空所属应用字段的录入值
		if (e.getProperty().getName().equals(MULBASEDATCLOUD))
			this.getModel().setValue(MULBASEDATAAPP, "");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// 将所属应用字段添加所属云过滤，只能录入所属云下的应用
		if (evt.getProperty().getName().equals(MULBASEDATAAPP)) {
			// A multi-select field's value is a collection of link rows, each pointing to one
			// selected cloud.
			MulBasedataDynamicObjectCollection mulbasedatcloud = (MulBasedataDynamicObjectCollection) this.getModel()
					.getValue(MULBASEDATCLOUD);
			List<Object> cloudIdList = new ArrayList<>();
			// With no cloud chosen the picker is cancelled rather than opened unfiltered.
			if (Objects.isNull(mulbasedatcloud) || mulbasedatcloud.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择所属云", "GetRelateFormPlugin_0", "mpscmm-msplan-formplugin"));
				evt.setCancel(true);
			} else {
				for (DynamicObject dynamicObject : mulbasedatcloud) {
					cloudIdList.add(dynamicObject.get(CONSTANT_FBASEDATAID_ID));
				}
				if (!cloudIdList.isEmpty()) {
					// The HashSet drops duplicate ids; with clouds A and B chosen, the picker
					// lists only apps whose bizcloud is A or B.
					QFilter qFilter = new QFilter("bizcloud", QCP.in, new HashSet<>(cloudIdList));
					// The cast requires the picker to be a list-style show parameter, which
					// exposes the list filter.
					ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
					showParameter.getListFilterParameter().setFilter(qFilter);
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent event) {
		String buttonKey = event.getItemKey();
		//判断工具栏按钮是否为可导出按钮
		if(Arrays.asList(TOOLBAR_BUTTON_TAGS).contains(event.getItemKey())){
			// Only keys in TOOLBAR_BUTTON_TAGS trigger an export; other toolbar items do nothing.
			getView().showLoading(new LocaleString());
			doExportExcel(event.getItemKey());
			getView().hideLoading();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only the controls registered through addClickListeners in registerListener reach this
		// handler, and the cast requires each to be a Button.
		Button bt = (Button) evt.getSource();
		String keyValue = bt.getKey();

		IDataModel dataModel = this.getModel();
		search(keyValue, dataModel);
	}

	private void search(String keyValue, IDataModel dataModel) {
		this.getView().showLoading(new LocaleString());
		long startTime = System.currentTimeMillis();
		LOG.info(ResManager.loadKDString("提取操作开始时间：",
				"GetRelateFormPlugin_1", "mpscmm-msplan-formplugin") + startTime);
		
		// Index 0 runs GetF7, index 1 GetMetadata and index 2 GetPlugin; a key outside BUTTON_TAGS
		// only logs and toggles the loading indicator.
		if (GetRelateFormPlugin.BUTTON_TAGS[0].equals(keyValue)) {
			new GetF7().doSearch(dataModel, this.getView());
		} else if (GetRelateFormPlugin.BUTTON_TAGS[1].equals(keyValue)) {
			new GetMetadata().doSearch(dataModel, this.getView());
		} else if (GetRelateFormPlugin.BUTTON_TAGS[2].equals(keyValue)) {
			new GetPlugin().doSearch(dataModel, this.getView());
		}
		
		// The elapsed time is the current time minus startTime, in milliseconds.
		LOG.info(ResManager.loadKDString("提取操作结束时间：",
				"GetRelateFormPlugin_2", "mpscmm-msplan-formplugin") + startTime + ResManager.loadKDString(";操作总耗时：",
						"GetRelateFormPlugin_3", "mpscmm-msplan-formplugin")
				+ (System.currentTimeMillis() - startTime));
		this.getView().hideLoading();
	}

	/**
	 * Reports each base data reference among an entity's top-level properties to biConsumer as
	 * {key, name, subKey, subName} plus the referenced entity number, with empty sub key and sub
	 * name for top-level fields. The type checks run in order and the first match wins. An item
	 * class field produces one callback per candidate entity, entries are handed to
	 * filterEntryEntityBaseData, and properties of any other type produce nothing.
	 */
	private void filterMetadata(DataEntityPropertyCollection properties,
			BiConsumer<String[], String> biConsumer) {
		for (IDataEntityProperty pro : properties) {
			String subPropertyKey = "";
			String subPropertyName = "";
			// Null names become empty strings, so the later blank check and dot joining in
			// ResultBuilder never see null.
			String propertyKey = null != pro.getName() ? pro.getName() : "";
			String propertyName = null != pro.getDisplayName() ? pro.getDisplayName().toString() : "";
			if (pro instanceof ItemClassTypeProp) {
				List<String> basedataNames = ((ItemClassTypeProp) pro).getBaseEntityIds();
				for (String basedataName : basedataNames) {
					biConsumer.accept(new String[] {propertyKey, propertyName, subPropertyKey, subPropertyName}, basedataName);
				}
			} else if (pro instanceof MulBasedataProp) {
				String basedataName = ((MulBasedataProp) pro).getBaseEntityId();
				biConsumer.accept(new String[] {propertyKey, propertyName, subPropertyKey, subPropertyName}, basedataName);
			} else if (pro instanceof BasedataProp) {
				String basedataName = ((BasedataProp) pro).getBaseEntityId();
				biConsumer.accept(new String[] {propertyKey, propertyName, subPropertyKey, subPropertyName}, basedataName);
			} else if (pro instanceof EntryProp) {
				filterEntryEntityBaseData(biConsumer, (EntryProp) pro, propertyKey, propertyName);
			}
		}
	}

	/**
	 * Same reporting as filterMetadata for the fields inside an entry, with the entry's key and
	 * name as the outer pair and the inner field as the sub pair. For a nested entry the recursion
	 * keeps the outer entry's key and name, so a field f inside sub-entry e2 of entry e1 is
	 * reported as e1.f.
	 */
	private void filterEntryEntityBaseData(BiConsumer<String[], String> biConsumer,
			EntryProp entryProp, String propertyKey, String propertyName) {
		// The item property type describes one entry row, so its properties are the entry's
		// columns.
		DataEntityPropertyCollection properties = entryProp._collectionItemPropertyType.getProperties();
		for (IDataEntityProperty pro : properties) {
			String subPropertyKey = null != pro.getName() ? pro.getName() : "";
			String subPropertyName = null != pro.getDisplayName() ? pro.getDisplayName().toString() : "";
			if (pro instanceof ItemClassTypeProp) {
				List<String> basedataNames = ((ItemClassTypeProp) pro).getBaseEntityIds();
				for (String basedataName : basedataNames) {
					biConsumer.accept(new String[] {propertyKey, propertyName, subPropertyKey, subPropertyName}, basedataName);
				}
			} else if (pro instanceof MulBasedataProp) {
				String basedataName = ((MulBasedataProp) pro).getBaseEntityId();
				biConsumer.accept(new String[] {propertyKey, propertyName, subPropertyKey, subPropertyName}, basedataName);
			} else if (pro instanceof BasedataProp) {
				String basedataName =((BasedataProp) pro).getBaseEntityId();
				biConsumer.accept(new String[] {propertyKey, propertyName, subPropertyKey, subPropertyName}, basedataName);
			} else if (pro instanceof EntryProp) {
				filterEntryEntityBaseData(biConsumer, (EntryProp) pro, propertyKey, propertyName);
			}
		}
	}

	/**
	 * Replaces every row of the entry grid entryKey with resultList, one grid row per inner list.
	 * Values are matched to fields by position, and an empty resultList leaves the grid empty. The
	 * delete and batch create run between beginInit and endInit, and updateView then refreshes the
	 * grid on the page.
	 */
	private void populateEntryEntity(List<List<String>> resultList, String[] fields, String entryKey) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter tvs = new TableValueSetter(fields);
		for (List<String> result : resultList) {
			// The order of the values must match fields; GetMetadata rows, for example, carry six
			// values for cloud, app, page, propertykey, propertyname and iscrossapp.
			tvs.addRow(result.toArray());
		}
		model.deleteEntryData(entryKey);
		model.batchCreateNewEntryRow(entryKey, tvs);
		model.endInit();
		getView().updateView(entryKey);
	}
	/**
	 * 导出excel
	 * @param buttonName
	 */
	private void doExportExcel(String buttonName) {
		// 导出使用单据体标识，如果有空值，需外层判空
		Map<String, String[]> exportInfoMap = null;
		// 获取按钮对应的元数据信息
		if(GetRelateFormPlugin.TOOLBAR_BUTTON_TAGS[0].equals(buttonName)) {
			// The toolbar order differs from the button order: index 0 exports GetMetadata's grid,
			// 1 GetF7's and 2 GetPlugin's.
			exportInfoMap = new GetMetadata().getExportInfo();
		}else if(GetRelateFormPlugin.TOOLBAR_BUTTON_TAGS[1].equals(buttonName)) {
			exportInfoMap = new GetF7().getExportInfo();
		}else if(GetRelateFormPlugin.TOOLBAR_BUTTON_TAGS[2].equals(buttonName)) {
			exportInfoMap = new GetPlugin().getExportInfo();
		}

		// An unmatched button name leaves the map null and nothing is exported.
		if (exportInfoMap == null || exportInfoMap.isEmpty()) return;

		//处理单据体循环次数
		int size = exportInfoMap.size();
		//每循环一次 +1
		int num = 0;
		//excel数据列表
		List<List<String>> excelData = Lists.newArrayList();
		//遍历单据体
		for (Map.Entry<String, String[]> entry : exportInfoMap.entrySet()) {
			//当前单据体标识数据传入
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entry.getKey());
			//若循环到最后，且全部单据体为空，则提示暂无导出数据
			if(CollectionUtils.isEmpty(dynamicObjectCollection)){
				// num counts only empty grids, so the notice appears only when every grid is
				// empty. For GetPlugin's two grids, both empty makes num reach 2, which equals
				// size; if only one is empty, the other is still exported.
				if (++num == size) {
					this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。",
							"GetRelateFormPlugin_8", "mpscmm-msplan-formplugin"));
					return;
				}
			}else{
				//临时列表接收每条数据
				List<String> titleList = Lists.newArrayList();
				//是否为添加第一条单据体line数据
				boolean addTitle = true;
				//遍历单据体数据
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					//存储每条的字段值的临时列表
					List<String> list = Lists.newArrayList();
					//取界面构造时已构造：字段值
					for (String field: entry.getValue()) {
						//添加每条的“字段名称” addTitle=false 后不再添加
						if (addTitle) {
							//添加字段名称
							titleList.add(((IDataEntityProperty)((EntryType) dynamicObject.getDataEntityType()).getFields().get(field)).getDisplayName().getLocaleValue_zh_CN());
						}
						//每条的"字段值" 分字符串和基础资料对象，基础资料取名称
						Object obj = dynamicObject.get(field);
						// Text fields are copied as they are; for base data only the name is
						// exported, and any other value, including null, adds no cell to the row.
						if (obj instanceof String) {
							list.add((String) obj);
						} else if (obj instanceof DynamicObject) {
							list.add(((DynamicObject) obj).getString("name"));
						}
					}
					// 将当前第一条单据体数据添加 字段标题名称数据
					if (addTitle) {
						// The title row is added once per grid, just before its first data row.
						// Each grid's block ends with an empty row, so the sheet reads title,
						// rows, blank, then the next grid.
						excelData.add(titleList);
						addTitle = false;
					}
					// 将当前循环的每条单据体数据 字段 添加进数据列表
					excelData.add(list);
				}
				// 将当前循环的单据体数据 添加空行
				excelData.add(Lists.newArrayList());
			}
		}
		// The file name is the localized pattern filled with today's date.
		ExportHelper.export(excelData ,String.format(ResManager.loadKDString("单据体_%s",
				"GetRelateFormPlugin_12", "mpscmm-msplan-formplugin"), LocalDate.now()), getView());
    }

	/**
	 * Collects the cells of one grid row in column order, so callers must chain the setters in the
	 * order of the target grid's fields.
	 */
	static class ResultBuilder {
		private final List<String> list = new ArrayList<>();

		protected ResultBuilder() {}

		protected ResultBuilder setParam(String param) {
			this.list.add(param);
			return this;
		}

		/**
		 * Adds two cells, key then name. A blank sub name marks a top-level field; otherwise the
		 * entry and inner field are joined with a dot, so entry entryentity with field material
		 * gives entryentity.material.
		 */
		protected ResultBuilder setProperty(String propertyKey, String propertyName, String subPropertyKey, String subPropertyName) {
			//若第四个元素为空，表示不为分录内嵌套基础资料字段，否则以“.”拼接分录与分录内字段的标识和名称
			if (StringUtils.isBlank(subPropertyName)) {
				this.list.add(propertyKey);
				this.list.add(propertyName);
			} else {
				this.list.add(propertyKey + "." + subPropertyKey);
				this.list.add(propertyName + "." + subPropertyName);
			}
			return this;
		}

		// appNumber:当前应用标识，baseDataAppNumber:被引用基础资料所属应用标识
		protected ResultBuilder isCrossApp(String appNumber, String baseDataAppNumber) {
			// Adds one localized cell: the no text when both values are equal, including when both
			// are null, otherwise the yes text.
			if (Objects.equals(appNumber, baseDataAppNumber)) {
				this.list.add(ResManager.loadKDString("否",
						"GetRelateFormPlugin_6", "mpscmm-msplan-formplugin"));
			} else {
				this.list.add(ResManager.loadKDString("是",
						"GetRelateFormPlugin_7", "mpscmm-msplan-formplugin"));
			}
			return this;
		}

		/**
		 * Returns the builder's own list; each row creates a new builder, so each row gets its own
		 * list.
		 */
		private List<String> build() {
			return this.list;
		}

	}

	/**
	 * Finds the pages, within the chosen clouds or apps, whose fields reference the chosen base
	 * data entity, and fills entryentity with one row per referencing field. getPagesInfoMaps must
	 * run first, because it sets baseDataNumber and baseDataAppNumber, which the filterMetadata
	 * callback then reads.
	 */
	private class GetMetadata {
		/**
		 * Number of the chosen base data entity; only references to this entity number are
		 * recorded.
		 */
		private String baseDataNumber;
		private String baseDataAppNumber;
		private static final String ENTRYENTITY_TAG = "entryentity";
		// 换行辅助数组，存放换行所需字段
		private final String[] fields = {"cloud", "app", "page", "propertykey", "propertyname", "iscrossapp"};

		protected void doSearch(IDataModel dataModel, IFormView formView) {
			List<Map<String, String>> pagesInfoMaps = getPagesInfoMaps(dataModel, formView);
			// An empty page list, from missing input or a query with no matches, leaves the grid
			// as it was, since populateEntryEntity is not reached.
			if (!CollectionUtils.isEmpty(pagesInfoMaps)) {
				List<List<String>> resultList = new ArrayList<>();
				for (Map<String, String> pagesInfo : pagesInfoMaps) {
					String cloudId = pagesInfo.get("cloudId");
					String appId = pagesInfo.get("appId");
					String appNumber = pagesInfo.get("appNumber");
					String pageId = pagesInfo.get("pageId");
					String pageNumber = pagesInfo.get("pageNumber");

					MainEntityType mainEntityType;
					// 根据单据编码 获取当前单据对象
					try {
						// Pages whose metadata cannot be loaded are skipped without a message.
						mainEntityType = EntityMetadataCache.getDataEntityType(pageNumber);
					} catch (Exception e) {
						continue;
					}

					if (mainEntityType != null) {
						DataEntityPropertyCollection properties = mainEntityType.getProperties();
						filterMetadata(properties, (propertyArray, basedataName) -> {
							if (Objects.equals(this.baseDataNumber, basedataName)) {
								resultList.add(new ResultBuilder()
										// 当前所属云、当前所属应用、当前所属单据 3项信息
										.setParam(cloudId)
										.setParam(appId)
										.setParam(pageId)
										// 当前单据的单据字段(包含在分录实体中的字段+分录实体)+单据字段名称
										.setProperty(propertyArray[0], propertyArray[1], propertyArray[2], propertyArray[3])
										.isCrossApp(appNumber, baseDataAppNumber)
										.build());
							}
						});
					}
				}
				// Runs once, after every page is scanned, so the grid holds the rows for all pages
				// together.
				populateEntryEntity(resultList, this.fields, GetMetadata.ENTRYENTITY_TAG);
			}
		}

		private List<Map<String, String>> getPagesInfoMaps(IDataModel dataModel, IFormView formView) {
			DynamicObject formnumber = (DynamicObject) dataModel.getValue(FORMNUMBER);
			if (Objects.isNull(formnumber)) {
				formView.showTipNotification(ResManager.loadKDString("请选择被单据引用的基础资料。",
						"GetRelateFormPlugin_10", "mpscmm-msplan-formplugin"));
				return Collections.emptyList();
			}
			this.baseDataNumber = formnumber.getString(CONSTANT_NUMBER);
			// The chosen base data's entity type app id, compared with each page's appNumber in
			// isCrossApp.
			this.baseDataAppNumber = ((RefEntityType) formnumber.getDataEntityType()).getAppId();
			MulBasedataDynamicObjectCollection mulbasedatcloud = (MulBasedataDynamicObjectCollection) dataModel.getValue(MULBASEDATCLOUD);
			List<Object> cloudIdList = new ArrayList<>();
			if (CollectionUtils.isEmpty(mulbasedatcloud)) {
				formView.showTipNotification(
						ResManager.loadKDString("请选择所属云",
								"GetRelateFormPlugin_0", "mpscmm-msplan-formplugin"));
				return Collections.emptyList();
			}
			for (DynamicObject dynamicObject : mulbasedatcloud) {
				cloudIdList.add(dynamicObject.get(CONSTANT_FBASEDATAID_ID));
			}
			MulBasedataDynamicObjectCollection mulbasedataapp = (MulBasedataDynamicObjectCollection) dataModel.getValue(MULBASEDATAAPP);
			List<Map<String, String>> pagesInfoList;
			// With no app chosen, pages are queried by cloud; once any app is chosen, the query
			// uses the app ids alone.
			if (CollectionUtils.isEmpty(mulbasedataapp)) {
				pagesInfoList = getPagesInfo(cloudIdList.toArray());
			} else {
				List<Object> appIdList = new ArrayList<>();
				for (DynamicObject dynamicObject : mulbasedataapp) {
					appIdList.add(dynamicObject.get(CONSTANT_FBASEDATAID_ID));
				}
				pagesInfoList = getPagesInfo(cloudIdList.toArray(), appIdList.toArray());
			}
			return pagesInfoList;
		}

		private List<Map<String, String>> getPagesInfo(Object[] cloudIdArray) {
			return getPagesInfo(cloudIdArray, null);
		}

		private List<Map<String, String>> getPagesInfo(Object[] cloudIdArray, Object[] appIdArray) {
			// Joins page metadata to its app and the app to its cloud; the callback reads the
			// columns by position 1 to 6, so the select list order must stay as it is.
			StringBuilder sqlStr = new StringBuilder("select a.fdentityid pageId ,a.fid pageNumber, b.fid appId, b.fnumber appNumber, c.fid cloudId, c.fnumber cloudNumber from t_meta_mainentityinfo a ");
			sqlStr.append("inner join t_meta_bizapp b on a.fbizappid = b.fid ");
			sqlStr.append("inner join t_meta_bizcloud c on b.fbizcloudid = c.fid where ");
			if (appIdArray != null && appIdArray.length > 0) {
				sqlStr.append("b.fid in ('");
				sqlStr.append(StringUtils.join(appIdArray, "','")).append("')");
			} else {
				sqlStr.append("c.fid in ('");
				sqlStr.append(StringUtils.join(cloudIdArray, "','")).append("')");
			}
			// Sorting by cloud number, then app number, then page keeps grid rows grouped by cloud
			// and app.
			sqlStr.append(" order by c.fnumber,b.fnumber,a.fid");
			return DB.query(DBRoute.of("sys.meta"), sqlStr.toString(), rs -> {
				List<Map<String, String>> list = new ArrayList<>(16);
				while (rs.next()) {
					Map<String, String> map = new HashMap<>(8);
					map.put("pageId", rs.getString(1));
					map.put("pageNumber", rs.getString(2));
					map.put("appId", rs.getString(3));
					map.put("appNumber", rs.getString(4));
					map.put("cloudId", rs.getString(5));
					map.put("cloudNumber", rs.getString(6));
					list.add(map);
				}
				return list;
			});
		}

		/**
		 * A linked map keeps insertion order, which is the order in which the export writes grids.
		 */
		protected Map<String, String[]> getExportInfo() {
			Map<String, String[]> map = Maps.newLinkedHashMap();
			map.put(GetMetadata.ENTRYENTITY_TAG, this.fields);
			return map;
		}
	}

	/**
	 * For each selected entity, lists every base data its fields reference, with that base data's
	 * name, optionally leaving out user, organization and material references.
	 */
	private class GetF7 {
		private static final String ENTRYENTITY_TAG = "entryentity1";
		// 字段辅助数组，存放换行所需字段
		private final String[] fields = {"entityobject", "propertykey1", "propertyname1", "refpropnumber", "refpropname"};

		protected void doSearch(IDataModel dataModel, IFormView formView) {
			// 适用单据标识
			DynamicObjectCollection value = (DynamicObjectCollection) dataModel.getValue("ment");
			if (CollectionUtils.isEmpty(value)) {
				formView.showTipNotification(ResManager.loadKDString("请选择要操作的单据对象。",
						"GetRelateFormPlugin_11", "mpscmm-msplan-formplugin"));
				return;
			}
			List<List<String>> resultList = new ArrayList<>();
			for (DynamicObject entityDyn : value) {
				// Each link row's fbasedataid holds the selected entity record, whose number is
				// the metadata key.
				DynamicObject baseobj = entityDyn.getDynamicObject("fbasedataid");
				// 实体对象标识/表单单据标识
				String entityKey = baseobj.getString(CONSTANT_NUMBER);
				// 获取元数据类型对象
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
				if (mainEntityType != null) {
					DataEntityPropertyCollection properties = mainEntityType.getProperties();
					filterMetadata(properties, (propertyArray, basedataName) -> {
						// Read once per reported reference; the unboxing requires the checkbox
						// value to be a non-null Boolean.
						boolean chkfVal = (Boolean) dataModel.getValue("chkf");

						/*
						 * 匹配规则：
						 * 是否排除系统基础资料：选中状态
						 * 被引用系统基础资料：组织/用户/物料
						 */
						boolean enableFilter = "bos_user".equals(basedataName) || "bos_org".equals(basedataName) || "bd_material".equals(basedataName);

						// A reference is dropped only when the checkbox is ticked and the base
						// data is one of the three listed entities.
						if(chkfVal && enableFilter){
							// 排除的系统基础资料不输出
						} else {
							resultList.add(new ResultBuilder()
									// 当前选择的参数对象标识--属性所在单据
									.setParam(entityKey)
									// 当前单据的单据字段(包含在分录实体中的字段+分录实体)+单据字段名称
									.setProperty(propertyArray[0], propertyArray[1], propertyArray[2], propertyArray[3])
									// 扩展：引用基础资料
									.setParam(basedataName)
									// 扩展：引用基础资料名称
									.setParam(getkeyname(basedataName))
									.build());
						}
					});
				}
				// Runs after each entity while resultList keeps growing, so after the last entity
				// the grid holds the rows of all selected entities.
				populateEntryEntity(resultList, this.fields, GetF7.ENTRYENTITY_TAG);
			}
		}

		private String getkeyname(String skey){
			// Looks up the zh_CN name of an entity by its number with a bound parameter, and
			// returns an empty string when no row matches.
			return DB.query(DBRoute.of("sys.meta"), "select fname from t_meta_mainentityinfo_l where flocaleid='zh_CN' and fid=? ", new Object[] {skey}, rs -> {
				if (rs.next()) return rs.getString(1);
				return "";
			});
		}

		protected Map<String, String[]> getExportInfo() {
			Map<String, String[]> map = Maps.newLinkedHashMap();
			map.put(GetF7.ENTRYENTITY_TAG, this.fields);
			return map;
		}
	}

	/**
	 * Lists the form plugins and the operation plugins registered for one chosen entity, in two
	 * separate grids.
	 */
	private class GetPlugin {

		private static final String ENTRYENTITY_TAG1 = "entryentity2";
		private static final String ENTRYENTITY_TAG2 = "entryentity3";

		private final String[] fields1 = {"formpluginclass"};
		// 换行需要的字段的名称列表
		private final String[] fields2 = {"operatepluginclass", "operatename"};

		private void doSearch(IDataModel dataModel, IFormView formView) {
			DynamicObject value = (DynamicObject) dataModel.getValue("billentity");
			if (Objects.isNull(value) ) {
				formView.showTipNotification(ResManager.loadKDString("请选择要操作的单据对象。",
						"GetRelateFormPlugin_11", "mpscmm-msplan-formplugin"));
				return;
			}
			String entityNumber = value.getString(CONSTANT_NUMBER);
			// 表单插件
			List<List<String>> resultList1 = new ArrayList<>(16);
			// Each form plugin becomes a one-cell row holding its class name.
			List<Plugin> pagePlugins =  FormMetadataCache.getFormConfig(entityNumber).getPlugins();
			for (Plugin pageplugin : pagePlugins) {
				List<String> pagepLuginList = Lists.newArrayList();
				pagepLuginList.add(pageplugin.getClassName());
				resultList1.add(pagepLuginList);
			}
			populateEntryEntity(resultList1, this.fields1, GetPlugin.ENTRYENTITY_TAG1);
			// 操作插件
			List<List<String>> resultList2 = new ArrayList<>();
			// Each operation map carries a localized name map and a list of plugin maps; the
			// operation's zh_CN name is paired with every plugin's className, one row per plugin,
			// and operations without plugins add no rows.
			List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber);
			for (Map<String, Object> operateMap : dataEntityOperate) {
				String pluginName = (String) ((Map)operateMap.get("name")).get("zh_CN");
				List plugins = (List) operateMap.get("plugins");
				if (!plugins.isEmpty()) {
					for (Object pluginObject : plugins) {
						Map pluginMap = (Map) pluginObject;
						List<String> pluginList = Lists.newArrayList();
						pluginList.add((String) pluginMap.get("className"));
						pluginList.add(pluginName);
						resultList2.add(pluginList);
					}
				}
			}
			populateEntryEntity(resultList2, this.fields2, GetPlugin.ENTRYENTITY_TAG2);
		}

		/**
		 * Two grids are exported, form plugins before operation plugins, in insertion order.
		 */
		protected Map<String, String[]> getExportInfo() {
			Map<String, String[]> map = Maps.newLinkedHashMap();
			map.put(GetPlugin.ENTRYENTITY_TAG1, this.fields1);
			map.put(GetPlugin.ENTRYENTITY_TAG2, this.fields2);
			return map;
		}
	}
}
