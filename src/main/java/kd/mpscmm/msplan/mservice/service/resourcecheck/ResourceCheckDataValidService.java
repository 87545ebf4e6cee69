/*
 * Validates a resource check configuration before it is saved or test-run. checkData chooses the
 * checks by range and type. A group range checks its member items. Otherwise, type A checks field
 * mappings and check logic against entity metadata, B checks the SQL text and runs it when
 * testing, and C checks the Java plugin class. Configs that are not groups then also have their
 * result field mappings checked. Every problem goes through append, which drops repeated messages
 * and joins them with spaces; the result is true only when nothing was appended.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.formula.excel.ExprParser;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查配置的校验：按检查范围与检查类型校验必录项、字段与结果映射；测试时执行 SQL 与加载插件。
 */
public class ResourceCheckDataValidService {

	/**
	 * Resource app name under which every message text is loaded.
	 */
	private static final String APPPARAM = "mpscmm-msplan-mservice";

	/**
	 * Validates a resource check config. Returns result (Boolean) and msg (the problems found, one a line).
	 */
	public Map<String, Object> checkData(DynamicObject resourceCheck, String opKey, boolean isTest) {
		// Collects all problems instead of stopping at the first one.
		StringBuilder msg = new StringBuilder();
		DynamicObject mainEntity = resourceCheck.getDynamicObject("mainentity");
		if (mainEntity == null) {
			append(msg, ResManager.loadKDString("“检查范围”不能为空。", "ResourceCheckDataValidService_01", APPPARAM));
		} else if ("B".equals(resourceCheck.getString("checkrange"))) {
			// The main entity's primary key is read as a String and compared with each member
			// item's key.
			checkGroup(resourceCheck, (String) mainEntity.getPkValue(), msg);
		} else {
			String main = (String) mainEntity.getPkValue();
			String checkType = resourceCheck.getString("checktype");
			if ("A".equals(checkType)) {
				checkConfig(resourceCheck, main, msg);
			} else if ("B".equals(checkType)) {
				checkSql(resourceCheck, isTest, msg);
			} else if ("C".equals(checkType)) {
				checkJava(resourceCheck, msg);
			}
			// Runs for every type that is not a group, including an unknown one, which then gets
			// only this check.
			checkResultFields(resourceCheck, main, msg);
		}
		Map<String, Object> result = new HashMap<>(2);
		result.put("result", msg.length() == 0);
		result.put("msg", msg.toString());
		return result;
	}

	private void checkGroup(DynamicObject resourceCheck, String main, StringBuilder msg) {
		// An empty group gets the message, and the loop below then does nothing.
		if (resourceCheck.getDynamicObjectCollection("groupcheckentry").isEmpty()) {
			append(msg, ResManager.loadKDString("分组检查的“检查项”不能为空。", "ResourceCheckDataValidService_02", APPPARAM));
		}
		for (DynamicObject row : resourceCheck.getDynamicObjectCollection("groupcheckentry")) {
			DynamicObject item = row.getDynamicObject("resourcecheckitem");
			if (item == null) {
				// Rows with no check item picked are skipped.
				continue;
			}
			DynamicObject itemMain = item.getDynamicObject("mainentity");
			// A member may not be a group itself and must share the group's main entity. For
			// example, a group on entity X with a member on Y gives the second message.
			if ("B".equals(item.getString("checkrange"))) {
				append(msg, String.format(ResManager.loadKDString("检查项“%1$s”是分组检查，不能再被分组。",
						"ResourceCheckDataValidService_03", APPPARAM), item.getString("number")));
			} else if (itemMain == null || !main.equals(itemMain.getPkValue())) {
				append(msg, String.format(ResManager.loadKDString("检查项“%1$s”的检查范围与分组检查不同。",
						"ResourceCheckDataValidService_04", APPPARAM), item.getString("number")));
			}
		}
	}

	private void checkConfig(DynamicObject resourceCheck, String main, StringBuilder msg) {
		DynamicObject src = resourceCheck.getDynamicObject("srcentity");
		MainEntityType mainType = ResourceCheckUtils.getMainEntityType(main);
		// With no source entity, srcType is null, and each check against it reports the
		// check-object message.
		MainEntityType srcType = src == null ? null : ResourceCheckUtils.getMainEntityType((String) src.getPkValue());
		for (DynamicObject m : resourceCheck.getDynamicObjectCollection("fieldmatchentry")) {
			checkField(mainType, m.getString("targetfieldnumber"), msg);
			// converttype "0" copies a source field directly; any other value uses a formula.
			if ("0".equals(m.getString("converttype"))) {
				checkField(srcType, m.getString("srcfieldnumber"), msg);
			} else {
				checkFormula(m.getString("calculateexc"), msg);
			}
		}
		if (resourceCheck.getDynamicObjectCollection("checklogicentry").isEmpty()) {
			append(msg, ResManager.loadKDString("“检查逻辑”不能为空。", "ResourceCheckDataValidService_05", APPPARAM));
		}
		for (DynamicObject l : resourceCheck.getDynamicObjectCollection("checklogicentry")) {
			// The left side uses the main entity unless its type is B.
			boolean leftMain = !"B".equals(l.getString("entryleftentitytype"));
			// A filter type other than A needs only filter text, and its field checks are skipped.
			if (!"A".equals(l.getString("entryfiltertype"))) {
				if (StringUtils.isBlank(l.getString("entryfiltervalue_tag"))) {
					append(msg, ResManager.loadKDString("检查逻辑的“过滤条件”不能为空。", "ResourceCheckDataValidService_06", APPPARAM));
				}
				continue;
			}
			checkField(leftMain ? mainType : srcType, l.getString("entryleftfieldnumber"), msg);
			String cond = l.getString("condition");
			if (StringUtils.isBlank(cond)) {
				append(msg, ResManager.loadKDString("检查逻辑的“条件”不能为空。", "ResourceCheckDataValidService_07", APPPARAM));
			} else if (!"G".equals(cond) && !"H".equals(cond)) {
				checkField("B".equals(l.getString("entryrightentitytype")) ? srcType : mainType, l.getString("entryrightfieldnumber"), msg);
			}
		}
	}

	private void checkSql(DynamicObject resourceCheck, boolean isTest, StringBuilder msg) {
		String sql = resourceCheck.getString("txtsql_tag");
		if (StringUtils.isBlank(sql)) {
			append(msg, ResManager.loadKDString("“SQL查询”不能为空。", "ResourceCheckDataValidService_08", APPPARAM));
			return;
		}
		// Leading spaces and case are ignored, so "  SELECT ..." passes while "update ..." is
		// rejected.
		if (!sql.trim().toLowerCase().startsWith("select")) {
			append(msg, ResManager.loadKDString("“SQL查询”只能是查询语句。", "ResourceCheckDataValidService_09", APPPARAM));
			return;
		}
		if (isTest) {
			// Only a test run executes the SQL, and a runtime error from it becomes a message.
			try {
				ExecResourceCheckTask.querySql(sql);
			} catch (RuntimeException e) {
				append(msg, String.format(ResManager.loadKDString("SQL执行出错：%1$s", "ResourceCheckDataValidService_10", APPPARAM),
						e.getMessage()));
			}
		}
	}

	private void checkJava(DynamicObject resourceCheck, StringBuilder msg) {
		String className = resourceCheck.getString("javapluginclass");
		if (StringUtils.isBlank(className)) {
			append(msg, ResManager.loadKDString("“Java插件”不能为空。", "ResourceCheckDataValidService_11", APPPARAM));
			return;
		}
		try {
			// The class is loaded by name and must be assignable to BiFunction.
			if (!BiFunction.class.isAssignableFrom(Class.forName(className))) {
				append(msg, String.format(ResManager.loadKDString("Java插件“%1$s”未实现 %2$s。", "ResourceCheckDataValidService_12",
						APPPARAM), className, BiFunction.class.getName()));
			}
		} catch (ClassNotFoundException e) {
			append(msg, String.format(ResManager.loadKDString("Java插件“%1$s”不存在。", "ResourceCheckDataValidService_13", APPPARAM),
					className));
		}
	}

	private void checkResultFields(DynamicObject resourceCheck, String main, StringBuilder msg) {
		// SQL-type configs skip the result field check.
		if (!"B".equals(resourceCheck.getString("checktype"))) {
			MainEntityType mainType = ResourceCheckUtils.getMainEntityType(main);
			for (DynamicObject r : resourceCheck.getDynamicObjectCollection("resultfieldentry")) {
				// A direct mapping with a blank source field is skipped without a message.
				if ("0".equals(r.getString("resultconverttype")) && StringUtils.isNotBlank(r.getString("resultsrcfieldflag"))) {
					checkField(mainType, r.getString("resultsrcfieldflag"), msg);
				} else if (!"0".equals(r.getString("resultconverttype"))) {
					checkFormula(r.getString("resultcalculateexc"), msg);
				}
			}
		}
	}

	/** A formula set through the formula picker must parse (a blank one is left out of the run). */
	private void checkFormula(String formula, StringBuilder msg) {
		try {
			if (StringUtils.isNotBlank(formula)) {
				ExprParser.parse(formula);
			}
		} catch (RuntimeException e) {
			append(msg, String.format(ResManager.loadKDString("计算公式“%1$s”有误：%2$s", "ResourceCheckDataValidService_17",
					APPPARAM), formula, e.getMessage()));
		}
	}

	/** A field (or dotted path) must be set and be on the entity. */
	private void checkField(MainEntityType type, String field, StringBuilder msg) {
		if (type == null) {
			append(msg, ResManager.loadKDString("“检查对象”不能为空。", "ResourceCheckDataValidService_14", APPPARAM));
		} else if (StringUtils.isBlank(field)) {
			append(msg, ResManager.loadKDString("字段标识不能为空。", "ResourceCheckDataValidService_15", APPPARAM));
		} else if (type.findProperty(field.contains(".") ? field.substring(field.indexOf('.') + 1).split("\\.")[0] : field) == null
				&& type.findProperty(field.split("\\.")[0]) == null) {
			append(msg, String.format(ResManager.loadKDString("字段“%1$s”不在实体“%2$s”中。", "ResourceCheckDataValidService_16",
					APPPARAM), field, type.getName()));
		}
	}

	private static void append(StringBuilder msg, String line) {
		// A repeated text is added once, so three mappings with blank fields yield a single "field
		// cannot be blank" line.
		if (msg.indexOf(line) < 0) {
			msg.append(msg.length() == 0 ? "" : " ").append(line);
		}
	}
}
