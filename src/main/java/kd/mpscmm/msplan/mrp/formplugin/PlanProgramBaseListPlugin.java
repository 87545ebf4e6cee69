/*
 * A list plugin for plan program records that acts only when the list is opened under app id
 * "mrp". There it routes record opening away from the standard bill form, either to one of two
 * custom tab pages (msplan_planprogramsu for records whose step is "-2", msplan_planprogramnew
 * otherwise) or to a modal page. Page-cache flags set in beforeDoOperation, billListHyperLinkClick
 * and invokeOperation are later read and removed by beforeShowBill to decide what to open. Closing
 * a custom page returns through closedCallBack, which may reopen a page and always refreshes the
 * org's base data cache and reloads the list.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PlanProgramBaseListPlugin extends AbstractListPlugin {
    /**
     * Action id for the modal page's close callback when it is opened without a record id.
     */
    private static final String HOME = "home";
    private static final String MSPLAN_PLANPROGRAMBASEDATA = "msplan_planprogrambase";
    private static final String MRP_PLANPROGRAM = "mrp_planprogram";
    private static final String MSPLAN_PLANPROGRAMNEW = "msplan_planprogramnew";
    /**
     * Page-cache key for the org id; clearChache reads it first and falls back to CREATEORG when
     * it is empty.
     */
    private static final String NEWORGVALUE = "newOrgValue";
    private static final String CREATEORG = "createOrg";
    private static final String MESSAGE = "message";

    @Override
    public void setFilter(SetFilterEvent e) {
        // The app id serves as the show mode; under "mrp", records of type "B" are kept out of the
        // list.
        String showMode = getView().getFormShowParameter().getAppId();
        if ("mrp".equals(showMode)) {
            e.getQFilters().add(new QFilter("type", "!=", "B"));
        }
    }

    /**
     * 操作执行后
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // For submit and audit under "mrp", a failed result has its validation messages rewritten
        // or dropped, and a successful result has its records stamped with step "-2".
        super.afterDoOperation(e);
        // 1、判断操作标识
        String operateKey = e.getOperateKey();
        String showMode = this.getView().getFormShowParameter().getAppId();
        if ("mrp".equals(showMode)) {
            if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
                if (!e.getOperationResult().isSuccess()) {
                    if (e.getOperationResult().getValidateResult() == null
                            || e.getOperationResult().getValidateResult().getValidateErrors() == null) {
                        // Without validation errors there is nothing to rewrite.
                        return;
                    }

                    List<ValidateResult> validateErrors = e.getOperationResult().getValidateResult().getValidateErrors();
                    for (ValidateResult validateResult : validateErrors) {
                        List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                        Iterator<OperateErrorInfo> iterator = allErrorInfo.iterator();
                        while (iterator.hasNext()) {
                            OperateErrorInfo next = iterator.next();
                            Object pkValue = next.getPkValue();
                            // The whole pass stops at the first error whose record fails
                            // isNewPage, so any later errors keep their text.
                            if (!isNewPage(pkValue)) {
                                return;
                            }
                            String message = next.getMessage();
                            // Example: for a message "A:B" where A contains resource string _46,
                            // if B contains _47 then every _47 in the whole message becomes _48;
                            // if B lacks _47, the error is removed and not shown. Only the first
                            // two colon-separated parts are tested.
                            if (message.contains(":")) {
                                String[] split = message.split(":");
                                if (split.length > 1) {
                                    if (split[0].contains(ResManager.loadKDString("“需求优先级映射”", "PlanProgramBaseListPlugin_46", "mpscmm-msplan-formplugin", new Object[0]))) {
                                        if (split[1].contains(ResManager.loadKDString("“字段标识”", "PlanProgramBaseListPlugin_47", "mpscmm-msplan-formplugin", new Object[0]))) {
                                            String replace = message.replace(ResManager.loadKDString("“字段标识”", "PlanProgramBaseListPlugin_47", "mpscmm-msplan-formplugin", new Object[0]), ResManager.loadKDString("“需求模型-目标实体字段”", "PlanProgramBaseListPlugin_48", "mpscmm-msplan-formplugin", new Object[0]));
                                            next.setMessage(replace);
                                        } else {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }

                        }
                    }
                } else {
                    // The successful ids are reloaded as mrp_planprogram and saved with step "-2",
                    // so isSubmit and the copy callback treat them as submitted and open them in
                    // msplan_planprogramsu.
                    List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(MRP_PLANPROGRAM);
                    DynamicObject[] load = BusinessDataServiceHelper.load(successPkIds.toArray(), dynamicObject.getDynamicObjectType());
                    for (DynamicObject item : load) {
                        item.set("step", "-2");
                    }
                    SaveServiceHelper.save(load);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String showMode = this.getView().getFormShowParameter().getAppId();

        if ("mrp".equals(showMode)) {
            if ("copy".equals(operateKey)) {
                // Only the first selected row is checked; for a record that is not a new page, the
                // "copy" flag lets beforeShowBill show the standard form once.
                if (!isNewPage(args.getListSelectedData().get(0).getPrimaryKeyValue())) {
                    getPageCache().put("copy", "1");
                }
            } else if ("modify".equals(operateKey)) {
                // "isMe" exists only after a failed modify from a hyperlink click; promoting it to
                // "2" makes beforeShowBill open the custom page in edit mode with isNeedMu.
                if (this.getPageCache().get("isMe") != null) {
                    this.getPageCache().put("isMe", "2");
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
        BillList source = (BillList) hyperLinkClickEvent.getSource();
        Object focusRowPkId = source.getFocusRowPkId();
        String showMode = this.getView().getFormShowParameter().getAppId();

        if ("mrp".equals(showMode)) {
            // isNew is true whenever the list was opened with an "isNew" custom parameter.
            if (isNew()) {
                if (isNewPage(focusRowPkId)) {
                    // Default link handling is cancelled and modify runs first; on success the
                    // custom tab opens and the record is locked for "modify" through MutexHelper.
                    args.setCancel(true);
                    if (!isSubmit(focusRowPkId)) {
                        if (invokeOperation("modify", focusRowPkId, false)) {
                            this.openEditMessage(focusRowPkId, OperationStatus.EDIT, false);
                            MutexHelper.require(MRP_PLANPROGRAM, focusRowPkId, "modify", new StringBuilder());
                        } else {
                            // On failure the flag is left for beforeDoOperation and beforeShowBill
                            // to act on.
                            this.getPageCache().put("isMe", "1");
                        }
                    } else {
                        if (invokeOperation("modify", focusRowPkId, true)) {
                            this.openSuMessage(focusRowPkId, OperationStatus.EDIT, false);
                            MutexHelper.require(MRP_PLANPROGRAM, focusRowPkId, "modify", new StringBuilder());
                        } else {
                            this.getPageCache().put("isMe", "1");
                        }
                    }
                } else {
                    // Marks the click so beforeShowBill lets the standard form open instead of the
                    // modal page.
                    this.getPageCache().put("isnewpage", "1");
                }
            } else {
                this.getPageCache().put("hyperlink", "1");
                if (isNewPage(focusRowPkId)) {
                    // "1" makes beforeShowBill pass "old" to the bill form, and "2" (new-page
                    // records) makes it pass "mul".
                    this.getPageCache().put("hyperlink", "2");
                }
            }
        }
    }

    /**
     * Returns true without running the operation when the record's tab is already open under the
     * parent view. The caller then activates that tab through openEditMessage or openSuMessage.
     */
    public Boolean invokeOperation(String operationKey, Object focusRowPkId, boolean isSubmit) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // The page id is form id, then pk, then parent page id, the same as in openEditMessage
            // and openSuMessage. For example, pk 100 under parent page "P" gives
            // "msplan_planprogramnew100P".
            String menuPageID = MSPLAN_PLANPROGRAMNEW + focusRowPkId + parentView.getPageId();
            if (isSubmit) {
                menuPageID = "msplan_planprogramsu" + focusRowPkId + parentView.getPageId();
            }
            IFormView childFormView = parentView.getView(menuPageID);
            if (childFormView != null) {
                return true;
            }
        }

        OperateOption operateOption = OperateOption.create();
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (filterContainer != null) {
            // The list's current filter selections are passed to the operation as a
            // base64-serialized variable.
            operateOption.setVariableValue("filterSelectedValues", SerializationUtils.serializeToBase64(filterContainer.getSelectedValues()));
        }
        operateOption.setVariableValue("isListViewOp4Mutex", "true");
        operateOption.setVariableValue("bos_support_bigdata_aysn", String.valueOf(true));
        operateOption.setVariableValue("SpecialDataPerm_CurrentAppId", this.getView().getFormShowParameter().getAppId());

        // Set before invoking, so the beforeShowBill triggered by the operation takes its redirect
        // branch.
        this.getPageCache().put("isOpera", "2");
        return this.getView().invokeOperation(operationKey, operateOption).isSuccess();
    }

    /**
     * True when the record exists and either isnew is true or mul is non-null and not "0". For
     * example, mul "0" with isnew false gives false, and a missing record also gives false.
     */
    private Boolean isNewPage(Object focusRowPkId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(MRP_PLANPROGRAM, "isnew,mul", new QFilter[]{new QFilter("id", "=", focusRowPkId)});

        if (dynamicObject != null) {
            if (dynamicObject.getBoolean("isnew")
                    || (dynamicObject.getString("mul") != null && !"0".equals(dynamicObject.getString("mul")))) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 表单响应标识
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // The modal page returned a record id; it opens in the new-form tab in edit mode and is
        // locked for "modify".
        if (HOME.equals(actionId) && returnData != null) {
            this.openEditMessage(returnData, OperationStatus.EDIT, false);
            MutexHelper.require(MRP_PLANPROGRAM, returnData, "modify", new StringBuilder());
        }

        if ("edit".equals(actionId) && returnData != null) {
            String s = returnData.toString();
            // A value like "123:x" opens record 123 (parsed as long) in the submitted-record tab.
            // The lock, however, is requested with the string "123".
            if (s.contains(":")) {
                String[] split = s.split(":");
                openSuMessage(Long.parseLong(split[0]), OperationStatus.EDIT, false);
                MutexHelper.require(MRP_PLANPROGRAM, split[0], "modify", new StringBuilder());
            } else if ("delete".equals(s)) {
                BillList billList = this.getControl("billlistap");
                billList.clearSelection();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PlanProgramBaseListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
            } else {
                openSuMessage(returnData, OperationStatus.EDIT, false);
            }
        }

        if ("copy".equals(actionId) && returnData != null) {
            DynamicObject query = QueryServiceHelper.queryOne(MRP_PLANPROGRAM, "step", new QFilter[]{new QFilter("id", "=", returnData)});
            if (query != null) {
                // After a copy, the saved record's step picks the page: "-2" opens the
                // submitted-record tab, anything else opens the new-form tab.
                if ("-2".equals(query.getString("step"))) {
                    openSuMessage(returnData, OperationStatus.EDIT, false);
                } else {
                    openEditMessage(returnData, OperationStatus.EDIT, false);
                }
            }
        }

        // Runs after every close callback, whatever the action id.
        clearChache();
    }

    /**
     * Opens msplan_planprogramsu with the record passed as "message". Its close callback "edit"
     * brings results back to closedCallBack. Here isNeedMu carries the record value itself, while
     * openEditMessage passes "1".
     */
    private void openSuMessage(Object returnData, OperationStatus status, Boolean isNeedMu) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("msplan_planprogramsu");
        formShowParameter.setStatus(status);
        formShowParameter.setCustomParam(MESSAGE, returnData);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "edit"));

        IFormView parentView = this.getView().getParentView();
        formShowParameter.setCustomParam("viewId", this.getView().getPageId());
        if (isNeedMu) {
            formShowParameter.setCustomParam("isNeedMu", returnData);
        }
        // 子页面显示在父页面中
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
            String menuPageID = "msplan_planprogramsu" + returnData + parentView.getPageId();
            IFormView childFormView = parentView.getView(menuPageID);
            // An existing tab for this record is activated instead of opening a duplicate.
            if (childFormView != null) {
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                formShowParameter.setPageId(menuPageID);
                this.getView().showForm(formShowParameter);
            }
        } else {
            // Without a parent view no page id is set, so there is no duplicate check.
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Same flow as openSuMessage but for msplan_planprogramnew, with the same page-id scheme so
     * invokeOperation can find its tabs.
     */
    private void openEditMessage(Object returnData, OperationStatus status, boolean isNeedMu) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(MSPLAN_PLANPROGRAMNEW);
        formShowParameter.setStatus(status);
        formShowParameter.setCustomParam(MESSAGE, returnData);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "edit"));

        formShowParameter.setCustomParam("viewId", this.getView().getPageId());
        if (isNeedMu) {
            formShowParameter.setCustomParam("isNeedMu", "1");
        }
        IFormView parentView = this.getView().getParentView();
        // 子页面显示在父页面中
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
            String menuPageID = MSPLAN_PLANPROGRAMNEW + returnData + parentView.getPageId();
            IFormView childFormView = parentView.getView(menuPageID);
            if (childFormView != null) {
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                formShowParameter.setPageId(menuPageID);
                this.getView().showForm(formShowParameter);
            }
        } else {
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Step "-2" is the value written by afterDoOperation after a successful submit or audit.
     */
    public Boolean isSubmit(Object id) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(MRP_PLANPROGRAM, "step", new QFilter[]{new QFilter("id", "=", id)});
        if ("-2".equals(dynamicObject.getString("step"))) {
            return Boolean.TRUE;
        }
        return false;
    }

    /**
     * Opens msplan_planprogrambase as a modal. Without a pk, closing returns through HOME. With a
     * pk, a base64 map {id, iscopy=true} is passed and the callback is replaced by "copy", so
     * closedCallBack picks the page by the copy's step.
     */
    private void openPage(Object pkid) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(MSPLAN_PLANPROGRAMBASEDATA);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, HOME));

        if (pkid != null) {
            Map<String, Object> map = new HashMap<String, Object>(8);
            map.put("id", pkid);
            map.put("iscopy", true);
            formShowParameter.setCustomParam(MESSAGE, SerializationUtils.serializeToBase64(map));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "copy"));
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Only the presence of the custom parameter counts, not its value.
     */
    public boolean isNew() {
        Object isNew = this.getView().getFormShowParameter().getCustomParam("isNew");
        if (isNew != null) {
            return true;
        }
        return false;
    }

    /**
     * Uses newOrgValue, or createOrg when that is empty, as the single org id. It clears the
     * base-data filter cache for mrp_planprogram and refreshes its use range for that org, then
     * reloads the list so the changes from the closed page show.
     */
    public void clearChache() {
        String newOrgValue = getPageCache().get(NEWORGVALUE);
        if (StringUtils.isEmpty(newOrgValue)) {
            newOrgValue = getPageCache().get(CREATEORG);
        }
        long useorgId = Long.parseLong(newOrgValue);
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(MRP_PLANPROGRAM, useorgId);
        List<Long> orgIDList = new ArrayList<>(1);
        orgIDList.add(useorgId);
        BaseDataServiceHelper.refreshBaseDataUseRange(MRP_PLANPROGRAM, orgIDList);
        reload();
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        String showMode = this.getView().getFormShowParameter().getAppId();

        if ("mrp".equals(showMode)) {
            // The "copy" flag lets exactly one standard form through and is consumed here.
            if (this.getPageCache().get("copy") != null) {
                this.getPageCache().remove("copy");
                return;
            } else if (this.getPageCache().get("isOpera") != null) {
                // After invokeOperation the default form is always cancelled. In view status the
                // record opens read-only in the custom page chosen by isSubmit; otherwise the
                // isOpera flag is cleared.
                e.setCancel(true);

                BillShowParameter parameter = e.getParameter();
                Object pkId = parameter.getPkId();
                if (BillOperationStatus.VIEW.getValue() == e.getParameter().getStatus().getValue()) {
                    if (!isSubmit(pkId)) {
                        this.openEditMessage(pkId, OperationStatus.VIEW, false);
                    } else {
                        this.openSuMessage(pkId, OperationStatus.VIEW, false);
                    }
                } else {
                    this.getPageCache().remove("isOpera");
                }

                // "2" means a modify failed on a hyperlink click and was retried through
                // beforeDoOperation, so the record opens editable with isNeedMu. "isMe" is cleared
                // either way.
                if ("2".equals(this.getPageCache().get("isMe"))) {
                    if (!isSubmit(pkId)) {
                        this.openEditMessage(pkId, OperationStatus.EDIT, true);
                    } else {
                        this.openSuMessage(pkId, OperationStatus.EDIT, true);
                    }
                }
                this.getPageCache().remove("isMe");
                return;
            } else {
                if (isNew()) {
                    if (this.getPageCache().get("isnewpage") == null) {
                        // Without the "isnewpage" mark the standard form is replaced by the modal
                        // page, opened with the record's pk when there is one.
                        e.setCancel(true);
                        BillShowParameter parameter = e.getParameter();
                        Object pkId = parameter.getPkId();
                        openPage(pkId);
                    }
                    this.getPageCache().remove("isnewpage");
                } else {
                    if (this.getPageCache().get("hyperlink") != null) {
                        // Flags set by billListHyperLinkClick choose the parameter passed to the
                        // bill form: "2" passes "mul", anything else passes "old".
                        if ("2".equals(this.getPageCache().get("hyperlink"))) {
                            e.getParameter().getCustomParams().put("mul", "1");
                        } else {
                            e.getParameter().getCustomParams().put("old", "1");
                        }
                        this.getPageCache().remove("hyperlink");
                    } else {
                        // Opened without a hyperlink flag, the form always gets "old" and also
                        // gets "mul" when the bill parameter isusemul is on.
                        e.getParameter().getCustomParams().put("old", "1");
                        if (isUseMul()) {
                            e.getParameter().getCustomParams().put("mul", "1");
                        }
                    }
                }
            }
        }
    }

    /**
     * When shown as a list, the bill list control's entity id replaces the form id. The result is
     * true only when the cached bill parameters hold isusemul set to true.
     */
    private boolean isUseMul() {
        String formId = this.getView().getFormShowParameter().getFormId();
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            BillList billList = this.getControl("billlistap");
            formId = billList.getEntityId();
        }

        // 根据单据id获取单据后台参数
        Map<String, Object> map = SystemParamServiceHelper.loadBillParameterObjectFromCache(formId);
        if (map.containsKey("isusemul") && (Boolean) (map.get("isusemul"))) {
            return true;
        }
        return false;
    }

}
