/*
 * Opens the colour-picker form as a modal dialog and repaints an entry grid's colour column from
 * colour values stored in the rows, such as #ffffff.
 */
package kd.mpscmm.msplan.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 颜色选择：打开颜色选择界面（返回颜色值，如 #ffffff），按颜色值刷新分录的颜色列
 */
public class ColorDataSelectHelper {

	public static final String FORMID_COLORSELECT = "msplan_colorselect";

	/**
	 * fieldKey and entryName are passed as custom params for the picker. The close callback's
	 * action id is fieldKey, which lets the plugin's callback tell which field the chosen colour
	 * belongs to.
	 */
	public static void openColorForm(String fieldKey, String entryName, IFormView view, IFormPlugin plugin) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_COLORSELECT);
		showParameter.setCaption(ResManager.loadKDString("颜色选择", "ColorDataSelectHelper_0", "mpscmm-msplan-business"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("fieldKey", fieldKey);
		showParameter.setCustomParam("entryName", entryName);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, fieldKey));
		view.showForm(showParameter);
	}

	/**
	 * Builds one CellStyle per model row, so the row index in the model must match the grid row
	 * index. Each style paints colorField's cell with the text in colorValueField, e.g. "#ffffff".
	 * All styles are sent to the grid in one call.
	 */
	public static void updateColorFieldGrid(String entryName, String colorField, String colorValueField, IFormView view) {
		DynamicObjectCollection rows = view.getModel().getEntryEntity(entryName);
		List<CellStyle> styles = new ArrayList<>(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			CellStyle style = new CellStyle();
			style.setRow(i);
			style.setFieldKey(colorField);
			style.setBackColor(row.getString(colorValueField));
			styles.add(style);
		}
		EntryGrid grid = view.getControl(entryName);
		grid.setCellStyle(styles);
	}
}
