/*
 * Form plugin for one material-to-plan-scope relation record. It copies the creating org from the
 * parent page, and it narrows what each lookup (F7) list offers based on the create org and on
 * fields already chosen. When a parent field changes it clears the fields that depend on it. It
 * fills the material attribute from material plan records and switches required flags by plan
 * type. The page cache keys "oldMaterial" and "newMaterial" are written in propertyChanged and
 * swapped in confirmCallBack, so that cancelling a material change can restore the previous
 * material without asking again.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.msplan.business.helper.PlanOperatorGroupHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/**
 * The plugin is its own BeforeF7SelectListener: registerListener hooks it to the lookup controls,
 * and beforeF7Select picks the filter to apply by the field's property name.
 */
public class MatPlanScopRelaPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {



	/**
	 * Also compared against the changed property's name, so it serves as both the field key and
	 * the event key.
	 */
	private static final String PLANTYPE = "plantype";
	/**
	 * Field keys whose required flag is switched in propertyChanged when the plan type changes.
	 */
	private static final String REORDER = "reorder";
	private static final String ECOBATCH = "ecobatch";
	private static final String MAX = "max";
	private static final String MIN = "min";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String createOrg = parentView.getPageCache().get("createOrg");
            if (StringUtils.isNotBlank(createOrg)) {
                this.getModel().setValue("createorg", Long.parseLong(createOrg));
            }
        }
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit operatorEdit = this.getView().getControl("operator");
		operatorEdit.addBeforeF7SelectListener(this);

		BasedataEdit supplierWarehouseEdit = this.getView().getControl("supplier_warehouse");
		supplierWarehouseEdit.addBeforeF7SelectListener(this);

		BasedataEdit supplierShippingEdit = this.getView().getControl("supplier_shipping");
		supplierShippingEdit.addBeforeF7SelectListener(this);

		BasedataEdit inStorageWarehouseEdit = this.getView().getControl("in_storage_warehouse");
		inStorageWarehouseEdit.addBeforeF7SelectListener(this);

		BasedataEdit inStorageShippingEdit = this.getView().getControl("in_storage_shipping");
		inStorageShippingEdit.addBeforeF7SelectListener(this);

		BasedataEdit materialEdit = this.getView().getControl("material");
		materialEdit.addBeforeF7SelectListener(this);

		BasedataEdit supplierOrgEdit = this.getView().getControl("supplier_org");
		supplierOrgEdit.addBeforeF7SelectListener(this);

		BasedataEdit planScopeEdit = this.getView().getControl("planscope");
		planScopeEdit.addBeforeF7SelectListener(this);

		BasedataEdit supplyNetworkEdit = this.getView().getControl("supplynetwork");
		supplyNetworkEdit.addBeforeF7SelectListener(this);
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Runs for every field change. The four clearing blocks below follow the dependency chain:
		// a field is cleared when the field that filters its lookup changes.
		super.propertyChanged(e);
		String name= e.getProperty().getName();
        // In-storage warehouses are offered per plan scope (see beforeF7Select), so any org,
        // warehouse or location chosen under the old scope is dropped.
        if("planscope".equals(name)){
        	this.getModel().setValue("in_storage_org",(Object) null);
			this.getModel().setValue("in_storage_warehouse",(Object) null);
			this.getModel().setValue("in_storage_shipping",(Object) null);
        }

        // Supplier warehouses are filtered by supplier org, and supplier locations by supplier
        // warehouse, so both are cleared.
        if("supplier_org".equals(name)){
        	this.getModel().setValue("supplier_warehouse",(Object) null);
			this.getModel().setValue("supplier_shipping",(Object) null);
        }

		// This clearing must come before the in_storage_warehouse block further down, which sets
		// in_storage_org again from the new warehouse. Only the value derived there remains.
		if("in_storage_warehouse".equals(name)){
        	this.getModel().setValue("in_storage_org",(Object) null);
			this.getModel().setValue("in_storage_shipping",(Object) null);
        }

        if("supplier_warehouse".equals(name)){
			this.getModel().setValue("supplier_shipping",(Object) null);
        }

         // The material ids cached by the last material change. They let the event raised by
         // confirmCallBack's restore be recognised and skipped.
         DynamicObject selectedMaterial = (DynamicObject)this.getModel().getValue("material");
		 String newMaterial = this.getPageCache().get("newMaterial");
		 String oldMaterial = this.getPageCache().get("oldMaterial");

		 if (selectedMaterial != null) {
		 	if ("material".equals(name)) {
		 		String selectedMaterialId = String.valueOf(selectedMaterial.getLong("id"));
		 		// Example: after a change from A to B the cache holds old=A, new=B. If the user
		 		// cancels, confirmCallBack swaps them to old=B, new=A and sets material to A. The
		 		// resulting event finds selected id A equal to newMaterial A and returns here, so
		 		// the dialog is not shown again. On the first change the cached old value is null
		 		// and this check is skipped.
		 		if (oldMaterial != null && (Objects.equals(selectedMaterialId, newMaterial) || oldMaterial.equals(newMaterial))) {
		 			return;
		 		}
		 		ChangeData[] changeSet = e.getChangeSet();
		 		String oldValueMasterid = "";
		 		String newValueMasterid = "";
				// Each change row overwrites the cached ids, so the last row wins.
				// oldValueMasterid stays "" when the old value was empty, and the confirm further
				// down relies on that.
				for (ChangeData changeData : changeSet) {
					DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
					DynamicObject newValue = (DynamicObject) changeData.getNewValue();
					changeData.getDataEntity();
					// A "change" whose old and new objects print the same is ignored entirely, so
					// the cache keeps its previous ids.
					if (oldValue != null && newValue != null && newValue.toString().equalsIgnoreCase(oldValue.toString())) {
						return;
					}
				    if (oldValue == null) {
						this.getPageCache().put("oldMaterial", null);
					}else {
						oldValueMasterid = String.valueOf(oldValue.getLong("id"));
						this.getPageCache().put("oldMaterial",oldValueMasterid );
					}
					if (newValue == null) {
						this.getPageCache().put("newMaterial", null);
					}else {
						newValueMasterid = String.valueOf(newValue.getLong("id"));
						this.getPageCache().put("newMaterial", newValueMasterid);
					}

				}

				// Cleared first so that the null check after the loop can tell whether any plan
				// record matched.
				this.getModel().setValue("materialattr", null);
				 // createorg must already be filled; a null value here fails on getLong.
				 DynamicObject createOrgValue = (DynamicObject) this.getModel().getValue("createorg");
				 long createOrg = createOrgValue.getLong("id");
				 // Base-data filter for "mpdm_materialplan" as seen from the create org, combined
				 // with enable "1" and status "C". All matching rows are loaded, and the match is
				 // then searched in memory.
				 QFilter qFilter11 = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", Long.valueOf(createOrg));
				 QFilter qFilter = new QFilter("enable", "=", "1").and("status", "=","C");
				 DynamicObjectCollection materialPlanValue = QueryServiceHelper.query("mpdm_materialplan",
						 "createorg,masterid,materialattr,ctrlstrategy",
						 new QFilter[] { qFilter.and(qFilter11) });
				 DynamicObject materialValue = (DynamicObject) this.getModel().getValue("material");
				 long material = materialValue.getLong("id");
				// The first row whose createorg equals the form's create org id and whose masterid
				// equals the selected material's id supplies materialattr. Objects.equals boxes
				// both longs, so the values are compared. Example: createorg 100, material 555
				// matches only a row (100, 555, attr).
				for(DynamicObject materialPlanObj : materialPlanValue){
					long createorg = materialPlanObj.getLong("createorg");
					long masterid = materialPlanObj.getLong("masterid");
					long materialattr = materialPlanObj.getLong("materialattr");
					if(createorg == createOrg && Objects.equals(masterid, material)){
						this.getModel().setValue("materialattr",materialattr);
						// The confirm is shown only when a material was replaced (the old id is
						// non-empty). Picking the first material never asks. The answer arrives
						// later in confirmCallBack under the id "confirm".
						if (material != 0 && !Objects.equals(oldValueMasterid, "")) {
							ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
							String message = ResManager.loadKDString("修改“物料编码”会清空分录值，确定操作吗？", "MatPlanScopRelaPlugin_10", "mpscmm-msplan-formplugin", new Object[0]);
							this.getView().showConfirm(message, MessageBoxOptions.OKCancel, confirmCallBacks);
						}
						// Returning after the first match skips the error below. The blocks after
						// it key on other field names, so a material change loses nothing by
						// leaving early.
						return;
					}


				}

				// No plan record matched: the error is shown and the material is emptied, so the
				// record cannot keep a material without plan info under this create org.
				if(this.getModel().getValue("materialattr") == null){
					this.getView().showErrorNotification(ResManager.loadKDString("“创建组织”下未维护“已审核”、“可用”的“物料计划信息”，不允许新增“物料与计划范围关系表”。", "MatPlanScopRelaPlugin_8", "mpscmm-msplan-formplugin", new Object[0]));
					this.getModel().setValue("material",(Object)null);
				}
			}
        }

		// The in-storage org is taken from the "invorg" of the first plan-scope warehouse row for
		// this warehouse's masterid. An emptied warehouse leaves the org as cleared above.
		if("in_storage_warehouse".equals(name)){
			 DynamicObject inStorageWarehouse = (DynamicObject)this.getModel().getValue("in_storage_warehouse");
			 if(inStorageWarehouse != null){
				 long masterid = inStorageWarehouse.getLong("masterid");
				 QFilter qFilter = new QFilter("warehouse","=",masterid);
				 DynamicObject value = QueryServiceHelper.queryOne("msplan_planscope_whs", "invorg", new QFilter[] { qFilter });
				 long invorg = value.getLong("invorg");
				 this.getModel().setValue("in_storage_org",invorg);
			 }

		}

		// Plan type "A" makes reorder required, and "E" makes max and min required. Any other
		// value, including null, clears both flags. The flags change only when plantype itself is
		// the changed field.
		String planType = (String)this.getModel().getValue(PLANTYPE);
		if(PLANTYPE.equals(name)){
			if("A".equals(planType)){
				FieldEdit reOrderMustInPut = this.getView().getControl(REORDER);
				reOrderMustInPut.setMustInput(true);

			}else {
				FieldEdit reOrderMustInPut = this.getView().getControl(REORDER);
				reOrderMustInPut.setMustInput(false);
			}

			if("E".equals(planType)){
				FieldEdit maxMustInPut = this.getView().getControl(MAX);
				maxMustInPut.setMustInput(true);
				FieldEdit minMustInPut = this.getView().getControl(MIN);
				minMustInPut.setMustInput(true);

			}else {
				FieldEdit maxMustInPut = this.getView().getControl(MAX);
				maxMustInPut.setMustInput(false);

				FieldEdit minMustInPut = this.getView().getControl(MIN);
				minMustInPut.setMustInput(false);
			}
		}


	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		 super.beforeImportData(e);
		 boolean enableplanscope = PlanScopeHelper.isEnablePlanScope();
		 if(!enableplanscope){
			 String cancelMessage = ResManager.loadKDString("计划范围参数未启用。", "MatPlanScopesListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]);
             e.setCancel(true);
             e.setCancelMessage(cancelMessage);
		 }

	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		 String callBackId = e.getCallBackId();
        if ("confirm".equals(callBackId)) {
            MessageBoxResult result = e.getResult();
            if ("Yes".equals(result.toString())) {
                this.getModel().deleteEntryData("entrymatplanscop");
            } else if ("Cancel".equals(result.toString())) {
                // On cancel the cached ids are swapped before the material is reset to the old id.
                // This swap is what makes propertyChanged return early for the restore (see the
                // example there).
                String oldMaterial = this.getPageCache().get("oldMaterial");
                String newMaterial = this.getPageCache().get("newMaterial");
                this.getPageCache().put("oldMaterial", newMaterial);
                this.getPageCache().put("newMaterial", oldMaterial);
                this.getModel().setValue("material", oldMaterial);
            }
        }
	}



	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String fieldKey= e.getProperty().getName();
		 // Operators are limited to users of the operator groups of the create org's masterid
		 // (buildFilter), and only one may be picked.
		 if (StringUtils.equals(fieldKey, "operator")) {
             QFilter qFilter = buildFilter();
             ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		     showParameter.setMultiSelect(false);
             e.addCustomQFilter(qFilter);
         }

		 // Plan scopes offered are those that appear in any enabled plan-scope warehouse row and
		 // also belong to the create org. The filter goes into the list's filter parameters
		 // instead of addCustomQFilter.
		 if (StringUtils.equals(fieldKey, "planscope")) {
			 DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
			 Long createOrgId = createOrg.getLong("id");
			 QFilter qFilter2 = new QFilter("enable","=","1");
			 DynamicObjectCollection idvalues = QueryServiceHelper.query("msplan_planscope_whs", "planscope.id", new QFilter[] { qFilter2 });
			 Set<Long> ids = new HashSet<>();
			 for(DynamicObject dynamicObject : idvalues){
				 ids.add(dynamicObject.getLong("planscope.id"));
			 }
			   QFilter qFilter =  new QFilter("id","in",ids);
			   QFilter qFilter1 = new QFilter("createorg.id", "=", createOrgId);
			   ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
               showParameter.getListFilterParameter().getQFilters().add(qFilter.and(qFilter1));
         }
		// Supplier orgs come from the org relation service: orgs related to the create org from
		// view type "04" to "05", in direction "toorg". The create org itself is added only if it
		// is an inventory org (fisinventory true).
		if (StringUtils.equals(fieldKey, "supplier_org")) {
             DynamicObject createOrg = (DynamicObject)this.getModel().getValue("createorg");
             Long createOrgId = createOrg.getLong("id");
             OrgRelationParam param = new OrgRelationParam();
             param.setOrgId(createOrgId);
             param.setFromViewType("04");
             param.setToViewType("05");
			 param.setDirectViewType("toorg");
             Map<String, Object> map = OrgUnitServiceHelper.getOrgRelation(param);
             // The service's "data" entry is a list of maps, each read for its "orgId".
             List<Map<String, Object>> isExists = (List)map.get("data");
             List<Long> orgList = new ArrayList<>(isExists.size());
             ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		     showParameter.setMultiSelect(false);
            for (Map<String, Object> exists : isExists) {
				Long orgId = (Long)exists.get("orgId");
				orgList.add(orgId);
			 }

			 // With no related org the method returns before any filter is added. The list is then
			 // unrestricted, and the create org is not added even if it is an inventory org.
			 if (orgList.size() == 0) {
                     return;
             }

			 boolean orgExists = QueryServiceHelper.exists("bos_org", new QFilter[] { (new QFilter("fisinventory", "=", Boolean.valueOf(true))).and("id", "=", createOrgId) });
			 if (orgExists) {
                    orgList.add(createOrgId);
             }

             // Example: related orgs 101 and 102, and create org 100 flagged as inventory, give id
             // in (101, 102, 100).
             QFilter qFilter = new QFilter("id", "in", orgList);
             e.addCustomQFilter(qFilter);
        }
        // Supplier warehouses are those set up in "im_warehousesetup" for the supplier org's
        // masterid, with initstatus "B", startstatus "B" and enable "1". The lookup is blocked
        // until a supplier org is chosen.
        if (StringUtils.equals(fieldKey, "supplier_warehouse")) {
              DynamicObject supplierOrg = (DynamicObject)this.getModel().getValue("supplier_org");
              if (supplierOrg == null) {
                   this.getView().showTipNotification(ResManager.loadKDString("请先选择“供货组织”。", "MatPlanScopRelaPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
                   e.setCancel(true);
              }else{
				  Long masterid = supplierOrg.getLong("masterid");
                  QFilter qFilter1 = new QFilter("initstatus", "=", "B");
                  QFilter qFilter2 = new QFilter("startstatus", "=", "B");
                  QFilter qFilter3 = new QFilter("enable", "=", "1");
                  QFilter qFilter4 = new QFilter("org", "=",masterid);
                  DynamicObjectCollection value = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[] { qFilter1.and(qFilter2).and(qFilter3).and(qFilter4) });
                  List<Long> imWareHouseSetupList = new ArrayList<>();
                  for(DynamicObject imWarehousesetup:value){
					imWareHouseSetupList.add(imWarehousesetup.getLong("warehouse.id"));
				}
				QFilter qFilter = new QFilter("id", "in", imWareHouseSetupList);
				e.addCustomQFilter(qFilter);

			  }
		}

		// Locations offered are the "location" values from the entry rows of the chosen supplier
		// warehouse, found by its masterid.
		if (StringUtils.equals(fieldKey, "supplier_shipping")) {
			DynamicObject supplierWarehouse = (DynamicObject)this.getModel().getValue("supplier_warehouse");
			if (supplierWarehouse == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择“供货仓库”。", "MatPlanScopRelaPlugin_6", "mpscmm-msplan-formplugin", new Object[0]));
				e.setCancel(true);
			}else{
				Long masterid = supplierWarehouse.getLong("masterid");
				QFilter qFilter = new QFilter("id", "=", masterid);
				DynamicObjectCollection value = QueryServiceHelper.query("bd_warehouse", "entryentity.location", new QFilter[] { qFilter });
				List<Long> bdWarehouseList = new ArrayList<>();
				for(DynamicObject bdWarehouse:value){
					bdWarehouseList.add(bdWarehouse.getLong("entryentity.location"));
				}
				QFilter qFilter1 = new QFilter("id", "in", bdWarehouseList);
				e.addCustomQFilter(qFilter1);

			}
		}

		// Same location lookup as for the supplier side, but driven by the in-storage warehouse.
		if (StringUtils.equals(fieldKey, "in_storage_shipping")) {
			DynamicObject inStorageWarehouse = (DynamicObject)this.getModel().getValue("in_storage_warehouse");
			if (inStorageWarehouse== null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择“入库仓库”。", "MatPlanScopRelaPlugin_7", "mpscmm-msplan-formplugin", new Object[0]));
				e.setCancel(true);
			}else{
				Long masterid = inStorageWarehouse.getLong("masterid");
				QFilter qFilter = new QFilter("id", "=", masterid);
				DynamicObjectCollection value = QueryServiceHelper.query("bd_warehouse", "entryentity.location", new QFilter[] { qFilter });
				List<Long> bdWarehouseList = new ArrayList<>();
				for(DynamicObject bdWarehouse:value){
					bdWarehouseList.add(bdWarehouse.getLong("entryentity.location"));
				}
				QFilter qFilter1 = new QFilter("id", "in", bdWarehouseList);
				e.addCustomQFilter(qFilter1);

			}
		}


		// In-storage warehouses are those linked in "msplan_planscope_whs" to both the create
		// org's masterid and the chosen plan scope's masterid. Without a plan scope the lookup is
		// cancelled with a tip.
		if (StringUtils.equals(fieldKey, "in_storage_warehouse")) {
			DynamicObject supplierWarehouse = (DynamicObject)this.getModel().getValue("createorg");
			long masterid = supplierWarehouse.getLong("masterid");
			DynamicObject planScopeValue = (DynamicObject)this.getModel().getValue("planscope");
			if (planScopeValue != null) {
				long planScope = planScopeValue.getLong("masterid");
				DynamicObjectCollection value = QueryServiceHelper.query("msplan_planscope_whs", "warehouse.id", new QFilter[] { (new QFilter("createorg", "=", Long.valueOf(masterid))).and("planscope","=",Long.valueOf(planScope)) });
				List<Long> msplanPlanscopeWhsList = new ArrayList<>();
				for(DynamicObject msplanPlanscopeWhs:value){
					msplanPlanscopeWhsList.add(msplanPlanscopeWhs.getLong("warehouse.id"));
				}
				QFilter qFilter = new QFilter("id", "in", msplanPlanscopeWhsList);
				e.addCustomQFilter(qFilter);
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写“计划范围”。", "MatPlanScopRelaPlugin_11", "mpscmm-msplan-formplugin", new Object[0]));
			    e.setCancel(true);
			}

		}

		// Supply networks are limited to the create org when one is set. Otherwise the list opens
		// without this filter.
		if(StringUtils.equals(fieldKey, "supplynetwork") ){
            DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
            if (createorg != null) {
                long id =createorg.getLong("id");
                QFilter qFilter = new QFilter("createorg", "=", Long.valueOf(id));
                e.addCustomQFilter(qFilter);
            }

        }

	}


	/**
	 * Requires createorg to be filled, since its masterid selects the operator groups whose users
	 * may be chosen.
	 */
	private QFilter buildFilter() {
        DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
        long masterid = createorg.getLong("masterid");
        Set<Long> operatorList = PlanOperatorGroupHelper.getOperatorUserByGroup(masterid);
        return new QFilter("id", "in", operatorList);
    }
}
