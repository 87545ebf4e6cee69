package kd.mpscmm.msplan.formplugin.planexecute;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.common.enums.SupplyRuleEnum;
import kd.mpscmm.msplan.business.helper.PlanOperatorGroupHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {

	private void beforeEntryLocationSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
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
			DynamicObject object = (DynamicObject) stocks.get(i);
			if(object.get("entryentity.location.id") != null) {
				idlists.add((Long) object.get("entryentity.location.id"));
			}
		}
		QFilter indexfilter = new QFilter("id", QCP.in,idlists);
		qfilters.add(indexfilter);
	}

	private void beforeEntrySupplyOrgUnitSelect(BeforeF7SelectEvent evt) {
		ListShowParameter parameter = ((ListShowParameter)evt.getFormShowParameter());
		parameter.setMultiSelect(false);
	}

	private void beforeEntryWarehouseSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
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
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		DynamicObject purorg = (DynamicObject) this.getModel().getValue("proorpurorg");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请录入需求组织。", "PlanOrderEdit_37", "mpscmm-msplan-formplugin", new Object[] {}));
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
		return PlanOrderHelper.getMaterialInfo(materialId, orgId, "mpdm_materialplan", getMaterialPlanSelectFields(),
				getPageCache(),null,false);
	}

	private void beforeInwareHouseSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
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
			DynamicObject object = (DynamicObject) stocks.get(i);
			if(object.get("entryentity.location.id") != null) {
				idlists.add((Long) object.get("entryentity.location.id"));
			}
		}
		QFilter indexfilter = new QFilter("id", QCP.in,idlists);
		qfilters.add(indexfilter);
	}

	private void beforeConfiguredcodeSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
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
		Set<Long> orgIDSet = PlanViewOrgHelper.getOrgIdsByPlanView();
		QFilter idFilter = new QFilter("id", QCP.in, orgIDSet);
		qfilters.add(idFilter);
	}

	public void tabSelected(TabSelectEvent tabEvent) {
		String tabKey = tabEvent.getTabKey();
		if (StringUtils.equalsIgnoreCase(tabKey, "tabpageap1")){
			materialLock();
		}
	}

	/**
	 * 物料锁定的处理
	 */
	private void materialLock() {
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
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject proOrPurOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
		if(org == null && proOrPurOrg == null) {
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
		DynamicObject billType = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),"billtype");
		if (billType != null)
			return billType.getLong("id");
		return 0;
	}

	private void beforeSupplyOrgSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
		if (supplyOrg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入供应组织。", "PlanOrderEdit_27", "mpscmm-msplan-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}

	}

	private void beforeECNSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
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

}
