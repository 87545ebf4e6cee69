/*
 * When a user clicks the notice of a background data sync job, this handler opens the data version
 * bill whose key is the job's "PK" parameter, in a new main tab.
 */
package kd.mpscmm.msplan.mservice.service.datasync.task;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormClickHandler;
import kd.bos.schedule.form.JobFormInfo;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncServiceImpl;

/**
 * 后台数据同步任务的通知点击：打开所同步的数据版本
 */
public class DataSyncCalcClickTask implements JobFormClickHandler {

	@Override
	public void click(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(MMCDataSyncServiceImpl.ENTITY_VERSION);
		// The job's "PK" parameter is used directly as the version's primary key.
		showParameter.setPkId(jobFormInfo.getJobInfo().getParams().get("PK"));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(showParameter);
	}
}
