package kd.mpscmm.msplan.formplugin.planexecute;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.common.enums.SupplyRuleEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * 计划订单编辑插件，处理表单上的值改变事件。
 */
public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {

	private static final String BOM_KEY  = "pdm_mftbom";

	private static final String MPDM_MATERIAL_PLAN	 	= "mpdm_materialplan";

	private static final String TABAP 	= "tabap";

	private static final String ADVCONAP = "advconap";

	private static final String TABPAGEAP1 = "tabpageap1";

	private static final String OLDORDERQTY = "oldorderqty";

	private static final String NEWORDERQTY = "neworderqty";

	private static final String CONFIGPROPERTIES = "configproperties";

	private static final String CONFIGURATION = "2";

	private static final String INWAREHOUSECONFIRMCALLBACK = "inwareHouseconfirmCallBack";

	private static final String DEFPLANSCOPE = "defPlanscope";

	private static final String CACHE_ENABLE_PLAN_SCOPE = "cacheEnablePlanScope";

	private static final String CACHE_NEED_FIND_CONFIG_BOM = "cacheNeedFindConfigBom";

	private static final String CACHE_SUPPLY_CHANGE_BEF_VAL = "cacheSupplyChangeBefVal";

	private static final String CONFIRM_ID_SUPPLY_RULE_CHANGED = "confirmIdSupplyRuleChanged";

	private static final String CACHE_MANUVERSION_FILTER = "cacheManuVersionFilter";

	private static final Log log = LogFactory.getLog(PlanOrderEdit.class);



	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		if (event == null) return;
		super.propertyChanged(event);
		IDataEntityProperty dataEntityProperty = event.getProperty();
		String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
		if (StringUtils.isBlank(propertyName)) return;

		log.info("进入propertyChanged，propName：{}", propertyName);
		ChangeData[] changeDatas = event.getChangeSet();
		for (ChangeData changeData : changeDatas) {
			this.propertyChanged(changeData, propertyName);
		}
	}

	private String getMaterialPlanSelectFields() {
		return "id,createorg,masterid,wastagerateformula,yield,plangroup,materialattr,operator,plantags,wastagerate"
				+ ",leadtimetype,materialattr,fixedleadtime,changeleadtime,changebatch,preprocessingtime,inspectionleadtime,postprocessingtime,supplynetwork";
	}


	public void propertyChanged(ChangeData changeData, String propertyName) {
		Object oldObject = changeData.getOldValue();
		Object newObject = changeData.getNewValue();
		DynamicObject propertyValueCDDE = changeData.getDataEntity();

		if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
			return;
		}
		int rowIndex = changeData.getRowIndex();
		if (StringUtils.equalsIgnoreCase(propertyName, "ordertype")) {
			orderTypeChange(newObject);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "material")) {
			materialChange(newObject, oldObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "bom")) {
			bomChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "unfoldbomdate")) {
			unfoldBomDateChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "orderdate")) {
			orderDateChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "startdate")) {
			startDateChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "enddate")) {
			endDateChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entrymode")) {
			setOrderMaterialEnable(rowIndex, (String) newObject);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entrymaterial")) {
			entryMaterialChange(newObject, rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "orderqty")) {
			orderQtyChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "proorpurorg")) {
			proOrPurOrgChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "manuversion")) {
			manuVersionChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "org")) {
			orgChange();
		} else if (StringUtils.equalsIgnoreCase(propertyName, "availabledate")) {
			availableDateChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "configuredcode")) {
			configuredcodeChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "auxproperty")) {
			auxpropertyChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entryrequiredate")) {
			requireDateChange(oldObject, newObject, propertyValueCDDE, rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entryrequireqty")) {
			requireQtyChange(oldObject, newObject, propertyValueCDDE, rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entryfixscrap")) {
			qtyChange(propertyValueCDDE, rowIndex, false);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entryscraprate")) {
			if (newObject instanceof BigDecimal && BigDecimal.ONE.compareTo((BigDecimal) newObject) <= 0) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("变动损耗率超出大于等于0小于1的范围。", "PlanOrderEdit_0",
								"mpscmm-msplan-formplugin", new Object[0]),
								DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "entryscraprate")));
				ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE, "entryscraprate", oldObject, rowIndex);
			} else {
				qtyChange(propertyValueCDDE, rowIndex, false);
			}
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entryqtynumerator")
				|| StringUtils.equalsIgnoreCase(propertyName, "entryqtydenominator")) {
			qtyChange(propertyValueCDDE, rowIndex, true);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entryqtytype")) {
			qtyChange(propertyValueCDDE, rowIndex, true);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "planscope")) {
			planScopeChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "inwarehouse")) {
			inwareHouseChange(oldObject, newObject, propertyValueCDDE);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "supplyrule")) {
			supplyRuleChange(oldObject, newObject);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "inwarorg")) {
			inWareOrgChanged();
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entrysupplyorgunitid")) {
			entrySupplyOrgUnitChanged(rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entrywarehouse")) {
			entryWareHouseChanged(rowIndex);
		}
	}


	private void entrySupplyOrgUnitChanged(int rowIndex) {
		getModel().setValue("entrywarehouse", null, rowIndex);
	}


	private void entryWareHouseChanged(int rowIndex) {
		getModel().setValue("entrylocation", null, rowIndex);
	}


	private void inWareOrgChanged() {
		getModel().setValue("inwarehouse", null);
	}

	/**
	 * 生产版本改变
	 */
	private void manuVersionChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
		if (!(newObject instanceof DynamicObject)) {
			getModel().setValue("bom", null);// 清空BOM
			return;
		}
		DynamicObject supplyOrg = (DynamicObject) getModel().getValue("proorpurorg");
		DynamicObject material = (DynamicObject) getModel().getValue("material");
		Date unfoldBomDate = (Date) getModel().getValue("unfoldbomdate");
		DynamicObject bom = getBom(supplyOrg, material, unfoldBomDate, null);// 取默认的BOM
		setBomByBackGround(bom);
	}

	/**
	 * 生产组织 / 采购组织改变
	 */
	private void proOrPurOrgChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
		getModel().setValue("material", null);
		if (!(newObject instanceof DynamicObject)) {
			getModel().setValue("planscope", null);
			getModel().setValue("inwarorg", null);
			getModel().setValue("inwarelocation", null);
			return;
		}

		DynamicObject proOrPurOrg = (DynamicObject) newObject;
		Long planScopeId = PlanScopeHelper.getPlanScope(proOrPurOrg.getLong("id"));
		getModel().setValue("planscope", planScopeId);
		getPageCache().put(DEFPLANSCOPE, planScopeId.toString());
	}


	private void orgChange() {
		setDefSupplyRule();
		getModel().setValue("material", null);
		getModel().setValue("inwarelocation", null);

		// 供应规则
		String supplyRule = (String) getModel().getValue("supplyrule");
		// 供应组织
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// 供应规则为跨组织入库时，默认入库组织为供应组织
		if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule) && org != null) {
			getModel().setValue("inwarorg", org.getPkValue());
		} else {
			getModel().setValue("inwarorg", null);
		}
		setDefPlanScope();
	}


	/**
	 * 根据组织和生产/采购组织是否是同一个组织设置供应规则
	 */
	private void setDefSupplyRule() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		DynamicObject proOrPurOrg = (DynamicObject) getModel().getValue("proorpurorg");
		if (org != null && proOrPurOrg != null) {
			long orgId = org.getLong("id");
			long proOrPurOrgId = proOrPurOrg.getLong("id");
			if (orgId != proOrPurOrgId) {
				getModel().setValue("supplyrule", SupplyRuleEnum.ACROSS_ORG_STORE.getValue());
				//设置为必录项
				ControlUtil.setControlMustInput(getView(),"supplyrule", "",true);
			} else {
				ControlUtil.setControlMustInput(getView(),"supplyrule", "",false);
			}
		}
	}


	private void supplyRuleChange(Object oldObject, Object newObject) {
		// 从跨组织入库和非跨组织入库之间切换时，需要提示并清空之前的值
		if (oldObject != null && newObject != null && (
				SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(oldObject) || SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(newObject))) {
			getPageCache().put(CACHE_SUPPLY_CHANGE_BEF_VAL, String.valueOf(oldObject));
			getView().showConfirm(ResManager.loadKDString("若供应规则在跨组织入库或非跨组织入库之间切换，会清空物料、计划范围、入库组织、入库仓库、入库仓位等信息，请确认是否清空？", "PlanOrderEdit_47", "mpscmm-msplan-formplugin",
					new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(CONFIRM_ID_SUPPLY_RULE_CHANGED, this));

		} else {
			supplyRuleChange(false);
		}


	}

	/**
	 * 供应规则改变
	 */
	private void supplyRuleChange(boolean clearMaterial) {
		if (clearMaterial) {
			getModel().setValue("material", null);
		}
		// 生产/采购组织
		DynamicObject supplyOrg = (DynamicObject) getModel()
				.getValue("proorpurorg");
		// 供应组织
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// 供应规则
		String supplyRule = (String) getModel().getValue("supplyrule");
		// 供应规则为跨组织入库时，默认入库组织为供应组织
		if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {
			getModel().setValue("inwarorg", org);
		} else {
			getModel().setValue("inwarorg", supplyOrg);
		}

		setDefPlanScope();

	}

	/**
	 * 入库仓库变化
	 */
	private void inwareHouseChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
		getModel().setValue("inwarelocation", null);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		if (INWAREHOUSECONFIRMCALLBACK.equals(callBackId) && result == MessageBoxResult.Yes) {
			String inwarOrgStr = getPageCache().get("inwarOrg");
			String planScopeStr = getPageCache().get("planScope");
			String inwareHouseStr = getPageCache().get("inwareHouse");
			getModel().beginInit();
			getModel().setValue("inwarehouse", Long.valueOf(inwareHouseStr));
			getModel().setValue("inwarorg", Long.valueOf(inwarOrgStr));
			getModel().setValue("planscope", Long.valueOf(planScopeStr));
			getModel().endInit();
			getView().updateView("inwarehouse");
			getView().updateView("inwarorg");
			getView().updateView("planscope");
		} else if (CONFIRM_ID_SUPPLY_RULE_CHANGED.equals(callBackId)) {
			String oldValue = getPageCache().get(CACHE_SUPPLY_CHANGE_BEF_VAL);
			getPageCache().remove(CACHE_SUPPLY_CHANGE_BEF_VAL);
			if (result == MessageBoxResult.Yes) {
				supplyRuleChange(true);
			} else {
				getModel().beginInit();
				getModel().setValue("supplyrule", oldValue);
				getModel().endInit();
				getView().updateView("supplyrule");
			}
		}
	}

	/**
	 * 计划范围改变
	 */
	private void planScopeChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
		setInWareInfo();
	}

	/**
	 * 计划单辅助属性改变事件
	 */
	private void auxpropertyChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
		if (!(newObject instanceof DynamicObject)) {
			getModel().setValue("bom", null);// 清空BOM
			return;
		}
		DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "material");// 物料
		if (material == null) {
			return;
		}
		boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, null);
		if (!isAffectPlan) {// 如果辅助属性不影响计划的话，直接返回，不用向下执行。
			return;
		}
		String materialAttr = null;
		DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");// 供应组织
		DynamicObject bom = null;
		DynamicObject auxpty = (DynamicObject) newObject;
		Date unfoldBomDate = (Date) getModel().getValue("unfoldbomdate");
		if (unfoldBomDate == null) {
			unfoldBomDate = new Date();
		}
		boolean isaCarryBom = PlanOrderHelper.dealAuxptyEntry(material, auxpty);// 只有当物料上辅助属性维度影响计划，并有选择辅助属性的情况下，去查找BOM。
		if (!isaCarryBom) {
			QFilter auxptyqfilter = new QFilter("auxproperty", "=", auxpty.getPkValue()); //先根据辅助属性进行一次过滤。
			bom = getBom(supplyOrg, material, unfoldBomDate, auxptyqfilter);//如果有BOM，就取到BOM。如果没有取到就要多维度过滤。
			if (bom == null) {
				List<String> auxptyEntryMust = PlanOrderHelper.getAuxptyEntryMust(material);
				auxptyqfilter = null;
				if (auxpty != null && isAffectPlan) {// 当前辅助属性有值，并且辅助属性维度影响计划才进入。
					// 构建辅助属性过滤
					QFilter auxpropertyqfilter;
					String json = auxpty.getString("value");
					Map<?, ?> values = (Map<?, ?>) JSON.parseObject(json, Map.class);
					for (Map.Entry<?, ?> value : values.entrySet()) {
						Object key = value.getKey();
						if (!auxptyEntryMust.contains(key)) {
							continue;
						}
						// 根据辅助属性JSON进行值LIKE过滤
						StringBuilder likeValue = new StringBuilder();
						likeValue.append("%\"").append(key).append("\":");
						Object val = value.getValue();
						if (val instanceof String) {
							likeValue.append("\"").append(val).append("\"%");
						} else if (val instanceof Integer || val instanceof Long) {
							likeValue.append(val).append("%");
						}
						auxpropertyqfilter = new QFilter("auxproperty.value", "like", likeValue.toString());
						if (auxptyqfilter == null) {
							auxptyqfilter = auxpropertyqfilter;
						} else {
							auxptyqfilter.and(auxpropertyqfilter);
						}
					}
				}
				bom = getBom(supplyOrg, material, unfoldBomDate, auxptyqfilter);
			}
		}
		materialAttr = DynamicObjDataUtil.getDataModelStringData(getModel(), "ordertype");
		if ((MaterialAttrEnum.FABRICATEDPART.getValue().equals(materialAttr)
				|| MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(materialAttr))
				&& getModel().getValue("unfoldbomdate") == null) {
			getModel().beginInit();
			getModel().setValue("unfoldbomdate", new Date());// 展开BOM日期
			getModel().endInit();
			getView().updateView("unfoldbomdate");
		}
		if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), materialAttr) //非采购件。
				&& StringUtils.isNotBlank(materialAttr)) { // 非空、
			setBomByBackGround(bom);// 设置BOM
		}

	}

	/**
	 * 配置改变事件
	 */
	private void configuredcodeChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
		if (!(newObject instanceof DynamicObject)) {
			getModel().setValue("bom", null);// 清空BOM
			return;
		}
		DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "material");// 物料
		if (material == null) {
			return;
		}

		isExistProperties("manuversion");
		String materialAttr = null;
		String configproperties = material.getString(CONFIGPROPERTIES);
		if (!CONFIGURATION.equals(configproperties)) {// 1.是否配置件
			return;
		}
		DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
		DynamicObject bom = null;
		DynamicObject configuredcode = (DynamicObject) newObject;
		Date unfoldBomDate = (Date) getModel().getValue("unfoldbomdate");// 展开BOM日期
		if (unfoldBomDate == null) {
			unfoldBomDate = new Date();
		}
		QFilter configuredcodeqfilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
		materialAttr = DynamicObjDataUtil.getDataModelStringData(getModel(), "materialattr");
		if ((MaterialAttrEnum.FABRICATEDPART.getValue().equals(materialAttr)
				|| MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(materialAttr))
				&& getModel().getValue("unfoldbomdate") == null) {
			getModel().beginInit();
			getModel().setValue("unfoldbomdate", new Date());// 展开BOM日期
			getModel().endInit();
			getView().updateView("unfoldbomdate");
		}
		bom = getBom(supplyOrg, material, unfoldBomDate, configuredcodeqfilter);
		if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), materialAttr) //非采购件。
				&& StringUtils.isNotBlank(materialAttr)) { // 非空、
			setBomByBackGround(bom);// 设置BOM
		}
	}

	/**
	 * 调用生产版本服务获取物料对应的生产版本，取不到时返回 null
	 */
	private DynamicObject getManuVersion(long materialId, long supplyOrgId, Date unfoldBomDate, BigDecimal orderQty,
			Long configuredcodeId, Long auxpropertyId) {
		if (supplyOrgId != 0L && unfoldBomDate != null && orderQty != null) {
			List<Map<String, Object>> params = new ArrayList<>(16);
			Map<String, Object> map = new HashMap<>(16);
			map.put("bizorg", supplyOrgId);
			map.put("material", materialId);
			map.put("bomdate", unfoldBomDate);
			map.put("workcenter", 0L);
			map.put("qty", orderQty);
			map.put("configure", configuredcodeId);
			map.put("auxproperty", auxpropertyId);
			params.add(map);
			Map<Object, Map<Object, Set<DynamicObject>>> resMap = (Map) DispatchServiceHelper.invokeBizService("bd",
					"mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
			if (resMap != null && !resMap.isEmpty()) {
				DynamicObject manuVersion = null;
				for (Map<Object, Set<DynamicObject>> matmanuVersion : resMap.values()) {
					for (Map.Entry<Object, Set<DynamicObject>> dataEntry : matmanuVersion.entrySet()) {
						Long material = Long.valueOf(dataEntry.getKey().toString());
						if (materialId != material.longValue()) {
							continue;
						}
						// 取该物料返回的最后一个生产版本
						for (DynamicObject data : dataEntry.getValue()) {
							manuVersion = data;
						}
					}
				}
				return manuVersion;
			}
			return null;
		}
		return null;
	}

}
