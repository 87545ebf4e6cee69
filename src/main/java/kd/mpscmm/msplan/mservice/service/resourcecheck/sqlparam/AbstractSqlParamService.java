package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam;

/**
 * 取数插件基类：固定参数（msplan_sqlparam 参数类型为“固定参数”）的值由插件给出，资源检查的 SQL 以 ${参数编码} 引用。
 */
public abstract class AbstractSqlParamService {

	public abstract Object getParamValue();
}
