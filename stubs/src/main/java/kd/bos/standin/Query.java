// Stand-in host: the query engine. Loads an entity's rows, flattens them over the entry that the
// select list or the filters name, evaluates QFilters in Java (dotted paths through references; a value that is a
// parsed formula is evaluated on each row) and picks columns.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.formula.excel.ExprParser;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One row of the flattened view: the header, and the entry row when an entry is named. */
    static final class Ctx {
        final DynamicObject head;
        final DynamicObject entry;

        Ctx(DynamicObject head, DynamicObject entry) {
            this.head = head;
            this.entry = entry;
        }
    }

    public static List<String[]> parseSelect(String select) {
        List<String[]> items = new ArrayList<>();
        if (select == null || select.trim().isEmpty()) {
            return items;
        }
        for (String part : select.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            String path = words[0];
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length >= 2 ? words[1] : path;
            items.add(new String[]{path, alias});
        }
        return items;
    }

    private static void paths(QFilter f, List<String> out) {
        if (f == null) {
            return;
        }
        out.add(f.getProperty());
        for (Object[] n : f.getNestChildren()) {
            paths((QFilter) n[1], out);
        }
    }

    private static List<Ctx> contexts(MainEntityType t, List<DynamicObject> objs, List<String> paths) {
        String entry = null;
        for (String p : paths) {
            if (p != null && t.getProperty(p.split("\\.")[0]) instanceof EntryProp) {
                entry = p.split("\\.")[0];
            }
        }
        List<Ctx> list = new ArrayList<>();
        for (DynamicObject o : objs) {
            if (entry == null) {
                list.add(new Ctx(o, null));
                continue;
            }
            DynamicObjectCollection rows = o.getDynamicObjectCollection(entry);
            if (rows.isEmpty()) {
                list.add(new Ctx(o, null));
            }
            for (DynamicObject row : rows) {
                list.add(new Ctx(o, row));
            }
        }
        return list;
    }

    static Object resolve(Ctx c, String path) {
        String[] seg = path.split("\\.");
        DynamicObject cur = c.head;
        int i = 0;
        if (cur.getDataEntityType().getProperty(seg[0]) instanceof EntryProp) {
            cur = c.entry;
            i = 1;
            if (i == seg.length) {
                return cur == null ? null : cur.getPkValue();
            }
        }
        return walk(cur, seg, i);
    }

    private static Object walk(DynamicObject cur, String[] seg, int i) {
        Object v = null;
        for (; i < seg.length; i++) {
            if (cur == null) {
                return null;
            }
            IDataEntityProperty p = cur.getDataEntityType().getProperty(seg[i]);
            if (p == null) {
                throw new IllegalArgumentException("Field \"" + String.join(".", seg) + "\" is not in " + cur.getDataEntityType().getName());
            }
            if (p instanceof kd.bos.entity.property.BasedataProp && i + 1 == seg.length) {
                // an empty reference is stored as id 0, as in the platform's tables
                Object id = cur.get(seg[i] + "_id");
                boolean longPk = !((MainEntityType) ((kd.bos.entity.property.BasedataProp) p).getComplexType()).isStringPk();
                return id == null && longPk ? Long.valueOf(0L) : id;
            }
            v = cur.get(seg[i]);
            if (i + 1 < seg.length) {
                cur = v instanceof DynamicObject ? (DynamicObject) v : null;
            }
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    static boolean test(Ctx c, QFilter f) {
        if (f == null) {
            return true;
        }
        // SQL precedence: the chain "a AND b OR c AND d" is (a AND b) OR (c AND d)
        boolean result = false;
        boolean group = atom(c, f);
        for (Object[] n : f.getNestChildren()) {
            boolean v = test(c, (QFilter) n[1]);
            if ("AND".equals(n[0])) {
                group = group && v;
            } else {
                result = result || group;
                group = v;
            }
        }
        return result || group;
    }

    private static boolean atom(Ctx c, QFilter f) {
        String prop = f.getProperty();
        Object left = prop.matches("-?\\d+(\\.\\d+)?|'.*'") ? prop.replace("'", "") : resolve(c, prop);
        Object right = f.getValue();
        if (right instanceof ExprParser.Expr) {
            // a formula, evaluated on this row: a condition decides by itself, another value is compared with the field
            right = ((ExprParser.Expr) right).eval(path -> resolve(c, path));
            if (right instanceof Boolean) {
                return (Boolean) right;
            }
        }
        return compare(left, f.getCP(), right);
    }

    public static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "=":
                return left instanceof Collection ? ((Collection<?>) left).stream().anyMatch(l -> eq(l, right)) : eq(left, right);
            case "!=":
            case "<>":
                return !eq(left, right);
            case "in":
                return in(left, right);
            case "not in":
                return !in(left, right);
            case "is null":
                return left == null || "".equals(left) || (left instanceof Collection && ((Collection<?>) left).isEmpty());
            case "is not null":
                return !(left == null || "".equals(left));
            case "like":
            case "not like": {
                String pattern = String.valueOf(right).replace("%", ".*").replace("_", ".");
                boolean m = left != null && String.valueOf(left).matches(pattern);
                return "like".equals(cp) == m;
            }
            case "ftlike":
                return left != null && String.valueOf(left).contains(String.valueOf(right));
            default: {
                if (left == null || right == null) {
                    return false;
                }
                int r = cmp(left, right);
                switch (cp) {
                    case ">": return r > 0;
                    case ">=": return r >= 0;
                    case "<": return r < 0;
                    case "<=": return r <= 0;
                    default: throw new IllegalArgumentException("Unknown compare " + cp);
                }
            }
        }
    }

    private static boolean in(Object left, Object right) {
        for (Object r : items(right)) {
            if (left instanceof Collection ? ((Collection<?>) left).stream().anyMatch(l -> eq(l, r)) : eq(left, r)) {
                return true;
            }
        }
        return false;
    }

    public static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            v = v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return (a == null || "".equals(a) || "0".equals(a.toString())) && (b == null || "".equals(b) || "0".equals(b.toString()));
        }
        BigDecimal na = num(a);
        BigDecimal nb = num(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        BigDecimal na = num(a);
        BigDecimal nb = num(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    private static boolean passes(Ctx c, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (!test(c, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whole objects of the entity having at least one flattened row that passes the filters. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        MainEntityType t = (MainEntityType) Store.typeOf(entity);
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                paths(f, paths);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Ctx c : contexts(t, Store.loadAll(t), paths)) {
            if (passes(c, filters) && (result.isEmpty() || result.get(result.size() - 1) != c.head)) {
                result.add(c.head);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Ctx> ctx = new ArrayList<>();
            for (DynamicObject o : result) {
                ctx.add(new Ctx(o, null));
            }
            sort(ctx, orderBy);
            result.clear();
            for (Ctx c : ctx) {
                result.add(c.head);
            }
        }
        return result;
    }

    /** Flat rows: column alias → value (a reference gives its id). */
    /** "path.*" selects the stored fields of the entry or referenced entity at the path. */
    private static List<String[]> expandStars(MainEntityType t, List<String[]> items) {
        List<String[]> list = new ArrayList<>();
        for (String[] it : items) {
            if (!it[0].endsWith(".*")) {
                list.add(it);
                continue;
            }
            String path = it[0].substring(0, it[0].length() - 2);
            DynamicObjectType type = t;
            for (String seg : path.split("\\.")) {
                IDataEntityProperty p = type.getProperty(seg);
                type = p instanceof EntryProp ? ((EntryProp) p).getItemType() : ((kd.bos.entity.property.BasedataProp) p).getComplexType();
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (Store.stored(p)) {
                    list.add(new String[]{path + "." + p.getName(), path + "." + p.getName()});
                }
            }
        }
        return list;
    }

    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = (MainEntityType) Store.typeOf(entity);
        List<String[]> items = parseSelect(select);
        if (items.size() == 1 && "*".equals(items.get(0)[0])) {
            items.clear();
            for (IDataEntityProperty p : t.getProperties()) {
                if (Store.stored(p)) {
                    items.add(new String[]{p.getName(), p.getName()});
                }
            }
        }
        items = expandStars(t, items);
        List<String> paths = new ArrayList<>();
        for (String[] it : items) {
            paths.add(it[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                paths(f, paths);
            }
        }
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                if (!o.trim().isEmpty()) {
                    paths.add(o.trim().split("\\s+")[0]);
                }
            }
        }
        List<Ctx> ctx = new ArrayList<>();
        for (Ctx c : contexts(t, Store.loadAll(t), paths)) {
            if (passes(c, filters)) {
                ctx.add(c);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(ctx, orderBy);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Ctx c : ctx) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] it : items) {
                row.put(it[1], resolve(c, it[0]));
            }
            rows.add(row);
        }
        return rows;
    }

    private static void sort(List<Ctx> ctx, String orderBy) {
        Comparator<Ctx> comp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Ctx> c = (x, y) -> {
                Object a = resolve(x, w[0]);
                Object b = resolve(y, w[0]);
                if (a == null || b == null) {
                    return a == null ? (b == null ? 0 : -1) : 1;
                }
                return cmp(a, b);
            };
            if (desc) {
                c = c.reversed();
            }
            comp = comp == null ? c : comp.thenComparing(c);
        }
        if (comp != null) {
            ctx.sort(comp);
        }
    }

    /** A DynamicObjectCollection of flat objects whose properties are the row's keys. */
    public static DynamicObjectCollection toCollection(List<Map<String, Object>> rows, String select) {
        DynamicObjectType type = new DynamicObjectType("queryresult");
        for (String[] it : parseSelect(select)) {
            if (type.getProperty(it[1]) == null) {
                type.addProperty(new DynamicProperty(it[1], Object.class));
            }
        }
        if (!rows.isEmpty()) {
            for (String k : rows.get(0).keySet()) {
                if (type.getProperty(k) == null) {
                    type.addProperty(new DynamicProperty(k, Object.class));
                }
            }
        }
        DynamicObjectCollection list = new DynamicObjectCollection(type);
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            for (Map.Entry<String, Object> e : r.entrySet()) {
                o.set(e.getKey(), e.getValue());
            }
            list.add(o);
        }
        return list;
    }
}
