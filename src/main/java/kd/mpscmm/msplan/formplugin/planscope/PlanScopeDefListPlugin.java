package kd.mpscmm.msplan.formplugin.planscope;

/**
 * 计划范围-列表插件
 *
 */
public class PlanScopeDefListPlugin extends PlanScopeBaseListPlugin{

}
