// Stand-in for the Kingdee Cosmic platform class of this name: raw SQL on the stand-in's one H2 database (all routes).
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.standin.Meta;
import kd.bos.standin.RowSet;
import kd.bos.standin.Store;

public class DB {
    private static final Pattern T_SQL = Pattern.compile("(?i)\\bIF\\s+(NOT\\s+)?EXISTS\\b|^\\s*DELETE\\s+(?!FROM\\b)");
    private static final Pattern IF_EXISTS = Pattern.compile("(?is)^IF\\s+(NOT\\s+)?EXISTS\\s*\\((.*?)\\)\\s*(\\b(?:INSERT|DELETE|UPDATE)\\b.*)$");

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        if (!T_SQL.matcher(sql).find()) {
            Store.update(sql, params);
            return true;
        }
        // T-SQL that msplan writes: "IF [NOT] EXISTS (query) statement", several in one text, and "DELETE table WHERE"
        for (String stmt : sql.split("(?i)(?=\\bIF\\s+(NOT\\s+)?EXISTS\\b)|;")) {
            String one = stmt.trim().replaceAll("\\{ts\\s*'([^']*)'\\}", "TIMESTAMP '$1'").replaceAll("(TIMESTAMP '\\d{4}-\\d{2}-\\d{2}) +", "$1 ")
                    .replaceAll("(?i)\\bDELETE\\s+(?!FROM\\b)(\\w+)\\s+WHERE", "DELETE FROM $1 WHERE");
            Matcher m = IF_EXISTS.matcher(one);
            if (m.matches()) {
                if (Store.rows(m.group(2)).isEmpty() == (m.group(1) != null)) {
                    Store.update(m.group(3).trim(), params);
                }
            } else if (!one.isEmpty()) {
                Store.update(one, params);
            }
        }
        return true;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /** Rows of a raw query, the columns by their lower-case labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : Store.rows(sql, params)) {
            Map<String, Object> row = new LinkedHashMap<>();
            r.forEach((k, v) -> row.put(k.toLowerCase(), v));
            rows.add(row);
        }
        return new RowSet(rows);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        if ("sys.meta".equals(route.getRoute())) {
            Meta.metaTables();
        }
        synchronized (Store.class) {
            try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (Exception e) {
                throw new IllegalStateException(sql + ": " + e.getMessage(), e);
            }
        }
    }

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static long genGlobalLongId() {
        return Store.genId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }

    private static Object[] values(SqlParameter[] params) {
        Object[] v = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = params[i].getValue();
        }
        return v;
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, values(params), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, SqlParameter[] params) {
        return new RowSet(Store.rows(sql, values(params)), columns(sql));
    }

    /** The column labels of a SELECT, in order (the list between SELECT and FROM). */
    private static List<String> columns(String sql) {
        List<String> names = new ArrayList<>();
        for (String[] item : kd.bos.standin.Query.parseSelect(sql.replaceAll("(?is)^\\s*select\\s+(.*?)\\s+from\\s.*$", "$1"))) {
            names.add(item[1].toUpperCase());
        }
        return names;
    }
}
