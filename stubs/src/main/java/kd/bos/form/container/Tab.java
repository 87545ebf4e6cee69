// Stand-in for the Kingdee Cosmic platform class of this name: a tab container; activating a page tells the listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String current;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The plug-in shows a page (no event). */
    public void activeTab(String tabKey) {
        current = tabKey;
    }

    public String getCurrentTab() {
        return current;
    }

    /** The user clicks a page: tabSelected on the listeners. */
    public void select(String tabKey) {
        current = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
