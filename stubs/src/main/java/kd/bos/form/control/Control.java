// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;
    private final java.util.List<kd.bos.form.control.events.ClickListener> clickListeners = new java.util.ArrayList<>();

    public void addClickListener(kd.bos.form.control.events.ClickListener l) {
        clickListeners.add(l);
    }

    /** The user clicks the control. */
    public void click() {
        java.util.EventObject e = new java.util.EventObject(this);
        for (kd.bos.form.control.events.ClickListener l : new java.util.ArrayList<>(clickListeners)) {
            l.click(e);
        }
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
