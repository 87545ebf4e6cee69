// Stand-in host: the scheduler and the thread pools. Each dispatched task runs on its own thread. So that what a
// script sees is repeatable, a task that reports progress then waits for the host's next tick (a poll of the
// client's progress bars) before it goes on; "wait" lets every task run to its end and waits for pooled work.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Jobs {
    private static final Map<String, Run> RUNS = new ConcurrentHashMap<>();
    private static final List<Future<?>> POOLED = new ArrayList<>();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-pool");
        t.setDaemon(true);
        return t;
    });

    private Jobs() {
    }

    private static final class Run {
        final TaskInfo info = new TaskInfo();
        AbstractTask task;
        Thread thread;
        final Semaphore go = new Semaphore(0);
        final Semaphore at = new Semaphore(0);
        volatile boolean free;
    }

    /** Starts the job's task class on a new thread and returns the task id once the task first reports or ends. */
    public static String dispatch(JobInfo job) {
        Run run = new Run();
        run.info.setId(UUID.randomUUID().toString());
        run.info.setJobId(job.getId());
        try {
            run.task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Task class " + job.getTaskClassname() + " cannot be made", e);
        }
        run.task.setTaskInfo(run.info);
        RUNS.put(run.info.getId(), run);
        RequestContext ctx = RequestContext.get();
        run.thread = new Thread(() -> {
            try {
                run.task.execute(ctx, job.getParams());
                run.info.setStatus(run.task.isStop() ? "STOPPED" : "COMPLETED");
                run.info.setProgress(100);
            } catch (RuntimeException e) {
                run.info.setStatus("FAILED");
                run.info.setDesc(e.getMessage());
            } finally {
                run.at.release();
            }
        }, "task-" + job.getName());
        run.thread.setDaemon(true);
        run.thread.start();
        run.at.acquireUninterruptibly();
        return run.info.getId();
    }

    /** Called by a task that reported progress: waits for the host's next tick (or runs on freely). */
    public static void reached(String taskId) {
        Run run = taskId == null ? null : RUNS.get(taskId);
        if (run == null || run.free) {
            return;
        }
        run.at.release();
        run.go.acquireUninterruptibly();
    }

    private static void step(Run run) {
        if (!run.info.isTaskEnd() && run.thread.isAlive()) {
            run.go.release();
            run.at.acquireUninterruptibly();
        }
    }

    /** One tick: every running task goes on to its next report or its end. */
    public static void tick() {
        for (Run run : new ArrayList<>(RUNS.values())) {
            step(run);
        }
    }

    public static TaskInfo query(String taskId) {
        Run run = RUNS.get(taskId);
        if (run == null) {
            throw new IllegalArgumentException("No task " + taskId);
        }
        return run.info;
    }

    /** Asks the task to stop; it sees it at its next report. */
    public static void stop(String taskId) {
        Run run = RUNS.get(taskId);
        if (run != null) {
            run.task.stop();
            step(run);
        }
    }

    public static synchronized void submit(Runnable work) {
        POOLED.add(POOL.submit(work));
    }

    /** Lets every task run to its end and waits for it and for the pooled work. */
    public static void waitAll() {
        for (Run run : new ArrayList<>(RUNS.values())) {
            if (!run.free) {
                run.free = true;
                run.go.release();
            }
            try {
                run.thread.join(TimeUnit.SECONDS.toMillis(30));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        List<Future<?>> pooled;
        synchronized (Jobs.class) {
            pooled = new ArrayList<>(POOLED);
            POOLED.clear();
        }
        for (Future<?> f : pooled) {
            try {
                f.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                Session.print("  ! pooled work failed: " + e.getMessage());
            }
        }
    }

    /** A new start: running tasks are stopped and waited for. */
    public static void reset() {
        for (Run run : RUNS.values()) {
            run.task.stop();
        }
        waitAll();
        RUNS.clear();
    }
}
