/*
 * Field picker dialog. When the form opens, the "entry" grid is filled with one row per map in the
 * "list" custom parameter, giving each row a field number, name, type and optional base data. When
 * "btnok" is clicked, the dialog requires a selected row and takes the first selected one. It
 * writes that row's "fieldnumber" and the base data primary key into its own custom parameter map,
 * returns the whole map to the parent and closes.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 字段F7插件
 * 
 */
public class ReportSelectFieldF7Plugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";
    private static final String ENTRYENTITY = "entry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK});
    }

    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        // The click listener is registered only for "btnok"; other clicks are ignored.
        if (BTNOK.equals(key)) {
            IFormView view = this.getView();
            FormShowParameter showParam = view.getFormShowParameter();
            EntryGrid entryGrid = view.getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // With no selection the user gets a tip and the dialog stays open.
            if (selectRows.length == 0) {
                view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "ReportSelectFieldF7Plugin_01", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }
            IDataModel model = this.getModel();
            Map<String, Object> param = showParam.getCustomParams();
            // Values come from the first selected row only, and they overwrite any "fieldnumber"
            // or "fieldbasedata" already in the incoming map.
            param.put("fieldnumber", model.getValue("fieldnumber", selectRows[0]));
            DynamicObject fileBaseData = (DynamicObject) model.getValue("fieldbasedata", selectRows[0]);
            // A row without base data returns an empty string rather than null. Otherwise the
            // primary key is cast to String, so it must be a string key.
            param.put("fieldbasedata", fileBaseData == null ? "" : (String) fileBaseData.getPkValue());
            view.returnDataToParent(param);
            view.close();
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
     * 设置field数据
     */
    @SuppressWarnings("unchecked")
    private void setData(IDataModel model, Map<String, Object> param) {
        // Clears the grid before loading, so an empty or missing list leaves no rows.
        model.deleteEntryData(ENTRYENTITY);
        List<Map<String, String>> mapList = (List<Map<String, String>>) param.get("list");
        if (mapList == null || mapList.isEmpty()) {
            return;
        }
        for (int i = 0; i < mapList.size(); i++) {
            // Row i is created just before it is filled, so the list index doubles as the row
            // index.
            model.createNewEntryRow(ENTRYENTITY);
            Map<String, String> map = mapList.get(i);
            model.setValue("fieldnumber", map.get("fieldnumber"), i);
            model.setValue("fieldname", map.get("fieldname"), i);
            model.setValue("fieldtype", map.get("fieldtype"), i);
            // Base data is set only when given, so rows without it keep an empty field.
            if (map.get("fieldbasedata") != null) {
                model.setValue("fieldbasedata", map.get("fieldbasedata"), i);
            }
        }
    }
}
