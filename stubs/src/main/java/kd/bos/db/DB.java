// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.standin.RowSet;
import kd.bos.standin.Store;

/** Raw SQL on the stand-in's database; the KSQL/T-SQL forms msplan writes are translated for it. */
public class DB {
    private static final Pattern IF_EXISTS = Pattern.compile("(?is)^\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\((.*?)\\)\\s*(\\b(?:INSERT|DELETE|UPDATE)\\b.*)$");

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        for (String stmt : statements(sql)) {
            run(translate(stmt), params);
        }
        return true;
    }

    /** One statement per "IF …" and per ";"-ended statement. */
    static List<String> statements(String sql) {
        List<String> list = new ArrayList<>();
        for (String part : sql.split("(?i)(?=\\bIF\\s+(NOT\\s+)?EXISTS\\b)|;")) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    static String translate(String sql) {
        return sql.replaceAll("\\{ts\\s*'([^']*)'\\}", "TIMESTAMP '$1'").replaceAll("  +", " ")
                .replaceAll("(?i)^\\s*DELETE\\s+(?!FROM\\b)(\\w+)\\s+WHERE", "DELETE FROM $1 WHERE")
                .replaceAll("(?i)(IF\\s+(NOT\\s+)?EXISTS\\s*\\(.*?\\)\\s*)DELETE\\s+(?!FROM\\b)(\\w+)\\s+WHERE", "$1DELETE FROM $3 WHERE");
    }

    private static void run(String sql, Object[] params) {
        Matcher m = IF_EXISTS.matcher(sql);
        if (m.matches()) {
            boolean exists = !Store.rows(m.group(2)).isEmpty();
            if (exists == (m.group(1) == null)) {
                Store.update(m.group(3).trim(), params);
            }
            return;
        }
        Store.update(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : Store.rows(sql, params)) {
            Map<String, Object> row = new LinkedHashMap<>();
            r.forEach((k, v) -> row.put(k.toLowerCase(), v));
            rows.add(row);
        }
        return new RowSet(rows);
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
}
