// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.Session;

/** The client's list of tasks running in background, with the progress page each came from. */
public class TaskClientProxy {
    private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> PAGES = new ConcurrentHashMap<>();
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId != null && pageId != null) {
            PAGES.put(taskId, pageId);
        }
    }

    public static boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), jobFormInfo);
        VIEWS.put(taskInfo.getId(), view.getParentView() != null ? view.getParentView() : view);
        Session.print("  [background] " + jobFormInfo.getCaption() + " runs in background (" + taskInfo.getProgress() + "%)");
    }

    /** News of a background task: once ended, it leaves the background list and the user is told. */
    public static void updateTask(TaskInfo taskInfo) {
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        JobFormInfo info = TASKS.remove(taskInfo.getId());
        if (info != null) {
            JobForm.noticed(info, taskInfo, VIEWS.remove(taskInfo.getId()));
            Session.print("  [background] " + info.getCaption() + " ended: " + taskInfo.getStatus() + " " + taskInfo.getDesc());
        }
    }

    public static void reset() {
        TASKS.clear();
        VIEWS.clear();
        PAGES.clear();
    }
}
