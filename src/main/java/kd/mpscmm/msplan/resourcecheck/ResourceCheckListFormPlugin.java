/*
 * Drives the list of resource check configurations: it validates selected rows, asks for
 * confirmation, and then runs checks or sets and clears the default flag. Before an operation
 * runs, `beforeDoOperation` checks the selected configurations and cancels the operation behind a
 * Yes/No box. On Yes, `confirmCallBack` re-invokes the same operation key with an `afterconfirm`
 * option, so the second pass skips validation and reaches `afterDoOperation`. A selection check
 * instead opens the business entity's list, and `closedCallBack` builds result data from the rows
 * picked there before calling the inherited `createJob`. A hyperlink on the last-result column
 * opens the stored result bill, and `setFilter` limits the list by app ID.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckDataValidService;
import kd.mpscmm.msplan.resourcecheck.consts.ResourceCheckConsts;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查配置 - 列表插件 
 */
public class ResourceCheckListFormPlugin extends ResourceCheckExecBaseFormPlugin {

	private static final Log logger = LogFactory.getLog(ResourceCheckListFormPlugin.class);

	/**
	 * The operation keys are compared with `getOperateKey()` and reused as confirm callback IDs
	 * and close-callback action IDs; `OP_EXECCHECK_SEL + "_f7"` is the action ID of the
	 * business-list picker.
	 */
	private static final String OP_EXECCHECK_SEL = "execcheck_select";

	private static final String OP_EXECCHECK = "execcheck";
	
	private static final String OP_PARAMSET = "paramset";
	
	private static final String OP_SETDEFAULTVALUE = "setdefaultvale";
	
	private static final String OP_UNSETDEFAULTVALUE = "unsetdefaultvale";
	
	private static final String OP_OPTEST = "optest";
	
  
	/**
	 * Comma-separated field list for the query in `beforeDoOperation`; each field read from the
	 * result rows, `mainentity` included, must be listed here or reading it from the row fails.
	 */
	public String getSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("number");
		sb.append(",").append("enable");
		sb.append(",").append("status");
		sb.append(",").append("idsetfieldtag");
		sb.append(",").append("resultentitynumber");
		sb.append(",").append("isdefault");
		// 扩展
		sb.append(",").append("mainentity");
		return sb.toString();
	}

	
	/**
	 * Gatekeeper for the check, selection-check and default-flag operations; it also runs the test
	 * validation, and for Save/Submit it passes the list's app ID to the operation.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		if (OP_EXECCHECK.equals(operateKey) || OP_EXECCHECK_SEL.equals(operateKey) 
				|| OP_SETDEFAULTVALUE.equals(operateKey) || OP_UNSETDEFAULTVALUE.equals(operateKey)) {
			// 判断是否是确认后继续执行的标识
			RefObject<String> afterConfirm = new RefObject<String>();
			// The second pass, invoked from `confirmCallBack` after Yes, carries `afterconfirm`,
			// so it returns at once and lets the operation run.
			if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
				return;
			}
			
			// 是否是设置初始默认数据的操作
			boolean isSetDefValue = OP_SETDEFAULTVALUE.equals(operateKey);
			boolean isUnSetDefValue = OP_UNSETDEFAULTVALUE.equals(operateKey);
			// 判断是否是选单检查
			boolean isSelectExec = OP_EXECCHECK_SEL.equals(operateKey);
			
			Object[] entryPrimaryKeyValues = getSelectIdValues();
			QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
			String selectProperties = getSelectProperties();
			//校验状态、开启状态
			DynamicObjectCollection coll = QueryServiceHelper.query("msplan_resourcecheck",
					selectProperties, new QFilter[] { qFilter });
			StringBuilder checkMsg = new StringBuilder();
			//判断是不是都是同一个检查范围
			Set<String> mainEntityNumberSet = new HashSet<String>(16);
			Set<String> selectRepeatSet = new HashSet<String>(16);
			// These are overwritten on each row, so after the loop they hold the last row's
			// values; a selection check only uses them once `selectRepeatSet` proves every row
			// shares the same pair.
			String mainEntityNumber = "";
			String idSetTag = "";
			for(DynamicObject dy : coll){
				String number = dy.getString("number");
				String enable = dy.getString("enable");
				String status= dy.getString("status");
				boolean isDef = dy.getBoolean("isdefault");
				mainEntityNumber = dy.getString("mainentity");
				idSetTag = dy.getString("idsetfieldtag");
				// Every operation except unset requires `enable` "1" and `status` "C"; for
				// example, a row with enable "0" and status "C" adds a message but the loop keeps
				// going.
				if(!isUnSetDefValue && (!"1".equals(enable) || !"C".equals(status))){
					checkMsg.append(String.format(ResManager.loadKDString("编码为“%1$s”的资源检查配置不处于审核可用状态。", "ResourceCheckListFormPlugin_01", "mpscmm-msplan-formplugin"), number));
				}
				//设置默认数据后，不允许再设置
				if(isSetDefValue){
					if(isDef){
						checkMsg.append(String.format(ResManager.loadKDString("编码为“%1$s”的资源检查配置已勾选“业务单据列表进行资源检查”，不允许重复设置。", "ResourceCheckListFormPlugin_05", "mpscmm-msplan-formplugin"), number));
						break;
					}else if(!mainEntityNumberSet.add(mainEntityNumber)){
						checkMsg.append(String.format(ResManager.loadKDString("检查范围“%1$s”只允许选择一个配置设置为检查项点。", "ResourceCheckListFormPlugin_06", "mpscmm-msplan-formplugin"),
								mainEntityNumber));
						break;
					}
				}
				//取消默认数据设置后，不允许再取消设置
				if(isUnSetDefValue && !isDef){
					checkMsg.append(String.format(ResManager.loadKDString("编码为“%1$s”的资源检查配置未勾选“业务单据列表进行资源检查”，不允许取消设置。", "ResourceCheckListFormPlugin_09", "mpscmm-msplan-formplugin"), number));
					break;
				}
				//选单检查
				if(isSelectExec){
					// Builds a key such as "tag_X" from the return-field tag and the scope, so two
					// rows differing in either produce two entries.
					selectRepeatSet.add(idSetTag+"_"+mainEntityNumber);
				}
			}
			// Every appended message is non-empty, so any collected message cancels the operation
			// and shows all messages at once.
			if(checkMsg.length()>1){
				e.setCancel(true);
				getView().showTipNotification(checkMsg.toString());
				return;
			}
			if(isSelectExec){
				// 选单检查只允许选择同一检查范围及返回字段标识的方案
				if(selectRepeatSet.size()>1){
					e.setCancel(true);
					getView().showTipNotification( ResManager.loadKDString("只允许选择同一“检查范围”及“返回字段标识”的方案进行选单检查。", "ResourceCheckListFormPlugin_11","mpscmm-msplan-formplugin"));
				}else{
					// 打开选单检查页面
					List<Long> allPermissionOrgs = filterOrgPermission(mainEntityNumber);
					if (null == allPermissionOrgs || allPermissionOrgs.isEmpty()) {
						getView().showTipNotification(String.format(ResManager.loadKDString("您没有检查范围“%1$s”的查看业务权限。", "ResourceCheckListFormPlugin_12", "mpscmm-msplan-formplugin"), mainEntityNumber));
						return;
					}
					openBizBillF7(mainEntityNumber, idSetTag, allPermissionOrgs);
				}
				return;
			}
			FormOperate source = (FormOperate)e.getSource();
			if(!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)){
				// Using the operate key as callback ID is what lets `confirmCallBack` re-invoke
				// the same operation.
				ConfirmCallBackListener listener = new ConfirmCallBackListener(operateKey,this);
				String msg =  ResManager.loadKDString("您确定要对选择的数据执行检查吗？", "ResourceCheckListFormPlugin_02", "mpscmm-msplan-formplugin");
				if(isSetDefValue){
					msg =   ResManager.loadKDString("您确定要对选择的数据设置为业务单据列表检查点吗？", "ResourceCheckListFormPlugin_07", "mpscmm-msplan-formplugin");
				}
				if(isUnSetDefValue){
					msg =   ResManager.loadKDString("您确定要对选择的数据取消业务单据列表检查点吗？", "ResourceCheckListFormPlugin_10", "mpscmm-msplan-formplugin");
				}
				getView().showConfirm( msg,MessageBoxOptions.YesNo, listener);
				// The current run is always cancelled here; the real run comes only from the
				// re-invocation after Yes.
				e.setCancel(true);
			}
			return;
		}
		// Loads full configuration objects and validates each one in "submit" mode, collecting one
		// line per failing configuration (number plus message); no failures shows a success toast,
		// otherwise a detail form lists them.
		if(OP_OPTEST.equals(operateKey)){
			Object[] entryPrimaryKeyValues = getSelectIdValues();
			DynamicObject[] dys= BusinessDataServiceHelper.load(entryPrimaryKeyValues, EntityMetadataCache.getDataEntityType("msplan_resourcecheck"));
			StringBuilder msg = new  StringBuilder();
			for(DynamicObject dy:dys){
				ResourceCheckDataValidService services = new ResourceCheckDataValidService();
				Map<String,Object> resultMap =  services.checkData(dy, "submit",true);
				boolean isValid=(Boolean)resultMap.get("result");
				if(!isValid){
					msg.append(dy.getString("number")).append(" ");
					msg.append(resultMap.get("msg").toString());
					msg.append("\r\n");
				}
			}
			if(msg.length()<1){
				getView().showSuccessNotification(ResManager.loadKDString("校验测试成功。", "ResourceCheckListFormPlugin_13", "mpscmm-msplan-formplugin"));
			}else{
				openShowDetialForm(msg.toString());
			}
		}else{
			// Save and Submit receive the app ID of the list's show parameter as the `appId`
			// option variable.
			if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
				operate.getOption().setVariableValue("appId",getView().getFormShowParameter().getAppId());
			}
		}
	}
	
	
	/**
	 * Modal form that receives the accumulated failure text as the custom parameter `msgString`;
	 * its close callback uses the form ID as its action ID.
	 */
	private void openShowDetialForm(String msg) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msplan_rc_detialshow");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setCustomParam("msgString",msg);
		showParameter.setCloseCallBack(new CloseCallBack(this, "msplan_rc_detialshow"));
		getView().showForm(showParameter);
	}
	
	/**
	 * 	过滤当前用户下的所有有查看权限的组织
	 * 
	 * @param keyEntity
	 * @return
	 */
	private List<Long> filterOrgPermission(String keyEntity) {
		// A fixed permission item ID is passed to `getAllPermissionOrgs`; permission caches are
		// cleared first so the lookup reflects current grants.
		String permItemId  = "47150e89000000ac";
		//清除缓存
		PermissionServiceHelper.clearAllCache();
		//获取当前用户的id
		Long userId = RequestContext.get().getCurrUserId();
		//获取当前当前应用
		String appId = ShowFormHelper.getBizAppId(getView().getFormShowParameter());
		// When view permission is missing, an empty list is returned instead of querying orgs, and
		// the caller reports the missing permission.
		boolean hasViewPermission = PermissionServiceHelper.hasViewPermission(userId, appId, keyEntity);
		return hasViewPermission ? PermissionServiceHelper.getAllPermissionOrgs(userId, appId, keyEntity, permItemId)
				: Collections.emptyList();
	}

	/**
	 * 业务单据列表，选单
	 * 
	 * @param bizEntityNumber
	 * @param idSetTag
	 * @param allPermissionOrgs
	 */
	public void openBizBillF7(String bizEntityNumber, String idSetTag, List<Long> allPermissionOrgs) {
		// Opens the business entity's list in lookup mode, full screen, restricted to the
		// permitted org IDs; its close is handled in `closedCallBack` under `execcheck_select_f7`.
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(bizEntityNumber, true);
		listShowParameter.setCloseCallBack(new CloseCallBack(this,OP_EXECCHECK_SEL + "_f7"));
		listShowParameter.setCustomParam("useorgIdFilter", allPermissionOrgs);
		listShowParameter.setShowFilter(true);
		listShowParameter.setShowFullScreen(true);
		listShowParameter.setUseOrgIds(allPermissionOrgs);
		getView().showForm(listShowParameter);
	}
	
	/**
	 * Only Yes re-invokes the operation with `afterconfirm` "true"; any other answer leaves the
	 * earlier cancellation in place, so nothing runs.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (OP_EXECCHECK.equals(callBackId) || OP_SETDEFAULTVALUE.equals(callBackId) || OP_UNSETDEFAULTVALUE.equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			if (MessageBoxResult.Yes.equals(result)) {
				// 确认后重新调用操作，并在再此设置 确认后继续执行的标识
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("afterconfirm", "true");
				getView().invokeOperation(callBackId, operateOption);
			}
		}
	}

	/**
	 * Runs after the operation succeeded; for a check it has `ResourceCheckUtils` fill the
	 * configuration ID set and source map and return a tag ID, which are handed to the inherited
	 * `createJob`.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		if (OP_EXECCHECK.equals(operateKey)) {
			Object[] entryPrimaryKeyValues = getSelectIdValues();
			Set<Long> allResourceCheckIds = new HashSet<Long>(16);
			Map<Long, Set<Long>> srcMap = new HashMap<Long, Set<Long>>(16);
			Long tagId = ResourceCheckUtils.buildResultData(entryPrimaryKeyValues, allResourceCheckIds, srcMap);
			createJob(tagId, allResourceCheckIds, operateKey, srcMap);
		}
		if(OP_PARAMSET.equals(operateKey)) {
			showConfigSetForm();
		}
		// Set and unset share one call whose boolean says which way to write the flag; the list is
		// then refreshed so the changed flag shows.
		if(OP_SETDEFAULTVALUE.equals(operateKey) || OP_UNSETDEFAULTVALUE.equals(operateKey)) {
			ResourceCheckUtils.setDefaultValue(getSelectIdValues(),OP_SETDEFAULTVALUE.equals(operateKey));
			refreshData();
		}
	}

	/**
	 * Reloads the bill list control whose key comes from `getBillListAp()`.
	 */
	private void refreshData() {
		BillList billList = getView().getControl(getBillListAp());
		billList.refresh();
	}

	/**
	 * Opens the single parameter record `KEY_PARAMDEFID` in a 1080×400 modal in edit status.
	 */
	private void showConfigSetForm() {
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("msplan_rc_paramset");
		baseShowParameter.setPkId(ResourceCheckConsts.KEY_PARAMDEFID);
		baseShowParameter.setCustomParam("view", Boolean.TRUE);
		baseShowParameter.setShowTitle(true);
		baseShowParameter.setCaption(ResManager.loadKDString("参数设置", "ResourceCheckListFormPlugin_04", "mpscmm-msplan-formplugin"));
		OperationStatus operationStatus = OperationStatus.EDIT;
		baseShowParameter.setStatus(operationStatus);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("1080px");
		css.setHeight("400px");
		baseShowParameter.getOpenStyle().setInlineStyleCss(css);
		getView().showForm(baseShowParameter);
	}
	
	
	/**
	 * A null return value is ignored for every action. Closes of the check jobs go to
	 * `handleTaskCallBack`, while the picker close turns picked business rows into a new
	 * selection-check job.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		if(OP_EXECCHECK.equals(actionId) || OP_EXECCHECK_SEL.equals(actionId) ){
			handleTaskCallBack(closedCallBackEvent.getReturnData());
		}
		if((OP_EXECCHECK_SEL + "_f7").equals(actionId)){
			ListSelectedRowCollection returnLSRC = (returnData instanceof ListSelectedRowCollection) ? ((ListSelectedRowCollection) returnData) : null;
			if(returnLSRC == null || returnLSRC.isEmpty()){
				return;
			}
			Object[] bizIds = returnLSRC.getPrimaryKeyValues();
			// Primary keys are cast to `Long`, so both the business entity and the configuration
			// list must use long keys or the cast throws.
			Set<Long> bizIdSet = Arrays.stream(bizIds).mapToLong(obj ->(Long) obj).boxed().collect(Collectors.toSet());
			Object[] resourceCheckIds = getSelectIdValues();
			Set<Long> resourceCheckIdSet = Arrays.stream(resourceCheckIds).mapToLong(obj ->(Long) obj).boxed().collect(Collectors.toSet());
			Set<Long> allResourceCheckIds = new HashSet<Long>(16);
			Map<Long, Set<Long>> srcMap = new HashMap<Long, Set<Long>>(16);
			// Uses the overload that takes picked business IDs with the selected configuration
			// IDs; it fills `allResourceCheckIds` and `srcMap` for `createJob`.
			Long tagId = ResourceCheckUtils.buildResultData(bizIdSet, resourceCheckIdSet, allResourceCheckIds, srcMap);
			createJob(tagId, allResourceCheckIds,OP_EXECCHECK_SEL, srcMap);
		}
	}

	/**
	 * Only the `lastcheckresult` column is handled; its default hyperlink action is cancelled and
	 * the stored result bill is opened instead.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		super.billListHyperLinkClick(e);
		if(e==null || e.getFieldName()==null){
			return;
		}
		String fieldName = e.getFieldName();
		if("lastcheckresult".equals(fieldName)){
			e.setCancel(true);
			BillListHyperLinkClickEvent event  = (BillListHyperLinkClickEvent)e.getHyperLinkClickEvent();
			if(event != null){
				// Falls back to the first selected row when the event carries no current row; with
				// no selection either, `get(0)` would throw.
				ListSelectedRow currentRow = event.getCurrentRow() == null ? getSelectedRows().get(0) : event.getCurrentRow();
				Long pkId = (Long) currentRow.getPrimaryKeyValue();
				DynamicObject resourceCheck = getResourceCheck(pkId);
				// A missing configuration row yields ID 0 and an empty entity number, which routes
				// to the "no result data" tip.
				Long resultId = resourceCheck == null ? 0L : resourceCheck.getLong("lastcheckresultid");
				String entityNumber = resourceCheck == null ? "" : resourceCheck.getString("resultentitynumber");
				if(resultId == null || resultId.equals(0L)){
					String msg = ResManager.loadKDString("当前资源检查配置没有对应的检查结果数据，请重新检查后刷新处理。", "ResourceCheckListFormPlugin_08", "mpscmm-msplan-formplugin");
					getView().showTipNotification(msg);
					e.setCancel(true);
					return;
				}
				toResouceCheckResultView(entityNumber, resultId);
			}
		}
	}
	
	
	/**
	 * Reads only the last result ID and the result entity number; `queryOne` gives null when no
	 * row matches.
	 */
	public DynamicObject getResourceCheck(Long id){
		String selectFields = "lastcheckresultid,resultentitynumber";
		QFilter qf = new QFilter("id", "=", id);
		return QueryServiceHelper.queryOne("msplan_resourcecheck", selectFields, new QFilter[] {qf});
	}
	
	/**
	 * Shows the result bill read-only in a new main tab, using the configured result entity as the
	 * form ID.
	 */
	private void toResouceCheckResultView(String entityName, Long resultId){
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(entityName);
		showParameter.setPkId(resultId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		getView().showForm(showParameter);
	}
	
	/**
	 * 非 msplan、msmpmm 应用下，列表只显示当前应用的配置
	 * 
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// `showMode` actually holds the app ID from the show parameter; any app other than msplan
		// or msmpmm only sees rows whose `fieldappid` equals it.
		String showMode = getView().getFormShowParameter().getAppId();
		// 不是 msplan 或 msmpmm 应用时，按当前应用过滤
		if (!"msplan".equals(showMode) && !"msmpmm".equals(showMode)) {
			e.getQFilters().add(new QFilter("fieldappid", "=", showMode));
		}
	}
	

}
