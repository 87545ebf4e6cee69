// Stand-in for the Kingdee Cosmic platform interface of this name: a pool of worker threads.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);

    /** Takes no more tasks and waits until the submitted ones have finished. */
    void close();
}
