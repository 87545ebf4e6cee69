/*
 * Drives the edit form of a planned order. propertyChanged sends each field edit to a handler for
 * that field. Handlers write further fields, whose change events run the next handler, so the
 * order of setValue calls matters. Material, auxiliary property, configuration and production
 * version edits resolve a BOM through getBom; a new BOM reaches bomChange, which replaces the
 * BOM-generated rows of entryentity through createNewEntry and setVs and rebuilds copentry. Date
 * edits cascade from order date to start, end and available date, using the supply organization's
 * work calendar and material plan lead times. The page cache carries shared state between events.
 */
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
import com.google.common.collect.Maps;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.EntryProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msplan.business.custom.ext.IIsCheckBomAndMaterialMustInput;
import kd.mpscmm.msplan.business.custom.ext.IsCheckBomAndMaterialMustInputImpl;
import kd.mpscmm.msplan.business.helper.PlanOperatorGroupHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

/**
 * 计划订单编辑插件，处理表单上的值改变事件。
 */
public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {

	private static final String BOM_KEY  = "pdm_mftbom";

	private static final String MPDM_MATERIAL_PLAN	 	= "mpdm_materialplan";

	private static final String TABAP 	= "tabap";

	private static final String ADVCONAP = "advconap";

	private static final String TABPAGEAP1 = "tabpageap1";

	/**
	 * Page-cache key names for the order quantity before and after an edit. orderQtyChange writes
	 * them with the same literals, and recalCulationQty and setVs read them to rescale rows that
	 * have a replacement plan.
	 */
	private static final String OLDORDERQTY = "oldorderqty";

	private static final String NEWORDERQTY = "neworderqty";

	private static final String CONFIGPROPERTIES = "configproperties";

	/**
	 * Value of the material's configproperties that marks a configured part. The same literal "2"
	 * is also compared directly in getBom, afterBindData, beforeBomSelect and afterCopyData.
	 */
	private static final String CONFIGURATION = "2";

	/**
	 * Callback id of the confirmation that confirmCallBack answers by writing the cached inbound
	 * warehouse, inbound organization and plan scope ids.
	 */
	private static final String INWAREHOUSECONFIRMCALLBACK = "inwareHouseconfirmCallBack";

	/**
	 * Page-cache key for the text of the default plan scope id. proOrPurOrgChange writes it
	 * through this constant, and setDefPlanScope writes the same literal.
	 */
	private static final String DEFPLANSCOPE = "defPlanscope";

	/**
	 * Page-cache key holding "true" or "false" for the plan-scope switch. isEnablePlanScope fills
	 * it on first use, through the same literal.
	 */
	private static final String CACHE_ENABLE_PLAN_SCOPE = "cacheEnablePlanScope";

	/**
	 * Page-cache key that getBomIsConfig sets to "true" when no configured BOM is found. When the
	 * BOM is cleared, bomChange reads it, runs findConfigBomAndUnfold instead of only deleting
	 * rows, and then removes it.
	 */
	private static final String CACHE_NEED_FIND_CONFIG_BOM = "cacheNeedFindConfigBom";

	/**
	 * Page-cache key holding the supply rule from before a switch that needs confirmation, so that
	 * a refused confirmation can put it back.
	 */
	private static final String CACHE_SUPPLY_CHANGE_BEF_VAL = "cacheSupplyChangeBefVal";

	/**
	 * Callback id of the supply-rule confirmation raised in supplyRuleChange and handled in
	 * confirmCallBack.
	 */
	private static final String CONFIRM_ID_SUPPLY_RULE_CHANGED = "confirmIdSupplyRuleChanged";

	/**
	 * Page-cache key of the joined production-version lookup inputs. getBom and setManuVersion
	 * compare against it, through the literal, to skip a repeated service call.
	 */
	private static final String CACHE_MANUVERSION_FILTER = "cacheManuVersionFilter";

	private static final Log log = LogFactory.getLog(PlanOrderEdit.class);



	/**
	 * Entry point for every field edit. A null event, or a property without a name, is ignored
	 * after the base call. One edit can carry several ChangeData entries, one per affected row.
	 * Each is handled separately with its own row index, so a handler never sees more than one row
	 * at a time.
	 */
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

	/**
	 * Field list passed to every material plan lookup in this class. Handlers read lead times,
	 * wastage, planner, plan group and supply network from the returned object. A field read from
	 * a material plan must therefore be listed here first, or it will be absent from the result.
	 */
	private String getMaterialPlanSelectFields() {
		return "id,createorg,masterid,wastagerateformula,yield,plangroup,materialattr,operator,plantags,wastagerate"
				+ ",leadtimetype,materialattr,fixedleadtime,changeleadtime,changebatch,preprocessingtime,inspectionleadtime,postprocessingtime,supplynetwork";
	}


	/**
	 * Routes one change to its handler by property name, compared without case; only the first
	 * matching branch runs. Entry-level properties use the row index carried by the change. Header
	 * properties pass along the changed data entity, which many handlers hand to
	 * ControlUtil.setOldValue to roll a value back.
	 */
	public void propertyChanged(ChangeData changeData, String propertyName) {
		Object oldObject = changeData.getOldValue();
		Object newObject = changeData.getNewValue();
		DynamicObject propertyValueCDDE = changeData.getDataEntity();

		// Skips a change whose old and new values print to the same text, ignoring case, for
		// example a value re-entered unchanged. A change to or from null always goes through.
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
			// Fixed scrap only alters the required and loss quantity, so the standard quantity is
			// kept (false). The ratio and quantity-type branches below pass true so that it is
			// recomputed as well.
			qtyChange(propertyValueCDDE, rowIndex, false);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "entryscraprate")) {
			// The scrap rate must stay below 1. A value of 1 or more, for example 1.00 or 1.5,
			// shows a tip and restores the previous rate in that row. A value such as 0.05 is
			// accepted and the row quantities are recomputed.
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
			// A new numerator or denominator changes the per-unit usage, so the standard quantity
			// is recomputed from the order quantity, together with the required and loss quantity.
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


	/**
	 * A new supplying organization invalidates the row's warehouse. Clearing it raises the
	 * warehouse change, which in turn clears the location, so one edit empties both.
	 */
	private void entrySupplyOrgUnitChanged(int rowIndex) {
		getModel().setValue("entrywarehouse", null, rowIndex);
	}


	/**
	 * A location belongs to a warehouse, so the row location is cleared whenever the row warehouse
	 * changes.
	 */
	private void entryWareHouseChanged(int rowIndex) {
		getModel().setValue("entrylocation", null, rowIndex);
	}


	/**
	 * Clearing the inbound warehouse here raises inwareHouseChange, which then clears the inbound
	 * location as well.
	 */
	private void inWareOrgChanged() {
		getModel().setValue("inwarehouse", null);
	}

	/**
	 * 生产版本改变
	 */
	private void manuVersionChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
		// A cleared production version clears the BOM, which reaches bomChange and removes the
		// BOM-generated rows. Otherwise the default BOM is resolved again for the current supply
		// organization, material and unfold date. Because the lookup inputs have not changed,
		// getBom normally finds its cached key equal and takes the version just picked from the
		// model instead of calling the service, so the picked version decides the BOM.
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
		// Clearing the material first resets everything derived from it, through materialChange.
		// With no organization, the plan scope and inbound data are cleared. Otherwise the
		// organization's default plan scope is applied and its id text cached; getPlanScope must
		// return a non-null id, since toString is called on it.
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


	/**
	 * The supply rule is defaulted first because the inbound organization below and
	 * setDefPlanScope both read it. Clearing the material resets its derived fields. Under
	 * ACROSS_ORG_STORE the inbound organization becomes the demand organization; with any other
	 * rule, or no organization, it is cleared.
	 */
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
		// Acts only when both organizations are set. Different organizations force
		// ACROSS_ORG_STORE and make the field mandatory. The same organization only drops the
		// mandatory mark and leaves the current rule. Writing the rule raises supplyRuleChange,
		// which may ask the user for confirmation.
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


	/**
	 * Switching between ACROSS_ORG_STORE and any other rule clears material and inbound data, so
	 * the user is asked first. The old value is cached so that a refusal can restore it. Example:
	 * ACROSS_ORG_STORE to ACROSS_ORG_REQ asks, while ACROSS_ORG_REQ to ACROSS_ORG_TRANSFER does
	 * not. A first value set from null, or a switch between two other rules, is applied directly
	 * without clearing the material.
	 */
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
		// Applies the current supply rule. The inbound organization becomes the demand
		// organization under ACROSS_ORG_STORE and the supply organization otherwise. The default
		// plan scope is then recomputed, since it also depends on the rule. clearMaterial is true
		// only after the user has confirmed the switch.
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
		// The location depends on the warehouse, so any warehouse change empties it.
		getModel().setValue("inwarelocation", null);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Only a Yes applies the cached inbound warehouse, organization and plan scope. Each
		// cached value must be numeric text, because Long.valueOf fails on null or any other text.
		// The values are written in init mode, so writing the organization after the warehouse
		// does not clear the warehouse again; each control is then refreshed.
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
		// A new plan scope can mean a different inbound organization, warehouse and location, so
		// all three are derived again.
		setInWareInfo();
	}

	/**
	 * 计划单辅助属性改变事件
	 */
	private void auxpropertyChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
		// Clearing the auxiliary property clears the BOM. Nothing else happens without a material,
		// or when the material's auxiliary properties do not affect planning (dealAuxptyEntry with
		// no value returns false).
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
		// A second check with the chosen value decides whether to search. When it returns false,
		// the BOM is looked up first by exact auxiliary property id and then, failing that, by a
		// LIKE filter per required key. When it returns true, the BOM stays null, and that null is
		// written below for non-purchased orders.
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
						// Builds a pattern against the stored JSON text. Example: key color with
						// string value red gives %"color":"red"%, and an integer 5 gives
						// %"color":5%. Keys missing from the required list are skipped, and the
						// patterns of several keys are ANDed together.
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
				// If no required key matched, the filter is still null. getBom then falls back to
				// the model's exact auxiliary property id, the same as the first search.
				bom = getBom(supplyOrg, material, unfoldBomDate, auxptyqfilter);
			}
		}
		// The part type here is read from the order type field. For fabricated and externally
		// processed orders, an empty unfold date is set to now in init mode and refreshed, without
		// running unfoldBomDateChange. Purchased or blank order types get no BOM at all.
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
		// Clearing the configuration clears the BOM. Nothing happens without a material, or for a
		// material whose configproperties is not the configured value.
		if (!(newObject instanceof DynamicObject)) {
			getModel().setValue("bom", null);// 清空BOM
			return;
		}
		DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "material");// 物料
		if (material == null) {
			return;
		}

		// The result is not used here; the call records in the page cache whether the form has a
		// manuversion field.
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
		// Unlike the auxiliary property handler, this one reads the part type from the header
		// materialattr field.
		materialAttr = DynamicObjDataUtil.getDataModelStringData(getModel(), "materialattr");
		if ((MaterialAttrEnum.FABRICATEDPART.getValue().equals(materialAttr)
				|| MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(materialAttr))
				&& getModel().getValue("unfoldbomdate") == null) {
			getModel().beginInit();
			getModel().setValue("unfoldbomdate", new Date());// 展开BOM日期
			getModel().endInit();
			getView().updateView("unfoldbomdate");
		}
		// For a configured material, getBom goes to getBomIsConfig, which reads the configuration
		// from the model rather than this filter. When nothing is found there, it sets the
		// cacheNeedFindConfigBom flag. Writing the resulting null BOM below then leads bomChange
		// to try the BOM unfold service.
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
		// Returns null unless the supply organization id is non-zero and both the unfold date and
		// the order quantity are present. A single request map goes to the remote production
		// version service with work center 0; the configuration and auxiliary ids arrive as 0 when
		// empty.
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
				// The result is keyed by request and then by material id text. Only entries for
				// this material count, and the last version yielded while iterating its set is
				// returned, or null when there is none.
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




	/**
	 * 后台设置BOM，新旧值均为空时手动触发BOM改变
	 */
	private void setBomByBackGround(DynamicObject bom) {
		// Writing null over a null BOM raises no change event, so bomChange is called directly.
		// That call still clears the BOM rows, or runs the configured-BOM search when
		// getBomIsConfig flagged it. Any other write reaches bomChange through the normal change
		// event.
		DynamicObject oldBom = (DynamicObject) this.getModel().getValue("bom");
		this.getModel().setValue("bom", bom);
		if (oldBom == null && bom == null) {
			this.bomChange(null, null, null);
		}

	}

	/**
	 * Resolves the BOM for a material in a supply organization as of the unfold date, or returns
	 * null if any of the three is missing. When the form has a production version field, the
	 * version is refreshed first, because a version may name its own BOM.
	 */
	private DynamicObject getBom(DynamicObject supplyOrg, DynamicObject material, Date unfoldBomDate,
			QFilter qfilter) {
		if ((supplyOrg != null) && (material != null) && (unfoldBomDate != null)) {
			// 2.获取生产版本
			DynamicObject manuVersion = null;
			Boolean existManuVersion = this.isExistProperties("manuversion");
			if (existManuVersion) {
				//生产版本参数
				long supplyOrgId = supplyOrg.getLong("id");
				BigDecimal orderQty = (BigDecimal) this.getModel().getValue("orderqty");
				DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode");
				DynamicObject auxproperty = (DynamicObject) this.getModel().getValue("auxproperty");
				Long configuredcodeId = (Long) 0L;
				if (configuredcode != null) {
					configuredcodeId = configuredcode.getLong("id");
				}
				Long auxpropertyId = (Long) 0L;
				if (auxproperty != null) {
					auxpropertyId = auxproperty.getLong("id");
				}
				// 各字段值组成的缓存键，未变时沿用当前生产版本
				StringBuilder sb = new StringBuilder();
				String cacheValue = sb.append(material.getLong("id")).append(supplyOrgId).append(unfoldBomDate)
						.append(orderQty).append(configuredcodeId).append(auxpropertyId).toString();
				String cacheManuversionFilter = this.getPageCache().get("cacheManuVersionFilter");
				if ((cacheManuversionFilter == null) || !cacheManuversionFilter.equals(cacheValue)) {
					this.getPageCache().put("cacheManuVersionFilter", cacheValue);
					manuVersion = this.getManuVersion(material.getLong("id"), supplyOrgId, unfoldBomDate, orderQty,
							configuredcodeId, auxpropertyId);
					this.getModel().beginInit();
					if (manuVersion == null) {
						this.getModel().setValue("manuversion", null);
					} else {
						this.getModel().setValue("manuversion", manuVersion.getLong("id"));
					}
					this.getModel().endInit();
					this.getView().updateView("manuversion");
				} else {
					manuVersion = (DynamicObject) this.getModel().getValue("manuversion");
				}
			}
			// Configured parts (configproperties "2") use getBomIsConfig, which does not take
			// qfilter; all other parts use getBomIsNotConfig with it.
			String configProperties = material.getString("configproperties");
			if ("2".equals(configProperties)) {
				// 配置件
				return this.getBomIsConfig(supplyOrg, material, unfoldBomDate, manuVersion);
			} else {
				// 非配置件
				return this.getBomIsNotConfig(supplyOrg, material, unfoldBomDate, manuVersion, qfilter);
			}
		}
		return null;
	}

	/**
	 * 选择非配置件BOM
	 */
	private DynamicObject getBomIsNotConfig(DynamicObject supplyOrg, DynamicObject material, Date unfoldBomDate,
			DynamicObject manuVersion, QFilter qfilter) {
		// The first choice is the production version's BOM, accepted only when its BOM type's
		// purpose is "A"; any other purpose falls through to the search below. Both the BOM and
		// its type are loaded from cache by id.
		if ((supplyOrg != null) && (material != null) && (unfoldBomDate != null)) {
			// 1、从生产版本中取BOM
			if (manuVersion != null) {
				Long bomId = PlanScopeHelper.getDataId(manuVersion.get("bom"));
				if ((bomId != null) && (bomId != 0)) {
					DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, "pdm_mftbom");
					DynamicObject bomType = bom.getDynamicObject("type");
					if (bomType != null) {
						bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(), "mpdm_bomtype");
						String purpose = bomType.getString("purpose");
						if ("A".equals(purpose)) {
							log.info("非配置件取BOM：从生产版本中找到bom[{}]", bom.getPkValue());
							return bom;
						}
					}
				}
			}

			// 2、按辅助属性（传入过滤条件时按过滤条件）取当前生效的BOM
			DynamicObject auxProperty = (DynamicObject) this.getModel().getValue("auxproperty");
			Long auxPropertyId = null;
			if (auxProperty != null) {
				auxPropertyId = auxProperty.getLong("id");
			}
			return this.getBomGeneral(supplyOrg, material, unfoldBomDate, "", null, qfilter == null ? auxPropertyId : null, qfilter);
		} else {
			return null;
		}
	}

	/**
	 * 获取配置件BOM
	 */
	private DynamicObject getBomIsConfig(DynamicObject supplyOrg, DynamicObject material, Date unfoldBomDate,
			DynamicObject manuVersion) {
		// 先判断是否有配置号
		DynamicObject configuredCode = (DynamicObject) this.getModel().getValue("configuredcode");
		// Also requires a configuration code in the model. A production version BOM whose type
		// purpose is "B" or "C" is taken directly.
		if ((supplyOrg != null) && (material != null) && (unfoldBomDate != null) && (configuredCode != null)) {
			// 1、从生产版本中取BOM
			if (manuVersion != null) {
				Long bomId = PlanScopeHelper.getDataId(manuVersion.get("bom"));
				if ((bomId != null) && (bomId != 0)) {
					DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId,
							"pdm_mftbom");
					// 类型是C、B
					DynamicObject bomType = bom.getDynamicObject("type");
					if (bomType != null) {
						bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(),
								"mpdm_bomtype");
						String purpose = bomType.getString("purpose");
						if ("B".equals(purpose) || "C".equals(purpose)) {
							log.info("配置件取BOM：从生产版本中找到bom[{}]", bomId);
							return bom;
						}
					}
				}
			}

			// 2、从配置件清单中取BOM
			long configuredCodeId = configuredCode.getLong("id");
			DynamicObject bom = getBomGeneral(supplyOrg, material, unfoldBomDate, "C", configuredCodeId, null, null);
			// 3、进入展BOM服务
			if (bom == null) {

				// 标记需要通过展BOM服务找BOM
				this.getPageCache().put("cacheNeedFindConfigBom", "true");
				log.info("配置件取BOM：从生产版本中未找到bom，需要通过展BOM服务找BOM");
			}
			return bom;

		}
		return null;
	}

	/**
	 * Derives the start date from the order date; non-date values are ignored. Without a material
	 * or material plan, the date is written back unchanged. For any part except purchased, the
	 * date moves to the nearest work day of the supply organization. A null result means the date
	 * is outside the calendar, so start, end and available dates are cleared. orderQtyChange also
	 * calls this with equal old and new dates to recompute the date chain.
	 */
	private void orderDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {

		if (!(newObject instanceof Date)) {
			return;
		}
		Date date = (Date) newObject;
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		if (material == null) {

			this.getModel().setValue("orderdate", date);
			return;
		}
		DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "proorpurorg");
		// 物料批量维护字段为订单日期，供应组织可能为空
		Long supplyOrgid = (supplyOrg == null ? 0L : supplyOrg.getLong("id"));
		DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrgid,
				"mpdm_materialplan", this.getMaterialPlanSelectFields(), this.getPageCache());
		if (entryMaterialPlan == null) {
			this.getModel().setValue("orderdate", date);
			return;
		}

		// 物料批量维护字段为订单日期时，类型可能修改，重新获取物料计划父实体属性
		String materialattr = entryMaterialPlan.getString("materialattr");
		// 不是外购件，是自制件或外协件
		if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
			date = this.getRecentWorkDate(date);
		}
		if (date == null) {
			date = (Date) newObject;
			this.getView()
					.showTipNotification(String.format(
							ResManager.loadKDString("计划准备日期是默认计划日历范围之外的日期。", "PlanOrderEdit_1",
									"mpscmm-msplan-formplugin", new Object[0]),
							DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "proorpurorg")));
			this.getModel().setValue("startdate", null);
			this.getModel().setValue("enddate", null);
			this.getModel().setValue("availabledate", null);
		} else {
			// 获取提前期:前置时间
			BigDecimal preprocessingtime = entryMaterialPlan.getBigDecimal("preprocessingtime");
			int days = preprocessingtime.setScale(0, 0).intValue();
			// 获取开工日期
			Date startdate = PlanOrderHelper.getToWorkDateToDate(days, date, supplyOrgid, materialattr);
			Date oldStartDate = (Date) this.getModel().getValue("startdate");
			// If the computed start equals the current one, setValue would raise no change, so
			// startDateChange is called directly to refresh the end date and the rows. Otherwise
			// setValue triggers it.
			if (startdate != null) {
				// 开工日期未变时
				if ((oldStartDate != null) && (startdate.compareTo(oldStartDate) == 0)) {
					// 触发开工日期改变
					this.startDateChange(oldStartDate, startdate, null);
				} else {
					this.getModel().setValue("startdate", startdate);
				}
			}

		}

	}

	/**
	 * Finds the BOM in effect on the unfold date. An optional purpose narrows the search to the
	 * matching BOM type ids. The configuration id, auxiliary id and extra filter each add one
	 * condition when non-null. Only BOMs allowed by the supply organization's base data filter,
	 * with status C and enabled, count.
	 */
	private DynamicObject getBomGeneral(DynamicObject supplyOrg, DynamicObject material, Date unfoldBomDate,
			String bomType, Long configuredCodeId, Long auxPropertyId, QFilter qfilter) {

		// 全局过滤的BOM类型
		QFilter bomTypeFilter = null;
		if (StringUtils.isNotBlank(bomType)) {
			QFilter purposeFilter = new QFilter("purpose", QCP.equals, bomType);
			DynamicObjectCollection bomTypeList = QueryServiceHelper.query("mpdm_bomtype", "id",
					purposeFilter.toArray());
			List<Long> bomTypeIdList = bomTypeList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
			bomTypeFilter = new QFilter("type", QCP.in, bomTypeIdList);
		}

		// 构造查找物料生产信息的过滤条件
		final QFilter statusQF = new QFilter("status", QCP.equals, Character.valueOf('C'));
		final QFilter enableQF = new QFilter("enable", QCP.equals, "1");
		final QFilter materialQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
				Long.valueOf(supplyOrg.getPkValue().toString()));
		final QFilter masteridQF = new QFilter("masterid", QCP.equals, Long.valueOf(material.getLong("id")));
		final DynamicObjectCollection materialInfos = QueryServiceHelper.query("bd_materialmftinfo", "id",
				new QFilter[]{materialQfilter, masteridQF, statusQF, enableQF});
		if (materialInfos.isEmpty()) {
			return null;
		}
		final Set<Long> materialInfoIds = new HashSet<Long>(materialInfos.size());
		materialInfos.forEach(s -> {
			materialInfoIds.add(s.getLong("id"));
		});

		// 根据过滤后的生产组织和物料获取物料清单的版本
		QFilter basedataQfilter = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom",
				Long.valueOf(supplyOrg.getPkValue().toString()));
		QFilter materialQF = new QFilter("material", QCP.in, materialInfoIds);
		QFilter materialQF2 = new QFilter("materialid", QCP.equals, Long.valueOf(material.getLong("id")));
		materialQF.or(materialQF2);
		List<QFilter> bomFilterList = new ArrayList<QFilter>();
		bomFilterList.add(basedataQfilter);
		bomFilterList.add(materialQF);
		bomFilterList.add(statusQF);
		bomFilterList.add(enableQF);
		if (bomTypeFilter != null) {
			bomFilterList.add(bomTypeFilter);
		}
		if (configuredCodeId != null) {
			bomFilterList.add(new QFilter("configuredcode", QCP.equals, configuredCodeId));
		}
		if (auxPropertyId != null) {
			bomFilterList.add(new QFilter("auxproperty", QCP.equals, auxPropertyId));
		}
		if (qfilter != null) {
			bomFilterList.add(qfilter);
		}

		// 通过上面的过滤条件以及bomType，找出符合条件的物料清单
		final DynamicObjectCollection col = QueryServiceHelper.query("pdm_mftbom", "id,version,ecn",
				bomFilterList.toArray(new QFilter[0]));
		if (col.isEmpty()) {
			return null;
		}
		// Collects the version ids of every matching BOM, so that their validity windows can be
		// read in one query.
		final Set<Long> verSet = new HashSet<Long>(col.size());
		col.forEach(s -> {
			verSet.add(s.getLong("version"));
		});

		// 下面就是获取符合展bom日期的bom版本和最大的生效日期
		final DynamicObjectCollection verCol = QueryServiceHelper.query("bd_bomversion",
				"id,effectdate,invaliddate", new QFilter[]{new QFilter("id", QCP.in, verSet)});
		// A version counts when effectdate ≤ unfold date ≤ invaliddate, and among those the latest
		// effect date wins; equal effect dates keep the first seen. Example: versions effective
		// from d1 and from d2, with d1 < d2 and both covering the date, give d2's version.
		Date date = null;
		long versionId = 0L;
		for (final DynamicObject obj : verCol) {
			if (unfoldBomDate.before(obj.getDate("effectdate"))) {
				continue;
			}
			if (unfoldBomDate.after(obj.getDate("invaliddate"))) {
				continue;
			}
			if (date != null && !date.before(obj.getDate("effectdate"))) {
				continue;
			}
			date = obj.getDate("effectdate");
			versionId = obj.getLong("id");
		}
		// 没有满足展bom日期的bom版本
		if (versionId == 0L) {
			// 那么取一条版本为0的bom
			for (final DynamicObject obj : col) {
				// Fallback when no version covers the date: the first BOM row whose version is 0
				// is loaded with only its id field. If there is none, the method ends with null.
				if (obj.getLong("version") == 0L) {
					final long bomId = obj.getLong("id");
					// 再根据bomid找到bom实体
					return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(bomId), "pdm_mftbom",
							"id");
				}
			}
		} else {
			// 如果有了bom版本id就根据取出对应的bom
			for (final DynamicObject obj : col) {
				// Several BOMs can share a version. The first matching row of the query result is
				// returned, loaded with only its id field.
				if (obj.getLong("version") == versionId) {
					final long bomId = obj.getLong("id");
					// 再根据bomid找到bom实体
					return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(bomId), "pdm_mftbom",
							"id");
				}
			}
		}
		return null;
	}

	/**
	 * Recomputes one entry row's quantities from the current order quantity; a negative row index
	 * is ignored. The row entity read from the model serves as the source of every input.
	 */
	private void qtyChange(DynamicObject propertyValueCDDE, int rowIndex, boolean isRecalculationStandQty) {
		if (rowIndex < 0) {
			return;
		}
		BigDecimal orderQty = DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "orderqty");

		this.recalCulationQty(propertyValueCDDE, this.getModel().getEntryRowEntity("entryentity", rowIndex), rowIndex,
				orderQty, isRecalculationStandQty);
	}

	/**
	 * Needs both the old and the new value as numbers. A row without a replacement plan must keep
	 * a required quantity above zero: entering 0 on the third row warns about row 3 and restores
	 * the old quantity. Otherwise scrap rate, fixed scrap and loss quantity are reset to zero, so
	 * the typed quantity stands with no loss.
	 */
	private void requireQtyChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {

		if (rowIndex < 0) {
			return;
		}
		if (!((newObject instanceof BigDecimal) && (oldObject instanceof BigDecimal))) {
			return;
		}

		BigDecimal reqQty = (BigDecimal) newObject;

		BigDecimal oldreqQty = (BigDecimal) oldObject;
		DynamicObject entryreplaceplan = propertyValueCDDE.getDynamicObject("entryreplaceplan");
		if ((entryreplaceplan == null) && (reqQty.compareTo(BigDecimal.ZERO) <= 0)) {

			this.getView()
					.showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，需求数量必须大于0",
							"PlanOrderEdit_2", "mpscmm-msplan-formplugin", new Object[0]), rowIndex + 1));

			ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequireqty", oldreqQty,
					rowIndex);
		} else {
			ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryscraprate",
					BigDecimal.ZERO, rowIndex);
			ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryfixscrap", BigDecimal.ZERO,
					rowIndex);
			ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entrylossqty", BigDecimal.ZERO,
					rowIndex);
		}
	}

	/**
	 * Sets the window caption from the orderType custom parameter passed when the form opens, for
	 * a fabricated, purchased or externally processed order. Any other or missing value keeps the
	 * default caption.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		FormShowParameter formParamter = (FormShowParameter) e.getSource();
		// 获取自定义参数
		Map<String, Object> customerParam = formParamter.getCustomParams();
		if (customerParam.get("orderType") != null) {
			String orderType = (String) customerParam.get("orderType");
			if (MaterialAttrEnum.FABRICATEDPART.getValue().equals(orderType)) {
				((FormShowParameter) e.getSource())
						.setCaption(ResManager.loadKDString("自制计划订单", "PlanOrderEdit_3",
								"mpscmm-msplan-formplugin", new Object[0]));
			} else if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(orderType)) {
				((FormShowParameter) e.getSource())
						.setCaption(ResManager.loadKDString("外购计划订单", "PlanOrderEdit_4",
								"mpscmm-msplan-formplugin", new Object[0]));
			} else if (MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(orderType)) {
				((FormShowParameter) e.getSource())
						.setCaption(ResManager.loadKDString("委外计划订单", "PlanOrderEdit_5",
								"mpscmm-msplan-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * When the parent view carries an order type from its menu, the order type field is locked so
	 * the bill keeps that type.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (parentView == null) {
			return;
		}
		String orderType = PlanOrderHelper.getMenuParams(parentView, "orderType");
		if (!StringUtils.isEmpty(orderType)) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"ordertype"});

		}
	}

	/**
	 * Defaults the plan scope first. Then, only when a parent view exists, it applies the menu's
	 * order type. The three handlers are then run with null values, which delete entries, clear
	 * the BOM, dates and derived fields, and disable the BOM and date controls, so a new bill
	 * stays blank until a material is chosen. Without a parent view the method stops after the
	 * plan scope.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		this.setDefPlanScope();
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (parentView == null) {
			return;
		}
		String orderType = PlanOrderHelper.getMenuParams(parentView, "orderType");
		if (!StringUtils.isEmpty(orderType)) {
			this.getModel().setValue("ordertype", orderType);

		}
		this.orderTypeChange(null);
		this.materialChange(null, null, null);
		this.bomChange(null, null, null);
	}

	/**
	 * Needs a supply organization, the plan-scope switch on, and a demand organization. With
	 * different organizations under ACROSS_ORG_STORE, the scope comes from the demand
	 * organization; otherwise it comes from the supply organization. The id text is cached, and id
	 * 0 means no scope, so the field is cleared. getPlanScope must not return null.
	 */
	private void setDefPlanScope() {
		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
		boolean enablePlanScope = this.isEnablePlanScope();
		if ((supplyOrg == null) || !enablePlanScope) {
			return;
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// 组织为空时不设置
		if (org == null) {
			return;
		}
		long orgId = org.getLong("id");
		long supplyOrgId = supplyOrg.getLong("id");
		String supplyRule = (String) this.getModel().getValue("supplyrule");
		Long planScopeId = null;
		if ((orgId != supplyOrgId) && SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {
			planScopeId = PlanScopeHelper.getPlanScope(orgId);

		} else {
			planScopeId = PlanScopeHelper.getPlanScope(supplyOrgId);
		}

		// 缓存默认计划范围
		this.getPageCache().put("defPlanscope", planScopeId.toString());
		if (planScopeId == 0L) {
			this.getModel().setValue("planscope", null);
		} else {
			this.getModel().setValue("planscope", planScopeId);
		}

	}

	/**
	 * New rows of entryentity default their required date to the header start date, or to now when
	 * there is none. Rows added to other entries are left untouched.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		EntryProp prop = e.getEntryProp();
		String key = (prop == null) ? "" : prop.getName();
		if (StringUtils.equalsIgnoreCase(key, "entryentity")) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity row : rowDataEntities) {
				int rowIndex = row.getRowIndex();
				Date startDate = DynamicObjDataUtil.getDataModelDateData(this.getModel(), "startdate");
				if (startDate != null) {
					// 赋值需求日期
					this.getModel().setValue("entryrequiredate", startDate, rowIndex);
				} else {
					Date currentTime = new Date();
					this.getModel().setValue("entryrequiredate", currentTime, rowIndex);
				}

			}
		}
	}

	// 查找默认的供应组织
	private long getDefaultEntrySupplyOrgUnitId(DynamicObject entryMaterialPlan) {

		// The default is the header supply organization, which must be set. For a collaborative
		// part with a supply network, the network's org rows whose supply org type equals its
		// default type are scanned, and the last such row wins. When that row's rule is
		// ACROSS_ORG_REQ, its supply organization replaces the default. Example: rows (T,
		// ACROSS_ORG_STORE, S1) and (T, ACROSS_ORG_REQ, S2), with default type T, give S2.
		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
		// 默认供应组织取订单的供应组织
		long defaultEntrySupplyOrgUnitId = supplyOrg.getLong("id");
		if (entryMaterialPlan == null) {
			log.info("订单物料增行，未找到物料计划信息，供货组织默认取供应组织");
			return defaultEntrySupplyOrgUnitId;
		}

		String materialAttr = entryMaterialPlan.getString("materialattr");

		if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
			DynamicObject supplyNetwork = entryMaterialPlan.getDynamicObject("supplynetwork");
			if (supplyNetwork != null) {
				// 如果为协作件取主供应关系的指定供应组织
				supplyNetwork = BusinessDataServiceHelper.loadSingleFromCache(supplyNetwork.getPkValue(),
						"mrp_definitionsupply");
				long defSupplyTypeId = supplyNetwork.getLong("defsupplytype_id");

				DynamicObjectCollection orgEntry = supplyNetwork.getDynamicObjectCollection("orgentry");
				String entrySupplyRule = "";
				long entrySupplyOrgId = 0L;
				for (DynamicObject row : orgEntry) {
					long supplyOrgTypeId = row.getLong("supplyorgtype_id");
					if (supplyOrgTypeId == defSupplyTypeId) {
						entrySupplyRule = row.getString("supplyrule");
						entrySupplyOrgId = row.getLong("supplyorg_id");
					}
				}
				// 供货规则为跨组织请求时取指定的供应组织
				if (SupplyRuleEnum.ACROSS_ORG_REQ.getValue().equals(entrySupplyRule)) {
					defaultEntrySupplyOrgUnitId = entrySupplyOrgId;
				}

			}
		}

		return defaultEntrySupplyOrgUnitId;
	}



	
	@Override
    public void afterBindData(EventObject e){
        // Bills in status D turn read-only, with the new, delete, save, submit and audit buttons
        // hidden. Bills in status A get their BOM controls set by order type. Each entry row's
        // editability then follows its entry mode, and the co-product panel shows only when
        // co-product rows exist. Configuration code and auxiliary property are marked mandatory
        // where the material needs them.
        super.afterBindData(e);
        final String billstatus = (String)this.getModel().getValue("billstatus");
        if (StringUtils.equalsIgnoreCase("D",billstatus)) {
            // 单据状态为D时，界面不可编辑
            getView().setStatus(OperationStatus.VIEW);
            getView().setEnable(Boolean.FALSE, new String[]{"contentpanelflex"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_del", "bar_save", "bar_submit", "bar_audit", "bar_submitandnew"});
        } else if(StringUtils.equalsIgnoreCase("A",billstatus)){
            String orderType = (String) this.getModel().getValue("ordertype");
            loadDate(orderType) ;
        }

        int size = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < size; i++) {
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", i);
            String entryMode = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entrymode");
            this.setOrderMaterialEnable(i, entryMode);
        }

        loadCopEntry();

        // 物料为配置件时配置号必填，辅助属性影响计划时辅助属性必填
        DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "material");
        if (material == null) {
            return;
        }
        String configproperties = material.getString("configproperties");
        if ("2".equals(configproperties)) {
            ControlUtil.setControlMustInput(this.getView(), "configuredcode", "", true);
        }
        boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, null);

        if (isAffectPlan) {
            ControlUtil.setControlMustInput(this.getView(), "auxproperty", "", true);
        }
    }

    /**
     * Shows the co-product panel only when copentry has at least one row; called after every
     * rebuild of that entry.
     */
    private void loadCopEntry(){
        //连副产品分录
        int rowIndex = this.getModel().getEntryRowCount("copentry");

        boolean isVisible = false;
        if(rowIndex >0){
            isVisible = true;
        }
        this.getView().setVisible(isVisible,"advconap");
    }


	/**
	 * Tells whether the form's entity has a property with this name. The answer is cached in the
	 * page cache as "true" or "false", under the property name itself. Later calls therefore avoid
	 * building an empty object of the entity type just to inspect its properties.
	 */
	private Boolean isExistProperties(String propertie){
        String isExist = this.getPageCache().get(propertie);
        if(isExist!=null){
            if(isExist.equals("true")){
                return Boolean.TRUE;
            }else if(isExist.equals("false")){
                return Boolean.FALSE;
            }
        }
        String name = this.getModel().getDataEntityType().getName();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(name);
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        for(IDataEntityProperty pro : properties){
            if(propertie.equals(pro.getName())){
                this.getPageCache().put(propertie , "true");
                return Boolean.TRUE;
            }
        }
        this.getPageCache().put(propertie , "false");
        return Boolean.FALSE;
    }

    /**
     * Adapter used as the lambda for each registered extension of the BOM-and-material check.
     */
    private Boolean isCheckBomAndMaterialMustInput(IIsCheckBomAndMaterialMustInput checker) {
        return checker.isCheckBomAndMaterialMustInput();
    }

    private void loadDate(String orderType){
        // For any non-blank order type except purchased, the BOM, unfold date and production
        // version controls are enabled. BOM and unfold date become mandatory unless some extension
        // returns false; with no extension the default of true stands.
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType) &&
                !StringUtils.isBlank(orderType)){
            setControlEnable(Boolean.TRUE, "bom", -1);
            setControlEnable(Boolean.TRUE, "unfoldbomdate", -1);

            if(isExistProperties("manuversion")){
                this.getView().setEnable(Boolean.TRUE, "manuversion");
            }

            boolean isCheckBom = true;
            PluginProxy<IIsCheckBomAndMaterialMustInput> pluginProxy = PluginProxy.create(new IsCheckBomAndMaterialMustInputImpl(),
                    IIsCheckBomAndMaterialMustInput.class, "MRP_CHECK_BOM_MATERIAL_MUSTINPUT", null);
            List<Boolean> results = pluginProxy.callReplaceIfPresent(checker -> isCheckBomAndMaterialMustInput(checker));
            for (Boolean result:results) {
                //只要有一个为false，就不需要将物料和Bom设置为必填
                if(result==false){
                    isCheckBom = result;
                }
            }

            if (isCheckBom) {
                ControlUtil.setControlMustInput(this.getView(), "bom", "", true);
                ControlUtil.setControlMustInput(this.getView(), "unfoldbomdate", "", true);
            }

        } else {

            //采购件不参与bom计算，清除bom以及分录信息相关信息
            this.getModel().deleteEntryData("entryentity");
            // Purchased or blank order types take no BOM. All entry rows are deleted, and BOM,
            // unfold date, production version and ECN version are cleared, disabled and made
            // optional. Clearing the BOM also raises bomChange.
            this.getModel().setValue("bom",null);
            this.getModel().setValue("unfoldbomdate",null);

            if(isExistProperties("manuversion")){
                this.getModel().setValue("manuversion",null);
                this.getView().setEnable(Boolean.FALSE, "manuversion");
            }

            Boolean isExist = this.isExistProperties("ecnversion");
            if (isExist) {
                getModel().setValue("ecnversion", null);
                setControlEnable(Boolean.FALSE, "ecnversion", -1);
            }

            setControlEnable(Boolean.FALSE, "bom", -1);
            setControlEnable(Boolean.FALSE, "unfoldbomdate", -1);
            ControlUtil.setControlMustInput(this.getView(), "bom", "", false);
            ControlUtil.setControlMustInput(this.getView(), "unfoldbomdate", "", false);
        }
    }

    /**
     * Accepts a required date only when both start and end dates exist and start ≤ date ≤ end,
     * bounds included. An accepted date moves to the nearest work day; when none is found, the
     * typed date stays and a tip is shown. A rejected date rolls back to the old value, with a tip
     * naming the row counted from 1.
     */
    private void requireDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        if (!(newObject instanceof Date)) {
            return;
        }
        Date requireDate = (Date)newObject;
        Date startDate = DynamicObjDataUtil.getDataModelDateData(this.getModel(), "startdate");
        Date endDate = DynamicObjDataUtil.getDataModelDateData(this.getModel(), "enddate");
        if (startDate == null) {
            ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequiredate", oldObject, rowIndex);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，计划开始日期不能为空。", "PlanOrderEdit_6", "mpscmm-msplan-formplugin"), rowIndex + 1));
        } else if (endDate == null) {
            ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequiredate", oldObject, rowIndex);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，计划完成日期不能为空。", "PlanOrderEdit_7", "mpscmm-msplan-formplugin"), rowIndex + 1));
        } else if (requireDate.compareTo(endDate) <= 0 && requireDate.compareTo(startDate) >= 0) {
            Date date = (Date)newObject;
            date = this.getRecentWorkDate(date);
            if (date == null) {
                ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequiredate", newObject, rowIndex);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，需求日期是默认计划日历范围之外的日期。", "PlanOrderEdit_9", "mpscmm-msplan-formplugin"), rowIndex + 1));
            } else {
                ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequiredate", date, rowIndex);
            }
        } else {
            ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequiredate", oldObject, rowIndex);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，需求日期不在计划开始时间和计划完成时间之间。", "PlanOrderEdit_8", "mpscmm-msplan-formplugin"), rowIndex + 1));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After the newentry operation, the current row's quantities, including the standard
        // quantity, are computed from the order quantity.
        if ("newentry".equals(e.getOperateKey())) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.qtyChange(null, rowIndex, true);
        }

    }

    private void orderQtyChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
        // Reacts only when both old and new order quantities are numbers. A positive old quantity
        // caches both as text, so rows with a replacement plan can be rescaled in proportion: old
        // 10 and new 15 turn a standard quantity of 4 into 6.
        if (!(newObject instanceof BigDecimal) || !(oldObject instanceof BigDecimal)) {
            return;
        }

        BigDecimal oldorderQty = (BigDecimal) oldObject;
        final DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection copentrys = this.getModel().getEntryEntity("copentry");
        final BigDecimal orderQty = (BigDecimal) newObject;

        if (BigDecimal.ZERO.compareTo(oldorderQty) < 0) {
            this.getPageCache().put("oldorderqty", oldorderQty.toString());
            this.getPageCache().put("neworderqty", orderQty.toString());
        }

        // Unlocked: the dates are recomputed through orderDateChange with unchanged values, which
        // can reach startDateChange and rebuild the BOM rows. Rows in any entry mode except B are
        // recomputed here, and createNewEntry clears the cached quantities when it runs.
        // materiallock must not be null.
        Boolean materiallock = (Boolean)this.getModel().getValue("materiallock");
        if(!materiallock){
            orderDateChange(this.getModel().getValue("orderdate"),this.getModel().getValue("orderdate"),null);

            if (entrys != null && !entrys.isEmpty()) {
                for(int i = 0; i < entrys.size(); ++i) {
                    DynamicObject entry = entrys.get(i);
                    String entryMode = entry.getString("entrymode");
                    if (!StringUtils.equalsIgnoreCase(entryMode, "B")) {
                        this.recalCulationQty(entry, entry, i, orderQty, true);
                    }
                }
            }
        }else {
            // Locked: rows are kept and recomputed in place, except a replacement-plan row whose
            // required quantity is zero. The cached quantities are then dropped, and the
            // co-product totals follow the new quantity.
            if (entrys != null && !entrys.isEmpty()) {
                for(int i = 0; i < entrys.size(); ++i) {
                    DynamicObject entry = entrys.get(i);
                    DynamicObject entryreplaceplan = entry.getDynamicObject("entryreplaceplan");
                    BigDecimal entryrequireqty = entry.getBigDecimal("entryrequireqty");
                    if(entryreplaceplan==null || ( BigDecimal.ZERO.compareTo(entryrequireqty) != 0)){
                        this.recalCulationQty(entry, entry, i, orderQty, true);
                    }
                }
                this.getPageCache().remove("neworderqty");
                this.getPageCache().remove("oldorderqty");
            }

            //更新副产品分录 使用数量
            if(copentrys!=null && !copentrys.isEmpty()){
                this.recalCulationCopentrysQty(copentrys,orderQty);
            }
        }


        // The order quantity is an input of the production version lookup, so the version is
        // refreshed last.
        setManuVersion();
    }

    private void setManuVersion( ) {
        //存在生产版本字段时才重算
        Boolean isExistManuversion = isExistProperties("manuversion");
        if(!isExistManuversion){
            return;
        }
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        Date unfoldBomDate = (Date) this.getModel().getValue("unfoldbomdate");
        if (supplyOrg == null || material == null || unfoldBomDate == null) {
            return;
        }

        long supplyOrgId = supplyOrg.getLong("id");
        material.getLong("id");
        BigDecimal orderQty = (BigDecimal) this.getModel().getValue("orderqty");
        DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode");
        DynamicObject auxproperty = (DynamicObject) this.getModel().getValue("auxproperty");

        Long configuredcodeId = 0L;
        if(configuredcode!=null){
            configuredcodeId = configuredcode.getLong("id");
        }

        Long auxpropertyId = 0L;
        if(auxproperty!=null){
            auxpropertyId = auxproperty.getLong("id");
        }

        //相同的不进行获取生产版本的sql操作
        StringBuilder sb = new StringBuilder();
        String cacheValue = sb.append(material.getLong("id")).append(supplyOrgId).append(unfoldBomDate)
                .append(orderQty).append(configuredcodeId).append(auxpropertyId).toString();
        String cacheManuversionFilter = this.getPageCache().get("cacheManuVersionFilter");
        if(cacheManuversionFilter!=null && cacheManuversionFilter.equals(cacheValue)){
            return;
        }
        this.getPageCache().put("cacheManuVersionFilter",cacheValue);

        DynamicObject manuVersion = this.getManuVersion(material.getLong("id"), supplyOrgId, unfoldBomDate, orderQty, configuredcodeId, auxpropertyId);
        if (manuVersion == null) {
            return;
        }
        this.getModel().setValue("manuversion", manuVersion.getLong("id"));
    }

    //更新副产品领用分录数量
    private void recalCulationCopentrysQty(DynamicObjectCollection copentrys,BigDecimal orderQty){
        // Each co-product total is its per-unit quantity times the order quantity, so 0.5 per unit
        // at 20 gives 10. The values are written in init mode and the grid is refreshed once.
        this.getModel().beginInit();

        for (int i = 0; i <copentrys.size() ; i++) {
            final DynamicObject copentry = copentrys.get(i);
            BigDecimal copentryqty = copentry.getBigDecimal("copentryqty");
            BigDecimal copentryallqty = copentryqty.multiply(orderQty);
            this.getModel().setValue("copentryallqty",copentryallqty,i);
        }

        this.getModel().endInit();
        this.getView().updateView("copentry");
    }


    private void recalCulationQty(DynamicObject propertyValueCDDE, DynamicObject entry, int i, BigDecimal orderQty, boolean isRecalculationStandQty) {


        // Recomputes the standard, required and loss quantity of one entry row. Precision comes
        // from the row unit and defaults to 2 decimals. The use ratio is a fixed 100/100 = 1.0000
        // at scale 4.
        String wastagerateformula = entry.getString("wastagerateformula");
        int precision = 2;
        if (entry.getDynamicObject("entryunit") != null) {
            precision = entry.getDynamicObject("entryunit").get("precision") == null ? 2 : entry.getDynamicObject("entryunit").getInt("precision");
        }

        String entryqtytype = entry.getString("entryqtytype");
        BigDecimal useratio = (new BigDecimal("100")).divide(BigDecimal.valueOf(100L), 4, 4);
        BigDecimal entryscraprate = entry.getBigDecimal("entryscraprate");
        BigDecimal entryfixscrap = entry.getBigDecimal("entryfixscrap");
        BigDecimal entryqtynumerator = entry.getBigDecimal("entryqtynumerator");
        BigDecimal entryqtydenominator = entry.getBigDecimal("entryqtydenominator");
        BigDecimal entrystandqty = entry.getBigDecimal("entrystandqty");

        // With recalculation on, the standard quantity comes from the order quantity and the row's
        // quantity type, numerator and denominator. A row with a replacement plan instead scales
        // its old standard quantity by new/old order quantity from the page cache, rounded half up
        // at the unit precision: 4 × 15 / 10 = 6.00. Without both cached values, the computed
        // quantity stands.
        if (isRecalculationStandQty) {
            //重算标准用量；分录上有替换计划时，
            //标准用量 = 原标准用量 *（修改后订单数量/修改前订单数量）。
            BigDecimal oldentrystandqty = entry.getBigDecimal("entrystandqty");
            entrystandqty = PlanOrderHelper.calculateStandQty(precision, entryqtytype, useratio, orderQty, entryqtynumerator, entryqtydenominator);
            //替换子件的标准用量。
            DynamicObject entryreplaceplan = entry.getDynamicObject("entryreplaceplan");
            if(entryreplaceplan!=null){
                String newOrderQtyStr = this.getPageCache().get("neworderqty");
                String oldOrderQtyStr = this.getPageCache().get("oldorderqty");
                if(StringUtils.isNotBlank(newOrderQtyStr) && StringUtils.isNotBlank(oldOrderQtyStr)){
                    BigDecimal newOrderQty = new BigDecimal(newOrderQtyStr);
                    BigDecimal oldOrderQty = new BigDecimal(oldOrderQtyStr);
                    entrystandqty = oldentrystandqty.multiply(newOrderQty).divide(oldOrderQty,precision, 4);
                }
            }
        }

        //根据标准用量、损耗率和固定损耗计算需求数量
        BigDecimal entryrequireqty = PlanOrderHelper.calculateDemadQty(wastagerateformula, precision, true, entrystandqty, entryscraprate, entryfixscrap);
        //有替代物料且替代数量大于0时，需求数量为0
        String entryrepmaterials = entry.getString("entryrepmaterials");
        // The required quantity comes from adding scrap rate and fixed scrap to the standard
        // quantity, following the row's wastage formula. A row with replacement materials and a
        // positive replacement quantity needs none of its own, so its required quantity drops to
        // zero.
        BigDecimal entryrepqty = entry.getBigDecimal("entryrepqty");
        if(StringUtils.isNotBlank(entryrepmaterials) && BigDecimal.ZERO.compareTo(entryrepqty) < 0){
             entryrequireqty = BigDecimal.ZERO;
        }

        //损耗量 = 需求用量 - 无损耗需求用量 
        BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);
        // Loss is required minus standard quantity, so 6.30 − 6.00 = 0.30. The three values are
        // written in init mode so their own change handlers do not run, and then each cell is
        // refreshed.
        this.getModel().beginInit();
        this.getModel().setValue("entrystandqty", entrystandqty, i);
        this.getModel().setValue("entryrequireqty", entryrequireqty, i);
        this.getModel().setValue("entrylossqty", entrylossqty, i);
        this.getModel().endInit();

        this.getView().updateView("entrystandqty", i);
        this.getView().updateView("entryrequireqty", i);
        this.getView().updateView("entrylossqty", i);
    }

    public void entryMaterialChange(Object newObject, int rowIndex) {
        // Clearing a row material clears its unit, version and configuration code. Rows in entry
        // mode B, which were created from the BOM, get no defaults here; every other row is filled
        // by addNewEntryMaterialChange.
        if (rowIndex < 0) {
            return;
        }
        String entryMode = (String)this.getModel().getValue("entrymode", rowIndex);
        if (!(newObject instanceof DynamicObject)) {
            this.getModel().setValue("entryunit", (Object)null, rowIndex);
            this.getModel().setValue("entryversion", (Object)null, rowIndex);
            this.getModel().setValue("entryconfiguredcode", (Object)null, rowIndex);
            return;
        }
        DynamicObject entrymaterial = (DynamicObject)newObject;

        if (!StringUtils.equalsIgnoreCase(entryMode, "B")) {
            this.addNewEntryMaterialChange(entrymaterial, rowIndex);
        }

    }


    private void addNewEntryMaterialChange(DynamicObject entrymaterial, int rowIndex) {
        // Fills defaults for a row material added by hand, from its material plan and production
        // info in the supply organization (id 0 when that is empty). Without a material plan, the
        // row material is cleared with a tip, which re-enters entryMaterialChange with null.
        long entryMaterialId = entrymaterial.getLong("id");
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "proorpurorg");
        DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(Long.valueOf(entryMaterialId), Long.valueOf(supplyOrg == null ? 0L : supplyOrg.getLong("id")), "mpdm_materialplan",
                this.getMaterialPlanSelectFields(), null, null, false);
        DynamicObject entryMaterialMft = PlanOrderHelper.getMaterialMftInfo(entryMaterialId, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                "bd_materialmftinfo", this.getMaterialMftSelectFields(), null);
        DynamicObject unit = entrymaterial.getDynamicObject("baseunit");
        String entrysupplytype = "";
        DynamicObject supplyorg = null;
        String attr = "";
        BigDecimal wastagerate = BigDecimal.ZERO;
        String wastagerateformula = "";
        boolean entryisstockallot = false;
        Boolean entryIskeypart = false;

        if (entryMaterialMft != null) {
            entryisstockallot = entryMaterialMft.getBoolean("isstockallot");
            entryIskeypart = entryMaterialMft.getBoolean("iskeypart");
        }
        if (entryMaterialPlan != null) {
            attr = entryMaterialPlan.getString("materialattr");
            wastagerate = entryMaterialPlan.getBigDecimal("wastagerate");
            wastagerateformula = entryMaterialPlan.getString("wastagerateformula");
            getModel().setValue("entrymaterialplanid", entryMaterialPlan.getPkValue(), rowIndex);
            Long entrysupplyorgunitid = 0L;
            Long entrywarehouseId = 0L;
            Long entrylocationId = 0L;
            // With plan scope enabled, the supply organization, warehouse and location come from
            // getDefSupplerInfo with no BOM entry. Otherwise only the default supplying
            // organization is set, and warehouse and location are 0.
            boolean enablePlanScope = isEnablePlanScope();
            if(enablePlanScope) {
                Map<String, Long> supplyInfoMap = getDefSupplerInfo(entryMaterialPlan,entrymaterial,entrymaterial,null,entryMaterialMft,supplyOrg);
                entrysupplyorgunitid = supplyInfoMap.get("entrysupplyorgunitid");
                entrywarehouseId = supplyInfoMap.get("entrywarehouse");
                entrylocationId = supplyInfoMap.get("entrylocation");
            }else{
                entrysupplyorgunitid = getDefaultEntrySupplyOrgUnitId(entryMaterialPlan);
            }

            // Order matters here: writing the supplying organization clears the row warehouse and
            // location through their change handlers, so warehouse and location are written after
            // it.
            getModel().setValue("entrysupplyorgunitid", entrysupplyorgunitid, rowIndex);
            getModel().setValue("entrywarehouse", entrywarehouseId, rowIndex);
            getModel().setValue("entrylocation", entrylocationId, rowIndex);

            getModel().setValue("entryisstockallot",entryisstockallot,rowIndex);

            getModel().setValue("wastagerateformula",wastagerateformula,rowIndex);
            getModel().setValue("entryunit", unit == null ? null : unit.getPkValue(), rowIndex);
            getModel().setValue("entrysupplytype", entrysupplytype, rowIndex);
            getModel().setValue("entryscraprate", wastagerate, rowIndex);
            getModel().setValue("iskeypart", entryIskeypart, rowIndex);
            DynamicObject proOrg = (DynamicObject)getModel().getValue("proorpurorg");
            // The row supply organization is the header supply organization only when that
            // organization's fisinventory flag is set; otherwise it stays empty.
            if (proOrg != null && proOrg.getBoolean("fisinventory")) {
                supplyorg = proOrg;
            }

            // Only non-purchased parts can have a BOM version, so the version cell is enabled for
            // them alone. The version and configuration code both start empty.
            if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), attr)) {
                setControlEnable(Boolean.TRUE, "entryversion", rowIndex);
            } else {
                setControlEnable(Boolean.FALSE, "entryversion", rowIndex);
            }

            getModel().setValue("entryversion", null, rowIndex);
            this.getModel().setValue("entrysupplyorg", supplyorg == null ? null : supplyorg.getPkValue(), rowIndex);
            this.getModel().setValue("entryconfiguredcode", null, rowIndex);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("无物料计划信息，请先维护后再新增。", "PlanOrderEdit_10", "mpscmm-msplan-formplugin"));
            this.getModel().setValue("entrymaterial", (Object)null, rowIndex);
        }

    }



    /**
     * 订单类型变更时，控制BOM及基准日期
     *
     * @param newObject 订单类型
     */
    private void orderTypeChange(Object newObject) {
        if (!(newObject instanceof String)) {
            // A missing order type deletes all entry rows, clears the BOM and unfold date, and
            // disables both.
            this.getModel().deleteEntryData("entryentity");
            getModel().setValue("bom",null);
            getModel().setValue("unfoldbomdate",null);
            setControlEnable(Boolean.FALSE, "bom", -1);
            setControlEnable(Boolean.FALSE, "unfoldbomdate", -1);
            return;
        }
        // Otherwise loadDate sets the BOM controls for the type. A non-blank, non-purchased type
        // sets the unfold date to now, which raises unfoldBomDateChange. A purchased or blank type
        // activates the tab page "tabpageap".
        String orderType = (String) newObject;
        // 控件开放
        loadDate(orderType);
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType) && StringUtils.isNotBlank(orderType)) {
            getModel().setValue("unfoldbomdate", new Date());
        } else {
            Tab tab = this.getView().getControl("tabap");
            tab.activeTab("tabpageap");
        }
    }

    /**
     * 物料发生变更
     *
     * @param newObject 新物料
     * @param oldObject 旧物料
     */
    public void materialChange(Object newObject, Object oldObject, DynamicObject propertyValueCDDE) {
        // Runs when the header material changes. The cached material plan is removed, so the new
        // material's plan is loaded fresh.
        log.info("planorder-insert-materialChange-start");
        long starttime1 = System.currentTimeMillis();
        Boolean isExistManuversion = isExistProperties("manuversion");

        this.getPageCache().remove("mpdm_materialplan");
        // 如果值为空
        if (!(newObject instanceof DynamicObject)) {
            // A cleared material resets every field derived from it, disables the dates and the
            // BOM, and removes the mandatory mark on the configuration code.
            setControlEnable(Boolean.FALSE, "bom", -1);
            setControlEnable(Boolean.FALSE, "startdate", -1);
            setControlEnable(Boolean.FALSE, "enddate", -1);
            setControlEnable(Boolean.FALSE, "orderdate", -1);
            this.getModel().setValue("startdate", null);
            this.getModel().setValue("enddate", null);
            this.getModel().setValue("materialattr", null);
            this.getModel().setValue("orderdate", null);
            this.getModel().setValue("configuredcode", null);
            this.getModel().setValue("bom", null);
            this.getModel().setValue("unfoldbomdate", null);
            this.getModel().setValue("auxproperty", null);
            if (isExistManuversion) {
                this.getModel().setValue("manuversion", null);
            }
            ControlUtil.setControlMustInput(getView(), "configuredcode", "", false);
            this.getModel().setValue("inwarorg", null);
            this.getModel().setValue("inwarehouse", null);
            this.getModel().setValue("inwarelocation", null);
            return;
        }
        DynamicObject material = (DynamicObject) newObject;
        long materialId = material.getLong("id");

        // 供应组织 proorpurorg
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "proorpurorg");
        long supplyOrgId = (Objects.isNull(supplyOrg)) ? 0 : supplyOrg.getLong("id");
        // 根据物料判断版: 是否存在物料计划
        // 订单类型 影响 物料计划这个List条件判断
        // 1. 从父获取【订单类型】的信息
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        // When the parent view carries an order type from its menu, the material plan lookup uses
        // it, so only a plan whose part type matches is found.
        String listParamsOrderType = null;
        if (parentView != null) {
            listParamsOrderType = PlanOrderHelper.getMenuParams(parentView, "orderType");
        }
        DynamicObject materialPlan;
        long starttime = System.currentTimeMillis();

        // 获取物料计划信息（共享组织）
        materialPlan = PlanOrderHelper.getMaterialInfo(materialId, supplyOrgId,
                "mpdm_materialplan", getMaterialPlanSelectFields(), getPageCache(), listParamsOrderType, false);
        long endtime = System.currentTimeMillis();
        log.info("planorder-insert-materialChange,获取物料计划信息共享组织，耗时" + (endtime - starttime) + "ms");
        // 2. 校验
        boolean validateResult = validateAfterMaterialChanged(oldObject, listParamsOrderType, propertyValueCDDE, materialPlan);
        if (!validateResult) {
            return;
        }
        if (null == materialPlan) {
            return;
        }

        // Inbound organization, warehouse and location. Without plan scope, they come from the
        // material's production info: in the demand organization under ACROSS_ORG_STORE, and in
        // the supply organization otherwise. With plan scope, they come from the plan scope.
        boolean enablePlanScope = isEnablePlanScope();
        if (!enablePlanScope) {
            // 未启用计划范围
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            long orgId = Objects.isNull(org) ? 0 : org.getLong("id");
            String supplyRule = (String) this.getModel().getValue("supplyrule");
            if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {
                setInWarInfo(orgId, materialId);
            } else {
                setInWarInfo(supplyOrgId, materialId);
            }
        } else {
            // 启用计划范围
            setInWareInfo();
        }
        // 取物料的成品率
        BigDecimal yield = materialPlan.getBigDecimal("yield");
        // 物料类型
        String materialAttr = materialPlan.getString("materialattr");
        // 计划员
        DynamicObject plan = materialPlan.getDynamicObject("operator");

        this.getModel().setValue("plantags", materialPlan.get("plantags"));
        // 记录当前用到的物料计划
        this.getModel().setValue("materialplanid", materialPlan.getPkValue());

        // 基准日期
        Date unfoldBomDate = (Date) this.getModel().getValue("unfoldbomdate");
        // The BOM is resolved here with the current unfold date, or now, before the order type is
        // written below.
        unfoldBomDate = unfoldBomDate == null ? new Date() : unfoldBomDate;
        starttime = System.currentTimeMillis();
        DynamicObject bom = getBom(supplyOrg, material, unfoldBomDate, null);
        endtime = System.currentTimeMillis();
        log.info("planorder-insert-materialChange,获取bom，耗时" + (endtime - starttime) + "ms");
        // 基本单位 即单位
        DynamicObject baseunit = material.getDynamicObject("baseunit");

        // 给成品率赋默认值 如果为空、不大于0或者大于1 则赋值为0
        if (yield == null || yield.compareTo(BigDecimal.ZERO) <= 0 || yield.compareTo(new BigDecimal("1")) > 0) {
            this.getModel().setValue("yield", 0);
        } else {
            this.getModel().setValue("yield", yield);
        }
        // The order date becomes today's date formatted as yyyy-MM-dd. If it already held today,
        // setValue raises no change, so orderDateChange is called directly to recompute the start
        // date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String orderdate = sdf.format(new Date());
        Date oldOrderDate = (Date) this.getModel().getValue("orderdate");
        // 订单日期
        this.getModel().setValue("orderdate", orderdate);
        if (oldOrderDate != null) {
            Date OrderDate = (Date) this.getModel().getValue("orderdate");
            if (OrderDate.compareTo(oldOrderDate) == 0) {
                orderDateChange(oldOrderDate, OrderDate, null);
            }
        }
        // 赋值物料类型
        this.getModel().setValue("materialattr", materialAttr);
        // Phantom parts are ordered as fabricated parts, and any other part type becomes the order
        // type directly. Writing the order type raises orderTypeChange, which sets the BOM
        // controls and the unfold date.
        if (MaterialAttrEnum.PHANTOMPART.getValue().equals(materialAttr)) {
            this.getModel().setValue("ordertype", MaterialAttrEnum.FABRICATEDPART.getValue());
        } else {
            this.getModel().setValue("ordertype", materialAttr);//订单类型取的为物料计划中的物料属性
        }
        // 赋值计划员
        this.getModel().setValue("planpersonid", plan == null ? null : plan.getPkValue());
        // 赋值物料单位
        this.getModel().setValue("unit", baseunit == null ? null : baseunit.getPkValue());
        // 预期开始时间可以编辑
        setControlEnable(Boolean.TRUE, "startdate", -1);
        // 预期完工日期可以编辑
        setControlEnable(Boolean.TRUE, "enddate", -1);
        // 订单日期可以编辑
        setControlEnable(Boolean.TRUE, "orderdate", -1);
        // 配置代码置空
        this.getModel().setValue("configuredcode", null);
        // 是否存在辅助属性必填项
        boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, null);
        if (isAffectPlan) {
            ControlUtil.setControlMustInput(getView(), "auxproperty", "", true);
        } else {
            // 将字段取消必填
            ControlUtil.setControlMustInput(getView(), "auxproperty", "", false);
        }

        // 设置配置代码必填
        String configproperties = material.getString("configproperties");
        // The configuration code is mandatory only for configured materials (configproperties
        // "2").
        if ("2".equals(configproperties)) {
            ControlUtil.setControlMustInput(getView(), "configuredcode", "", true);
        }
        String orderType = (String) this.getModel().getValue("ordertype");
        // 订单类型启用
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType) && StringUtils.isNotBlank(orderType)) {
            setControlEnable(Boolean.TRUE, "bom", -1);
        }
        // 非配置件时将字段取消必填
        if (!"2".equals(configproperties)) {
            ControlUtil.setControlMustInput(getView(), "configuredcode", "", false);
        }
        // 基准日期默认日期
        if ((MaterialAttrEnum.FABRICATEDPART.getValue().equals(materialAttr)
                || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(materialAttr)) && this.getModel().getValue("unfoldbomdate") == null) {
            // Fabricated and externally processed parts need an unfold date, so an empty one is
            // set to now in init mode and refreshed.
            this.getModel().beginInit();
            this.getModel().setValue("unfoldbomdate", new Date());
            this.getModel().endInit();
            this.getView().updateView("unfoldbomdate");
        }
        // 非外购件时设置bom字段
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), materialAttr) && StringUtils.isNotBlank(materialAttr)) {
            // Only non-purchased parts with a known type get the BOM resolved above. Writing it
            // raises bomChange, which rebuilds the entries.
            setBomByBackGround(bom);
        }
        endtime = System.currentTimeMillis();
        log.info("planorder-insert-materialChange-end，耗时" + (endtime - starttime1) + "ms");
    }

    private boolean validateAfterMaterialChanged(Object oldObject, String listParamsOrderType, DynamicObject propertyValueCDDE, DynamicObject materialPlan) {
        // Checks a newly chosen material before any defaults are written, returning false after
        // restoring the old material and showing a tip. A missing plan fails with a message that
        // depends on whether the order type came from the menu. The material's plan is also loaded
        // in the demand organization, and the rest of the check depends on the plan-scope switch.
        if (null == materialPlan) {
            // 不存在物料信息
            if (StringUtils.isNotBlank(listParamsOrderType)) {
                // 不存在物料属性与订单类型一致的物料计划信息。
                getView().showTipNotification(ResManager.loadKDString("不存在物料属性与订单类型一致的物料计划信息。",
                        "PlanOrderEdit_11", "mpscmm-msplan-formplugin"));
            } else {
                // 不存在物料对应的的物料计划信息。
                getView().showTipNotification(ResManager.loadKDString("不存在物料对应的的物料计划信息。",
                        "PlanOrderEdit_39", "mpscmm-msplan-formplugin"));
            }
            ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE, "material", oldObject);
            getView().updateView("materialname");
            return false;
        }
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        long materialId = material.getLong("id");
        String materialName = material.getString("name");
        // 物料类型
        String materialAttr = materialPlan.getString("materialattr");
        // 取当前的供应规则
        String supplyRule = (String) this.getModel().getValue("supplyrule");
        // 需求组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = Objects.isNull(org) ? 0 : org.getLong("id");
        // 在需求组织下查物料计划信息
        DynamicObject materialPlanByOrg = PlanOrderHelper.getMaterialInfo(materialId, orgId,
                "mpdm_materialplan", getMaterialPlanSelectFields(), getPageCache(), listParamsOrderType, false);
        
        boolean enablePlanScope = isEnablePlanScope();
        if (!enablePlanScope) {
            // 校验未启用计划范围
            return validateAfterMaterialChangedIfDisablePlanScope(materialName, materialAttr, supplyRule, materialPlanByOrg, propertyValueCDDE, oldObject);
        } else {
            // 校验已启用计划范围
            return validateAfterMaterialChangedIfEnablePlanScope(materialId, materialName, materialAttr, supplyRule,materialPlan, materialPlanByOrg, propertyValueCDDE, oldObject);
        }
    }

    private boolean validateAfterMaterialChangedIfDisablePlanScope(String materialName, String materialAttr, String supplyRule, DynamicObject materialPlanByOrg, DynamicObject dataEntity, Object oldObject) {
        // Rules without plan scope. When supply and demand organization are the same, a
        // collaborative part is rejected. When they differ, a collaborative part is rejected under
        // ACROSS_ORG_REQ or ACROSS_ORG_TRANSFER. Under ACROSS_ORG_STORE the part must be
        // collaborative in the demand organization, and a supply network on that plan must agree.
        // Other rules pass.
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
        long supplyOrgId = Objects.isNull(supplyOrg) ? 0 : supplyOrg.getLong("id");
        String supplyOrgName = Objects.isNull(supplyOrg) ? "" : supplyOrg.getString("name");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = Objects.isNull(org) ? 0 : org.getLong("id");
        String orgName = Objects.isNull(org) ? "" : org.getString("name");
        log.info("planorder-insert-materialChange,进入未启用计划范围的校验，物料属性={}，供应规则={}，供应组织={}，需求组织={}",
                materialAttr, supplyRule, supplyOrgId, orgId);
        if (supplyOrgId == orgId) {
            // 供应组织与需求组织相同时，不能选择物料属性为内协件的物料，否则提示错误
            if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
                getView().showTipNotification(String.format(ResManager.loadKDString(
                        "供应组织：“%1$s”，物料：“%2$s”，不存在物料属性为自制件、外购件或外协件的物料计划信息。",
                        "PlanOrderEdit_40", "mpscmm-msplan-formplugin"), supplyOrgName, materialName));
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                getView().updateView("materialname");
                getView().updateView("materialmodule");
                return false;
            }
        } else {
            // 判断，供应组织与需求组织不同的情况
            if ((SupplyRuleEnum.ACROSS_ORG_REQ.getValue().equals(supplyRule)
                        || SupplyRuleEnum.ACROSS_ORG_TRANSFER.getValue().equals(supplyRule))
                        && MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
                // 供应规则为“跨组织，请购”或“跨组织，调拨”的情况时，只能选择物料属性为自制件、外购件或外协件的物料
                getView().showTipNotification(String.format(ResManager.loadKDString(
                        "供应组织：“%1$s”，物料：“%2$s”，不存在物料属性为自制件、外购件或外协件的物料计划信息。",
                        "PlanOrderEdit_40", "mpscmm-msplan-formplugin"), supplyOrgName, materialName));
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                getView().updateView("materialname");
                getView().updateView("materialmodule");
                return false;
            } else if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {
                // 供应规则是按需求组织，只能选择物料属性为内协件的物料
                String materialAttrByOrg = Objects.isNull(materialPlanByOrg) ? "" : materialPlanByOrg.getString("materialattr");
                log.info("planorder-insert-materialChange,进入未启用计划范围的校验，按需求组织取物料计划信息中的物料属性={}", materialAttrByOrg);
                if (!MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttrByOrg)) {
                    // 需求组织下的物料不是内协件 提示
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                            "需求组织：“%1$s”，物料：“%2$s”，不存在物料属性为内协件的物料计划信息。",
                            "PlanOrderEdit_41", "mpscmm-msplan-formplugin"), orgName, materialName));
                    ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                    getView().updateView("materialname");
                    getView().updateView("materialmodule");
                    return false;
                }
                // 需求组织下存在物料，并且是内协件，还需要判断供应网络
                // 获取需求组织下物料计划对应的供应网络定义
                DynamicObject supplyNetwork = Objects.isNull(materialPlanByOrg) ? null : materialPlanByOrg.getDynamicObject("supplynetwork");
                if (null != supplyNetwork) {
                    // 校验供应网络定义中供应组织的供应规则是否为按照需求组织，且供应组织字段填写的组织是供应组织
                    supplyNetwork = BusinessDataServiceHelper.loadSingleFromCache(supplyNetwork.getPkValue(), "mrp_definitionsupply");
                    DynamicObject defSupplyType = supplyNetwork.getDynamicObject("defsupplytype");
                    long defSupplyTypeId = defSupplyType.getLong("id");
                    DynamicObjectCollection orgEntry = supplyNetwork.getDynamicObjectCollection("orgentry");
                    String supplyRuleFromSupplyNetwork = "";
                    boolean matchSupplyOrg = false;
                    List<String> supplyOrgNameList = new ArrayList<>();
                    // Only network rows of the network's default supply org type count. The first
                    // such row sets the rule, and the header supply organization must appear in at
                    // least one of them. Example: rows (ACROSS_ORG_STORE, S1) and
                    // (ACROSS_ORG_STORE, S2) pass with supply organization S2, while a first row
                    // with another rule fails even when later rows are ACROSS_ORG_STORE.
                    for (DynamicObject row : orgEntry) {
                        DynamicObject supplyOrgType = row.getDynamicObject("supplyorgtype");
                        long supplyOrgTypeId = supplyOrgType.getLong("id");
                        if (supplyOrgTypeId != defSupplyTypeId) {
                            // 确保是供应组织类型与供应网络中定义的供应类型对应
                            continue;
                        }
                        if ("".equals(supplyRuleFromSupplyNetwork)) {
                            supplyRuleFromSupplyNetwork = row.getString("supplyrule");
                        }
                        DynamicObject supplyOrgFromSupplyNetwork = row.getDynamicObject("supplyorg");
                        long supplyOrgIdFromSupplyNetwork = supplyOrgFromSupplyNetwork.getLong("id");
                        if (supplyOrgIdFromSupplyNetwork == supplyOrgId) {
                            matchSupplyOrg = true;
                        }
                        supplyOrgNameList.add(supplyOrgFromSupplyNetwork.getString("name"));
                    }
                    log.info("planorder-insert-materialChange,进入未启用计划范围的校验，从供应网络中取到供应规则={}，匹配供应组织={}",
                            supplyRuleFromSupplyNetwork, matchSupplyOrg);
                    // The tip names the network's rule through matchByValue. Every failure
                    // restores the old material and refreshes the material name and model fields.
                    if (!SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRuleFromSupplyNetwork)) {
                        SupplyRuleEnum supplyRuleEnum = SupplyRuleEnum.matchByValue(supplyRuleFromSupplyNetwork);
                        getView().showTipNotification(String.format(ResManager.loadKDString(
                                "需求组织：“%1$s”，物料：“%2$s”，供应网络定义供应规则为“%3$s”，请修改。",
                                "PlanOrderEdit_48", "mpscmm-msplan-formplugin"),
                                orgName, materialName, supplyRuleEnum.getName()));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                        getView().updateView("materialname");
                        getView().updateView("materialmodule");
                        return false;
                    } else if (!matchSupplyOrg) {
                        // 供应组织与当前供应组织不匹配，提示
                        getView().showTipNotification(String.format(ResManager.loadKDString(
                                "需求组织：“%1$s”，物料：“%2$s”为内协件，供应网络定义的供应组织为：%3$s，请修改供应组织。",
                                "PlanOrderEdit_42", "mpscmm-msplan-formplugin"),
                                orgName, materialName, String.join(", ", supplyOrgNameList)));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                        getView().updateView("materialname");
                        getView().updateView("materialmodule");
                        return false;
                    }
                }
            }
        }
        return true;
    }




    /*
     * 启用计划范围后，物料变化后的校验；校验不通过时恢复原物料并返回false
     */
    private boolean validateAfterMaterialChangedIfEnablePlanScope(long materialId, String materialName,
                                                                  String materialAttr, String supplyRule, DynamicObject materialPlan,
                                                                  DynamicObject materialPlanByOrg, DynamicObject dataEntity, Object oldObject) {

        // Rules with plan scope. When the organizations are the same, the chosen plan scope,
        // unless it is of type "A", must be among the scopes defined for the supply organization
        // and the material, and a collaborative part is rejected.
        DynamicObject model_proOrPurOrg = (DynamicObject) getModel().getValue("proorpurorg");
        long supplyOrgId = model_proOrPurOrg == null ? 0L : model_proOrPurOrg.getLong("id");
        String supplyOrgName = model_proOrPurOrg == null ? "" : model_proOrPurOrg.getString("name");
        DynamicObject model_org = (DynamicObject) getModel().getValue("org");
        long orgId = model_org == null ? 0L : model_org.getLong("id");
        String orgName = model_org == null ? "" : model_org.getString("name");

        log.info(
                "planorder-insert-materialChange,进入启用计划范围的校验，物料属性={}，供应规则={}，供应组织={}，需求组织={}",
                materialAttr, supplyRule, supplyOrgId, orgId);

        // 供应、需求组织相同：范围、供应组织关系校验
        if (orgId == supplyOrgId) {
            // 校验计划范围是否包含该供应组织、物料
            DynamicObject planScope = (DynamicObject) getModel().getValue("planscope");
            if (planScope != null) {
                // 范围类型为"A 所有组织"时不校验
                String planScopeType = planScope.getString("type");
                if (!"A".equals(planScopeType)) {
                    List<Long> planScopeIdList = PlanScopeHelper.getPlanScopes(supplyOrgId, materialId);
                    if (planScopeIdList == null || planScopeIdList.isEmpty()
                            || !planScopeIdList.contains(planScope.getLong("id"))) {
                        getView().showTipNotification(String.format(ResManager.loadKDString(
                                "供应组织：“%1$s”，物料：“%2$s”，未定义计划范围%3$s。", "PlanOrderEdit_43",
                                "mpscmm-msplan-formplugin", new Object[0]), supplyOrgName, materialName,
                                planScope.getString("name")));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                        // 刷新表单头的物料名称、物料模型字段
                        getView().updateView("materialname");
                        getView().updateView("materialmodule");
                        return false;
                    }
                }
            }
            if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
                getView().showTipNotification(String.format(ResManager.loadKDString(
                                "供应组织：“%1$s”，物料：“%2$s”，不存在物料属性为自制件、外购件或外协件的物料计划信息。",
                                "PlanOrderEdit_40", "mpscmm-msplan-formplugin", new Object[0]), supplyOrgName,
                        materialName));
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                // 刷新表单头的物料名称、物料模型字段
                getView().updateView("materialname");
                getView().updateView("materialmodule");

                return false;
            }
        } else {
            // 供应、需求组织不同，供应规则为跨组织调拨时：校验需求组织的物料属性、供应网络及计划范围
            if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {

                // Different organizations under ACROSS_ORG_STORE: the part must be collaborative
                // in the demand organization, and its supply network must agree as in the check
                // without plan scope. The plan scope must also be defined for the demand
                // organization and the material.
                String materialAttrByOrg = (null == materialPlanByOrg) ? "" : materialPlanByOrg.getString("materialattr");
                log.info("planorder-insert-materialChange,进入启用计划范围的校验，按需求组织取物料计划信息中的物料属性={}",
                        materialAttrByOrg);

                if (!MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttrByOrg)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "需求组织：“%1$s”，物料：“%2$s”，不存在物料属性为内协件的物料计划信息。", "PlanOrderEdit_41",
                                    "mpscmm-msplan-formplugin", new Object[0]), orgName, materialName));
                    ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                    // 刷新表单头的物料名称、物料模型字段
                    getView().updateView("materialname");
                    getView().updateView("materialmodule");

                    return false;
                }

                // 供应网络（按需求组织所取），取供应组织类型=默认供应类型的明细，供应规则、供应组织必须一致，否则不能选择
                DynamicObject supplyNetwork =
                        (null == materialPlanByOrg) ? null : materialPlanByOrg.getDynamicObject("supplynetwork");
                if (supplyNetwork != null) {
                    // 根据ID加载整个供应网络单据
                    supplyNetwork =
                            BusinessDataServiceHelper.loadSingleFromCache(supplyNetwork.getPkValue(), "mrp_definitionsupply");

                    DynamicObject defSupplyType = supplyNetwork.getDynamicObject("defsupplytype");
                    long defSupplyTypeId = defSupplyType.getLong("id");
                    DynamicObjectCollection orgEntry = supplyNetwork.getDynamicObjectCollection("orgentry");

                    String supplyRuleFromSupplyNetwork = "";
                    boolean matchSupplyOrg = false;
                    List<String> supplyOrgNameList = new ArrayList<>();
                    for (DynamicObject row : orgEntry) {
                        // 只取供应组织类型=默认供应类型的明细，供应规则取第一条
                        DynamicObject supplyOrgType = row.getDynamicObject("supplyorgtype");
                        long supplyOrgTypeId = supplyOrgType.getLong("id");
                        if (supplyOrgTypeId != defSupplyTypeId) {
                            continue;
                        }
                        if (("").equals(supplyRuleFromSupplyNetwork)) {
                            supplyRuleFromSupplyNetwork = row.getString("supplyrule");
                        }
                        // 供应组织是否有明细匹配上面取到的供应组织
                        DynamicObject supplyOrgFromSupplyNetwork = row.getDynamicObject("supplyorg");
                        long supplyOrgIdFromSupplyNetwork = supplyOrgFromSupplyNetwork.getLong("id");
                        if (supplyOrgIdFromSupplyNetwork == supplyOrgId) {
                            matchSupplyOrg = true;
                        }
                        //提示用
                        supplyOrgNameList.add(supplyOrgFromSupplyNetwork.getString("name"));
                    }//end for 供应网络的供应组织明细

                    log.info(
                            "planorder-insert-materialChange,进入启用计划范围的校验，从供应网络中取到供应规则={}，匹配供应组织={}",
                            supplyRuleFromSupplyNetwork, matchSupplyOrg);

                    if (!SupplyRuleEnum.ACROSS_ORG_STORE.getValue()
                            .equals(supplyRuleFromSupplyNetwork)) {// 供应规则校验
                        SupplyRuleEnum supplyRuleEnum = SupplyRuleEnum.matchByValue(supplyRuleFromSupplyNetwork);
                        getView().showTipNotification(String.format(ResManager.loadKDString(
                                        "需求组织：“%1$s”，物料：“%2$s”，供应网络定义供应规则为“%3$s”，请修改。", "PlanOrderEdit_48",
                                        "mpscmm-msplan-formplugin", new Object[0]), orgName, materialName,
                                supplyRuleEnum.getName()));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                        // 刷新表单头的物料名称、物料模型字段
                        getView().updateView("materialname");
                        getView().updateView("materialmodule");

                        return false;
                    }

                    if (!matchSupplyOrg) {// 供应组织校验
                        getView().showTipNotification(String.format(ResManager.loadKDString(
                                        "需求组织：“%1$s”，物料：“%2$s”为内协件，供应网络定义的供应组织为：“%3$s”，请修改供应组织或切换计划范围。",
                                        "PlanOrderEdit_44", "mpscmm-msplan-formplugin", new Object[0]), orgName,
                                materialName, String.join(", ", supplyOrgNameList)));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                        // 刷新表单头的物料名称、物料模型字段
                        getView().updateView("materialname");
                        getView().updateView("materialmodule");

                        return false;
                    }

                }

                // 校验计划范围是否包含该需求组织、物料
                DynamicObject planScope = (DynamicObject) getModel().getValue("planscope");
                if (planScope != null) {
                    // 范围类型为"A 所有组织"时不校验
                    String planScopeType = planScope.getString("type");
                    if (!"A".equals(planScopeType)) {
                        List<Long> planScopeIdList = PlanScopeHelper.getPlanScopes(orgId, materialId);
                        if (planScopeIdList == null || planScopeIdList.isEmpty()
                                || !planScopeIdList.contains(planScope.getLong("id"))) {
                            getView().showTipNotification(String.format(ResManager.loadKDString(
                                            "需求组织：“%1$s”，物料：“%2$s”，未定义计划范围“%3$s”。", "PlanOrderEdit_45",
                                            "mpscmm-msplan-formplugin", new Object[0]), orgName,
                                    materialName, planScope.getString("name")));
                            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                            // 刷新表单头的物料名称、物料模型字段
                            getView().updateView("materialname");
                            getView().updateView("materialmodule");
                            return false;
                        }
                    }
                }
            } else {
                // Different organizations under any other rule: a collaborative part is rejected,
                // and the plan scope must be defined for the supply organization and the material.
                if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "供应组织：“%1$s”，物料：“%2$s”，不存在物料属性为自制件、外购件或外协件的物料计划信息。",
                                    "PlanOrderEdit_40", "mpscmm-msplan-formplugin", new Object[0]), supplyOrgName,
                            materialName));
                    ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                    // 刷新表单头的物料名称、物料模型字段
                    getView().updateView("materialname");
                    getView().updateView("materialmodule");

                    return false;
                }

                // 校验计划范围是否包含该供应组织、物料
                DynamicObject planScope = (DynamicObject) getModel().getValue("planscope");
                if (planScope != null) {
                    // 范围类型为"A 所有组织"时不校验
                    String planScopeType = planScope.getString("type");
                    if (!"A".equals(planScopeType)) {
                        List<Long> planScopeIdList = PlanScopeHelper.getPlanScopes(supplyOrgId, materialId);
                        if (planScopeIdList == null || planScopeIdList.isEmpty()
                                || !planScopeIdList.contains(planScope.getLong("id"))) {
                            getView().showTipNotification(String.format(ResManager.loadKDString(
                                            "供应组织：“%1$s”，物料：“%2$s”，未定义计划范围%3$s。", "PlanOrderEdit_43",
                                            "mpscmm-msplan-formplugin", new Object[0]), supplyOrgName,
                                    materialName, planScope.getString("name")));
                            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                            // 刷新表单头的物料名称、物料模型字段
                            getView().updateView("materialname");
                            getView().updateView("materialmodule");
                            return false;
                        }
                    }
                }
            }
        }

        return true;

    }

    /**
     * 按组织、物料取物料生产信息，带出入库组织、入库仓库、仓位。
     * - 物料生产信息未维护入库组织时，入库组织取默认值
     * - 无物料生产信息时，入库组织为传入的组织，仓库、仓位为空
     *
     * @param orgId
     * @param materialId
     */
    private void setInWarInfo(long orgId, long materialId) {
        // Reads the inbound organization, warehouse and location from the material's production
        // info in the given organization (status C, enabled). A zero organization falls back to
        // getDefaultInWareOrg, which must not return null. Without production info, the given
        // organization is used and the warehouse and location are cleared.
        QFilter[] materialMftFilter = new QFilter[] {
                new QFilter("createorg", "=", orgId),
                new QFilter("masterid", "=", materialId),
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")
        };

        String selectFields = "inwarorg, inwarehouse, inwarelocation";
        DynamicObject materialMftInfo =
                QueryServiceHelper.queryOne("bd_materialmftinfo", selectFields, materialMftFilter);

        if (materialMftInfo != null) {
            // 已维护物料生产信息的情况，取物料生产信息中的入库信息
            long inWareOrgId = materialMftInfo.getLong("inwarorg");
            if (inWareOrgId == 0) {
                log.info("物料[{}]，组织[{}]，对应的物料生产信息未维护入库组织，入库组织取默认值。", materialId, orgId);
                DynamicObject defaultInWareOrg = getDefaultInWareOrg();
                inWareOrgId = defaultInWareOrg.getLong("id");
            }
            // Order matters: these writes raise change events, and the inbound organization clears
            // the warehouse while the warehouse clears the location. Each field is therefore
            // written after the one it depends on.
            this.getModel().setValue("inwarorg", inWareOrgId);
            this.getModel().setValue("inwarehouse", materialMftInfo.getLong("inwarehouse"));
            this.getModel().setValue("inwarelocation", materialMftInfo.getLong("inwarelocation"));

        } else {
            // 无物料生产信息时，入库组织取传入的组织，仓库、仓位为空
            this.getModel().setValue("inwarorg", orgId);
            this.getModel().setValue("inwarehouse", null);
            this.getModel().setValue("inwarelocation", null);
        }
    }

    // 根据计划范围、物料设置入库组织、仓库、仓位
    private void setInWareInfo() {
        // Needs both a plan scope and a material; otherwise the three inbound fields are cleared.
        // Values are written in init mode, so the clearing cascade of the inbound organization and
        // warehouse handlers does not fire, and the controls are refreshed afterwards.
        DynamicObject planScope = (DynamicObject) this.getModel().getValue("planscope");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if (planScope != null && material != null) {
            // 已选择范围、物料
            DynamicObject bizOrg = planScope.getDynamicObject("createorg");
            String type = planScope.getString("type");
            Long planScopeId = planScope.getLong("id");
            Long bizOrgId = bizOrg.getLong("id");
            Long materialId = material.getLong("id");

            this.getModel().beginInit();
            // Scope type "A": values come from the material's production info in the scope's
            // creating organization, with a default inbound organization when none is kept there.
            // Without production info, the creating organization is used and the warehouse and
            // location are cleared.
            if ("A".equals(type)) {
                // 范围类型为"A 所有组织"：组织、仓库、仓位从物料生产信息带出，无则取默认值
                DynamicObject materialMftInfo = PlanOrderHelper.getMaterialMftInfo(materialId, bizOrgId, "bd_materialmftinfo",
                        this.getMaterialMftSelectFields(), getPageCache());
                if (materialMftInfo != null) {
                    DynamicObject inWareOrg = materialMftInfo.getDynamicObject("inwarorg");
                    if (inWareOrg == null) {
                        log.info("物料[{}]，组织[{}]，对应的物料生产信息未维护入库组织，入库组织取默认值。", materialId, bizOrgId);
                        inWareOrg = getDefaultInWareOrg();
                    }
                    this.getModel().setValue("inwarorg", inWareOrg);
                    this.getModel().setValue("inwarehouse", materialMftInfo.getDynamicObject("inwarehouse"));
                    this.getModel().setValue("inwarelocation", materialMftInfo.getDynamicObject("inwarelocation"));
                } else {
                    this.getModel().setValue("inwarorg", bizOrg);
                    this.getModel().setValue("inwarehouse", null);
                    this.getModel().setValue("inwarelocation", null);
                }
                this.getModel().endInit();
                this.getView().updateView("inwarorg");
                this.getView().updateView("inwarehouse");
                this.getView().updateView("inwarelocation");
            } else if ("B".equals(type)) {
                // 范围类型为"B 自定义组织"
                // 范围+供应+物料 有明细时取明细的仓库
                Map<String, Long> inWareInfo = PlanScopeHelper.getInwareInfo(planScopeId, bizOrgId, materialId);
                // 无明细或明细无仓库时，按范围+供应组织取入库信息
                if (inWareInfo == null || inWareInfo.get("inwarehouse") == 0) {
                    // Scope type "B": the scope's detail for this organization and material is
                    // used when it names a warehouse; otherwise the scope's settings for the
                    // organization apply. Zero ids become empty fields, and no result at all
                    // clears all three.
                    inWareInfo = PlanScopeHelper.getInwareInfoByPlanscope(planScopeId, bizOrgId, true);
                }

                // 仍取不到时，库存信息都不带出，为空
                if (inWareInfo == null) {
                    this.getModel().setValue("inwarorg", null);
                    this.getModel().setValue("inwarehouse", null);
                    this.getModel().setValue("inwarelocation", null);
                } else {
                    Long inWareOrgId = inWareInfo.get("inwarorg");
                    Long inWareHouseId = inWareInfo.get("inwarehouse");
                    Long inWareLocationId = inWareInfo.get("inwarelocation");
                    this.getModel().setValue("inwarorg", inWareOrgId == 0 ? null : inWareOrgId);
                    this.getModel().setValue("inwarehouse", inWareHouseId == 0 ? null : inWareHouseId);
                    this.getModel().setValue("inwarelocation", inWareLocationId == 0 ? null : inWareLocationId);
                }
                this.getModel().endInit();
                this.getView().updateView("inwarorg");
                this.getView().updateView("inwarehouse");
                this.getView().updateView("inwarelocation");

            }

            return;
        }

        this.getModel().beginInit();
        // 范围、物料为空，库存信息为空
        this.getModel().setValue("inwarorg", null);
        this.getModel().setValue("inwarehouse", null);
        this.getModel().setValue("inwarelocation", null);
        this.getModel().endInit();
        this.getView().updateView("inwarorg");
        this.getView().updateView("inwarehouse");
        this.getView().updateView("inwarelocation");

    }

    // 获取默认入库组织：供应规则为跨组织调拨时取需求组织，否则取供应组织
    private DynamicObject getDefaultInWareOrg() {
        // ACROSS_ORG_STORE orders are stored into the demand organization; under any other rule,
        // or none, they go into the supply organization. Either organization may be null.
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        String supplyRule = (String) this.getModel().getValue("supplyrule");
        if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {
            return org;
        }

        return supplyOrg;
    }

    // 物料生产信息查询字段
    private String getMaterialMftSelectFields() {
        // Fields read from material production info. The inbound data serves setInWareInfo;
        // invinfosrc and the supply organization, warehouse and location serve the row supply
        // defaults; the stock allocation and key part flags are copied to rows.
        StringBuilder selectFields = new StringBuilder(
                "id," + "createorg," + "masterid," + "inwarorg," + "inwarehouse," + "inwarelocation,"
                        + "supplyorgunitid," + "warehouse," + "location," + "isstockallot," + "invinfosrc," + "iskeypart");
        return selectFields.toString();
    }




    /**
     * 父项物料物料清单变化后联动修改子项、附件
     *
     * @param oldObject
     * @param newObject
     * @param propertyValueCDDE
     */
    private void bomChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
        /*
         * BOM清空逻辑
         */
        if (! (newObject instanceof DynamicObject)) {
            // An empty BOM normally removes the ECN version and every BOM-generated row and
            // co-product. When getBomIsConfig has flagged that no configured BOM was found, the
            // BOM unfold service is asked to find and unfold one instead. The flag is then
            // removed, so it acts only once.
            String needFinConfigBom = getPageCache().get("cacheNeedFindConfigBom");
            if ("true".equals(needFinConfigBom)) {
                findConfigBomAndUnfold();
                getPageCache().remove("cacheNeedFindConfigBom");
            }
            else {
                Boolean isExist = this.isExistProperties("ecnversion");
                if (isExist) {
                    setControlEnable(Boolean.FALSE, "ecnversion", -1);
                    getModel().setValue("ecnversion", null);
                }
                deleteBOMEntryData(null);
                deleteCopEntryData();
            }
        }
        else {
            /*
             * 取值
             */
            DynamicObject bom = (DynamicObject) newObject;
            // A set BOM is reloaded with the fields the row builder needs, and its ECN becomes the
            // ECN version. Rows are required from the start date, else the nearest work day from
            // today, else now. Without a header material nothing is rebuilt. The helper returns
            // the child rows and fills quantity maps keyed by BOM entry id; createNewEntry then
            // replaces the BOM rows, and co-products valid on the unfold date are rebuilt.
            bom = BusinessDataServiceHelper.loadSingle(bom.getLong("id"), "pdm_mftbom", PlanOrderHelper.selectBOMPropertites());

            /*
             * ECN 是否存在
             */
            Boolean isExist = this.isExistProperties("ecnversion");
            if (isExist) {
                setControlEnable(Boolean.TRUE, "ecnversion", -1);
                getModel().setValue("ecnversion", bom.get("ecn"));
            }

            /*
             * 数量
             */
            BigDecimal orderQty = (BigDecimal) getModel().getValue("orderqty");

            /*
             * 展BOM日期
             */
            Date date2 = (Date) getModel().getValue("unfoldbomdate");

            /*
             * 开始日期
             */
            Date startDate = DynamicObjDataUtil.getDataModelDateData(getModel(), "startdate");
            /*
             * 生产组织
             */
            DynamicObject dept = (DynamicObject) getModel().getValue("proorpurorg");
            if (startDate == null) {
                startDate = getRecentWorkDate(new Date());
            }
            if (startDate == null) {
                startDate = new Date();
            }

            Map<String, Date> requireDateMap = new HashMap<>();
            requireDateMap.put(bom.getPkValue().toString(), startDate);
            DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "material");
            if (material == null) {
                return;
            }
            DynamicObject palnorder = getModel().getDataEntity();
            Map<Long, BigDecimal> standQtyMap = new HashMap<>(16);
            Map<Long, BigDecimal> requireQtyMap = new HashMap<>(16);
            List<DynamicObject> bomEntrys = PlanOrderHelper.getBomChildEntryInfo(bom, palnorder, orderQty, date2, dept == null ? 0 : dept.getLong("id"), requireDateMap,standQtyMap,requireQtyMap);
            createNewEntry(bom, bomEntrys, orderQty, requireDateMap, standQtyMap,requireQtyMap);
            /*
             * 描述：创建附加
             */
            DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
            createCopEntry(copentrys, orderQty, date2);
        }
        loadCopEntry();
    }

    /**
     * 通过展BOM服务寻找BOM并展开
     */
    private void findConfigBomAndUnfold() {
        // Asks the BOM unfold service for a BOM and its child rows for this order and supply
        // organization, which must be set; with no BOM id, the entries stay as they are. The found
        // BOM is written in init mode so bomChange does not run again. Entries and co-products are
        // then built as in bomChange.
        DynamicObject planOrder = getModel().getDataEntity();
        DynamicObject supplyOrg = (DynamicObject) getModel().getValue("proorpurorg");
        long supplyOrgId = supplyOrg.getLong("id");
        Date startDate = (Date) getModel().getValue("startdate");
        if (startDate == null) {
            startDate = getRecentWorkDate(new Date());
        }
        if (startDate == null) {
            startDate = new Date();
        }
        Map<String, Date> requireDateMap = new HashMap<>();
        Map<Long, BigDecimal> standQtyMap = new HashMap<>(16);
        Map<Long, BigDecimal> requireQtyMap = new HashMap<>(16);
        Tuple<Long, List<DynamicObject>> bomAndChildEntryInfo = PlanOrderHelper.getBomAndChildEntryInfo(planOrder, supplyOrgId, requireDateMap, startDate,standQtyMap,requireQtyMap);
        Long bomId = bomAndChildEntryInfo.item1;
        if (bomId == null || bomId == 0L) {
            log.info("通过展BOM服务未找到BOM");
            return;
        }

        DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, "pdm_mftbom");
        getModel().beginInit();
        getModel().setValue("bom", bom);
        getModel().endInit();
        getView().updateView("bom");
        getView().updateView("bomversion");

        /*
         * ECN 是否存在
         */
        Boolean isExist = this.isExistProperties("ecnversion");
        if (isExist) {
            setControlEnable(Boolean.TRUE, "ecnversion", -1);
            getModel().setValue("ecnversion", bom.get("ecn"));
        }

        /*
         * 数量
         */
        BigDecimal orderQty = (BigDecimal) getModel().getValue("orderqty");

        /*
         * 展BOM日期
         */
        Date date2 = (Date) getModel().getValue("unfoldbomdate");
        createNewEntry(bom, bomAndChildEntryInfo.item2, orderQty, requireDateMap, standQtyMap,requireQtyMap);
        /*
         * 描述：创建附加
         */
        DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
        createCopEntry(copentrys, orderQty, date2);
    }

    /**
     * 创建附录子项
     *
     * @param bomCopentrys
     * @param orderQty 订单数量
     * @param date 展BOM日期
     */
    private void createCopEntry(DynamicObjectCollection bomCopentrys, BigDecimal orderQty, Date date) {
        // Co-product rows are always deleted first, so an empty co-product list on the BOM leaves
        // none. Rows are collected into one value setter and created in a single batch in init
        // mode, and then the grid is refreshed.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        /*
         * 无论集合是否为空先删除原数据
         */
        deleteCopEntryData();
        model.beginInit();
        TableValueSetter vs = getCopEntryTv();
        int seq = 1;
        for (DynamicObject bomCopentry : bomCopentrys) {
            /*
             * 设置信息
             */
            setCopEntryVs(vs, bomCopentry, seq, orderQty, date);
        }
        model.batchCreateNewEntryRow("copentry", vs);
        model.endInit();
        getView().updateView("copentry");
    }

    /**
     * 设置子项值
     *
     * @param vs
     * @param bomCopentry
     * @param seq
     * @param orderQty
     * @param date
     */
    private void setCopEntryVs(TableValueSetter vs, DynamicObject bomCopentry, int seq, BigDecimal orderQty, Date date) {
        /*
         * 描述：取数
         */
        String copentrytype = bomCopentry.getString("copentrytype");
        // Adds one co-product row, or nothing when the BOM row lacks a validity date or the date
        // falls outside validdate ≤ date ≤ invaliddate. The total quantity is per-unit quantity
        // times order quantity. The material is stored by its masterid, and empty references
        // become 0.
        DynamicObject copentrymaterial = bomCopentry.getDynamicObject("copentrymaterial");
        DynamicObject copentryversion = bomCopentry.getDynamicObject("copentryversion");
        DynamicObject copentryunit = bomCopentry.getDynamicObject("copentryunit");
        BigDecimal copentryqty = bomCopentry.getBigDecimal("copentryqty");
        BigDecimal copentryallqty = copentryqty.multiply(orderQty);
        DynamicObject copentryoperation = bomCopentry.getDynamicObject("copentryoperation");
        Date copentryvaliddate = bomCopentry.getDate("copentryvaliddate");
        Date copentryinvaliddate = bomCopentry.getDate("copentryinvaliddate");
        if (copentryvaliddate == null || copentryinvaliddate == null) {
            return;
        }
        if (copentryvaliddate.compareTo(date) > 0 || copentryinvaliddate.compareTo(date) < 0) {
            return;
        }
        DynamicObject copentryauxproperty = bomCopentry.getDynamicObject("copentryauxproperty");
        Boolean isExist = this.isExistProperties("copentryremark");
        DynamicObject material = copentrymaterial.getDynamicObject("masterid");
        Object[] params;
        params = new Object[] { seq, copentrytype, material.getPkValue(), copentryversion == null ? 0 : copentryversion.getPkValue(), copentryunit == null ? 0 : copentryunit.getPkValue(), copentryqty, copentryallqty, copentryoperation == null ? 0 : copentryoperation.getPkValue(), copentryvaliddate, copentryinvaliddate, copentryauxproperty == null ? 0 : copentryauxproperty.getPkValue() };
        // Values must follow getCopEntryTv's field order. The remark column exists only when the
        // form has that field, so it is appended last in both places.
        if (isExist) {
            String copentryremark = bomCopentry.getLocaleString("copentryremark").getLocaleValue();
            List<Object> paramsList = new ArrayList<>(Arrays.asList(params));
            paramsList.add(copentryremark);
            params = paramsList.toArray(new Object[] {});
        }
        vs.addRow(params);
    }

    /**
     * 获取附录明细行描述对象
     *
     * @return
     */
    private TableValueSetter getCopEntryTv() {
        // Column order of the co-product batch; setCopEntryVs supplies its values in exactly this
        // order.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("copentrytype");
        vs.addField("copentrymaterial");
        vs.addField("copentryversion");
        vs.addField("copentryunit");
        vs.addField("copentryqty");
        vs.addField("copentryallqty");
        vs.addField("copentryoperation");
        vs.addField("copentryvaliddate");
        vs.addField("copentryinvaliddate");
        vs.addField("copentryauxproperty");
        Boolean isExist = this.isExistProperties("copentryremark");
        if (isExist) {
            vs.addField("copentryremark");
        }
        return vs;
    }

    /**
     * 删除附录明细行的数据
     */
    private void deleteCopEntryData() {
        // Deletes every co-product row.
        getModel().deleteEntryData("copentry");
    }

    /**
     * 获取tv
     *
     * @return
     */
    private TableValueSetter getTv() {
        // Column order of the component batch: 38 fields, matched by position to the 38 values
        // that setVs adds for each row. Adding a field here means adding its value at the same
        // position in setVs.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("entrymode");
        vs.addField("entrytype");
        vs.addField("entrymaterial");
        vs.addField("entryversion");
        vs.addField("entryunit");
        vs.addField("entryqtytype");
        vs.addField("entryqtynumerator");
        vs.addField("entryqtydenominator");
        vs.addField("entrystandqty");
        vs.addField("entryrequireqty");
        vs.addField("entryrequiredate");
        vs.addField("entryfixscrap");
        vs.addField("entryscraprate");
        vs.addField("entrylossqty");
        vs.addField("entrysupplytype");
        vs.addField("entrysupplyorg");
        vs.addField("entrybomid");
        vs.addField("entrybomentryid");
        vs.addField("entrymaterialplanid");
        vs.addField("entryreplaceplan");
        vs.addField("entryisreplace");
        vs.addField("entryreplacestra");
        vs.addField("entryreplacemethod");
        vs.addField("entryreplacematerial");
        vs.addField("entryreplacepriority");
        vs.addField("wastagerateformula");
        vs.addField("entryleadtime");
        vs.addField("entryconfiguredcode");
        vs.addField("entryauxproperty");
        vs.addField("entrysupplyorgunitid");
        vs.addField("entrywarehouse");
        vs.addField("entrylocation");
        vs.addField("entryisstockallot");
        vs.addField("entryisjumplevel");
        vs.addField("entryparentmaterial");
        vs.addField("entryuseratio");
        vs.addField("iskeypart");
        return vs;
    }

    private String getIskeypartSource(Long orgId) {

        // Reads the key-part source parameter, defaulting to "A" when the parameter has no value.
        // The result is cached under one page key whatever orgId is, so later calls on the same
        // page return the first value loaded.
        String iskeypartsourceStr = getPageCache().get("iskeypartsource");
        if (iskeypartsourceStr == null) {
            String iskeypartsource = "A";
            AppParam appParam = new AppParam("0MBBBZ1L5IAW", orgId);
            Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            if (mrpParam.get("iskeypartsource") != null) {
                iskeypartsource = mrpParam.get("iskeypartsource").toString();
            }
            getPageCache().put("iskeypartsource", iskeypartsource);
            return iskeypartsource;
        }
        else {
            return iskeypartsourceStr;
        }
    }

    private void setVs(TableValueSetter vs, DynamicObject bom, DynamicObject bomEntry, int seq, BigDecimal orderQty, Map<String, Date> requireDateMap, Map<Object, DynamicObject> materialEntry, Map<Object, DynamicObject> materialmftMap, Map<Object, DynamicObject> entryMaterialPlans, Map<Object, DynamicObject> entryMaterialMfts, Map<String, Long> supplyInfoMap, Map<Object, DynamicObject> materialMap, Map<Long, BigDecimal> standQtyMap,Map<Long, BigDecimal> requireQtyMap,Map<Long, Map<String, BigDecimal> > replaceplanReplacepriorityUseratio) {
        /*
         * 物料：master表的FID
         */
        Long materialId = ((Long) bomEntry.getLong("entry.entrymaterialid"));
        if (materialId == null || materialId == 0) {
            return;
        }

        DynamicObject masterid = materialMap.get(materialId);
        DynamicObject entryMaterialPlan = entryMaterialPlans.get(materialId);
        DynamicObject entryMaterialMft = entryMaterialMfts.get(materialId);

        /*
         * 配置号
         */
        Long entryConfiguredcodeId = bomEntry.getLong("entry.entryconfiguredcode");
        Long entryAuxpropertyId = bomEntry.getLong("entry.entryauxproperty");
        Long entryId = bomEntry.getLong("entry.id");
        /*
         * 描述：损耗计算公式
         */
        String wastagerateformula = "";
        if (entryMaterialPlan != null) {
            wastagerateformula = entryMaterialPlan.getString("wastagerateformula");
        }
        // An empty wastage formula defaults to "B" before it is stored on the row.
        if (StringUtils.isBlank(wastagerateformula)) {
            wastagerateformula = "B";
        }
        Integer leadtime = bomEntry.getInt("entry.entryleadtime");
        Long entryunitId = bomEntry.getLong("entry.entryunit");
        Long entryversionId = bomEntry.getLong("entry.entryversion");
        String entryqtytype = bomEntry.getString("entry.entryqtytype");
        BigDecimal entryqtynumerator = bomEntry.getBigDecimal("entry.entryqtynumerator");
        BigDecimal entryqtydenominator = bomEntry.getBigDecimal("entry.entryqtydenominator");
        /*
         * 描述：默认2位小数
         */
        int precision = 2;
        // Precision defaults to 2 decimals.
        if (bomEntry.get("entry.entryunit.precision") != null) {
            precision = bomEntry.getInt("entry.entryunit.precision");
        }

        /*
         * 描述：小数点处理方式默认四舍五入
         */
        int roundMode = BigDecimal.ROUND_HALF_UP;
        // A precisionaccount of "2" picks ROUND_DOWN and "3" picks ROUND_UP; anything else keeps
        // ROUND_HALF_UP.
        if (bomEntry.get("entry.entryunit.precisionaccount") != null) {

            String precisionAccount = bomEntry.getString("entry.entryunit.precisionaccount");
            if ("2".equals(precisionAccount)) {
                roundMode = BigDecimal.ROUND_DOWN;
            }
            else if ("3".equals(precisionAccount)) {
                roundMode = BigDecimal.ROUND_UP;
            }
        }
        /*
         * 描述：损耗比例
         */
        BigDecimal entryscraprate = bomEntry.getBigDecimal("entry.entryscraprate");
        /*
         * 描述：损耗量
         */
        BigDecimal entryfixscrap = bomEntry.getBigDecimal("entry.entryfixscrap");
        //计划数量
        BigDecimal entrystandqty = standQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
        //替代方案
        Long entryreplaceplanId = bomEntry.getLong("entry.entryreplaceplan");
        /*
         * 描述：替换策略
         */
        String entryreplacestra = "";
        /*
         * 描述：替换方式
         */
        String entryreplacemethod = "";
        /*
         *变更的订单详先找+原订单量+变化后量
         */
        DynamicObject oldEntry = null;
        if (materialId != null && materialId != 0) {
            //已有行
            oldEntry = materialEntry.get(materialId);
        }
        //计划数量
        BigDecimal qty = BigDecimal.ZERO;
        // A row with a replacement plan keeps the plan's method and strategy. If the order already
        // had a row for this material and both old and new order quantities are cached, that row's
        // standard quantity is scaled by new/old, rounded half up at the unit precision: 8 × 12 /
        // 10 = 9.60.
        if (entryreplaceplanId != null && entryreplaceplanId != 0) {
            entryreplacemethod = bomEntry.getString("entry.entryreplaceplan.replacemethod");
            entryreplacestra = bomEntry.getString("entry.entryreplaceplan.replacestra");
            if (oldEntry != null) {
                String newOrderQtyStr = getPageCache().get("neworderqty");
                String oldOrderQtyStr = getPageCache().get("oldorderqty");
                if (StringUtils.isNotBlank(newOrderQtyStr) && StringUtils.isNotBlank(oldOrderQtyStr)) {
                    BigDecimal newOrderQty = new BigDecimal(newOrderQtyStr);
                    BigDecimal oldOrderQty = new BigDecimal(oldOrderQtyStr);
                    BigDecimal oldentrystandqty = oldEntry.getBigDecimal("entrystandqty");
                    entrystandqty = oldentrystandqty.multiply(newOrderQty).divide(oldOrderQty, precision, BigDecimal.ROUND_HALF_UP);
                }
            }
        }
        /*
         * 需求数量
         */
        BigDecimal entryrequireqty = requireQtyMap.get(entryId);
        /*
         * 描述：需求日期
         */
        Date date = requireDateMap.get(entryId.toString());
        // The required date comes from the map keyed by BOM entry id text, or is now when the map
        // has none.
        if (date == null) {
            date = new Date();
        }

        /*
         * 描述：供应方式
         */
        String entrysupplytype = bomEntry.getString("entry.entrysupplytype");
        /*
         * 描述：供应组织
         */
        DynamicObject mtfOrg = (DynamicObject) getModel().getValue("proorpurorg");
        Long entrysupplyorgId = mtfOrg.getLong("id");
        String entryisreplace = bomEntry.getString("entry.entryisreplace");
        // A replacement material (entryisreplace "true") starts with zero required and zero
        // standard quantity. Loss is then required minus standard.
        if ("true".equals(entryisreplace)) {
            entryrequireqty = BigDecimal.ZERO;
            entrystandqty = BigDecimal.ZERO;
        }
        // 损耗量=需求数量 - 标准需求数量
        BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);
        /*
         * 描述：是否库存调拨
         */
        boolean entryisstockallot = false;
        if (entryMaterialMft != null) {
            entryisstockallot = entryMaterialMft.getBoolean("isstockallot");
        }
        // Key-part source "A" copies the flag from production info, and "B" copies it from the BOM
        // entry. In any other case, including "A" without production info, the flag stays null.
        String iskeypartSource = getIskeypartSource(entrysupplyorgId);
        Boolean entryIskeypart = null;
        if ("A".equals(iskeypartSource) && entryMaterialMft != null) {
            // 取物料制造信息上的关键物料属性
            entryIskeypart = entryMaterialMft.getBoolean("iskeypart");
        }
        else if ("B".equals(iskeypartSource) && bomEntry != null) {
            // 取BOM单据中选择的关键物料属性
            entryIskeypart = bomEntry.getBoolean("entry.entryiskey");
        }
        /*
         * 供货组织
         */
        boolean enablePlanScope = isEnablePlanScope();
        // With plan scope enabled, supply organization, warehouse and location come from the batch
        // map that PlanScopeHelper built for this row, under that helper's keys. Otherwise the
        // default supplying organization is used, with warehouse and location 0.
        Long entrysupplyorgunitid = enablePlanScope ? supplyInfoMap.get("entrysupplyorg") : Long.valueOf(getDefaultEntrySupplyOrgUnitId(entryMaterialPlan));
        Long entrywarehouseId = enablePlanScope ? supplyInfoMap.get("entrywarehouse") : Long.valueOf(0L);
        Long entrylocationId = enablePlanScope ? supplyInfoMap.get("entrylocation") : Long.valueOf(0L);
        int reppriority = bomEntry.getInt("entry.reppriority");
        String entryisreplaceplanmm = bomEntry.getString("entry.entryisreplaceplanmm");
        // BOM-generated rows are written with entry mode "B" and entry type "A". Mode "B" locks
        // their material fields and marks them for deletion on the next rebuild.
        String entryMode = "B";
        String entrytype = "A";
        //使用比例
        BigDecimal entryUseratio = BigDecimal.valueOf(100.0);
        if (entryreplaceplanId != null && entryreplaceplanId != 0) {
            if (qty != null && BigDecimal.ZERO.compareTo(qty) != 0) {
                entryUseratio = entryrequireqty.multiply(BigDecimal.valueOf(100)).divide(qty, 4, BigDecimal.ROUND_HALF_UP);
            }
            else {
                entryUseratio = BigDecimal.ZERO;
            }
        }
        else {
            entryUseratio = BigDecimal.valueOf(100.0);
        }
        // The use ratio stored on the row is decided here. A row with a replacement plan takes the
        // ratio precomputed for its plan and priority, or 0 when it is missing; any other row uses
        // 100.
        if (entryreplaceplanId != null && entryreplaceplanId > 0) {
            Map<String, BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.get(entryreplaceplanId);
            String replacepriority = bomEntry.getString("entry.reppriority");
            if (replacepriorityUseratio == null) {
                entryUseratio = BigDecimal.ZERO;
            }
            else {
                entryUseratio = replacepriorityUseratio.getOrDefault(replacepriority, BigDecimal.ZERO);
            }
        }
        else {
            entryUseratio = BigDecimal.valueOf(100.0);
        }
        boolean entryisjumplevel = bomEntry.getBoolean("entry.entryisjumplevel");
        Long entryparentmaterialId = (Long) bomEntry.getLong("materialid");
        // Values follow getTv's column order. The material is stored by the bd_material object's
        // key, and the parent material comes from the BOM's materialid.
        vs.addRow(new Object[] { seq, entryMode, entrytype, masterid.getPkValue(), entryversionId, entryunitId,
                entryqtytype, entryqtynumerator, entryqtydenominator, entrystandqty, entryrequireqty, date,
                entryfixscrap, entryscraprate, entrylossqty, entrysupplytype, entrysupplyorgId, bom == null ? 0 : bom.getPkValue(), entryId, entryMaterialPlan == null ? 0 : entryMaterialPlan.getPkValue(), entryreplaceplanId, entryisreplace, entryreplacestra, entryreplacemethod, entryisreplaceplanmm, reppriority, wastagerateformula, leadtime, entryConfiguredcodeId, entryAuxpropertyId, entrysupplyorgunitid, entrywarehouseId, entrylocationId, entryisstockallot, entryisjumplevel, entryparentmaterialId, entryUseratio, entryIskeypart });
    }



	/**
	 * 功能:获取分录默认供应信息
	 * 
	 * 按物料生产信息的库存信息来源（A:BOM分录，B:物料生产信息，C:生产版本，D:生产版本后取物料生产信息）取供应组织、仓库和库位，
	 * 并优先使用计划范围的优先供应策略
	 * 
	 * @param entryMaterialPlan
	 * @param material
	 * @param entrymaterial
	 * @param bomEntry
	 * @param entryMaterialMft
	 * @param mtfOrg
	 * @return
	 */
	private Map<String, Long> getDefSupplerInfo(DynamicObject entryMaterialPlan, DynamicObject material, DynamicObject entrymaterial, DynamicObject bomEntry,
			DynamicObject entryMaterialMft, DynamicObject mtfOrg) {
		// Resolves supply organization, warehouse and location for a row, all starting at 0. The
		// source is the production info's invinfosrc, defaulting to "A" without production info.
		// "A" reads the BOM entry row, so a hand-added row with no BOM entry stays at 0. "B" reads
		// production info, "C" reads the model's production version, and "D" goes through
		// dealManuversionForD.
		Long entrysupplyorgunitid = 0L;
		Long entrywarehouseId = 0L;
		Long entrylocationId = 0L;
		Long materialId = material.getLong("id");

		Map<String, Long> supplyInfoMap = new HashMap<>(3);
		// 设置为一个默认值
		supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
		supplyInfoMap.put("entrywarehouse", entrywarehouseId);
		supplyInfoMap.put("entrylocation", entrylocationId);

		// 如果物料生产信息为空，默认按BOM分录取值
		String invinfosrc = (entryMaterialMft == null) ? ("A") : entryMaterialMft.getString("invinfosrc");
		Long entrysupplyorgId = mtfOrg == null ? 0L : mtfOrg.getLong("id"); // 供应组织

		if ("A".equals(invinfosrc)) {
			// 直接依据分录信息
			if (bomEntry != null) {
				DynamicObject entrysupplyorgunit = bomEntry.getDynamicObject("entrysupplyorg");
				entrysupplyorgunitid = entrysupplyorgunit == null ? 0L : entrysupplyorgunit.getLong("id");

				DynamicObject entrywarehouse = bomEntry.getDynamicObject("entrywarehouse");
				entrywarehouseId = (entrywarehouse == null) ? 0L : entrywarehouse.getLong("id");

				DynamicObject entrylocation = bomEntry.getDynamicObject("entrylocation");
				entrylocationId = entrylocation == null ? 0L : entrylocation.getLong("id");

				supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
				supplyInfoMap.put("entrywarehouse", entrywarehouseId);
				supplyInfoMap.put("entrylocation", entrylocationId);
				// 默认优先供应 - 计划范围优先供应策略
				dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
			}

			supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
			supplyInfoMap.put("entrywarehouse", entrywarehouseId);
			supplyInfoMap.put("entrylocation", entrylocationId);

		} else if ("B".equals(invinfosrc)) {// 组装部件物料生产信息
			dealMftInfoSupplyInfo(supplyInfoMap, entryMaterialMft, entrysupplyorgId, materialId);
		} else if ("C".equals(invinfosrc)) {// 生产版本
			// 单据上是否存在生产版本字段
			Boolean isExistManuversion = isExistProperties("manuversion");
			if (isExistManuversion) {
				// Source "C" uses the supply organization, warehouse and location of the
				// production version in the model. A preferred supply from the plan scope for that
				// warehouse then replaces them when one is found.
				DynamicObject manuVersiontInfo = (DynamicObject) getModel().getValue("manuversion");
				if (manuVersiontInfo != null) {
					DynamicObject supplyorgunitid = manuVersiontInfo.getDynamicObject("supstockorgid");
					// 取生产版本上的供应组织
					entrysupplyorgunitid = supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id");

					DynamicObject warehouse = manuVersiontInfo.getDynamicObject("supwarehouseid");
					entrywarehouseId = warehouse == null ? 0L : warehouse.getLong("id");

					DynamicObject location = manuVersiontInfo.getDynamicObject("suplocationid");
					entrylocationId = location == null ? 0L : location.getLong("id");

					supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
					supplyInfoMap.put("entrywarehouse", entrywarehouseId);
					supplyInfoMap.put("entrylocation", entrylocationId);
					// 默认优先供应 - 计划范围优先供应策略
					dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
				}
			}
		} else if ("D".equals(invinfosrc)) {
			dealManuversionForD(supplyInfoMap, entryMaterialMft, entrysupplyorgId, materialId);
		}
		return supplyInfoMap;
	}

	private void dealManuversionForD(Map<String, Long> supplyInfoMap, DynamicObject entrymaterial, Long entrysupplyorgId, Long materialId) {
		// 单据上是否存在生产版本字段
		Boolean isExistManuversion = isExistProperties("manuversion");
		if (!isExistManuversion) {
			return;
		}

		Long entrywarehouseId = supplyInfoMap.get("entrywarehouse");
		DynamicObject manuVersiontInfo = (DynamicObject) getModel().getValue("manuversion");

		if (manuVersiontInfo == null) {
			dealMftInfoSupplyInfo(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId);
			return;
		}

		DynamicObject warehouse = manuVersiontInfo.getDynamicObject("supwarehouseid");
		entrywarehouseId = warehouse == null ? 0L : warehouse.getLong("id");

		log.info("记录生产版本仓库id:", entrywarehouseId);

		if (entrywarehouseId == 0L) {
			dealMftInfoSupplyInfo(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId);
		} else {
			supplyInfoMap.put("entrywarehouse", entrywarehouseId);

			boolean isdiscover = dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
			if (isdiscover) {// 发现了数据就跳出
				return;
			}
			// 没有发现优先供应就用物料生产信息
			dealMftInfoSupplyInfo(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId);
		}
	}

	private boolean dealMftInfoSupplyInfo(Map<String, Long> supplyInfoMap, DynamicObject entrymaterial, Long entrysupplyorgId, Long materialId) {
		// Writes the production info's supply organization, warehouse and location (0 when empty),
		// then lets a plan-scope preference override them. Returns true when a preference was
		// found or the warehouse is non-zero. Returns false, leaving the map untouched, when there
		// is no production info.
		if (entrymaterial == null) {
			return false;
		}

		DynamicObject supplyorgunitid = entrymaterial.getDynamicObject("supplyorgunitid");// 供应组织
		DynamicObject warehouse = entrymaterial.getDynamicObject("warehouse");// 仓库
		DynamicObject location = entrymaterial.getDynamicObject("location");// 库位

		supplyInfoMap.put("entrysupplyorgunitid", supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id"));
		supplyInfoMap.put("entrywarehouse", warehouse == null ? 0L : warehouse.getLong("id"));
		supplyInfoMap.put("entrylocation", location == null ? 0L : location.getLong("id"));

		// 默认优先供应 - 计划范围优先供应策略
		boolean issupplerinfo = dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
		if (issupplerinfo) {
			return true;
		}
		// 物料生产信息有仓库即可
		if (supplyInfoMap.get("entrywarehouse") != 0) {
			return true;
		}

		return false;
	}

	private boolean dealPlanScopeSupplerInfo(Map<String, Long> supplyInfoMap, Long entrysupplyorg, Long materialId) {
		// Asks the plan scope for a preferred supply, given the current warehouse, supply
		// organization and material. A non-empty answer replaces all three values and returns
		// true. The warehouse in the map must not be null.
		Long entrywarehouseId = supplyInfoMap.get("entrywarehouse");
		log.info("获取生产版本仓库id：", entrywarehouseId.toString());

		Map<String, Long> supplierInfo = PlanScopeHelper.getSupplierInfo(entrywarehouseId, entrysupplyorg, materialId);

		if (supplierInfo != null && !supplierInfo.isEmpty()) {
			supplyInfoMap.put("entrysupplyorgunitid", supplierInfo.get("entrysupplyorgunitid"));
			supplyInfoMap.put("entrywarehouse", supplierInfo.get("entrywarehouse"));
			supplyInfoMap.put("entrylocation", supplierInfo.get("entrylocation"));
			return true;
		}
		return false;
	}

	/**
	 * 根据物料清单创建分录
	 * 
	 * @param bom 物料清单
	 * @param bomEntrys 子件
	 * @param orderQty 订单数量
	 */
	private void createNewEntry(DynamicObject bom, List<DynamicObject> bomEntrys, BigDecimal orderQty, Map<String, Date> requireDateMap,
			Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap) {
		// Rebuilds the BOM-generated component rows. deleteBOMEntryData first records the existing
		// rows by material for proportional rescaling, then removes only mode-B rows, so rows
		// added by hand survive. Materials, production info and plans for all child materials are
		// then loaded in batches rather than row by row.
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// 原有分录物料
		Map<Object, DynamicObject> materialEntry = Maps.newHashMapWithExpectedSize(16);
		// 删除原有子件分录
		deleteBOMEntryData(materialEntry);

		model.beginInit();
		TableValueSetter vs = getTv();

		// 供应组织
		DynamicObject supplyOrg = (DynamicObject) getModel().getValue("proorpurorg");

		List<Long> materialMftInfoIds = new ArrayList<>(bomEntrys.size());
		List<Long> materialIds = new ArrayList<>(bomEntrys.size());

		Map<String, DynamicObject> bomEntryMaps = new LinkedHashMap<>(16);
		Map<String, DynamicObject> entrymaterialMap = new HashMap<>(16);
		Map<String, DynamicObject> entrymaterialInfoMap = new HashMap<>(16);
		Map<String, DynamicObject> interAssistTypeMap = new HashMap<>(16);

		DynamicObject manuVersiontInfo = null;
		if (isExistProperties("manuversion")) {
			manuVersiontInfo = (DynamicObject) getModel().getValue("manuversion");
		}

		for (DynamicObject bomEntry : bomEntrys) {
			Long materialId = bomEntry.getLong("entry.entrymaterialid");
			if (materialId == null || materialId == 0) {
				continue;
			}
			materialIds.add(materialId);

			Long materialInfoId = bomEntry.getLong("entry.entrymaterial");
			if (materialInfoId == null || materialInfoId == 0) {
				continue;
			}
			materialMftInfoIds.add(materialInfoId);
		}

		Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(new Long[0]), "bd_material");
		Map<Object, DynamicObject> materialmftMap = BusinessDataServiceHelper.loadFromCache(materialMftInfoIds.toArray(new Long[0]),
				"bd_materialmftinfo");

		Map<Object, DynamicObject> entryMaterialPlanMap = PlanOrderHelper.getMaterialInfos(materialIds, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
				"mpdm_materialplan", getMaterialPlanSelectFields(), false);

		Map<Object, DynamicObject> entryMaterialMft = PlanOrderHelper.getMaterialMftInfos(materialIds, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
				"bd_materialmftinfo", getMaterialMftSelectFields()); // 获取物料生产信息

		// One generated id per BOM row serves as the key that links that row across the maps given
		// to the batch supply lookup; skipped rows still use up an id.
		long[] genLongIds = DB.genLongIds("t_mrp_planorderentry", bomEntrys.size());
		// 1.填充满分录集合
		for (int i = 0; i < bomEntrys.size(); i++) {
			Long planorderentryId = genLongIds[i];
			DynamicObject bomEntry = bomEntrys.get(i);
			// 物料基础资料
			Long materialId = bomEntry.getLong("entry.entrymaterialid");
			if (materialId == null || materialId == 0) {
				continue;
			}
			DynamicObject entrymaterial = materialMap.get(materialId);
			if (entrymaterial == null) {
				continue;
			}
			DynamicObject materialmft = entryMaterialMft.get(materialId); // 生产信息
			DynamicObject entrymaterialPlan = entryMaterialPlanMap.get(materialId); // 计划视图

			entrymaterialInfoMap.put(planorderentryId.toString(), materialmft);
			bomEntryMaps.put(planorderentryId.toString(), bomEntry);
			entrymaterialMap.put(planorderentryId.toString(), entrymaterial);

			DynamicObject interAssistType = null;

			interAssistTypeMap.put(planorderentryId.toString(), interAssistType);

		}

		Map<String, Map<String, Long>> batchDefSupplierInfo = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(bomEntryMaps, entrymaterialMap,
				entrymaterialInfoMap, interAssistTypeMap, supplyOrg, manuVersiontInfo);
		int seq = 1;
		// 需求数量 根据替代计划需求取值 根据分录上计划数量
		// {replaceplan:{priority:qty}},总量为所在分组{replaceplan: qty}
		// 保存其连接的所有替代料的需求总量
		Map<Object, BigDecimal> replaceplanQty = new HashMap<>(16);
		// 保存其连接的所有替代料缺货优先级下的需求量
		Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityQty = new HashMap<>(16);
		// 分录需求缺口数量
		for (DynamicObject bomEntry : bomEntrys) {
			// Totals the required quantities per replacement plan, and per plan and priority,
			// before any row is written, because each row's use ratio depends on its whole group.
			getReplaceplanQty(bomEntry, materialEntry, replaceplanQty, requireQtyMap, replaceplanReplacepriorityQty);
		}
		// 替代料以替代计划所在缺货优先级为分组，根据需求量的大小，计算使用率
		Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityUseratio = new HashMap<>();
		for (Map.Entry<Long, Map<String, BigDecimal>> replaceplanReplacepriorityEnty : replaceplanReplacepriorityQty.entrySet()) {
			Long replaceplan = replaceplanReplacepriorityEnty.getKey();
			// 获取组总量
			BigDecimal qtysum = replaceplanQty.getOrDefault(replaceplan, BigDecimal.ZERO);
			Map<String, BigDecimal> replacepriorityQty = replaceplanReplacepriorityEnty.getValue();
			Map<String, BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.computeIfAbsent(replaceplan, k -> new HashMap<>(16));

			for (Map.Entry<String, BigDecimal> replacepriorityEntry : replacepriorityQty.entrySet()) {
				String replacepriority = replacepriorityEntry.getKey();
				BigDecimal qty = replacepriorityEntry.getValue();
				BigDecimal useratio = replacepriorityUseratio.get(replacepriority);
				// Use ratio = priority quantity × 100 / plan total, at 4 decimals, half up (mode
				// 4); a zero total gives 0. Example: priorities holding 30 and 10 under one plan
				// give 75.0000 and 25.0000.
				if (qty != null && BigDecimal.ZERO.compareTo(qtysum) != 0) {
					// 获取使用率
					useratio = qty.multiply(BigDecimal.valueOf(100L)).divide(qtysum, 4, 4);
				} else {
					useratio = BigDecimal.valueOf(0L);
				}
				replacepriorityUseratio.put(replacepriority, useratio);
			}
		}
		// 填充分录数据
		for (Map.Entry<String, DynamicObject> bomEntryEntry : bomEntryMaps.entrySet()) {
			String key = bomEntryEntry.getKey();
			DynamicObject bomEntry = bomEntryEntry.getValue();
			Map<String, Long> supplyInfoMap = batchDefSupplierInfo.get(key);

			setVs(vs, bom, bomEntry, seq, orderQty, requireDateMap, materialEntry, materialmftMap, entryMaterialPlanMap, entryMaterialMft, supplyInfoMap,
					materialMap, standQtyMap, requireQtyMap, replaceplanReplacepriorityUseratio);
		}

		// 清除订单数量缓存
		getPageCache().remove("neworderqty");
		// The cached order quantities have served setVs, so they are dropped and a later rebuild
		// does not rescale again.
		getPageCache().remove("oldorderqty");

		// All rows are created in one batch in init mode, and then the grid is refreshed.
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		getView().updateView("entryentity");

		// 按分录模式设置子件分录物料的可编辑性
		int size = getModel().getEntryRowCount("entryentity");

		// New rows start editable, so each row's entry mode is applied again, which locks the
		// mode-B rows.
		for (int i = 0; i < size; i++) {
			DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
			String entryMode = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entrymode");

			setOrderMaterialEnable(i, entryMode);
		}
	}

	private void getReplaceplanQty(DynamicObject bomEntry, Map<Object, DynamicObject> materialEntry, Map<Object, BigDecimal> replaceplanQty,
			Map<Long, BigDecimal> requireQtyMap, Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityQty) {

		// Adds one BOM row's required quantity to its replacement plan's totals. Rows without a
		// material, or with plan id 0, are skipped. A replacement material adds 0, and only rows
		// whose entryisreplaceplanmm is "true" take part. Totals are kept per plan and per plan
		// and replacement priority.
		Long materialId = bomEntry.getLong("entry.entrymaterialid");
		if (materialId == null || materialId == 0) {
			return;
		}
		Long entryId = bomEntry.getLong("entry.id");
		Long entryreplaceplanId = bomEntry.getLong("entry.entryreplaceplan");
		if (entryreplaceplanId.equals(0L)) {
			return;
		}
		BigDecimal entryrequireqty = requireQtyMap.get(entryId);
		// 如果是替代料，需求数量为0
		String entryisreplace = bomEntry.getString("entry.entryisreplace");
		if ("true".equals(entryisreplace)) {
			entryrequireqty = BigDecimal.ZERO;
		}
		// 是否参与替代计划，只有参与的才需要计算 替代料统计替代优先级的需求数
		String entryisreplaceplanmm = bomEntry.getString("entry.entryisreplaceplanmm");
		if (entryreplaceplanId > 0 && "true".equals(entryisreplaceplanmm)) {
			String reppriority = bomEntry.getString("entry.reppriority");
			Map<String, BigDecimal> replacepriorityQty = replaceplanReplacepriorityQty.computeIfAbsent(entryreplaceplanId, k -> new HashMap<>());

			// 获取替代计划组需求总量
			BigDecimal qty = replaceplanQty.getOrDefault(entryreplaceplanId, BigDecimal.ZERO);
			if (qty == null) {
				qty = BigDecimal.ZERO;
			}

			BigDecimal priorityQty = replacepriorityQty.get(reppriority);
			if (priorityQty == null) {
				priorityQty = BigDecimal.ZERO;
			}

			priorityQty = priorityQty.add(entryrequireqty);
			qty = qty.add(entryrequireqty);
			replaceplanQty.put(entryreplaceplanId, qty);
			replacepriorityQty.put(reppriority, priorityQty);

		}
	}

	/**
	 * 删除原有子件分录
	 * 
	 * @param materialEntry
	 */
	private void deleteBOMEntryData(Map<Object, DynamicObject> materialEntry) {
		// 删除掉原有信息
		int size = getModel().getEntryRowCount("entryentity");
		// Removes the mode-B rows, which were created from a BOM, and keeps rows added by hand.
		// When a map is passed, every current row is recorded by its material key for rescaling,
		// and the last row of a material wins. Indexes are collected first and deleted in one
		// call, so earlier deletions cannot shift them.
		List<Integer> indexs = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);

			String entrymode = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entrymode");

			if (StringUtils.equalsIgnoreCase(entrymode, "B")) {
				indexs.add(i);
			}
			if (materialEntry != null) {
				DynamicObject entrymaterial = entry.getDynamicObject("entrymaterial");
				if (entrymaterial != null) {
					materialEntry.put(entrymaterial.getPkValue(), entry);
				}
			}
		}

		int[] d = indexs.stream().mapToInt(Integer::intValue).toArray();

		getModel().deleteEntryRows("entryentity", d);

	}

	// 展开bom时间修改
	private void unfoldBomDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
		// 展BOM时间发生变化后要重新进行BOM展开
		DynamicObject bom = (DynamicObject) getModel().getValue("bom");

		// A new unfold date must lie within the current BOM version's window, effectdate ≤ date <
		// invaliddate; otherwise a tip shows and the old date is restored. An accepted date
		// rebuilds the co-products valid on it and updates the panel. The production version is
		// then refreshed, whether or not a BOM is set, since the date is one of its inputs.
		if (newObject != null && newObject instanceof Date) {
			Date date = (Date) newObject;
			if (bom != null) {
				DynamicObject version = bom.getDynamicObject("version");
				if (version != null) {
					version = BusinessDataServiceHelper.loadSingleFromCache("bd_bomversion", new QFilter[] { new QFilter("id", "=", version.getPkValue()) });
					// 默认版本有效期
					Date effectdate = version.getDate("effectdate");
					Date invaliddate = version.getDate("invaliddate");
					if (date.compareTo(effectdate) < 0 || date.compareTo(invaliddate) >= 0) {
						getView().showTipNotification(
								ResManager.loadKDString("展BOM时间不在有效期内。", "PlanOrderEdit_14", "mpscmm-msplan-formplugin", new Object[0]));
						ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE, "unfoldbomdate", oldObject);
						return;
					}
				}
				BigDecimal orderQty = (BigDecimal) getModel().getValue("orderqty");
				DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
				createCopEntry(copentrys, orderQty, date);

				// 重新加载bom成本分录
				loadCopEntry();
			}

			// 设置生产版本
			setManuVersion();
		} else {
			// 订单不是采购件，但有BOM时，展bom时间不允许为空
			String orderType = (String) getModel().getValue("ordertype");
			// An empty date is refused with a tip for a non-purchased order that has a BOM. In
			// this branch the co-product rows are deleted in every case, including after a
			// refusal.
			if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType) && StringUtils.isNotBlank(orderType) && bom != null) {
				getView().showTipNotification(ResManager.loadKDString("展BOM时间不能为空。", "PlanOrderEdit_13", "mpscmm-msplan-formplugin", new Object[0]));
				ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE, "unfoldbomdate", oldObject);
			}
			// 更新成本分录
			deleteCopEntryData();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Save and submit set the option variable islog on their operation.
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		if (op == null) {
			return;
		}
		String key = op.getOperateKey();
		if (StringUtils.equalsIgnoreCase(key, "save") || StringUtils.equalsIgnoreCase(key, "submit")) {
			op.getOption().setVariableValue("islog", "islog");
		}
	}




    /**
     * @Descripation 开始日期值改变
     */
    private void startDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
        //校验开始日期不能为空，为空时将完成日期和可用日期置为空
        if (!(newObject instanceof Date)) {
            // Without a start date there can be no end or available date, so both are cleared.
            getModel().setValue("enddate", null);
            getModel().setValue("availabledate", null);
            return;
        }
        //获取计划准备日期
        Date orderdate = (Date) getModel().getValue("orderdate");
        //开始日期
        Date date = (Date) newObject;
        // Derives the end date from the start date. Without a material or material plan, the end
        // date equals the start. Non-purchased parts move the start to the nearest work day; null
        // means it is outside the calendar, so the end and available dates are cleared. The start
        // must not precede the order date, which must be set, or the start is rolled back.
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material == null) {
            //完成日期 = 开始日期
            getModel().setValue("enddate", date);
            return;
        }
        //获取供应组织
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        //获取物料信息
        DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrg == null ? 0L : supplyOrg.getLong("id"), "mpdm_materialplan", this.getMaterialPlanSelectFields(), this.getPageCache());
        if (entryMaterialPlan == null) {
            getModel().setValue("enddate", date);
            return;
        }
        //获取物料属性
        String materialattr = entryMaterialPlan.getString("materialattr");
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            //根据开始日期，获取制造件最近工作日
            date = getRecentWorkDate(date);
        }
        if (date == null) {
            //如果开始日期为日历范围之外的日期，则单据开始日期=新输入的日期
            date = (Date) newObject;
            getView().showTipNotification(String.format(ResManager.loadKDString("计划开始日期是默认计划日历范围之外的日期。", "PlanOrderEdit_15", "mpscmm-msplan-formplugin"), DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg")));
            getModel().setValue("enddate", null);
            getModel().setValue("availabledate", null);
        } else if (orderdate != null && orderdate.compareTo(date) <= 0) {
            //根据物料计划确定完成日期
            String leadtimetype = entryMaterialPlan.getString("leadtimetype");
            BigDecimal fixedleadtime = entryMaterialPlan.getBigDecimal("fixedleadtime");
            BigDecimal changeleadtime = entryMaterialPlan.getBigDecimal("changeleadtime");
            BigDecimal changebatchqty = entryMaterialPlan.getBigDecimal("changebatch");
            // Lead time type "A" uses the fixed lead time. Type "B" scales with quantity: order
            // quantity × change lead time / change batch, rounded up at the product's scale, so
            // 120 × 2 / 50 = 4.8 gives 5 days. Type "B" needs a positive order quantity, and other
            // types add 0 days. Writing the end date raises endDateChange.
            BigDecimal leadtime = BigDecimal.ZERO;
            if (StringUtils.equalsIgnoreCase("A", leadtimetype)) {
                //固定提前期
                leadtime = fixedleadtime;
            } else if (StringUtils.equalsIgnoreCase("B", leadtimetype)) {
                //变动提前期
                BigDecimal orderqty = (BigDecimal) getModel().getValue("orderqty");
                if (orderqty.compareTo(BigDecimal.ZERO) <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("当物料有变动提前期，请先录入订单数量。", "PlanOrderEdit_17", "mpscmm-msplan-formplugin"));
                    ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "startdate", oldObject);
                    return;
                }
                //变动提前期计算公式：订单数量乘以变动时间/变动批量（向上取整）
                leadtime = orderqty.multiply(changeleadtime).divide(changebatchqty, RoundingMode.UP);
            }
            int days = leadtime.setScale(0, BigDecimal.ROUND_UP).intValue();
            Date enddate = PlanOrderHelper.getToWorkDateToDate(days, date, supplyOrg == null ? 0L : supplyOrg.getLong("id"), materialattr);
            if (enddate == null) {
                getModel().setValue("enddate", null);
                getModel().setValue("availabledate", null);
                getView().showTipNotification(ResManager.loadKDString("计划完成日期是默认计划日历范围之外的日期。", "PlanOrderEdit_18", "mpscmm-msplan-formplugin"));
            } else {
                getModel().setValue("enddate", enddate);
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("计划开始日期必须大于计划准备日期。", "PlanOrderEdit_16", "mpscmm-msplan-formplugin"));
            ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "startdate", oldObject);
            return;
        }
        //根据物料是否锁定，重新展开BOM或只更新下级物料需求日期
        Boolean materiallock = (Boolean) getModel().getValue("materiallock");
        // Unlocked orders rebuild their BOM rows, so the required dates follow the new start.
        // Locked orders keep their rows and only recompute each row's required date from the start
        // date and the row lead time. materiallock must not be null.
        if (!materiallock) {
            bomChange(getModel().getValue("bom"), getModel().getValue("bom"), null);
        } else {
            //更新下级物料需求日期，根据物料提前期进行计算
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
                Integer leadtime = entry.getInt("entryleadtime");
                Date reqDate = PlanOrderHelper.getReqDate(date, leadtime, supplyOrg == null ? 0L : supplyOrg.getLong("id"), materialattr);
                getModel().setValue("entryrequiredate", reqDate, i);
            }
        }
    }

    /**
     * @Descripation 计划完成日期值改变另一个是否需要赋值
     */
    private void endDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
        //完成日期为空或不是日期
        if (!(newObject instanceof Date)) {
            // A cleared end date clears the available date. A non-date value while a start date
            // exists is refused and rolled back.
            Date startDate = (Date) getModel().getValue("startdate");
            if (newObject == null) {
                ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "availabledate", newObject);
            } else if (startDate != null) {
                getView().showTipNotification(ResManager.loadKDString("计划完成日期必须大于计划开始日期。", "PlanOrderEdit_19", "mpscmm-msplan-formplugin"));
                ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "enddate", oldObject);
            }
            return;
        }
        // Requires start ≤ end; otherwise a tip is shown and the end date rolled back, and the
        // available date is cleared when the old end was empty. Without a material or plan, the
        // available date equals the end. Non-purchased parts move the end to the nearest work day,
        // keeping the typed date when none is found.
        Date endDate = (Date) newObject;
        Date startDate = (Date) getModel().getValue("startdate");
        //开始日期小于等于结束日期
        if (startDate != null && startDate.compareTo(endDate) <= 0) {
            DynamicObject material = (DynamicObject) getModel().getValue("material");
            if (material == null) {
                getModel().setValue("availabledate", endDate);
                return;
            }
            //供应组织
            DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
            DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrg == null ? 0L : supplyOrg.getLong("id"), "mpdm_materialplan", this.getMaterialPlanSelectFields(), this.getPageCache());
            if (entryMaterialPlan == null) {
                getModel().setValue("availabledate", endDate);
                return;
            }
            String materialattr = entryMaterialPlan.getString("materialattr");
            if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
                //根据完成日期，获取最近工作日
                endDate = getRecentWorkDate(endDate);
            }
            StringBuilder errorsb = new StringBuilder();
            boolean errorboolean = false;
            if (endDate == null) {
                //生成错误信息
                errorsb.append(ResManager.loadKDString("计划完成日期", "PlanOrderEdit_20", "mpscmm-msplan-formplugin"));
                errorboolean = true;
                //如果计划完成日期为日历范围之外的日期，则单据结束日期=新输入的日期
                endDate = (Date) newObject;
            }
            //设置完成日期旧值，确保其他控件取值与实际一致
            ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "enddate", endDate);
            // Inspection plus post-processing lead time, rounded up to whole days (1.5 + 0.2 = 1.7
            // gives 2), is counted forward in work days from the end date to reach the available
            // date.
            BigDecimal testleadtime = entryMaterialPlan.getBigDecimal("inspectionleadtime");
            BigDecimal postprocessingtime = entryMaterialPlan.getBigDecimal("postprocessingtime");
            int days = testleadtime.add(postprocessingtime).setScale(0, BigDecimal.ROUND_UP).intValue();
            //确定可用日期
            Date inspectionleadtime = PlanOrderHelper.getToWorkDateToLastDate(days, endDate, supplyOrg == null ? 0L : supplyOrg.getLong("id"), materialattr);
            // Outside the calendar, the available date is counted from the calendar's last date
            // when the end date lies before it, and from the end date itself otherwise. A single
            // tip names every date that fell outside the calendar.
            if (inspectionleadtime == null) {
                errorboolean = true;
                if (errorsb != null && errorsb.length() > 0) {
                    errorsb.append(String.format(ResManager.loadKDString("%s可用日期等", "PlanOrderEdit_21", "mpscmm-msplan-formplugin"), "、"));
                } else {
                    errorsb.append(ResManager.loadKDString("可用日期", "PlanOrderEdit_22", "mpscmm-msplan-formplugin"));
                }
                //找到默认计划日历范围内最后一个日期
                Date lastDate = PlanOrderHelper.getLastDateToDate(supplyOrg == null ? 0L : supplyOrg.getLong("id"));
                //如果最后一个日期不为空，且计划完成日期小于最后日期，则按最后日期和天数计算可用日期
                if (lastDate != null && endDate.compareTo(lastDate) < 0) {
                    getModel().setValue("availabledate", PlanOrderHelper.getDate(lastDate, days));
                } else {
                    //否则按完成日期和天数计算可用日期
                    getModel().setValue("availabledate", PlanOrderHelper.getDate(endDate, days));
                }
            } else {
                getModel().setValue("availabledate", inspectionleadtime);
            }

            if (errorboolean) {
                errorsb.append(ResManager.loadKDString("是默认计划日历范围之外的日期。", "PlanOrderEdit_23", "mpscmm-msplan-formplugin"));
                getView().showTipNotification(String.format(errorsb.toString(), DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg")));
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("计划完成日期必须大于计划开始日期。", "PlanOrderEdit_19", "mpscmm-msplan-formplugin"));
            if (oldObject == null) {
                ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "availabledate", oldObject);
            }
            ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "enddate", oldObject);
        }
    }

    /**
     * @Descripation 可用日期值改变另一个是否需要赋值
     */
    private void availableDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
        // Moves an available date typed for a non-purchased part to the nearest work day. When
        // none is found, or without a material or plan, the typed value stays.
        if (!(newObject instanceof Date)) {
            return;
        }
        Date date = (Date) newObject;
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material == null) {
            return;
        }
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrg == null ? 0L : supplyOrg.getLong("id"), "mpdm_materialplan", this.getMaterialPlanSelectFields(), this.getPageCache());
        if (entryMaterialPlan == null) {
            return;
        }
        String materialattr = entryMaterialPlan.getString("materialattr");
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            //根据可用日期，获取制造件最近工作日
            date = getRecentWorkDate(date);
        }
        if (date != null) {
            ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "availabledate", date);
        }
    }


    /**
     * 控制控件的启用禁用
     *
     * @param isEnable  是否启用
     * @param parm      控件标识
     * @param rowIndex  行号
     */
    public void setControlEnable(Boolean isEnable, String parm, int rowIndex) {
        // A row index of 0 or more changes one entry cell; a negative index changes the field on
        // every row.
        IFormView fv = getView();
        if (rowIndex >= 0) {
            fv.setEnable(isEnable, rowIndex, parm);
        } else {
            fv.setEnable(isEnable, parm);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the before-lookup listener of each base data and organization
        // control present on the layout, and as the tab listener; controls missing from the layout
        // are skipped.
        super.registerListener(e);
        // 获取控件并添加监听
        //BOM版本
        BasedataEdit bom = this.getControl("bom");
        if (bom != null) {
            bom.addBeforeF7SelectListener(this);
        }

        //供应组织
        BasedataEdit proOrPurOrg = this.getControl("proorpurorg");
        if (proOrPurOrg != null) {
            proOrPurOrg.addBeforeF7SelectListener(this);
        }

        //单位
        BasedataEdit unit = this.getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }

        //ECN版本
        BasedataEdit ecn = this.getControl("ecnversion");
        if (ecn != null) {
            ecn.addBeforeF7SelectListener(this);
        }

        //需求供应组织
        BasedataEdit entrysupplyorg = this.getControl("entrysupplyorg");
        if (entrysupplyorg != null) {
            entrysupplyorg.addBeforeF7SelectListener(this);
        }

        //物料
        BasedataEdit martial = this.getControl("material");
        if (martial != null) {
            martial.addBeforeF7SelectListener(this);
        }

        //需求BOM版本
        BasedataEdit entryversion = this.getControl("entryversion");
        if (entryversion != null) {
            entryversion.addBeforeF7SelectListener(this);
        }

        //需求物料
        BasedataEdit entrymaterial = this.getControl("entrymaterial");
        if (entrymaterial != null) {
            entrymaterial.addBeforeF7SelectListener(this);
        }

        //计划员
        BasedataEdit planperson = this.getControl("planpersonid");
        if (planperson != null) {
            planperson.addBeforeF7SelectListener(this);
        }

        //物料配置
        BasedataEdit configuredcode = this.getControl("configuredcode");
        if (configuredcode != null) {
            configuredcode.addBeforeF7SelectListener(this);
        }

        //需求物料配置
        BasedataEdit entryConfiguredcode = this.getControl("entryconfiguredcode");
        if (entryConfiguredcode != null) {
            entryConfiguredcode.addBeforeF7SelectListener(this);
        }

        //计划范围
        BasedataEdit planscope = this.getControl("planscope");
        if (planscope != null) {
            planscope.addBeforeF7SelectListener(this);
        }

        //入库仓库
        BasedataEdit inwarehouse = this.getControl("inwarehouse");
        if (inwarehouse != null) {
            inwarehouse.addBeforeF7SelectListener(this);
        }

        //入库仓位
        BasedataEdit inwarelocation = this.getControl("inwarelocation");
        if (inwarelocation != null) {
            inwarelocation.addBeforeF7SelectListener(this);
        }

        //需求仓库
        BasedataEdit entrywarehouse = this.getControl("entrywarehouse");
        if (entrywarehouse != null) {
            entrywarehouse.addBeforeF7SelectListener(this);
        }

        //需求仓位
        BasedataEdit entrylocation = this.getControl("entrylocation");
        if (entrylocation != null) {
            entrylocation.addBeforeF7SelectListener(this);
        }

        // 制造版本
        BasedataEdit manuversion = this.getControl("manuversion");
        if (manuversion != null) {
            manuversion.addBeforeF7SelectListener(this);
        }
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

        OrgEdit entrySupplyOrgUnit = this.getControl("entrysupplyorgunitid");
        if (entrySupplyOrgUnit != null) {
            entrySupplyOrgUnit.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Every lookup opening comes here. The handler for the control's key appends filters or
        // cancels the lookup. Collected filters are added to the list's own filters only when
        // there is at least one.
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        List<QFilter> qfilters = new ArrayList<>();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (StringUtils.equalsIgnoreCase(key, "bom")) {
            this.beforeBomSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "proorpurorg")) {
            this.beforeProOrgSelect(qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "ecnversion")) {
            this.beforeECNSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entrysupplyorg")) {
            this.beforeSupplyOrgSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "material")) {
            this.beforeMaterialSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entryversion")) {
            this.beforeVersionSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "planpersonid")) {
            this.beforePlanpersonSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "configuredcode")) {
            this.beforeConfiguredcodeSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entryconfiguredcode")) {
            this.beforeEntryConfiguredcodeSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "planscope")) {
            beforePlanScopeSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "inwarehouse")) {
            beforeInwareHouseSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "inwarelocation")) {
            beforeInwareLocationSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entrysupplyorgunitid")) {
            this.beforeEntrySupplyOrgUnitSelect(evt);
        } else if (StringUtils.equalsIgnoreCase(key, "entrywarehouse")) {
            this.beforeEntryWarehouseSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entrylocation")) {
            this.beforeEntryLocationSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "manuversion")) {
            this.beforeManuversionSelect(evt, qfilters);
        }
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }
    }


    /**
     * @Description 制造版本过滤
     */
    private void beforeManuversionSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        //物料
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        // Needs a material and its production info in the supply organization. Versions are
        // narrowed to that production info, to a quantity range containing a non-zero order
        // quantity (beginqty ≤ qty ≤ endqty), and to a validity range containing the unfold date.
        if (material == null) {
            getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "PlanOrderEdit_25", "mpscmm-msplan-formplugin"));
            evt.setCancel(true);
            return;
        }
        Long materialId = Long.valueOf(material.getPkValue().toString());

        //供应组织
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        //获取物料生产信息
        DynamicObject materialMftInfo = PlanOrderHelper.getMaterialMftInfo(
                materialId,
                supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                "bd_materialmftinfo",
                this.getMaterialMftSelectFields(),
                getPageCache());
        if (materialMftInfo == null) {
            getView().showTipNotification(ResManager.loadKDString("未查询到物料生产信息。", "PlanOrderEdit_33", "mpscmm-msplan-formplugin"));
            evt.setCancel(true);
            return;
        }

        //订单数量
        BigDecimal orderQty = (BigDecimal) this.getModel().getValue("orderqty");
        //BOM展开日期
        Date unfoldBomDate = (Date) this.getModel().getValue("unfoldbomdate");
        QFilter qFilter = new QFilter("material", "=", materialMftInfo.getLong("id"));
        qfilters.add(qFilter);
        //订单数量不为零时按数量范围过滤
        if (orderQty != null && BigDecimal.ZERO.compareTo(orderQty) != 0) {
            qfilters.add(new QFilter("beginqty", "<=", orderQty));
            qfilters.add(new QFilter("endqty", ">=", orderQty));
        }
        //按展开日期落在生效范围内过滤
        if (unfoldBomDate != null) {
            qfilters.add(new QFilter("begindate", "<=", unfoldBomDate));
            qfilters.add(new QFilter("enddate", ">=", unfoldBomDate));
        }
    }



	private void beforeEntryLocationSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Needs a current row with a warehouse; the list is limited to the locations listed in
		// that warehouse's entries.
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		if(row < 0) {
			evt.setCancel(true);
			return;
		}
		DynamicObject entryWarehouse = (DynamicObject) this.getModel().getValue("entrywarehouse",row);
		if(entryWarehouse == null) {
			//没有填写仓库，直接提示
			this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，请先录入仓库。",
					"PlanOrderEdit_36", "mpscmm-msplan-formplugin"), row+1));
			evt.setCancel(true);
			return;
		}
		//限制仓位
		QFilter stockfilter = new QFilter("id", QCP.equals, entryWarehouse.getLong("id"));
		DynamicObjectCollection stocks = QueryServiceHelper.query("bd_warehouse","entryentity.*,entryentity.location.*", new QFilter[] { stockfilter });
		List<Long> idlists = new ArrayList<>();
		for(int i=0; i < stocks.size(); i++) {
			DynamicObject object = stocks.get(i);
			if(object.get("entryentity.location.id") != null) {
				idlists.add((Long) object.get("entryentity.location.id"));
			}
		}
		QFilter indexfilter = new QFilter("id", QCP.in,idlists);
		qfilters.add(indexfilter);
	}

	private void beforeEntrySupplyOrgUnitSelect(BeforeF7SelectEvent evt) {
		// The supplying organization of a row takes only a single value.
		ListShowParameter parameter = ((ListShowParameter)evt.getFormShowParameter());
		parameter.setMultiSelect(false);
	}

	private void beforeEntryWarehouseSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Needs a current row with a supplying organization. The list is limited to warehouses set
		// up for that organization in im_warehousesetup with initstatus "B" and startstatus "B".
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		if(row < 0) {
			evt.setCancel(true);
			return;
		}
		DynamicObject entrysupplyorg = (DynamicObject) this.getModel().getValue("entrysupplyorgunitid",row);
		if(entrysupplyorg == null) {
			//没有填写供货组织，直接提示
			this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，请先录入供货组织。",
					"PlanOrderEdit_49", "mpscmm-msplan-formplugin"), row+1));
			evt.setCancel(true);
			return;
		}
		Long proorpurorgId = Long.valueOf(entrysupplyorg.getPkValue().toString());
		
		QFilter isinit = new QFilter("initstatus", QCP.equals, "B");
    	QFilter storageflt = new QFilter("org", QCP.equals, proorpurorgId);
    	QFilter startStatusFilter = new QFilter("startstatus", QCP.equals, "B");
    	QFilter[] qFilters = new QFilter[]{isinit,storageflt,startStatusFilter};
    	
    	DynamicObjectCollection coll =  QueryServiceHelper.query("im_warehousesetup","warehouse.id",qFilters);
    	Iterator<DynamicObject> it = coll.iterator();
    	List<Long> entryWarehouses = new ArrayList<Long>(coll.size());
    	while(it.hasNext()) {
    		DynamicObject obj = it.next();    		
    		entryWarehouses.add(Long.valueOf(obj.getLong("warehouse.id")));
    	}
    	QFilter qFilter=new QFilter("id",QCP.in, entryWarehouses);
    	qfilters.add(qFilter);				
	}

	private void beforePlanScopeSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Needs demand and supply organization. Scopes are first limited to those of either
		// organization. With a material, whose plan in the supply organization must exist, a
		// second limit applies. Under ACROSS_ORG_STORE with different organizations, it is the
		// scopes getPlanScopes returns for the demand organization with and without the material.
		// Otherwise, non-collaborative parts get the same taken from the supply organization.
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		DynamicObject purorg = (DynamicObject) this.getModel().getValue("proorpurorg");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请录入需求组织。", "PlanOrderEdit_37", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		if (purorg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入供应组织。", "PlanOrderEdit_27", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		long orgId = org.getLong("id");
		long purOrgId = purorg.getLong("id");
		List<Long> orgIds = new ArrayList<>(2);
		orgIds.add(orgId);
		orgIds.add(purOrgId);
		// 需求组织与供应组织的计划范围
		List<Long> defPlanScopeIds = PlanScopeHelper.getPlanScopes(orgIds, (QFilter) null);
		qfilters.add(new QFilter("id", "in", defPlanScopeIds));
		if (material == null) {
			return;
		}
		long materialId = material.getLong("id");
		DynamicObject materialPlan = getMaterialPlanByOrgAndMaterial(purOrgId, materialId);
		String materialAttr = materialPlan.getString("materialattr");
		if (orgId == purOrgId) {
			if (!MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
				List<Long> planScopeIdsByRelation = PlanScopeHelper.getPlanScopes(Collections.singletonList(purOrgId),materialId);
				List<Long> planScopeIdsByType = PlanScopeHelper.getPlanScopes(Collections.singletonList(purOrgId));
				planScopeIdsByRelation.addAll(planScopeIdsByType);
				qfilters.add(new QFilter("id", "in", planScopeIdsByRelation));
			}
		} else {
			String supplyRule = (String)this.getModel().getValue("supplyrule");
			if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {
				List<Long> planScopeIdsByRelation = PlanScopeHelper.getPlanScopes(Collections.singletonList(orgId),materialId);
				List<Long> planScopeIdsByType = PlanScopeHelper.getPlanScopes(Collections.singletonList(orgId));
				planScopeIdsByRelation.addAll(planScopeIdsByType);
				qfilters.add(new QFilter("id", "in", planScopeIdsByRelation));
			} else {
				if (!MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
					List<Long> planScopeIdsByRelation = PlanScopeHelper.getPlanScopes(Collections.singletonList(purOrgId),materialId);
					List<Long> planScopeIdsByType = PlanScopeHelper.getPlanScopes(Collections.singletonList(purOrgId));
					planScopeIdsByRelation.addAll(planScopeIdsByType);
					qfilters.add(new QFilter("id", "in", planScopeIdsByRelation));
				}
			}
		}
	}

	private DynamicObject getMaterialPlanByOrgAndMaterial(long orgId, long materialId) {
		// Returns a material's plan in an organization with no order-type restriction, through the
		// page-cache-backed lookup.
		return PlanOrderHelper.getMaterialInfo(materialId, orgId, "mpdm_materialplan", getMaterialPlanSelectFields(),
				getPageCache(),null,false);
	}

	private void beforeInwareHouseSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Needs a material and an inbound organization. Existing list filters are cleared and the
		// list's use organization becomes the inbound organization. Warehouses are then limited to
		// the helper's list for it, plus that organization's base data filter.
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		if (material == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入物料。", "PlanOrderEdit_25", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		DynamicObject inWarOrg = (DynamicObject) this.getModel().getValue("inwarorg");
		if (inWarOrg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入入库组织。", "PlanOrderEdit_46", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		long inWarOrgId = inWarOrg.getLong("id");
		List<Long> inWareHouses = PlanScopeHelper.getInwareHouses(inWarOrgId);
		//UseOrg设置为入库组织
		ListShowParameter parameter=((ListShowParameter)evt.getFormShowParameter());
		parameter.getListFilterParameter().getQFilters().clear();
		parameter.setUseOrgId(inWarOrgId);
		QFilter qFilter = new QFilter("id", "in", inWareHouses);
		qfilters.add(qFilter);
			
        /** 仓库# 基础过滤 */
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse",inWarOrgId);
        qfilters.add(baseDataFilter);
	}

	private void beforeInwareLocationSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Needs an inbound warehouse; locations are limited to those listed in its entries.
		DynamicObject inwareHouse = (DynamicObject) this.getModel().getValue("inwarehouse");
		if(inwareHouse == null) {
			//没有填写仓库，直接提示
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入仓库。", "PlanOrderEdit_34", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		//限制仓位
		QFilter stockfilter = new QFilter("id", QCP.equals, inwareHouse.getLong("id"));
		DynamicObjectCollection stocks = QueryServiceHelper.query("bd_warehouse","entryentity.*,entryentity.location.*", new QFilter[] { stockfilter });
		List<Long> idlists = new ArrayList<>();
		for(int i=0; i < stocks.size(); i++) {
			DynamicObject object = stocks.get(i);
			if(object.get("entryentity.location.id") != null) {
				idlists.add((Long) object.get("entryentity.location.id"));
			}
		}
		QFilter indexfilter = new QFilter("id", QCP.in,idlists);
		qfilters.add(indexfilter);
	}

	private void beforeConfiguredcodeSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Configuration codes are limited to those of the header material.
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		if (material == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入物料。", "PlanOrderEdit_25", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		Long materialId = Long.valueOf(material.getPkValue().toString());
		qfilters.add(new QFilter("material", QCP.equals, materialId));
	}

	private void beforeEntryConfiguredcodeSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Configuration codes for a row are limited to those of that row's material.
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		if(row < 0) {
			evt.setCancel(true);
			return;
		}
		DynamicObject entrymaterial = (DynamicObject) this.getModel().getValue("entrymaterial",row);
		if(entrymaterial == null) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("订单物料第%s行，请先录入组件编码。", "PlanOrderEdit_26", "mpscmm-msplan-formplugin"),
					row + 1));
			evt.setCancel(true);
			return;
		}
		Long materialId = Long.valueOf(entrymaterial.getPkValue().toString());
		qfilters.add(new QFilter("material", QCP.equals, materialId));
	}

	public void beforeProOrgSelect(List<QFilter> qfilters){
		// Supply organizations are limited to those returned by the plan view helper.
		Set<Long> orgIDSet = PlanViewOrgHelper.getOrgIdsByPlanView();
		QFilter idFilter = new QFilter("id", QCP.in, orgIDSet);
		qfilters.add(idFilter);
	}

	public void tabSelected(TabSelectEvent tabEvent) {
		// Selecting the tab page tabpageap1 may regenerate the component rows.
		String tabKey = tabEvent.getTabKey();
		if (StringUtils.equalsIgnoreCase(tabKey, "tabpageap1")){
			materialLock();
		}
	}

	/**
	 * 物料锁定的处理
	 */
	private void materialLock() {
		// For an unlocked bill in status A that has a BOM, the component rows are rebuilt from the
		// BOM when their tab is shown. materiallock must not be null.
		String billstatus = (String)this.getModel().getValue("billstatus");
		boolean materiallock = (Boolean) this.getModel().getValue("materiallock");
		//未锁定且单据状态为A时，按当前BOM重新处理
		if(!materiallock && "A".equals(billstatus)) {
			DynamicObject bom = (DynamicObject)this.getModel().getValue("bom");
			if (bom != null) {
				bomChange(bom, bom, null);
			}
		}
	}

	private void beforePlanpersonSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Needs supply organization and material. With a material plan that has a plan group,
		// planners are limited to that group's operators on entries whose business area is MRP.
		// Without a plan group, they are limited to the operator group users of the supply
		// organization. Without a material plan, no filter is added.
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),"proorpurorg");
		if (supplyOrg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入供应组织。", "PlanOrderEdit_27", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		if (material == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入物料。", "PlanOrderEdit_25", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(Long.valueOf(material.getLong("id")),Long.valueOf(supplyOrg.getLong("id")), "mpdm_materialplan",
				this.getMaterialPlanSelectFields(), getPageCache());
		if (entryMaterialPlan != null){
			DynamicObject plangroup = entryMaterialPlan.getDynamicObject("plangroup");
			if (plangroup != null){
				QFilter qFilter = new QFilter("id", QCP.equals, plangroup.getPkValue());
				QFilter qFilter1 = new QFilter("entryentity.businessarea", QCP.equals, "MRP");
				DynamicObjectCollection plans = QueryServiceHelper.query("mpdm_demandgroup", "entryentity.operator operator", new QFilter[] { qFilter,qFilter1 });
				List<Long> ids = new ArrayList<>(plans.size());
				if (plans != null) {
					for (DynamicObject plan : plans) {
						ids.add(Long.valueOf(plan.getLong("operator")));
					}
					qfilters.add(new QFilter("id", "in",ids));
				}
			} else {
				Set<Long> ids = PlanOperatorGroupHelper.getOperatorUserByGroup(supplyOrg.getLong("id"));
				qfilters.add(new QFilter("id", "in",ids));
			}
			
		}
	}

	private void beforeVersionSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Needs a current row with a material. Versions are limited to the row material's masterid
		// when that is loaded as an object, and otherwise to the row material itself.
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		if(row < 0) {
			evt.setCancel(true);
			return;
		}
		DynamicObject entrymaterial = (DynamicObject) this.getModel().getValue("entrymaterial",row);
		if(entrymaterial == null) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，请先录入组件编码。" ,"PlanOrderEdit_26","mpscmm-msplan-formplugin"),row+1));
			evt.setCancel(true);
			return;
		}
		Object material = entrymaterial.get("masterid");
		if(material instanceof DynamicObject){
			entrymaterial = (DynamicObject) material;
		}
		QFilter qFilter = new QFilter("material", QCP.equals, entrymaterial.getPkValue());
		qfilters.add(qFilter);
	}

	public void beforeMaterialSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters){
		// Only checks preconditions and adds no filter: supply and demand organizations are both
		// required, plus a supply rule when they differ.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject proOrPurOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
		if(proOrPurOrg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入供应组织。", "PlanOrderEdit_30", "mmc-mrp-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}

		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请录入需求组织。", "PlanOrderEdit_37", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}

		long orgId = org.getLong("id");
		long proOrPurOrgId = proOrPurOrg.getLong("id");
		String supplyRule = (String)this.getModel().getValue("supplyrule");

		if (orgId != proOrPurOrgId && StringUtils.isBlank(supplyRule)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先维护供应规则。", "PlanOrderEdit_38", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
	}

	public long getCurrentBillId() {
		// Returns the id of the header billtype, or 0 when it is empty.
		DynamicObject billType = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),"billtype");
		if (billType != null)
			return billType.getLong("id");
		return 0;
	}

	private void beforeSupplyOrgSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Only requires a supply organization; no filter is added.
		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
		if (supplyOrg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入供应组织。", "PlanOrderEdit_27", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}

	}

	private void beforeECNSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Needs a BOM. ECN versions are limited to those of this BOM, plus the version numbered
		// ECN00 when one exists.
		DynamicObject bom = (DynamicObject) this.getModel().getValue("bom");
		if (bom == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请录入BOM", "PlanOrderEdit_28", "mpscmm-msplan-formplugin", new Object[] { }));
			evt.setCancel(true);
			return;
		}
		QFilter qfilter = new QFilter("number", QCP.equals, "ECN00");
		DynamicObject ecn = BusinessDataServiceHelper.loadSingle("pdm_ecnversion","id", new QFilter[]{qfilter});
		QFilter qfilter1 =null;
		if(ecn != null){
			qfilter1 = new QFilter("bom.id", QCP.equals, bom.getPkValue()).or("id",QCP.equals,ecn.getPkValue());
		}else{
			qfilter1 = new QFilter("bom.id", QCP.equals, bom.getPkValue());
		}
		qfilters.add(qfilter1);
	}

	private void beforeBomSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		// Needs a material and an unfold date, and also a configuration code for configured
		// materials. BOMs are limited to those whose material's masterid, or whose materialid,
		// equals the material's master key. For configured materials they are further limited to
		// the chosen configuration code.
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		if (material == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入物料。", "PlanOrderEdit_25", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		Date date = (Date)this.getModel().getValue("unfoldbomdate");
		if(date == null) {
			evt.setCancel(true);
			this.getView().showErrorNotification(ResManager.loadKDString("展BOM时间不能为空。", "PlanOrderEdit_13", "mpscmm-msplan-formplugin", new Object[] {}));
			return;
		}
		String configproperties = material.getString("configproperties");
		DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode");
		if (configuredcode == null && "2".equals(configproperties)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入配置号。", "PlanOrderEdit_29", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}

		Object masterid = material.get("masterid");
		Object materId = material.getPkValue();
		if(masterid instanceof DynamicObject){
			materId = ((DynamicObject)masterid).getPkValue();
		}
		QFilter qFilter1 = new QFilter("material.masterid", QCP.equals, materId);
		QFilter qFilter2 = new QFilter("materialid", QCP.equals, materId);
		qFilter1.or(qFilter2);
		qfilters.add(qFilter1);
		if("2".equals(configproperties)) {
			QFilter configuredcodeqfilter=new QFilter("configuredcode",QCP.equals,configuredcode.getLong("id"));
			qfilters.add(configuredcodeqfilter);
		}
	}


	@Override
	public void afterCopyData(EventObject e) {
		// A copied bill gets its BOM resolved again as of now. Copies without an unfold date,
		// material or supply organization are left as copied; otherwise the default plan scope is
		// set first.
		super.afterCopyData(e);
		//重新设置拆分计划日期、BOM版本（反写至相关字段）、计划范围
		//拆分计划日期
		Date unfoldBomDate = (Date) this.getModel().getValue("unfoldbomdate");
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode");
		DynamicObject oldBom = (DynamicObject) this.getModel().getValue("bom");
		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
		if(unfoldBomDate == null || material == null || supplyOrg == null) {
			return;
		}
		//设置默认计划范围
		setDefPlanScope();
		unfoldBomDate = new Date(); // 创建当前时间对象
		QFilter qfilter = null;
		DynamicObject bom = null;
		String configproperties = material.getString("configproperties");
		// A configured material without a configuration code loses its unfold date and BOM, and
		// its rows are cleared.
		if( "2".equals(configproperties) ) {
			if (configuredcode == null) {//配置编码为null
				this.getModel().setValue("unfoldbomdate", null);
				this.getModel().setValue("bom", null);
				bomChange(oldBom, null, null);
				return;
			}
			qfilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
		}
		DynamicObject auxproperty = (DynamicObject) this.getModel().getValue("auxproperty");
		// 处理是否带辅助属性
		boolean isaCarryBom = PlanOrderHelper.dealAuxptyEntry(material, null);
		// When auxiliary properties affect planning, a LIKE filter per required key is built from
		// the copied auxiliary value, as in auxpropertyChange; if no BOM is found, the unfold date
		// becomes now and the rows are cleared. Otherwise a plain lookup that finds nothing keeps
		// the copied BOM and date.
		if (isaCarryBom) {
			 //带辅助属性的bom的处理逻辑
			// 辅助属性条目
			List<String> auxptyEntryMust = PlanOrderHelper.getAuxptyEntryMust(material);
			if (auxproperty != null) {
				String json = auxproperty.getString("value");
				Map<?, ?> values = (Map<?, ?>) JSON.parseObject(json, Map.class);
				for (Map.Entry<?, ?> value : values.entrySet()) {
					Object key = value.getKey();
					if (!auxptyEntryMust.contains(key)) {
						continue;
					}
					StringBuilder str = new StringBuilder();
					str.append("%\"").append(key).append("\":");
					Object val = value.getValue();
					if(val instanceof String) {
						str.append("\"").append(val).append("\"%");
					} else if (val instanceof Integer || val instanceof Long) {
						str.append(val).append("%");
					}
					if(qfilter == null) {
						qfilter = new QFilter("auxproperty.value", "like", str.toString());
					} else {
						QFilter auxpropertyqfilter = new QFilter("auxproperty.value", "like", str.toString());
						qfilter.and(auxpropertyqfilter);
					}
				}
			}
			bom = getBom(supplyOrg, material, unfoldBomDate, qfilter);
			if (bom == null) {
				this.getModel().setValue("unfoldbomdate", unfoldBomDate);
				this.getModel().setValue("bom", bom);
				bomChange(oldBom, null, null);
				return;
			}
		}else {
			//普通BOM处理逻辑
			bom = getBom(supplyOrg, material, unfoldBomDate, qfilter);
			if (bom == null) {
				return;
			}
		}
		// Writing the date and the BOM raises their change handlers. A locked order whose BOM is
		// unchanged keeps its copied rows; any other order has its rows rebuilt.
		this.getModel().setValue("unfoldbomdate", unfoldBomDate);
		this.getModel().setValue("bom", bom == null ? null : bom.getLong("id"));
		Boolean materiallock = (Boolean) this.getModel().getValue("materiallock");//锁定物料
		if (materiallock && oldBom != null && oldBom.getPkValue().toString().equals(bom.getString("id"))) {
			return;
		}
		bomChange(oldBom, bom, null);
	}
	/**
	 * 
	 * <h2>getRecentWorkdate: 获取最近工作日。<br/>
	 * </h2>
	 */
	private Date getRecentWorkDate(Date date) {
		// Returns the nearest work day in the supply organization's calendar. It returns null,
		// with a tip, when the date, the supply organization or the default calendar is missing.
		// Callers treat null as a date outside the calendar, so they may show a second tip.
		if (date == null) {
			return null;
		}
		DynamicObject dept = (DynamicObject) this.getModel().getValue("proorpurorg");
		if (dept == null) {
			this.getView() // 请输入供应组织。
					.showTipNotification(ResManager.loadKDString("请输入供应组织。", "PlanOrderEdit_30", "mpscmm-msplan-formplugin",
							new Object[0]));
			return null;
		}
		Set<Long> calendarIds = PlanOrderHelper.getCalendarIds(dept.getLong("id"));
		if (calendarIds == null || calendarIds.isEmpty()) {
			this.getView().showTipNotification(
					// 供应组织“%s”未设置默认计划日历，请先设置默认计划日历。
					String.format(
							ResManager.loadKDString("供应组织“%s”未设置默认计划日历，请先设置默认计划日历。", "PlanOrderEdit_31",
									"mpscmm-msplan-formplugin", new Object[0]),
							dept.getString("name")));
			return null;
		}
		return PlanOrderHelper.getRecentWorkDate(date, dept.getLong("id"));
	}
	
	
	/**
	 * 根据下达方式设置物料相关字段置灰、可编辑
	 * @param rowIndex 行index
	 * @param entryMode 下达方式
	 */
	private void setOrderMaterialEnable(int rowIndex, String entryMode) {
		// Rows in entry mode B, which were created from a BOM, lock material, quantity type,
		// numerator, denominator, standard quantity, supply type, version and auxiliary property;
		// any other mode unlocks them.
		if (StringUtils.equalsIgnoreCase("B", entryMode)) {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"entrymaterial","entryqtytype", "entryqtynumerator", 
				"entryqtydenominator", "entrystandqty", "entrysupplytype","entryversion","entryauxproperty"});
		} else {
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"entrymaterial","entryqtytype", "entryqtynumerator", 
				"entryqtydenominator", "entrystandqty", "entrysupplytype","entryversion","entryauxproperty"});
		}
	}
	
	
	/**
	 * 获取计划范围参数
	 * 优先从本地缓存getPageCache()中获取
	 * 如果没有，则从PlanScopeHelper获取并写入缓存
	 * @return 是否启用计划范围
	 */
	private boolean isEnablePlanScope() {
		// Reads the plan-scope switch once per page and caches it as "true" or "false".
		String enablePlanScopeStr = this.getPageCache().get("cacheEnablePlanScope");
		if (StringUtils.isBlank(enablePlanScopeStr)) {
			boolean enablePlanScope = PlanScopeHelper.isEnablePlanScope();
			this.getPageCache().put("cacheEnablePlanScope", String.valueOf(enablePlanScope));
			return enablePlanScope;
		} else {
			return Boolean.parseBoolean(enablePlanScopeStr);
		}
	}


}
