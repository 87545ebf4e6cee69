// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
// A control keeps the listeners that plug-ins register on it; the host's commands raise their events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    protected void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The listeners of one kind (tree, list box, row click, tab, hyperlink …) registered on this control. */
    public <T> List<T> getListeners(Class<T> kind) {
        List<T> list = new ArrayList<>();
        for (Object l : listeners) {
            if (kind.isInstance(l)) {
                list.add(kind.cast(l));
            }
        }
        return list;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
