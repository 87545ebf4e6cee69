// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control.events;

public interface FilterGridF7ClickListener {
    void filterGridF7Click(FilterGridF7ClickEvent evt);
}
