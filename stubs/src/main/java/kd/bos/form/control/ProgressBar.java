// Stand-in for the Kingdee Cosmic platform class of this name: while started, the host calls onProgress of its
// listeners (the client's polling) until stop().
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.standin.Session;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private volatile boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /** One poll of the client: onProgress on every listener; a new percentage is shown. */
    public void tick() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        if (e.getProgress() != percent) {
            percent = e.getProgress();
            Session.print("  [" + key + "] " + percent + "%");
        }
    }
}
