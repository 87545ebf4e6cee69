/*
 * Backs the edit form of a resource registration configuration: business type narrows the
 * model-type combo, and the two together limit which target entity can be picked. Picking an
 * entity fills the field entry (entryentity) from that entity's metadata, after removing excluded
 * fields. The data source grid (entryentityds) mirrors mrp_resource_dataconfig records whose
 * cgnumber points at this record. It is loaded after binding, checked before save or submit, and
 * written back after a successful save or submit. Deleted grid rows wait in the page cache under
 * "delIds" until then. Two toolbar buttons open the data source manager and the index list, but
 * only for a saved record.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.common.consts.BillFieldTransferNotSelectFieldConst;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.formplugin.pojo.ResourceDataPOJO;

/**
 * Acts as its own item-click, F7-select and cell-click listener; registerListener attaches it to
 * the individual controls, and every handler branches on the field or item key it receives.
 */
public class ResourceRigisterConfigEdit extends AbstractBasePlugIn implements ItemClickListener, BeforeF7SelectListener, CellClickListener {

    private static final String BUSINESSENTITY = "businessentity";
    private static final String ENTRYENTITY = "entryentity";
    private static final String DATABASENTITY= "databasentity";
    private static final String SIGNID = "signid";
    private static final String SIGNNAME = "signname";
    private static final String DATATYPE = "datatype";
    private static final String BIZDATATYPE = "bizdatatype";
    private static final String DEFAULTVALUE = "defaultvalue";
    private static final String SRCTYPE = "srctype";
    private static final String FORMID = "mrp_resourcedata_manager";
    private static final String MRP_RESOURCE_DATACONFIG = "mrp_resource_dataconfig";
    private static final String BARDATASOURCESETUP = "bardatasourcesetup";
    private static final String BARINDEXSETUP = "barindexsetup";
    private static final String RESOURCENUMID ="resourcenumid";
    private static final String MRP_INDEXCONFIG = "mrp_indexconfig";
    private static final String TYPE = "type";
    private static final String RESOURCENUM ="resourcenum";
    private static final String CUSTPARAM_RESOURCEID="resourceindexid";
    private static final String SUPPLY_ID = "0P88ZX8KL8P3";
    private static final String DEMAND_ID = "0P89LIWGDWP7";
    /**
     * Passed to getEntityList as the fparentid value, so that the entity numbers designed under it
     * can be used as F7 filters for relativetransfer and for model type 03.
     */
    private static final String BOMEXPAND_ID = "0P89=T3YXR6K";
    private static final String RELATIVERESOURCE = "relativeresource";
    private static final String RELATIVETRANSFER = "relativetransfer";
    private static final String OUTPUTTYPE = "outputtype";
    private static final String OUTPUTMAPPING = "outputmapping";
    private static final String OUTTOSUPPLY = "outtosupply";
    private static final String BUSINESSTYPE = "businesstype";
    private static final String ENTRYENTITYDS = "entryentityds";
    private static final String BILLFIELDTRANSFERDS = "billfieldtransferds";
    private static final String FILTERDESCDS ="filterdescds";
    private static final String FILTERVALUEDS = "filtervalueds";
    private static final String SRCBILLDS = "srcbillds";
    /**
     * Column order for the TableValueSetter in initEntryentityds; the Object[] passed to addRow
     * there must list its values in exactly this order, or values land in the wrong grid columns.
     */
    private static final String[] fields = new String[]{"idds","numberds","nameds","billfieldtransferds","srcbillds","filtervalueds","filterdescds","createrds","createdateds","modifierds","modifydateds","issystemdesign"};
    /**
     * Parent form ids that afterBindData compares, ignoring case, to decide which business type
     * options to show.
     */
    private static final String MRP_APPHOME = "mrp_apphome";
    private static final String MPS_APPHOME = "mps_apphome";

	@Override
	public void registerListener(EventObject e) {
	    super.registerListener(e);
	    // Both toolbar items are dispatched in itemClick, which lowercases the key before
	    // comparing it with these constants.
	    this.addItemClickListeners(new String[]{BARDATASOURCESETUP, BARINDEXSETUP});

	    BasedataEdit relativeTransfer = this.getView().getControl(RELATIVETRANSFER);
	    if(relativeTransfer != null)
	    	relativeTransfer.addBeforeF7SelectListener(this);
	    
	    BasedataEdit businessentity = this.getView().getControl("businessentity");
	    if(businessentity != null)
	    	businessentity.addBeforeF7SelectListener(this);
	    
	    if (getControl(OUTPUTMAPPING) != null) {
	    	BasedataEdit outputMapping = getControl(OUTPUTMAPPING);
	    	outputMapping.addBeforeF7SelectListener(this);
		}
	    
	    if (getControl(OUTTOSUPPLY) != null) {
	    	BasedataEdit outToSupply = getControl(OUTTOSUPPLY);
	    	outToSupply.addBeforeF7SelectListener(this);
		}
        
	    // Cell clicks on this grid let the filterdescds column open the condition dialog in
	    // cellClick.
	    EntryGrid entryGrid = this.getView().getControl(ENTRYENTITYDS);
	    if(entryGrid != null)
	    	entryGrid.addCellClickListener(this);
	    
	    if (this.getControl(BILLFIELDTRANSFERDS) != null) {
	    	BasedataEdit billfieldtransferds = this.getControl(BILLFIELDTRANSFERDS);
	    	billfieldtransferds.addBeforeF7SelectListener(this);
		}
	  
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is read; its row index matters only for the data
		// source grid columns handled in the last case.
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int row = changeData[0].getRowIndex();
	
		switch(name) {
			case BUSINESSENTITY:
				// 关联实体修改时自动带出实体字段
				boolean flag = checkEntityIsNotEmpty() || checkBillDatasIsNotEmpty();
				if(flag) {
					// The old value is handed back through ControlUtil.setOldValue, and the
					// biz-changed flag of businessentity_id is cleared, so the rollback itself
					// does not leave the record marked as changed.
					ControlUtil.setOldValue(this.getView(), this.getModel(), this.getModel().getDataEntity(), BUSINESSENTITY, oldValue);
					int ordinal = this.getModel().getProperty("businessentity_id").getOrdinal();
					this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
					this.getView().showTipNotification(ResManager.loadKDString("数据源配置不为空，不允许修改目标实体。", "ResourceRigisterConfigEdit_10", "mpscmm-msplan-formplugin", new Object[0]));
					return;
				}
				
				// Both fields are filtered by the current businessentity in beforeF7Select, so
				// choices made for the previous entity are dropped.
				this.getModel().setValue(OUTTOSUPPLY, null);
				this.getModel().setValue(OUTPUTMAPPING, null);
				
				// With no entity there are no fields to map, so the entry buttons and outtosupply
				// are disabled, just as afterBindData does for a record without an entity.
				if(newValue == null) {
					this.getView().setEnable(Boolean.FALSE,"newentry","deleteentry","moveentryup","moveentrydown","outtosupply");
					return;  
				}	
				// queryMetaDataInfo writes many cells row by row; doing that between beginInit and
				// endInit keeps those writes in init mode instead of handling each one as a user
				// edit.
				this.getModel().beginInit();
				//通过关联实体获取实体字段和数据底层数据库编码值
				queryMetaDataInfo();
				this.getModel().endInit();
				setFiledMustEnable();
				this.getView().setEnable(Boolean.TRUE, "newentry","deleteentry","moveentryup","moveentrydown","outtosupply");
				// relativetransfer is filtered on srcbill.id equal to the entity, so it is cleared
				// once the entity changes.
				this.getModel().setValue(RELATIVETRANSFER, null);
                break;
			// Also runs when the BUSINESSTYPE case below sets the type to "", "04", "10" or "02",
			// so those programmatic changes pass through the same check and entity reset.
			case TYPE:
				if (newValue != null) {
					String value = (String)newValue;
					// An empty type disables and clears the entity, because beforeF7Select cannot
					// build an entity filter without a type.
					if (StringUtils.isEmpty(value)) {
						this.getModel().setValue(BUSINESSENTITY, null);
						this.getView().setEnable(false, BUSINESSENTITY);
					}else {
						this.getView().setEnable(true, BUSINESSENTITY);
					}

					// 类型不能修改时提示
					boolean hasDataSources = checkEntityIsNotEmpty() || checkBillDatasIsNotEmpty();
					if(hasDataSources) {
						ControlUtil.setOldValue(this.getView(), this.getModel(), this.getModel().getDataEntity(), TYPE, oldValue);
						int ordinal = this.getModel().getProperty(TYPE).getOrdinal();
						this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
						this.getView().showTipNotification(ResManager.loadKDString("数据源配置不为空，不允许修改模型类型。", "ResourceRigisterConfigEdit_11", "mpscmm-msplan-formplugin", new Object[0]));
						return;
					}
					
					this.getModel().setValue(BUSINESSENTITY, null);
					// The field rows were read from the old entity's metadata, so they are dropped
					// together with the entity.
					this.getModel().deleteEntryData(ENTRYENTITY);
				}else {
					// A null type only disables the entity field; unlike the empty-string case,
					// its value and the field rows are kept.
					this.getView().setEnable(false, BUSINESSENTITY);
				}
				
				// 设置字段是否可见并且必录
				setFiledMustEnable();
				
				break;
				
			// outputtype follows the destbill of the chosen mapping and is cleared together with
			// it.
			case OUTPUTMAPPING:
				DynamicObject outputmapping = (DynamicObject)this.getModel().getValue(OUTPUTMAPPING);
				if (outputmapping != null) {
					this.getModel().setValue(OUTPUTTYPE, outputmapping.get("destbill"));
				}else {
					this.getModel().setValue(OUTPUTTYPE, null);
				}
				
				break;
			// The business type decides which model types the type combo offers and whether that
			// combo stays editable.
			case BUSINESSTYPE:
				if (newValue != null) {
				    String value = (String)newValue;
				    // 业务类型是否可修改提示
				    boolean isModified = checkIsModify((String) oldValue,value);
				    if(!isModified) {
						boolean hasDataSources = checkEntityIsNotEmpty() || checkBillDatasIsNotEmpty();
						if(hasDataSources) {
							ControlUtil.setOldValue(this.getView(), this.getModel(), this.getModel().getDataEntity(), BUSINESSTYPE, oldValue);
							int ordinal = this.getModel().getProperty("businesstype").getOrdinal();
							this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
							this.getView().showTipNotification(ResManager.loadKDString("数据源配置不为空，不允许修改业务类型。", "ResourceRigisterConfigEdit_12", "mpscmm-msplan-formplugin", new Object[0]));
							return;
						}
					}

					// 选择不同的业务类型，模型类型支持切换性
					ComboEdit comboEditType = (ComboEdit)this.getControl(TYPE);
					ComboProp property = (ComboProp)comboEditType.getProperty();
					List<ValueMapItem> listValue = property.getComboItems();
					List<String> showlst = new ArrayList(4);
					if (!StringUtils.isEmpty(value)) {
						if ("04".equals(value)) {
							showlst.add("04");
							// false is passed as the enable flag, so for business type 04 the type
							// combo becomes read-only and stays at 04.
							setComboItemsAndLock(comboEditType, listValue, showlst, false);
							this.getModel().setValue(TYPE, "04");
						}else if ("05".equals(value)) {
							showlst.add("05");
							showlst.add("06");
							setComboItemsAndLock(comboEditType, listValue, showlst, true);
							this.getModel().setValue(TYPE, "");
						}else if ("06".equals(value)) {
							showlst.add("07");
							showlst.add("08");
							setComboItemsAndLock(comboEditType, listValue, showlst, true);
							this.getModel().setValue(TYPE, "");
						}else if ("10".equals(value)) {
							showlst.add("10");
							setComboItemsAndLock(comboEditType, listValue, showlst, true);
							this.getModel().setValue(TYPE, "10");
						}else if ("09".equals(value) || "11".equals(value)) {
							showlst.add("01");
							showlst.add("02");
							setComboItemsAndLock(comboEditType, listValue, showlst, true);
							this.getModel().setValue(TYPE, "02");
						}
						else {
							showlst.add("01");
							showlst.add("02");
							showlst.add("03");
							setComboItemsAndLock(comboEditType, listValue, showlst, true);
							if (!showlst.contains(oldValue) && StringUtils.isNotEmpty((String)oldValue)) {
								this.getModel().setValue(TYPE, "");
							}
						}
					}else {
						// A cleared business type restores every combo item from the property
						// metadata and enables the type combo again.
						List<ComboItem> items = listValue.stream().map(item -> new ComboItem(item.getName(), item.getValue())).collect(Collectors.toList());
						comboEditType.setComboItems(items);
						comboEditType.setEnable(TYPE, true, 0);
					}
				}
				
				// Runs after the type may have been reset above. When the business type had an
				// earlier value, the entity is cleared unless the type is 03; for example, going
				// from 01 to 02 with type 02 clears the entity.
				String type = (String) this.getModel().getValue(TYPE);				
				if (StringUtils.isNotEmpty((String) oldValue)&&!"03".equals(type)) {    
					this.getModel().setValue(BUSINESSENTITY, null);				
				}
				
				setFiledMustEnable();
				break;
			// The filter was built against the previous source bill's fields, so the filter JSON
			// and its description on that row are both reset.
			case BILLFIELDTRANSFERDS:
				this.getModel().setValue(FILTERDESCDS, null, row);
				this.getModel().setValue(FILTERVALUEDS, null, row);
				
				// 数据源名称是否需要设置默认值
				String srcbillName = "";
				// The old mapping's source bill name is kept so the code can tell whether nameds
				// still holds that default or was typed by the user.
				if (oldValue != null) {
					DynamicObject oldtransferds = (DynamicObject)oldValue;
					srcbillName = oldtransferds.getString("srcbill.name");
				}

				String nameds = (String) this.getModel().getValue("nameds", row);					
				if (newValue != null) {

					DynamicObject billfieldtransferds = (DynamicObject)newValue;
					this.getModel().setValue(SRCBILLDS, billfieldtransferds.get("srcbill.id"), row);
					// The name follows the new source bill only when it is empty or still equals
					// the old default. For example, a name equal to the old bill's name is
					// replaced, while a user-entered name is kept.
					if(StringUtils.isEmpty(nameds)||StringUtils.equals(nameds, srcbillName)) {
						this.getModel().setValue("nameds", billfieldtransferds.get("srcbill.name"), row);
					}
				}else {
					if (StringUtils.isNotEmpty(nameds) && StringUtils.equals(nameds, srcbillName)) {
						this.getModel().setValue("nameds", null);				
					}
				}
				break;
			default:
				break;		
        }
	}
	
	private void setComboItemsAndLock(ComboEdit comboEditType, List<ValueMapItem> listValue, List<String> showlst, boolean islock) {
		// Filters the metadata items to those whose value is in showlst and keeps their metadata
		// order; islock is passed straight to setEnable at index 0, so true leaves the type combo
		// editable and false makes it read-only.
		List<ComboItem> items = listValue.stream().filter(p -> showlst.contains(p.getValue())).map(item -> new ComboItem(item.getName(), item.getValue())).collect(Collectors.toList());
		comboEditType.setComboItems(items);
		comboEditType.setEnable(TYPE, islock, 0);
	}
	
	// 业务类型是否可修改提示
	private boolean checkIsModify(String oldValue, String newValue) {
		String type = (String) this.getModel().getValue(TYPE);
		List<String> listVal = new ArrayList<String>(3);
		listVal.add("01");
		listVal.add("02");
		listVal.add("03");
		if (listVal.contains(newValue) && "03".equals(type)) {
			return true;
		}
		if (StringUtils.isEmpty(oldValue)) {
			List<String> list = new ArrayList<String>(16);
			if ("01".equals(newValue)) {
				list.add("mrp_demandbill_model_inh");
				list.add("mrp_supply_model_inh");
				list.add("mrp_cmpl_supplymodel");
				list.add("mrp_supply_month_order");
				list.add("mrp_supply_week_order");
			}
			if ("02".equals(newValue)) {
				list.add("msplan_invlevel_demand");
				list.add("msplan_invlevel_supply");			
			}
			if ("03".equals(newValue)) {
				list.add("mrp_mftstock_demandbill");
				list.add("mrp_supply_model_mft");						
			}
			if ("04".equals(newValue)) {
				list.add("mrp_pls_order");					
			}
			DynamicObject businessentity = (DynamicObject) this.getModel().getValue(BUSINESSENTITY);
			// Entity numbers are compared with the entity's primary key value; an empty entity or
			// an unmatched new value (no list entries) returns false.
			if (businessentity != null && list.contains(String.valueOf(businessentity.getPkValue()))) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * 校验数据源配置分录是否有数据
	 */
	private boolean checkEntityIsNotEmpty() {
		DynamicObjectCollection entryentityds = this.getModel().getEntryEntity(ENTRYENTITYDS);
		if (entryentityds != null && !entryentityds.isEmpty()) {
			return entryentityds.stream().anyMatch(p -> StringUtils.isNotEmpty(p.getString("nameds"))||p.getDynamicObject("billfieldtransferds")!=null);		
		}
		return false;
	}
	
	protected boolean checkBillDatasIsNotEmpty() {
		// Reads a JSON array of ResourceDataPOJO from the page cache key billDatas; a missing key
		// and a stored empty array both return false.
		String billDatas = this.getPageCache().get("billDatas");
		if(StringUtils.isNotEmpty(billDatas)) {
			List<ResourceDataPOJO> billDatasList = JSON.parseArray(billDatas, ResourceDataPOJO.class);
			return !billDatasList.isEmpty();
		}
		return false;
	}
	
	/**
     * 控制字段是否必录和可见,只在propertyChange和beforeBindData时调用
     */
    private void setFiledMustEnable(){
    	String businesstype = (String) this.getModel().getValue(BUSINESSTYPE);
    	String type = (String) this.getModel().getValue(TYPE);
    	
    	BasedataEdit outtosupply = this.getControl(OUTTOSUPPLY);
    	if (("01".equals(businesstype) || "02".equals(businesstype)) && "01".equals(type)) {
			outtosupply.setMustInput(true);
			this.getView().setVisible(Boolean.TRUE, OUTTOSUPPLY);
		}else {
			outtosupply.setMustInput(false);
			this.getView().setVisible(Boolean.FALSE, OUTTOSUPPLY);
		}
    	
    	if (!"01".equals(type)) {
			this.getModel().setValue(OUTTOSUPPLY, null);
		}
    	
    	BasedataEdit outputmapping = this.getControl(OUTPUTMAPPING);
		BasedataEdit resource = this.getView().getControl(RELATIVERESOURCE);
		BasedataEdit transfer = this.getView().getControl(RELATIVETRANSFER);
    	// For example, business type 01 with type 02 makes outputmapping, relativeresource and
    	// relativetransfer required and shows all four type-02 fields, while business type 02 with
    	// type 02 shows them as optional.
    	if (("01".equals(businesstype)) && "02".equals(type)) {
			outputmapping.setMustInput(true);
			resource.setMustInput(true);
			transfer.setMustInput(true);	
			this.getView().setVisible(Boolean.TRUE, OUTPUTTYPE, OUTPUTMAPPING, RELATIVERESOURCE, RELATIVETRANSFER);
		}else if (("02".equals(businesstype)) && "02".equals(type)) {
			// 库存
			outputmapping.setMustInput(false);
			resource.setMustInput(false);
			transfer.setMustInput(false);	
			this.getView().setVisible(Boolean.TRUE, OUTPUTTYPE, OUTPUTMAPPING, RELATIVERESOURCE, RELATIVETRANSFER);
		}else if (("08".equals(businesstype)) && "02".equals(type)) {
			resource.setMustInput(false);
			transfer.setMustInput(false);
			this.getView().setVisible(Boolean.TRUE, OUTPUTMAPPING, RELATIVERESOURCE, RELATIVETRANSFER);
		}else if (("12".equals(businesstype)) && "02".equals(type)) {
			resource.setMustInput(true);
			transfer.setMustInput(true);
			this.getView().setVisible(Boolean.TRUE, RELATIVERESOURCE, RELATIVETRANSFER);
		}
    	else {
			outputmapping.setMustInput(false);
			resource.setMustInput(false);
			transfer.setMustInput(false);
			this.getView().setVisible(Boolean.FALSE, OUTPUTTYPE, OUTPUTMAPPING, RELATIVERESOURCE, RELATIVETRANSFER);
		}
    	
    	if (!"02".equals(type)) {
			this.getModel().setValue(OUTPUTTYPE, null);
			this.getModel().setValue(OUTPUTMAPPING, null);
			this.getModel().setValue(RELATIVERESOURCE, null);
			this.getModel().setValue(RELATIVETRANSFER, null);
		}
    }

    /**
     * 从model的当前值中，获取相关的业务实体meta和编码信息
     */
    private void queryMetaDataInfo(){
        //先清除实体
        this.getModel().deleteEntryData(ENTRYENTITY);

        //获取字段
        MainEntityType dataEntityType = getMainEntityType("businessentity");
        if(dataEntityType != null){
            // The entity's database alias goes into databasentity, and its biz-changed flag is
            // reset so that filling this derived value does not count as a user change.
            String alias =dataEntityType.getAlias();
            this.getModel().setValue("databasentity",alias);
            // 重置数据库编码字段的业务变更状态
            int ordinal = this.getModel().getProperty("databasentity").getOrdinal();
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            
            // Excluded fields come out before the rows are created, so the row count equals the
            // number of fields that remain.
            this.removeFields(allFields, dataEntityType);
            
            if(null != allFields && allFields.size()>0){
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY,allFields.size());
                int rowIndex = 0;
                // Rows are filled in the map's key iteration order, and each row index matches its
                // position in that iteration.
                for (String field : allFields.keySet()) {
                    buildRow(dataEntityType, rowIndex, field);
                    rowIndex++;
                }
            }
        }

        // Both controls are refreshed explicitly, because the values were written while the model
        // was in init mode.
        this.getView().updateView(DATABASENTITY);
        this.getView().updateView(ENTRYENTITY);
    }
    
	/**
	 * Only the demand, supply and BOM-expansion model entities have exclusion sets; every other
	 * entity keeps all its fields.
	 */
	private void removeFields(Map<String, IDataEntityProperty> allFields, MainEntityType dataEntityType) {
		Set<String> fieldSet = null;
		String entityNumber = dataEntityType.getName();
		if("mrp_demandbill_model_inh".equals(entityNumber)) {
			fieldSet = BillFieldTransferNotSelectFieldConst.getDemandModelNotViewFields();
		}else if("mrp_supply_model_inh".equals(entityNumber)) {
			fieldSet = BillFieldTransferNotSelectFieldConst.getSupplyModelNotViewFields();
		}else if("mrp_bomexpand_model_inh".equals(entityNumber)) {
			fieldSet = BillFieldTransferNotSelectFieldConst.getBomModelNotViewFields();
		}
		if (fieldSet != null && !fieldSet.isEmpty()) {
			remove(allFields, fieldSet);
		}
	}
	
	/**
	 * Each listed key is removed from the field map; Map.remove ignores keys that are not present,
	 * so an exclusion list may name fields the entity lacks.
	 */
	private void remove(Map<String, IDataEntityProperty> allFields, Set<String> fieldSet) {
		for(String field : fieldSet) {
			if (field.contains(".")) {
				
			}
			allFields.remove(field);
		}
	}

    /**
     * @param dataEntityType 具体业务实体类关联
     * @param rowIndex 具体操作的列表的哪一行
     * @param signid 字段的系统标识
     */
    private void buildRow(MainEntityType dataEntityType, int rowIndex, String signid){
        DynamicProperty findProperty = (DynamicProperty)dataEntityType.findProperty(signid);
        this.getModel().setValue(SIGNID,signid,rowIndex);

        if (findProperty.getParent() instanceof EntryType) {
        	EntryType entry = (EntryType)findProperty.getParent();
        	this.getModel().setValue(SIGNID,entry.getName()+'.'+signid,rowIndex);
        }else {
        	this.getModel().setValue(SIGNID,signid,rowIndex);
        }
        //字段名称
        LocaleString signName = findProperty.getDisplayName();
        this.getModel().setValue(SIGNNAME,signName,rowIndex);
        //默认值
        Object defaultValue = findProperty.getDefaultValue();
        if(StringUtils.isNotBlank(defaultValue)){
            this.getModel().setValue(DEFAULTVALUE,defaultValue,rowIndex);
        }
        //数据类型
        String dataType = BillFieldEntityHelper.getMetaDataFieldType(findProperty);
        this.getModel().setValue(DATATYPE,dataType,rowIndex);
        // OrgProp is tested before BasedataProp, so a property matching OrgProp never reaches the
        // BasedataProp branch and gets no srctype.
        if(findProperty instanceof TextProp){
            this.getModel().setValue(BIZDATATYPE,"C",rowIndex);
        }else if(findProperty instanceof OrgProp){
            this.getModel().setValue(BIZDATATYPE,"B",rowIndex);
        }else if(findProperty instanceof BasedataProp){
            this.getModel().setValue(BIZDATATYPE,"A",rowIndex);
            BasedataProp baseData = (BasedataProp)findProperty;
            String  baseEntityId= baseData.getBaseEntityId();
            this.getModel().setValue(SRCTYPE,baseEntityId,rowIndex);
        }

    }
    /**
     * 获取关联字段的对象描述信息
     */
    private MainEntityType getMainEntityType(String entityname ){

        DynamicObject accEntity = (DynamicObject)this.getModel().getValue(entityname);
        if(accEntity != null){

            Object billentityPkValue = accEntity.getPkValue();
            return MetadataServiceHelper.getDataEntityType(billentityPkValue.toString());
        }else{
            throw new KDBizException(String.format(ResManager.loadKDString("无法修改%s字段，因为它不属于实体F7类型。", "ResourceRigisterConfigEdit_20", "mpscmm-msplan-formplugin", new Object[0]), entityname));
        }
    }

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		setFiledMustEnable();// 设置必录性
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initEntryentityds();// 初始化数据源配置数据
		
		// 如果关联实体为空																	
		DynamicObject businessentity = (DynamicObject) this.getModel().getValue(BUSINESSENTITY);
		if (businessentity == null) {
			this.getView().setEnable(Boolean.FALSE,"newentry","deleteentry","moveentryup","moveentrydown","outtosupply");
		}

		// 从MRP或MPS应用首页进入时，业务类型只显示特定的选项
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (MRP_APPHOME.equalsIgnoreCase(parentFormId)) {
			ComboEdit comboEditType = (ComboEdit)this.getControl(BUSINESSTYPE);
			ComboProp property = (ComboProp)comboEditType.getProperty();
			List<ValueMapItem> listValue = property.getComboItems();
			List<String> showList = new ArrayList(2);
			showList.add("01");
			showList.add("04");
			showList.add("12");
			if (status == OperationStatus.VIEW) {
				// 只有查看的时候才可见
				showList.add("05");
				showList.add("06");
			}

			setComboItemsAndLock(comboEditType, listValue, showList, true);

		}else if (MPS_APPHOME.equalsIgnoreCase(parentFormId)) {
			ComboEdit comboEditType = (ComboEdit)this.getControl(BUSINESSTYPE);
			ComboProp property = (ComboProp)comboEditType.getProperty();
			List<ValueMapItem> listValue = property.getComboItems();
			List<String> showList = new ArrayList(2);
			showList.add("10");
			setComboItemsAndLock(comboEditType, listValue, showList, true);
			// Setting 10 here raises propertyChanged, whose BUSINESSTYPE case then narrows and
			// sets the model type.
			this.getModel().setValue(BUSINESSTYPE, "10");
		}
		
		String value = (String)this.getModel().getValue(BUSINESSTYPE);
		if (!StringUtils.isEmpty(value)) {
			// 筛选出业务类型对应的模型类型
			ComboEdit comboEditType = (ComboEdit)this.getControl(TYPE);
			ComboProp property = (ComboProp)comboEditType.getProperty();
			List<ValueMapItem> listValue = property.getComboItems();
			List<String> showlst = new ArrayList(2);
			if ("04".equals(value)) {
				showlst.add("04");
				setComboItemsAndLock(comboEditType, listValue, showlst, false);
			}else if ("05".equals(value)) {
				showlst.add("05");
				showlst.add("06");
				setComboItemsAndLock(comboEditType, listValue, showlst, true);
			}else if ("06".equals(value)) {
				showlst.add("07");
				showlst.add("08");
				setComboItemsAndLock(comboEditType, listValue, showlst, true);
			}else if ("10".equals(value)) {
				showlst.add("10");
				setComboItemsAndLock(comboEditType, listValue, showlst, true);
			}
		}

	}

	@Override
	public void afterLoadData(EventObject e) {
		if("1".equals(this.getModel().getValue("enable")))
		{
		    this.getView().setEnable(Boolean.TRUE, BARDATASOURCESETUP);
		    this.getView().setEnable(Boolean.TRUE, BARINDEXSETUP);
		}else
		{
		    this.getView().setEnable(Boolean.FALSE, BARDATASOURCESETUP);
		    this.getView().setEnable(Boolean.FALSE, BARINDEXSETUP);
		}
	}
	
	/**
	 * The grid is filled from the record being copied (copyId custom parameter) or, once this
	 * record has its own non-zero key, from itself; the own key wins. When neither exists, or the
	 * form has no such grid, nothing is loaded.
	 */
	private void initEntryentityds() {
		Long cgnumberId  = 0L;
		Long copyId = (Long)this.getView().getFormShowParameter().getCustomParam("copyId");
		if (copyId != null&&copyId!=0L) {
			cgnumberId = copyId;
		}
		Long id = (Long) this.getModel().getDataEntity().getPkValue();
		if (id!=null&&id!=0L) {
			cgnumberId = id;
		}
		
		EntryGrid entryentityds = this.getView().getControl(ENTRYENTITYDS);
		if (entryentityds == null) {
			return;
		}
		if (cgnumberId == 0L) {
			return;
		}
		
		// Existing rows are deleted first, so calling this again after a save replaces the grid
		// contents instead of adding to them.
		this.getModel().deleteEntryData(ENTRYENTITYDS);
		QFilter cgnumberfilter = new QFilter("cgnumber", QCP.equals, cgnumberId);
		// Only children whose cgnumber equals the chosen id are read, sorted by number, which sets
		// the order of the grid rows.
		DynamicObjectCollection resourceDataconfig = QueryServiceHelper.query(MRP_RESOURCE_DATACONFIG, "id,number,name,billfieldtransfer,billfieldtransfer.srcbill.id,billfieldtransfer.srcbill.number,filter_tag,creator.id,createtime,modifier.id,modifytime,issystemdesign",new QFilter[]{cgnumberfilter}, "number");
		if (resourceDataconfig == null || resourceDataconfig.isEmpty()) {
			return;
		}
		
		AbstractFormDataModel model = (AbstractFormDataModel)entryentityds.getModel();
		TableValueSetter vs = new TableValueSetter(fields);
		model.beginInit();
		for(DynamicObject dynamicObject : resourceDataconfig) {
			Long idds = dynamicObject.getLong("id");
			String number = dynamicObject.getString("number");
			String name = dynamicObject.getString("name");
			Long billfieldtransfer = dynamicObject.getLong("billfieldtransfer");
			String filter = dynamicObject.getString("filter_tag");
			String srcbillId = dynamicObject.getString("billfieldtransfer.srcbill.id");
			String srcbillNumber = dynamicObject.getString("billfieldtransfer.srcbill.number");
			Long creator = dynamicObject.getLong("creator.id");
			Date createtime = dynamicObject.getDate("createtime");
			Long modifier = dynamicObject.getLong("modifier.id");
			Date modifytime = dynamicObject.getDate("modifytime");
			boolean issystemdesign = dynamicObject.getBoolean("issystemdesign");
			
			// A record never modified shows its creator and create time in the modifier columns.
			if (modifier == null || modifier == 0L) {
				modifier = creator;
			}
			if (modifytime == null) {
				modifytime = createtime;
			}

			// When copying, the ids are zeroed and each row gets a fresh code-rule number, so
			// saving creates new child records instead of taking over the source record's
			// children.
			if (copyId != null&&copyId!=0L) {
	    		idds = 0L;
	           	number = getDataSourceNumber();
	           	creator = 0L;
	           	createtime = new Date();
	           	modifier = 0L;
	           	modifytime = new Date();
	    	}
			// The filter description is rebuilt from the stored filter JSON and the source bill
			// number each time; it returns null when either is blank.
			vs.addRow(new Object[] {idds, number, name, billfieldtransfer, srcbillId, filter, translateJsonString(filter, srcbillNumber), creator, createtime, modifier, modifytime, issystemdesign});
		}
		
		model.batchCreateNewEntryRow(ENTRYENTITYDS, vs);
		model.endInit();
		// Marks the model as unchanged after loading, so the loaded rows alone do not leave the
		// form flagged as having unsaved changes.
		getModel().setDataChanged(false);// 设置dataChanged的值为false
		this.getView().updateView(ENTRYENTITYDS);
		
	}

	@Override
	public void cellClick(CellClickEvent e) {
		String fieldKey = e.getFieldKey();
		int row = e.getRow();

		if(FILTERDESCDS.equals(fieldKey)) {
			DynamicObject bill = (DynamicObject)this.getModel().getValue(BILLFIELDTRANSFERDS, row);
			if (bill == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写实体字段映射编码。", "ResourceRigisterConfigEdit_9", "mpscmm-msplan-formplugin", new Object[0]));
				return;
			}
			openConditionSet(row,bill);
		}
	}
	
	@Override
	public void cellDoubleClick(CellClickEvent e) {
	}
	
	/**
	 * Opens mrp_getdatacondition_set as a modal dialog with the source bill number, the row's
	 * current filter JSON, the row index and the record status; the row index comes back so the
	 * callback writes to the same row.
	 */
	private void openConditionSet(int row, DynamicObject bill) {
		
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("mrp_getdatacondition_set");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, "conditionsetcallback"));
		
		Map<String, Object> params = new HashMap<>(16);
		Object filterds = this.getModel().getValue(FILTERVALUEDS, row);
		String status = (String)this.getModel().getValue("status");
		if (bill != null) {
			String number = bill.getString("srcbill.number");
			params.put("number", number);
		}

		params.put("filter", filterds);
		params.put("row", row);
		params.put("status", status);
		fsp.setCustomParams(params);

		this.getView().showForm(fsp);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		if("conditionsetcallback".equals(event.getActionId())) {

			Map<String, Object> data = (Map<String, Object>)event.getReturnData();
			if(data != null) {
				String filter =(String) data.get("filter");
				String number = (String) data.get("number");
				int row = (int) data.get("row");

				// The raw filter JSON is stored in filtervalueds and the readable text, built
				// against the returned bill number, in filterdescds.
				String filterDesc = translateJsonString(filter, number);
				this.getModel().setValue(FILTERVALUEDS, filter,row);
				this.getModel().setValue(FILTERDESCDS, filterDesc,row);
			}
		}
	}
	
	/**
	 * Returns null unless both the filter JSON and the bill number are non-blank. Text longer than
	 * 2000 characters is cut to 1990 plus "...", so a 2500-character description becomes 1993
	 * characters.
	 */
	protected String translateJsonString(String filters, String number) {
		if (!StringUtils.isBlank(filters) && !StringUtils.isBlank(number)) {

			FilterCondition filterCondition = SerializationUtils.fromJsonString(filters, FilterCondition.class);
			MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);

			String filterStr = convertFilterCondition(filterCondition, mainType);

			FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
			UserService userService = new UserService();
			fb.setUserService(userService);
			fb.buildFilter(false);		

			if (filterStr.length() > 2000) {
				filterStr = filterStr.substring(0, 1990);
				filterStr = filterStr + "...";
			}
			return filterStr;
		}
		return null;
	}

	/**
	 * Renders each filter row on its own. Brackets are lifted off and put back afterwards, the
	 * logic word follows every row except the last, and logic "1" reads as the or-text while
	 * anything else reads as and. Formula rows are rewritten in place (compare type 37, suffix
	 * removed, value emptied), so the caller's condition object is changed.
	 */
	protected String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {

		List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
		Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();

		StringBuilder filterStr = new StringBuilder();
		List<SimpleFilterRow> filterRow = new ArrayList<>(16);
		FilterCondition fc = new FilterCondition();
		int row = 1;
		int size = simpleFilterRows.size();
		while(simpleFilterRowIterator.hasNext()) {
			// 获取到每组条件的data
			SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
			// 获取到每组条件的leftBracket
			String leftBracket = simpleFilterRow.getLeftBracket();
			String rightBracket = simpleFilterRow.getRightBracket();
			// 清空每组条件的leftBracket和rightBracket
			simpleFilterRow.setLeftBracket("");
			simpleFilterRow.setRightBracket("");
			// 获取到每组条件的逻辑条件 在filtersString.append传参中输出
			String logicDesc = "";
			String logic = simpleFilterRow.getLogic();
			if ("1".equals(logic)) {
				logicDesc = ResManager.loadKDString("或者", "ResourceRigisterConfigEdit_14", "mpscmm-msplan-formplugin", new Object[0]);
			}else {
				logicDesc = ResManager.loadKDString("并且", "ResourceRigisterConfigEdit_15", "mpscmm-msplan-formplugin", new Object[0]);
			}
			
			String fieldName = simpleFilterRow.getFieldName();
			List<FilterValue> filterValues = simpleFilterRow.getValue();
			
			UserService userService = new UserService();
			// 判断是否是值计算,以_mmc_formula结尾是值计算
			if (fieldName.endsWith("_mmc_formula") && filterValues != null && !filterValues.isEmpty()) {
				String value = filterValues.get(0).getValue() == null ? "" : (String)filterValues.get(0).getValue();
				// 移除_mmc_formula
				fieldName = fieldName.replaceAll("_mmc_formula", "");
				// 将@this替换成fieldname
				if (value.contains("@this")) {
					// Only the quoted form "@this" is replaced by the field name; the unquoted
					// token stays as written.
					value = value.replaceAll("\"@this\"", fieldName);
				}
				// 将多余空格换成单个空格
				value = value.replaceAll("\\s+", " ");
				// 拼接字段名、计算公式和表达式，之后对value做解析
				value = fieldName.concat(" ").concat(ResManager.loadKDString("计算公式", "ResourceRigisterConfigEdit_16", "mpscmm-msplan-formplugin", new Object[0])).concat(" ").concat(value);
				
				filterStr.append(leftBracket);
				// 对value值解析
				if (value.length() > 0) {
					// Each token that names a property of the entity is shown by its display name;
					// operators, numbers and unknown names are copied as they are. For example,
					// "qty > 5" becomes the display name of qty followed by "> 5".
					String[] strlen = value.split(" ");
					for(String str : strlen) {
						DynamicProperty dynamicProperty = mainType.getProperty(str);
						if (dynamicProperty != null && dynamicProperty.getDisplayName() != null) {
							String displayName = dynamicProperty.getDisplayName().toString();
							filterStr.append(displayName).append(' ');
						}else {
							filterStr.append(str).append(' ');
						}
						
					}
				}
				
				if (size == row) {
					filterStr.append(rightBracket).append(' ');
				}else {
					filterStr.append(rightBracket).append(' ').append(logicDesc).append(' ');
				}
				
				// 还原数据
				simpleFilterRow.setCompareType("37");// 计算公式
				simpleFilterRow.setFieldName(fieldName);// 字段名称
				simpleFilterRow.setValue(new ArrayList(0));
			}else{
				// A one-row FilterCondition is built for each plain row, and the shared list is
				// cleared right after, so every FilterBuilder sees exactly one row.
				filterRow.add(simpleFilterRow);
				fc.setFilterRow(filterRow);
				FilterBuilder fb = new FilterBuilder(mainType, fc, false);
				fb.setUserService(userService);
				fb.buildFilter(false);
				filterRow.clear();
				
				if (size == row) {
					filterStr.append(leftBracket)
							 .append(fb.getFilterString().trim())
							 .append(rightBracket)
							 .append(' ');
					 
				}else {
					filterStr.append(leftBracket)
							 .append(fb.getFilterString().trim())
							 .append(rightBracket)
							 .append(logicDesc)
							 .append(' ');
				}
			}
			
			simpleFilterRow.setLeftBracket(leftBracket);
			simpleFilterRow.setRightBracket(rightBracket);	
			row++;
		}
		
		return filterStr.toString();
	}

	/**
	 * 校验数据源编码是否重复
	 *
	 */
	private void validateResourceData(BeforeDoOperationEventArgs e) {
		DynamicObjectCollection entryentityds = this.getModel().getEntryEntity(ENTRYENTITYDS);
		if (entryentityds == null || entryentityds.isEmpty()) {
			return;// 分录为空，不校验
		}

		Set<Long> entryIds = new HashSet(16);
		List<String> numbers = new ArrayList(16);
		List<String> addNumbers = new ArrayList(16);
		List<String> updateNumbers = new ArrayList(16);

		// 校验各条数据之间的资源编码是否有重复
		for (DynamicObject entryentity : entryentityds) {
			// Rows with a saved id are treated as updates and the rest as new rows; only updates
			// contribute ids to the exclusion set used below.
			Long idds = entryentity.getLong("idds.id");
			String numberds = entryentity.getString("numberds");
			if(idds != 0) {
				entryIds.add(idds);
				updateNumbers.add(numberds);
			}else{
				addNumbers.add(numberds);
			}
			numbers.add(numberds);
		}	

		if(!numbers.isEmpty()) {
			// Groups the numbers and keeps those counted more than once; for example, [A, B, A]
			// reports [A] and cancels the operation.
			List<String> resultList = numbers.stream().collect(Collectors.groupingBy(m -> m, Collectors.counting())).entrySet().stream().filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
			if (!resultList.isEmpty()) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：数据源编码存在重复。", "ResourceRigisterConfigEdit_17", "mmc-mrp-formplugin", new Object[0]), resultList));
				e.setCancel(true);
				return;
			}
		}
		
        // 校验数据源编码在数据库中是否有重复
		if(!addNumbers.isEmpty()) {
			QFilter numberfilter = new QFilter("number", QCP.in,addNumbers);
			DynamicObjectCollection resources = QueryServiceHelper.query(MRP_RESOURCE_DATACONFIG, "number", new QFilter[]{numberfilter});
			if (resources != null && !resources.isEmpty()) {
				List<String> addList = (List)resources.stream().map((m) -> {
						return m.getString("number");}).collect(Collectors.toList());
				this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：数据源编码已经存在。", "ResourceRigisterConfigEdit_18", "mpscmm-msplan-formplugin", new Object[0]), addList));
				e.setCancel(true);
				return;
			}
		}
		
		if(!updateNumbers.isEmpty()) {
			QFilter numberfilter = new QFilter("number", QCP.in,updateNumbers);
			// Ids present in the grid are excluded, so a saved row that keeps its own number is
			// not reported as clashing with itself.
			numberfilter.and(new QFilter("id", QCP.not_in, entryIds));
			DynamicObjectCollection resources =  QueryServiceHelper.query(MRP_RESOURCE_DATACONFIG, "id,number", new QFilter[]{numberfilter});
			if (resources != null && !resources.isEmpty()) {
				List<String> updateList = resources.stream().map(m -> m.getString("number")).collect(Collectors.toList());
				this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：数据源编码已经存在。", "ResourceRigisterConfigEdit_18", "mpscmm-msplan-formplugin", new Object[0]), updateList));
				e.setCancel(true);
				return;
			}
		}
		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if ((e.getSource() instanceof Save)||(e.getSource() instanceof Submit)) {
			this.validateResourceData(e);
		}else if (e.getSource() instanceof Delete) {
			Long id = (Long) this.getModel().getDataEntity().getPkValue();
			if (id!=null&&id != 0L) {
				QFilter cgnumberfilter = new QFilter("cgnumber", QCP.equals, id);
				DynamicObjectCollection resourceDataconfigs =  QueryServiceHelper.query(MRP_RESOURCE_DATACONFIG, "id,number", new QFilter[]{cgnumberfilter});
				if (resourceDataconfigs == null || resourceDataconfigs.isEmpty()) {
					return;
				}
				// Maps child id to number, so that the reference message can name each blocked
				// child by its number.
				Map<Object, String> mapObj = resourceDataconfigs.stream().collect(Collectors.toMap(p -> p.getLong("id"),p -> p.getString("number")));
				String message = this.baseDataCheckRefrence(mapObj);
				if (StringUtils.isNotEmpty(message)) {
					this.getView().showTipNotification(message);
					e.setCancel(true);
					return;
				}else {
					DeleteServiceHelper.delete("mrp_resource_dataconfig", new QFilter[]{cgnumberfilter});
				}
				
			}
			
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ((e.getSource() instanceof Save) || (e.getSource() instanceof Submit)) {
			if(e.getOperationResult().isSuccess()) {
				syncResourceDataconfigData();
				// Must precede the reload; otherwise initEntryentityds would still see copyId,
				// zero the ids again and give every row a new number.
				this.getView().getFormShowParameter().getCustomParams().remove("copyId");
				initEntryentityds();
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		EntryProp prop = e.getEntryProp();
		String key = prop.getName();
		if (ENTRYENTITYDS.equals(key)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for(RowDataEntity rowData : rowDataEntities) {
				int row = rowData.getRowIndex();
				String numberds = (String)this.getModel().getValue("numberds", row);
				if (StringUtils.isEmpty(numberds)) {
					this.getModel().setValue("numberds", getDataSourceNumber(), row);
				}
			}
		}
	}
	
	/**
	 * Asks the code rule of mrp_resource_dataconfig for a number using a new empty object; any
	 * exception is shown as an error and an empty string is returned.
	 */
	protected String getDataSourceNumber() {
		try {
			return CodeRuleServiceHelper.getNumber("mrp_resource_dataconfig", BusinessDataServiceHelper.newDynamicObject("mrp_resource_dataconfig"), null);
		}catch(Exception ex) {			
			this.getView().showErrorNotification(ex.getMessage());			
			return "";
		}

	}
	
	/**
	 * 同步数据源配置数据（新增、修改、删除）
	 */
	private void syncResourceDataconfigData() {
		DynamicObjectCollection entryentityds = this.getModel().getEntryEntity(ENTRYENTITYDS);
		if (entryentityds != null && !entryentityds.isEmpty()) {
			List<DynamicObject> addDynamicObject = new ArrayList(16);
			List<DynamicObject> updateDynamicObject = new ArrayList(16);
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			QFilter cgnumberfilter = new QFilter("cgnumber", QCP.equals, pkValue);
			// Children are loaded by cgnumber and keyed by primary key; a grid row whose id is not
			// among them is skipped.
			Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(MRP_RESOURCE_DATACONFIG, "id,number,name,billfieldtransfer,sourcetype,filter_tag,modifier,modifytime,status", new QFilter[]{cgnumberfilter});
			for (DynamicObject entryentity : entryentityds) {
				Long idds = entryentity.getLong("idds.id");
				String numberds = entryentity.getString("numberds");
				String nameds = entryentity.getString("nameds");
				DynamicObject billfieldtransferds = entryentity.getDynamicObject("billfieldtransferds");
				String filterds = entryentity.getString("filtervalueds");
				if(idds!=null&&idds != 0L) {
					DynamicObject dynamicObject = dataMap.get(idds);
					if (dynamicObject == null) {
						continue;
					}
					
					String number = dynamicObject.getString("number");
					String name = dynamicObject.getString("name");
					DynamicObject billfieldtransfer = dynamicObject.getDynamicObject("billfieldtransfer");
					String filter_tag = dynamicObject.getString("filter_tag");
					boolean isChange = false;
					if (!Objects.equals(number, numberds)) {
						dynamicObject.set("number", numberds);
						isChange = true;
					}
					
					if (!Objects.equals(name, nameds)) {
						dynamicObject.set("name", nameds);
						isChange = true;
					}
					
					// The mapping is compared only when both the stored and the grid value are
					// present, so a change from or to empty is not written here.
					if (billfieldtransfer != null && billfieldtransferds != null) {
						if (!Objects.equals(billfieldtransfer.getPkValue(), billfieldtransferds.getPkValue())) {
							dynamicObject.set("billfieldtransfer", billfieldtransferds);
							isChange = true;
						}
					}
					
					if (!Objects.equals(filter_tag, filterds)) {
						dynamicObject.set("filter_tag", filterds);
						isChange = true;
					}
					
					if (isChange) {
						dynamicObject.set("status", "C");
						updateDynamicObject.add(dynamicObject);
					}
				}else{
					// New children start with enable "1" and status "C", take the current user as
					// creator and the current time as create time, and are linked to this record
					// through cgnumber.
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(MRP_RESOURCE_DATACONFIG);
					dynamicObject.set("number", numberds);
					dynamicObject.set("name", nameds);
					dynamicObject.set("cgnumber", this.getModel().getDataEntity());
					dynamicObject.set("billfieldtransfer", billfieldtransferds);
					dynamicObject.set("filter_tag", filterds);
					dynamicObject.set("enable", "1");
					dynamicObject.set("status", "C");
					String appId = "mrp";
					if (StringUtils.isNotBlank(appId)) {
						appId = this.getView().getFormShowParameter().getAppId();
					}
					dynamicObject.set("sourcetype", appId);
					dynamicObject.set("creator", RequestContext.get().getCurrUserId());
					dynamicObject.set("createtime", Calendar.getInstance().getTime());
					addDynamicObject.add(dynamicObject);
				}				
			}
			
			if (!addDynamicObject.isEmpty()) {
				// New objects go through save and changed ones through update, and the two batches
				// are written separately.
				SaveServiceHelper.save(addDynamicObject.toArray(new DynamicObject[0]), OperateOption.create());
			}
			if (!updateDynamicObject.isEmpty()) {
				SaveServiceHelper.update(updateDynamicObject.toArray(new DynamicObject[0]), OperateOption.create());
			}
		}
		
		// Runs even when the grid is empty, so deleting every row still removes the stored
		// children after the save.
		String idsStr = this.getPageCache().get("delIds");
		if (StringUtils.isNotEmpty(idsStr)) {
			Set<Object> delIds = (Set)SerializationUtils.fromJsonString(idsStr, HashSet.class);
			if (delIds != null && !delIds.isEmpty()) {
				QFilter qFilter = new QFilter("id", QCP.in, delIds);
				DeleteServiceHelper.delete(MRP_RESOURCE_DATACONFIG, new QFilter[]{qFilter});
			}
			this.getPageCache().remove("delIds");
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		if (!ENTRYENTITYDS.equals(e.getEntryProp().getName())) {
			return;
		}
		int[] rows = e.getRowIndexs();
		Map<Object, String> mapObj = new HashMap(16);
		for (int row : rows) {
			DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("idds", row);
			if (dynamicObject != null) {
				mapObj.put(dynamicObject.getPkValue(), (String)this.getModel().getValue("numberds", row));
			}
		}
		String message = this.baseDataCheckRefrence(mapObj);
		if (StringUtils.isNotEmpty(message)) {
			this.getView().showTipNotification(message);
			e.setCancel(true);
			return;
		}
		Set<Object> delIds = null;
		String idsStr = this.getPageCache().get("delIds");
		if (StringUtils.isNotEmpty(idsStr)) {
			delIds = (Set)SerializationUtils.fromJsonString(idsStr, HashSet.class);
		}

		if (delIds == null) {
			delIds = new HashSet(16);
		}

		if (!mapObj.isEmpty()) {
			delIds.addAll(mapObj.keySet());
		}
		this.getPageCache().put("delIds", SerializationUtils.toJsonString(delIds));
	}
	
	/**
	 * Returns null for a null or empty map, which callers treat the same as an empty message.
	 * Draft documents also count as references, and one sentence is added for each referenced id.
	 */
	protected String baseDataCheckRefrence(Map<Object, String> objmap) {
		if (objmap != null && !objmap.isEmpty()) {
        	BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
			checker.setDraftValidReference(true);
			BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(MRP_RESOURCE_DATACONFIG);
			Map<Object, BaseDataCheckRefrenceResult> map = checker.checkRef(entityType, objmap.keySet().toArray());
			StringBuilder message = new StringBuilder();
			for (Map.Entry<Object, BaseDataCheckRefrenceResult> entry : map.entrySet()) {
				BaseDataCheckRefrenceResult refrenceResult = entry.getValue();
				MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey()); 
				String billName = refMainType.getDisplayName().toString();
				String fieldName = refrenceResult.getRefenceKey().getRefCol();
				// Looks for the display name of the referencing field, matching a field handle by
				// column alias or a multi-select base data field by table alias when the column is
				// fbasedataid; with no match, the raw column name is shown.
				for (IDataEntityProperty property : refMainType.getAllFields().values()) {
					if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(), refrenceResult.getRefenceKey().getRefCol())) {
						fieldName = ((IFieldHandle) property).getDisplayName().toString();
						break;
					}
					else if (property instanceof MulBasedataProp && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid")
							&& StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(), property.getAlias())) {
						fieldName = property.getDisplayName().toString();
						break;
					}
				}
				String str = String.format(ResManager.loadKDString("“%1s”：存在引用不能被删除，“%2s”的字段“%3s”引用了此数据。", "ResourceRigisterConfigEdit_19", "mmc-mrp-formplugin", new Object[0]), objmap.get(entry.getKey()), billName,fieldName);

				message.append(str);
			}
			
			return message.toString();
		}
		
		return null;
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey().toLowerCase();
		if (BARDATASOURCESETUP.equals(itemKey)) {
			dataSourceSetUp();// 数据源配置
		}else if (BARINDEXSETUP.equals(itemKey)) {
			dataindexSetUp(); // 指标配置
		}
	}

	/**
	 * Needs a saved record; the id is passed as a string parameter to mrp_resourcedata_manager,
	 * opened in a new main tab. An unsaved record raises a business exception instead.
	 */
	private void dataSourceSetUp() {
		Boolean flag = checkDataStatus();
		if (flag) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(FORMID);
			Long resourceId = (Long)this.getModel().getValue("id");
			showParameter.setCustomParam(RESOURCENUMID, String.valueOf(resourceId));
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}else {
			throw new KDBizException(ResManager.loadKDString("未保存的资源注册配置数据无法进行数据源配置。", "ResourceRigisterConfigEdit_4", "mpscmm-msplan-formplugin", new Object[0]));
		}
	}
	
	/**
	 * Opens the mrp_indexconfig list in a new main tab, filtered on resourcenum equal to this
	 * record's id, and passes the same id as a Long custom parameter. An unsaved record raises a
	 * business exception.
	 */
	private void dataindexSetUp() {
		Boolean flag = checkDataStatus();
		if (flag) {
			Long resourceId = (Long)this.getModel().getValue("id");
			ListShowParameter fsp = new ListShowParameter();
			fsp.setBillFormId(MRP_INDEXCONFIG);
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			QFilter filter = new QFilter(RESOURCENUM, QCP.equals, resourceId);
			ListFilterParameter listFilter = new ListFilterParameter();
			listFilter.setFilter(filter);
			fsp.setListFilterParameter(listFilter);           
			fsp.setCustomParam(CUSTPARAM_RESOURCEID, resourceId);
			this.getView().showForm(fsp);
		}else {
			throw new KDBizException(ResManager.loadKDString("未保存的资源注册配置数据不可进行索引配置。", "ResourceRigisterConfigEdit_5", "mpscmm-msplan-formplugin", new Object[0]));
		}

	}
	
	/**
	 * A record counts as saved when its id is not null and its text form is not "0".
	 */
	private boolean checkDataStatus() {
		Object id = this.getModel().getValue("id");
		if (id != null && !"0".equals(id.toString())) {
			return true;
		}

		return false;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (RELATIVETRANSFER.equals(key)) {
			List<QFilter> filters = new ArrayList(16);
			List<String> destlist = getEntityList(BOMEXPAND_ID);
			QFilter destFilter = new QFilter("destbill.number", QCP.in, destlist);
			QFilter ismatchdim = new QFilter("ismatchdim", QCP.equals, "1");
			filters.add(destFilter);
			filters.add(ismatchdim);
			DynamicObject businessentity = (DynamicObject)this.getModel().getValue(BUSINESSENTITY);
			if (businessentity != null) {
				filters.add(new QFilter("srcbill.id", QCP.equals, businessentity.getPkValue()));
			}
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			showParameter.getListFilterParameter().setQFilters(filters);
		}else if (BUSINESSENTITY.equals(key)) {	
		    ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
    		String type = (String)this.getModel().getValue(TYPE);
    		String businesstype = (String)this.getModel().getValue(BUSINESSTYPE);
    		//目标实体与业务类型编码联动
    		QFilter filter = null;
    		// For model types 01 and 02 the business type picks one entity number or a small set,
    		// for example type 01 with business type 02 allows only msplan_invlevel_supply; a
    		// model type not covered below leaves filter null and the list unfiltered.
    		if ("01".equals(type)) {
    			if ("01".equals(businesstype)) {
    				List<String> list = new ArrayList(16);
    				list.add("mrp_supply_model_inh");
    				list.add("mrp_cmpl_supplymodel");
    				list.add("mrp_supply_month_order");
    				list.add("mrp_supply_week_order");
    				filter = new QFilter("number", QCP.in, list);
    			}
    			else if ("02".equals(businesstype)) {
    				filter = new QFilter("number", QCP.equals, "msplan_invlevel_supply");
    			}
    			else if ("03".equals(businesstype)) {
    				filter = new QFilter("number", QCP.equals, "mrp_supply_model_mft");
    			}
    			else if ("09".equals(businesstype)) {
    				filter = new QFilter("number", QCP.equals, "mrp_supply_model_eco");
    			}
    			else if ("11".equals(businesstype)) {
    				filter = new QFilter("number", QCP.equals, "pdm_effectrange_supply_m");
    			}
    			else if ("12".equals(businesstype)) {
    				filter = new QFilter("number", QCP.equals, "mrp_cps_supply");
    			}
    			else {
    				filter = new QFilter("number", QCP.equals, "");
    			}
    			
    		}else if ("02".equals(type)) {
			if ("01".equals(businesstype)) {
				filter = new QFilter("number", QCP.equals, "mrp_demandbill_model_inh");
			}
			else if ("02".equals(businesstype)) {
				filter = new QFilter("number", QCP.equals, "msplan_invlevel_demand");
			}
			else if ("03".equals(businesstype)||"08".equals(businesstype)) { 
				filter = new QFilter("number", QCP.equals, "mrp_mftstock_demandbill");
			}
			else if ("09".equals(businesstype)) {
				filter = new QFilter("number", QCP.equals, "mrp_demandbill_model_eco");
			}
			else if ("11".equals(businesstype)) {
				filter = new QFilter("number", QCP.equals, "pdm_effectrange_demand_m");
			}
			else if ("12".equals(businesstype)) {
				filter = new QFilter("number", QCP.equals, "mrp_cps_require");
			}else {
				filter = new QFilter("number", QCP.equals, "");
			}
    		}else if ("03".equals(type)) {
    			filter = new QFilter("number", QCP.in, getEntityList(BOMEXPAND_ID));
    		}
    		else if ("08".equals(type)) {
    			filter = new QFilter("number", QCP.equals, "mrp_resourcesup");
    		}else if ("07".equals(type)) {
    			filter = new QFilter("number", QCP.equals, "mrp_resourcereq");
    		}else if ("06".equals(type)) {
    			filter = new QFilter("number", QCP.equals, "mrp_resourcelist");
    		}
    		else if ("05".equals(type)) {
    			filter = new QFilter("number", QCP.equals, "mrp_resourceplan");
    		}
    		else if ("04".equals(type)) {
    			filter = new QFilter("number", QCP.equals, "mrp_pls_order");
    		}else if ("10".equals(type)) {
    			List<String> list = new ArrayList(16);
    			list.add("mps_pls_order"); // 生产线
    			list.add("mps_pls_assignedorder"); // 派工单
    			list.add("mps_resourcemodel");// 资源模型
    			list.add("mps_routemmodel"); // 工艺路线管理模型
    			filter = new QFilter("number", QCP.in, list);
    		}
    		if(filter != null) {
    		    // setQFilters replaces the list filters with this single entity filter.
    		    List<QFilter> filters = new ArrayList();
    		    filters.add(filter);
                listShowParameter.getListFilterParameter().setQFilters(filters);
    		}

		}
		else if(OUTPUTMAPPING.equals(key) && this.getModel().getValue(BUSINESSENTITY)!= null) {
			DynamicObject businessEntityType = (DynamicObject)this.getModel().getValue(BUSINESSENTITY);
			Object entityNumber = businessEntityType.get("id");
			QFilter filter = new QFilter("srcbill", QCP.equals, entityNumber);
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(filter);
		}else if(OUTTOSUPPLY.equals(key) && this.getModel().getValue(BUSINESSENTITY)!= null) {
			DynamicObject businessEntityType = (DynamicObject)this.getModel().getValue(BUSINESSENTITY);
			Object entityNumber = businessEntityType.get("id");
			QFilter filter = new QFilter("destbill", QCP.equals, entityNumber);
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(filter);
		}
		else if (BILLFIELDTRANSFERDS.equals(key)) {			
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			DynamicObject businessentity = (DynamicObject)this.getModel().getValue(BUSINESSENTITY);
			if (businessentity != null) {
				QFilter filter = new QFilter("destbill.id", QCP.equals, businessentity.getPkValue());
				showParameter.getListFilterParameter().setFilter(filter);											
			}
		}
	}
	
	/**
	 * Reads entity numbers from the metadata database for one parent id, in the order the data set
	 * returns them; the data set is closed by try-with-resources, and the only id passed in is the
	 * BOMEXPAND_ID constant.
	 */
	private List<String> getEntityList(String typeId){
		String oql = "select fnumber from T_META_ENTITYDESIGN where fparentid = '" + typeId + "'";
		try (DataSet dataSet = DB.queryDataSet(ResourceRigisterConfigEdit.class.getName(), DBRoute.meta, oql)){
			List<String> list = new ArrayList(16);
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				String fid = (String)row.get("fnumber");
				list.add(fid);
			}
			return list;
		}	
	}

}
