/*
 * Static helpers for form views. They write field values inside the model's init bracket so no
 * change events fire, then refresh the view. They also switch a control's must-input flag and look
 * up entity metadata from a record's key. The last helper opens a modal field picker that receives
 * a field tree as JSON and reports back through a close callback.
 */
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 界面控件帮助类
 */
public class ControlUtil {

    private ControlUtil() {
    }

    /**
     * 不触发值改变事件，给分录行字段赋值（还原旧值或写入校正后的值）
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject dataEntity, String field, Object value, int row) {
        // Values written between beginInit and endInit raise no change events, so restoring an old
        // value does not re-enter the change handler that asked for it.
        model.beginInit();
        try {
            model.setValue(field, value, row);
        } finally {
            model.endInit();
        }
        // Refreshes just this row's cell so the client shows the value written above.
        view.updateView(field, row);
    }

    /**
     * 不触发值改变事件，给单据头字段赋值（还原旧值或写入校正后的值）
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject dataEntity, String field, Object value) {
        model.beginInit();
        try {
            model.setValue(field, value);
        } finally {
            model.endInit();
        }
        view.updateView(field);
    }

    /**
     * 设置字段是否必录
     */
    public static void setControlMustInput(IFormView view, String fieldKey, String entryKey, boolean mustInput) {
        // The control is found by field key alone; if the form has no such control, nothing
        // happens.
        FieldEdit edit = view.getControl(fieldKey);
        if (edit != null) {
            edit.setMustInput(mustInput);
        }
    }

    /**
     * 实体的元数据，实体为空时返回空
     */
    public static MainEntityType getMainEntityType(DynamicObject entity) {
        if (entity == null) {
            return null;
        }
        // The record's primary key, as text, is used as the entity number for the metadata lookup.
        return MetadataServiceHelper.getDataEntityType(entity.getPkValue().toString());
    }

    /**
     * 打开字段选择界面（模态），字段树以JSON传入，返回值回调到actionId
     */
    public static void showEntityFieldForm(TreeNode nodes, String formId, String paramKey, String actionId, IFormView view, IFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // The tree goes to the picker as JSON under paramKey, and the opened form must read it
        // from its custom params under the same key.
        showParameter.getCustomParams().put(paramKey, SerializationUtils.toJsonString(nodes));
        // On close, the plugin's close callback runs with actionId, which tells it which picker
        // returned.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }
}
