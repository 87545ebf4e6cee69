package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.consts.PlanScopeInitConst;

/**
 * 计划范围帮助类
 */
public class PlanScopeHelper {

    private PlanScopeHelper() {
    }

    /**
     * 计划范围参数是否启用（计划范围参数初始化后启用）
     */
    public static boolean isEnablePlanScope() {
        QFilter idFilter = new QFilter("id", "=", PlanScopeInitConst.PRE_INS_ID);
        DynamicObject planScopeInit = QueryServiceHelper.queryOne("msplan_planscopeinit", "enableplanscope", idFilter.toArray());
        return planScopeInit != null && planScopeInit.getBoolean("enableplanscope");
    }
}
