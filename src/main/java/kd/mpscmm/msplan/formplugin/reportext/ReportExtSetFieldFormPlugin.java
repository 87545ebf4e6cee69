/*
 * Drives the dialog where one report extension field is set up: the opener passes custom params,
 * afterCreateNewData loads them into the model, and the dynamic-field JSON is kept in the page
 * cache for later lookups. Clicks on the display, related-base-data and unit fields open a modal
 * picker whose rows come from entity metadata plus that cached JSON. A click on the related field
 * opens a tree picker instead. closedCallBack writes each picked value back into the model, and
 * propertyChanged clears dependent values when a source value changes. OK runs checkData, then
 * buildFieldParams, and returns the custom params to the parent.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.mpscmm.common.util.ReportExtUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 报表扩展实体字段
 * 报表扩展：字段编辑器表单插件
 */
public class ReportExtSetFieldFormPlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * Passed as the app argument of every ResManager.loadKDString call in this plugin.
	 */
	public static final String APPNUMBER = "mpscmm-msplan-formplugin";// 加载字符串时，指定的一个应用ID

	/**
	 * The same key is used in registerListener and in the click switch, so it must match the
	 * button's control key.
	 */
	private static final String BTNOK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// click reacts only to the keys registered here. Any other control key falls through the
		// switch and does nothing.
		this.addClickListeners(new String[] { "displayprop" }); // 显示属性字段
		this.addClickListeners(new String[] { "refbasedataprop" }); // 关联基础字段
		this.addClickListeners(new String[] { "refprop" }); // 关联字段
		this.addClickListeners(new String[] { "measureunitfield" }); // 计量单位
		this.addClickListeners(new String[] { BTNOK }); // 确定按钮
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The setValue calls below fire propertyChanged again. This flag stops that cascade:
		// without it, clearing entityobject in the refbasedataprop branch would run the
		// entityobject branch and clear refprop as well.
		if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		String proName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change row is examined. Its old and new values decide whether dependent
		// fields are reset.
		if (changeSet.length <= 0)
			return;
		Object oldValue = changeSet[0].getOldValue();
		Object newValue = changeSet[0].getNewValue();
		// Setting a field to the value it already has leaves its dependent fields as they are.
		if (Objects.equals(oldValue, newValue))
			return;
		if ("entityobject".equals(proName)) {
			// 修改实体对象，同时清空显示属性字段、关联字段
			this.getPageCache().put("isIgnoreChangeListener", "true");
			// displayprop and refprop name fields of the previous base data entity, so they no
			// longer apply once the entity changes.
			this.getModel().setValue("displayprop", "");
			this.getModel().setValue("refprop", "");
			this.getPageCache().put("isIgnoreChangeListener", "false");
		}
		if ("refbasedataprop".equals(proName)) {
			// 修改关联基础资料字段，清空基础资料对象和显示属性字段
			this.getPageCache().put("isIgnoreChangeListener", "true");
			// closedCallBack writes entityobject after it writes refbasedataprop, so the entity
			// taken from the picker is set after this clearing step.
			this.getModel().setValue("entityobject", null);
			this.getModel().setValue("displayprop", null);
			this.getPageCache().put("isIgnoreChangeListener", "false");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		IDataModel model = this.getModel();
		// The opener must pass fieldparam, opentype, isdynamicfield, status, reportEntityNumber
		// and dynamicfields. Each is read with toString, so a missing key fails here.
		String fieldParam = param.get("fieldparam").toString();
		// An empty fieldparam means no earlier settings exist, so only the fields after this block
		// are filled.
		if (!StringUtils.isEmpty(fieldParam)) {
			// 当传入修改字段类型的时候，此处有初始值
			JSONObject dataParam = JSON.parseObject(fieldParam);
			model.setValue("fieldtype", dataParam.getString("fieldtype")); // 字段类型
			model.setValue("entityobject", dataParam.getString("entityobject")); // 基础资料对象
			model.setValue("displayprop", dataParam.getString("displayprop")); // 显示属性
			model.setValue("refbasedataprop", dataParam.getString("refbasedataprop")); // 关联属性
			model.setValue("refprop", dataParam.getString("refprop")); // 关联字段
			model.setValue("zeroshow", dataParam.getBoolean("zeroshow")); // 零值显示
			model.setValue("bigdecimalscale", dataParam.getInteger("bigdecimalscale")); // 数值精度
			model.setValue("measureunitfield", dataParam.getString("measureunitfield")); // 计量单位
			model.setValue("dateformatmask",dataParam.getString("dateformatmask"));	   //日期格式
			// Each JSON item holds the value and name of one status row for a combo-type field.
			JSONArray js = dataParam.getJSONArray("statusentryentity");
			if (js != null && !js.isEmpty()) {
				// All rows are created first and then filled by index, so row i receives JSON item
				// i.
				this.getModel().batchCreateNewEntryRow("statusentryentity", js.size());
				for (int i = 0; i < js.size(); i++) {
					JSONObject combItem = js.getJSONObject(i);
					model.setValue("combstatusvalue", combItem.getString("combstatusvalue"), i); // 字段值
					model.setValue("combstatusname", combItem.getString("combstatusname"), i); // 字段名称
				}
			}
		}
		// 只有编辑时，才设置字段编码与名称
		if (!"addnew".equals(param.get("opentype").toString())) {
			// In edit mode the code and name come from the caller. On addnew the user types them,
			// and checkData later checks that the code is unique.
			model.setValue("fieldnumer", param.get("fieldnumber").toString());// 字段编码
			model.setValue("fieldname", param.get("fieldname").toString()); // 字段名称
		}
		// The flag is true only when the param text is exactly "true". Any other text, such as
		// "TRUE", gives false.
		model.setValue("isdynamicfield", "true".equals(param.get("isdynamicfield").toString())); // 是否动态字段
		// The value is inverted: a status param of "false" sets islock to true, and any other text
		// sets it to false.
		model.setValue("islock", "false".equals(param.get("status").toString())); // 是否锁定
		// 保存实体编码
		model.setValue("reportentity", param.get("reportEntityNumber").toString());
		// A JSON array string. Each element has fieldnumber, fieldname and fieldparam_tag, a
		// nested JSON string holding fieldtype, entityobject and refprop. getFieldList,
		// getBaseDataFieldRefProp and checkNumberUnquie read it back.
		this.getPageCache().put("dynamicfields", param.get("dynamicfields").toString());
	}

	/**
	 * 获得基础资料对象
	 */
	public DynamicObject getBaseDataObject() {
		// Null until a base data object is chosen. Its primary key is cast to String and used
		// elsewhere as an entity number for metadata lookups.
		return (DynamicObject) this.getModel().getValue("entityobject");
	}

	/**
	 * 获得关联基础资料字段
	 */
	public String getRefBaseDataObject() {
		// Holds the key of the selected field as text, not a data object.
		return (String) this.getModel().getValue("refbasedataprop");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt == null)
			return;
		Object srcObj = evt.getSource();
		// A source that is not a Control gives a null key, and the method returns a few lines
		// below.
		Control srcC = srcObj instanceof Control ? (Control) srcObj : null;
		String srcKey = srcC == null ? null : srcC.getKey();
		IFormView fv = this.getView();
		if (fv == null)
			return;
		if (srcKey == null)
			return;
		DynamicObject objectentity;
		String refProps;
		switch (srcKey) {
		case "displayprop":// 显示属性被点击
			openBaseDataFieldF7(srcKey);
			break;
		case "refbasedataprop":// 关联基础资料字段被点击
			openBaseDataFieldF7(srcKey);
			break;
		case "refprop":// 关联字段被点击
			// The related-field tree lists fields of the chosen base data entity, so nothing opens
			// until an entity is set.
			objectentity = this.getBaseDataObject();
			if (objectentity == null)
				return;
			refProps = (String) this.getModel().getValue("refprop");
			// The current comma-separated refprop is passed so the tree can show the existing
			// selection.
			openBaseDataRefCol((String) objectentity.getPkValue(), refProps);
			break;
		case "measureunitfield":// 关联计量单位被点击
			openBaseDataFieldF7(srcKey);
			break;
		case BTNOK: // 确定按钮点击
			// checkData has already shown a tip when it returns false, so the dialog stays open
			// for correction.
			if (checkData()) {
				FormShowParameter showParam = this.getView().getFormShowParameter();
				Map<String, Object> param = showParam.getCustomParams();
				// The caller's own custom params map is returned, with fieldparam replaced by the
				// new JSON and fieldtypedesc added.
				param.put("fieldparam", buildFieldParams()); // 字段参数
				param.put("fieldtypedesc", getFieldTypeDesc()); // 类型描述
				this.getView().returnDataToParent(param);
				this.getView().close();
			}
			break;
		}
	}

	// 打开基础资料实体的关联字段选择
	private void openBaseDataRefCol(String baseEntityNumber, String refProps) {
		// When no tree can be built for the entity, no dialog opens.
		TreeNode treeNode = ReportExtUtils.buildRefColTree(baseEntityNumber);
		if (treeNode == null)
			return;
		// The comma list is turned into a list so the picker can mark the fields already selected.
		List<String> selectedProps = ReportExtUtils.splitCombColToList(refProps);
		FormShowParameter show = new FormShowParameter();
		show.setFormId("msplan_reportextref_col");
		show.getCustomParams().put("treeData", SerializationUtils.toJsonString(treeNode));
		show.getCustomParams().put("refProps", SerializationUtils.toJsonString(selectedProps));
		// This action id routes the result to the refprop branch of closedCallBack.
		show.setCloseCallBack(new CloseCallBack(this, "openBaseDataRefCol"));
		show.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(show);
	}

	// 打开动态属性F7编辑器的参照
	private void openBaseDataFieldF7(String opFieldNumber) {
		// When no candidate fields exist, no picker opens and the user gets no message.
		List<Map<String, Object>> list = getFieldList(opFieldNumber);
		if (list == null || list.isEmpty())
			return;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("list", list);
		params.put("formId", "msplan_select_repfields");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id is the field key itself, so closedCallBack writes the chosen field number
		// back into that same model field.
		showParameter.setCloseCallBack(new CloseCallBack(this, opFieldNumber));
		showParameter.setCaption(getOpF7Name(opFieldNumber));
		this.getView().showForm(showParameter);
	}

	// 根据操作类型的标识，获得F7的名称
	private String getOpF7Name(String opFieldNumber) {
		if ("displayprop".equals(opFieldNumber)) {
			return ResManager.loadKDString("显示属性字段", "ReportExtSetFieldFormPlugin_12", APPNUMBER);
		}
		if ("refbasedataprop".equals(opFieldNumber)) {
			return ResManager.loadKDString("关联基础资料字段", "ReportExtSetFieldFormPlugin_13", APPNUMBER);
		}
		if ("measureunitfield".equals(opFieldNumber)) {
			return ResManager.loadKDString("关联计量单位字段", "ReportExtSetFieldFormPlugin_14", APPNUMBER);
		}
		// Keys other than the three picker fields get an empty caption.
		return "";
	}

	// 添加至列表
	public void addToList(List<Map<String, Object>> list, String fieldNumber, IDataEntityProperty prop) {
		// The map keys are fieldnumber, fieldname, fieldtype and fieldbasedata. closedCallBack
		// reads fieldnumber and fieldbasedata back from the picker result.
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put("fieldnumber", fieldNumber);
		map.put("fieldname", prop.getDisplayName().getLocaleValue());
		// 字段类型
		map.put("fieldtype", BillFieldEntityHelper.getMetaDataFieldType((DynamicProperty) prop));
		// 基础资料的基础资料对象ID
		if (prop instanceof BasedataProp) {
			// Only base data properties carry a target entity id. Picking such a row later sets
			// entityobject to this id.
			map.put("fieldbasedata", ((BasedataProp) prop).getBaseEntityId());
		}
		list.add(map);
	}
	
	
	// 获得取字段所用的实体编码
	public String getBaseDataEntity(String opFieldNumber) {
		// 显示字段，动态取基础资料对象
		if ("displayprop".equalsIgnoreCase(opFieldNumber)) {
			DynamicObject objectentity = this.getBaseDataObject();
			// For displayprop the fields come from the chosen base data entity. An empty result
			// makes getFieldList return an empty list, so no picker opens.
			return objectentity == null ? "" : (String) objectentity.getPkValue();
		}
		// 关联基础资料和计量单位，取报表实体
		return (String) this.getModel().getValue("reportentity");
	}
	
	// 获得选中的关联基础资料字段对应的关联字段(参考模型数据中获得)
	public String getBaseDataFieldRefProp(String refBaseDataProp) {
		String refProps = "";
		String entityNumber = (String) this.getModel().getValue("reportentity");
		// Looks up the report entity's metadata, keyed by the field numbers of its static
		// properties.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		
		IDataEntityProperty prop = allFields.get(refBaseDataProp);
		if (prop instanceof BasedataProp) {
			// A static base data property gets its related fields from ReportExtUtils.
			refProps = ReportExtUtils.getRefFields((BasedataProp) prop);
			
		}
		// 如果基础资料字段不在表属性中，则判断动态属性
		else {
			// Otherwise the related-base-data field is searched for among the cached dynamic
			// fields.
			String dynamicObjectFields = this.getPageCache().get("dynamicfields");
			if (dynamicObjectFields != null && !"".equals(dynamicObjectFields)) {
				JSONArray dataJs = JSON.parseArray(dynamicObjectFields);
				JSONObject data;
				for (int i = 0; i < dataJs.size(); i++) {
					data = dataJs.getJSONObject(i);
					String fieldParam = data.getString("fieldparam_tag");
					if (fieldParam == null || "".equals(fieldParam))
						continue;
					// Field numbers are compared case-insensitively. The loop does not break, so
					// when two G entries match, the refprop of the later one is returned.
					if (refBaseDataProp.equalsIgnoreCase(data.getString("fieldnumber"))) {// 找到关联属性
						JSONObject fieldParamJs = JSON.parseObject(fieldParam);
						if ("G".equals(fieldParamJs.getString("fieldtype"))) { // 是基础类型
							refProps = fieldParamJs.getString("refprop");
							
						}
					}
					
				}
			}
			
		}
		// Returns an empty string when no related fields are found, which makes getFieldList
		// return an empty list.
		return refProps;
	}
	
	// 获得字段列表
	public List<Map<String, Object>> getFieldList(String opFieldNumber) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(16);
		String reportEntity = getBaseDataEntity(opFieldNumber);
		if (reportEntity == null || "".equals(reportEntity))
			return list;
		// Type H means the field shows a property reached through a related base data field. Its
		// display choices are limited to that field's related fields.
		String fieldType = (String) this.getModel().getValue("fieldtype");
		
		// 扩展字段为关联基础资料的显示字段，要取关联基础资料字段对应实体类型的字段集合
		if ("H".equals(fieldType) && "displayprop".equalsIgnoreCase(opFieldNumber)) {			
			String refBaseDataProp = (String) this.getModel().getValue("refbasedataprop");
			if(StringUtils.isEmpty(refBaseDataProp)) {
				return list;
			}
			// 获取关联字段
			String refProps = getBaseDataFieldRefProp(refBaseDataProp);
			if (refProps == null || "".equals(refProps))
				return list;
			// For example, "number,name" gives two keys. Empty pieces from input such as "a,,b"
			// are skipped below.
			String[] keys = refProps.split(",");
			// 从关联基础资料的实体中获取相关存在的字段
			DynamicObject entityObject = this.getBaseDataObject();
			// entityObject is non-null here: for displayprop, getBaseDataEntity returned a
			// non-empty key only when an entity was set.
			MainEntityType mainType = EntityMetadataCache.getDataEntityType((String) entityObject.getPkValue());
			for (String refField : keys) {
				if(StringUtils.isEmpty(refField)) {
					continue;
				}
				Map<String, Object> map = new HashMap<String, Object>(16);
				map.put("fieldnumber", refField);
				// If the key is not a property of that entity, the key itself serves as the name
				// and no fieldtype is set.
				map.put("fieldname", refField);
				DynamicProperty findProperty = (DynamicProperty) mainType.findProperty(refField);
				if (findProperty != null) {
					map.put("fieldname", findProperty.getDisplayName() == null ? refField
							: findProperty.getDisplayName().getLocaleValue());
					map.put("fieldtype", BillFieldEntityHelper.getMetaDataFieldType(findProperty));
				}
				list.add(map);
			}
			
			return list;
		}
		// 关联基础资料、计量单位时，从当前实体类型获取	
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(reportEntity);
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		// 依据属性添加
		for (Map.Entry<String, IDataEntityProperty> fieldentrys : allFields.entrySet()) {
			String fieldNumber = fieldentrys.getKey();
			IDataEntityProperty prop = fieldentrys.getValue();
			// 显示属性字段
			if ("displayprop".equalsIgnoreCase(opFieldNumber)) {
				if (prop instanceof TextProp) // 文本属性
					addToList(list, fieldNumber, prop);
				continue;
			}
			// 关联基础资料
			if ("refbasedataprop".equalsIgnoreCase(opFieldNumber)) {
				if (prop instanceof BasedataProp) { // 基础资料类型
					addToList(list, fieldNumber, prop);
					
				}
				continue;
			}
			// 计量单位单位字段
			if ("measureunitfield".equalsIgnoreCase(opFieldNumber)) {
				if (prop instanceof UnitProp) {
					addToList(list, fieldNumber, prop);
					
				}
				continue;
			}
		}
			
		// 解析列表里面动态字段参数扩展
		String dynamicObjectFields = this.getPageCache().get("dynamicfields");
		if (dynamicObjectFields != null && !"".equals(dynamicObjectFields)) {
			JSONArray dataJs = JSON.parseArray(dynamicObjectFields);
			JSONObject data;
			for (int i = 0; i < dataJs.size(); i++) {
				data = dataJs.getJSONObject(i);
				String fieldParam = data.getString("fieldparam_tag");
				if (fieldParam == null || "".equals(fieldParam))
					continue;
				JSONObject fieldParamJs = JSON.parseObject(fieldParam);
				// 是否为关联基础资料
				if ("refbasedataprop".equalsIgnoreCase(opFieldNumber)) {
					// 基础类型才可以作为基础资料
					if ("G".equals(fieldParamJs.getString("fieldtype"))) {
						// Only dynamic fields whose own type is G can be chosen as a related base
						// data field.
						addToList(list, data);
						
					}
				}
				// 是否为计量单位
				else if ("measureunitfield".equalsIgnoreCase(opFieldNumber)) {
					String baseDataId = fieldParamJs.getString("entityobject");
					// 基础类型且基础资料ID为bd_measureunits
					if ("G".equals(fieldParamJs.getString("fieldtype")) && "bd_measureunits".equals(baseDataId)) {
						addToList(list, data);
						
					}
				}
				
			}
		}
		return list;
	}
	
	// 添加至列表，专用于动态属性
	public void addToList(List<Map<String, Object>> list, JSONObject data) {
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put("fieldnumber", data.getString("fieldnumber"));
		map.put("fieldname", data.getString("fieldname"));
		// Every row reaching here is a G-type dynamic field, so the type text is always the base
		// data label.
		map.put("fieldtype", ResManager.loadKDString("基础资料", "ReportExtSetFieldFormPlugin_01", APPNUMBER));
		// fieldparam_tag is parsed again to read the target entity. It ends up in entityobject
		// when the row is picked.
		map.put("fieldbasedata", JSON.parseObject(data.getString("fieldparam_tag")).getString("entityobject"));
		list.add(map);
	}
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if ("displayprop".equals(actionId) || "refbasedataprop".equals(actionId)
				|| "measureunitfield".equals(actionId)) {
			Object returnData = event.getReturnData();
			if (returnData != null) {
				// The picker returns one row map, shaped like the maps built by the addToList
				// overloads.
				Map<String, Object> result = (Map<String, Object>) returnData;
				String fieldNumber = (String) result.get("fieldnumber");
				this.getModel().setValue(actionId, fieldNumber);
				// Both these pickers also set entityobject from the row's fieldbasedata. This is
				// done after the field itself, whose change resets entityobject.
				if ("refbasedataprop".equals(actionId) || "measureunitfield".equals(actionId)) {
					String fieldbasedata = (String) result.get("fieldbasedata");
					this.getModel().setValue("entityobject", fieldbasedata);
				}
			}
		}
		//选择关联字段后，设置刷新
		else if ("openBaseDataRefCol".equals(actionId)) {
			Object returnData = event.getReturnData();
			if (returnData != null) {
				// The result is decoded twice: it is a JSON string of a map whose refProps entry
				// is itself a JSON array string. For example, ["a","b"] is stored as "a,b".
				Map<String, String> params = (Map<String, String>) SerializationUtils.fromJsonString((String) returnData,Map.class);
				String colStr=params.get("refProps");
				List<String> refProps =(List<String>) SerializationUtils.fromJsonString(colStr,List.class);
				this.getModel().setValue("refprop", String.join(",", refProps));
			}
			
		}
	}

	private String getStringValue(Object data) {
		// Null becomes an empty string. Non-null values must be Strings because of the cast.
		return (data == null) ? "" : (String) data;
	}

	private String buildFieldParams() {
		IDataModel model = this.getModel();
		// Key spellings, including fieldnumer, must match what afterCreateNewData reads back when
		// the dialog is reopened with this output.
		JSONObject dataJsonObject = new JSONObject(16);
		String fieldtype = getStringValue(model.getValue("fieldtype"));
		dataJsonObject.put("fieldnumer", getStringValue(model.getValue("fieldnumer")));
		dataJsonObject.put("fieldname", getStringValue(model.getValue("fieldname")));
		dataJsonObject.put("fieldtype", fieldtype);
		// Only the keys for the chosen type are written: E adds the date mask, B adds number
		// settings, F adds status rows, G adds base data details, and H adds the related field and
		// the display field.
		if ("E".equals(fieldtype)) {
			dataJsonObject.put("dateformatmask",getStringValue(model.getValue("dateformatmask")));
		}
		if ("B".equals(fieldtype)) {
			dataJsonObject.put("dateformatmask",getStringValue(model.getValue("dateformatmask")));
			dataJsonObject.put("fieldtype", "B");	
			dataJsonObject.put("zeroshow", model.getValue("zeroshow"));
			// bigdecimalscale must be non-null here. Its text is parsed to an int, so "2" is
			// stored as 2.
			dataJsonObject.put("bigdecimalscale", Integer.parseInt(model.getValue("bigdecimalscale").toString()));
			dataJsonObject.put("measureunitfield", getStringValue(model.getValue("measureunitfield")));
		}
		if ("F".equals(fieldtype)) {
			JSONArray itemJs = new JSONArray(16);
			// Status rows are written in grid order, matching the index order used when
			// afterCreateNewData rebuilds them.
			DynamicObjectCollection coll = model.getDataEntity(true).getDynamicObjectCollection("statusentryentity");
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject entry = coll.get(i);
				String combValue = entry.getString("combstatusvalue");
				String combName = entry.getString("combstatusname");
				JSONObject itemObject = new JSONObject();
				itemObject.put("combstatusvalue", combValue);
				itemObject.put("combstatusname", combName);
				itemJs.add(itemObject);
			}
			dataJsonObject.put("statusentryentity", itemJs);
		}
		if ("G".equals(fieldtype)) {
			DynamicObject baseData = this.getBaseDataObject();
			// The base data object's primary key is stored as entityobject. afterCreateNewData
			// sets it back into entityobject when the dialog reopens.
			dataJsonObject.put("entityobject", baseData.getPkValue());
			dataJsonObject.put("displayprop", getStringValue(model.getValue("displayprop")));
			dataJsonObject.put("refprop", getStringValue(model.getValue("refprop")));
		}
		if ("H".equals(fieldtype)) {
			// entityobject is not saved for H. It is restored only through refbasedataprop and the
			// pickers.
			dataJsonObject.put("refbasedataprop", this.getRefBaseDataObject());
			dataJsonObject.put("displayprop", getStringValue(model.getValue("displayprop")));
		}
		return dataJsonObject.toJSONString();
	}

	// 检查数据
	private boolean checkData() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String fieldtype = (String) model.getValue("fieldtype");
		String fieldnumer = (String) model.getValue("fieldnumer");
		String fieldname = (String) model.getValue("fieldname");
		// 检查字段类型是否录入
		if (StringUtils.isEmpty(fieldtype)) {
			// Checks run in a fixed order. The first failure shows its tip and returns false, so
			// only one message appears at a time.
			view.showTipNotification(
					ResManager.loadKDString("未录入字段类型。", "ReportExtSetFieldFormPlugin_02", APPNUMBER));
			return false;

		}
		// 检查字段编码与字段名称是否录入
		if (StringUtils.isEmpty(fieldnumer) || StringUtils.isEmpty(fieldname)) {
			view.showTipNotification(
					ResManager.loadKDString("字段编码与字段名称不允许为空。", "ReportExtSetFieldFormPlugin_03", APPNUMBER));
			return false;
		}
		// 只有动态属性才生效
		boolean isDynamicField = (boolean) model.getValue("isdynamicfield");
		// Fields that are not dynamic pass after the type, code and name checks alone.
		if (!isDynamicField)
			return true;
		FormShowParameter showParam = view.getFormShowParameter();
		Map<String, Object> param = showParam.getCustomParams();
		// 新增，检查编码必须唯一
		if ("addnew".equals(param.get("opentype").toString())) {
			// Only new fields are checked for uniqueness. In edit mode the code comes from the
			// caller.
			if (!checkNumberUnquie(fieldnumer))
				return false;
		}

			// 日期类型，检查日期格式
			if ("E".equals(fieldtype)) {
				// For type E, a null or empty date mask blocks saving.
				String formatMask = (String)model.getValue("dateformatmask");
				if(formatMask ==null || "".equals(formatMask)) {
					view.showTipNotification(
							ResManager.loadKDString("请录入日期格式。", "ReportExtSetFieldFormPlugin_05", APPNUMBER));
					return false;
				}
				
			}
			
			// 状态类型，检查状态列表数据不能为空，状态值不能重复
			if ("F".equals(fieldtype)) {
				DynamicObjectCollection coll = model.getDataEntity(true).getDynamicObjectCollection("statusentryentity");
				if (coll == null || coll.isEmpty()) {
					view.showTipNotification(
							ResManager.loadKDString("未录入状态列表数据。", "ReportExtSetFieldFormPlugin_06", APPNUMBER));
					return false;
				}

				// add returns false for a value already seen. With values 1, 2, 1 the third row
				// fails, and the tip names row 3.
				Set<String> valueSet = new HashSet<String>(16);
				for (int i = 0; i < coll.size(); i++) {
					DynamicObject entry = coll.get(i);
					String combValue = entry.getString("combstatusvalue");
					String combName = entry.getString("combstatusname");

					// i + 1 gives the 1-based row number shown to the user.
					if (StringUtils.isEmpty(combValue) || StringUtils.isEmpty(combName)) {
						view.showTipNotification(String.format(ResManager.loadKDString(
								"状态列表数据分录第%1$s行：状态名称与状态值不允许为空。", "ReportExtSetFieldFormPlugin_07", APPNUMBER),
								(i + 1)));
						return false;
					}
					if (!valueSet.add(combValue)) {
						view.showTipNotification(String.format(ResManager
								.loadKDString("状态列表数据分录第%1$s行：状态值存在重复数据。", "ReportExtSetFieldFormPlugin_08", APPNUMBER),
								(i + 1)));
						return false;
					}

				}
			}
			// 基础资料检查对象不能为空
			if ("G".equals(fieldtype)) {
				// For type G, saving requires a base data object.
				DynamicObject baseData = this.getBaseDataObject();
				if (baseData == null) {
					view.showTipNotification(ResManager.loadKDString("未录入基础资料对象。",
							"ReportExtSetFieldFormPlugin_09", APPNUMBER));
					return false;
				}
			}
			// 关联基础资料，检查关联字段和显示字段
			if ("H".equals(fieldtype)) {
				// For type H, both the related field and the display field must be set.
				String refBaseData = this.getRefBaseDataObject();
				if (StringUtils.isEmpty(refBaseData)) {
					view.showTipNotification(ResManager.loadKDString("未录入关联基础资料字段。",
							"ReportExtSetFieldFormPlugin_10", APPNUMBER));
					return false;
				}
				String displayProp = (String) model.getValue("displayprop");
				if (StringUtils.isEmpty(displayProp)) {
					view.showTipNotification(ResManager.loadKDString("未录入显示属性字段。",
							"ReportExtSetFieldFormPlugin_11", APPNUMBER));
					return false;
				}
			}

		return true;
	}

	// 获得字段类型描述
	private String getFieldTypeDesc() {
		String fieldtype = (String) this.getModel().getValue("fieldtype");
		// Descriptions come from the combo items of the fieldtype property of
		// msplan_fieldparamset, matched by item value.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("msplan_fieldparamset");
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		ComboProp prop = (ComboProp) allFields.get("fieldtype");
		List<ValueMapItem> itemList = prop.getComboItems();
		for (ValueMapItem vi : itemList) {
			if (vi != null) {
				// fieldtype is non-null here because checkData has already rejected an empty type.
				if (fieldtype.equals(vi.getValue()))
					return vi.getName().getLocaleValue();

			}

		}
		// Returns an empty string when no combo item has the selected value.
		return "";

	}

	// 检查编码是不是唯一，不唯一返回false
	private boolean checkNumberUnquie(String fieldnumer) {
		// 判断编码在表和动态属性中是否重复，重复不通过
		String reportEntity = (String) this.getModel().getValue("reportentity");
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(reportEntity);
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		// containsKey matches static fields case-sensitively, while the dynamic loop below ignores
		// case. So a new "Qty" clashes with a dynamic "qty" but not with a static "qty".
		if (allFields.containsKey(fieldnumer)) {
			this.getView().showTipNotification(String
					.format(ResManager.loadKDString("字段编码“%1$s”已经存在，不允许重复创建。", "ReportExtSetFieldFormPlugin_04", APPNUMBER),
							fieldnumer));
			return false;
		}
		String dynamicObjectFields = this.getPageCache().get("dynamicfields");
		// The cached dynamic fields are checked second, so a code already used by another
		// extension field is also rejected.
		if (dynamicObjectFields != null && !"".equals(dynamicObjectFields)) {
			JSONArray dataJs = JSON.parseArray(dynamicObjectFields);
			JSONObject data;
			for (int i = 0; i < dataJs.size(); i++) {
				data = dataJs.getJSONObject(i);
				String dataFieldNumber = data.getString("fieldnumber");
				if (dataFieldNumber.equalsIgnoreCase(fieldnumer)) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("字段编码“%1$s”已经存在，不允许重复创建。",
									"ReportExtSetFieldFormPlugin_04", APPNUMBER), fieldnumer));
					return false;
				}
			}
		}
		return true;
	}
}
