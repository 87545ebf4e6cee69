/*
 * Lets list pages run resource checks as background jobs. The caller gathers the checked row ids,
 * then createJob starts a realtime scheduled task with the check ids, tag, source map and page
 * context. The job form reports back through a close callback tagged with the operation key.
 * handleTaskCallBack then turns the finished task's data into a notification or message, and
 * reloads the list after a success.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

public class ResourceCheckExecBaseFormPlugin extends AbstractListPlugin {
	 private static final Log logger = LogFactory.getLog(ResourceCheckListFormPlugin.class);

	 /**
	  * Key of the list control. It is settable so a page whose list control uses another key can
	  * still read and refresh it.
	  */
	 private String billListAp = "billlistap";
     public static final String APPPARAM = "mpscmm-msplan-formplugin";

    public String getBillListAp() {
        return billListAp;
    }

    public void setBillListAp(String billlistAp) {
        this.billListAp = billlistAp;
    }

    /**
     * 获取选择列表id数据
     */
    public Object[] getSelectIdValues() {


        // Reads only the rows checked in the control named by billListAp. The cast fails if that
        // control is not a bill list.
        BillList billList = (BillList) this.getView().getControl(getBillListAp());
        ListSelectedRowCollection selects = billList.getSelectedRows();
        return selects.getPrimaryKeyValues();
    }

    /**
     * 创建后台任务
     */
    public void createJob(Long tagId, Set<Long> allResourceCheckIdSet, String operateKey,
						  Map<Long, Set<Long>> srcMap) {
        // allResourceCheckIdSet is passed as its toString text, for example [1, 2], while srcMap
        // is passed as the map itself. Any failure is logged and rethrown as a business exception
        // with the cause's message.
        try {
            String formNum = ((ListView) this.getView()).getBillFormId();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app id put into the task parameters prefers the one on the show parameter, then
            // the app that owns the list's form, and finally falls back to msplan.
            String appId =
                    StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
                            : this.getView().getFormShowParameter().getAppId();
            appId = StringUtils.isEmpty(appId) ? "msplan" : appId;
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("msplan");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("msplan-resourcecheck-task-job");
            // A fresh random UUID on each call keeps each job distinct.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            jobInfo.setTaskClassname("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask");
            Map<String, Object> params = new HashMap(16);
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("pageId", this.getPageCache().getPageId());
            params.put("tagid", tagId);
            params.put("srcmap",srcMap);
            params.put("resourcecheckids", allResourceCheckIdSet.toString());
            jobInfo.setParams(params);
            // The operation key becomes the close callback's action id, so the page can tell which
            // operation's job form closed.
            CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("资源检查异步任务的执行","ResourceCheckExecBaseFormPlugin_01",APPPARAM));
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The user may send the job to the background or stop it, and clicks on the progress
            // form are handled by the named click class.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckClickTask");
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e1) {
            logger.warn("ResourceCheckListFormPlugin.execcheck error", e1);
            throw new KDBizException(new ErrorCode("0", e1.getMessage()));
        }
    }

    /**
     * Expects the taskinfo entry of the returned map to be task JSON. Anything else, or a task
     * that has not ended, is ignored.
     */
    public void handleTaskCallBack(Object returnData) {
        try {
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map) returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (!StringUtils.isBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            // The task's data JSON carries msg and msgType, plus showTime as an
                            // integer for success. A missing msgType becomes the text null and
                            // falls to the default branch.
                            Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                            IFormView view = this.getView();
                            String msg = String.valueOf(dataMap.get("msg"));
                            String msgType = String.valueOf(dataMap.get("msgType"));
                            switch (msgType) {
                                case "successNotice":
                                    Integer showTime = (Integer) dataMap.get("showTime");
                                    view.showSuccessNotification(msg, showTime);
                                    BillList billList = (BillList) this.getView().getControl(getBillListAp());
                                    // Only the success case reloads the list rows.
                                    billList.refresh();
                                    break;
                                case "errorNotice":
                                    view.showErrorNotification(msg);
                                    break;
                                case "showMess":
                                    view.showMessage(msg);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Callback errors are only logged, so a malformed result never reaches the user as an
            // exception.
            logger.warn("ResourceCheckExecBaseFormPlugin.handleTaskCallBack error", e);
        }
    }
}
