/*
 * Runs on its own thread and polls the scheduler for one task every 200 ms under the caller's
 * RequestContext. When the task reports that it has ended, it pushes the final TaskInfo to the
 * client and stops. A timeout or an interrupt also stops it, and in those cases no update is sent.
 */
package kd.mpscmm.msplan.datasync.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 转后台执行的任务监控：轮询任务状态直至结束（或超时），结束时通知客户端
 */
public class BackgroundTaskSubscriber implements Runnable {

	private static final long INTERVAL = 200L;

	private final RequestContext ctx;

	private final JobFormInfo jobFormInfo;

	private final String taskId;

	public BackgroundTaskSubscriber(RequestContext ctx, JobFormInfo jobFormInfo, String taskId) {
		this.ctx = ctx;
		this.jobFormInfo = jobFormInfo;
		this.taskId = taskId;
	}

	@Override
	public void run() {
		// The request context is thread-bound, so it is installed here before any service call on
		// this thread.
		RequestContext.set(ctx);
		// A timeout of zero or less falls back to 20 × 60 × 1000 = 1,200,000 ms, which is 20
		// minutes.
		long timeout = jobFormInfo.getTimeout() > 0 ? jobFormInfo.getTimeout() : 20 * 60 * 1000L;
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			if (taskInfo.isTaskEnd()) {
				TaskClientProxy.updateTask(taskInfo);
				return;
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the thread's owner and ends polling without
				// notifying the client.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
