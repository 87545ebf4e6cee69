/*
 * Supplies the fixed SQL parameter value as the org id of the current request context.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam;

import kd.bos.context.RequestContext;

/**
 * 固定参数：当前组织的ID（SQL 中以 ${参数编码} 引用）。
 */
public class CurrentOrgParamService extends AbstractSqlParamService {

	@Override
	public Object getParamValue() {
		return RequestContext.get().getOrgId();
	}
}
