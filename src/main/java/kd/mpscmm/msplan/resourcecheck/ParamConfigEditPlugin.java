/*
 * Keeps the execution queue field in step with the batch-compute switch. Turning the switch on
 * enables the field and fills in the batch task consumer queue; turning it off disables the field
 * and clears it.
 */
package kd.mpscmm.msplan.resourcecheck;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ParamConfigEditPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proptyKey = e.getProperty().getName();
        // Only the first changed row is read, and the new value must be a Boolean because it is
        // unboxed below.
        Object newObj = e.getChangeSet()[0].getNewValue();
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        if("isbatchcompute".equalsIgnoreCase(proptyKey)){
            fv.setEnable((Boolean) newObj,"execqueue");
            if(!(Boolean) newObj){
                dm.setValue("execqueue","");
            }else{
                dm.setValue("execqueue","kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchTaskConsumer_queue");
            }
        }
    }

}
