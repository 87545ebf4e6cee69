// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.Jobs;

/** A task run by the scheduler on its own thread; it reports progress and looks whether it was asked to stop. */
public abstract class AbstractTask {
    private TaskInfo taskInfo = new TaskInfo();
    private BiConsumer<Integer, String> progressListener;
    private volatile boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    /** Used by the progress dialog (JobForm): the task's state and who is told of its progress. */
    public void setUp(TaskInfo taskInfo, BiConsumer<Integer, String> progressListener) {
        this.taskInfo = taskInfo;
        this.progressListener = progressListener;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    /** Reports progress (the stand-in's task then waits for the host's next tick, see Jobs). */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (data != null) {
            feedbackCustomdata(data);
        }
        if (progressListener != null) {
            progressListener.accept(progress, desc);
        }
        Jobs.reached(taskInfo.getId());
    }

    /** The task's result data, read by whoever waits for the job (TaskInfo.getData). */
    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
    }

    public void stop() {
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }
}
