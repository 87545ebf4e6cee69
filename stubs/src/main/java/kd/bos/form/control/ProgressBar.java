// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: once started, the client polls it (the host's "tick") and its listeners give the percentage. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /** One poll of the client: every listener is asked for the progress. */
    public void poll() {
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            ProgressEvent e = new ProgressEvent(this);
            e.setProgress(percent);
            l.onProgress(e);
            percent = e.getProgress();
        }
    }
}
