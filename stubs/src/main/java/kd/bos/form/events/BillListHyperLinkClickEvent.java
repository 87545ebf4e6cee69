// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, ListSelectedRow currentRow) {
        super(source);
        this.fieldName = fieldName;
        this.currentRow = currentRow;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
