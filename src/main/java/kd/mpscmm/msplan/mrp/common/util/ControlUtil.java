package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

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
        model.beginInit();
        try {
            model.setValue(field, value, row);
        } finally {
            model.endInit();
        }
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
        FieldEdit edit = view.getControl(fieldKey);
        if (edit != null) {
            edit.setMustInput(mustInput);
        }
    }
}
