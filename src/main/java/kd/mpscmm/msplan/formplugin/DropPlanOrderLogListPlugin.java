/*
 * Lists drop plan order log records, limited to drop statuses C, D, E or blank. When the view is
 * opened with the custom parameter q_caculatelog.number, the comment calls this opening from the
 * message center. In that case the operation date filter starts empty, and the list is narrowed by
 * the passed log number, supply org and fail type, and to plan orders owned by the current user.
 * Clicking billno or targetbillno uses the log row's id to read the linked plan order or target
 * bill. It then opens that bill in a new main tab, or shows a tip if the bill no longer exists.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.consts.DropPlanOrderConst;

public class DropPlanOrderLogListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(DropPlanOrderLogListPlugin.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 是否消息中心打开界面
        boolean fromMessageCenter = parameter.getCustomParams().containsKey("q_caculatelog.number");
        if (fromMessageCenter) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                if ("operationdate".equals(fieldName)) {
                    // 清除日期控件的默认值
                    filterColumn.setDefaultValue("");
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        // 只显示投放状态为 C、D、E 或为空的日志记录
        String[] showDropStatus = {
                DropPlanOrderConst.DropStatusEnum.C.name(),
                DropPlanOrderConst.DropStatusEnum.D.name(),
                DropPlanOrderConst.DropStatusEnum.E.name(),
                ""};
        // The empty string is listed so rows with a blank status stay visible. This filter is
        // added to the event's filter list together with the ones from addFilterForMessageCenter.
        qFilters.add(new QFilter("dropstatus", "in", showDropStatus));

        // Runs on every list filter pass; each parameter it reads is optional and only adds a
        // filter when non-blank.
        addFilterForMessageCenter(qFilters);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = evt.getFieldName();
        ListSelectedRow currentRow = evt.getCurrentRow();
        Object logPk = currentRow.getPrimaryKeyValue();

        if ("billno".equals(fieldName)) {
            // Cancelling stops the default hyperlink handling, which would open the log record
            // itself. The key passed on is the log's id, not the linked bill's id.
            args.setCancel(true);
            showPlanOrder(logPk);
        } else if ("targetbillno".equals(fieldName)) {
            args.setCancel(true);
            showTargetBill(logPk);
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String fieldKey = args.getListFieldKey();
        if ("dropstatus".equals(fieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            Iterator<ValueMapItem> iterator = comboItems.iterator();
            while (iterator.hasNext()) {
                ValueMapItem item = iterator.next();
                String itemValue = item.getValue();
                // The iterator's remove is used so items can be dropped while looping. Only D and
                // E stay as compare choices for dropstatus, while setFilter still lets C and blank
                // rows show.
                if (!"D".equals(itemValue) && !"E".equals(itemValue)) {
                    iterator.remove();
                }
            }
        }
    }

    private void addFilterForMessageCenter(List<QFilter> qFilters) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String logNumber = (String) formShowParameter.getCustomParam("q_caculatelog.number");
        if (StringUtils.isNotBlank(logNumber)) {
            qFilters.add(new QFilter("planoperatenum", "=", logNumber));
        }

        String supplyOrgIdStr = (String) formShowParameter.getCustomParam("q_proorpurorg");
        if (StringUtils.isNotBlank(supplyOrgIdStr)) {
            // The parameter must hold a numeric id; Long.parseLong throws NumberFormatException
            // for any other non-blank text.
            qFilters.add(new QFilter("proorpurorg", "=", Long.parseLong(supplyOrgIdStr)));
        }

        String failType = (String) formShowParameter.getCustomParam("q_failtype");
        if (StringUtils.isNotBlank(failType)) {
            qFilters.add(new QFilter("failtype", "=", failType));
        }

        // Besides matching the log number, rows are limited to plan orders with the same
        // planoperatenum whose planpersonid is the current user. For example, user 100 sees only
        // logs whose planorderid belongs to that user's plan orders from this run.
        if (StringUtils.isNotBlank(logNumber)) {
            long currUserId = RequestContext.get().getCurrUserId();
            QFilter[] filters = new QFilter[]{
                    new QFilter("planoperatenum", "=", logNumber),
                    new QFilter("planpersonid", "=", currUserId)
            };
            DynamicObjectCollection notifyPlanOrders = QueryServiceHelper.query("mrp_planorder", "id", filters);
            List<Long> notifyPlanOrderIdList = notifyPlanOrders.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("planorderid", "in", notifyPlanOrderIdList));
        }
    }

    private void showPlanOrder(Object logPk) {
        QFilter logFilter = new QFilter("id", "=", logPk);

        // 根据计划订单投放日志id，获取计划订单投放日志记录
        DynamicObject log = QueryServiceHelper.queryOne("mrp_dropplanorderlog", "planorderid", logFilter.toArray());
        // queryOne yields null when no log has this id; only an info log is written and nothing
        // opens.
        if (log == null) {
            logger.info("根据计划订单投放日志id[{}]未找到对应的投放日志", logPk);
            return;
        }

        long planOrderId = log.getLong("planorderid");
        QFilter planOrderFilter = new QFilter("id", "=", planOrderId);
        // Checking existence first gives the user a tip instead of opening a form for a deleted
        // plan order.
        boolean planOrderExists = QueryServiceHelper.exists("mrp_planorder", planOrderFilter.toArray());
        if (!planOrderExists) {
            this.getView().showTipNotification(ResManager.loadKDString("计划订单不存在。", "DropPlanOrderLogListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }

        BillShowParameter param = new BillShowParameter();
        param.setFormId("mrp_planorder");
        param.setPkId(planOrderId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    private void showTargetBill(Object logPk) {
        QFilter logFilter = new QFilter("id", "=", logPk);
        // 根据计划订单投放日志id，获取计划订单投放日志记录
        String selectFields = String.join(",", "targetorder", "targetorderid");
        DynamicObject log = QueryServiceHelper.queryOne("mrp_dropplanorderlog", selectFields, logFilter.toArray());
        if (log == null) {
            logger.info("根据计划订单投放日志id[{}]未找到对应的投放日志", logPk);
            return;
        }

        String targetOrder = log.getString("targetorder");
        long targetOrderId = log.getLong("targetorderid");

        QFilter targetOrderFilter = new QFilter("id", "=", targetOrderId);
        // The entity queried is taken from the log row, so the check and the opened form always
        // refer to the same bill type.
        boolean targetOrderExists = QueryServiceHelper.exists(targetOrder, targetOrderFilter.toArray());
        if (!targetOrderExists) {
            this.getView().showTipNotification(ResManager.loadKDString("目标单不存在。", "DropPlanOrderLogListPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }

        BillShowParameter param = new BillShowParameter();
        param.setFormId(targetOrder);
        param.setPkId(targetOrderId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }
}
