/*
 * Base form plugin for configuring a resource data source. On a new record it takes the resource
 * registration id from a custom parameter and the source type from the app id. On binding, and
 * whenever the field mapping changes, it asks the subclass to lay out the filter grid for the
 * mapping's source bill and enables the grid only while a mapping is chosen. The mapping's F7 list
 * is limited to mappings that target the registration's business entity. Save and submit hand over
 * to the subclass's beforeSave.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 资源数据源配置的基础插件：所属资源注册、实体字段映射与过滤条件
 */
public abstract class ResouceDataPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	protected static final String FILTERGRIDAP = "filtergridap";
	protected static final String BILLFIELDTRANSFER = "billfieldtransfer";
	/**
	 * Field that keeps the filter condition as JSON; afterBindData reads it back into the grid.
	 */
	protected static final String FILTER_TAG = "filter_tag";
	/**
	 * Resource registration reference; its businessentity limits the mapping F7 list.
	 */
	protected static final String CGNUMBER = "cgnumber";
	/** 资源注册id（数据源管理打开时传入） */
	protected static final String DATACONFIG = "dataconfig";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit billfieldtransfer = this.getControl(BILLFIELDTRANSFER);
		// The F7 filter is attached only when the form has the mapping control.
		if (billfieldtransfer != null) {
			billfieldtransfer.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object dataconfig = this.getView().getFormShowParameter().getCustomParam(DATACONFIG);
		// The custom param arrives as an object and is parsed through its text, so a value that is
		// not numeric makes Long.valueOf throw.
		if (dataconfig != null && StringUtils.isNotBlank(dataconfig)) {
			this.getModel().setValue(CGNUMBER, Long.valueOf(dataconfig.toString()));
		}
		// sourcetype is set from the app id on every new record, whether or not dataconfig was
		// passed.
		this.getModel().setValue("sourcetype", this.getView().getFormShowParameter().getAppId());
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject billfieldtransfer = (DynamicObject) this.getModel().getValue(BILLFIELDTRANSFER);
		FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
		if (billfieldtransfer != null) {
			// The subclass first sets up the grid's filter columns for the source bill, and only
			// then is the stored condition loaded onto the grid.
			setFilterByDestBillType(billfieldtransfer.getString("srcbill.number"));
		}
		String filter = (String) this.getModel().getValue(FILTER_TAG);
		if (StringUtils.isNotBlank(filter)) {
			filterGrid.SetValue(SerializationUtils.fromJsonString(filter, FilterCondition.class));
		}
		// The grid stays disabled until a mapping is chosen.
		this.getView().setEnable(billfieldtransfer != null, FILTERGRIDAP);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (BILLFIELDTRANSFER.equals(e.getProperty().getName())) {
			FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
			// A new mapping clears the current condition first, because that condition was built
			// on the old source bill's fields.
			filterGrid.SetValue(new FilterCondition());
			// Only the first change-set entry is read.
			DynamicObject billfieldtransfer = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (billfieldtransfer != null) {
				this.getView().setEnable(Boolean.TRUE, FILTERGRIDAP);
				setFilterByDestBillType(billfieldtransfer.getString("srcbill.number"));
			} else {
				this.getView().setEnable(Boolean.FALSE, FILTERGRIDAP);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Only save and submit reach beforeSave; other operations pass through untouched.
		if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
			beforeSave(e);
		}
	}

	/**
	 * 实体字段映射只能选目标实体为资源注册目标实体的映射
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		DynamicObject cgnumber = (DynamicObject) this.getModel().getValue(CGNUMBER);
		// Without a registration or its business entity, the list stays unfiltered.
		if (BILLFIELDTRANSFER.equals(e.getProperty().getName()) && cgnumber != null && cgnumber.get("businessentity") != null) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(new QFilter("destbill.id", QCP.equals, cgnumber.getString("businessentity.id")));
		}
	}

	/**
	 * 按源实体设置过滤表格的过滤列
	 */
	protected abstract void setFilterByDestBillType(String number);

	/**
	 * 保存前：过滤条件存入 filter_tag
	 */
	protected abstract void beforeSave(BeforeDoOperationEventArgs e);
}
