// Stand-in host: the start of the program. It plays the Kingdee Cosmic web client: reads commands, one a line, from a
// script file (or standard input) and prints what a user would see. See README.md for the commands.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.RefIdProp;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class Host {
    /** The tokens of the current command that were typed in quotes. */
    private final java.util.Set<String> quoted = new java.util.HashSet<>();

    public static void main(String[] args) throws IOException {
        Host host = start();
        if (args.length == 0) {
            host.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        } else {
            for (String file : args) {
                try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    host.run(r);
                }
            }
        }
    }

    /** A new start: an empty database with the application's preset records, the settings' user and org, no open page. */
    public static Host start() {
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
        Jobs.reset();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clear();
        kd.bos.schedule.form.TaskClientProxy.reset();
        Store.reset();
        Meta.metaTables();
        Session.reset();
        RequestContext.set(null); // the signed-in user and org of the settings again
        try (InputStream index = Host.class.getResourceAsStream("/preset/index.txt")) {
            if (index != null) {
                for (String file : new String(index.readAllBytes(), StandardCharsets.UTF_8).split("\\s+")) {
                    if (!file.isEmpty()) {
                        try (InputStream in = Host.class.getResourceAsStream("/preset/" + file)) {
                            Data.load(in);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Host();
    }

    /** Runs commands and returns what was printed (also for tests). */
    public String run(String script) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = Session.out;
        Session.out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        try {
            run(new StringReader(script));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            Session.out = old;
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        old.print(text);
        return text;
    }

    public void run(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Session.print("> " + line);
            try {
                Session.views().forEach(v -> v.getModel().beginRequest());
                command(tokens(line, quoted));
                Session.endEvent(false);
            } catch (RuntimeException e) {
                Session.endEvent(true);
                Throwable t = e;
                while (t.getCause() != null && t.getMessage() == null) {
                    t = t.getCause();
                }
                Session.print("  ! " + t.getClass().getSimpleName() + ": " + t.getMessage());
                if (System.getProperty("standin.trace") != null) {
                    e.printStackTrace();
                }
            }
        }
    }

    static List<String> tokens(String line, java.util.Set<String> quotedTokens) {
        List<String> list = new ArrayList<>();
        quotedTokens.clear();
        boolean hadQuote = false;
        StringBuilder cur = null;
        boolean quoted = false;
        boolean escaped = false;
        for (char c : line.toCharArray()) {
            if (c == '\\' && !escaped) {
                escaped = true;
                continue;
            }
            if (c == '"' && !escaped) {
                quoted = !quoted;
                hadQuote = true;
                if (cur == null) {
                    cur = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (cur != null) {
                    list.add(cur.toString());
                    if (hadQuote) {
                        quotedTokens.add(cur.toString());
                    }
                    cur = null;
                    hadQuote = false;
                }
            } else {
                if (cur == null) {
                    cur = new StringBuilder();
                }
                cur.append(c);
            }
            escaped = false;
        }
        if (cur != null) {
            list.add(cur.toString());
            if (hadQuote) {
                quotedTokens.add(cur.toString());
            }
        }
        return list;
    }

    private static Map<String, String> options(List<String> t, int from) {
        Map<String, String> m = new HashMap<>();
        for (int i = from; i < t.size(); i++) {
            int eq = t.get(i).indexOf('=');
            if (eq > 0) {
                m.put(t.get(i).substring(0, eq), t.get(i).substring(eq + 1));
            }
        }
        return m;
    }

    /** Options other than app, pk and parent are the form's custom (menu) parameters. */
    private static void customParams(FormShowParameter p, Map<String, String> opt) {
        opt.forEach((k, v) -> {
            if (!List.of("app", "pk", "parent").contains(k)) {
                p.setCustomParam(k, v);
            }
        });
    }

    private static FormView view() {
        FormView v = Session.current();
        if (v == null) {
            throw new IllegalStateException("No page is open");
        }
        return v;
    }

    private static ListView list() {
        if (!(view() instanceof ListView)) {
            throw new IllegalStateException("The current page is not a list");
        }
        return (ListView) view();
    }

    /**
     * A typed value: for a field of the current form's metadata, that field's type; quoted, text; else an id (6 to 19
     * digits) is a Long, another number a BigDecimal, {…} a JSON object, else text.
     */
    private static Object typed(String key, String s, boolean quoted) {
        IDataEntityProperty field = view().getMeta().getEntityType().findProperty(key);
        if (field instanceof kd.bos.entity.property.FieldProp) {
            return ((kd.bos.entity.property.FieldProp) field).convert(s);
        }
        if (quoted) {
            return s;
        }
        if (s.matches("\\d{6,19}")) {
            return Long.valueOf(s);
        }
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return new java.math.BigDecimal(s);
        }
        return s.startsWith("{") ? com.alibaba.fastjson.JSON.parseObject(s) : s;
    }

    private static Object value(String s) {
        return "null".equals(s) ? null : s;
    }

    @SuppressWarnings("unchecked")
    private void command(List<String> t) throws IOException {
        String cmd = t.get(0);
        Map<String, String> opt = options(t, 1);
        int row = opt.containsKey("row") ? Integer.parseInt(opt.get("row")) : -1;
        switch (cmd) {
            case "load":
                try (InputStream in = new FileInputStream(t.get(1))) {
                    Session.print("  loaded " + Data.load(in) + " records");
                }
                break;
            case "org":
                RequestContext.get().setOrgId(ref("bos_org", t.get(1)));
                break;
            case "open": {
                String kind = Meta.form(t.get(1)).kind;
                FormShowParameter p = "basedata".equals(kind) ? new kd.bos.base.BaseShowParameter()
                        : "bill".equals(kind) || opt.containsKey("pk") ? new BillShowParameter() : new FormShowParameter();
                p.setFormId(t.get(1));
                p.setAppId(opt.get("app"));
                p.setParentFormId(opt.get("parent"));
                if (opt.containsKey("pk")) {
                    ((BillShowParameter) p).setPkId(ref(t.get(1), opt.get("pk")));
                    p.setStatus(kd.bos.bill.OperationStatus.EDIT);
                }
                customParams(p, opt);
                Session.open(p);
                break;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setFormId("bos_list");
                p.setBillFormId(t.get(1));
                p.setAppId(opt.get("app"));
                p.setParentFormId(opt.get("parent"));
                customParams(p, opt);
                Session.open(p);
                printRows(list());
                break;
            }
            case "set":
                view().checkEditable(t.get(1), row);
                view().focusRow(t.get(1), row);
                view().getModel().setValue(t.get(1), value(t.get(2)), row);
                break;
            case "show":
                show(view(), t.subList(1, t.size()));
                break;
            case "entry":
                printEntry(view().entry(t.get(1)), t.subList(2, t.size()));
                break;
            case "addrow":
                view().checkEditable(t.get(1), -1);
                view().getModel().batchCreateNewEntryRow(t.get(1), t.size() > 2 ? Integer.parseInt(t.get(2)) : 1);
                break;
            case "delrow":
                view().checkEditable(t.get(1), -1);
                view().getModel().deleteEntryRow(t.get(1), Integer.parseInt(t.get(2)));
                break;
            case "op":
                view().invokeOperation(t.get(1));
                break;
            case "item":
                view().clickItem(t.get(1), t.size() > 2 ? t.get(2) : null);
                break;
            case "upload":
                view().upload(t.get(1), java.nio.file.Paths.get(t.get(2)));
                break;
            case "listbox":
                view().listboxClick(t.get(1), t.get(2));
                break;
            case "progress":
                view().pollProgress(50 * (t.size() > 1 ? Integer.parseInt(t.get(1)) : 30));
                break;
            case "billlist": {
                kd.bos.list.BillList bl = view().getControl(t.get(1));
                if (t.size() > 2 && "select".equals(t.get(2))) {
                    bl.selectRows(t.subList(3, t.size()).stream().mapToInt(Integer::parseInt).toArray());
                } else if (t.size() > 2 && "link".equals(t.get(2))) {
                    bl.clickHyperLink(Integer.parseInt(t.get(3)));
                } else {
                    printRows(bl.getRows());
                }
                break;
            }
            case "click":
                view().click(t.get(1), row);
                break;
            case "cell":
                view().cellClick(t.get(1), t.get(2), Integer.parseInt(t.get(3)));
                break;
            case "code":
                ((kd.bos.form.control.CodeEdit) view().getControl(t.get(1))).setText(String.join(" ", t.subList(2, t.size())));
                break;
            case "filter": {
                // a row of a filter grid: FIELD OPERATOR [VALUE[,VALUE…]] [or]
                boolean or = "or".equals(t.get(t.size() - 1));
                List<String> args = t.subList(2, or ? t.size() - 1 : t.size());
                List<Object> vals = new ArrayList<>();
                if (args.size() > 2) {
                    vals.addAll(java.util.Arrays.asList(args.get(2).split(",")));
                }
                ((kd.bos.form.control.FilterGrid) view().getControl(t.get(1))).addRow(args.get(0), args.get(1), vals, or);
                break;
            }
            case "rowclick":
            case "entryrow":
            case "rowdblclick":
                if (view().getControl(t.get(1)) instanceof kd.bos.list.BillList) {
                    ((kd.bos.list.BillList) view().getControl(t.get(1))).rowClick(Integer.parseInt(t.get(2)));
                } else {
                    ((kd.bos.form.control.EntryGrid) view().getControl(t.get(1))).rowClick(
                            t.subList(2, t.size()).stream().mapToInt(Integer::parseInt).toArray(), "rowdblclick".equals(cmd));
                }
                break;
            case "notice":
                kd.bos.schedule.form.JobForm.clickNotice();
                break;
            case "hyperlink":
                if (view().getControl(t.get(1)) instanceof kd.bos.list.BillList) {
                    ((kd.bos.list.BillList) view().getControl(t.get(1))).clickHyperLink(Integer.parseInt(t.get(2)), t.size() > 3 ? t.get(3) : null);
                } else {
                    ((kd.bos.form.control.EntryGrid) view().getControl(t.get(1))).hyperLinkClick(t.get(3), Integer.parseInt(t.get(2)));
                }
                break;
            case "searchenter":
                ((kd.bos.form.control.Search) view().getControl(t.get(1))).enter(t.size() > 2 ? t.get(2) : "");
                break;
            case "unselect":
                ((kd.bos.list.F7SelectedList) view().getControl(t.get(1))).remove(t.size() > 2 ? t.get(2) : null);
                break;
            case "check":
                ((kd.bos.form.control.TreeView) view().getControl(t.get(1))).check(t.get(2), !(t.size() > 3 && "off".equals(t.get(3))));
                break;
            case "tab":
                ((kd.bos.form.container.Tab) view().getControl(t.get(1))).select(t.get(2));
                break;
            case "treeclick":
                ((kd.bos.form.control.TreeView) view().getControl(t.get(1))).click(t.get(2));
                break;
            case "f7": {
                if (t.size() > 2 && !t.get(2).startsWith("row=")) {
                    if (view().pick(t.get(1), t.get(2), row)) {
                        Session.print("  " + t.get(1) + " = " + text(view().getModel().getValue(t.get(1), row)));
                    }
                } else {
                    printCandidates(view().f7(t.get(1), row));
                }
                break;
            }
            case "filterf7":
                if (list().getMeta().getEntityType().getProperty(t.get(1)) instanceof kd.bos.entity.property.ComboProp) {
                    List<String> items = new ArrayList<>();
                    list().compareItems(t.get(1)).forEach(i -> items.add(i.getValue()));
                    Session.print("  items: " + String.join(", ", items));
                    break;
                }
                printCandidates(list().filterF7(t.get(1)));
                break;
            case "search": {
                Map<String, List<Object>> values = new LinkedHashMap<>();
                for (String s : t.subList(1, t.size())) {
                    String[] kv = s.split("=", 2);
                    String field = kv[0];
                    List<Object> vals = new ArrayList<>();
                    for (String v : kv[1].split(",")) {
                        vals.add(field.endsWith(".id") ? (Object) ref(refEntity(list(), field), v) : v);
                    }
                    values.put(field, vals);
                }
                list().search(values);
                printRows(list());
                break;
            }
            case "rows":
                list().refresh();
                printRows(list());
                break;
            case "select":
                if (t.size() > 1 && !t.get(1).matches("\\d+")) {
                    // rows of an entry grid of the form
                    int[] rows = t.subList(2, t.size()).stream().mapToInt(Integer::parseInt).toArray();
                    ((kd.bos.form.control.EntryGrid) view().getControl(t.get(1))).selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
                    break;
                }
                list().selectRows(t.subList(1, t.size()).stream().mapToInt(Integer::parseInt).toArray());
                break;
            case "dblclick":
                list().doubleClick(Integer.parseInt(t.get(1)));
                break;
            case "calendar": {
                kd.bos.form.control.WorkCalendar c = view().getControl(t.get(1));
                c.select(t.subList(3, t.size()), t.get(2));
                view().click(t.get(1));
                break;
            }
            case "edit":
                list().openBill(list().getRows().get(Integer.parseInt(t.get(1))).get("id"));
                break;
            case "confirm":
                view().answerConfirm(t.get(1));
                break;
            case "event":
                view().customEvent(t.get(1), t.get(2), String.join(" ", t.subList(3, t.size())));
                break;
            case "import": {
                Map<String, Object> src = new LinkedHashMap<>();
                opt.forEach(src::put);
                view().importData(src);
                break;
            }
            case "tick":
                // time passes: running jobs go on one step, then the client polls the started progress bars
                for (int i = 0; i < (t.size() > 1 ? Integer.parseInt(t.get(1)) : 1); i++) {
                    Jobs.tick();
                    for (FormView v : Session.views()) {
                        v.pollProgress(1);
                    }
                }
                break;
            case "wait":
                Jobs.waitAll();
                break;
            case "locked": {
                // the cells of an entry's rows that the user may not edit
                DynamicObjectCollection rows = view().entry(t.get(1));
                for (int i = 0; i < rows.size(); i++) {
                    List<String> locked = new ArrayList<>();
                    for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                        if (!view().isEnabled(p.getName(), i)) {
                            locked.add(p.getName());
                        }
                    }
                    Session.print("  [" + i + "] " + (locked.isEmpty() ? "-" : String.join(" ", locked)));
                }
                break;
            }
            case "gridf7":
                ((kd.bos.form.control.FilterGrid) view().getControl(t.get(1))).f7Click(t.get(2));
                break;
            case "params":
                view().getFormShowParameter().getCustomParams().forEach((k, v) -> Session.print("  " + k + " = "
                        + (v instanceof java.util.Map ? paramText((java.util.Map<?, ?>) v) : String.valueOf(v))));
                break;
            case "return": {
                if (view().getMeta().returns != null) {
                    view().returnAndClose(t.subList(1, t.size()));
                    break;
                }
                // the user's choice in a child form: one value, or KEY=VALUE pairs as a map; then the page closes
                Object data = t.size() == 2 && !t.get(1).matches("(?s)[\\w.]+=.*") ? t.get(1) : new LinkedHashMap<String, Object>(opt);
                if (t.size() == 3 && "json".equals(t.get(1))) {
                    data = com.alibaba.fastjson.JSON.parseObject(t.get(2));
                } else if (t.size() == 1 && view() instanceof ListView) {
                    // a lookup list returns the rows the user selected
                    data = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                    ((List<Object>) data).addAll(list().getSelectedRows());
                }
                view().returnDataToParent(data);
                view().close();
                break;
            }
            case "child": {
                // the current page opens a child form with its own custom params and these (typed) ones
                FormShowParameter p = new FormShowParameter();
                p.setFormId(t.get(1));
                p.setCustomParams(new HashMap<>(view().getFormShowParameter().getCustomParams()));
                opt.forEach((k, v) -> p.setCustomParam(k, typed(k, v, quoted.contains(k + "=" + v))));
                view().showForm(p);
                break;
            }
            case "cache":
                Session.print("  " + view().getPageCache().getAll());
                break;
            case "close":
                view().close();
                break;
            case "views":
                for (FormView v : Session.views()) {
                    Session.print("  " + v);
                }
                break;
            case "query": {
                List<QFilter> filters = new ArrayList<>();
                for (String s : t.subList(3, t.size())) {
                    String[] kv = s.split("=", 2);
                    filters.add(new QFilter(kv[0], "=", kv[1]));
                }
                DynamicObjectCollection rows = QueryServiceHelper.query(t.get(1), t.get(2), filters.toArray(new QFilter[0]), "id");
                for (DynamicObject r : rows) {
                    StringBuilder sb = new StringBuilder(" ");
                    for (IDataEntityProperty p : r.getDataEntityType().getProperties()) {
                        sb.append(' ').append(p.getName()).append('=').append(text(r.get(p.getName())));
                    }
                    Session.print(sb.toString());
                }
                Session.print("  (" + rows.size() + " rows)");
                break;
            }
            case "echo":
                Session.print("  " + String.join(" ", t.subList(1, t.size())));
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + cmd);
        }
    }

    private static String refEntity(ListView list, String field) {
        IDataEntityProperty p = list.getMeta().getEntityType().getProperty(field.split("\\.")[0]);
        return ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId();
    }

    /** The id of a record given by id or number. */
    private static long ref(String entity, String idOrNumber) {
        if (idOrNumber.matches("\\d{6,18}")) {
            return Long.parseLong(idOrNumber);
        }
        String numberField = Meta.form(entity).getEntityType().getProperty("number") == null ? "billno" : "number";
        DynamicObject o = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter(numberField, "=", idOrNumber)});
        if (o == null) {
            throw new IllegalArgumentException("No " + entity + " numbered " + idOrNumber);
        }
        return o.getLong("id");
    }

    /** A map parameter with lists of rows (Object[]) shown row by row. */
    private static String paramText(java.util.Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        map.forEach((k, v) -> {
            sb.append("\n    ").append(k).append(':');
            for (Object row : v instanceof java.util.Collection ? (java.util.Collection<?>) v : List.of(v)) {
                sb.append("\n      ").append(row instanceof Object[] ? java.util.Arrays.deepToString((Object[]) row) : String.valueOf(row));
            }
        });
        return sb.toString();
    }

    static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.containsProperty("number") && o.getString("number") != null && !o.getString("number").isEmpty()
                    ? o.getString("number") : String.valueOf(o.getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).size() + " rows";
        }
        return String.valueOf(v);
    }

    private static void show(FormView v, List<String> keys) {
        MainEntityType t = v.getModel().getDataEntityType();
        List<String> fields = new ArrayList<>(keys);
        if (fields.isEmpty()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof EntryProp) && !(p instanceof RefIdProp)) {
                    fields.add(p.getName());
                }
            }
        }
        for (String f : fields) {
            if (t.findProperty(f) == null && v.getControl(f) != null) {
                // a control: a label's text, else whether it is shown
                Object c = v.getControl(f);
                Session.print("  " + f + (c instanceof kd.bos.form.control.Label ? " = " + ((kd.bos.form.control.Label) c).getText() : "")
                        + (v.isVisible(f) ? "" : " (hidden)"));
                continue;
            }
            Session.print("  " + f + " = " + text(v.getModel().getValue(f)));
        }
    }

    private static void printEntry(DynamicObjectCollection rows, List<String> fields) {
        printEntry(null, rows, fields);
    }

    /** An entry's rows; a cell the user may not edit is marked "(locked)". */
    private static void printEntry(FormView view, DynamicObjectCollection rows, List<String> fields) {
        int i = 0;
        for (DynamicObject r : rows) {
            StringBuilder sb = new StringBuilder("  [" + i + "]");
            for (IDataEntityProperty p : r.getDataEntityType().getProperties()) {
                if (!(p instanceof RefIdProp) && !"id".equals(p.getName()) && (fields.isEmpty() || fields.contains(p.getName()))) {
                    sb.append(' ').append(p.getName()).append('=').append(text(r.get(p.getName())));
                    if (view != null && !view.isEnabled(p.getName(), i)) {
                        sb.append("(locked)");
                    }
                }
            }
            i++;
            Session.print(sb.toString());
        }
        Session.print("  (" + rows.size() + " rows)");
    }

    private static void printRows(ListView list) {
        printRows(list.getRows());
    }

    private static void printRows(List<Map<String, Object>> rows) {
        int i = 0;
        for (Map<String, Object> r : rows) {
            StringBuilder sb = new StringBuilder("  [" + i++ + "]");
            r.forEach((k, val) -> {
                if (!"id".equals(k)) {
                    sb.append(' ').append(k).append('=').append(text(val));
                }
            });
            Session.print(sb.toString());
        }
        Session.print("  (" + rows.size() + " rows)");
    }

    private static void printCandidates(List<DynamicObject> list) {
        if (list == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (DynamicObject o : list) {
            names.add(text(o));
        }
        Session.print("  candidates: " + (names.isEmpty() ? "(none)" : String.join(", ", names)));
    }
}
