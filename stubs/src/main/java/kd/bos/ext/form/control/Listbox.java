// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private final List<ListboxItem> items = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public List<ListboxClickListener> getListboxClickListeners() {
        return listeners;
    }

    public void addItems(List<ListboxItem> list) {
        items.addAll(list);
    }

    private String activeItem;

    public void activeItem(String itemId) {
        activeItem = itemId;
    }

    public String getActiveItem() {
        return activeItem;
    }

    /** The item is clicked: it becomes active and the listeners hear it. */
    public void listboxClick(String itemId) {
        activeItem = itemId;
        kd.bos.form.control.events.ListboxEvent e = new kd.bos.form.control.events.ListboxEvent(this, itemId);
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(e);
        }
    }

    public List<ListboxItem> getItems() {
        return items;
    }
}
