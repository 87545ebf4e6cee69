/*
 * Holds one constant, the preset parameter-set key; the private constructor prevents instances.
 */
package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * 资源检查常量
 */
public class ResourceCheckConsts {

	/**
	 * 资源检查参数设置（msplan_rc_paramset）预置数据的主键
	 */
	public static final Long KEY_PARAMDEFID = 1000000000000001301L;

	private ResourceCheckConsts() {
	}
}
