/*
 * A new plan scope record takes its create org from the "createOrg" page cache entry of the page
 * that opened it. That page is found by parent page id through getViewNoPlugin. Without a parent
 * id, view or value, the field is left as created.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PlanScopeDefPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        if(StringUtils.isNotBlank(parentPageId)){
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            if (parentView != null) {
                String createOrg = parentView.getPageCache().get("createOrg");
                if (StringUtils.isNotBlank(createOrg)) {
                    this.getModel().setValue("createorg", Long.parseLong(createOrg));
                }
            }
        }

    }
}
