package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

/**
 * 实体的过滤列（过滤表格用）
 */
public class MrpEntityTypeUtil {

	private static final String[][] TEXT_COMPARES = {{"67", "等于"}, {"83", "不等于"}, {"59", "包含"}, {"36", "为空"}};
	private static final String[][] VALUE_COMPARES = {{"67", "等于"}, {"83", "不等于"}, {"10", "大于"}, {"11", "大于等于"},
			{"12", "小于"}, {"13", "小于等于"}, {"36", "为空"}};

	/**
	 * 每个可过滤字段一列：单据头字段为字段名，分录字段为“分录.字段”，基础资料按其编码、名称过滤
	 */
	public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
		List<Map<String, Object>> cols = new ArrayList<>();
		for (IDataEntityProperty prop : type.getAllFields().values()) {
			String key = prop.getParent() instanceof EntryType ? prop.getParent().getName() + "." + prop.getName() : prop.getName();
			if (prop instanceof BasedataProp) {
				EntityType ref = (EntityType) ((BasedataProp) prop).getComplexType();
				for (String sub : new String[]{"number", "name"}) {
					if (ref.getProperty(sub) != null) {
						cols.add(column(key + "." + sub, prop.getDisplayName() + "." + ref.getProperty(sub).getDisplayName(),
								((BasedataProp) prop).getBaseEntityId(), "basedata", TEXT_COMPARES));
					}
				}
			} else if (prop instanceof DateProp) {
				cols.add(column(key, prop.getDisplayName().toString(), type.getName(), "date", VALUE_COMPARES));
			} else if (prop instanceof DecimalProp || prop instanceof IntegerProp || prop instanceof LongProp) {
				cols.add(column(key, prop.getDisplayName().toString(), type.getName(), "number", VALUE_COMPARES));
			} else {
				cols.add(column(key, prop.getDisplayName().toString(), type.getName(), "text", TEXT_COMPARES));
			}
		}
		return cols;
	}

	private static Map<String, Object> column(String fieldName, String caption, String entityId, String type, String[][] compares) {
		Map<String, Object> col = new HashMap<>();
		col.put("fieldName", fieldName);
		col.put("fieldCaption", caption);
		col.put("compareGroupID", "0");
		List<CompareTypeDto> compareTypes = new ArrayList<>();
		for (String[] compare : compares) {
			CompareTypeDto dto = new CompareTypeDto();
			dto.setId(compare[0]);
			dto.setName(new LocaleString(compare[1]));
			dto.setNeedInput(!"36".equals(compare[0]));
			compareTypes.add(dto);
		}
		col.put("compareTypes", compareTypes);
		col.put("entityId", entityId);
		col.put("type", type);
		col.put("fieldType", type);
		return col;
	}
}
