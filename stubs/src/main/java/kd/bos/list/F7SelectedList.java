// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

/** The box of chosen items beside a picker; the user removes one item or all of them. */
public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** Shows these items (in place of the ones shown). */
    public void addItems(List<ValueTextItem> list) {
        items.clear();
        items.addAll(list);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    /** The user removes the item with this value, or all items when value is null. */
    public void remove(String value) {
        if (value == null) {
            items.clear();
        } else {
            items.removeIf(i -> value.equals(i.getValue()));
        }
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener l : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            l.RemoveClick(e);
        }
    }
}
