// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private String billFormId;

    public String getEntityId() {
        return billFormId;
    }

    /** Selects these rows again (after a refresh). */
    public void putSelectedRows(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        ((kd.bos.mvc.list.ListView) view).getSelectedRows().clear();
        ((kd.bos.mvc.list.ListView) view).getSelectedRows().addAll(rows);
    }

    public void activeView(String pageId) {
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
