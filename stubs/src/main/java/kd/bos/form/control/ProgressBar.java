// Stand-in for the Kingdee Cosmic platform class of this name: while started, the client asks the server for progress
// again and again; here start() itself plays those requests (ticks) until the bar stops: each calls onProgress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.standin.Session;

public class ProgressBar extends Control {
    /** Ticks that start() plays at most. */
    public static int autoTicks = 50;
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener l) {
        listeners.add(l);
    }

    public void start() {
        running = true;
        for (int i = 0; i < autoTicks && running; i++) {
            tick();
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** One request of the client: onProgress on every listener, then the percentage shown. */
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
