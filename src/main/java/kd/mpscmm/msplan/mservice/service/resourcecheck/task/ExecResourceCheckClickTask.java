/*
 * When the user clicks a resource-check job message, shows the "msg" entry of the task's JSON
 * data, if there is any, then opens a list of msplan_checkresult filtered by the job's tagid
 * parameter, so only that run's results appear.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormClickHandler;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 资源检查后台任务消息的点击处理：显示任务的结果消息，并打开本次检查的结果列表。
 */
public class ExecResourceCheckClickTask implements JobFormClickHandler {

	@Override
	public void click(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
		// With no task data the message is skipped and the result list still opens.
		if (taskInfo.getData() != null) {
			Map<?, ?> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
			view.showMessage(String.valueOf(data.get("msg")));
		}
		ListShowParameter list = new ListShowParameter();
		list.setFormId("bos_list");
		list.setBillFormId("msplan_checkresult");
		list.getListFilterParameter().setFilter(new QFilter("tagid", "=", jobFormInfo.getJobInfo().getParams().get("tagid")));
		view.showForm(list);
	}
}
