/*
 * Edits a filter condition for a chosen entity inside a child form and hands the result back to
 * the parent. On binding, three custom parameters drive the setup. number picks the entity whose
 * fields become the grid's columns, filter is a saved JSON condition to reload, and status decides
 * whether the grid can be edited. Clicking OK serializes the grid's condition and returns it
 * together with row and number, so the parent knows which of its rows the filter belongs to.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.MrpEntityTypeUtil;

/**
 * @desc 校验资料范围表单插件
 */
public class CheckDataConditionFormPlugin extends AbstractBillPlugIn {

    protected static final String FILTERGRIDAP = "filtergridap";
    private static final String BTNOK = "btnok";

    /**
     * 初始化视图
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> parameterParams = parameter.getCustomParams();
        String filter = (String) parameterParams.get("filter");
        String number = (String) parameterParams.get("number");

        // Without an entity number the grid gets no columns, so all setup is skipped, including
        // any saved filter.
        if (StringUtils.isNotEmpty(number)) {
            FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
            // Columns are set and the value is reset to an empty condition first, so the saved
            // condition applied next replaces a blank one rather than a leftover.
            this.setFilterByDestBillType(number, filterGrid);
            if (StringUtils.isNotEmpty(filter)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);

                // 将过滤条件设置到FilterGrid
                filterGrid.SetValue(filterCondition);
                filterGrid.getFilterGridState();
            }
            getView().updateView(FILTERGRIDAP);
            String status = (String) parameterParams.get("status");
            // A null status or A leaves the grid editable. Any other value locks the grid and
            // hides OK, so nothing can be returned to the parent.
            if (status != null && !"A".equals(status)) {
                getView().setEnable(Boolean.FALSE, FILTERGRIDAP);
                getView().setVisible(Boolean.FALSE, BTNOK);
            }
        }
    }

    /**
     * Only the OK button is registered, so click is reached from no other control.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        Map<String, Object> params = new HashMap(16);
        String key = btn.getKey();
        if (BTNOK.equals(key)) {
            FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            String filter = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
            FormShowParameter parameter = getView().getFormShowParameter();
            Map<String, Object> parameterParams = parameter.getCustomParams();
            // The caller must put row into the custom parameters as an integer, because unboxing a
            // missing value throws.
            int row = (int) parameterParams.get("row");
            String number = (String) parameterParams.get("number");

            // 将过滤条件返回给父页面
            params.put("filter", filter);
            params.put("row", row);
            params.put("number", number);
            getView().returnDataToParent(params);
            getView().close();
        }


    }

    /**
     * 表格过滤条件-代码过滤
     *
     * @param filterGrid 过滤器表格
     */
    private void setFilterByDestBillType(String number, FilterGrid filterGrid) {
        //设置filterGrid属性
        if (number != null && filterGrid != null) {
            // The grid's entity number is the name from the loaded metadata, and its columns are
            // the helper's filter list for that entity.
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
            MrpEntityTypeUtil helper = new MrpEntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType);
            filterGrid.setEntityNumber(mainEntityType.getName());
            filterGrid.setFilterColumns(cols);
            filterGrid.SetValue(new FilterCondition());
        }
    }
}
