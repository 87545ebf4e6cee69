// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private String activeItem;

    public void addListboxClickListener(ListboxClickListener listener) {
        addListener(listener);
    }

    public void addItems(List<ListboxItem> list) {
        items.addAll(list);
    }

    public List<ListboxItem> getItems() {
        return items;
    }

    public void activeItem(String itemId) {
        activeItem = itemId;
    }

    public String getActiveItem() {
        return activeItem;
    }

    /** The item is clicked: it becomes active and the listeners hear it. */
    public void listboxClick(String itemId) {
        activeItem = itemId;
        ListboxEvent e = new ListboxEvent(this, itemId);
        for (ListboxClickListener l : getListeners(ListboxClickListener.class)) {
            l.listboxClick(e);
        }
    }
}
