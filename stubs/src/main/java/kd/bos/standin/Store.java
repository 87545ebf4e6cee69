// Stand-in host: the database. One in-memory H2 database per JVM; each entity's tables are made from its metadata
// on first use (header fid; entries fentryid/fid/fseq).
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class Store {
    private static Connection conn;
    private static final Set<String> CREATED = new HashSet<>();
    private static final AtomicLong IDS = new AtomicLong(100000000000L);

    static {
        DynamicObject.refLoader = (type, id) -> type instanceof MainEntityType ? load((MainEntityType) type, id) : null;
    }

    private Store() {
    }

    public static synchronized Connection connection() {
        try {
            if (conn == null) {
                conn = DriverManager.getConnection("jdbc:h2:mem:msplan;DB_CLOSE_DELAY=-1;MODE=MSSQLServer", "sa", "");
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the database (each test and each start begins from the preset records only). */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            // tables that no entity's metadata describes: the platform's, then the application's (preset/tables.sql)
            for (String script : new String[]{"/standin-tables.sql", "/preset/tables.sql"}) {
                try (java.io.InputStream in = Store.class.getResourceAsStream(script)) {
                    if (in == null) {
                        continue;
                    }
                    for (String sql : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        } catch (SQLException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        CREATED.clear();
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    private static String column(IDataEntityProperty p) {
        return p.getAlias() != null ? p.getAlias() : "f" + p.getName();
    }

    public static boolean stored(IDataEntityProperty p) {
        return p instanceof DynamicProperty && !((DynamicProperty) p).isDbIgnore()
                && !(p instanceof EntryProp);
    }

    /** Rows of an entry that is kept in the database (an entry can be a form's own, "dbignore"). */
    private static boolean storedEntry(IDataEntityProperty p) {
        return p instanceof EntryProp && !((EntryProp) p).isDbIgnore();
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            MainEntityType ref = (MainEntityType) ((BasedataProp) p).getComplexType();
            return ref.isStringPk() ? "VARCHAR(255)" : "BIGINT";
        }
        Class<?> t = p.getPropertyType();
        if (t == Long.class) {
            return "BIGINT";
        }
        if (t == Integer.class) {
            return "INT";
        }
        if (t == BigDecimal.class) {
            return "DECIMAL(28,10)";
        }
        if (t == Date.class) {
            return "TIMESTAMP";
        }
        if (t == Boolean.class) {
            return "CHAR(1)";
        }
        return "VARCHAR(4000)";
    }

    /** Whether the entity's tables were made (by a save, load or query since the start). */
    public static synchronized boolean exists(MainEntityType t) {
        return CREATED.contains(t.getName());
    }

    /** Creates the tables of an entity if they do not exist yet. */
    public static synchronized void ensure(MainEntityType t) {
        if (CREATED.contains(t.getName())) {
            return;
        }
        CREATED.add(t.getName());
        if (t.getTableOf() != null) {
            // the rows of another entity's entry, read as records: that entity makes the table
            ensure(Meta.form(t.getTableOf()).getEntityType());
            return;
        }
        create(t, null);
        if ("bos_entityobject".equals(t.getName()) || "bos_entitymeta".equals(t.getName())) {
            // the platform's catalogue of entities: every form/entity whose metadata is on the classpath
            for (String number : Meta.numbers()) {
                JSONObject raw = Meta.raw(number);
                DynamicObject o = new DynamicObject(t);
                o.set("id", number);
                o.set("number", number);
                o.set("name", raw.getString("name"));
                if (t.getProperty("inheritpath") != null) {
                    o.set("inheritpath", raw.getString("inheritpath"));
                }
                save(o);
            }
        }
    }

    private static void create(EntityType t, String parentKey) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getAlias()).append(" (");
        if (parentKey == null) {
            sql.append("fid ").append(((MainEntityType) t).isStringPk() ? "VARCHAR(255)" : "BIGINT").append(" PRIMARY KEY");
        } else {
            sql.append(column(t.getPrimaryKey())).append(" BIGINT PRIMARY KEY, ").append(parentKey).append(" BIGINT, fseq INT");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (stored(p) && p != t.getPrimaryKey() && !"seq".equals(p.getName())) {
                sql.append(", ").append(column(p)).append(' ').append(sqlType(p));
            }
        }
        sql.append(')');
        exec(sql.toString());
        for (IDataEntityProperty p : t.getProperties()) {
            if (storedEntry(p)) {
                create((EntityType) ((EntryProp) p).getItemType(), column(t.getPrimaryKey()));
            }
        }
    }

    private static void exec(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Writes the objects (inserting or replacing), giving ids to new objects and rows. */
    public static synchronized void save(DynamicObject... objs) {
        for (DynamicObject o : objs) {
            MainEntityType t = (MainEntityType) o.getDataEntityType();
            ensure(t);
            Object id = o.getPkValue();
            if (id == null || "0".equals(id.toString()) || "".equals(id)) {
                o.set("id", genId());
            }
            if (t.getProperty("masterid") != null && o.getLong("masterid") == 0L && !t.isStringPk()) {
                o.set("masterid", o.getPkValue());
            }
            delete(t, o.getPkValue());
            insert(t, o, null, null);
        }
    }

    private static void insert(EntityType t, DynamicObject o, String parentKey, Object parentId) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (parentKey != null) {
            String pk = t.getPrimaryKey().getName();
            if (o.getLong(pk) == 0L) {
                o.set(pk, genId());
            }
            cols.add(parentKey);
            vals.add(parentId);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (stored(p)) {
                cols.add(column(p));
                vals.add(toDb(p, o));
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(t.getAlias()).append(" (").append(String.join(",", cols))
                .append(") VALUES (").append("?,".repeat(cols.size() - 1)).append("?)");
        update(sql.toString(), vals.toArray());
        for (IDataEntityProperty p : t.getProperties()) {
            if (storedEntry(p)) {
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    insert((EntityType) ((EntryProp) p).getItemType(), row, column(t.getPrimaryKey()), o.getPkValue());
                }
            }
        }
    }

    private static Object toDb(IDataEntityProperty p, DynamicObject o) {
        if (p instanceof BasedataProp) {
            return o.get(p.getName() + "_id");
        }
        Object v = o.get(p.getName());
        if (v == null && p.getPropertyType() == BigDecimal.class) {
            return BigDecimal.ZERO; // a number column holds 0, not null
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static synchronized void delete(MainEntityType t, Object id) {
        ensure(t);
        deleteRows(t, column(t.getPrimaryKey()), id);
    }

    /** Deletes one row of an entry (with its sub-entry rows) by its primary key. */
    public static synchronized void deleteRow(EntityType t, Object id) {
        deleteRows(t, column(t.getPrimaryKey()), id);
    }

    private static void deleteRows(EntityType t, String key, Object id) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (storedEntry(p)) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                for (Map<String, Object> r : rows("SELECT " + column(et.getPrimaryKey()) + " FROM " + et.getAlias() + " WHERE "
                        + column(t.getPrimaryKey()) + "=?", id)) {
                    deleteRows(et, column(et.getPrimaryKey()), r.values().iterator().next());
                }
            }
        }
        update("DELETE FROM " + t.getAlias() + " WHERE " + key + "=?", id);
    }

    public static synchronized DynamicObject load(MainEntityType t, Object id) {
        ensure(t);
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        List<DynamicObject> list = read(t, "WHERE " + column(t.getPrimaryKey()) + "=?", t.isStringPk() ? String.valueOf(id) : Long.valueOf(id.toString()));
        return list.isEmpty() ? null : list.get(0);
    }

    public static synchronized List<DynamicObject> loadAll(MainEntityType t) {
        ensure(t);
        return read(t, "ORDER BY fid", new Object[0]);
    }

    private static List<DynamicObject> read(EntityType t, String where, Object... args) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> r : rows("SELECT * FROM " + t.getAlias() + " " + where, args)) {
            DynamicObject o = new DynamicObject(t);
            for (IDataEntityProperty p : t.getProperties()) {
                if (storedEntry(p)) {
                    EntityType et = (EntityType) ((EntryProp) p).getItemType();
                    DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                    rows.addAll(read(et, "WHERE " + column(t.getPrimaryKey()) + "=? ORDER BY fseq", r.get(column(t.getPrimaryKey()).toUpperCase())));
                } else if (stored(p)) {
                    Object v = r.get(column(p).toUpperCase());
                    if (p instanceof BasedataProp) {
                        o.set(p.getName() + "_id", v);
                    } else if (v != null || p.getPropertyType() != Boolean.class) {
                        o.set(p.getName(), v);
                    }
                }
            }
            result.add(o);
        }
        return result;
    }

    public static synchronized int update(String sql, Object... args) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Rows of a raw SQL query, keyed by upper-case column label. */
    public static synchronized List<Map<String, Object>> rows(String sql, Object... args) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            List<Map<String, Object>> list = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    list.add(row);
                }
            }
            return list;
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static DynamicObjectType typeOf(String entity) {
        return Meta.form(entity).getEntityType();
    }
}
