/*
 * Manages the list of data-source records that belong to one resource registration. When the form
 * is created, it takes the resource id passed in as a custom parameter, keeps it in both the model
 * and the page cache, and uses the cached value to filter the list, to check audit status and to
 * pass to the data-source form. Toolbar clicks either open a new data-source form or ask before
 * deleting the selected rows, and hyperlink clicks open the focused row for editing. Closing a
 * child form and confirming a delete both reload the list, so it shows the changes without a
 * manual refresh.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 资源数据源管理列表
 */
public class ResourceDataManagerPlugin extends AbstractFormPlugin implements ItemClickListener,HyperLinkClickListener {

    private static final String RESOURCENUMID = "resourcenumid"; //资源编码的数据源数据主键存缓存--resourcenumid          num
    private static final String RESOUECENUM = "resourcenum";  //资源编码id            num
    private static final String RESOURCEDATABILLLIST = "resoucedatabilllist"; //资源数据源列表    数据源数据
    private static final String BARNEWDS = "barnewds"; //新增数据源
    private static final String BARDELDS = "bardelds"; //删除数据源
    private static final String FORMID = "msplan_resource_dataconf"; //表单id
    private static final String RESOURCEID = "mrp_resourceregister_cf"; //资源注册
    private static final String DATA_CONFIG = "dataconfig";
    private static final String CALLBACK_DATA = "callbackdata";
    private static final String CONFIRM_DATA = "confirmdata";
    private static final String toolbarap = "toolbarap";
    private static final String CALLBACK_MODIFYSRCBILL = "modifybillcallback";

    private static final String FORM_ID = "msplan_resource_dataconf";
    private static final String ID = "id";
    private static final String STATUS = "status";

    /**
     * Routes toolbar item clicks and the embedded list's hyperlink clicks to this plugin; the list
     * control must exist under the RESOURCEDATABILLLIST key.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{BARNEWDS,toolbarap});

        BillList grid = getControl(RESOURCEDATABILLLIST);
        grid.addHyperClickListener(this);
    }

    public void itemClick(ItemClickEvent e) {
        String key = e.getItemKey();
        // Item keys other than the two cases fall through with no action.
        switch (key) {
            case BARNEWDS:  //新增数据源
                this.openNewResourceData();
                break;
            case BARDELDS:   //删除数据源
                this.delResourceData();
                break;
        }
    }

    /**
     * 新增数据源
     */
    private void openNewResourceData() {
        // The audit check runs first, so an audited registration never gets a new data-source
        // form.
        if (isaudit()) {
            getView().showErrorNotification(ResManager.loadKDString("已审核状态的资源注册配置数据不允许新增数据源。", "ResourceDataManagerPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }
        // 传递资源编码的数据源数据主键到数据源列表(新增)
        String resourceId = getPageCache().get(RESOURCENUMID);
        // 打开数据源新增页面            资源注册配置
        BillShowParameter form = new BillShowParameter();
        form.setFormId("msplan_resource_dataconf");
        // The cached resource id is passed as the "dataconfig" custom parameter; CALLBACK_DATA
        // makes closedCallBack reload the list when the form closes.
        form.setCustomParam("dataconfig", resourceId);
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.setCloseCallBack(new CloseCallBack(this, CALLBACK_DATA));
        getView().showForm(form);
    }

    /**
     * 删除数据源
     */
    private void delResourceData() {
        // The same audit rule as for creating applies to deleting.
        if (isaudit()) {
            getView().showErrorNotification(ResManager.loadKDString("已审核状态的资源注册配置数据不允许删除数据源。", "ResourceDataManagerPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }
        BillList control = (BillList) getView().getControl(RESOURCEDATABILLLIST);
        //选中行
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        // An empty selection stops here, before any confirmation is shown.
        if (selectedRows.isEmpty()) {
            getView().showMessage(ResManager.loadKDString("所选数据行不能小于1。", "ResourceDataManagerPlugin_2", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }
        // The actual delete is deferred to confirmCallBack, which matches on CONFIRM_DATA.
        getView().showConfirm(ResManager.loadKDString("确定要删除所选数据行吗？", "ResourceDataManagerPlugin_3", "mpscmm-msplan-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRM_DATA, this));

    }

    /**
     * Returns true only when the registration found by the cached id has status "C". Long.valueOf
     * throws if the cache holds null or non-numeric text, so afterCreateNewData must have cached a
     * numeric id first.
     */
    private boolean isaudit() {
        //判断是否是已审核状态
        String resourceId = getPageCache().get(RESOURCENUMID);
        QFilter qfilter = new QFilter(ID, "=", Long.valueOf(resourceId));
        DynamicObject dyn = QueryServiceHelper.queryOne(RESOURCEID, STATUS, new QFilter[]{qfilter});
        // A missing registration record is treated as not audited and falls through to false.
        if (dyn == null) {
            //没有获取到则认为未审核
        } else {
            if ("C".equals(dyn.getString(STATUS))) {
                return true;
            }
        }
        return false;
    }


    /**
     * The order matters: the id must be in the page cache before refreshDSBillList runs, because
     * that method returns early when the cache key is absent.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 编码id
        String resourcenumId = (String) getView().getFormShowParameter().getCustomParam("resourcenumid");
        // 赋值到实体属性,用于保存到资源实体
        getModel().setValue(RESOUECENUM, resourcenumId);

        // 存缓存用于刷新
        getPageCache().put(RESOURCENUMID, resourcenumId);

        // 刷新资源数据列表
        refreshDSBillList();
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Both the new-form and edit-form closures reload the list; other action ids are ignored.
        switch (actionId) {
            case CALLBACK_DATA:  //数据源新增回调
            case CALLBACK_MODIFYSRCBILL:   //源单修改回调
                refreshDSBillList();
                break;
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        String key = e.getCallBackId();
        switch (key) {
            case CONFIRM_DATA:
                MessageBoxResult result = e.getResult();
                // Only a Yes answer deletes; Cancel or a null result leaves the rows untouched.
                if (result != null && MessageBoxResult.Yes.equals(result)) {
                    BillList list = (BillList) this.getControl(RESOURCEDATABILLLIST);
                    ListSelectedRowCollection rows = list.getSelectedRows();
                    //选择的数据主键的集合
                    Object[] primarys = rows.getPrimaryKeyValues();
                    OperationResult results = OperationServiceHelper.executeOperate("delete", "mrp_resource_dataconfig", primarys, OperateOption.create());
                    // An error is shown only when both the operation and its validation failed,
                    // and only the first message of the first validation error is displayed. The
                    // list reloads whether or not the delete succeeded.
                    if (!results.isSuccess() && !results.getValidateResult().isSuccess()) {
                        ValidateResult result1 = results.getValidateResult().getValidateErrors().get(0);
                        String message = result1.getAllErrorInfo().get(0).getMessage();
                        getView().showErrorNotification(message);
                    }
                    // 刷新资源数据源表单列表面板
                    refreshDSBillList();
                }
                break;
        }
    }

    /**
     * 刷新资源数据源表单列表面板
     */
    private void refreshDSBillList() {
        String resourcenumId = getPageCache().get(RESOURCENUMID);
        // Until afterCreateNewData has cached an id, the list is neither filtered nor reloaded.
        if (resourcenumId == null) {
            return;
        }

        // Restricts rows to those whose cgnumber equals the resource id. For example, a cached
        // "1001" becomes the filter cgnumber = 1001L, which is applied as the list's main-org
        // filter.
        QFilter qFilter = new QFilter("cgnumber", "=", Long.valueOf(resourcenumId));

        BillList control = (BillList) getView().getControl(RESOURCEDATABILLLIST);
        control.setMainOrgQFilter(qFilter);

        //强制刷新单据列表
        control.refresh();
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The event source is cast to BillList, and the row opened is the one holding focus at
        // click time.
        BillList billList = (BillList)e.getSource();
        Object focusRowPkId = billList.getFocusRowPkId();
        openEditData(focusRowPkId);
    }

    private void openEditData(Object focusRowPkId) {
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId(FORM_ID);
        fsp.setPkId(focusRowPkId);
        fsp.setStatus(OperationStatus.EDIT);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //编码id
        Long id = (Long)(getModel().getValue("resourcenum")==null ?0 :((DynamicObject)getModel().getValue("resourcenum")).getLong("id"));
        if(id!=0){
            fsp.setCustomParam(DATA_CONFIG,String.valueOf(id));
        }
        // Closing the edit form triggers closedCallBack with CALLBACK_MODIFYSRCBILL, which reloads
        // the list.
        fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_MODIFYSRCBILL));
        getView().showForm(fsp);
    }

}
