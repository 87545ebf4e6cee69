// Stand-in for the Kingdee Cosmic platform class of this name: a dynamic form's view. It builds the controls and the
// plug-ins that the form's metadata names, raises the platform's events in order, runs operations, confirms, F7s,
// child forms, and shows messages (printed, and kept for tests).
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.FormMeta;
import kd.bos.standin.PageCache;
import kd.bos.standin.Query;
import kd.bos.standin.Session;
import kd.bos.standin.Store;

public class FormView implements IFormView, IDataModelChangeListener {
    protected final FormShowParameter parameter;
    protected final FormMeta meta;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected FormDataModel model;
    private final PageCache pageCache = new PageCache();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private Object[] confirm;
    private kd.bos.bill.OperationStatus status;
    private boolean closed;
    private Object returnData;

    public FormView(FormShowParameter parameter, FormMeta meta) {
        this.parameter = parameter;
        this.meta = meta;
        this.status = parameter.getStatus();
    }

    // ---- opening -------------------------------------------------------------------------------------------------

    protected List<String> pluginNames() {
        return meta.plugins;
    }

    protected void buildControls() {
        for (Map.Entry<String, JSONObject> e : meta.controls.entrySet()) {
            addControl(e.getKey(), e.getValue());
        }
    }

    protected Control addControl(String key, JSONObject c) {
        Control control;
        switch (c.getString("type")) {
            case "basedataedit": control = new BasedataEdit(); break;
            case "orgedit": control = new kd.bos.form.field.OrgEdit(); break;
            case "fieldedit": control = new FieldEdit(); break;
            case "entrygrid": control = new EntryGrid(); break;
            case "billlist": {
                BillList list = new BillList();
                list.setBillFormId(c.getString("entity"));
                list.setEntryKey(c.getString("entry"));
                if (c.getJSONArray("columns") != null) {
                    list.getColumns().addAll(c.getJSONArray("columns").toJavaList(String.class));
                }
                control = list;
                break;
            }
            case "decimaledit": control = new kd.bos.form.field.DecimalEdit(); break;
            case "cardentry": control = new kd.bos.form.cardentry.CardEntry(); break;
            case "listbox": control = new kd.bos.ext.form.control.Listbox(); break;
            case "customcontrol": control = new kd.bos.ext.form.control.CustomControl(); break;
            case "anchorcontrol": control = new kd.bos.ext.form.control.AnchorControl(); break;
            case "splitcontainer": control = new kd.bos.form.control.SplitContainer(); break;
            case "container": control = new kd.bos.form.container.Container(); break;
            case "tab": control = new kd.bos.form.container.Tab(); break;
            case "comboedit": control = new kd.bos.form.field.ComboEdit(); break;
            case "codeedit": control = new kd.bos.form.control.CodeEdit(); break;
            case "filtergrid": control = new kd.bos.form.control.FilterGrid(); break;
            case "mulbasedataedit": control = new kd.bos.form.field.MulBasedataEdit(); break;
            case "image": control = new kd.bos.form.control.Image(); break;
            case "button": control = new kd.bos.form.control.Button(); break;
            case "subentrygrid": control = new SubEntryGrid(); break;
            case "progressbar": control = new ProgressBar(); break;
            case "treeview": control = new TreeView(); break;
            case "search": control = new Search(); break;
            case "f7selectedlist": control = new F7SelectedList(); break;
            case "filtercontainer": control = new kd.bos.filter.FilterContainer(); break;
            case "label": control = new kd.bos.form.control.Label(); break;
            case "workcalendar": control = new kd.bos.form.control.WorkCalendar(); break;
            case "toolbar": {
                Toolbar bar = new Toolbar();
                JSONObject items = c.getJSONObject("items");
                if (items != null) {
                    items.forEach((k, v) -> bar.getItems().put(k, v == null ? "" : v.toString()));
                }
                control = bar;
                break;
            }
            default: control = new Control();
        }
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
        return control;
    }

    public void open() {
        pageCache.setPageId(getPageId());
        model = new FormDataModel(meta.getEntityType());
        model.setChangeListener(this);
        buildControls();
        for (String name : pluginNames()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plug-in " + name + " of " + meta.number + " cannot be made", e);
            }
        }
        fire(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        loadData();
        bind();
    }

    protected void bind() {
        for (Control c : controls.values()) {
            if (c instanceof SubEntryGrid) {
                ((SubEntryGrid) c).redraw();
            }
        }
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            model.createNewData(BusinessDataServiceHelper.loadSingle(pk, meta.number));
            EventObject loaded = new EventObject(this);
            fire(p -> p.afterLoadData(loaded));
        } else {
            newData();
        }
    }

    /** New data: createNewData and afterCreateNewData, in which values set raise no change events (as in beginInit). */
    protected void newData() {
        model.beginInit();
        try {
            BizDataEventArgs args = new BizDataEventArgs(model);
            fire(p -> p.createNewData(args));
            model.createNewData(args.getDataEntity() != null ? args.getDataEntity() : new DynamicObject(meta.getEntityType()));
            defaults();
            EventObject e = new EventObject(model);
            fire(p -> p.afterCreateNewData(e));
        } finally {
            model.endInit();
        }
    }

    /** An org field whose metadata says "default": "currentorg" starts with the current org. */
    private void defaults() {
        meta.controls.forEach((key, c) -> {
            if ("currentorg".equals(c.getString("default")) && model.getDataEntity().getDataEntityType().getProperty(key) != null) {
                model.getDataEntity().set(key, kd.bos.entity.datamodel.AbstractFormDataModel.reference(
                        (BasedataProp) meta.getEntityType().getProperty(key), kd.bos.context.RequestContext.get().getOrgId()));
            }
        });
    }

    protected void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public FormMeta getMeta() {
        return meta;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        fire(p -> p.beforeDeleteRow(e));
        if (e.isCancel()) {
            Session.print("  deleting rows of " + e.getEntryProp().getName() + " refused");
        }
    }

    // ---- IFormView -----------------------------------------------------------------------------------------------

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return Session.view(parameter.getParentPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Session.view(pageId);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(row < 0 ? k : k + "#" + row, enable);
        }
    }

    /** Whether a field of an entry row may be edited (the field's and the row's lock). */
    public boolean isEnabled(String key, int row) {
        return isEnabled(key) && enabled.getOrDefault(key + "#" + row, Boolean.TRUE);
    }

    @Override
    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    protected void notify(String kind, String message) {
        Session.print("  [" + kind + "] " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = new Object[]{message, options, listener};
        notify("confirm " + options, message);
    }

    /**
     * The ConfirmTypes argument is ignored in this stub; on the platform it sets the kind of
     * confirm box shown.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? message : message + " " + detail, options, listener);
    }

    /**
     * The buttonNames map is dropped here, so the buttons keep their default captions; on the
     * platform the map relabels the confirm's buttons.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener);
    }

    /**
     * The showTime argument is ignored in this stub, so the notification is printed like any
     * other; on the platform it sets how long the notification stays on screen.
     */
    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        notify("success", message);
    }

    @Override
    public void showMessage(String message) {
        notify("message", message);
    }

    /**
     * The MessageTypes argument is ignored here; every message is printed the same way, while the
     * platform styles the message box by its type.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        notify("message", detail == null || detail.isEmpty() ? message : message + " " + detail);
    }

    /** The user answers the open confirm: yes/ok, no, cancel (OK of OKCancel gives Yes). */
    public void answerConfirm(String answer) {
        if (confirm == null) {
            throw new IllegalStateException("No confirm is open on " + this);
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[2];
        MessageBoxOptions options = (MessageBoxOptions) confirm[1];
        confirm = null;
        MessageBoxResult result;
        switch (answer.toLowerCase()) {
            case "yes":
            case "ok": result = MessageBoxResult.Yes; break;
            case "no": result = options == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No; break;
            default: result = MessageBoxResult.Cancel;
        }
        if (listener == null) {
            return;
        }
        if (CLOSE_CHECK.equals(listener.getCallBackId()) && listener.getPlugin() == null) {
            if (result == MessageBoxResult.Yes) {
                release();
            }
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        child.setParentFormId(meta.number);
        if (child.getAppId() == null) {
            child.setAppId(parameter.getAppId());
        }
        Session.open(child);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    private static final String CLOSE_CHECK = "standin_closecheck";

    /** Closes the page (asking first when the data changed since it was loaded or saved); the parent's closedCallBack
     *  gets the returned data when the page was shown with a CloseCallBack. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (closed) {
            // a plug-in closed the page itself in beforeClosed
            return;
        }
        if (before.isCancel()) {
            Session.print("  closing cancelled");
            return;
        }
        if (List.of("bill", "basedata").contains(meta.kind) && !(this instanceof kd.bos.mvc.list.ListView) && status != kd.bos.bill.OperationStatus.VIEW
                && model.getDataChanged()) {
            // unsaved changes of a bill or base data: the user is asked before they are discarded
            String changes = model.getChangeDesc();
            showConfirm("检测到您有更改内容，是否不保存直接退出？", changes.isEmpty() ? null : changes.substring(0, changes.length() - 1),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CLOSE_CHECK));
            return;
        }
        release();
    }

    /** The page closes: pageRelease, then the parent's closedCallBack. */
    private void release() {
        closed = true;
        EventObject release = new EventObject(this);
        fire(p -> p.pageRelease(release));
        Session.closed(this);
        CloseCallBack cb = parameter.getCloseCallBack();
        FormView parent = Session.view(parameter.getParentPageId());
        if (cb != null && parent != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), returnData);
            parent.fire(p -> {
                if (cb.getPlugin() == p || p.getClass().getName().equals(cb.getPlugin())) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    /**
     * The user closes a child form that has no plug-in of its own, with the data chosen there: as its metadata's
     * "returns" says, one text, KEY=VALUE pairs as a map or as the form's data, or a JSON list of a class.
     */
    public void returnAndClose(List<String> args) {
        String kind = meta.returns == null ? "string" : meta.returns;
        Object data;
        if (kind.startsWith("list:")) {
            try {
                data = com.alibaba.fastjson.JSON.parseArray(String.join(" ", args), Class.forName(kind.substring(5)));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if ("string".equals(kind)) {
            data = args.isEmpty() ? null : String.join(" ", args);
        } else {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String a : args) {
                String[] kv = a.split("=", 2);
                map.put(kv[0], kv.length > 1 ? kv[1] : null);
            }
            if ("data".equals(kind)) {
                DynamicObject o = new DynamicObject(meta.getEntityType());
                map.forEach(o::set);
                data = o;
            } else {
                data = map;
            }
        }
        returnDataToParent(data);
        close();
    }

    /** The client polls each started progress bar of this page (waiting a little between polls) until it stops, at
     *  most the given number of polls; a new percentage is shown. */
    public void pollProgress(int polls) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (!(c instanceof ProgressBar)) {
                continue;
            }
            ProgressBar bar = (ProgressBar) c;
            for (int i = 0; i < polls && bar.isRunning() && !closed; i++) {
                int before = bar.getPercent();
                bar.poll();
                if (bar.getPercent() != before) {
                    Session.print("  " + meta.number + " " + c.getKey() + ": " + bar.getPercent() + "%");
                }
                if (bar.isRunning()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * The empty body here sends nothing; on the platform this pushes the model's current values to
     * the client so the page shows them.
     */
    @Override
    public void updateView() {
    }


    @Override
    public String getEntityId() {
        return meta.number;
    }

    @Override
    public IFormView getView(String pageId) {
        return Session.view(pageId);
    }

    @Override
    public void activate() {
        Session.activate(this);
    }

    /**
     * Nothing is sent in this stub; on the platform the other view's pending client actions go out
     * with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Empty in this stub; on the platform it refreshes the one control or field of that key on the
     * client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty in this stub, so no loading mask appears; on the platform the client shows a loading
     * mask with the given text.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    /**
     * Empty in this stub; on the platform it removes the loading mask that showLoading put up.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    /** Changes a control's look (e.g. its background "bc"): the user sees it. */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Session.print("  [" + key + "] " + metadata);
    }

    /**
     * Empty in this stub; on the platform it refreshes that field's cell on the given entry row of
     * the client.
     */
    public void updateView(String key, int row) {
    }

    @Override
    public void showErrMessage(String message, String detail) {
        notify("error", message + (detail == null || detail.isEmpty() ? "" : ": " + detail));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    /** The operation-result dialog: its title and message, each success line and each error. */
    @Override
    public void showOperationResult(OperationResult result, String title) {
        notify("result", ((title == null ? "" : title) + (result.getMessage() == null ? "" : " " + result.getMessage())).trim());
        for (Object ok : result.getSuccessPkIds()) {
            Session.print("    ok: " + ok);
        }
        for (kd.bos.entity.operate.result.IOperateInfo err : result.getAllErrorOrValidateInfo()) {
            Session.print("    error: " + err.getMessage());
        }
    }

    /**
     * Empty in this stub; on the platform the show parameter, with any changes a plug-in made to
     * it, is cached so that later requests of the page see it.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void download(String url) {
        notify("download", url);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (name, param) -> {
                if ("download".equals(name)) {
                    download(String.valueOf(param));
                }
            };
        }
        throw new IllegalArgumentException("The stand-in host has no view service " + type.getName());
    }

    // ---- operations ----------------------------------------------------------------------------------------------

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = meta.operations.get(operateKey);
        if (type == null) {
            throw new IllegalArgumentException("Form " + meta.number + " has no operation " + operateKey);
        }
        FormOperate op = DefaultEntityOperate.create(type);
        op.setOperateKey(operateKey);
        op.setType(type);
        op.setView(this);
        op.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result;
        if (before.isCancel()) {
            Session.print("  operation " + operateKey + " cancelled");
            result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        result = execute(op);
        for (kd.bos.entity.operate.result.IOperateInfo err : result.getAllErrorOrValidateInfo()) {
            notify("error", err.getMessage());
        }
        Session.print("  operation " + operateKey + (result.isSuccess() ? " done" : " failed")
                + (op.getOption().getVariables().isEmpty() ? "" : " " + op.getOption().getVariables()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** Does the work of an operation of this view's data, by its type. */
    public OperationResult execute(AbstractOperate op) {
        OperationResult r = new OperationResult();
        DynamicObject data = model.getDataEntity();
        String[] typeAndEntry = op.getType().split(":");
        // the data is checked before the operation plug-ins run, as the platform's validators come first
        boolean checked = List.of("save", "submit", "audit", "unaudit", "unsubmit", "enable", "disable").contains(typeAndEntry[0]);
        if (checked && !validate(r) || !kd.bos.standin.Meta.runOpPlugins(meta, op.getOperateKey(), new DynamicObject[]{data}, op.getOption(), r)) {
            return r;
        }
        switch (typeAndEntry[0]) {
            case "deleteentry": {
                int[] sel = ((EntryGrid) controls.get(typeAndEntry[1])).getSelectRows();
                for (int i = sel.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(typeAndEntry[1], sel[i]);
                }
                break;
            }
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
            case "enable":
            case "disable":
                OperationServiceHelper.perform(op.getOperateKey(), meta.number, new DynamicObject[]{data}, r);
                if (r.isSuccess()) {
                    model.setDataChanged(false);
                }
                break;
            case "delete":
                OperationServiceHelper.perform(op.getOperateKey(), meta.number, new DynamicObject[]{data}, r);
                break;
            case "new":
                newData();
                bind();
                break;
            case "copy":
                copyData(data);
                break;
            case "newentry":
                if (typeAndEntry.length > 1) {
                    model.createNewEntryRow(typeAndEntry[1]);
                    break;
                }
                for (IDataEntityProperty p : meta.getEntityType().getProperties()) {
                    if (p instanceof EntryProp) {
                        model.createNewEntryRow(p.getName());
                        break;
                    }
                }
                break;
            case "refresh":
                if (data != null && data.getLong("id") != 0L && Store.load(meta.getEntityType(), data.getPkValue()) != null) {
                    model.createNewData(Store.load(meta.getEntityType(), data.getPkValue()));
                    bind();
                }
                break;
            case "close":
                close();
                break;
            default:
                if (op.getType().startsWith("deleteentry:")) {
                    String entry = op.getType().substring("deleteentry:".length());
                    model.deleteEntryRows(entry, ((EntryGrid) controls.get(entry)).getSelectRows());
                    ((EntryGrid) controls.get(entry)).clearEntryState();
                }
                break;
        }
        return r;
    }

    /** The copy of a record as new data (no id, number or status), then afterCopyData. */
    private void copyData(DynamicObject data) {
        DynamicObject copy = new DynamicObject(meta.getEntityType());
        copyValues(data, copy, List.of("id", "masterid", "number", "status", "billno", "billstatus"));
        model.createNewData(copy);
        EventObject e = new EventObject(model);
        fire(p -> p.afterCopyData(e));
        bind();
    }

    /** Copies the stored values but those skipped, and the rows of the entries and sub-entries with new row ids. */
    private static void copyValues(DynamicObject from, DynamicObject to, List<String> skip) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : from.getDynamicObjectCollection(p.getName())) {
                    DynamicObject r = to.getDynamicObjectCollection(p.getName()).addNew();
                    copyValues(row, r, List.of());
                    r.set(r.getDataEntityType().getPrimaryKey().getName(), Store.genId());
                }
            } else if (!skip.contains(p.getName()) && Store.stored(p)) {
                to.set(p.getName(), p instanceof BasedataProp ? from.get(p.getName() + "_id") : from.get(p.getName()));
            }
        }
    }

    private boolean validate(OperationResult r) {
        check(meta.getEntityType(), model.getDataEntity(), r);
        return r.isSuccess();
    }

    private void check(EntityType t, DynamicObject o, OperationResult r) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    check((EntryType) ((EntryProp) p).getItemType(), row, r);
                }
                continue;
            }
            Control c = controls.get(p.getName());
            Boolean setting = c instanceof FieldEdit ? ((FieldEdit) c).getMustInputSetting() : null;
            if (setting == null && controls.get(t.getName()) instanceof EntryGrid) {
                setting = ((EntryGrid) controls.get(t.getName())).getMustInputs().get(p.getName());
            }
            boolean must = setting != null ? setting
                    : p instanceof FieldProp ? ((FieldProp) p).isMustInput() : p instanceof BasedataProp && ((BasedataProp) p).isMustInput();
            Object v = o.get(p.getName());
            if (must && (v == null || "".equals(v.toString().trim()))) {
                r.addErrorInfo(new OperateErrorInfo("请填写“" + p.getDisplayName() + "”。"));
            }
        }
    }

    // ---- what the user does (the host's commands) ----------------------------------------------------------------

    /** The toolbar holding an item, or null. */
    public Toolbar toolbarOf(String itemKey) {
        for (Control c : controls.values()) {
            if (c instanceof Toolbar && ((Toolbar) c).getItems().containsKey(itemKey)) {
                return (Toolbar) c;
            }
        }
        return null;
    }

    /** Clicks a toolbar item: itemClick, then the operation the item is bound to. */
    public void clickItem(String itemKey) {
        clickItem(itemKey, null);
    }

    /** Clicks a toolbar item, or the button (operation key) of a tab page's toolbar: beforeItemClick, itemClick, then
     * the operation a toolbar item is bound to. */
    public void clickItem(String itemKey, String pageOpKey) {
        for (Control c : controls.values()) {
            JSONObject pages = c instanceof kd.bos.form.container.Tab ? meta.controls.get(c.getKey()).getJSONObject("items") : null;
            if (pages != null && pages.containsKey(itemKey)) {
                kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(c, itemKey, pageOpKey);
                ItemClickEvent click = new ItemClickEvent(c, itemKey, pageOpKey);
                for (ItemClickListener l : new ArrayList<>(((kd.bos.form.container.Tab) c).getItemClickListeners())) {
                    l.beforeItemClick(before);
                    if (!before.isCancel()) {
                        l.itemClick(click);
                    }
                }
                if (before.isCancel()) {
                    Session.print("  click of " + pageOpKey + " cancelled");
                }
                return;
            }
        }
        Toolbar bar = null;
        for (Control c : controls.values()) {
            if (c instanceof Toolbar && ((Toolbar) c).getItems().containsKey(itemKey)) {
                bar = (Toolbar) c;
            }
        }
        if (bar == null) {
            throw new IllegalArgumentException("No toolbar item " + itemKey + " on " + meta.number);
        }
        if (!isVisible(itemKey) || !isVisible(bar.getKey())) {
            throw new IllegalStateException("Toolbar item " + itemKey + " is hidden");
        }
        String opKey = bar.getItems().get(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, opKey);
        for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            Session.print("  click of " + itemKey + " cancelled");
            return;
        }
        ItemClickEvent click = new ItemClickEvent(bar, itemKey, opKey);
        for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
            l.itemClick(click);
        }
        if (opKey != null && !opKey.isEmpty()) {
            invokeOperation(opKey);
        }
    }

    /** The user uploads files to an upload control: they are kept as temp files, whose urls the listeners get. */
    public void upload(String key, java.nio.file.Path... files) throws java.io.IOException {
        Object[] urls = new Object[files.length];
        for (int i = 0; i < files.length; i++) {
            try (java.io.InputStream in = java.nio.file.Files.newInputStream(files[i])) {
                urls[i] = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(files[i].getFileName().toString(), in, 3600);
            }
        }
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(controls.get(key), urls);
        for (kd.bos.form.control.events.UploadListener l : new ArrayList<>(((kd.bos.form.control.Image) controls.get(key)).getUploadListeners())) {
            l.upload(e);
        }
    }

    /** The user picks an item of a list box. */
    public void listboxClick(String key, String itemId) {
        kd.bos.ext.form.control.Listbox box = (kd.bos.ext.form.control.Listbox) controls.get(key);
        kd.bos.form.control.events.ListboxEvent e = new kd.bos.form.control.events.ListboxEvent(box, itemId);
        for (kd.bos.form.control.events.ListboxClickListener l : new ArrayList<>(box.getListboxClickListeners())) {
            l.listboxClick(e);
        }
    }

    /** Clicks a control (button, label …): its click listeners get the event with the control as source. */
    public void click(String key) {
        click(key, -1);
    }

    /** Clicks a control, or the cell of a field on an entry row (that row becomes the entry's current row). */
    public void click(String key, int row) {
        Control c = controls.get(key);
        if (c == null) {
            throw new IllegalArgumentException("No control " + key + " on " + meta.number);
        }
        focusRow(key, row);
        String card = meta.controls.get(key) == null ? null : meta.controls.get(key).getString("entry");
        if (row >= 0 && card != null) {
            // a control inside the cards of an entry: clicking it on a card selects that card first
            ((EntryGrid) controls.get(card)).selectRows(row);
            model.setEntryCurrentRowIndex(card, row);
        }
        if (!isVisible(key) || !isEnabled(key, row)) {
            throw new IllegalStateException("Control " + key + " is hidden or locked");
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(e);
        }
    }

    /** Clicks a cell of an entry grid: the row is selected, then the grid's listeners; an operation column runs its operation. */
    public void cellClick(String entry, String field, int row) {
        EntryGrid grid = (EntryGrid) controls.get(entry);
        grid.selectRows(row);
        for (Control c : controls.values()) {
            IDataEntityProperty p = meta.getEntityType().findProperty(c.getKey());
            if (c instanceof SubEntryGrid && p != null && p.getParent() != null && entry.equals(p.getParent().getName())) {
                ((SubEntryGrid) c).redraw();
            }
        }
        CellClickEvent e = new CellClickEvent(grid, field, row);
        for (CellClickListener l : new ArrayList<>(grid.getCellClickListeners())) {
            l.cellClick(e);
        }
        if (meta.operations.containsKey(field)) {
            if (grid instanceof SubEntryGrid && ((SubEntryGrid) grid).isItemHidden(row, field)) {
                throw new IllegalStateException("Operation " + field + " is hidden on row " + row);
            }
            invokeOperation(field);
        }
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    /** The user cannot type into a form opened for viewing, nor into a field that a plug-in locked on an entry row. */
    public void checkEditable(String field, int row) {
        if (status == kd.bos.bill.OperationStatus.VIEW) {
            throw new IllegalStateException(meta.number + " is open for viewing only");
        }
        if (!isEnabled(field)) {
            throw new IllegalStateException("Field " + field + " is locked");
        }
        if (row >= 0 && !enabled.getOrDefault(field + "#" + row, Boolean.TRUE)) {
            throw new IllegalStateException("Field " + field + " is locked on row " + row);
        }
    }

    /** The user goes to row N (from 0) of the entry that holds the field: it becomes the entry's current row. */
    public void focusRow(String field, int row) {
        IDataEntityProperty prop = meta.getEntityType().findProperty(field);
        if (row >= 0 && prop != null && prop.getParent() instanceof EntryType) {
            model.setEntryCurrentRowIndex(prop.getParent().getName(), row);
        }
    }

    /** Opens the F7 of a base-data field: beforeF7Select, then the candidates; null when a plug-in cancels it. */
    public List<DynamicObject> f7(String field, int row) {
        Control c = controls.get(field);
        if (!(c instanceof BasedataEdit)) {
            throw new IllegalArgumentException(field + " is not a base-data field of " + meta.number);
        }
        IDataEntityProperty fp = meta.getEntityType().findProperty(field);
        focusRow(field, row);
        checkEditable(field, row);
        BasedataProp prop = fp instanceof MulBasedataProp
                ? (BasedataProp) ((MulBasedataProp) fp).getItemType().getProperty("fbasedataid") : (BasedataProp) fp;
        String baseEntity = prop.getBaseEntityId();
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_listf7");
        sp.setBillFormId(baseEntity);
        sp.setLookUp(true);
        sp.setParentPageId(getPageId());
        sp.setParentFormId(meta.number);
        sp.setAppId(parameter.getAppId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, fp, row, sp);
        for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Session.print("  F7 of " + field + " cancelled");
            return null;
        }
        // the F7's list page opens (its list plug-ins and custom plug-ins run) and its rows are the candidates
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        kd.bos.mvc.list.ListView page = (kd.bos.mvc.list.ListView) Session.open(list, false);
        List<Object> pks = new ArrayList<>();
        page.getRows().forEach(r -> pks.add(r.get("id")));
        page.close();
        return Query.objects(baseEntity, new QFilter[]{new QFilter("id", "in", pks)}, "number");
    }

    /** Opens a base-data field's F7 and shows its candidates. */
    public void showF7(String field, int row) {
        List<DynamicObject> list = f7(field, row);
        if (list != null) {
            List<String> names = new ArrayList<>();
            for (DynamicObject o : list) {
                names.add(o.containsProperty("number") && o.getString("number") != null ? o.getString("number") : String.valueOf(o.getPkValue()));
            }
            Session.print("  candidates: " + (names.isEmpty() ? "(none)" : String.join(", ", names)));
        }
    }

    /**
     * Picks values in a base-data field's F7 (several, comma-separated, for a multi-select field): only the F7's
     * candidates may be taken; then afterF7Select.
     */
    public boolean pick(String field, String value, int row) {
        List<DynamicObject> candidates = f7(field, row);
        if (candidates == null) {
            return false;
        }
        List<DynamicObject> chosen = new ArrayList<>();
        for (String v : value.split(",")) {
            DynamicObject found = null;
            for (DynamicObject o : candidates) {
                if (v.equals(String.valueOf(o.getPkValue())) || (o.containsProperty("number") && v.equals(o.getString("number")))) {
                    found = o;
                }
            }
            if (found == null) {
                notify("error", v + " is not among the F7 candidates of " + field);
                return false;
            }
            chosen.add(found);
        }
        IDataEntityProperty fp = meta.getEntityType().findProperty(field);
        // set as any value: propertyChanged, and a change of the data
        model.setValue(field, fp instanceof MulBasedataProp ? chosen : chosen.get(0), row);
        Control c = controls.get(field);
        AfterF7SelectEvent e = new AfterF7SelectEvent(c);
        for (AfterF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getAfterF7SelectListeners())) {
            l.afterF7Select(e);
        }
        return true;
    }

    /** Imports one record into this form's entity: new data with its defaults in the model, beforeImportData, then the
     *  source values (base data by number) are set and the record saved; the form then shows its own data again. */
    public DynamicObject importData(Map<String, Object> source) {
        DynamicObject shown = model.getDataEntity();
        model.createNewData(new DynamicObject(meta.getEntityType()));
        defaults();
        DynamicObject o = model.getDataEntity();
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(this, source);
        fire(p -> p.beforeImportData(e));
        model.createNewData(shown);
        if (e.isCancel()) {
            notify("error", e.getCancelMessage());
            return null;
        }
        for (Map.Entry<String, Object> v : source.entrySet()) {
            IDataEntityProperty p = meta.getEntityType().getProperty(v.getKey());
            Object value = p instanceof BasedataProp ? kd.bos.entity.datamodel.AbstractFormDataModel.reference((BasedataProp) p, v.getValue()) : v.getValue();
            if (value == null && p instanceof BasedataProp && v.getValue() != null && !List.of("", "0").contains(v.getValue().toString())) {
                // a number that matches no record: the platform's import leaves the record out and says which value
                notify("error", "“" + p.getDisplayName() + "”的值“" + v.getValue() + "”不存在，引入失败。");
                return null;
            }
            o.set(v.getKey(), value);
        }
        Store.save(o);
        Session.print("  imported " + o);
        return o;
    }

    public DynamicObjectCollection entry(String key) {
        return model.getEntryEntity(key);
    }

    @Override
    public String toString() {
        return meta.number + " (" + getClass().getSimpleName() + " " + getPageId() + ")";
    }
}
