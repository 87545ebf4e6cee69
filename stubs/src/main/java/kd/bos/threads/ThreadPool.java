// Stand-in for the Kingdee Cosmic platform class of this name: a pool on a real executor; close() lets queued tasks finish.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void close() {
        executor.shutdown();
    }
}
