package kd.mpscmm.msplan.formplugin.planscope;

/**
 * 物料与计划范围关系表-列表插件
 *
 */
public class MatPlanScopesListPlugin extends PlanScopeBaseListPlugin{

}
