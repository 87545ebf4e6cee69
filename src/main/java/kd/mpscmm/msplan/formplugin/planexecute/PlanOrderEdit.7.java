package kd.mpscmm.msplan.formplugin.planexecute;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * 计划订单维护表单插件
 */
public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {

	private static final Log log = LogFactory.getLog(PlanOrderEdit.class);

	/**
	 * 功能:获取分录默认供应信息
	 * 
	 * 按物料生产信息的库存信息来源（A:BOM分录，B:物料生产信息，C:生产版本，D:生产版本后取物料生产信息）取供应组织、仓库和库位，
	 * 并优先使用计划范围的优先供应策略
	 * 
	 * @param entryMaterialPlan
	 * @param material
	 * @param entrymaterial
	 * @param bomEntry
	 * @param entryMaterialMft
	 * @param mtfOrg
	 * @return
	 */
	private Map<String, Long> getDefSupplerInfo(DynamicObject entryMaterialPlan, DynamicObject material, DynamicObject entrymaterial, DynamicObject bomEntry,
			DynamicObject entryMaterialMft, DynamicObject mtfOrg) {
		Long entrysupplyorgunitid = 0L;
		Long entrywarehouseId = 0L;
		Long entrylocationId = 0L;
		Long materialId = material.getLong("id");

		Map<String, Long> supplyInfoMap = new HashMap<>(3);
		// 设置为一个默认值
		supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
		supplyInfoMap.put("entrywarehouse", entrywarehouseId);
		supplyInfoMap.put("entrylocation", entrylocationId);

		// 如果物料生产信息为空，默认按BOM分录取值
		String invinfosrc = (entryMaterialMft == null) ? ("A") : entryMaterialMft.getString("invinfosrc");
		Long entrysupplyorgId = mtfOrg == null ? 0L : mtfOrg.getLong("id"); // 供应组织

		if ("A".equals(invinfosrc)) {
			// 直接依据分录信息
			if (bomEntry != null) {
				DynamicObject entrysupplyorgunit = bomEntry.getDynamicObject("entrysupplyorg");
				entrysupplyorgunitid = entrysupplyorgunit == null ? 0L : entrysupplyorgunit.getLong("id");

				DynamicObject entrywarehouse = bomEntry.getDynamicObject("entrywarehouse");
				entrywarehouseId = (entrywarehouse == null) ? 0L : entrywarehouse.getLong("id");

				DynamicObject entrylocation = bomEntry.getDynamicObject("entrylocation");
				entrylocationId = entrylocation == null ? 0L : entrylocation.getLong("id");

				supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
				supplyInfoMap.put("entrywarehouse", entrywarehouseId);
				supplyInfoMap.put("entrylocation", entrylocationId);
				// 默认优先供应 - 计划范围优先供应策略
				dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
			}

			supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
			supplyInfoMap.put("entrywarehouse", entrywarehouseId);
			supplyInfoMap.put("entrylocation", entrylocationId);

		} else if ("B".equals(invinfosrc)) {// 组装部件物料生产信息
			dealMftInfoSupplyInfo(supplyInfoMap, entryMaterialMft, entrysupplyorgId, materialId);
		} else if ("C".equals(invinfosrc)) {// 生产版本
			// 单据上是否存在生产版本字段
			Boolean isExistManuversion = isExistProperties("manuversion");
			if (isExistManuversion) {
				DynamicObject manuVersiontInfo = (DynamicObject) getModel().getValue("manuversion");
				if (manuVersiontInfo != null) {
					DynamicObject supplyorgunitid = manuVersiontInfo.getDynamicObject("supstockorgid");
					// 取生产版本上的供应组织
					entrysupplyorgunitid = supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id");

					DynamicObject warehouse = manuVersiontInfo.getDynamicObject("supwarehouseid");
					entrywarehouseId = warehouse == null ? 0L : warehouse.getLong("id");

					DynamicObject location = manuVersiontInfo.getDynamicObject("suplocationid");
					entrylocationId = location == null ? 0L : location.getLong("id");

					supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
					supplyInfoMap.put("entrywarehouse", entrywarehouseId);
					supplyInfoMap.put("entrylocation", entrylocationId);
					// 默认优先供应 - 计划范围优先供应策略
					dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
				}
			}
		} else if ("D".equals(invinfosrc)) {
			dealManuversionForD(supplyInfoMap, entryMaterialMft, entrysupplyorgId, materialId);
		}
		return supplyInfoMap;
	}

	private void dealManuversionForD(Map<String, Long> supplyInfoMap, DynamicObject entrymaterial, Long entrysupplyorgId, Long materialId) {
		// 单据上是否存在生产版本字段
		Boolean isExistManuversion = isExistProperties("manuversion");
		if (!isExistManuversion) {
			return;
		}

		Long entrywarehouseId = supplyInfoMap.get("entrywarehouse");
		DynamicObject manuVersiontInfo = (DynamicObject) getModel().getValue("manuversion");

		if (manuVersiontInfo == null) {
			dealMftInfoSupplyInfo(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId);
			return;
		}

		DynamicObject warehouse = manuVersiontInfo.getDynamicObject("supwarehouseid");
		entrywarehouseId = warehouse == null ? 0L : warehouse.getLong("id");

		log.info("记录生产版本仓库id:", entrywarehouseId);

		if (entrywarehouseId == 0L) {
			dealMftInfoSupplyInfo(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId);
		} else {
			supplyInfoMap.put("entrywarehouse", entrywarehouseId);

			boolean isdiscover = dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
			if (isdiscover) {// 发现了数据就跳出
				return;
			}
			// 没有发现优先供应就用物料生产信息
			dealMftInfoSupplyInfo(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId);
		}
	}

	private boolean dealMftInfoSupplyInfo(Map<String, Long> supplyInfoMap, DynamicObject entrymaterial, Long entrysupplyorgId, Long materialId) {
		if (entrymaterial == null) {
			return false;
		}

		DynamicObject supplyorgunitid = entrymaterial.getDynamicObject("supplyorgunitid");// 供应组织
		DynamicObject warehouse = entrymaterial.getDynamicObject("warehouse");// 仓库
		DynamicObject location = entrymaterial.getDynamicObject("location");// 库位

		supplyInfoMap.put("entrysupplyorgunitid", supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id"));
		supplyInfoMap.put("entrywarehouse", warehouse == null ? 0L : warehouse.getLong("id"));
		supplyInfoMap.put("entrylocation", location == null ? 0L : location.getLong("id"));

		// 默认优先供应 - 计划范围优先供应策略
		boolean issupplerinfo = dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
		if (issupplerinfo) {
			return true;
		}
		// 物料生产信息有仓库即可
		if (supplyInfoMap.get("entrywarehouse") != 0) {
			return true;
		}

		return false;
	}

	private boolean dealPlanScopeSupplerInfo(Map<String, Long> supplyInfoMap, Long entrysupplyorg, Long materialId) {
		Long entrywarehouseId = supplyInfoMap.get("entrywarehouse");
		log.info("获取生产版本仓库id：", entrywarehouseId.toString());

		Map<String, Long> supplierInfo = PlanScopeHelper.getSupplierInfo(entrywarehouseId, entrysupplyorg, materialId);

		if (supplierInfo != null && !supplierInfo.isEmpty()) {
			supplyInfoMap.put("entrysupplyorgunitid", supplierInfo.get("entrysupplyorgunitid"));
			supplyInfoMap.put("entrywarehouse", supplierInfo.get("entrywarehouse"));
			supplyInfoMap.put("entrylocation", supplierInfo.get("entrylocation"));
			return true;
		}
		return false;
	}

	/**
	 * 根据物料清单创建分录
	 * 
	 * @param bom 物料清单
	 * @param bomEntrys 子件
	 * @param orderQty 订单数量
	 */
	private void createNewEntry(DynamicObject bom, List<DynamicObject> bomEntrys, BigDecimal orderQty, Map<String, Date> requireDateMap,
			Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap) {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// 原有分录物料
		Map<Object, DynamicObject> materialEntry = Maps.newHashMapWithExpectedSize(16);
		// 删除原有子件分录
		deleteBOMEntryData(materialEntry);

		model.beginInit();
		TableValueSetter vs = getTv();

		// 供应组织
		DynamicObject supplyOrg = (DynamicObject) getModel().getValue("proorpurorg");

		List<Long> materialMftInfoIds = new ArrayList<>(bomEntrys.size());
		List<Long> materialIds = new ArrayList<>(bomEntrys.size());

		Map<String, DynamicObject> bomEntryMaps = new LinkedHashMap<>(16);
		Map<String, DynamicObject> entrymaterialMap = new HashMap<>(16);
		Map<String, DynamicObject> entrymaterialInfoMap = new HashMap<>(16);
		Map<String, DynamicObject> interAssistTypeMap = new HashMap<>(16);

		DynamicObject manuVersiontInfo = null;
		if (isExistProperties("manuversion")) {
			manuVersiontInfo = (DynamicObject) getModel().getValue("manuversion");
		}

		for (DynamicObject bomEntry : bomEntrys) {
			Long materialId = bomEntry.getLong("entry.entrymaterialid");
			if (materialId == null || materialId == 0) {
				continue;
			}
			materialIds.add(materialId);

			Long materialInfoId = bomEntry.getLong("entry.entrymaterial");
			if (materialInfoId == null || materialInfoId == 0) {
				continue;
			}
			materialMftInfoIds.add(materialInfoId);
		}

		Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(new Long[0]), "bd_material");
		Map<Object, DynamicObject> materialmftMap = BusinessDataServiceHelper.loadFromCache(materialMftInfoIds.toArray(new Long[0]),
				"bd_materialmftinfo");

		Map<Object, DynamicObject> entryMaterialPlanMap = PlanOrderHelper.getMaterialInfos(materialIds, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
				"mpdm_materialplan", getMaterialPlanSelectFields(), false);

		Map<Object, DynamicObject> entryMaterialMft = PlanOrderHelper.getMaterialMftInfos(materialIds, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
				"bd_materialmftinfo", getMaterialMftSelectFields()); // 获取物料生产信息

		long[] genLongIds = DB.genLongIds("t_mrp_planorderentry", bomEntrys.size());
		// 1.填充满分录集合
		for (int i = 0; i < bomEntrys.size(); i++) {
			Long planorderentryId = genLongIds[i];
			DynamicObject bomEntry = bomEntrys.get(i);
			// 物料基础资料
			Long materialId = bomEntry.getLong("entry.entrymaterialid");
			if (materialId == null || materialId == 0) {
				continue;
			}
			DynamicObject entrymaterial = materialMap.get(materialId);
			if (entrymaterial == null) {
				continue;
			}
			DynamicObject materialmft = entryMaterialMft.get(materialId); // 生产信息
			DynamicObject entrymaterialPlan = entryMaterialPlanMap.get(materialId); // 计划视图

			entrymaterialInfoMap.put(planorderentryId.toString(), materialmft);
			bomEntryMaps.put(planorderentryId.toString(), bomEntry);
			entrymaterialMap.put(planorderentryId.toString(), entrymaterial);

			DynamicObject interAssistType = null;

			interAssistTypeMap.put(planorderentryId.toString(), interAssistType);

		}

		Map<String, Map<String, Long>> batchDefSupplierInfo = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(bomEntryMaps, entrymaterialMap,
				entrymaterialInfoMap, interAssistTypeMap, supplyOrg, manuVersiontInfo);
		int seq = 1;
		// 需求数量 根据替代计划需求取值 根据分录上计划数量
		// {replaceplan:{priority:qty}},总量为所在分组{replaceplan: qty}
		// 保存其连接的所有替代料的需求总量
		Map<Object, BigDecimal> replaceplanQty = new HashMap<>(16);
		// 保存其连接的所有替代料缺货优先级下的需求量
		Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityQty = new HashMap<>(16);
		// 分录需求缺口数量
		for (DynamicObject bomEntry : bomEntrys) {
			getReplaceplanQty(bomEntry, materialEntry, replaceplanQty, requireQtyMap, replaceplanReplacepriorityQty);
		}
		// 替代料以替代计划所在缺货优先级为分组，根据需求量的大小，计算使用率
		Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityUseratio = new HashMap<>();
		for (Map.Entry<Long, Map<String, BigDecimal>> replaceplanReplacepriorityEnty : replaceplanReplacepriorityQty.entrySet()) {
			Long replaceplan = replaceplanReplacepriorityEnty.getKey();
			// 获取组总量
			BigDecimal qtysum = replaceplanQty.getOrDefault(replaceplan, BigDecimal.ZERO);
			Map<String, BigDecimal> replacepriorityQty = replaceplanReplacepriorityEnty.getValue();
			Map<String, BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.computeIfAbsent(replaceplan, k -> new HashMap<>(16));

			for (Map.Entry<String, BigDecimal> replacepriorityEntry : replacepriorityQty.entrySet()) {
				String replacepriority = replacepriorityEntry.getKey();
				BigDecimal qty = replacepriorityEntry.getValue();
				BigDecimal useratio = replacepriorityUseratio.get(replacepriority);
				if (qty != null && BigDecimal.ZERO.compareTo(qtysum) != 0) {
					// 获取使用率
					useratio = qty.multiply(BigDecimal.valueOf(100L)).divide(qtysum, 4, 4);
				} else {
					useratio = BigDecimal.valueOf(0L);
				}
				replacepriorityUseratio.put(replacepriority, useratio);
			}
		}
		// 填充分录数据
		for (Map.Entry<String, DynamicObject> bomEntryEntry : bomEntryMaps.entrySet()) {
			String key = bomEntryEntry.getKey();
			DynamicObject bomEntry = bomEntryEntry.getValue();
			Map<String, Long> supplyInfoMap = batchDefSupplierInfo.get(key);

			setVs(vs, bom, bomEntry, seq, orderQty, requireDateMap, materialEntry, materialmftMap, entryMaterialPlanMap, entryMaterialMft, supplyInfoMap,
					materialMap, standQtyMap, requireQtyMap, replaceplanReplacepriorityUseratio);
		}

		// 清除订单数量缓存
		getPageCache().remove("neworderqty");
		getPageCache().remove("oldorderqty");

		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		getView().updateView("entryentity");

		// 按分录模式设置子件分录物料的可编辑性
		int size = getModel().getEntryRowCount("entryentity");

		for (int i = 0; i < size; i++) {
			DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
			String entryMode = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entrymode");

			setOrderMaterialEnable(i, entryMode);
		}
	}

	private void getReplaceplanQty(DynamicObject bomEntry, Map<Object, DynamicObject> materialEntry, Map<Object, BigDecimal> replaceplanQty,
			Map<Long, BigDecimal> requireQtyMap, Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityQty) {

		Long materialId = bomEntry.getLong("entry.entrymaterialid");
		if (materialId == null || materialId == 0) {
			return;
		}
		Long entryId = bomEntry.getLong("entry.id");
		Long entryreplaceplanId = bomEntry.getLong("entry.entryreplaceplan");
		if (entryreplaceplanId.equals(0L)) {
			return;
		}
		BigDecimal entryrequireqty = requireQtyMap.get(entryId);
		// 如果是替代料，需求数量为0
		String entryisreplace = bomEntry.getString("entry.entryisreplace");
		if ("true".equals(entryisreplace)) {
			entryrequireqty = BigDecimal.ZERO;
		}
		// 是否参与替代计划，只有参与的才需要计算 替代料统计替代优先级的需求数
		String entryisreplaceplanmm = bomEntry.getString("entry.entryisreplaceplanmm");
		if (entryreplaceplanId > 0 && "true".equals(entryisreplaceplanmm)) {
			String reppriority = bomEntry.getString("entry.reppriority");
			Map<String, BigDecimal> replacepriorityQty = replaceplanReplacepriorityQty.computeIfAbsent(entryreplaceplanId, k -> new HashMap<>());

			// 获取替代计划组需求总量
			BigDecimal qty = replaceplanQty.getOrDefault(entryreplaceplanId, BigDecimal.ZERO);
			if (qty == null) {
				qty = BigDecimal.ZERO;
			}

			BigDecimal priorityQty = replacepriorityQty.get(reppriority);
			if (priorityQty == null) {
				priorityQty = BigDecimal.ZERO;
			}

			priorityQty = priorityQty.add(entryrequireqty);
			qty = qty.add(entryrequireqty);
			replaceplanQty.put(entryreplaceplanId, qty);
			replacepriorityQty.put(reppriority, priorityQty);

		}
	}

	/**
	 * 删除原有子件分录
	 * 
	 * @param materialEntry
	 */
	private void deleteBOMEntryData(Map<Object, DynamicObject> materialEntry) {
		// 删除掉原有信息
		int size = getModel().getEntryRowCount("entryentity");
		List<Integer> indexs = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);

			String entrymode = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entrymode");

			if (StringUtils.equalsIgnoreCase(entrymode, "B")) {
				indexs.add(i);
			}
			if (materialEntry != null) {
				DynamicObject entrymaterial = entry.getDynamicObject("entrymaterial");
				if (entrymaterial != null) {
					materialEntry.put(entrymaterial.getPkValue(), entry);
				}
			}
		}

		int[] d = indexs.stream().mapToInt(Integer::intValue).toArray();

		getModel().deleteEntryRows("entryentity", d);

	}

	// 展开bom时间修改
	private void unfoldBomDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
		// 展BOM时间发生变化后要重新进行BOM展开
		DynamicObject bom = (DynamicObject) getModel().getValue("bom");

		if (newObject != null && newObject instanceof Date) {
			Date date = (Date) newObject;
			if (bom != null) {
				DynamicObject version = bom.getDynamicObject("version");
				if (version != null) {
					version = BusinessDataServiceHelper.loadSingleFromCache("bd_bomversion", new QFilter[] { new QFilter("id", "=", version.getPkValue()) });
					// 默认版本有效期
					Date effectdate = version.getDate("effectdate");
					Date invaliddate = version.getDate("invaliddate");
					if (date.compareTo(effectdate) < 0 || date.compareTo(invaliddate) >= 0) {
						getView().showTipNotification(
								ResManager.loadKDString("展BOM时间不在有效期内。", "PlanOrderEdit_14", "mpscmm-msplan-formplugin", new Object[0]));
						ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE, "unfoldbomdate", oldObject);
						return;
					}
				}
				BigDecimal orderQty = (BigDecimal) getModel().getValue("orderqty");
				DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
				createCopEntry(copentrys, orderQty, date);

				// 重新加载bom成本分录
				loadCopEntry();
			}

			// 设置生产版本
			setManuVersion();
		} else {
			// 订单不是采购件，但有BOM时，展bom时间不允许为空
			String orderType = (String) getModel().getValue("ordertype");
			if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType) && StringUtils.isNotBlank(orderType) && bom != null) {
				getView().showTipNotification(ResManager.loadKDString("展BOM时间不能为空。", "PlanOrderEdit_13", "mpscmm-msplan-formplugin", new Object[0]));
				ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE, "unfoldbomdate", oldObject);
			}
			// 更新成本分录
			deleteCopEntryData();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		if (op == null) {
			return;
		}
		String key = op.getOperateKey();
		if (StringUtils.equalsIgnoreCase(key, "save") || StringUtils.equalsIgnoreCase(key, "submit")) {
			op.getOption().setVariableValue("islog", "islog");
		}
	}

}
