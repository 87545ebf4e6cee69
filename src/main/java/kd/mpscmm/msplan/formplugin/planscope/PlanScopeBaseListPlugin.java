/*
 * Gate shared by the plan-scope list pages: the "new" operation is cancelled with a tip while the
 * plan scope parameter is off. Every other operation passes through. The material-plan-scope,
 * plan-scope and plan-scope-warehouse list plugins inherit this with no code of their own.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.mpscmm.msplan.formplugin.PlanViewControlBaseDataListPlugin;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/**
 * 计划范围相关通用列表插件
 *
 */
public class PlanScopeBaseListPlugin extends PlanViewControlBaseDataListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent's checks run first. The plan scope check still runs afterwards and may cancel
        // as well.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operationKey = formOperate.getOperateKey();
        if("new".equals(operationKey)){
            boolean enableplanscope = PlanScopeHelper.isEnablePlanScope();
            if(!enableplanscope){
                String message = ResManager.loadKDString("计划范围参数未启用。","MatPlanScopesListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
                args.setCancel(true);
            }
        }
    }

}
