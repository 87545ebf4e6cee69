// Stand-in for the Kingdee Cosmic platform class of this name: a list of an entity's records. The grid of a list form
// ("billlistap" of a list view) keeps its rows, selection and query in that view; a bill list embedded in a form (one row
// per row of its entry, when the metadata names one) keeps its own, with filters, selected rows and hyperlink clicks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class BillList extends Control {
    private String billFormId;
    private String entryKey;
    private final List<String> columns = new ArrayList<>();
    private final List<QFilter> filters = new ArrayList<>();
    private FilterParameter queryFilterParameter;
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    /** Selects these rows again (after a refresh). */
    public void putSelectedRows(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        ((kd.bos.mvc.list.ListView) view).putSelectedRows(rows);
    }

    public void activeView(String pageId) {
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The grid of a list form: its rows, selection and query are the list view's. */
    private ListView list() {
        return view instanceof ListView && "billlistap".equals(key) ? (ListView) view : null;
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

    private Object focusRowPkId;

    public String getEntityId() {
        return billFormId;
    }

    public void setFocusRowPkId(Object pk) {
        focusRowPkId = pk;
    }

    public void setClearSelection(Boolean clear) {
        if (Boolean.TRUE.equals(clear)) {
            selectedRows.clear();
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The key of the list control. */
    public String getEntryKey() {
        return key;
    }

    public void setMainOrgQFilter(QFilter filter) {
        setFilter(filter);
    }

    public void setFilter(QFilter filter) {
        setQueryFilterParameter(new FilterParameter(filter, null));
    }

    public void setFilterParameter(FilterParameter parameter) {
        setQueryFilterParameter(parameter);
    }

    public void refreshData() {
        refresh();
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    /** The user clicks row i: it is selected, and the row click listeners are told. */
    public void rowClick(int i) {
        selectRows(i);
        ListRowClickEvent e = new ListRowClickEvent(this, row(i));
        for (ListRowClickListener l : new ArrayList<>(listRowClickListeners)) {
            l.listRowClick(e);
        }
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public List<SelectRowsEventListener> getSelectRowsListeners() {
        return selectRowsListeners;
    }

    public void setQueryFilterParameter(FilterParameter parameter) {
        if (list() != null) {
            list().setQueryFilterParameter(parameter);
        } else {
            queryFilterParameter = parameter;
        }
    }

    /** Queries the rows again (the selection is cleared). */
    public void refresh() {
        if (list() != null) {
            list().refresh();
            return;
        }
        if (columns.isEmpty() && billFormId != null) {
            columns.addAll(kd.bos.standin.Meta.form(billFormId).listColumns);
        }
        StringBuilder select = new StringBuilder("id");
        if (entryKey != null) {
            select.append(',').append(entryKey).append(".id entryid");
        }
        for (String c : columns) {
            select.append(',').append(c);
        }
        List<QFilter> all = new ArrayList<>(filters);
        if (queryFilterParameter != null) {
            all.add(queryFilterParameter.getFilter());
        }
        rows.clear();
        rows.addAll(Query.rows(billFormId, select.toString(), all.toArray(new QFilter[0]), "id", -1));
        selectedRows.clear();
    }

    public List<Map<String, Object>> getRows() {
        return list() != null ? list().getRows() : rows;
    }

    /** A copy of the selection, as the client sends it: a refresh does not empty what a plug-in kept. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(list() != null ? list().getSelectedRows() : selectedRows);
        return copy;
    }

    /** The primary key of the row with the focus (the last one selected), or null. */
    public Object getFocusRowPkId() {
        if (focusRowPkId != null) {
            return focusRowPkId;
        }
        ListSelectedRowCollection selected = getSelectedRows();
        return selected.isEmpty() ? null : selected.get(selected.size() - 1).getPrimaryKeyValue();
    }

    public void clearSelection() {
        (list() != null ? list().getSelectedRows() : selectedRows).clear();
    }

    private ListSelectedRow row(int i) {
        Map<String, Object> r = getRows().get(i);
        return new ListSelectedRow(r.get("id"), entryKey, r.get("entryid"), i);
    }

    public void selectRows(int... indexes) {
        if (list() != null) {
            list().selectRows(indexes);
            return;
        }
        selectedRows.clear();
        for (int i : indexes) {
            selectedRows.add(row(i));
        }
    }

    /** The user clicks the hyperlink of row i. */
    public void clickHyperLink(int i) {
        clickHyperLink(i, null);
    }

    /** The user clicks the hyperlink in column fieldName of row i. */
    public void clickHyperLink(int i, String fieldName) {
        if (list() != null) {
            // the grid of a list form: the list's plug-ins get billListHyperLinkClick
            list().hyperLinkClick(fieldName, i);
            return;
        }
        focusRowPkId = rows.get(i).get("id");
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, fieldName, row(i));
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
