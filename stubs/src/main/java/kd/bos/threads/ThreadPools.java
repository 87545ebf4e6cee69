// Stand-in for the Kingdee Cosmic platform class of this name: thread pools on real executors; one-off work runs on
// the host's pool (its "wait" command waits for it).
package kd.bos.threads;

import java.util.concurrent.Executors;

import kd.bos.standin.Jobs;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
    }

    public static void executeOnce(String name, Runnable task) {
        Jobs.submit(task);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Jobs.submit(task);
    }
}
