// Stand-in for the Kingdee Cosmic platform class of this name: the list of an entity. Its plug-ins are the metadata's
// list plug-ins; it has the common filter columns, setFilter on each query, selected rows, and the list operations.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Query;
import kd.bos.standin.Session;
import kd.bos.standin.Store;

public class ListView extends FormView {
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(ListShowParameter parameter, FormMeta meta) {
        super(parameter, meta);
    }

    @Override
    protected List<String> pluginNames() {
        return meta.listPlugins;
    }

    @Override
    protected void buildControls() {
        BillList list = (BillList) addControl("billlistap", new JSONObject().fluentPut("type", "billlist"));
        list.setBillFormId(meta.number);
        addControl("filtercontainerap", new JSONObject().fluentPut("type", "filtercontainer"));
    }

    @Override
    public void open() {
        super.open();
        refresh();
    }

    @Override
    protected void loadData() {
        model = new FormDataModel(new MainEntityType("bos_list"));
        model.setChangeListener(this);
        model.createNewData();
        List<FilterColumn> columns = new ArrayList<>();
        for (String f : meta.listFilters) {
            columns.add(new CommonFilterColumn(f));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, new FilterContainerInitEvent(this, columns));
        listFire(p -> p.filterContainerInit(args));
        for (FilterColumn c : columns) {
            List<Object> defaults = ((CommonFilterColumn) c).getDefaultValues();
            if (!defaults.isEmpty()) {
                filterValues.put(c.getFieldName(), values(defaults));
            }
        }
    }

    private static List<Object> values(List<Object> raw) {
        List<Object> list = new ArrayList<>();
        for (Object v : raw) {
            list.add(v instanceof String && ((String) v).matches("\\d{1,18}") ? Long.valueOf((String) v) : v);
        }
        return list;
    }

    private void listFire(java.util.function.Consumer<IListPlugin> event) {
        fire(p -> {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        });
    }

    /** Runs the list's query again: the filter columns' values and what setFilter adds. */
    public List<Map<String, Object>> refresh() {
        List<QFilter> filters = new ArrayList<>();
        filterValues.forEach((field, vals) -> filters.add(new QFilter(field, "in", vals)));
        SetFilterEvent e = new SetFilterEvent(this, filters);
        listFire(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.removeIf(f -> f == null);
        StringBuilder select = new StringBuilder("id");
        for (String c : meta.listColumns) {
            select.append(',').append(c);
        }
        rows.clear();
        rows.addAll(Query.rows(meta.number, select.toString(), all.toArray(new QFilter[0]), e.getOrderBy() == null ? "id" : e.getOrderBy(), -1));
        selectedRows.clear();
        return rows;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected ListSelectedRowCollection selectedData() {
        return getSelectedRows();
    }

    /** Selects list rows by their index (from 0): each with its bill number, bill status and main org. */
    public void selectRows(int... indexes) {
        selectedRows.clear();
        for (int i : indexes) {
            selectedRows.add(selectedRow(i));
        }
    }

    private ListSelectedRow selectedRow(int index) {
        Object pk = rows.get(index).get("id");
        MainEntityType t = meta.getEntityType();
        String org = meta.listMainOrg != null ? meta.listMainOrg : t.getProperty("org") != null ? "org" : null;
        DynamicObject o = Store.load(t, pk);
        return new ListSelectedRow(pk, t.getProperty("billno") == null ? null : o.getString("billno"),
                t.getProperty("billstatus") == null ? null : o.getString("billstatus"),
                org == null || o.getDynamicObject(org) == null ? null : o.getDynamicObject(org).getPkValue(), index);
    }

    /** The user clicks the hyperlink of a field in a row: the plug-ins may take it, else the row's bill opens. */
    public void hyperLink(int index, String fieldName) {
        ListSelectedRow row = selectedRow(index);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
                new kd.bos.form.events.BillListHyperLinkClickEvent(getControl("billlistap"), fieldName, row));
        listFire(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openBill(row.getPrimaryKeyValue());
        }
    }

    /** The compare items a combo column offers in the list's filter, after listColumnCompareTypesSet. */
    public List<kd.bos.entity.ValueMapItem> compareItems(String fieldName) {
        IDataEntityProperty p = meta.getEntityType().getProperty(fieldName);
        List<kd.bos.entity.ValueMapItem> items = new ArrayList<>(((kd.bos.entity.property.ComboProp) p).getComboItems());
        kd.bos.form.events.ListColumnCompareTypesSetEvent e = new kd.bos.form.events.ListColumnCompareTypesSetEvent(this, fieldName, items);
        listFire(pl -> pl.listColumnCompareTypesSet(e));
        return items;
    }

    /** The user searches: the filter columns take these values; filterContainerAfterSearchClick; the list is queried. */
    public void search(Map<String, List<Object>> values) {
        values.forEach((k, v) -> filterValues.put(k, values(v)));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, filterValues);
        listFire(p -> p.filterContainerAfterSearchClick(args));
        refresh();
    }

    /** The F7 of a filter column: its candidates after filterContainerBeforeF7Select. */
    public List<DynamicObject> filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        listFire(p -> p.filterContainerBeforeF7Select(e));
        if (e.isCancel()) {
            return null;
        }
        IDataEntityProperty p = meta.getEntityType().getProperty(fieldName.split("\\.")[0]);
        String ref = ((BasedataProp) p).getBaseEntityId();
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.removeIf(f -> f == null);
        return Query.objects(ref, filters.toArray(new QFilter[0]), "number");
    }

    /** Opens the edit form of a list row (by index) or of a new record. */
    public FormView openBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(meta.number);
        p.setPkId(pk);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, p);
        listFire(pl -> pl.beforeShowBill(e));
        showForm(p);
        return Session.current();
    }

    @Override
    public OperationResult execute(AbstractOperate op) {
        OperationResult r = new OperationResult();
        List<DynamicObject> objs = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            objs.add(Store.load(meta.getEntityType(), row.getPrimaryKeyValue()));
        }
        if (!kd.bos.standin.Meta.runOpPlugins(meta, op.getOperateKey(), objs.toArray(new DynamicObject[0]), op.getOption(), r)) {
            return r;
        }
        switch (op.getType()) {
            case "new":
                openBill(null);
                break;
            case "edit":
                openBill(getSelectedRows().isEmpty() ? null : getSelectedRows().get(0).getPrimaryKeyValue());
                break;
            case "refresh":
                refresh();
                break;
            case "delete":
                for (ListSelectedRow row : getSelectedRows()) {
                    Store.delete(meta.getEntityType(), row.getPrimaryKeyValue());
                    r.getSuccessPkIds().add(row.getPrimaryKeyValue());
                }
                refresh();
                break;
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                for (ListSelectedRow row : getSelectedRows()) {
                    DynamicObject o = Store.load(meta.getEntityType(), row.getPrimaryKeyValue());
                    String status = o.containsProperty("billstatus") ? "billstatus" : "status";
                    String s = Map.of("submit", "B", "audit", "C", "unaudit", "A").get(op.getType());
                    if (s != null) {
                        o.set(status, s);
                    }
                    if (op.getType().endsWith("able")) {
                        o.set("enable", "enable".equals(op.getType()) ? "1" : "0");
                    }
                    Store.save(o);
                    r.getSuccessPkIds().add(o.getPkValue());
                }
                refresh();
                break;
            default:
                break;
        }
        return r;
    }
}
