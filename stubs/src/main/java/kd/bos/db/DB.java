// Stand-in for the Kingdee Cosmic platform class of this name: raw SQL on the stand-in's one H2 database (all routes).
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.standin.RowSet;

import kd.bos.standin.Store;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.update(sql, params);
        return true;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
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
        String list = sql.replaceAll("(?is)^\\s*select\\s+(.*?)\\s+from\\s.*$", "$1");
        List<String> names = new ArrayList<>();
        for (String c : list.split(",")) {
            String[] w = c.trim().split("\\s+");
            names.add(w[w.length - 1].toUpperCase());
        }
        return names;
    }
}
