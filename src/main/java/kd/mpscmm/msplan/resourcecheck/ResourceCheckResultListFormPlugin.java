/*
 * Limits the result list by the opening app: unless the app id is msplan or msmpmm, only rows
 * whose resourcecheck.fieldappid equals that app id are shown.
 */
package kd.mpscmm.msplan.resourcecheck;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * @description: 资源校验结果列表
 **/
public class ResourceCheckResultListFormPlugin extends ResourceCheckExecBaseFormPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String showMode = this.getView().getFormShowParameter().getAppId();
        if (!"msplan".equals(showMode) && !"msmpmm".equals(showMode)) {
            e.getQFilters().add(new QFilter("resourcecheck.fieldappid", QCP.equals, showMode));
        }
    }
}
