package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 界面控件工具
 */
public class ControlUtil {

	/**
	 * 不触发值改变事件，把字段的值设回（如还原旧值），并刷新界面
	 */
	public static void setOldValue(IFormView view, IDataModel model, DynamicObject dataEntity, String key, Object value) {
		model.beginInit();
		model.setValue(key, value);
		model.endInit();
		view.updateView(key);
	}
}
