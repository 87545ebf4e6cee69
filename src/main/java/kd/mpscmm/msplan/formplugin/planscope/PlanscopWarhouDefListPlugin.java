package kd.mpscmm.msplan.formplugin.planscope;

 /**
 * 计划范围与仓库关系-列表插件
 *
 */
public class PlanscopWarhouDefListPlugin extends PlanScopeBaseListPlugin {

}
