// Stand-in for the Kingdee Cosmic platform class of this name: the grid of a list; its rows, selection and query live
// in the list view it belongs to.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private String billFormId;
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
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

    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    /** The primary key of the row with the focus (the last one selected), or null. */
    public Object getFocusRowPkId() {
        ListSelectedRowCollection rows = list().getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1).getPrimaryKeyValue();
    }

    public void setQueryFilterParameter(FilterParameter parameter) {
        list().setQueryFilterParameter(parameter);
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().getSelectedRows().clear();
    }
}
