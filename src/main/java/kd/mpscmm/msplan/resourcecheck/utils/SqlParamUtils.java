package kd.mpscmm.msplan.resourcecheck.utils;

/**
 * SQL参数工具
 */
public class SqlParamUtils {

	/**
	 * 文本字段长度
	 */
	private static final int TEXT_LENGTH = 255;

	private SqlParamUtils() {
	}

	/**
	 * The short form of a SQL statement for a plain text field: whitespace collapsed, cut to the field's length (the full
	 * statement is kept in the large-text field).
	 */
	public static String getSimpleSql(String sql) {
		if (sql == null) {
			return "";
		}
		String simple = sql.replaceAll("\\s+", " ").trim();
		return simple.length() > TEXT_LENGTH ? simple.substring(0, TEXT_LENGTH - 3) + "..." : simple;
	}
}
