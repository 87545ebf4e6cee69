// Stand-in for the Kingdee Cosmic platform class of this name: a list of an entity's records (one row per row of its
// entry, when the metadata names one) embedded in a form, with filters, selected rows and hyperlink clicks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class BillList extends Control {
    private String billFormId;
    private String entryKey;
    private final List<String> columns = new ArrayList<>();
    private final List<QFilter> filters = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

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

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setDataPermQFilters(List<QFilter> list) {
        filters.clear();
        filters.addAll(list);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** Queries the rows again (the selection is cleared). */
    public void refresh() {
        StringBuilder select = new StringBuilder("id");
        if (entryKey != null) {
            select.append(',').append(entryKey).append(".id entryid");
        }
        for (String c : columns) {
            select.append(',').append(c);
        }
        rows.clear();
        rows.addAll(Query.rows(billFormId, select.toString(), filters.toArray(new QFilter[0]), "id", -1));
        selectedRows.clear();
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    private ListSelectedRow row(int i) {
        Map<String, Object> r = rows.get(i);
        return new ListSelectedRow(r.get("id"), entryKey, r.get("entryid"), i);
    }

    public void selectRows(int... indexes) {
        selectedRows.clear();
        for (int i : indexes) {
            selectedRows.add(row(i));
        }
    }

    /** The user clicks the hyperlink of row i. */
    public void clickHyperLink(int i) {
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, row(i));
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
