// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.standin.Session;

/** The progress dialog of a job: the task class runs on a background thread, its progress is shown, and when it ends the
 *  dialog closes and the CloseCallBack gets {taskinfo: JSON of the TaskInfo}. */
public class JobForm {
    private static Object[] lastJob;

    public static void dispatch(JobFormInfo info, IFormView view) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setJobId(info.getJobInfo().getId());
        Session.print("opened job " + info.getCaption() + " (" + info.getJobInfo().getName() + ")");
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(info.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Task class " + info.getJobInfo().getTaskClassname() + " cannot be made", e);
        }
        task.setUp(taskInfo, (percent, desc) -> Session.print("  [progress " + percent + "%] " + (desc == null ? "" : desc)));
        Throwable[] failed = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                task.execute(RequestContext.get(), info.getJobInfo().getParams());
            } catch (RuntimeException e) {
                failed[0] = e;
            }
        }, "job-" + info.getJobInfo().getId());
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        taskInfo.setTaskEnd(true);
        taskInfo.setProgress(100);
        if (failed[0] != null) {
            Session.print("  [job failed] " + failed[0]);
        }
        lastJob = new Object[]{info, taskInfo, view};
        Session.print("closed job " + info.getCaption());
        CloseCallBack cb = info.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof kd.bos.form.plugin.IFormPlugin) {
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", JSON.toJSONString(taskInfo));
            ((kd.bos.form.plugin.IFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, cb.getActionId(), data));
        }
    }

    /** A job that ran in the background ended: its notice is the one the user may click. */
    public static void noticed(JobFormInfo info, TaskInfo taskInfo, IFormView view) {
        lastJob = new Object[]{info, taskInfo, view};
    }

    /** The user clicks the notice of the last job: its click class handles it. */
    public static void clickNotice() {
        if (lastJob == null || ((JobFormInfo) lastJob[0]).getClickClassName() == null) {
            throw new IllegalStateException("No job notice to click");
        }
        JobFormInfo info = (JobFormInfo) lastJob[0];
        try {
            JobFormClickHandler h = (JobFormClickHandler) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
            h.click((IFormView) lastJob[2], info, (TaskInfo) lastJob[1]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
