/*
 * Handles the exportsql operation on the resource-check list or edit page. It turns the checked or
 * current record ids into a preset-data script through ExportSqlUtils and shows the script in a
 * modal text form. An empty selection or an unsaved record is stopped with a tip, and the
 * operation is cancelled.
 */
package kd.mpscmm.msplan.resourcecheck;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class ResourceCheckExportSqlFormPlugin extends AbstractListPlugin {
    private static final String BILLLISTAP = "billlistap";
    private static final String APPPARAM = "mpscmm-msplan-formplugin";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (("exportsql").equals(operateKey)) {
            // 判断是否为列表页
            boolean isListPage = isListPage();
            // 获得选中行ID的集合
            Object[] pkIds = getSelectIdList(isListPage);
            if (pkIds == null || pkIds.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择需要导出脚本的数据。",
                        "ResourceCheckExportSqlFormPlugin_01", APPPARAM));
                args.setCancel(true);
                return;
            }
            // On the edit page an unsaved record has primary key 0, which this check catches. The
            // key must be a Long for equals to match 0L.
            if (pkIds.length == 1 && pkIds[0].equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前配置数据未保存，不允许执行脚本导出。"
                        , "ResourceCheckExportSqlFormPlugin_02", APPPARAM));
                args.setCancel(true);
                return;
            }
            String exportSql = ExportSqlUtils.export(pkIds);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("msplan_rc_detialshow");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            // The script travels as msgString, the same custom parameter key that
            // ResCheckDetialPlugin copies into its text area.
            showParameter.setCustomParam("msgString", exportSql);
            showParameter.setCloseCallBack(new CloseCallBack(this, "msplan_rc_detialshow"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 判断是否为列表页
     */

    private boolean isListPage() {
        // Any model other than the resource-check bill itself is treated as a list page.
        return !"msplan_resourcecheck".equals(this.getModel().getDataEntityType().getName());
    }

    /**
     * 获得选中行ID集合
     */

    private Object[] getSelectIdList(boolean isListPage) {
        // A list page gives the checked rows' keys, or an empty array when none are checked. The
        // edit page gives the single key of its current record, cast to Long.
        if (isListPage) {
            BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selects = billList.getSelectedRows();
            if (selects != null && !selects.isEmpty()) {
                return selects.getPrimaryKeyValues();
            } else {
                return new Object[0];
            }
        } else {
            Long id = (Long) this.getModel().getDataEntity().getPkValue();
            return new Object[]{id};
        }
    }


}
