// Stand-in for the Kingdee Cosmic platform class of this name: the list of an entity. Its plug-ins are the metadata's
// list plug-ins and the custom plug-ins its opener adds; it has the common filter columns, setFilter on each query,
// selected rows, and the list operations.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Query;
import kd.bos.standin.Session;
import kd.bos.standin.Store;

/**
 * Simulates an entity's list form in memory: open runs the base form's open and then refresh,
 * which queries the rows through Query. The query combines the filter columns' values (defaults
 * set by list plug-ins in filterContainerInit, or search values), the setFilter event's filters,
 * the show parameter's filters and its use-org ids. Selecting rows loads each record from Store to
 * fill in its number, status and main org, and every selection or refresh replaces the earlier
 * selection. Row operations are refused while nothing is selected. Other operations open the bill
 * form, refresh, export the rows to an .xlsx file with Apache POI, or run through
 * OperationServiceHelper and then query again.
 */
public class ListView extends FormView {
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    /** the operation types that work on the selected rows. */
    private static final List<String> ON_ROWS = List.of("copy", "delete", "save", "submit", "unsubmit", "audit", "unaudit", "enable", "disable");
    private FilterParameter queryFilterParameter;

    public ListView(ListShowParameter parameter, FormMeta meta) {
        super(parameter, meta);
    }

    /** The list's plug-ins, then the custom plug-ins that its opener added (ListShowParameter.addCustPlugin). */
    @Override
    protected List<String> pluginNames() {
        List<String> names = new ArrayList<>(meta.listPlugins);
        names.addAll(((ListShowParameter) parameter).getCustPlugins());
        return names;
    }

    @Override
    protected void buildControls() {
        BillList list = (BillList) addControl("billlistap", new JSONObject().fluentPut("type", "billlist"));
        list.setBillFormId(meta.number);
        addControl("filtercontainerap", new JSONObject().fluentPut("type", "filtercontainer"));
        // the split container whose left panel holds the list's tree (e.g. the groups of the entity)
        addControl("splitcontainerap", new JSONObject().fluentPut("type", "splitcontainer"));
        if (meta.listForm != null) {
            meta.listForm.controls.forEach(this::addControl);
        }
    }

    @Override
    public void open() {
        super.open();
        refresh();
    }

    @Override
    protected void loadData() {
        model = new FormDataModel(meta.listForm != null ? meta.listForm.getEntityType() : new MainEntityType("bos_list"));
        model.setChangeListener(this);
        model.createNewData();
        EventObject created = new EventObject(model);
        fire(p -> p.afterCreateNewData(created));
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
        if (queryFilterParameter != null) {
            filters.add(queryFilterParameter.getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        listFire(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        ListShowParameter sp = (ListShowParameter) parameter;
        all.addAll(sp.getListFilterParameter().getQFilters());
        if (sp.getUseOrgIds() != null && meta.getEntityType().getProperty("org") != null) {
            all.add(new QFilter("org", "in", sp.getUseOrgIds()));
        }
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

    public String getBillFormId() {
        return meta.number;
    }

    /** The user clicks a hyperlink column of row i; the list's plug-ins get billListHyperLinkClick. */
    public void hyperLinkClick(String fieldName, int i) {
        ListSelectedRow row = new ListSelectedRow(rows.get(i).get("id"), null, null, i);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(fieldName,
                new kd.bos.form.events.BillListHyperLinkClickEvent(getControl("billlistap"), fieldName, row));
        ((BillList) getControl("billlistap")).setFocusRowPkId(row.getPrimaryKeyValue());
        listFire(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openBill(row.getPrimaryKeyValue());
        }
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setQueryFilterParameter(FilterParameter parameter) {
        queryFilterParameter = parameter;
    }

    /** Selects list rows by their index (from 0); the select-rows listeners of the grid are told. */
    public void selectRows(int... indexes) {
        selectedRows.clear();
        List<Object> pks = new ArrayList<>();
        for (int i : indexes) {
            selectedRows.add(selectedRow(rows.get(i).get("id")));
            pks.add(rows.get(i).get("id"));
        }
        BillList grid = getControl("billlistap");
        SelectRowsEvent e = new SelectRowsEvent(grid, pks);
        for (SelectRowsEventListener l : new ArrayList<>(grid.getSelectRowsListeners())) {
            l.selectRowsChange(e);
        }
    }

    /** Selects the kept rows again by their keys, among the list's current rows and with their current values. */
    public void putSelectedRows(List<ListSelectedRow> kept) {
        selectedRows.clear();
        for (ListSelectedRow r : kept) {
            if (rows.stream().anyMatch(x -> r.getPrimaryKeyValue().equals(x.get("id")))) {
                selectedRows.add(selectedRow(r.getPrimaryKeyValue()));
            }
        }
    }

    /** The user double-clicks row i (from 0): it is selected, and the row double-click listeners are told. */
    public void doubleClick(int i) {
        selectRows(i);
        BillList grid = getControl("billlistap");
        ListRowClickEvent e = new ListRowClickEvent(grid, selectedRows.get(0));
        for (ListRowClickListener l : new ArrayList<>(grid.getListRowClickListeners())) {
            l.listRowDoubleClick(e);
        }
    }

    /** A selected row with its record's number, status and main org (the list's "mainorg", else the create org). */
    private ListSelectedRow selectedRow(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        DynamicObject o = Store.load(meta.getEntityType(), pk);
        if (o != null) {
            row.setNumber(o.containsProperty("number") ? o.getString("number") : null);
            row.setBillNo(o.containsProperty("billno") ? o.getString("billno") : null);
            row.setName(o.containsProperty("name") ? o.getString("name") : null);
            String status = o.containsProperty("billstatus") ? "billstatus" : o.containsProperty("status") ? "status" : null;
            row.setBillStatus(status == null ? null : o.getString(status));
            String org = meta.listMainOrg != null ? meta.listMainOrg
                    : o.containsProperty("createorg") ? "createorg" : o.containsProperty("org") ? "org" : null;
            row.setMainOrgId(org == null ? null : o.getLong(org));
        }
        return row;
    }

    /** Exports the selected rows (all rows when none is selected) to an Excel file that the user downloads. */
    private void export() {
        StringBuilder columns = new StringBuilder("id");
        meta.listColumns.forEach(c -> columns.append(',').append(c));
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(this, columns.toString());
        listFire(p -> p.beforeQueryOfExport(before));
        List<Object> pks = new ArrayList<>();
        (selectedRows.isEmpty() ? rows.stream().map(r -> r.get("id")) : selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)).forEach(pks::add);
        DynamicObject[] data = Query.objects(meta.number, new QFilter[]{new QFilter("id", "in", pks)}, "id").toArray(new DynamicObject[0]);
        AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(this, data);
        listFire(p -> p.afterQueryOfExport(after));
        List<String[]> fields = Query.parseSelect(before.getSelectFields());
        List<Map<String, Object>> values = Query.rows(meta.number, before.getSelectFields(), new QFilter[]{new QFilter("id", "in", pks)}, "id", -1);
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet();
            org.apache.poi.ss.usermodel.Row head = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                head.createCell(c).setCellValue(fields.get(c)[1]);
            }
            for (Map<String, Object> v : values) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int c = 0; c < fields.size(); c++) {
                    Object cell = v.get(fields.get(c)[1]);
                    row.createCell(c).setCellValue(cell instanceof DynamicObject ? String.valueOf(((DynamicObject) cell).getPkValue()) : cell == null ? "" : cell.toString());
                }
            }
            java.io.File file = java.io.File.createTempFile(meta.number + "_", ".xlsx");
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                book.write(out);
            }
            ExportFileEvent written = new ExportFileEvent(this, file);
            listFire(p -> p.afterExportFile(written));
            download(file.getPath());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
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
        BillShowParameter p = "basedata".equals(meta.kind) ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
        p.setFormId(meta.number);
        p.setPkId(pk);
        p.setStatus(pk == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, p);
        listFire(l -> l.beforeShowBill(e));
        if (e.isCancel()) {
            return null;
        }
        showForm(p);
        return Session.current();
    }

    /** An operation on the selected rows with none selected is refused before the plug-ins run; new, edit (a plug-in's
     *  hyperlink opens the focused row), refresh, export and the plug-ins' own (donothing) operations need none. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        if (selectedRows.isEmpty() && ON_ROWS.contains(meta.operations.get(operateKey))) {
            showTipNotification("请选择要执行的数据。");
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        return super.invokeOperation(operateKey, option);
    }

    @Override
    public OperationResult execute(AbstractOperate op) {
        OperationResult r = new OperationResult();
        List<DynamicObject> objs = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            objs.add(Store.load(meta.getEntityType(), row.getPrimaryKeyValue()));
        }
        // a copy's operation plug-ins run once, on the bill that copies
        if (!"copy".equals(op.getType()) && !kd.bos.standin.Meta.runOpPlugins(meta, op.getOperateKey(), objs.toArray(new DynamicObject[0]), op.getOption(), r)) {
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
            case "export":
                export();
                break;
            case "copy":
                FormView bill = openBill(getSelectedRows().get(0).getPrimaryKeyValue());
                if (bill != null) {
                    bill.execute(op);
                }
                break;
            case "delete":
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
            case "enable":
            case "disable":
                OperationServiceHelper.perform(op.getOperateKey(), meta.number, objs.toArray(new DynamicObject[0]), r);
                refresh();
                break;
            default:
                break;
        }
        return r;
    }
}
