/*
 * Lets date-time fields in the filter grid take a calculation formula in place of a literal value,
 * and test-runs a saved data source. setFilterByDestBillType adds a "_mmc_formula" twin column for
 * each DateTimeProp column it finds. An F7 click on a twin opens the formula dialog through
 * openCalBillFieldView and showFormulaForm, and closedCallBack writes the returned expression into
 * the matching filter rows. beforeSave merges each formula row's values into one string, parses it
 * with ExprParser, rejects duplicate or unparsable formulas, and stores the serialized filter
 * condition in "filter_tag". The page cache holds shared state: the current field name, the
 * dialog-open flag and each twin column's caption.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.formula.excel.ExprParser;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.mrp.business.helper.MrpEntityTypeUtil;
import kd.mpscmm.msplan.mrp.business.helper.ResourceFieldHelper;

import org.apache.log4j.Logger;

/**
 * <p>
 * <strong>功能描述：</strong> 资源数据配置界面插件。
 * </p>
 *
 */


public class MsplanResourceDataPlugin extends ResouceDataPlugin  {
	/**
	 * Function names handed to ResourceFieldHelper.getFuncsXML, whose result becomes the
	 * "functiontypes" list of the formula dialog.
	 */
	public static final String[] supportMethod = { "NOW", "TO_DATE", "DATE", "YMDDATE", "YEAR", "MONTH", "DAY",
			"QUARTER", "DATEDIFF" };
	/** 是否打开表单计算公式对话 */
	private static final String HASOPENED = "hasOpened";

	/** 数据源测试操作项标识 */
	protected static final String DATASOURCETEST = "datasourcetest";
	/** 计算公式表单标识 */
	public static final String FormId_Formula = "botp_formula";

	/** 计算公式参数key */
	public static final String CustParamKey_Formula = "formula";

	/** 表单树节点参数key */
	public static final String CustParamKey_TreeNodes = "treenodes";

	/** 实体类型标识参数key */
	public static final String CustParamKey_EntityNumber = "entitynumber";

	/** logger实例 */
	private static final Logger logger = Logger.getLogger(MsplanResourceDataPlugin.class);

	/** 注册监听器 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration itemClick would never see clicks on the data source test item.
		this.addItemClickListeners(new String[] { DATASOURCETEST });
	}

	/**
	 * Hooks the formula F7 listener onto "filtergridap", the same grid that
	 * setFilterByDestBillType fills and that getFilterValue, closedCallBack and beforeSave read.
	 */
	@Override
	public void initialize() {
		super.initialize();
		FilterGrid fg = this.getControl("filtergridap");
		fg.addFilterGridF7ClickEvents(getFilterGridF7ClickListener());
	}

	/**
	 * <strong>功能：</strong> 点击计算公式按钮事件监听器。
	 *
	 * @return 过滤控件F7点击监听器
	 *
	 */
	public FilterGridF7ClickListener getFilterGridF7ClickListener() {
		// Only fields ending in "_mmc_formula", the twins added by setFilterByDestBillType, are
		// handled here; other F7 clicks pass through untouched.
		return evt -> {
			String fieldName = evt.getFieldName();
			if (fieldName.endsWith("_mmc_formula")) {
				// The action is taken from the request query string: each "&"-separated segment
				// containing "ac=" has its first three characters dropped, and the last such
				// segment wins. For example, "...&ac=f7Click" gives "f7Click". If the query string
				// is empty, the event is not cancelled.
				String queryString = RequestContext.get().getQueryString();
				String methodName = "";
				if (StringUtils.isNotEmpty(queryString)) {
					String[] splits = queryString.split("[&]");
					for (int i = 0; i < splits.length; i++) {
						if (splits[i].contains("ac=")) {
							methodName = splits[i].substring(3);
						}
					}

					// On f7Click the default F7 is cancelled and the field name is cached, so
					// openCalBillFieldView and closedCallBack know which row is meant. HASOPENED
					// blocks a second dialog until closedCallBack removes it. Any other action on
					// a formula field is simply cancelled.
					if ("f7Click".equals(methodName)) {
						evt.setCancel(true);
						this.getPageCache().put("currentfieldName", fieldName);
						if (this.getPageCache().get(HASOPENED) == null) {
							this.openCalBillFieldView(fieldName);
							this.getPageCache().put(HASOPENED, "true");
						}
					} else {
						evt.setCancel(true);
					}
				}
			}
		};
	}

	/**
	 * <strong>功能：</strong> 操作项点击事件。
	 *
	 * @param evt
	 *            事件对象
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (DATASOURCETEST.equals(evt.getItemKey())) {
			Set<String> mateialSet = new HashSet<String>(1);
			mateialSet.add("entryentity.material");
			// The test runs only for a saved record, meaning a non-null, non-zero id; otherwise a
			// tip asks the user to save first.
			Long id = 0L;
			if (this.getModel().getValue("id") != null && (Long) this.getModel().getValue("id") != 0L) {
				id = (Long) this.getModel().getValue("id");
				String pkid = String.valueOf(id);
				try {
					// Calls fetchDatas of the "FetchDataService" in app "mmc"/"mrp", passing the
					// id as a string and the single material field path. The result is a map of
					// named row lists, which is passed whole to the "msplan_fetchtest" form.
					HashMap<String, ArrayList<Object[]>> dataMap = (HashMap<String, ArrayList<Object[]>>) DispatchServiceHelper
							.invokeBizService("mmc", "mrp", "FetchDataService", "fetchDatas",
									new Object[] { pkid, mateialSet });
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId("msplan_fetchtest");
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					// 将取数结果放入表单参数中
					showParameter.getCustomParams().put("dataMap", dataMap);
					// The first row of "MetaCols", cast to String[], is joined into a header such
					// as {"a","b"} → "a,b". A missing or empty entry gives "", and the form still
					// opens.
					ArrayList<Object[]> fieldLists = dataMap.get("MetaCols");
					if (fieldLists != null && !fieldLists.isEmpty()) {
						String fieldStr = String.join(",", (String[]) fieldLists.get(0));
						showParameter.getCustomParams().put("MetaCols", fieldStr);
						this.getView().showForm(showParameter);
					} else {
						showParameter.getCustomParams().put("MetaCols", "");
						this.getView().showForm(showParameter);
					}

				} catch (Exception e) {
					// Any exception raised in the try block, including one from the casts, is
					// shown to the user with its stack trace instead of propagating.
					String message = ExceptionUtils.getExceptionStackTraceMessage(e);
					this.getView()
							.showMessage(
									ResManager.loadKDString("数据源测试失败。", "MsplanResourceDataPlugin_1",
											"mpscmm-msplan-formplugin", new Object[0]),
									message, MessageTypes.Default);
				}

			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请先将数据源保存后再进行测试。",
						"MsplanResourceDataPlugin_2", "mpscmm-msplan-formplugin", new Object[0]));
			}

		}

	}

	/**
	 * <p>
	 * <strong>功能：</strong> 获取当前界面的实体类型。
	 *
	 * @return 主实体类型
	 *
	 */
	private MainEntityType getMainEntityType() {
		// The source entity comes from the "srcbill.number" of the "billfieldtransfer" value. When
		// that value is null a KDBizException is thrown, so the formula dialog cannot open without
		// a source bill.
		DynamicObject accEntity = (DynamicObject) this.getModel().getValue("billfieldtransfer");
		if (accEntity != null) {
			MainEntityType dataEntityType = MetadataServiceHelper
					.getDataEntityType(accEntity.getString("srcbill.number"));
			return dataEntityType;
		}
		throw new KDBizException(ResManager.loadKDString("源实体为空。", "MsplanResourceDataPlugin_3",
				"mpscmm-msplan-formplugin",
				new Object[0]));

	}

	/**
	 * <p>
	 * <strong>功能：</strong> 打开计算公式表单。
	 *
	 * @param fieldName 字段名称
	 *
	 */
	private void openCalBillFieldView(String fieldName) {
		MainEntityType sourceMainType = getMainEntityType();
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
		// The field tree offered in the dialog includes the primary key field.
		parameter.setIncludePKField(true);
		TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
		String currentFieldName = "";
		// The listener caches currentfieldName before calling here, so on that path a "current
		// field" node with text "@this" is inserted as the first child.
		if (this.getPageCache().get("currentfieldName") != null) {
			billTreeNode.addChild(0, new TreeNode("", "\"@this\"", ResManager.loadKDString("当前字段",
					"MsplanResourceDataPlugin_4", "mpscmm-msplan-formplugin", new Object[0])));
		}
		String nodesJson = SerializationUtils.toJsonString(billTreeNode);
		// An empty CRFormula is serialized as the initial formula so the dialog starts blank;
		// "callback_text" is the action id that closedCallBack matches.
		CRFormula crFormula = new CRFormula();
		String formula = SerializationUtils.toJsonString(crFormula);
		showFormulaForm(formula, sourceMainType.getName(), nodesJson, "callback_text");
	}

	/**
	 * <p>
	 * <strong>功能：</strong> 动态设置过滤值的类型。
	 *
	 * @param number 目标单据实体标识
	 *
	 */
	@Override
	protected void setFilterByDestBillType(String number) {
		// A null number leaves the grid unchanged.
		if (number != null) {
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
			MrpEntityTypeUtil helper = new MrpEntityTypeUtil();
			List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType);
			FilterGrid filterGrid = this.getView().getControl("filtergridap");
			// Twin columns are gathered in appends and added after the loop, so they follow all
			// original columns and are not visited themselves.
			List<Map<String, Object>> appends = new ArrayList<>();
			for (Map<String, Object> field : cols) {
				String fieldName = (String) field.get("fieldName");
				IDataEntityProperty property = mainEntityType.findProperty(fieldName);
				StringBuilder extendfieldName = new StringBuilder();
				// Only date-time properties get a formula twin.
				if (property instanceof DateTimeProp) {
					Map<String, Object> formulaField = new HashMap<>(field);
					IDataEntityType parent = null;
					// The twin name is prefixed with the entry name, and with the sub-entry name
					// when the entry sits under one. For example, field "bizdate" in entry
					// "entryentity" becomes "entryentity.bizdate_mmc_formula", and a header field
					// becomes "bizdate_mmc_formula".
					if (property.getParent() != null && property.getParent() instanceof EntryType) {
						parent = property.getParent();
						if (parent.getParent() != null && parent.getParent() instanceof SubEntryType) {
							extendfieldName.append(parent.getParent().getName()).append('.').append(parent.getName())
									.append('.').append(fieldName).append("_mmc_formula");
						} else {
							extendfieldName.append(parent.getName()).append('.').append(fieldName)
									.append("_mmc_formula");
						}
					} else {
						extendfieldName.append(fieldName).append("_mmc_formula");
					}
					formulaField.put("fieldName", extendfieldName.toString());
					// The twin is a copy of the original column's map with its type metadata
					// replaced: it becomes an org-typed F7 column ("bos_org", fieldType "-9"), so
					// its value is entered through the F7 click that the listener intercepts.
					formulaField.put("compareGroupID", "0,1,2,3,4");
					String fieldCaption = String.format(ResManager.loadKDString("%s（公式）",
							"MsplanResourceDataPlugin_10", "mpscmm-msplan-formplugin",
							new Object[0]), field.get("fieldCaption"));
					formulaField.put("fieldCaption", fieldCaption);
					// The caption is cached under the twin name so beforeSave can name the field
					// in its error messages.
					this.getPageCache().put(extendfieldName.toString(), fieldCaption);
					List<CompareTypeDto> compareTypes = new ArrayList<>();
					// The list is put into the map before it is filled; the map holds the same
					// list, so the single compare type added below still shows up. That type has
					// id "17", needs input and allows multiple values.
					formulaField.put("compareTypes", compareTypes);
					formulaField.put("entityId", "bos_org");
					formulaField.put("type", "org");
					formulaField.put("fieldType", "-9");
					appends.add(formulaField);
					CompareTypeDto ctd = new CompareTypeDto();
					ctd.setGroupId(1);
					ctd.setId("17");
					ctd.setName(new LocaleString(ResManager.loadKDString("计算公式", "MsplanResourceDataPlugin_6",
							"mpscmm-msplan-formplugin",
							new Object[0])));
					ctd.setNeedInput(true);
					ctd.setMulti(true);
					ctd.setInputCtlType(-1);
					ctd.setBetween(false);

					compareTypes.add(ctd);
				}

			}
			cols.addAll(appends);
			// The grid's entity number and columns are replaced together, then the control is
			// refreshed so the new columns appear.
			filterGrid.setEntityNumber(mainEntityType.getName());
			filterGrid.setFilterColumns(cols);
			this.getView().updateView("filtergridap");
		}
	}

	/**
	 * <strong>功能：</strong> 公式准确性验证。
	 *
	 * @param value 公式值
	 */
	public boolean verifyFormValue(String value) {
		// Returns true exactly when ExprParser.parse throws nothing; a parse failure is logged at
		// info level rather than rethrown.
		try {
			ExprParser.parse(value);
		} catch (Exception e) {
			logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
			return false;
		}
		return true;
	}

	/**
	 * <strong>功能：</strong> 弹出计算公式对话框。
	 *
	 * @param formulaJson       公式对象JSON字符串
	 * @param entityNumber      数据实体标识
	 * @param fieldNodes        字段节点数组
	 * @param sourceCtrlKey     源控件标识
	 */
	private void showFormulaForm(final String formulaJson, final String entityNumber, final String fieldNodes,
			final String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FormId_Formula);
		// 设置计算公式表单参数
		showParameter.getCustomParams().put(CustParamKey_Formula, formulaJson);
		// 设置计算公式表单参数
		showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);

		// 设置树根节点显示
		showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
		// Builds the function list from supportMethod; the close callback below routes the
		// dialog's result to closedCallBack under sourceCtrlKey.
		String funcsXML = ResourceFieldHelper.getFuncsXML(supportMethod);
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		// 注册关闭回调
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		// 以模态方式打开
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 打开表单
		this.getView().showForm(showParameter);
	}

	/**
	 * <strong>功能：</strong> 获取过滤规则值。
	 *
	 * @param fieldName 字段标识
	 * @return 过滤值
	 */
	public String getFilterValue(String fieldName) {
		FilterGrid filterGrid = this.getView().getControl("filtergridap");
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
		StringBuilder value = new StringBuilder();
		int index = 0;
		// Values from every row with this field name are joined with commas. index counts across
		// rows, so rows holding "A" and "B" give "A,B". Null values become empty text, and no
		// matching row gives "".
		for (SimpleFilterRow row : filterRows) {
			if (row.getFieldName().equals(fieldName) && row.getValue() != null && !row.getValue().isEmpty()) {
				List<FilterValue> filterValues = row.getValue();
				for (FilterValue filterValue : filterValues) {
					if (index > 0) {
						value.append(',')
								.append(filterValue.getValue() == null ? "" : filterValue.getValue().toString());
					} else {
						value.append(filterValue.getValue() == null ? "" : filterValue.getValue().toString());
					}
					index++;
				}
			}
		}
		return value.toString();
	}

	/**
	 * <strong>功能：</strong> 关闭后回调。
	 *
	 * @param closedCallBackEvent 关闭回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The flag is cleared before the blank check, so closing the dialog without a result still
		// allows it to open again.
		this.getPageCache().remove(HASOPENED);

		String actionId = closedCallBackEvent.getActionId();
		String returnData = closedCallBackEvent.getReturnData() == null ? null
				: (String) closedCallBackEvent.getReturnData();
		if (returnData == null || StringUtils.isBlank(returnData)) {
			return;
		}
		switch (actionId) {
		case "callback_text":
			// Every row whose field equals the cached name has its values replaced by a single
			// value holding the expression; SetValue then pushes the changed condition back into
			// the grid.
			CRFormula formula = SerializationUtils.fromJsonString(returnData, CRFormula.class);
			String fieldName = this.getPageCache().get("currentfieldName");
			if (StringUtils.isNotEmpty(fieldName)) {
				FilterGrid filterGrid = this.getView().getControl("filtergridap");
				FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
				List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();

				for (SimpleFilterRow row : filterRows) {
					if (row.getFieldName().equals(fieldName)) {
						FilterValue value = new FilterValue();
						value.setValue(formula.getExpression());
						List<FilterValue> filterValues = new ArrayList<>(1);
						filterValues.add(value);
						row.setValue(filterValues);
					}
				}
				filterGrid.SetValue(filterCondition);
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Checks formula rows before save and writes the filter into "filter_tag"; setting cancel on
	 * the event stops the save.
	 */
	@Override
	/**
	 * <strong>功能：</strong> 保存前校验。
	 *
	 * @param e 事件对象
	 */
	protected void beforeSave(BeforeDoOperationEventArgs e) {
		String number = "";
		if (this.getModel().getValue("number") != null) {
			number = (String) this.getModel().getValue("number");
		}
		logger.info("数据源配置" + number + "开始进行过滤条件的值保存");
		FilterGrid filterGrid = this.getView().getControl("filtergridap");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition filterCondition = filterGridState.getFilterCondition();
		List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
		StringBuilder errMessage = new StringBuilder();
		Set<String> fieldNameSet = new HashSet<>(16);
		for (int i = 0; i < filterRows.size(); i++) {
			SimpleFilterRow simpleFilterRow = filterRows.get(i);
			String fieldName = simpleFilterRow.getFieldName();
			// set.add returns false only on a repeat, so the first occurrence is not reported. For
			// example, three rows of one formula field produce two duplicate messages.
			if (fieldName.endsWith("_mmc_formula") && !fieldNameSet.add(fieldName)) {
				String field = this.getPageCache().get(fieldName);
				errMessage.append('\n').append(field).append(ResManager.loadKDString("字段的计算公式配置存在重复，请只保留一个。",
						"MsplanResourceDataPlugin_7", "mpscmm-msplan-formplugin",
						new Object[0]))
						.append('\n');
			}
			// Every formula row, including duplicates, is rewritten to a single value holding the
			// merged string from getFilterValue, which combines all rows of that field.
			if (fieldName.endsWith("_mmc_formula")) {
				String value = getFilterValue(fieldName);
				if (verifyFormValue(value)) {
					List<FilterValue> filterValues = new ArrayList<>(1);
					FilterValue filterValue = new FilterValue();
					filterValue.setValue(value);
					filterValues.add(filterValue);
					simpleFilterRow.setValue(filterValues);
				} else {
					String field = this.getPageCache().get(fieldName);
					errMessage.append('\n').append(field)
							.append(ResManager.loadKDString("字段的计算公式为空或者存在语法错误，解析失败。",
									"MsplanResourceDataPlugin_8", "mpscmm-msplan-formplugin",
									new Object[0]))
							.append('\n');
				}
			}

		}
		// Any error shows the messages and cancels the save, leaving "filter_tag" unchanged.
		if (errMessage.length() > 0) {
			getView().showMessage(ResManager.loadKDString("保存失败",
					"MsplanResourceDataPlugin_9", "mpscmm-msplan-formplugin",
					new Object[0]), errMessage.toString(), MessageTypes.Default);
			getView().showMessage(errMessage.toString());
			e.setCancel(true);
			return;
		}
		// The condition, with its formula rows now single-valued, is serialized as JSON into
		// "filter_tag".
		String filterString = SerializationUtils.toJsonString(filterCondition);
		logger.info("数据源配置" + number + "需要保存的过滤条件的JSON字符串的值为:" + filterString);
		this.getModel().setValue("filter_tag", filterString);
	}
}
