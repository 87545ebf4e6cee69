/*
 * Holds one unmodifiable set of inherited system field names and hands it out for the demand,
 * supply and BOM expansion models, both for field choice and for what resource registration hides.
 * Each of the six getters returns that same shared instance, so all six lists are always identical
 * and a caller's attempt to add to or remove from one throws.
 */
package kd.mpscmm.msplan.mrp.common.consts;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 实体字段映射、资源注册中不可选、不显示的模型字段（继承自单据模板的系统字段）
 */
public class BillFieldTransferNotSelectFieldConst {

	/**
	 * Matching is by exact name, so "billno" is found while "BillNo" is not.
	 */
	private static final Set<String> SYSTEM_FIELDS = Collections.unmodifiableSet(new HashSet<>(java.util.Arrays.asList(
			"id", "billno", "billstatus", "creator", "createtime", "modifier", "modifytime", "auditor", "audittime")));

	/** 需求单模型中字段选择时不可选的字段 */
	public static Set<String> getDemandNotExistFields() {
		return SYSTEM_FIELDS;
	}

	/** 供应单模型中字段选择时不可选的字段 */
	public static Set<String> getSupplyNotExistFields() {
		return SYSTEM_FIELDS;
	}

	/** BOM展开模型中字段选择时不可选的字段 */
	public static Set<String> getBomNotExistFields() {
		return SYSTEM_FIELDS;
	}

	/** 资源注册中需求单模型不显示的字段 */
	public static Set<String> getDemandModelNotViewFields() {
		return SYSTEM_FIELDS;
	}

	/** 资源注册中供应单模型不显示的字段 */
	public static Set<String> getSupplyModelNotViewFields() {
		return SYSTEM_FIELDS;
	}

	/** 资源注册中BOM展开模型不显示的字段 */
	public static Set<String> getBomModelNotViewFields() {
		return SYSTEM_FIELDS;
	}
}
