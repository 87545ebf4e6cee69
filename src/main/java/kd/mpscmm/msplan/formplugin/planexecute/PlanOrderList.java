/*
 * Drives the plan-order list's drop, batch direct drop, split, batch field update, update-log and
 * abnormal-drop correction actions. beforeDoOperation checks the selected rows and writes what it
 * gathered into the page cache: ids with bill numbers, supply org, order type and a message.
 * afterDoOperation, or confirmCallBack when the user accepts a partly valid selection, reads the
 * same cache keys back and opens the matching panel. closedCallBack refreshes the list when a
 * panel closes and keeps the selection. For the correction panel it recomputes each plan order's
 * drop quantity and status from the downstream bills found through the BOTP tracker table. An
 * orderType menu parameter, when present, fixes the list's order-type filter and is handed to
 * bills opened from the list.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

/**
 * <pre>
 * 描述：
 * 	计划订单列表插件.
 *
 * </pre>
 */
public class PlanOrderList extends AbstractListPlugin {

	/** 日志记录器. */
	private static final Log logger = LogFactory.getLog(PlanOrderList.class);

	/** 批量直接投放. */
	private static final String ALLDROP = "alldrop";
	/** 单个投放 -- 手动投放. */
	private static final String DROP = "drop";
	/** 拆单. */
	private static final String SPLIT = "split";
	/** 投放面板 -- 表单标识. */
	private static final String MRP_PLANORDERDROP = "mrp_planorderdrop";
	/** 拆单面板 -- 表单标识. */
	private static final String MRP_PLANORDERSPLIT = "mrp_planordersplit";
	/** 异常投放校正面板 -- 表单标识. */
	private static final String MRP_COMPENSATE = "mrp_compensate";
	/** 批量修改字段面板 -- 表单标识. */
	private static final String MSPLAN_BATCHUPDFIELD = "msplan_batchupdfield";

	/** 批量投放面板 -- 控件标识. */
	private static final String ALLDROPSTATUSSELECT = "alldropstatusselect";
	/** 分批投放 — 控件标识. */
	private static final String ALLDROPSELECT = "alldropselect";
	/** 分批投放面板 -- 控件标识. */
	private static final String DROPSTATUSSELECT = "dropstatusselect";
	/** 异常投放校正面板 -- 控件标识. */
	private static final String COMPENSATE = "compensate";
	/** 批量修改字段 -- 控件标识. */
	private static final String BATCHUPDFIELD = "batchupdfield";
	/** 修改日志 -- 操作标识. */
	private static final String UPDATELOG = "updatelog";
	/** 修改描述 -- 操作标识. */
	private static final String UPDATEDESC = "updatedesc";

	/**
	 * 重写父类方法.
	 * 过滤供需组织需按计划视图进行过滤
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 重写该方法，筛选供需组织
		String entityNumber = this.getEntityNumber();
		// entityNumber was resolved before this call so the plan-view organization filter below
		// uses the list's bound entity, or mrp_planorder when the list has none.
		super.filterContainerInit(args);
		CommonFilterColumn orderTypeFilter = null;
		// Each common filter column whose field name starts with proorpurorg is narrowed to the
		// organizations of the mrp plan view. The ordertype column is only remembered in the loop
		// and is removed afterwards.
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn columnFilter = (CommonFilterColumn) filterColumn;
			if (columnFilter.getFieldName().startsWith("proorpurorg")) {
				PlanViewOrgHelper.setPlanViewOrgFilter(columnFilter, entityNumber, "mrp");
			} else if ("ordertype".equals(columnFilter.getFieldName())) {
				orderTypeFilter = (CommonFilterColumn) filterColumn;
			}
		}
		// 菜单参数已指定订单类型时不显示订单类型过滤
		if (orderTypeFilter != null) {
			// When the menu carries an orderType parameter, setFilter already limits rows to that
			// type, so the order-type filter column is taken out of the filter panel.
			String filter = PlanOrderHelper.getMenuParams(this.getView(), "orderType");
			if (filter != null) {
				args.getCommonFilterColumns().remove(orderTypeFilter);
			}
		}
	}

	/**
	 * 获取当前的实体
	 * 
	 * @return
	 */
	private String getEntityNumber() {
		// Uses the entity the list control is bound to. A blank entity id falls back to
		// mrp_planorder, so every query and panel parameter in this class gets an entity number.
		BillList billList = this.getControl("billlistap");
		String billFormId = billList.getEntityId();
		if (StringUtils.isBlank(billFormId)) {
			billFormId = "mrp_planorder";
		}
		return billFormId;
	}

	/**
	 * 对供应组织进行过滤
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String field = args.getFieldName();
		// Applies to any F7 field whose name contains proorpurorg; only organization ids returned
		// for the plan view can be picked.
		if (field != null && field.contains("proorpurorg")) {
			// 按计划视图获取组织
			Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
			QFilter orgFilter = new QFilter("id", "in", orgIds);
			args.addCustomQFilter(orgFilter);
		}
	}

	/**
	 * 操作后处理方法.
	 *
	 * @param e the e
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		// 操作后处理
		super.afterDoOperation(e);
		// Each branch reads page-cache entries that beforeDoOperation wrote for the same operation
		// key. Every branch except split also requires a successful operation result; the split
		// branch opens its panel whenever the key matches.
		final String key = e.getOperateKey();
		OperationResult result = e.getOperationResult();
		if (StringUtils.equalsIgnoreCase(DROP, key) && result != null && result.isSuccess()) {
			// 打开投放界面
			String jsonStr = getPageCache().get("drop");
			String msg = getPageCache().get("msg");
			String orderType = getPageCache().get("ordertype");
			String org = getPageCache().get("proorpurorg");
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("drop", jsonStr);
			customParams.put("ordertype", orderType);
			customParams.put("proorpurorg", org);
			customParams.put("msg", msg);
			customParams.put("entitynumber", this.getEntityNumber());
			// Closing this tab comes back to closedCallBack with action id drop, which refreshes
			// the list and restores the selection.
			this.showView(MRP_PLANORDERDROP, customParams, DROP, ShowType.MainNewTabPage, null);
		} else if (StringUtils.equalsIgnoreCase(SPLIT, key)) {
			// 打开拆单页面
			Map<String, Object> customParams = new HashMap<>();
			// The cached value is the single plan-order primary key that beforeSplit stored after
			// its status check.
			String jsonStr = getPageCache().get(SPLIT);
			customParams.put(SPLIT, jsonStr);
			customParams.put("entitynumber", this.getEntityNumber());
			this.showView(MRP_PLANORDERSPLIT, customParams, SPLIT, ShowType.Modal, null);
		} else if (StringUtils.equalsIgnoreCase(ALLDROPSTATUSSELECT, key) && result != null && result.isSuccess()) {
			// 进入批量直接投放面板
			allDropData();
		} else if (StringUtils.equalsIgnoreCase(BATCHUPDFIELD, key) && result != null && result.isSuccess()) {
			// 进入批量修改字段面板
			batchUpdFieldData();
		} else if (StringUtils.equalsIgnoreCase(ALLDROP, key) && result != null && result.isSuccess()) {
			// 批量直接投放，直接刷新页面
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 批量投放数据.
	 * 
	 * 打开批量投放页面
	 */
	private void allDropData() {
		Map<String, Object> customParams = new HashMap<>();
		// The cache holds the JSON id-to-billno map written by beforeAllDrop. It first goes into
		// the parameters as raw JSON and is replaced below by a list of id/billno maps when at
		// least one entry exists.
		String jsonStr = getPageCache().get(ALLDROPSTATUSSELECT);
		customParams.put(ALLDROPSTATUSSELECT, jsonStr);

		final String status = "B";
		// beforeAllDrop caches ordertype as null, and proorpurorg is the org of the last audited
		// row it accepted, or 0 when none was accepted.
		final String orderType = getPageCache().get(("ordertype"));
		final String org = getPageCache().get(("proorpurorg"));

		List<Map<String, Object>> planorders = new ArrayList<>(100);
		// Each map entry becomes one small map with id and billno; for example, two cached entries
		// give a list of two maps. A blank cache leaves the list empty, and then no panel opens at
		// all.
		if (StringUtils.isNotBlank(jsonStr)) {
			Map<Long, String> planorderBillnoMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
			for (Map.Entry<Long, String> data : planorderBillnoMap.entrySet()) {
				Map<String, Object> planorder = Maps.newHashMapWithExpectedSize(2);
				planorder.put("id", data.getKey());
				planorder.put("billno", data.getValue());
				planorders.add(planorder);
			}
		}
		if (planorders != null && planorders.size() > 0) {
			customParams.put(ALLDROPSTATUSSELECT, planorders);
			customParams.put("dropstatus", status);
			customParams.put("ordertype", orderType);
			customParams.put("proorpurorg", org);
			customParams.put("entitynumber", this.getEntityNumber());
			// The batch panel closes back with action id jindu, which closedCallBack refreshes
			// exactly like drop and split.
			this.showView("mrp_planorderbatchdrop", customParams, "jindu", ShowType.Modal, null);
		}
	}

	/**
	 * Show view.
	 *
	 * @param formId     the form id
	 * @param customParams the custom params
	 * @param callBackKey   the action id
	 * @param type       the type
	 * @param CALLBACK 
	 */
	private void showView(String formId, Map<String, Object> customParams, String callBackKey, ShowType type, String CALLBACK) {
		// 打开投放、拆单等界面
		FormShowParameter showParameter = new FormShowParameter();
		// The close callback registered under callBackKey lets closedCallBack tell which panel
		// closed. A non-null CALLBACK replaces that registration; every caller in this class
		// passes null.
		showParameter.setFormId(formId);
		//显示界面增加参数
		showParameter.setCustomParams(customParams);
		//界面关闭回调
		showParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
		//显示界面类型
		showParameter.getOpenStyle().setShowType(type);
		// 指定回调标识时覆盖关闭回调
		if(CALLBACK != null){
			showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK));
		}
		this.getView().showForm(showParameter);
	}

	/**
	 * 操作前处理方法.
	 *
	 * @param e the e
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		// A null source ends processing after the parent hook has already run.
		if (op == null) {
			return;
		}
		String key = op.getOperateKey();
		// Drop, split, direct drop and batch field update set the batchop_batchsize option to 0
		// before their checks. Each check may set e.cancel and caches data that afterDoOperation
		// or confirmCallBack later reads.
		if (StringUtils.equalsIgnoreCase(key, DROP)) {
			// 分批投放
			// 设置批量操作的批次大小参数
			op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
			// 投放前处理
			beforeDrop(e);
		} else if (StringUtils.equalsIgnoreCase(key, SPLIT)) {
			// 拆单
			op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
			// 拆单前处理
			beforeSplit(e);
		} else if (StringUtils.equalsIgnoreCase(key, ALLDROPSTATUSSELECT)) {
			// 直接投放
			op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
			// 直接投放前处理
			beforeAllDrop(e);
		} else if (StringUtils.equalsIgnoreCase(key, COMPENSATE)) {
			// 投放校正
			FormShowParameter showParameter = new FormShowParameter();
			// Compensation opens its panel right here and does not cancel the operation. Selected
			// ids go in as planorderid only when rows are selected, while bizorg always carries
			// the main org ids from getSelectedMainOrgIds.
			ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
			if(!listSelectedRows.isEmpty()) {
				List<Long> ids = new ArrayList<>(listSelectedRows.size());
				for(final ListSelectedRow listSelectedRow : listSelectedRows) {
					final Object id = listSelectedRow.getPrimaryKeyValue();
					ids.add(Long.valueOf(id.toString()));
				}
				showParameter.setCustomParam("planorderid", ids);
			}
			List<Long> mainOrgIds = this.getSelectedMainOrgIds();
			showParameter.setCustomParam("bizorg", mainOrgIds);
			// 打开异常投放校正界面
			showParameter.setFormId(MRP_COMPENSATE);
			// The panel returns through closedCallBack with action id compensate, where its
			// returned map drives repairData for each plan order.
			showParameter.setCloseCallBack(new CloseCallBack(this, COMPENSATE));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("entitynumber", this.getEntityNumber());
			this.getView().showForm(showParameter);
		} else if (StringUtils.equalsIgnoreCase(key, BATCHUPDFIELD)) {
			// 批量修改字段
			op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
			// 批量修改字段前处理
			beforeBatchUpdField(e);
		} else if (StringUtils.equalsIgnoreCase(key, UPDATELOG)) {
			// 修改日志
			beforeUpdateLog(e);
		}
	}

	/**
	 * 修改日志.
	 *
	 * @param e the e
	 */
	private void beforeUpdateLog(BeforeDoOperationEventArgs e) {
		ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
		// With nothing selected the operation is cancelled and a tip is shown instead.
		if(listSelectedRows == null || listSelectedRows.isEmpty()) {
			e.cancel = true;
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "PlanOrderList_0", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		// Opens the update-log list in a new main tab, filtered to log rows whose planorderid is
		// one of the selected plan-order keys; the operation itself is not cancelled.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
		IFormView view = this.getView();
		List<Long> planorderIds = new ArrayList<>(listSelectedRows.size());
		for(final ListSelectedRow listSelectedRow : listSelectedRows) {
			planorderIds.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
		}
		filters.add(new QFilter("planorderid", "in", planorderIds));
		listShowParameter.setFormId("bos_list");
		listShowParameter.setBillFormId("msplan_planupdatelog");
		view.showForm(listShowParameter);
	}

	/**
	 * 批量修改字段前处理方法.
	 *
	 * @param e the e
	 */
	private void beforeBatchUpdField(BeforeDoOperationEventArgs e) {
		ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
		// With nothing selected the operation is cancelled and a tip is shown instead.
		if (listSelectedRows == null || listSelectedRows.isEmpty()) {
			e.cancel = true;
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "PlanOrderList_0", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		List<String> errmsg = new ArrayList<>();
		StringBuilder errStr = new StringBuilder();
		Map<Long,String> idBillnoMap = new HashMap<>(listSelectedRows.size());
		// Only rows in bill status A, the status the message calls 暂存, go into the id-to-billno
		// map. Any other status cancels the operation and adds a message naming that bill number.
		for (ListSelectedRow listSelectedRow : listSelectedRows) {
			String billNo = listSelectedRow.getBillNo();
			String billStatus = listSelectedRow.getBillStatus();
			if (!billStatus.equals(BillStatus.A.name())) {
				e.cancel = true;
				String msg = String.format(ResManager.loadKDString("%s：单据状态要为暂存状态，才允许批量修改。", "PlanOrderList_27", "mpscmm-msplan-formplugin", new Object[0]), billNo);
				errmsg.add(msg);
				errStr.append(msg).append("\r\n");
			} else {
				final Object id = listSelectedRow.getPrimaryKeyValue();
				idBillnoMap.put(Long.valueOf(id.toString()), billNo);
			}
		}
		// The map is cached even when empty, so batchUpdFieldData later works from this selection
		// and not from an earlier one.
		final String idBillnoStr = SerializationUtils.toJsonString(idBillnoMap);
		getPageCache().put("batchupdfield", idBillnoStr);
		// Example with 3 selected rows: no rejection falls through and the operation proceeds; 3
		// rejected shows a message box listing all; 1 rejected asks a Yes/No confirm whose Yes
		// calls batchUpdFieldData with the 2 cached rows. A single selected row that is rejected
		// shows a plain error notification.
		if (errmsg.size() == listSelectedRows.size() && errmsg.size() <= 1) {
			this.getView().showErrorNotification(errmsg.get(0));
			return;
		} else if (errmsg.size() == listSelectedRows.size() && errmsg.size() >= 1) {
			this.getView().showMessage(ResManager.loadKDString("批量修改失败", "PlanOrderList_28", "mpscmm-msplan-formplugin", new Object[0]), errStr.toString(), MessageTypes.Default);
			return;
		} else if (errmsg.size() != listSelectedRows.size() && errmsg.size() >= 1) {
			this.getView().showConfirm(String.format(ResManager.loadKDString("存在%s条状态不为暂存的数据，不允许批量修改，是否继续批量修改其他数据?", "PlanOrderList_29",
					"mpscmm-msplan-formplugin", new Object[0]), errmsg.size()),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(BATCHUPDFIELD, this));
			return;
		}
	}

	/**
	 * 当选择直接投放时.
	 *
	 * @param e the e
	 */
	private void beforeAllDrop(BeforeDoOperationEventArgs e) {
		ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
		// With nothing selected the operation is cancelled and a tip is shown instead.
		if(listSelectedRows == null || listSelectedRows.isEmpty()) {
			e.cancel = true;
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "PlanOrderList_0", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		List<String> errmsg = new ArrayList<>();
		StringBuilder errStr = new StringBuilder();
		final Set<Long> orgs = Sets.newHashSetWithExpectedSize(listSelectedRows.size());
		Long org = 0L;
		Map<Long,String> idBillnoMap = new HashMap<>(listSelectedRows.size());
		// Only audited rows, status C, are accepted. The org of the last accepted row is kept for
		// the drop panel, and all accepted orgs are collected for the manufacturing-info check.
		for (ListSelectedRow listSelectedRow : listSelectedRows) {
			String billNo = listSelectedRow.getBillNo();
			String billStatus = listSelectedRow.getBillStatus();
			if (!billStatus.equals(BillStatus.C.name())) {
				e.cancel = true;
				String msg = String.format(ResManager.loadKDString("%s：单据状态要为已审核状态，才允许直接投放。", "PlanOrderList_24", "mpscmm-msplan-formplugin", new Object[0]), billNo);
				errmsg.add(msg);
				errStr.append(msg).append("\r\n");
			} else {
				org = listSelectedRow.getMainOrgId();
				orgs.add(org);
				final Object id = listSelectedRow.getPrimaryKeyValue();
				idBillnoMap.put(Long.valueOf(id.toString()), billNo);
			}
		}
		// checkData shows its own messages, so a failed check only cancels here. It runs before
		// the status messages below, so material errors are reported first.
		final boolean isPass = checkData(idBillnoMap, orgs);
		if (!isPass){
			e.cancel = true;
			return;
		}
		
		// These cache writes happen before any confirm so that a Yes in confirmCallBack can run
		// allDropData from them.
		String jsonStr = SerializationUtils.toJsonString(idBillnoMap);
		//只打开投放界面 
		getPageCache().put(ALLDROPSTATUSSELECT, jsonStr);
		getPageCache().put("ordertype", null);
		getPageCache().put("proorpurorg", org.toString());
		// Same three outcomes as the batch field update: a single rejected row, all rows rejected,
		// or some rejected with a confirm whose Yes runs allDropData. With no rejection the
		// operation proceeds and afterDoOperation opens the batch panel.
		if (errmsg.size() == listSelectedRows.size() && errmsg.size() <= 1) {
			this.getView().showErrorNotification(errmsg.get(0));
			return;
		} else if (errmsg.size() == listSelectedRows.size() && errmsg.size() >= 1) {
			this.getView().showMessage(ResManager.loadKDString("直接投放失败", "PlanOrderList_2", "mpscmm-msplan-formplugin", new Object[0]), errStr.toString(), MessageTypes.Default);
			return;
		} else if (errmsg.size() != listSelectedRows.size() && errmsg.size() >= 1) {
			this.getView().showConfirm(String.format(ResManager.loadKDString("存在%s条状态不为已审核的数据，不允许投放，是否继续投放其他数据?", "PlanOrderList_3",
					"mpscmm-msplan-formplugin", new Object[0]), errmsg.size()),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(ALLDROPSTATUSSELECT, this));
			return;
		}
		
	}
	
	/**
	 * @description 校验数据，非采购类型的计划订单，其物料须查询到生产信息
	 * @param idBillnoMap
	 * @param orgs
	 * @return
	 */
	private boolean checkData(Map<Long,String> idBillnoMap, Set<Long> orgs) {
		// Nothing is checked when no rows or orgs were collected, as when every selected row
		// failed the status test.
		if(idBillnoMap == null || idBillnoMap.isEmpty()) {
			return true;
		}
		if(orgs == null || orgs.isEmpty()) {
			return true;
		}
		
		List<String> errmsg = new ArrayList<>();
		
		List<QFilter> filters = new ArrayList<>(3);
		// Only plan orders whose materialspread flag is false are checked. The query reads
		// mrp_planorder and selects entry-level fields, so its rows are per component entry.
		filters.add(new QFilter("id", "in", idBillnoMap.keySet()));
		filters.add(new QFilter("materialspread", "=", false));
		
		final DataSet dataset = QueryServiceHelper.queryDataSet(PlanOrderList.class.getName(), "mrp_planorder",
				"id,ordertype,proorpurorg,entryentity.entrymaterial,entryentity.entrymaterial.number",
				filters.toArray(new QFilter[0]), null);
		
		// Manufacturing info counts only when audited, enabled and visible to the collected orgs
		// under the base-data rule. Its id is renamed materialplanid so the joined rows can tell
		// whether a match was found.
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", new ArrayList<>(orgs), false);
		
		final QFilter[] matfilters = { qFilterStatus, qFilterEnable, basedataFilter };
		final DataSet matdataset = QueryServiceHelper.queryDataSet(PlanOrderHelper.class.getName(), "bd_materialmftinfo", "id materialplanid,masterid", matfilters, null);
		
		StringBuilder errStr = new StringBuilder();
		
		// The left join keeps every plan-order entry. An entry whose material has no qualifying
		// manufacturing info comes back without materialplanid and is reported with the bill
		// number and the material number.
		try(DataSet dataSet = dataset.leftJoin(matdataset).on("entryentity.entrymaterial", "masterid")
				.select(dataset.getRowMeta().getFieldNames(), matdataset.getRowMeta().getFieldNames()).finish()){
			while(dataSet.hasNext()){
				final Row row = dataSet.next();
				Long id = row.getLong("id");
				String ordertype = row.getString("ordertype");
				// Orders whose type equals the purchased-part attribute value skip the component
				// check.
				if(MaterialAttrEnum.PURCHASEDPART.getValue().equals(ordertype)) {
					// 采购不需要校验组件
					continue;
				}
				Long materialplanid = row.getLong("materialplanid");
				String materialNumber = row.getString("entryentity.entrymaterial.number");
				// A missing or zero materialplanid is the no-match case left by the left join.
				if(StringUtils.isBlank(materialplanid) || materialplanid == 0L) {
					String msg = String.format(ResManager.loadKDString("计划订单%1$s：组件物料编码：%2$s未查询到生产信息。", "PlanOrderList_31", "mpscmm-msplan-formplugin", new Object[0]), 
							idBillnoMap.get(id), materialNumber);
					errmsg.add(msg);
					errStr.append(msg).append("\r\n");
				}
			}
			dataset.close();
		}
		// One error shows as a notification, several as a message box with one line each; either
		// way false tells the caller to cancel.
		if (errmsg.size() == 1) {
			this.getView().showErrorNotification(errmsg.get(0));
			return false;
		} else if (errmsg.size() >= 1) {
			this.getView().showMessage(ResManager.loadKDString("投放失败", "PlanOrderList_4", "mpscmm-msplan-formplugin", new Object[0]), errStr.toString(), MessageTypes.Default);
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see kd.bos.list.plugin.AbstractListPlugin#confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent)
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only a Yes answer acts; the callback id names the pre-check that raised the confirm.
		if (ALLDROPSTATUSSELECT.equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// 直接投放
			allDropData();
		} else if (DROPSTATUSSELECT.equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// 分批投放
			String idsStr = getPageCache().get(ALLDROPSELECT);
			List<Long> ids = (List<Long>) SerializationUtils.fromJsonString(idsStr, List.class);
			Map<Long,String> idBillnoMap = new HashMap<>( ids.size());
			List<String> errormsg = new ArrayList<>();
			String orderType = getOrderType(idBillnoMap, ids, errormsg, true);
			// Any error stops here: one shows as a tip, more as the operation result form with the
			// error count as the total.
			if (errormsg.size() > 0) {
				if (errormsg.size() == 1) {
					this.getView().showTipNotification(errormsg.get(0));
				} else if (errormsg.size() > 1) {
					showOperationResultMulti(errormsg.size(), errormsg,
							ResManager.loadKDString("分批投放", "PlanOrderList_5", "mpscmm-msplan-formplugin", new Object[0]));
				}
				return;
			}
			
			// 只打开投放界面 
			String jsonStr = SerializationUtils.toJsonString(idBillnoMap);
			// proorpurorg comes from beforeDrop and msg from the getOrderType call just made.
			String org = getPageCache().get("proorpurorg");
			String msg = getPageCache().get("msg");
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("drop", jsonStr);
			customParams.put("ordertype", orderType);
			customParams.put("proorpurorg", org);
			customParams.put("msg", msg);
			customParams.put("entitynumber", this.getEntityNumber());
			this.showView(MRP_PLANORDERDROP, customParams, DROP, ShowType.MainNewTabPage, null);
		} else if (BATCHUPDFIELD.equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// 批量修改字段
			batchUpdFieldData();
		}
	}

	/**
	 * 批量修改字段数据.
	 */
	private void batchUpdFieldData() {
		Map<String, Object> customParams = new HashMap<>();
		String jsonStr = getPageCache().get(BATCHUPDFIELD);
		// With nothing cached by beforeBatchUpdField no panel opens.
		if(StringUtils.isBlank(jsonStr)) {
			return;
		}
		
		Map<Long,String> idbillnoMap = (Map<Long,String>) SerializationUtils.fromJsonString(jsonStr, Map.class);
		// The panel receives the id-to-billno map of draft rows, and closes back with action id
		// batchupdfield.
		customParams.put(BATCHUPDFIELD, idbillnoMap);
		customParams.put("entitynumber", this.getEntityNumber());
		this.showView(MSPLAN_BATCHUPDFIELD, customParams, BATCHUPDFIELD, ShowType.Modal, null);
	}

	/**
	 * 当选择分批投放时.
	 *
	 * @param e the e
	 */
	private void beforeDrop(BeforeDoOperationEventArgs e) {
		ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
		// With nothing selected the operation is cancelled and a tip is shown instead.
		if(listSelectedRows == null || listSelectedRows.isEmpty()) {
			e.cancel = true;
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "PlanOrderList_0", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		List<String> errormsg = new ArrayList<>();
		List<String> errmsg = new ArrayList<>();
		StringBuilder errStr = new StringBuilder();
		// ids keeps the audited keys in selection order for the confirm path. idBillnoMap holds
		// the accepted rows and goes to both checkData and getOrderType.
		List<Long> ids = new ArrayList<>(listSelectedRows.size());
		final Set<Long> orgs = Sets.newHashSetWithExpectedSize(listSelectedRows.size());
		Long org = 0L;
		Map<Long,String> idBillnoMap = new HashMap<>( listSelectedRows.size());
		for (ListSelectedRow listSelectedRow : listSelectedRows) {
			String billNo = listSelectedRow.getBillNo();
			String billStatus = listSelectedRow.getBillStatus();
			if (!billStatus.equals(BillStatus.C.name())) {
				e.cancel = true;
				String msg = String.format(ResManager.loadKDString("%s：单据状态要为已审核状态，才允许分批投放。", "PlanOrderList_25", "mpscmm-msplan-formplugin", new Object[0]), billNo);
				errmsg.add(msg);
				errStr.append(msg).append("\r\n");
			} else {
				org = listSelectedRow.getMainOrgId();
				orgs.add(org);
				final Object id = listSelectedRow.getPrimaryKeyValue();
				ids.add(Long.valueOf(id.toString()));
				idBillnoMap.put(Long.valueOf(id.toString()), billNo);
			}
		}
		// Accepted rows must all share one supply org; rows rejected by status are not counted
		// here.
		if(orgs != null && orgs.size() > 1) {
			e.cancel = true;
			this.getView().showErrorNotification(ResManager.loadKDString("请选择供应组织相同的数据。", "PlanOrderList_23", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		final boolean isPass = checkData(idBillnoMap, orgs);
		if (!isPass){
			e.cancel = true;
			return;
		}
		
		// These entries are written before any confirm so that confirmCallBack can read the ids
		// and org after the user answers.
		String idsStr = SerializationUtils.toJsonString(ids);
		getPageCache().put(ALLDROPSELECT, idsStr);
		getPageCache().put("proorpurorg", org.toString());
		if (errmsg.size() == listSelectedRows.size() && errmsg.size() <= 1) {
			this.getView().showErrorNotification(errmsg.get(0));
			return;
		} else if (errmsg.size() == listSelectedRows.size() && errmsg.size() >= 1) {
			this.getView().showMessage(ResManager.loadKDString("分批投放失败", "PlanOrderList_7", "mpscmm-msplan-formplugin", new Object[0]), errStr.toString(), MessageTypes.Default);
			return;
		} else if (errmsg.size() != listSelectedRows.size() && errmsg.size() >= 1) {
			this.getView().showConfirm(String.format(ResManager.loadKDString("存在%s条状态不为已审核的数据，不允许投放，是否继续投放其他数据?", "PlanOrderList_3",
					"mpscmm-msplan-formplugin", new Object[0]), errmsg.size()),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(DROPSTATUSSELECT, this));
			return;
		}
		// 按行号对选中行排序
		listSelectedRows.sort((o1, o2) -> {
			int row1 = o1.getRowKey();
			int row2 = o2.getRowKey();
			return row1 - row2;
		});
		
		// 判断单据分批投放
		String orderType = getOrderType(idBillnoMap, ids, errormsg, true);
		if (errormsg.size() > 0) {
			e.cancel = true;
			if (errormsg.size() == 1) {
				this.getView().showTipNotification(errormsg.get(0));
			} else if (errormsg.size() > 1) {
				showOperationResultMulti(errormsg.size(), errormsg,
						ResManager.loadKDString("分批投放", "PlanOrderList_5", "mpscmm-msplan-formplugin", new Object[0]));
			}
			return;
		}
		// 只打开投放界面 
		logger.info(String.format("计划订单投放:数据量:%s,开始时间%s",
				idBillnoMap.size(),
				System.currentTimeMillis()));
		String jsonStr = SerializationUtils.toJsonString(idBillnoMap);
		logger.info(String.format("计划订单投放:第一次序列化时间%s",
				System.currentTimeMillis()));
		// These two entries, with msg and proorpurorg, are what afterDoOperation reads when the
		// drop operation succeeds.
		getPageCache().put("ordertype", orderType);
		getPageCache().put(DROP, jsonStr);
	}

	/**
	 * Gets the order type.
	 *
	 * @param idBillnoMap the id billno map
	 * @param ids the ids
	 * @param errors the errors
	 * @param ischeck the is check
	 * @return the order type
	 */
	private String getOrderType(Map<Long,String> idBillnoMap, List<Long> ids, List<String> errors, boolean ischeck) {
		String msg = "";
		String orderType = "";
		String billno = "";
		QFilter qFilter = new QFilter("id", "in", ids);
		String selectField = "id,billno,ordertype,material,billstatus,org,proorpurorg,startdate,enddate,orderqty,dropqty,endproqty,unit,qty,dropstatus";
		// Rows are read again from the list entity, so status and drop status come from the
		// database and not from the list display.
		DynamicObjectCollection datas = QueryServiceHelper.query(this.getEntityNumber(), selectField, new QFilter[]{qFilter});
		if (datas != null && datas.size() > 0) {
			// The first row's type is the reference. With ischeck true, the first row of a
			// different type adds one error and returns at once, before any row is added to
			// idBillnoMap. For example, types P, P, M stop at the third row.
			orderType = datas.get(0).getString("ordertype");
			for (DynamicObject data : datas) {
				String type = data.getString("ordertype");
				if (!StringUtils.equalsIgnoreCase(type, orderType) && ischeck) {
					errors.add(ResManager.loadKDString("只能同时投放订单类型相同的计划订单。", "PlanOrderList_8", "mpscmm-msplan-formplugin", new Object[0]));
					return orderType;
				}
			}
			// 收集已审核且不在投放中的单据
			for (DynamicObject data : datas) {
				// Rows that are not audited are skipped. An audited row already at drop status B
				// gives a per-bill error, and every other audited row goes into idBillnoMap.
				String billstatus = data.getString("billstatus");
				if (!BillStatus.C.name().equals(billstatus)) {
					continue;
				}
				billno = data.getString("billno");
				String dropstatus = data.getString("dropstatus");
				if ("B".equals(dropstatus)) {
					errors.add(String.format(
							ResManager.loadKDString("%s：投放中的数据目前正在投放，请稍后再投放。", "PlanOrderList_9", "mpscmm-msplan-formplugin", new Object[0]),
							billno));
				} else {
					idBillnoMap.put(data.getLong("id"), billno);
				}
			}
			// The drop panel later receives this value through the msg cache key.
			getPageCache().put("msg", msg);

			return orderType;
		} else {
			// No matching rows returns an empty type and leaves idBillnoMap and errors untouched.
			return orderType;
		}

	}

	/**
	 * 当选择拆单时.
	 *
	 * @param e the e
	 */
	private void beforeSplit(BeforeDoOperationEventArgs e) {
		ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
		if(listSelectedRows == null || listSelectedRows.isEmpty()) {
			e.cancel = true;
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "PlanOrderList_10", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		// Split works on exactly one row at a time.
		if(listSelectedRows.size() > 1) {
			e.cancel = true;
			this.getView().showTipNotification(ResManager.loadKDString("仅支持单条数据拆单。", "PlanOrderList_11", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		ListSelectedRow row = listSelectedRows.get(0);
		// 数据存在的话再进行下一步
		DynamicObject planOrder = QueryServiceHelper.queryOne(this.getEntityNumber(), "billstatus,proorpurorg", new QFilter[] {new QFilter("id", "=", row.getPrimaryKeyValue())});
		if(planOrder == null) {
			e.cancel = true;
			this.getView().showTipNotification(ResManager.loadKDString("数据不存在。", "PlanOrderList_32", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		String billStatus = planOrder.getString("billstatus");
		// Statuses A and B pass, compared case-insensitively. Only then is the key cached for the
		// split branch of afterDoOperation.
		if (!(StringUtils.equalsIgnoreCase(BillStatus.A.name(), billStatus) || StringUtils.equalsIgnoreCase("B", billStatus))) {
			e.cancel = true;
			this.getView().showTipNotification(ResManager.loadKDString("单据状态为暂存或已提交才允许拆分。", "PlanOrderList_12", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		} else {
			getPageCache().put(SPLIT, row.getPrimaryKeyValue().toString());
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// The drop, split and jindu (batch drop) panels share one refresh: the selection is taken
		// before refresh, put back afterwards, and the list view is activated again for this page.
		String key = event.getActionId();
		if (StringUtils.equalsIgnoreCase(DROP, key)
				|| StringUtils.equalsIgnoreCase(SPLIT, key)
				|| StringUtils.equalsIgnoreCase("jindu", key)) {
			// 记录单据选中状态
			final ListSelectedRowCollection selectedRows = this.getSelectedRows();
			this.getView().invokeOperation("refresh");
			final BillList list = this.getView().getControl("billlistap");
			list.putSelectedRows(selectedRows);
			list.activeView(this.getView().getPageId());
		} else if (StringUtils.equalsIgnoreCase(BATCHUPDFIELD, key)) {
			//批量修改字段 点击确定之后
			if (event.getReturnData() != null && "success".equals(event.getReturnData())) {
				getView().showSuccessNotification(ResManager.loadKDString("批量修改成功。", "PlanOrderList_33", "mpscmm-msplan-formplugin", new Object[0]));
			}
			// 记录单据选中状态
			final ListSelectedRowCollection selectedRows = this.getSelectedRows();
			this.getView().invokeOperation("refresh");
			final BillList list = this.getView().getControl("billlistap");
			list.putSelectedRows(selectedRows);
			list.activeView(this.getView().getPageId());
		} else if (StringUtils.equalsIgnoreCase(COMPENSATE, key)) {
			// The correction panel returns a map from plan-order id to an array whose first
			// element is the downstream bill type and second the downstream bill id. Each entry is
			// repaired in turn, and messages are collected rather than stopping.
			Object obj = event.getReturnData();
			if (obj != null) {
				Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
				Iterator iter = returnData.entrySet().iterator();
				List<String> errorinfos = new ArrayList<>();
				while (iter.hasNext()) {
					Map.Entry<String, Object> dealObj = (Map.Entry<String, Object>) iter.next();
					String planOrderId = dealObj.getKey();
					String[] value = (String[]) dealObj.getValue();
					String billtype = value[0];
					
					repairData(billtype, planOrderId, value[1], errorinfos);
				}
				// One error shows as a notification, several as the result form counted against
				// all returned entries, none as a success message. The list refreshes in every
				// case where data came back.
				if (errorinfos.size() == 1) {
					this.getView().showErrorNotification(errorinfos.get(0));
				} else if (errorinfos.size() > 1) {
					showOperationResultMulti(returnData.size(), errorinfos,
							ResManager.loadKDString("异常投放校正", "PlanOrderList_13", "mpscmm-msplan-formplugin", new Object[0]));
				} else if (errorinfos.size() == 0) {
					this.getView().showSuccessNotification(ResManager.loadKDString("修复成功。", "PlanOrderList_14", "mpscmm-msplan-formplugin", new Object[0]));
				}
				this.getView().invokeOperation("refresh");
			}
		}
	}
	
	/**
	 * @param count
	 * @param errorinfos
	 * @param operateName
	 */
	public void showOperationResultMulti(int count, List<String> errorinfos, String operateName) {
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("bos_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", operateName);
		HashMap<Object, Object> pkNumbers = new HashMap<Object, Object>();
		pkNumbers.put(0, 0);
		parameters.setCustomParam("pkNumbers", pkNumbers);
		// Example: count 8 with 6 errors gives a title of 8 bills, 2 succeeded and 6 failed. The
		// form lists the first 5 errors, and hasMore is true.
		int successCount = count - errorinfos.size();
		final String title = String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张。", "PlanOrderList_26", "mpscmm-msplan-formplugin", new Object[0]), 
				count,StringUtils.isBlank(operateName) ? "" : operateName,successCount,errorinfos.size());
		parameters.setCustomParam("title", title);
		List<String> list = new ArrayList<>();
		int len = errorinfos.size();
		for (int i = 0; i < 5 && i < len; i++) {
			list.add(errorinfos.get(i));
		}
		parameters.setCustomParam("hasMore", errorinfos.size() > 5);
		parameters.setCustomParam("errorMsg", list);
		this.getView().showForm(parameters);
	}

	/**
	 * 校正数据.
	 *
	 * @param billtype the billtype
	 * @param leftkey the leftkey
	 * @param rightkey the rightkey
	 */
	private void repairData(String billtype, String leftkey, String rightkey, List<String> errorinfos) {
		DynamicObject obj = null;
		QFilter filter = null;
		
		try {
			// A blank rightkey means no downstream bill was chosen, so obj stays null and the
			// repair only uses the traced bills.
			if (StringUtils.isNotBlank(rightkey)) {
				filter = new QFilter("id", "=", Long.valueOf(rightkey));
				// The downstream bill is loaded by its id, with the returned bill type as entity.
				obj = BusinessDataServiceHelper.loadSingle(rightkey, billtype);
			}
			filter = new QFilter("id", "=", Long.valueOf(leftkey));
			// The plan order is loaded from the list entity with the quantity and status fields
			// the repair reads.
			DynamicObject data = BusinessDataServiceHelper.loadSingle(getEntityNumber(),
					"qty,dropqty,billstatus,dropstatus,schedule,orderqty",
					new QFilter[] {filter});
			checkDataQtyAndAepair(data, obj, errorinfos, leftkey);
		} catch (Exception ex) {
			// A failure for this entry is logged and shown as an error dialog, and the caller goes
			// on with the remaining entries.
			logger.error("异常投放校正失败", ex);
			this.getView().showErrMessage(ResManager.loadKDString("异常投放校正失败。", "PlanOrderList_16", "mpscmm-msplan-formplugin", new Object[0]), ex.getMessage());
		}
	}

	/**
	 * 判断数据是否是最新数据.
	 * 
	 * 根据下游需求订单（采购申请单，生产订单）的数量重新计算计划订单的投放数量及投放状态。
	 * @param data the data
	 * @param obj the obj
	 * @param errorinfos the errorinfos
	 * @param leftkey the leftkey
	 */
	private void checkDataQtyAndAepair(DynamicObject data, DynamicObject obj, List<String> errorinfos, String leftkey) {
		// 查询下游单据
		StringBuilder sBuilder = new StringBuilder();
		List<SqlParameter> params = new ArrayList<>();
		ConvertDataService reader = new ConvertDataService();
		// The plan order's BOTP table id is the source table id in the tracker query below.
		TableDefine mainTableDefine = reader.loadTableDefine(this.getEntityNumber(), this.getEntityNumber());
		Long myMainTableId = mainTableDefine.getTableId();
		BigDecimal orderQty = data.getBigDecimal("orderqty");
		BigDecimal dropQty = data.getBigDecimal("dropqty");
		BigDecimal qtySubmit = new BigDecimal(0);
		BigDecimal qtyAudit = new BigDecimal(0);
		String orderbillstatus = null;
		// T_BOTP_BillTracker links source bills to target bills; this query lists every downstream
		// bill id and its table id for this plan order.
		sBuilder.append("SELECT FTBillId,FTTableId ");
		sBuilder.append(" FROM T_BOTP_BillTracker ");
		sBuilder.append(" WHERE FSTableId = ? ");
		params.add(new SqlParameter(":FSTableId", java.sql.Types.BIGINT, myMainTableId));
		sBuilder.append(" AND FSBillId = ? ");
		params.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, data.getPkValue()));
		ResultSetHandler<Map<Long, List<Long>>> action = new ResultSetHandler<Map<Long, List<Long>>>() {
			@Override
			public Map<Long, List<Long>> handle(ResultSet rs) throws Exception {
				// Groups target bill ids by target table id, for example rows (11,T1), (12,T1),
				// (21,T2) become {T1:[11,12], T2:[21]}. The value of rs.getRow() only sizes the
				// map.
				Map<Long, List<Long>> idsMap = new HashMap<>(rs.getRow());
				Long tBillId;
				Long tTableId;
				while (rs.next()) {
					tBillId = rs.getLong(1);
					tTableId = rs.getLong(2);
					List<Long> tBillIds = idsMap.get(tTableId);
					if (tBillIds == null) {
						tBillIds = new ArrayList<>();
					}
					tBillIds.add(tBillId);
					idsMap.put(tTableId, tBillIds);
				}

				return idsMap;
			}
		};
		Map<Long, List<Long>> orderIdsMap = DB.query(DBRoute.basedata, sBuilder.toString(),
				params.toArray(new SqlParameter[params.size()]), action);
		if (orderIdsMap != null && orderIdsMap.size() > 0) {
			String billtype = null;
			List<Long> ids = new ArrayList<>(orderIdsMap.size());
			for (Map.Entry<Long, List<Long>> entry : orderIdsMap.entrySet()) {
				// Each target table is resolved to its entity number so its bills load with full
				// metadata for getDownOrderQty.
				billtype = reader.loadTableDefine(entry.getKey()).getEntityNumber();
				ids = entry.getValue();

				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billtype);
				DynamicObject[] orders = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), dataEntityType);
				for (DynamicObject order : orders) {
					// Quantities of every traced downstream bill except the one chosen in the
					// panel are summed into qtySubmit, using the status B rule of getDownOrderQty.
					if (obj == null || !order.getPkValue().equals(obj.getPkValue())) {
						qtySubmit = this.getDownOrderQty(order, billtype, qtySubmit, BillStatus.B.name(), data.getPkValue());
					}
				}
			}

			if (obj != null) {
				// 下游单据为暂存状态时直接删除
				final OperateOption option = OperateOption.create();
				option.setVariableValue("ignorewarn", String.valueOf(true));
				option.setVariableValue("ignoreinteraction", String.valueOf(true));
				option.setVariableValue("strictvalidation", String.valueOf(true));
				OperationResult result = null;
				String billno = obj.getString("billno");
				String entityName = obj.getDynamicObjectType().getDisplayName().getLocaleValue();
				orderbillstatus = obj.getString("billstatus");
				if (BillStatus.A.name().equals(orderbillstatus)) {
					result = OperationServiceHelper.executeOperate("delete", obj.getDynamicObjectType().getName(), new DynamicObject[] { obj },
							option);
					boolean issuccess = isFailInfo(result,
							ResManager.loadKDString("删除", "PlanOrderList_18", "mpscmm-msplan-formplugin", new Object[0]),
							errorinfos, billno, entityName);
					if (!issuccess) {
						return;
					}
				}
			}
		}
		// Chooses which quantity becomes the new drop quantity, B by default. qtyAudit is still
		// zero here, so the second test holds when dropQty is zero and qtySubmit is not. The last
		// two tests add the chosen bill's own quantity to the running sum and compare the total
		// with dropQty.
		String writeBackStatus = BillStatus.B.name();
		if (qtySubmit.compareTo(dropQty) == 0) {
			writeBackStatus = BillStatus.B.name();
		} else if (qtyAudit.compareTo(dropQty) == 0) {
			writeBackStatus = BillStatus.C.name();
		} else if (obj != null
				&& dropQty.compareTo(
						this.getDownOrderQty(obj, obj.getDynamicObjectType().getName(), qtySubmit, BillStatus.B.name(), data.getPkValue())) >= 0) {
			writeBackStatus = BillStatus.B.name();
		} else if (obj != null
				&& dropQty.compareTo(
						this.getDownOrderQty(obj, obj.getDynamicObjectType().getName(), qtyAudit, BillStatus.C.name(), data.getPkValue())) >= 0) {
			writeBackStatus = BillStatus.C.name();
		}
		BigDecimal qty = new BigDecimal(0);
		// For B, the chosen bill's submitted quantity is added unless it was a draft, which was
		// deleted above. For C, an audited chosen bill's audited quantity is added to qtySubmit.
		if (BillStatus.B.name().equals(writeBackStatus)) {
			// 下游单据已提交情况
			if (obj != null && StringUtils.isNotBlank(orderbillstatus) && !BillStatus.A.name().equals(orderbillstatus)) {
				qtySubmit = this.getDownOrderQty(obj, obj.getDynamicObjectType().getName(), qtySubmit, BillStatus.B.name(), data.getPkValue());
			}
			qty = qtySubmit;
			
		} else if (BillStatus.C.name().equals(writeBackStatus)) {
			// 下游单据已审核情况
			if (obj != null && StringUtils.isNotBlank(orderbillstatus) && BillStatus.C.name().equals(orderbillstatus)) {
				qtyAudit = this.getDownOrderQty(obj, obj.getDynamicObjectType().getName(), qtySubmit, BillStatus.C.name(), data.getPkValue());
			}
			qty = qtyAudit;
		}
		// Example with orderQty 100: qty 40 gives drop status C and bill status C; qty 120 gives
		// drop status B; qty 100 with dropQty at most 100 sets bill status D and drop status D;
		// qty 0 keeps drop status A.
		String dropstatus = PlanOrderConst.DropStatusEnum.A.name();
		String billStatus = BillStatus.C.name();
		if (qty.compareTo(BigDecimal.ZERO) > 0 && orderQty.compareTo(qty) > 0) {
			dropstatus = PlanOrderConst.DropStatusEnum.C.name();
		} else if (orderQty.compareTo(qty) < 0) {
			dropstatus = PlanOrderConst.DropStatusEnum.B.name();
		} else if (orderQty.compareTo(qty) == 0 && orderQty.compareTo(dropQty) <= 0) {
			billStatus = "D";
			dropstatus = PlanOrderConst.DropStatusEnum.D.name();
		}
		
		// The recomputed qty becomes the plan order's dropqty, while its qty field is set to zero.
		this.updatePlanOrderData(leftkey, BigDecimal.ZERO, qty, dropstatus, billStatus);
	}
	
	/**
	 * Gets the down order qty.
	 *
	 * @param order the order， 表示下游单据
	 * @param name the name， 下游单据实体编码
	 * @param qty the qty
	 * @param billStatus BillStatus.B： 校验单据是否已提交。BillStatus.C： 校验数据是否已审核
	 * @param srcId 上游单据id
	 * @return the down order qty， 表示查询到的下游单据数量
	 */
	public BigDecimal getDownOrderQty(DynamicObject order, String name, BigDecimal qty, String billStatus, Object srcId) {
		// Purchase requisitions match entries whose srcbillid equals srcId and add their applyqty.
		if("pm_purapplybill".equals(name)) {
			DynamicObjectCollection collections = order.getDynamicObjectCollection("billentry");
			for(DynamicObject entry : collections) {
				String orderStatus = order.getString("billstatus");
				Long srcBillId = entry.getLong("srcbillid");
				if(!srcId.toString().equals(srcBillId.toString())) {
					continue;
				}
				// When counting audited (C) quantity, entries of bills in status A or B are
				// skipped; when counting submitted (B) quantity, only draft bills are skipped.
				// Example: qty 10 and a submitted bill with matching entries of 5 and 7, counted
				// for B, returns 22.
				if (((BillStatus.B.name().equals(orderStatus) || BillStatus.A.name().equals(orderStatus)) && BillStatus.C.name().equals(billStatus))
						|| (BillStatus.A.name().equals(orderStatus) && BillStatus.B.name().equals(billStatus))) {
					continue;
				}
				qty = qty.add(entry.getBigDecimal("applyqty"));
			}
		} else if("pom_mftorder".equals(name) || "om_mftorder".equals(name)) {
			// Both manufacturing-order entities compare sourceentryseq as a string with srcId and
			// add the entry's qty, with the same status rule.
			DynamicObjectCollection collections = order.getDynamicObjectCollection("treeentryentity");
			for(DynamicObject entry : collections) {
				String orderStatus = order.getString("billstatus");
				String srcBillId = entry.getString("sourceentryseq");
				if(!srcId.toString().equals(srcBillId)) {
					continue;
				}
				if (((BillStatus.B.name().equals(orderStatus) || BillStatus.A.name().equals(orderStatus)) && BillStatus.C.name().equals(billStatus)) 
						|| (BillStatus.A.name().equals(orderStatus) && BillStatus.B.name().equals(billStatus))) {
					continue;
				}
				qty = qty.add(entry.getBigDecimal("qty"));
			}
		}
		// Any other entity name returns qty unchanged.
		return qty;
	}

	/**
	 * 原始单据修改.
	 * 
	 * @param leftkey the leftkey
	 * @param qty the qty
	 * @param dropqty the dropqty
	 * @param dropstatus the dropstatus
	 * @param billstatus the billstatus
	 */
	private void updatePlanOrderData(String leftkey, BigDecimal qty, BigDecimal dropqty, String dropstatus,
			String billstatus) {
		// Loads by plan-order id and updates every loaded row, then saves them together.
		QFilter filter = new QFilter("id", "=", Long.valueOf(leftkey));
		DynamicObject[] datas = BusinessDataServiceHelper.load(this.getEntityNumber(),
				"qty,dropqty,billstatus,dropstatus,schedule,surplusdropqty,orderqty", new QFilter[] {filter});
		for (DynamicObject data : datas) {
			data.set("qty", qty);
			data.set("dropqty", dropqty);
			// 当修复投放的时候，投放数量发生了变化，所以剩余投放数量也需要做相应的修改
			data.set("surplusdropqty", data.getBigDecimal("orderqty").subtract(dropqty));
			data.set("dropstatus", dropstatus);
			data.set("billstatus", billstatus);
			data.set("schedule", "");
		}
		SaveServiceHelper.save(datas);
		
		// Clears the cached drop status for this plan order so later reads get the saved values.
		final String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
		PlanOrderCacheMrg.clearCache(type, leftkey);
	}

	/**
	 * 判断操作是否成功.
	 *
	 * @param result
	 *            the result
	 * @param action
	 *            the action
	 * @param errorinfos
	 *            the errorinfos
	 * @param billno
	 *            the billno
	 * @param entityName
	 *            the entity name
	 * @return true, if success
	 */
	public boolean isFailInfo(OperationResult result, String action, List<String> errorinfos, String billno,
			String entityName) {
		// On failure builds one message with the downstream entity, bill number and action, then
		// every error or validation message, and adds it to errorinfos. The return value is the
		// operation's success flag.
		if (!result.isSuccess()) {

			StringBuilder error = new StringBuilder();
			error.append(ResManager.loadKDString("下游", "PlanOrderList_19", "mpscmm-msplan-formplugin", new Object[0])).append(entityName).append(ResManager.loadKDString("单据编号为：", "PlanOrderList_20", "mpscmm-msplan-formplugin", new Object[0])).append(billno)
					.append(action).append(ResManager.loadKDString("失败：", "PlanOrderList_21", "mpscmm-msplan-formplugin", new Object[0]));
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				error.append(info.getMessage());
			}
			error.append(ResManager.loadKDString("修复失败,请自行删除下游单据。", "PlanOrderList_22", "mpscmm-msplan-formplugin", new Object[0]));
			errorinfos.add(error.toString());
		}
		return result.isSuccess();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 菜单参数指定订单类型时按订单类型过滤
		String orderType = PlanOrderHelper.getMenuParams(this.getView(), "orderType");
		// An empty or missing orderType leaves the list unfiltered by type.
		if (!StringUtils.isEmpty(orderType)) {
			e.addCustomQFilter(new QFilter("ordertype", "=", orderType));
		}
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// The menu's orderType is passed to any bill opened from the list, even when it is null.
		String orderType = PlanOrderHelper.getMenuParams(this.getView(), "orderType");
		e.getParameter().getCustomParams().put("orderType", orderType);
	}
}
