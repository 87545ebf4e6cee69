/*
 * Opens modal field-picker forms for gantt data sources: it reads the entity chosen in a base-data
 * field of the current view, lists that entity's header and entry fields as "key caption" strings,
 * and passes them to the picker together with the caller's close callback and other custom
 * parameters. When the picker returns, setFieldProp writes the chosen key or keys back into the
 * model, along with their full captions, on the current row when the target field lives in an
 * entry. setFileds separately builds a nested EntityField list of an entity's fields, descending
 * into referenced base-data entities without revisiting entities already on the current path.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.gantt.model.EntityField;

/**
 * 甘特图数据源的字段选择：按实体字段（业务对象）列出其字段供选择，返回后回写字段标识与名称
 */
public class OpenBillFieldUtil {

	/**
	 * Resource module name used for every localized string in this class.
	 */
	private static final String MSPLAN_BUSINESS = "mpscmm-msplan-business";

	/** 字段选择界面：返回字段标识（多选时为逗号分隔的标识） */
	public static final String FORMID_FIELDSELECT = "msplan_gantt_fieldselect";

	/** 标签字段选择界面：返回 List<FiledLabel> */
	public static final String FORMID_LABELSELECT = "msplan_gantt_labelselect";

	/**
	 * Single-field picker: flag TRUE limits the list to date and date-time fields, while null or
	 * FALSE lists every field; when no entity is selected a tip is shown and nothing opens.
	 */
	public static void openBillFieldList(String entryName, String entityField, String option, IFormView view,
			CloseCallBack closeCallBack, Boolean flag) {
		// Boolean.TRUE.equals treats a null flag as false rather than failing on unboxing.
		FormShowParameter showParameter = createShowParameter(FORMID_FIELDSELECT, entityField, view, closeCallBack,
				Boolean.TRUE.equals(flag));
		if (showParameter == null) {
			return;
		}
		showParameter.setCustomParam("entryName", entryName);
		showParameter.setCustomParam("option", option);
		view.showForm(showParameter);
	}

	/**
	 * Same picker as openBillFieldList with no entry name, so the entryName custom parameter is
	 * null.
	 */
	public static void openBillFieldListTwo(String entityField, String option, IFormView view,
			CloseCallBack closeCallBack, Boolean flag) {
		openBillFieldList(null, entityField, option, view, closeCallBack, flag);
	}

	/**
	 * Label picker: always lists all fields, never date-only, and passes the current selection,
	 * label type and label format through as custom parameters.
	 */
	public static void openBillFieldListEntry(String entryName, String entityField, IFormView view,
			CloseCallBack closeCallBack, String selectValue, String labelType, String labelFormat) {
		FormShowParameter showParameter = createShowParameter(FORMID_LABELSELECT, entityField, view, closeCallBack,
				false);
		if (showParameter == null) {
			return;
		}
		showParameter.setCustomParam("entryName", entryName);
		showParameter.setCustomParam("selectValue", selectValue);
		showParameter.setCustomParam("labelType", labelType);
		showParameter.setCustomParam("labelFormat", labelFormat);
		view.showForm(showParameter);
	}

	/**
	 * Multi-select overload: selectedKeys is the current comma-separated selection, and flag
	 * limits the list to date fields as in the single-select case.
	 */
	public static void openBillFieldListEntry(String entryName, String entityField, IFormView view,
			CloseCallBack closeCallBack, boolean flag, String selectedKeys) {
		FormShowParameter showParameter = createShowParameter(FORMID_FIELDSELECT, entityField, view, closeCallBack,
				flag);
		if (showParameter == null) {
			return;
		}
		showParameter.setCustomParam("entryName", entryName);
		showParameter.setCustomParam("multiselect", Boolean.TRUE);
		showParameter.setCustomParam("selectValue", selectedKeys);
		view.showForm(showParameter);
	}

	/**
	 * 字段选择界面的参数：实体与其可选字段（标识 名称），onlyDate 时只列日期字段；实体为空时提示并返回 null
	 */
	private static FormShowParameter createShowParameter(String formId, String entityField, IFormView view,
			CloseCallBack closeCallBack, boolean onlyDate) {
		// entityField names a field on the view's model; any value other than a DynamicObject,
		// including empty, counts as no entity selected.
		DynamicObject entity = getDataModelDynamicObjectData(view.getModel(), entityField);
		if (entity == null) {
			view.showTipNotification(ResManager.loadKDString("请先选择实体。", "OpenBillFieldUtil_0", MSPLAN_BUSINESS));
			return null;
		}
		// The entity number is the metadata key and is also sent to the picker as the "entity"
		// parameter.
		String number = entity.getString("number");
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);
		List<String> fields = new ArrayList<>();
		// Walks the main entity and each entry type; entry fields are prefixed with "entry." so
		// keys stay unique across the bill (e.g. entryentity.qty), while header fields keep their
		// bare name.
		for (EntityType type : mainType.getAllEntities().values()) {
			String prefix = type instanceof EntryType ? type.getName() + "." : "";
			for (IDataEntityProperty property : type.getProperties()) {
				if (isField(property) && (!onlyDate || property instanceof DateProp || property instanceof DateTimeProp)) {
					// Each item is the key, one space, then its caption, e.g. "billno <header
					// label>.<BillNo caption>" or "entryentity.qty <Entry caption>.<Qty caption>".
					fields.add(prefix + property.getName() + " " + caption(mainType, prefix + property.getName()));
				}
			}
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		// Modal form; the close callback set below is the one the caller passed in.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("entity", number);
		showParameter.setCustomParam("fields", fields);
		showParameter.setCloseCallBack(closeCallBack);
		return showParameter;
	}

	/**
	 * Excludes entry properties themselves, the id and seq keys, and any name ending in _id, such
	 * as material_id.
	 */
	private static boolean isField(IDataEntityProperty property) {
		String name = property.getName();
		return !(property instanceof EntryProp) && !"id".equals(name) && !"seq".equals(name) && !name.endsWith("_id");
	}

	/**
	 * 回写选择结果：flagField 为空时 nameField 直接取 value；否则 flagField 取 value，nameField（非空时）取其字段名称
	 */
	public static void setFieldProp(String value, String nameField, String flagField, String entryName,
			IDataModel model, String entityField) {
		// The current row of entryName is used only when the model has an entity of that name;
		// otherwise -1 is passed as the row.
		int row = model.getDataEntityType().getAllEntities().containsKey(entryName)
				? model.getEntryCurrentRowIndex(entryName) : -1;
		// Without a flag field the raw value (the keys) goes straight into nameField and no
		// caption lookup happens.
		if (flagField == null) {
			model.setValue(nameField, value, row);
			return;
		}
		model.setValue(flagField, value, row);
		// An empty nameField means only the keys are stored.
		if (StringUtils.isEmpty(nameField)) {
			return;
		}
		DynamicObject entity = getDataModelDynamicObjectData(model, entityField);
		// If no entity is selected or the value is empty, nameField receives the value itself;
		// otherwise each comma-separated key becomes its full caption and the captions are
		// rejoined with commas, e.g. "billno,entryentity.qty" gives "<header
		// label>.BillNo,Entry.Qty".
		String name = value;
		if (entity != null && StringUtils.isNotEmpty(value)) {
			MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entity.getString("number"));
			StringJoiner joiner = new StringJoiner(",");
			for (String key : value.split(",")) {
				joiner.add(caption(mainType, key));
			}
			name = joiner.toString();
		}
		model.setValue(nameField, name, row);
	}

	/**
	 * 字段全路径的名称：表头字段前加“单据头.”，各段名称以“.”连接
	 */
	private static String caption(MainEntityType mainType, String key) {
		// Splits the key on dots and resolves each segment on the type reached by the previous one
		// (an entry's item type or a base-data's complex type); a segment that cannot be resolved
		// keeps its raw name and sets the type to null, so every later segment also prints raw.
		StringJoiner joiner = new StringJoiner(".");
		String[] names = key.split("\\.");
		IDataEntityProperty first = mainType.findProperty(names[0]);
		// The bill-header label is prefixed only for a property whose parent is the main type
		// itself and which is not an entry, i.e. a header field.
		if (first != null && first.getParent() == mainType && !(first instanceof EntryProp)) {
			joiner.add(ResManager.loadKDString("单据头", "BillFieldEntityHelper_0", MSPLAN_BUSINESS));
		}
		EntityType type = mainType;
		for (String name : names) {
			// The main type is searched with findProperty, nested types with getProperty, and a
			// null type resolves nothing.
			IDataEntityProperty property = type == mainType ? mainType.findProperty(name) : type == null ? null : type.getProperty(name);
			joiner.add(property == null ? name : property.getDisplayName().toString());
			type = property instanceof EntryProp ? (EntityType) ((EntryProp) property).getItemType()
					: property instanceof BasedataProp ? (EntityType) ((BasedataProp) property).getComplexType() : null;
		}
		return joiner.toString();
	}

	/**
	 * Returns the model value only when it is a DynamicObject; null, plain ids or text give null.
	 */
	public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
		Object value = model.getValue(key);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	/**
	 * 实体的字段列表（表头、分录及分录字段，平铺）；基础资料字段带其实体的字段，已访问过的实体不再展开
	 */
	public static List<EntityField> setFileds(String entityNumber, String rootNumber, Set<String> numberSet) {
		// Recursive: each entry first gets a node of its own, keyed and captioned by the entry,
		// followed by its fields in the same flat list. numberSet holds the entity numbers already
		// on the current path; a base-data field whose entity is in that set gets no children,
		// which stops cycles such as an entity that refers to itself.
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
		List<EntityField> fields = new ArrayList<>();
		for (EntityType type : mainType.getAllEntities().values()) {
			if (type instanceof EntryType) {
				fields.add(new EntityField(type.getName(), mainType.findProperty(type.getName()).getDisplayName().toString()));
			}
			for (IDataEntityProperty property : type.getProperties()) {
				if (!isField(property)) {
					continue;
				}
				EntityField field = new EntityField(property.getName(), property.getDisplayName().toString());
				if (property instanceof BasedataProp) {
					String baseNumber = ((BasedataProp) property).getBaseEntityId();
					field.setBaseEntityName(baseNumber);
					if (!numberSet.contains(baseNumber)) {
						// A fresh copy per branch, so sibling fields can expand the same entity
						// and only ancestors are blocked; e.g. with numberSet {A}, a field
						// referring to B recurses with {A, B}, and inside it a field referring to
						// A is not expanded.
						Set<String> path = new HashSet<>(numberSet);
						path.add(baseNumber);
						field.setChlidEntityFields(setFileds(baseNumber, rootNumber, path));
					}
				}
				fields.add(field);
			}
		}
		return fields;
	}
}
