// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.threads;

import kd.bos.standin.Jobs;

/** Runs work on a real executor (the host's "wait" command waits for it). */
public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        Jobs.submit(task);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Jobs.submit(task);
    }
}
