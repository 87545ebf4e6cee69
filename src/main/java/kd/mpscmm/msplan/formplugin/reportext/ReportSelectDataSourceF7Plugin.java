/*
 * Data source picker dialog. When the form opens, afterCreateNewData fills the "entryentity" grid
 * from the "list" custom parameter, one row per map. The toolbar OK button requires a selected
 * row, adds that row's number to the dialog's own custom parameter map as "dsnumber", returns the
 * whole map to the parent and closes. Cancel closes without returning anything.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择实体插件
 * 
 */
public class ReportSelectDataSourceF7Plugin extends AbstractFormPlugin {

    private static final String OK = "ok";
    private static final String CANCEL = "cancel";
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // OK and cancel arrive as item clicks on the "toolbarap" toolbar, not as button clicks.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        switch (itemKey) {
            case OK:
                EntryGrid entryGrid = view.getControl(ENTRYENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                // Nothing is returned or closed until a row is selected.
                if (selectRows.length == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "ReportSelectDataSourceF7Plugin_01", "mpscmm-msplan-formplugin", new Object[0]));
                    return;
                }
                IDataModel model = this.getModel();
                Map<String, Object> param = showParam.getCustomParams();
                // Only the first selected row is used. The map returned is the incoming custom
                // parameter map, so the caller gets back its own parameters plus "dsnumber".
                param.put("dsnumber", model.getValue("number", selectRows[0]));

                view.returnDataToParent(param);
                view.close();
                break;
            case CANCEL:
                view.close();
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 基础数据显示
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        IDataModel model = this.getModel();
        setData(model, param);
    }

    /**
     * 设置数据源数据
     */
    @SuppressWarnings("unchecked")
    private void setData(IDataModel model, Map<String, Object> param) {
        // Clears the grid first, so an empty or missing list leaves it blank.
        model.deleteEntryData(ENTRYENTITY);
        List<Map<String, String>> mapList = (List<Map<String, String>>) param.get("list");
        if (mapList == null || mapList.isEmpty()) {
            return;
        }
        for (int i = 0; i < mapList.size(); i++) {
            // Rows are created in order, so row i matches list entry i and setValue can use i as
            // the row index.
            model.createNewEntryRow(ENTRYENTITY);
            Map<String, String> map = mapList.get(i);
            model.setValue("number", map.get("number"), i);
            model.setValue("extentity", map.get("extentity"), i);
            model.setValue("extentityname", map.get("extentityname"), i);
        }
    }
}
