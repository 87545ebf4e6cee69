// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.schedule.api;

/** The state of a dispatched task: status (RUNNING, COMPLETED, FAILED, STOPPED), progress, description, result data. */
public class TaskInfo {
    private String id;
    private String jobId;
    private String status = "RUNNING";
    private int progress;
    private String desc;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isTaskEnd() {
        return !"RUNNING".equals(status);
    }

    public void setTaskEnd(boolean taskEnd) {
        status = taskEnd ? "COMPLETED" : "RUNNING";
    }
}
