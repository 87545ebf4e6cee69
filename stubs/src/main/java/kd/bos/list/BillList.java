// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;

/** A list of an entity's rows: the list page's own (billlistap), or one embedded in a form with its filter. */
public class BillList extends Control {
    private String billFormId;
    private QFilter filter;
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private boolean isPageList() {
        return view instanceof ListView && "billlistap".equals(key);
    }

    public String getEntryKey() {
        return key;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return isPageList() ? ((ListView) view).getSelectedRows() : selectedRows;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setFilterParameter(FilterParameter parameter) {
        this.filter = parameter.getFilter();
    }

    public void addListRowClickListener(ListRowClickListener l) {
        rowClickListeners.add(l);
    }

    public void refresh() {
        if (isPageList()) {
            ((ListView) view).refresh();
        } else {
            refreshData();
        }
    }

    /** Queries the rows again with the list's filter (the columns of the entity's list). */
    public void refreshData() {
        if (isPageList()) {
            ((ListView) view).refresh();
            return;
        }
        StringBuilder select = new StringBuilder("id");
        for (String c : Meta.form(billFormId).listColumns) {
            select.append(',').append(c);
        }
        rows.clear();
        rows.addAll(Query.rows(billFormId, select.toString(), filter == null ? new QFilter[0] : new QFilter[]{filter}, "id", -1));
        selectedRows.clear();
    }

    public List<Map<String, Object>> getRows() {
        return isPageList() ? ((ListView) view).getRows() : rows;
    }

    /** The user clicks row i: it is selected, then listRowClick. */
    public void rowClick(int i) {
        selectedRows.clear();
        selectedRows.add(new ListSelectedRow(rows.get(i).get("id")));
        ListRowClickEvent e = new ListRowClickEvent(this, i);
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(e);
        }
    }
}
