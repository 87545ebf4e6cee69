/*
 * Restricts the create-organization filter of a base data list to organizations in the plan view.
 * filterContainerInit narrows each createorg common filter column through PlanViewOrgHelper and
 * caches its first default value under the page cache key createOrg, filterContainerBeforeF7Select
 * limits the selection dialog to the plan view organization ids, and
 * filterContainerAfterSearchClick overwrites that cache entry after each search.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

/**
 * 计划视图控制基础资料列表插件
 *
 */
public class PlanViewControlBaseDataListPlugin extends AbstractListPlugin {

    // 按计划视图设置创建组织过滤条件
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        BillList billList = this.getControl("billlistap");

        if (billList != null) {
            String billEntity = billList.getBillFormId();
            String appId = getView().getFormShowParameter().getAppId();
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {

                // Every common filter column is cast to CommonFilterColumn, so another column type
                // here would throw ClassCastException.
                CommonFilterColumn columnFilter = (CommonFilterColumn) filterColumn;

                if (columnFilter.getFieldName().startsWith("createorg")) {
                    // A blank app id falls back to mrp when building the plan view organization
                    // filter.
                    PlanViewOrgHelper.setPlanViewOrgFilter(columnFilter, billEntity, StringUtils.isBlank(appId) ? "mrp" : appId);

                    // 默认值
                    List<Object> defs = columnFilter.getDefaultValues();
                    // Only the first default value is cached; when there is none, any earlier
                    // cache entry is kept.
                    if (!defs.isEmpty()) {
                        getPageCache().put("createOrg", String.valueOf(defs.get(0)));
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();

        if (field != null && field.startsWith("createorg")) {
            // 仅可选择计划视图内的组织
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();

            // Adds an id in filter, so the dialog lists only organizations from
            // getOrgIdsByPlanView.
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            args.addCustomQFilter(orgFilter);
        }
    }

    /**
     * 缓存最后一次有效的搜索参数
     * @param e
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerAfterSearchClick(e);
        Object filterValue = e.getFilterValue("createorg.id");
        // Only a Long value updates the cache; any other value, such as null, leaves the last
        // cached organization in place.
        if (filterValue instanceof Long) {
            getPageCache().put("createOrg", filterValue.toString());
        }
    }
}
