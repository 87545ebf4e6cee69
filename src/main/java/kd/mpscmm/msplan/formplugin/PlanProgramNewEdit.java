/*
 * Drives the multi-organization variant of the plan program edit form, used when the app is mrp. A
 * "mul" custom parameter marks that mode. It is set in preOpenForm for records that isNewPage
 * accepts, or in afterCopyData, and it then decides which controls are shown and which flags are
 * stamped before save, submit or audit. Picking the multi-organization scheme never uses a normal
 * lookup: beforeF7Select cancels it and opens a modal msplan_selectmul form. That form's return
 * data fills mul, the serialized organization id lists and step. setBillListFilter then narrows
 * the two organization lists to the chosen scheme and organizations, and it runs again after each
 * create, copy or load.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 计划方案(新)-属性界面插件类 ,计划方案选择界面插件，主要用于处理设置计划方案适用多组织范围时选择将计划方案用到的组织范围
 * </p>
 * 
 */
public class PlanProgramNewEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Keys of the two list controls, and the organization field names and property keys that the
	 * list filters and change-tracking reset use.
	 */
	private static final String BILLLISTAP ="billlistap";//已选计划方案组织的列表
	private static final String BILLLISTAP1 ="billlistap1";//已选存货策略组织的列表
	private static final String DEMANDORG="demandorg";//计划组织
	private static final String STOCKDEMANDORG="stockdemandorg";//存货策略组织
	private static final String MUL="mul";//多组织计划方案
	private static final String ID="id";
	private static final String NAME="name";
	private static final String ORGRANGID = "orgrangid";
	private static final String ENTRYDEMANDORG="entrydemandorg";//计划组织
	private static final String ENTRYINVSTRATEGY = "entryinvstrategy";//存货策略组织
	
	 /**
	  * Runs before the form opens, so the mode flag is already present when afterBindData and
	  * afterCreateNewData read it.
	  */
	 @Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		BaseShowParameter formShowParameter = (BaseShowParameter) e.getFormShowParameter();
		String appId = formShowParameter.getAppId();
		if("mrp".equals(appId)) {
			Object pkId = formShowParameter.getPkId();
			// Only existing records are looked up; a new bill has no pkId and keeps whatever
			// custom parameter the caller passed.
			if(pkId !=null && this.isNewPage(pkId,formShowParameter.getFormConfig().getEntityTypeId())) {
				Object custom_mul = formShowParameter.getCustomParam("mul");
				if(custom_mul == null) {
					formShowParameter.setCustomParam("mul", "1");
				}
			}
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit mul = this.getControl("mul");
		// The lookup on mul is always replaced by the selection dialog; see beforeF7Select.
		mul.addBeforeF7SelectListener(this);
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setOrgEntryVis();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		String appId = this.getView().getFormShowParameter().getAppId();
		if("mrp".equals(appId)) {
			Object mul = this.getView().getFormShowParameter().getCustomParam("mul");
			// A new bill has no scheme yet, so both lists start with an empty scheme id and an
			// empty organization list.
			if(mul!=null) {
				List<Long> idLists = new ArrayList<>(8);
				setBillListFilter(BILLLISTAP, "", idLists);
				setBillListFilter(BILLLISTAP1, "", idLists);
			}
			
		}	
	}
	
	@Override
	public void afterCopyData(EventObject e) {
		String appId = this.getView().getFormShowParameter().getAppId();
		if("mrp".equals(appId)) {
			// A copy keeps its mode according to the copied mul value. Without one, "old" is set,
			// which suppresses the notice that setOrgEntryVis would otherwise show.
			DynamicObject mul = this.getModel().getDataEntity(true).getDynamicObject("mul");
			if(mul!=null) {
				this.getView().getFormShowParameter().setCustomParam("mul", "1");
			}else {
				this.getView().getFormShowParameter().setCustomParam("old", "1");
			}
			List<Long> idLists = new ArrayList<>(8);
			Object id = "";
			if(mul instanceof DynamicObject) {
				id = mul.get("id");
				Object orgidList = this.getModel().getValue("selorgrangid_tag");
				if(orgidList!=null) {
					// selorgrangid_tag holds a Base64-serialized list of organization ids, written
					// by closedCallBack from the dialog's orgidList_s.
					idLists = (List) SerializationUtils.deSerializeFromBase64(orgidList.toString());
				}
			}
			setBillListFilter(BILLLISTAP, id, idLists);
			setBillListFilter(BILLLISTAP1, id, idLists);
		}	
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		String appId = this.getView().getFormShowParameter().getAppId();
		if("mrp".equals(appId)) {

			// Same refresh as after a copy, but based on the saved mul and selorgrangid_tag
			// values.
			Object mul =  this.getModel().getValue("mul");
			List<Long> idLists = new ArrayList<>(8);
			Object id = "";
			if(mul instanceof DynamicObject) {
				id = ((DynamicObject) mul).get("id");
				Object orgidList = this.getModel().getValue("selorgrangid_tag");
				if(orgidList!=null) {
					idLists = (List) SerializationUtils.deSerializeFromBase64(orgidList.toString());
				}
			}
			setBillListFilter(BILLLISTAP, id, idLists);
			setBillListFilter(BILLLISTAP1, id, idLists);
		}	
	}	
	
	/**
	 * In multi-organization mode, the manual organization entry and its row buttons are hidden and
	 * mul becomes required. Otherwise mul is hidden and the entry's demand organization is
	 * required instead.
	 */
	private void setOrgEntryVis() {
		String appId = this.getView().getFormShowParameter().getAppId();
		if("mrp".equals(appId)) {
			Object mul = this.getView().getFormShowParameter().getCustomParam("mul");
			if(mul!=null) {
				this.getView().setVisible(false, "orgentryentity","newentry","deleteentry");
				BasedataEdit mulb = this.getControl("mul");		
				mulb.setMustInput(true);
			}else {
				this.getView().setVisible(false, "mul","flexpanelapmul");
				
				BasedataEdit entrydemandorg = this.getControl("entrydemandorg");		
				entrydemandorg.setMustInput(true);
				
				// The notice that the form switched to the non-wizard view is skipped for copies,
				// which carry the "old" parameter.
				Object old = this.getView().getFormShowParameter().getCustomParam("old");
				if(old==null) {
					this.getView().showTipNotification(ResManager.loadKDString("当前计划方案未启用多组织供需关系，已切换为非向导维护界面。", "PlanProgramBaseNewPlugin_45", "mpscmm-msplan-formplugin",new Object[0]));
				}
			}						
		}else {
			this.getView().setVisible(false, "mul","flexpanelapmul");
			
			BasedataEdit entrydemandorg = this.getControl("entrydemandorg");		
			entrydemandorg.setMustInput(true);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// In multi-organization mode, save, submit and audit all mark the bill with isnew = true
		// and an isNew operation variable. Only submit and audit also reset step to "-2".
		if (e.getSource() instanceof Save || e.getSource() instanceof Submit || e.getSource() instanceof Audit) {
			Object mul = this.getView().getFormShowParameter().getCustomParam("mul");
			if(mul!=null) {
				if(e.getSource() instanceof Submit || e.getSource() instanceof Audit) {
					this.getModel().setValue("step", "-2");
				}
				this.getModel().setValue("isnew", true);
				FormOperate operate = (FormOperate) e.getSource();
				operate.getOption().setVariableValue("isNew", "true");
			}		
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Clears the change flags of the scheme and organization tracking fields, so that values
		// set by the dialog are not counted as business changes when the form closes.
		setBizChanged(this.getModel().getDataEntity(true), false, ORGRANGID+"_tag",ORGRANGID,MUL,"selorgrangid","selorgrangid_tag","step");
	}
	
	/**
	 * For each key found in the entity type, sets that property's change flag. For a base data
	 * property, the matching "_id" property is set too if it exists. Keys that are not found are
	 * skipped.
	 */
	public void setBizChanged(DynamicObject dataEntity, boolean isChanged, String... propKeys) {
		DataEntityState dataEntityState = dataEntity.getDataEntityState();
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		for (String propKey : propKeys) {
			IDataEntityProperty property = (IDataEntityProperty) properties.get(propKey);
			if (property != null) {
				dataEntityState.setBizChanged(property.getOrdinal(), isChanged);
				if (property instanceof BasedataProp) {
					property = (IDataEntityProperty) properties.get(propKey + "_id");
					Optional.ofNullable(property)
							.ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), isChanged));
				}
			}
		}
	}	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
	
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Handles only the return of the msplan_selectmul dialog opened by openPage; other
		// callbacks pass through to the base class.
		if("select".equals(actionId)){
		
			Object returnData = e.getReturnData();	
			if(returnData != null){
				// The returned map carries id (the chosen scheme), orgidList and orgidList_s. The
				// first list is stored in orgrangid_tag and the second in selorgrangid_tag.
				Map<String, Object> mapData = (Map<String, Object>) returnData;
				Object id = mapData.get("id");
				this.getModel().setValue("mul", id);		
				Object orgidList = mapData.get("orgidList");
				Object orgidList_s = mapData.get("orgidList_s");
				this.getModel().setValue("orgrangid_tag", orgidList);
				this.getModel().setValue("selorgrangid_tag", orgidList_s);
				this.getModel().setValue("step", "-2");
				List<Long> idLists = new ArrayList<>(8);
				if(orgidList!=null) {
					// The lists are refreshed right away with orgidList, whereas afterLoadData
					// later rebuilds them from selorgrangid_tag.
					idLists = (List) SerializationUtils.deSerializeFromBase64(orgidList.toString());
				}				
				setBillListFilter(BILLLISTAP,id,idLists);
				setBillListFilter(BILLLISTAP1,id,idLists);
			}
		}
	}
	
	/**
	 * Builds the data filters for one organization list: parentdnyid equals the scheme id as text,
	 * enable = "1", and demandorg in idLists. For BILLLISTAP1, stockdemandorg must be non-zero;
	 * for the other list, demandorg must be non-zero. Setting the filters clears the current
	 * selection and reloads the list.
	 */
	private void setBillListFilter(String sign,Object id,List<Long> idLists) {
		List<QFilter> qFlist = new ArrayList<>(8);
		BillList billList = this.getControl(sign);
		// id must not be null, because toString is called on it; the callers pass "" when no
		// scheme is set.
		QFilter qFilter_p = new QFilter("parentdnyid", "=", id.toString());
		qFlist.add(qFilter_p);
		qFlist.add(new QFilter("enable", "=", "1"));	
		QFilter qFilter_org =null; 
		if(BILLLISTAP1.equals(sign)) {
			qFlist.add(new QFilter(STOCKDEMANDORG, "!=", 0));
			qFilter_org =new QFilter(DEMANDORG, "in", idLists); 
		}else {
			qFlist.add(new QFilter(DEMANDORG, "!=", 0));		
			qFilter_org = new QFilter(DEMANDORG, "in", idLists);
		}	
		qFlist.add(qFilter_org);
		billList.setDataPermQFilters(qFlist);
		billList.setClearSelection(true);
		billList.refresh();
	}
	
	/**
	 * Opens the scheme selector as a modal form. When a scheme is already chosen, its id and
	 * selorgrangid_tag are passed under "message" so the dialog can preselect them. The result
	 * returns through closedCallBack with action id "select".
	 */
	private void openPage() {
		
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("msplan_selectmul");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		Object mul = this.getModel().getValue("mul");
		if(mul!=null) {
			Long id = ((DynamicObject) mul).getLong(ID);
			Object orgList = this.getModel().getValue("selorgrangid_tag");
			Map<String,Object> map = new HashMap<>(8);
			map.put("mulid", id);
			map.put("orgidList", orgList);
			formShowParameter.setCustomParam("message", map);
		}		
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "select"));
		this.getView().showForm(formShowParameter);
	
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String propertyName = e.getProperty().getName();
		if(MUL.equals(propertyName)) {
			// The standard lookup is cancelled so that the custom selector is used instead.
			e.setCancel(true);
			openPage();
		}		
	}
	
	/**
	 * Reads isnew and mul of the record with the given id. It returns true when the record exists
	 * and either isnew is true or mul is non-null and not "0". For example, isnew false with mul
	 * "0" gives false. Any form id other than mrp_cps_planpro is queried as mrp_planprogram.
	 */
	private Boolean isNewPage(Object focusRowPkId, String formid) {
		if(!"mrp_cps_planpro".equals(formid)) {
			formid = "mrp_planprogram";
		}
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(formid,
				"isnew,mul",
				new QFilter[]{new QFilter("id", "=",Long.valueOf(focusRowPkId.toString()))});
		if(dynamicObject!=null && (dynamicObject.getBoolean("isnew") || (dynamicObject.getString("mul")!= null && !"0".equals(dynamicObject.getString("mul"))))) {
			return true;
		}
		return false;
	}
}
