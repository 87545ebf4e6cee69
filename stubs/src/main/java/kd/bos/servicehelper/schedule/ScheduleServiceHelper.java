// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.Jobs;

public class ScheduleServiceHelper {
    public static String dispatch(JobInfo jobInfo) {
        return Jobs.dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return Jobs.query(taskId);
    }

    public static void stopTask(String taskId) {
        Jobs.stop(taskId);
    }
}
