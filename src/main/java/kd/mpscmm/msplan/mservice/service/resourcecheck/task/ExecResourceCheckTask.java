/*
 * Runs resource checks as a scheduled task. execute loads each requested config in id order, calls
 * check to get one Outcome per business bill row, and passes the outcomes to writeResult.
 * writeResult fills the config's existing result header for the tag, saves a business result per
 * row and source check, and can write a result text onto the bills. check picks a path by
 * checktype: configured logic, SQL or a Java plug-in. Every path reads bill rows through query
 * with the field list from fieldsOf, so any field later read by valueOf or failedLogic must be in
 * that list. After all configs, the group checks named in srcmap get totals summed from their
 * members' headers.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.formula.excel.ExprParser;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;
import kd.mpscmm.msplan.resourcecheck.ResourceCheckEditFormPlugin;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查后台任务：按配置检查业务单据（配置公式、SQL查询或Java插件），写入检查结果与业务结果，并反馈进度。
 * <p>
 * 配置公式：检查范围的每行数据（过滤后）在检查对象中找维度匹配的数据，检查逻辑各行都成立即通过；SQL查询：SQL 返回的
 * 返回字段标识（默认 id）所指单据不通过，可选列 checkmsg 为原因；Java插件：插件类实现
 * BiFunction&lt;String, Set&lt;Object&gt;, Map&lt;Object, String&gt;&gt;，给出不通过的单据及原因。
 */
public class ExecResourceCheckTask extends AbstractTask {

	private static final String APPPARAM = "mpscmm-msplan-mservice";
	public static final String ENTITY_BIZRESULT = "msplan_bizcheckresult";
	/**
	 * Display operators of the condition codes, used only in failure messages; an unknown code is
	 * shown as itself.
	 */
	private static final Map<String, String> CONDITIONS = Map.of("A", "=", "B", "<>", "C", ">", "D", ">=", "E", "<", "F", "<=",
			"G", "为空", "H", "不为空");
	/** Conversions of a matching or result row set through the form's formula picker: calculation and other (null: no mapping). */
	private static final List<String> FORMULA_TYPES = Arrays.asList(ResourceCheckEditFormPlugin.BY_CAL, ResourceCheckEditFormPlugin.BY_OTHER);
	/** Formulas parsed once, as each is computed for every pair of rows. */
	private static final Map<String, ExprParser.Expr> FORMULAS = new ConcurrentHashMap<>();

	/** The outcome of one checked row of the business bill. */
	public static class Outcome {
		/**
		 * The queried fields of the bill row, keyed by the names selected in fieldsOf.
		 */
		public final Map<String, Object> row;
		public final boolean pass;
		/**
		 * The failure reason; null for every passing row.
		 */
		public final String msg;

		Outcome(Map<String, Object> row, boolean pass, String msg) {
			this.row = row;
			this.pass = pass;
			this.msg = msg;
		}
	}

	@Override
	public void execute(RequestContext rc, Map<String, Object> params) {
		// The notice sent once by feedbackCustomdata: msg and msgType, plus showTime 5000 on
		// success.
		Map<String, Object> data = new HashMap<>(4);
		try {
			// tagid identifies the run: each config must already have a result header with this
			// tag, else getResultHead throws. srcmap gives, per config id, the check ids it runs
			// for.
			long tagId = ((Number) params.get("tagid")).longValue();
			@SuppressWarnings("unchecked")
			Map<Long, Set<Long>> srcMap = (Map<Long, Set<Long>>) params.get("srcmap");
			// A TreeSet runs configs in ascending id order and drops duplicates.
			Set<Long> ids = new TreeSet<>(ResourceCheckUtils.parseIds((String) params.get("resourcecheckids")));
			int done = 0;
			int bills = 0;
			int failed = 0;
			Map<Long, List<DynamicObject>> groupItems = new LinkedHashMap<>(4);
			for (Long id : ids) {
				DynamicObject config = BusinessDataServiceHelper.loadSingle(id, ResourceCheckUtils.ENTITY_RESOURCECHECK);
				// With 3 configs this reports 0, 33 and 66, then 100 after the loop.
				feedbackProgress(done * 100 / ids.size(), String.format(ResManager.loadKDString("正在检查“%1$s”。",
						"ExecResourceCheckTask_01", APPPARAM), config.getString("number")), null);
				DynamicObject head = getResultHead(config, tagId);
				// A null id set means every bill matching the config's filters is checked.
				List<Outcome> outcomes = check(config, billIds(head));
				// The config itself is always a source, so config 7 with srcmap {7:[12]} writes
				// two business results per row, for 12 and for 7.
				Set<Long> srcs = new TreeSet<>(srcMap.get(id));
				srcs.add(id);
				writeResult(config, head, outcomes, tagId, srcs);
				// Headers are collected per other source, a group check, for summarizeGroup.
				for (Long src : srcMap.get(id)) {
					if (!src.equals(id)) {
						groupItems.computeIfAbsent(src, k -> new ArrayList<>(4)).add(head);
					}
				}
				for (Outcome o : outcomes) {
					bills++;
					failed += o.pass ? 0 : 1;
				}
				done++;
			}
			for (Map.Entry<Long, List<DynamicObject>> group : groupItems.entrySet()) {
				summarizeGroup(BusinessDataServiceHelper.loadSingle(group.getKey(), ResourceCheckUtils.ENTITY_RESOURCECHECK),
						tagId, group.getValue());
			}
			feedbackProgress(100, ResManager.loadKDString("检查完成。", "ExecResourceCheckTask_02", APPPARAM), null);
			data.put("msg", String.format(ResManager.loadKDString("资源检查完成：共检查%1$s行单据数据，%2$s行未通过。",
					"ExecResourceCheckTask_03", APPPARAM), bills, failed));
			data.put("msgType", "successNotice");
			data.put("showTime", 5000);
		} catch (RuntimeException e) {
			data.put("msg", String.format(ResManager.loadKDString("资源检查执行失败：%1$s", "ExecResourceCheckTask_04", APPPARAM),
					e.getMessage()));
			data.put("msgType", "errorNotice");
		}
		feedbackCustomdata(data);
	}

	/**
	 * Only the id is queried by tag and config; the full header is then loaded so entries can be
	 * added and saved.
	 */
	private static DynamicObject getResultHead(DynamicObject config, long tagId) {
		String entity = ResourceCheckUtils.getResultEntityNumber(config);
		DynamicObject one = QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("tagid", "=", tagId),
				new QFilter("resourcecheck", "=", config.getLong("id")) });
		if (one == null) {
			throw new IllegalStateException("No result of " + config.getString("number") + " for tag " + tagId);
		}
		return BusinessDataServiceHelper.loadSingle(one.getLong("id"), entity);
	}

	/**
	 * bizbillids is a comma list such as "12, 34", giving {12, 34}; blank returns null, meaning no
	 * id limit.
	 */
	private static Set<Object> billIds(DynamicObject head) {
		String ids = head.getString("bizbillids");
		if (StringUtils.isBlank(ids)) {
			return null;
		}
		Set<Object> set = new TreeSet<>();
		for (String s : ids.split(",")) {
			set.add(Long.valueOf(s.trim()));
		}
		return set;
	}

	/**
	 * Checks the business bills of a config (only those with the given ids when not null).
	 */
	public static List<Outcome> check(DynamicObject config, Set<Object> billIds) {
		String main = number(config.getDynamicObject("mainentity"));
		String idSet = idSetTag(config);
		List<QFilter> filters = new ArrayList<>(4);
		if (billIds != null) {
			filters.add(new QFilter("id", "in", billIds));
		}
		String checkType = config.getString("checktype");
		// Type A evaluates the configured logic. Any other type queries the bills first; then B
		// runs the SQL and the rest run the Java plug-in, with C also applying the plug-in filter
		// rule.
		if ("A".equals(checkType)) {
			return checkByConfig(config, main, idSet, filters);
		}
		filters.add(filterOf(main, "C".equals(checkType) ? config.getString("javafilterrulevalue_tag") : null));
		List<Map<String, Object>> rows = query(main, fieldsOf(config, main, idSet, "A"), filters);
		Map<Object, String> failing = "B".equals(checkType) ? runSql(config, idSet) : runJava(config, main, rows, idSet);
		List<Outcome> outcomes = new ArrayList<>(rows.size());
		// A row fails when its key-normalised id-set value is among the failing keys. For example,
		// an SQL row with id 1001 and checkmsg "short" fails bill 1001 with that text; unlisted
		// rows pass with a null message.
		for (Map<String, Object> row : rows) {
			String msg = failing.get(key(row.get(idSet)));
			outcomes.add(new Outcome(row, !failing.containsKey(key(row.get(idSet))), msg));
		}
		return outcomes;
	}

	private static List<Outcome> checkByConfig(DynamicObject config, String main, String idSet, List<QFilter> filters) {
		DynamicObject src = config.getDynamicObject("srcentity");
		List<QFilter> srcFilters = new ArrayList<>(2);
		// Filter rows of entitytype A narrow the checked bills; all others narrow the check
		// object.
		for (DynamicObject f : config.getDynamicObjectCollection("filterentry")) {
			QFilter q = filterOf(number(f.getDynamicObject("filterentity")), f.getString("filterrulevalue_tag"));
			("A".equals(f.getString("entitytype")) ? filters : srcFilters).add(q);
		}
		List<Map<String, Object>> rows = query(main, fieldsOf(config, main, idSet, "A"), filters);
		List<Map<String, Object>> srcRows = new ArrayList<>(16);
		if (src != null) {
			srcRows = query(number(src), fieldsOf(config, number(src), "id", "B"), srcFilters);
		} else {
			// Without a check object the list holds one null, so the inner loop runs once per bill
			// and skips the dimension match.
			srcRows.add(null);
		}
		List<Outcome> outcomes = new ArrayList<>(rows.size());
		// A bill passes as soon as one matched check-object row satisfies every logic row.
		// Otherwise it keeps the message of the last matched row tried, or the no-match text when
		// none matched; two matched rows failing on qty and then on date give the date message.
		for (Map<String, Object> row : rows) {
			String msg = ResManager.loadKDString("没有维度匹配的检查对象数据。", "ExecResourceCheckTask_05", APPPARAM);
			boolean pass = false;
			for (Map<String, Object> srcRow : srcRows) {
				if (srcRow != null && !dimensionsMatch(config, row, srcRow)) {
					continue;
				}
				msg = failedLogic(config, main, row, src == null ? null : number(src), srcRow);
				if (msg == null) {
					pass = true;
					break;
				}
			}
			outcomes.add(new Outcome(row, pass, pass ? null : msg));
		}
		return outcomes;
	}

	private static boolean dimensionsMatch(DynamicObject config, Map<String, Object> row, Map<String, Object> srcRow) {
		// Only match rows of converttype 0 (plain field) or a formula type take part, and all must
		// compare equal; with no such rows every check-object row matches.
		for (DynamicObject m : config.getDynamicObjectCollection("fieldmatchentry")) {
			String type = m.getString("converttype");
			if (("0".equals(type) || FORMULA_TYPES.contains(type)) && compare(row.get(m.getString("targetfieldnumber")),
					valueOf(srcRow, "0".equals(type) ? m.getString("srcfieldnumber") : m.getString("calculateexc"))) != 0) {
				return false;
			}
		}
		return true;
	}

	/** The value of a field of the row, or of a formula over the row. */
	private static Object valueOf(Map<String, Object> row, String source) {
		// A blank source or a key of the row is read directly. Anything else is parsed as a
		// formula once, cached in FORMULAS, and evaluated with the row's values as its variables.
		return StringUtils.isBlank(source) || row.containsKey(source) ? row.get(source) : FORMULAS.computeIfAbsent(source, ExprParser::parse).eval(row::get);
	}

	/** The first check-logic row that does not hold, described; null when all hold. */
	private static String failedLogic(DynamicObject config, String main, Map<String, Object> row, String src,
			Map<String, Object> srcRow) {
		for (DynamicObject l : config.getDynamicObjectCollection("checklogicentry")) {
			// The left side is the bill unless entryleftentitytype is B; a check-object left row
			// is null when no check object is configured.
			boolean leftMain = !"B".equals(l.getString("entryleftentitytype"));
			Map<String, Object> left = leftMain ? row : srcRow;
			String leftEntity = leftMain ? main : src;
			boolean holds;
			String desc;
			// Filter type A compares field values; conditions G and H look only at the left value.
			if ("A".equals(l.getString("entryfiltertype"))) {
				Object lv = left == null ? null : left.get(l.getString("entryleftfieldnumber"));
				String cond = l.getString("condition");
				Object rv = null;
				if (!"G".equals(cond) && !"H".equals(cond)) {
					Map<String, Object> right = "B".equals(l.getString("entryrightentitytype")) ? srcRow : row;
					rv = right == null ? null : right.get(l.getString("entryrightfieldnumber"));
				}
				holds = holds(lv, cond, rv);
				desc = l.getString("entryleftfieldname") + " " + CONDITIONS.getOrDefault(cond, String.valueOf(cond)) + " "
						+ (l.getString("entryrightfieldname") == null ? "" : l.getString("entryrightfieldname"));
			} else {
				// Other filter types apply a stored filter to the left entity. The logic holds
				// when the left row's id passes it in an exists query, or, with no filter,
				// whenever a left row is present.
				QFilter filter = filterOf(leftEntity, l.getString("entryfiltervalue_tag"));
				holds = left != null && (filter == null || QueryServiceHelper.exists(leftEntity,
						new QFilter[] { new QFilter("id", "=", left.get("id")), filter }));
				desc = l.getString("entryfilterrule");
			}
			if (!holds) {
				// The reason reads, for example, "数量 >= 库存"; trim drops the trailing space when
				// there is no right field name.
				return String.format(ResManager.loadKDString("不满足检查逻辑：%1$s", "ExecResourceCheckTask_06", APPPARAM), desc.trim());
			}
		}
		return null;
	}

	/** Conditions: A =, B &lt;&gt;, C &gt;, D &gt;=, E &lt;, F &lt;=, G is empty, H is not empty. */
	public static boolean holds(Object left, String condition, Object right) {
		// Empty means null or blank text. C to F fail on an empty left, so holds(null, "E", 5) is
		// false although null sorts first. A and B use compare, where two nulls are equal. A null
		// or unknown condition throws.
		boolean empty = left == null || "".equals(left.toString().trim());
		switch (condition == null ? "" : condition) {
			case "G":
				return empty;
			case "H":
				return !empty;
			case "A":
				return compare(left, right) == 0;
			case "B":
				return compare(left, right) != 0;
			case "C":
				return !empty && compare(left, right) > 0;
			case "D":
				return !empty && compare(left, right) >= 0;
			case "E":
				return !empty && compare(left, right) < 0;
			case "F":
				return !empty && compare(left, right) <= 0;
			default:
				throw new IllegalArgumentException("Unknown condition " + condition);
		}
	}

	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			// null sorts before any value and equals only null.
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			// Numbers compare through their BigDecimal text, so 2 and 2.00, or an Integer and a
			// Long, are equal.
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		// Mixed or other types compare as text; for example, Integer 10 against String "9" gives a
		// negative result.
		return a.toString().compareTo(b.toString());
	}

	private static Map<Object, String> runSql(DynamicObject config, String idSet) {
		// The SQL is independent of the bill query; only returned ids that match a queried bill
		// affect outcomes.
		List<Map<String, Object>> rows = querySql(config.getString("txtsql_tag"));
		Map<Object, String> failing = new HashMap<>(16);
		for (Map<String, Object> r : rows) {
			Object msg = r.get("checkmsg");
			// querySql lower-cases column labels, so the id-set tag is lower-cased to find its
			// column; checkmsg is optional.
			failing.put(key(r.get(idSet.toLowerCase())), msg == null
					? ResManager.loadKDString("SQL查询返回了该数据。", "ExecResourceCheckTask_07", APPPARAM) : msg.toString());
		}
		return failing;
	}

	/** Runs a check's SQL with its parameters ${number} replaced by their values; rows by lower-case column label. */
	public static List<Map<String, Object>> querySql(String sql) {
		// Rows are copied into maps inside the callback, so the list outlives the result set.
		return DB.query(DBRoute.of("msplan"), buildSql(sql), rs -> {
			List<Map<String, Object>> list = new ArrayList<>(16);
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Map<String, Object> r = new HashMap<>(n * 2);
				for (int i = 1; i <= n; i++) {
					r.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				list.add(r);
			}
			return list;
		});
	}

	/**
	 * The SQL with every ${number} of an enabled, audited SQL parameter (msplan_sqlparam) replaced by its value: a fixed
	 * parameter's value is its plug-in's getParamValue (strings quoted, collections as lists).
	 */
	public static String buildSql(String sql) {
		String result = sql;
		DynamicObjectCollection params = QueryServiceHelper.query("msplan_sqlparam", "number,type,pluginclass",
				new QFilter[] { new QFilter("enable", "=", "1"), new QFilter("status", "=", "C") });
		for (DynamicObject p : params) {
			String placeholder = "${" + p.getString("number") + "}";
			// Only type A parameters whose placeholder occurs are resolved, so a plug-in is
			// created only when used; other placeholders stay in the text.
			if (result.contains(placeholder) && "A".equals(p.getString("type"))) {
				result = result.replace(placeholder, literal(paramValue(p.getString("pluginclass"))));
			}
		}
		return result;
	}

	private static Object paramValue(String pluginClass) {
		try {
			// The class needs an accessible no-argument constructor; a missing class, a failing
			// constructor or a wrong type becomes an IllegalStateException naming the class.
			return ((AbstractSqlParamService) Class.forName(pluginClass).getDeclaredConstructor().newInstance()).getParamValue();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException(String.format(ResManager.loadKDString("取数插件“%1$s”无法执行：%2$s",
					"ExecResourceCheckTask_08", APPPARAM), pluginClass, e), e);
		}
	}

	private static String literal(Object v) {
		// Iterables become comma lists of literals, so [1, "a'b"] gives 1,'a''b'. Numbers stay
		// bare, and everything else is quoted with its quotes doubled.
		if (v instanceof Iterable) {
			StringBuilder sb = new StringBuilder();
			for (Object o : (Iterable<?>) v) {
				sb.append(sb.length() == 0 ? "" : ",").append(literal(o));
			}
			return sb.toString();
		}
		return v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'";
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, String> runJava(DynamicObject config, String main, List<Map<String, Object>> rows, String idSet) {
		// The plug-in receives the main entity number and the normalised id-set values of the
		// queried rows.
		Set<Object> ids = new TreeSet<>();
		for (Map<String, Object> r : rows) {
			ids.add(key(r.get(idSet)));
		}
		try {
			Object plugin = Class.forName(config.getString("javapluginclass")).getDeclaredConstructor().newInstance();
			// The cast to BiFunction is unchecked; a ClassCastException from another type is not
			// wrapped here. The returned keys are normalised so they match the row keys.
			Map<Object, String> failing = new HashMap<>(16);
			((BiFunction<String, Set<Object>, Map<Object, String>>) plugin).apply(main, ids)
					.forEach((k, v) -> failing.put(key(k), v));
			return failing;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}

	private static Object key(Object id) {
		// Numbers become Long so that ids from queries, SQL and plug-ins meet as equal map keys;
		// other values pass unchanged.
		return id instanceof Number ? (Object) ((Number) id).longValue() : id;
	}

	/** The writes of a run: failing rows into the result header, a business result per row, the bill's result field. */
	private static void writeResult(DynamicObject config, DynamicObject head, List<Outcome> outcomes, long tagId, Set<Long> srcs) {
		String main = number(config.getDynamicObject("mainentity"));
		String idSet = idSetTag(config);
		Map<String, String> mapping = resultMapping(config, main, idSet);
		DynamicObjectCollection detail = head.getDynamicObjectCollection("entryentity");
		List<DynamicObject> bizResults = new ArrayList<>(outcomes.size());
		Map<Object, String> writeBack = new LinkedHashMap<>(16);
		int failed = 0;
		for (Outcome o : outcomes) {
			Object billId = key(o.row.get(idSet));
			if (!o.pass) {
				failed++;
				// Each failing row adds a detail entry; mapped fields the detail lacks are
				// skipped.
				DynamicObject d = detail.addNew();
				d.set("bizentity", main);
				mapping.forEach((to, from) -> {
					if (d.containsProperty(to)) {
						d.set(to, valueOf(o.row, from));
					}
				});
				d.set("checkmsg", o.msg);
			}
			// One business result is saved per row and per source check.
			for (Long src : srcs) {
				DynamicObject biz = BusinessDataServiceHelper.newDynamicObject(ENTITY_BIZRESULT);
				biz.set("tagid", tagId);
				biz.set("bizentity", main);
				biz.set("bizbillid", billId);
				biz.set("bizbillno", valueOf(o.row, mapping.get("bizbillno")));
				biz.set("srcresourcecheck", src);
				biz.set("resourcecheck", config.getLong("id"));
				biz.set("checkpass", o.pass);
				biz.set("checkmsg", o.msg);
				bizResults.add(biz);
			}
			// Per bill, the last failing row's message wins, and the pass text is kept only when
			// no row of that bill failed; rows that pass, fail with A, then pass give A.
			if (!o.pass || !writeBack.containsKey(billId)) {
				writeBack.put(billId, o.pass ? ResManager.loadKDString("通过", "ExecResourceCheckTask_09", APPPARAM) : o.msg);
			}
		}
		// Totals count rows, not distinct bills.
		head.set("checkpass", failed == 0);
		head.set("checkcount", outcomes.size());
		head.set("failcount", failed);
		SaveServiceHelper.save(new DynamicObject[] { head });
		SaveServiceHelper.save(bizResults.toArray(new DynamicObject[0]));
		String resultField = config.getString("bizresultfieldnumber");
		// Write-back needs a result field and the id-set tag id, because only then are the keys
		// bill primary keys for load.
		if (StringUtils.isNotBlank(resultField) && "id".equals(idSet) && !writeBack.isEmpty()) {
			DynamicObject[] bills = BusinessDataServiceHelper.load(writeBack.keySet().toArray(),
					ResourceCheckUtils.getMainEntityType(main));
			for (DynamicObject bill : bills) {
				bill.set(resultField, writeBack.get(key(bill.getPkValue())));
			}
			SaveServiceHelper.save(bills);
		}
	}

	/** Result detail field → field of the bill or formula over it: the config's field mappings, else the default ones. */
	private static Map<String, String> resultMapping(DynamicObject config, String main, String idSet) {
		// Config rows override the default targets. Rows whose type is neither 0 nor a formula
		// type, or whose source is blank, are skipped.
		Map<String, String> mapping = new LinkedHashMap<>(ExecUtils.getDefFieldTransferMap(main, idSet));
		for (DynamicObject r : config.getDynamicObjectCollection("resultfieldentry")) {
			String type = r.getString("resultconverttype");
			String from = "0".equals(type) ? r.getString("resultsrcfieldflag")
					: FORMULA_TYPES.contains(type) ? r.getString("resultcalculateexc") : null;
			if (StringUtils.isNotBlank(from)) {
				mapping.put(r.getString("resultfieldflag"), from);
			}
		}
		return mapping;
	}

	private static void summarizeGroup(DynamicObject group, long tagId, List<DynamicObject> itemHeads) {
		DynamicObject head = getResultHead(group, tagId);
		// The group passes only when every member passes, and counts are summed; members at 10
		// checked with 2 failed and 5 checked with 0 failed give 15 and 2.
		boolean pass = true;
		int count = 0;
		int failed = 0;
		for (DynamicObject item : itemHeads) {
			pass &= item.getBoolean("checkpass");
			count += item.getInt("checkcount");
			failed += item.getInt("failcount");
		}
		head.set("checkpass", pass);
		head.set("checkcount", count);
		head.set("failcount", failed);
		SaveServiceHelper.save(new DynamicObject[] { head });
	}

	/** The fields a check reads from one side ("A" the checked bills, "B" the check object). */
	private static String fieldsOf(DynamicObject config, String entity, String idSet, String side) {
		// A sorted set removes duplicates, and id and the id-set field are always read.
		Set<String> fields = new TreeSet<>();
		fields.add("id");
		fields.add(idSet);
		// Only the bill side reads the default and configured result fields and the variables of
		// result formulas.
		if ("A".equals(side)) {
			fields.addAll(ExecUtils.getDefFieldTransferMap(entity, idSet).values());
			for (DynamicObject r : config.getDynamicObjectCollection("resultfieldentry")) {
				add(fields, r.getString("resultsrcfieldflag"));
				addFormula(fields, r.getString("resultconverttype"), r.getString("resultcalculateexc"));
			}
		}
		for (DynamicObject m : config.getDynamicObjectCollection("fieldmatchentry")) {
			// Matching reads the target field on the bill side, and the source field plus formula
			// variables on the check-object side.
			add(fields, "A".equals(side) ? m.getString("targetfieldnumber") : m.getString("srcfieldnumber"));
			if ("B".equals(side)) {
				addFormula(fields, m.getString("converttype"), m.getString("calculateexc"));
			}
		}
		for (DynamicObject l : config.getDynamicObjectCollection("checklogicentry")) {
			// Each logic field goes to the side its entity type names: the bill side unless the
			// type is B.
			if (side.equals("B".equals(l.getString("entryleftentitytype")) ? "B" : "A")) {
				add(fields, l.getString("entryleftfieldnumber"));
			}
			if (side.equals("B".equals(l.getString("entryrightentitytype")) ? "B" : "A")) {
				add(fields, l.getString("entryrightfieldnumber"));
			}
		}
		return String.join(",", fields);
	}

	private static void add(Set<String> fields, String field) {
		if (StringUtils.isNotBlank(field)) {
			fields.add(field);
		}
	}

	private static void addFormula(Set<String> fields, String convertType, String formula) {
		if (FORMULA_TYPES.contains(convertType) && StringUtils.isNotBlank(formula)) {
			fields.addAll(ExprParser.fields(formula));
		}
	}

	private static List<Map<String, Object>> query(String entity, String fields, List<QFilter> filters) {
		// filterOf returns null for empty rules, so nulls are dropped first; this edits the
		// caller's list.
		filters.removeIf(f -> f == null);
		List<Map<String, Object>> rows = new ArrayList<>(16);
		// Rows are ordered by id and keyed by the exact names in the field list.
		for (DynamicObject o : QueryServiceHelper.query(entity, fields, filters.toArray(new QFilter[0]), "id")) {
			Map<String, Object> r = new HashMap<>(16);
			for (String f : fields.split(",")) {
				r.put(f, o.get(f));
			}
			rows.add(r);
		}
		return rows;
	}

	/** The QFilter of a filter condition (JSON) of an entity; null when there is none. */
	public static QFilter filterOf(String entity, String filterJson) {
		// Without a rule or an entity the result is null, which query and failedLogic treat as no
		// filter.
		if (StringUtils.isBlank(filterJson) || entity == null) {
			return null;
		}
		MainEntityType type = ResourceCheckUtils.getMainEntityType(entity);
		FilterBuilder builder = new FilterBuilder(type, SerializationUtils.fromJsonString(filterJson, FilterCondition.class), false);
		builder.buildFilter(false);
		return builder.getQFilter();
	}

	public static String idSetTag(DynamicObject config) {
		String tag = config.getString("idsetfieldtag");
		// When no id-set field is configured, the bill id is used.
		return StringUtils.isBlank(tag) ? "id" : tag;
	}

	private static String number(DynamicObject entity) {
		return entity == null ? null : (String) entity.getPkValue();
	}
}
