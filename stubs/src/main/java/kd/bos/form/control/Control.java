// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
// A control keeps the listeners that plug-ins register on it; the host's commands raise their events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<Object> listeners = new ArrayList<>();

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

    protected void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The listeners of one kind registered on this control. */
    public <T> List<T> getListeners(Class<T> kind) {
        List<T> list = new ArrayList<>();
        for (Object l : listeners) {
            if (kind.isInstance(l)) {
                list.add(kind.cast(l));
            }
        }
        return list;
    }

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }
}
