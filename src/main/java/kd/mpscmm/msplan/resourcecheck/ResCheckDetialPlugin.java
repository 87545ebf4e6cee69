/*
 * Fills the large-text editor with text passed in by the caller. A non-empty msgString custom
 * parameter is copied into textareafield once new data exists; otherwise the field keeps its
 * default.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.EventObject;

import kd.bos.designer.property.LargeTextEditPlugin;
import kd.bos.form.FormShowParameter;

public class ResCheckDetialPlugin extends LargeTextEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String msgString = (String) formShowParameter.getCustomParam("msgString");
        if (null != msgString && !"".equals(msgString)) {
            this.getModel().setValue("textareafield", msgString);
        }
    }
}
