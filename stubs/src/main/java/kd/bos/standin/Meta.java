// Stand-in host: reads metadata/<number>.json from the classpath into entity types and form descriptions.
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.*;

public final class Meta {
    private static final Map<String, FormMeta> FORMS = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static FormMeta form(String number) {
        FormMeta m = FORMS.get(number);
        if (m == null) {
            m = build(number);
            FORMS.put(number, m);
        }
        return m;
    }

    /** The numbers of all forms and entities whose metadata is on the classpath. */
    public static List<String> numbers() {
        List<String> list = new ArrayList<>();
        try {
            java.util.Enumeration<java.net.URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                java.net.URL dir = dirs.nextElement();
                if ("file".equals(dir.getProtocol())) {
                    for (java.io.File f : new java.io.File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"))) {
                        list.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        java.util.Collections.sort(list);
        return list;
    }

    /** The platform's metadata tables (t_meta_mainentityinfo and its names), filled from the metadata on first use:
     * the page id and number are the form's number, its app is "app" or the part of its number before the first "_".
     * Also bos_entityobject (pk = number) and bos_entitymeta (inheritpath: the parents' "id", else their numbers). */
    public static synchronized void metaTables() {
        if (!Store.rows("SELECT COUNT(*) N FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'T_META_MAINENTITYINFO'").get(0).get("N").toString().equals("0")) {
            return;
        }
        Store.update("CREATE TABLE t_meta_mainentityinfo (fid VARCHAR(100) PRIMARY KEY, fdentityid VARCHAR(100), fbizappid VARCHAR(100))");
        Store.update("CREATE TABLE t_meta_mainentityinfo_l (fid VARCHAR(100), flocaleid VARCHAR(20), fname VARCHAR(255))");
        for (String number : numbers()) {
            JSONObject j = raw(number);
            String app = j.getString("app") != null ? j.getString("app") : number.split("_")[0];
            Store.update("INSERT INTO t_meta_mainentityinfo VALUES (?, ?, ?)", number, number, app);
            Store.update("INSERT INTO t_meta_mainentityinfo_l VALUES (?, 'zh_CN', ?)", number, j.getString("name"));
            for (String entity : new String[]{"bos_entityobject", "bos_entitymeta"}) {
                DynamicObject o = new DynamicObject(form(entity).getEntityType());
                o.set("id", number);
                o.set("number", number);
                o.set("name", j.getString("name"));
                if (o.containsProperty("inheritpath")) {
                    o.set("inheritpath", j.getString("inheritpath"));
                }
                Store.save(o);
            }
        }
    }

    /** The merged JSON of a form or entity (its parent's fields, controls and plug-ins included). */
    public static JSONObject json(String number) {
        return raw(number);
    }

    /** Every field of the header, its entries and their sub-entries: key and JSON. */
    public static void eachField(JSONObject j, java.util.function.BiConsumer<String, JSONObject> action) {
        JSONObject fields = j.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object f = fields.get(key);
                action.accept(key, f instanceof JSONObject ? (JSONObject) f : new JSONObject().fluentPut("type", f));
            }
        }
        JSONObject entries = j.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                eachField(entries.getJSONObject(key), action);
            }
        }
    }

    static JSONObject raw(String number) {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for form/entity " + number);
            }
            JSONObject own = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String parent = own.getString("parent");
            if (parent == null) {
                return own;
            }
            JSONObject merged = raw(parent);
            String parentId = merged.containsKey("id") ? merged.getString("id") : parent;
            merged.remove("id");
            for (String key : own.keySet()) {
                Object v = own.get(key);
                Object pv = merged.get(key);
                if (v instanceof JSONObject && pv instanceof JSONObject) {
                    ((JSONObject) pv).putAll((JSONObject) v);
                } else if (v instanceof JSONArray && pv instanceof JSONArray && key.endsWith("plugins")) {
                    ((JSONArray) pv).addAll((JSONArray) v);
                } else {
                    merged.put(key, v);
                }
            }
            merged.put("inheritpath", (merged.containsKey("inheritpath") ? merged.getString("inheritpath") + "," : "") + parentId);
            return merged;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FormMeta build(String number) {
        JSONObject j = raw(number);
        FormMeta m = new FormMeta();
        m.number = number;
        m.kind = j.getString("kind");
        m.app = j.getString("app");
        MainEntityType t = "basedata".equals(m.kind) ? new BasedataEntityType(number) : new MainEntityType(number);
        t.setDisplayName(new LocaleString(j.containsKey("name") ? j.getString("name") : number));
        m.codeRule = j.getString("coderule");
        t.setAlias(j.containsKey("table") ? j.getString("table") : "t_" + number);
        t.setInheritPath(j.getString("inheritpath") == null ? "" : j.getString("inheritpath"));
        t.setStringPk("string".equals(j.getString("pktype")));
        t.setDisplayName(new LocaleString(j.containsKey("name") ? j.getString("name") : number));
        m.entityType = t;
        FORMS.put(number, m);
        DynamicProperty pk = t.isStringPk() ? new TextProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(j.containsKey("pkcolumn") ? j.getString("pkcolumn") : "fid");
        t.setTableOf(j.getString("tableof"));
        t.addProperty(pk);
        addFields(m, t, j);
        addList(m.plugins, j.getJSONArray("plugins"));
        m.returns = j.getString("returns");
        m.report = j.getJSONObject("report");
        JSONObject list = j.getJSONObject("list");
        if (list != null) {
            addList(m.listPlugins, list.getJSONArray("plugins"));
            addList(m.listFilters, list.getJSONArray("filters"));
            addList(m.listColumns, list.getJSONArray("columns"));
            m.listMainOrg = list.getString("mainorg");
            if (list.containsKey("fields") || list.containsKey("controls")) {
                m.listForm = new FormMeta();
                m.listForm.number = "bos_list";
                m.listForm.entityType = new MainEntityType("bos_list");
                addFields(m.listForm, m.listForm.entityType, list);
                addControls(m.listForm, list);
            }
        }
        addControls(m, j);
        JSONObject ops = j.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                Object op = ops.get(key);
                if (op instanceof JSONObject) {
                    m.operations.put(key, ((JSONObject) op).getString("type"));
                    List<Map<String, String>> plugins = new ArrayList<>();
                    for (Object cls : ((JSONObject) op).getJSONArray("plugins")) {
                        plugins.add(Map.of("className", cls.toString()));
                    }
                    m.opPlugins.put(key, plugins);
                } else {
                    m.operations.put(key, ops.getString(key));
                }
            }
        }
        return m;
    }

    private static void addControls(FormMeta m, JSONObject j) {
        JSONObject controls = j.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                Object c = controls.get(key);
                m.controls.put(key, c instanceof JSONObject ? (JSONObject) c : new JSONObject().fluentPut("type", c));
            }
        }
    }

    /** Runs the operation plug-ins of an entity's operation; a business error fails the operation (false). */
    public static boolean runOpPlugins(FormMeta meta, String operationKey, kd.bos.dataentity.entity.DynamicObject[] objs,
            kd.bos.dataentity.OperateOption option, kd.bos.entity.operate.result.OperationResult result) {
        for (Map<String, String> plugin : meta.opPlugins.getOrDefault(operationKey, List.of())) {
            String name = plugin.get("className");
            try {
                kd.bos.entity.plugin.AbstractOperationServicePlugIn p = (kd.bos.entity.plugin.AbstractOperationServicePlugIn)
                        Class.forName(name).getDeclaredConstructor().newInstance();
                p.setOption(option == null ? kd.bos.dataentity.OperateOption.create() : option);
                p.beginOperationTransaction(new kd.bos.entity.plugin.args.BeginOperationTransactionArgs(operationKey, objs));
            } catch (kd.bos.exception.KDBizException e) {
                result.addErrorInfo(new kd.bos.entity.operate.result.OperateErrorInfo(e.getMessage()));
                return false;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Operation plug-in " + name + " of " + meta.number + " cannot be made", e);
            }
        }
        return true;
    }

    private static void addList(List<String> to, JSONArray from) {
        if (from != null) {
            for (Object o : from) {
                to.add(o.toString());
            }
        }
    }

    private static void addFields(FormMeta m, EntityType t, JSONObject j) {
        JSONObject fields = j.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object f = fields.get(key);
                JSONObject fj = f instanceof JSONObject ? (JSONObject) f : new JSONObject().fluentPut("type", f);
                addField(m, t, key, fj);
            }
        }
        JSONObject entries = j.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject ej = entries.getJSONObject(key);
                EntryType et = new EntryType(key);
                et.setAlias(ej.containsKey("table") ? ej.getString("table") : t.getAlias() + "_" + key);
                LongProp id = new LongProp();
                id.setName("id");
                id.setAlias(t instanceof MainEntityType ? "fentryid" : "fdetailid");
                et.addProperty(id);
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("fseq");
                et.addProperty(seq);
                addFields(m, et, ej);
                EntryProp p = new EntryProp();
                p.setName(key);
                p.setDbIgnore(ej.getBooleanValue("dbignore"));
                if (ej.containsKey("caption")) {
                    p.setDisplayName(new LocaleString(ej.getString("caption")));
                    et.setDisplayName(p.getDisplayName());
                }
                p.setItemType(et);
                t.addProperty(p);
                m.controls.put(key, new JSONObject().fluentPut("type", t instanceof MainEntityType ? "entrygrid" : "subentrygrid"));
            }
        }
    }

    private static void addField(FormMeta m, EntityType t, String key, JSONObject fj) {
        String type = fj.getString("type");
        String ref = null;
        int colon = type.indexOf(':');
        if (colon > 0) {
            ref = type.substring(colon + 1);
            type = type.substring(0, colon);
        }
        DynamicProperty p;
        switch (type) {
            case "mulbasedata": {
                MulBasedataProp mp = new MulBasedataProp();
                mp.setBaseEntityId(ref);
                EntryType et = new EntryType(key);
                et.setAlias(t.getAlias() + "_" + key);
                LongProp pk = new LongProp();
                pk.setName("pkid");
                pk.setAlias("fpkid");
                et.addProperty(pk);
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("fseq");
                et.addProperty(seq);
                addField(m, et, "fbasedataid", new JSONObject().fluentPut("type", "basedata:" + ref).fluentPut("column", "fbasedataid"));
                mp.setItemType(et);
                p = mp;
                break;
            }
            case "org":
            case "user":
            case "basedata": {
                BasedataProp b = "org".equals(type) ? new OrgProp() : "user".equals(type) ? new UserProp() : new BasedataProp();
                b.setBaseEntityId(ref != null ? ref : "org".equals(type) ? "bos_org" : "bos_user");
                b.setMustInput(fj.getBooleanValue("mustinput"));
                p = b;
                RefIdProp id = new RefIdProp();
                id.setName(key + "_id");
                id.setDbIgnore(true);
                t.addProperty(id);
                break;
            }
            default:
                p = simple(type, fj);
        }
        p.setName(key);
        p.setAlias(fj.containsKey("column") ? fj.getString("column") : "f" + key);
        if (fj.containsKey("caption")) {
            p.setDisplayName(new LocaleString(fj.getString("caption")));
        }
        t.addProperty(p);
        JSONObject c = new JSONObject().fluentPut("type", p instanceof OrgProp ? "orgedit" : p instanceof BasedataProp ? "basedataedit"
                : p instanceof MulBasedataProp ? "mulbasedataedit" : p instanceof ComboProp ? "comboedit" : "fieldedit");
        if (p instanceof OrgProp && "currentorg".equals(fj.get("default"))) {
            c.put("default", "currentorg");
        }
        m.controls.put(key, c);
    }

    private static FieldProp simple(String type, JSONObject fj) {
        FieldProp p;
        switch (type) {
            case "text": p = new TextProp(); break;
            case "multilang": p = new MuliLangTextProp(); break;
            case "qty": p = new QtyProp(); break;
            case "integer": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "billstatus": p = new BillStatusProp(); break;
            case "combo": p = new ComboProp(); break;
            default: throw new IllegalArgumentException("Unknown field type " + type);
        }
        if (p instanceof ComboProp && fj.get("items") != null) {
            JSONObject items = fj.getJSONObject("items");
            for (String v : items.keySet()) {
                ((ComboProp) p).getComboItems().add(new ValueMapItem(v, new LocaleString(items.getString(v))));
            }
        }
        p.setDefValue(fj.get("default"));
        p.setMustInput(fj.getBooleanValue("mustinput"));
        return p;
    }
}
