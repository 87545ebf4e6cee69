/*
 * Restricts and resets the priority model field of a plan program form. Before the priority model
 * lookup opens, it requires a demand model that has a business entity, and it limits the choices
 * to priority models whose demandbill matches that entity. When the priority model value changes
 * to a non-empty one, the rows of the pentryentity entry are cleared.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

public class PlanProgramMRPAndCpsPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit prioritymodel =this.getControl("prioritymodel");
		// The control may be absent from this form's layout, so the listener is attached only when
		// it exists.
		if(prioritymodel!=null){
			prioritymodel.addBeforeF7SelectListener(this);
		}
		
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String key=event.getProperty().getName();
		
		if("prioritymodel".equals(key)) {
			// 指定优先级模型的步骤表体的需求模型
			DynamicObject resRegistConfig=DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(),"demandmodel");		
			// The business entity is read from the demand model, and its primary key is what
			// filters the priority models.
			DynamicObject businessentity=DynamicObjDataUtil.getDynamicObjectDynamicObjectData(resRegistConfig,"businessentity");//需求模型的业务实体			
			
			// Without a demand model or a business entity there is nothing to filter by, so the
			// lookup is cancelled and the user is asked to fill in the demand model first.
			if(resRegistConfig == null || businessentity == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写需求模型。","PlanProgramMRPAndCpsPlugin_0","mpscmm-msplan-formplugin",  new Object[0]));	
				event.setCancel(true);
			}else {
				//需求域 ，只能选该业务实体的优先级模型
				QFilter qFilter=new QFilter("demandbill", "=",businessentity.getPkValue());
				event.addCustomQFilter(qFilter);	
			}
			
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldName = e.getProperty().getName();	 
		 if ("prioritymodel".equals(fieldName)){	 
			 DynamicObject priorityModel = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "prioritymodel"); // 优先级模型			
			 // Rows that belong to the previous priority model would no longer match, so the entry
			 // is emptied; clearing the field to null leaves the rows as they are.
			 if(priorityModel != null) {		 
				//删除优先级模型的分录数据
				 getModel().deleteEntryData("pentryentity");								
			 }
		 }
	}

}
