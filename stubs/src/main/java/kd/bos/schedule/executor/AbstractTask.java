// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

/** The base of a job's task class: the scheduler makes it by name and calls execute on a background thread; the task
 *  reports its progress and leaves its result data in the job's TaskInfo. */
public abstract class AbstractTask {
    private TaskInfo taskInfo = new TaskInfo();
    private BiConsumer<Integer, String> progressListener;

    public abstract void execute(RequestContext rc, Map<String, Object> params);

    /** Used by the scheduler. */
    public void setUp(TaskInfo taskInfo, BiConsumer<Integer, String> progressListener) {
        this.taskInfo = taskInfo;
        this.progressListener = progressListener;
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(percent);
        taskInfo.setDesc(desc);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
        if (progressListener != null) {
            progressListener.accept(percent, desc);
        }
    }

    /** The task's result data, read by whoever waits for the job (TaskInfo.getData). */
    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
    }
}
