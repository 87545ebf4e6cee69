// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control.events;

import java.util.EventObject;

/** The user clicked the F7 button of a filter grid row's value. */
public class FilterGridF7ClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private boolean cancel;

    public FilterGridF7ClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
