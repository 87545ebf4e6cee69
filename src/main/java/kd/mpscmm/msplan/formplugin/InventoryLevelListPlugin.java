/*
 * Limits the inventory level list by record type, showing type A in the mrp app and every other
 * type elsewhere. It also stops both export operations unless exactly one row is selected.
 */
package kd.mpscmm.msplan.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 库存水位列表插件
 */
public class InventoryLevelListPlugin extends AbstractListPlugin {

    /**
     * 根据appId获取type值过滤数据
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 判断类型是取补还是库存计划
        String appId = this.getView().getFormShowParameter().getAppId();
        boolean mrp = "mrp".equalsIgnoreCase(appId);
        // Outside mrp every type except A is listed, which covers the B records that the bill
        // plugin creates.
        if(!mrp){
            QFilter filter = new QFilter("type","!=","A");
            e.addCustomQFilter(filter);
        }else{
            QFilter filter = new QFilter("type","=","A");
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        this.getView().getFormShowParameter().getAppId();
        // 导出只允许单行选择
        if (("exportlist".equals(operateKey) || "exportlist_expt".equals(operateKey)) && !(this.isSingleSelect())) {
            args.setCancel(true);
        }
    }

    /**
     * Shows a tip and returns false for zero rows and for more than one row, so only a single
     * selected row passes.
     */
    public boolean isSingleSelect() {
        ListSelectedRowCollection rows = this.getSelectedRows();
        if (rows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一行数据进行导出。", "InventoryLevelListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
            return false;
        } else if (rows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("库存计划不支持多个数据同时导出。", "InventoryLevelListPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }
}
