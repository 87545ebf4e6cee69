/*
 * Drives a progress page for a scheduled data-sync job. On the first progress-bar poll it
 * dispatches the job described by a JSON custom parameter and keeps the returned task id in the
 * page cache. Later polls ask a sync-status service, keyed by the version id, for the status and
 * turn it into a percentage and a description. The started and finished flags also live in the
 * page cache. Closing is refused until polling has started, and while the job is unfinished it
 * becomes a stop or run-in-background confirmation; the confirm callback then stops the task or
 * hands it to a background monitor thread.
 */
package kd.mpscmm.msplan.datasync.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 数据同步进度界面控制
 */
public class TaskProgressFormEdit extends AbstractFormPlugin implements ProgresssListener {

	public final static String FORMID_TASKPROGRESS = "msplan_taskprogress";
	
	public final static String CUSTPARAM_CLIENTJOBINFO = "sch_clientjobinfo";	//客户端任务信息
	public final static String CUSTPARAM_TASKID = "sch_taskid";					//任务Id
	
	/**
	 * Set only by closeForm, so beforeClosed lets that close through without prompting.
	 */
	private boolean canClose = false;
	
	private JobFormInfo jobFormInfo = null;
	
	/**
	 * Deserializes the job info once and keeps it in the field; returns null if the parameter is
	 * blank and nothing was cached.
	 */
	private JobFormInfo getJobFormInfo(){
		if(jobFormInfo==null){
			String str = (String)this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_CLIENTJOBINFO);
			if(StringUtils.isBlank(str)) return null;
			jobFormInfo = SerializationUtils.fromJsonString(str, JobFormInfo.class);
		}
		// Runs on every call, even when the job info is cached, so the version id is copied again
		// from the show parameters and the timeout is reset.
		FormShowParameter params = this.getView().getFormShowParameter();
		Long versionId = (Long)params.getCustomParam("versionid");
		jobFormInfo.getParams().put("versionid", versionId);
		// 20 * 60 * 1000 = 1,200,000 ms.
		jobFormInfo.setTimeout(20*60*1000); //20分钟超时
		return jobFormInfo;
	}
	
	/**
	 * A task id passed in the show parameters wins over one stored by setTaskId, so a page opened
	 * for an existing task never dispatches a new one.
	 */
	private String getTaskId(){
		if(this.getView().getFormShowParameter().getCustomParams().containsKey(CUSTPARAM_TASKID)){
			return (String)this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_TASKID);
		}
		return this.getPageCache().get(CUSTPARAM_TASKID);
	}
	
	private void setTaskId(String taskId){
		this.getPageCache().put(CUSTPARAM_TASKID, taskId);
	}
	
	private boolean isStart(){
		// A missing cache entry reads as false, as in isFinished.
		String start = this.getPageCache().get("isstart");
		if(StringUtils.isBlank(start)) return false;
		return Boolean.parseBoolean(start);
	}
	
	private void setStart(boolean start){
		this.getPageCache().put("isstart", String.valueOf(start));
	}
	
	private boolean isFinished(){
		String finished = this.getPageCache().get("isfinished");
		if(StringUtils.isBlank(finished)) return false;
		return Boolean.parseBoolean(finished);
	}
	
	private void setFinished(boolean finished){
		this.getPageCache().put("isfinished", String.valueOf(finished));
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
		bar.addProgressListener(this);
		this.addClickListeners("btnstop","btnmin","btnclose");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Starting the bar is what makes onProgress get called.
		this.startBar();
		// The buttons stay hidden until setButtonVisible reveals them from the job info.
		this.getView().setVisible(Boolean.FALSE, "btnstop","btnmin");	//默认不显示按钮
		String taskId = getTaskId();
		if(StringUtils.isBlank(taskId)){
			this.setProgressDesc(ResManager.loadKDString("准备启动任务","TaskProgressFormEdit_0","mpscmm-msplan-formplugin", new Object[0]));
		}else{
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			int progress = taskInfo.getProgress();
			// A scheduler value of 100 or more is shown as 99, so the page reaches 100 only
			// through the poll in onProgress.
			if(progress>=100){
				progress = 99;
			}
			ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
			bar.setPercent(progress);
			this.setProgressDesc(taskInfo.getDesc());
			JobFormInfo jobFormInfo = this.getJobFormInfo();
			if(jobFormInfo!=null){
				this.setButtonVisible(jobFormInfo);
			}
		}
	}
	
	/**
	 * 处理按钮事件
	 */
	@Override
	public void click(EventObject e) {
		Control source = (Control) e.getSource();
		if (StringUtils.equals(source.getKey(), "btnstop")) {
			this.stop();
		}else if(StringUtils.equals(source.getKey(), "btnmin")){
			this.tranBackground();
		}else if(StringUtils.equals(source.getKey(), "btnclose")){
			this.getView().close();
		}
	}
	
	public void onProgress(ProgressEvent evt) { //进度条轮询触发逻辑
		// The first poll with no task id dispatches the job. A later poll with still no task id
		// (for example, missing job info) changes nothing. Otherwise the sync service is queried
		// by version id.
		String taskId = getTaskId();
		 
		boolean start = isStart();
		// The flag is set before dispatching, so later polls never dispatch a second time.
		this.setStart(true);
		
		if(!start && StringUtils.isBlank(taskId)){
			this.getView().setVisible(Boolean.FALSE, "btnclose");
			this.dispatchTask();
		}else if(StringUtils.isBlank(taskId)){
			return;
		} else {
			FormShowParameter params = this.getView().getFormShowParameter();
			Long versionId = (Long)params.getCustomParam("versionid");
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String,Object>)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService", "queryDataSyncActionStatus", new Object[]{ versionId });
			int ip = 0;
			// Only Boolean.TRUE counts as success; a missing or false "ok" throws with the
			// service's ec and em values.
			if( Boolean.TRUE.equals(result.get("ok"))){
				@SuppressWarnings("unchecked")
				Map<String, Object> statistics = (Map<String,Object>) result.get("desc");
				ip = this.updateProgress(statistics);
				evt.setProgress(ip);
			}else{
				throw new KDBizException("UNKNOWN SYNC STATUS, ec: " + result.get("ec") + ", em: " + result.get("em"));
			}
		}
	}
	//A：运行  S：成功   F：失败  C：取消 N：未进行
	private int updateProgress(Map<String, Object> statistics) {
		// Any status outside the five codes throws instead of updating the page.
		String status = (String)statistics.get("status");
		String msg ;
		int ip = 0;
		if("A".equals(status)){
			// While running, both the percentage and the text come from the service.
			ip = (Integer)statistics.get("progress");
			msg = (String)statistics.get("current");
		}else if("S".equals(status)){
			ip = 100;
			msg =  ResManager.loadKDString("数据同步成功。","TaskProgressFormEdit_1","mpscmm-msplan-formplugin", new Object[0]);
		}else if("F".equals(status)){
			ip = 100;
			msg = ResManager.loadKDString("数据同步失败。","TaskProgressFormEdit_2","mpscmm-msplan-formplugin", new Object[0]);
		}else if("C".equals(status)){
			ip = 100;
			msg = ResManager.loadKDString("数据同步取消。","TaskProgressFormEdit_3","mpscmm-msplan-formplugin", new Object[0]);
		}else if("N".equals(status)){
			ip = 100;
			msg = ResManager.loadKDString("未进行过数据同步。","TaskProgressFormEdit_4","mpscmm-msplan-formplugin", new Object[0]);
		}else {
			throw new KDBizException("UNKNOWN SYNC STATUS, status: " + status );
		}
		
		// Terminal statuses always give 100: the stop and background buttons are hidden, close is
		// shown and the job is marked finished. A running status reporting exactly 100 is halved
		// to 50 and marked finished, but close stays hidden. Example: "A" with 40 returns 40 and
		// leaves the flag alone, while "S" returns 100.
		if (ip == 100) {
			if("A".equals(status)){
				ip = ip/2;
			}else{
				this.getView().setVisible(Boolean.FALSE, "btnstop","btnmin");	//任务结束，隐藏终止及后台按钮
				this.getView().setVisible(Boolean.TRUE, "btnclose");
			}
			this.setFinished(true);
		}
		this.getModel().getDataEntity().set("progressdesc", msg);
		this.getView().updateView("progressdesc");
		return ip;
	}	
	
	/**
	 * 监听界面关闭，根据任务的状态决定是否关闭，如果任务未完成，弹出提示给用户选择：中止、转后台；如果任务已完成正常关闭
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Before polling starts, closing is always refused.
		boolean start = this.isStart();
		if(!start){
			e.setCancel(true);
			return;
		}
		//是否允许关闭
		if (canClose || this.isFinished()) {
			return;
		}
		JobFormInfo jobFormInfo = this.getJobFormInfo();
		// With no job info or no task id, the close is allowed.
		if(jobFormInfo==null) return;
		String taskId = getTaskId();
		if(StringUtils.isBlank(taskId)) return;
		//判断是强制终止还是转后台
		if (jobFormInfo.isCanStop()) {
			this.stop();
			e.setCancel(true);
		}else if(jobFormInfo.isCanBackground()){
			this.tranBackground();
			e.setCancel(true);
		}else{
			e.setCancel(true);
		}
	}
	
	/**
	 * 选择终止或转后台确认回调
	 * @param evt
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Any answer other than Yes restarts the bar, which tranBackground stopped. A Yes under
		// "continue_background" moves the task to the background; any other callback id (only
		// "continue_stop" is raised here) stops it.
		if (evt.getResult() != MessageBoxResult.Yes) {
			//取消操作，重新启动进度条
			this.startBar();
		}else if (StringUtils.equals(evt.getCallBackId(), "continue_background")){
			doTranBackground();
		}else{
			doStop();
		}
	}
	
	//触发执行进度条
	private void startBar() {
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.start();
	}
	
	private void stopBar() {
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.stop();
	}
	
	//关闭界面
	private void closeForm(){
		this.canClose = true;
		// Records this page against the task id with TaskClientProxy before closing.
		TaskClientProxy.setProgressPageId(getTaskId(), this.getView().getPageId());
		this.getView().close();
	}
	//同步任务分发
	private void dispatchTask(){
		JobFormInfo jobFormInfo = this.getJobFormInfo();
		if(jobFormInfo==null) return;
		// A blank app id is filled from the form's service app id before dispatch.
		if(StringUtils.isBlank(jobFormInfo.getJobInfo().getAppId())){
			jobFormInfo.getJobInfo().setAppId(this.getView().getFormShowParameter().getServiceAppId());
		}
		//分发
		String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
		// Storing the id switches later polls from dispatching to querying status.
		this.setTaskId(taskId);
		this.setButtonVisible(jobFormInfo);
	}
	
	//确认任务是否终止
	private void stop() {
		final String CALLBACK_CONTINUE_STOP = "continue_stop";
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_CONTINUE_STOP, this);
		Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("继续执行","TaskProgressFormEdit_5","mpscmm-msplan-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("终止执行","TaskProgressFormEdit_6","mpscmm-msplan-formplugin", new Object[0]));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("任务尚未完成，确认终止执行？（对应按钮：取消、确认）","TaskProgressFormEdit_7","mpscmm-msplan-formplugin", new Object[0]);
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
	}

	//停止任务
	private void doStop() {
		this.startBar();
		String taskId = this.getTaskId();
		if(StringUtils.isBlank(taskId)) return;
		ScheduleServiceHelper.stopTask(taskId);
		// Marking the job finished lets the close below pass beforeClosed without a prompt.
		this.setFinished(true);
		FormShowParameter params = this.getView().getFormShowParameter();
		Long versionId = (Long)params.getCustomParam("versionid");
		@SuppressWarnings("unchecked")
		Map<String, Object> statistics = (Map<String,Object>)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService", "stopDataVersion", new Object[]{ versionId });
		// The sync version is stopped through the service. The page closes only when "ok" is TRUE;
		// otherwise this throws, after the task has already been stopped and the finished flag
		// set.
		if( Boolean.TRUE.equals(statistics.get("ok"))){
			this.getView().close();
		}else{
			throw new KDBizException("STOP_DATA_SYNC_FAILED, ec: " + statistics.get("ec") + ", em: " + statistics.get("em"));
		}
	}
	
	//后台执行
	private void tranBackground(){
		final String CALLBACK_CONTINUE_BACKGROUND = "continue_background";
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_CONTINUE_BACKGROUND, this);
		Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","TaskProgressFormEdit_8","mpscmm-msplan-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("后台执行","TaskProgressFormEdit_9","mpscmm-msplan-formplugin", new Object[0]));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("任务尚未完成，确认转入后台执行？（对应按钮：取消、确认）","TaskProgressFormEdit_10","mpscmm-msplan-formplugin", new Object[0]);
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
		// The bar pauses while the confirmation is open.
		this.stopBar();
	}
	
	private void doTranBackground(){
		// The form closes first. A monitor is registered only when TaskClientProxy does not
		// already hold the task id, so the same task never gets a second subscriber.
		this.closeForm();
		String taskId = this.getTaskId();
		if(StringUtils.isBlank(taskId)) return;
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		if(!TaskClientProxy.isExistTask(taskId)){
			TaskClientProxy.addTask(this.getView(),this.getJobFormInfo(), taskInfo);
			// The subscriber carries the current RequestContext into the pool thread.
			BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), this.getJobFormInfo(), taskId);
			ThreadPools.executeOnce("task-background-monitor", subscriber);
		}
	}
	
	private void setProgressDesc(String desc){
		this.getModel().getDataEntity().set("progressdesc", desc);
		this.getView().updateView("progressdesc");
	}
	
	/**
	 * Only ever shows buttons and never hides them; updateProgress does the hiding.
	 */
	private void setButtonVisible(JobFormInfo jobFormInfo){
		if(jobFormInfo.isCanStop()){
			this.getView().setVisible(Boolean.TRUE, "btnstop");
		}
		if(jobFormInfo.isCanBackground()){
			this.getView().setVisible(Boolean.TRUE, "btnmin");
		}
	}
	
}
