// Stand-in for the Kingdee Cosmic platform class of this name: while started, the host calls onProgress of its
// listeners (the client's polling) until stop().
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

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

    /**
     * The text is ignored in this stub; the platform shows it on the bar.
     */
    public void setPercent(int percent, String text) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** One poll of the client: every listener is asked for the progress; at 100% the client stops polling. */
    public void poll() {
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            kd.bos.form.control.events.ProgressEvent e = new kd.bos.form.control.events.ProgressEvent(this);
            e.setProgress(percent);
            l.onProgress(e);
            percent = e.getProgress();
        }
        if (percent >= 100) {
            running = false;
        }
    }
}
