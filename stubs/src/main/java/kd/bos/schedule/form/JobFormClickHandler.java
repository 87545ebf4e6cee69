// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

/** The class a job names to handle a click on its notice once it ran in the background (clickClassName). */
public interface JobFormClickHandler {
    void click(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo);
}
