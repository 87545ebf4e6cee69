/*
 * Limits the field list by fieldtype according to the app id and the parent form. On save or
 * submit, it passes the list origin and the app id into the operation's option variables.
 */
package kd.mpscmm.msplan.formplugin;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FieldTypeListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        QFilter fieldFilter=null;
        //获取上游界面FORMID
        String pFromId = this.getView().getFormShowParameter().getParentFormId();
        // Example: app mrp opened from any parent except mrp_res_scheme shows rows with fieldtype
        // "0" or "mrp". Under msmpmm or msplan, or with parent mrp_res_scheme (case-insensitive),
        // no filter is built.
        if ("mrp".equals(appId)&&!"mrp_res_scheme".equalsIgnoreCase(pFromId)) {
            fieldFilter = new QFilter("fieldtype", "=", "0");//计算引擎基础字段类型type=0
            fieldFilter=fieldFilter.or(new QFilter("fieldtype", "=", "mrp")); //计算引擎字段type=mrp
        }else if(!"msmpmm".equals(appId)&&!"msplan".equals(appId)&&!"mrp_res_scheme".equalsIgnoreCase(pFromId)){
            fieldFilter = new QFilter("fieldtype", "=", appId); //按照产品的字段视角过滤
        }
        // pom、im、fmm 不追加字段类型过滤
        if (!"pom".equals(appId) && !"im".equals(appId) && !"fmm".equals(appId)){
        e.getCustomQFilters().add(fieldFilter);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // Set only for save and submit, so those operations can tell they came from the list
            // and under which app.
            operate.getOption().setVariableValue("operate_list", "list");
            operate.getOption().setVariableValue("appId", this.getView().getFormShowParameter().getAppId());
        }
    }
}
