// Stand-in for the Kingdee Cosmic platform class of this name: a tab whose pages carry toolbars; a click on a page's
// toolbar reaches the tab's item listeners with the page as item key and the button's operation key.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String current;

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }


    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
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
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }
}
