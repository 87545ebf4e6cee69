/*
 * Fills the fieldtype value from the app id the form was opened under: on new data, on copy, and
 * on display when the stored value is blank. Import rows get a value for mrp and msmpmm only.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FieldTypeEditPlugin extends AbstractFormPlugin {
	public static final String FIELDTYPE="fieldtype";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String fieldType = "";
        //处理数据库中原本没有该值的数据
        if (this.getModel() .getValue(FIELDTYPE) != null) {
            fieldType = (String)this.getModel().getValue(FIELDTYPE);
        }
        
        if (StringUtils.isBlank(fieldType)) {
            setFieldType();
        }

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        setFieldType();
    }
    
    @Override
    public void afterCopyData(EventObject e) {
    	setFieldType();
    }
    
    public void setFieldType() {
    	String appId = this.getView().getFormShowParameter().getAppId();
    	if ("mrp".equals(appId)) {
    		this.getModel().setValue(FIELDTYPE, "0");
    	}else if ("msmpmm".equals(appId)||"msplan".equals(appId)) {
    		this.getModel().setValue(FIELDTYPE, "1");
    	}else {
    		// Any other app is stored as its own id. For example, opening under pom stores "pom",
    		// which FieldTypeListPlugin matches by app id.
    		this.getModel().setValue(FIELDTYPE, appId);
    	}
    }
    
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        String appType = this.getView().getFormShowParameter().getAppId();
        Map<String, Object> map = e.getSourceData();
        if("mrp".equals(appType)){
        	// Only mrp and msmpmm imports are set; rows imported under msplan or other apps keep
        	// their source value.
        	map.put(FIELDTYPE, '0');
        }else if("msmpmm".equals(appType)){
        	map.put(FIELDTYPE, '1');
        }
    }
}
