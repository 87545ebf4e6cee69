// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.standin.Store;

/** Writes the rows of a table (the given columns, where the condition holds) as INSERT statements: the "sql" of the result. */
public class PreInsDataScriptBuilder {
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String selectFields, String where, Object p5, Object p6) {
        List<Map<String, Object>> rows = Store.rows("SELECT " + selectFields + " FROM " + table
                + (where == null || where.isEmpty() ? "" : " WHERE " + where));
        StringBuilder sql = new StringBuilder();
        for (Map<String, Object> row : rows) {
            StringBuilder vals = new StringBuilder();
            for (Object v : row.values()) {
                vals.append(vals.length() == 0 ? "" : ",");
                vals.append(v == null ? "NULL" : v instanceof Number && !(v instanceof BigDecimal) ? v.toString()
                        : "'" + v.toString().replace("'", "''") + "'");
            }
            sql.append("INSERT INTO ").append(table).append(" (").append(selectFields.toLowerCase()).append(") VALUES (")
                    .append(vals).append(");\r\n");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("sql", sql.toString());
        return result;
    }
}
