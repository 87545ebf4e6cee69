// Stand-in for the Kingdee Cosmic platform class of this name: the selected rows of a list changed.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Object> newRows;

    public SelectRowsEvent(Object source, List<Object> newRows) {
        super(source);
        this.newRows = newRows;
    }

    /** The primary keys of the rows selected now. */
    public List<Object> getNewRows() {
        return newRows;
    }
}
