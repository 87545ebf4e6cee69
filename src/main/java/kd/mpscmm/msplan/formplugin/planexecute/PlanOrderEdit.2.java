package kd.mpscmm.msplan.formplugin.planexecute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.common.enums.SupplyRuleEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

// 计划订单录入表单插件
public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {

	private static final Log log = LogFactory.getLog(PlanOrderEdit.class);

	/**
	 * 后台设置BOM，新旧值均为空时手动触发BOM改变
	 */
	private void setBomByBackGround(DynamicObject bom) {
		DynamicObject oldBom = (DynamicObject) this.getModel().getValue("bom");
		this.getModel().setValue("bom", bom);
		if (oldBom == null && bom == null) {
			this.bomChange(null, null, null);
		}

	}

	private DynamicObject getBom(DynamicObject supplyOrg, DynamicObject material, Date unfoldBomDate,
			QFilter qfilter) {
		if ((supplyOrg != null) && (material != null) && (unfoldBomDate != null)) {
			// 2.获取生产版本
			DynamicObject manuVersion = null;
			Boolean existManuVersion = this.isExistProperties("manuversion");
			if (existManuVersion) {
				//生产版本参数
				long supplyOrgId = supplyOrg.getLong("id");
				BigDecimal orderQty = (BigDecimal) this.getModel().getValue("orderqty");
				DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode");
				DynamicObject auxproperty = (DynamicObject) this.getModel().getValue("auxproperty");
				Long configuredcodeId = (Long) 0L;
				if (configuredcode != null) {
					configuredcodeId = configuredcode.getLong("id");
				}
				Long auxpropertyId = (Long) 0L;
				if (auxproperty != null) {
					auxpropertyId = auxproperty.getLong("id");
				}
				// 各字段值组成的缓存键，未变时沿用当前生产版本
				StringBuilder sb = new StringBuilder();
				String cacheValue = sb.append(material.getLong("id")).append(supplyOrgId).append(unfoldBomDate)
						.append(orderQty).append(configuredcodeId).append(auxpropertyId).toString();
				String cacheManuversionFilter = (String) this.getPageCache().get("cacheManuVersionFilter");
				if ((cacheManuversionFilter == null) || !cacheManuversionFilter.equals(cacheValue)) {
					this.getPageCache().put("cacheManuVersionFilter", cacheValue);
					manuVersion = this.getManuVersion(material.getLong("id"), supplyOrgId, unfoldBomDate, orderQty,
							configuredcodeId, auxpropertyId);
					this.getModel().beginInit();
					if (manuVersion == null) {
						this.getModel().setValue("manuversion", null);
					} else {
						this.getModel().setValue("manuversion", manuVersion.getLong("id"));
					}
					this.getModel().endInit();
					this.getView().updateView("manuversion");
				} else {
					manuVersion = (DynamicObject) this.getModel().getValue("manuversion");
				}
			}
			String configProperties = material.getString("configproperties");
			if ("2".equals(configProperties)) {
				// 配置件
				return this.getBomIsConfig(supplyOrg, material, unfoldBomDate, manuVersion);
			} else {
				// 非配置件
				return this.getBomIsNotConfig(supplyOrg, material, unfoldBomDate, manuVersion);
			}
		}
		return null;
	}

	/**
	 * 选择非配置件BOM
	 */
	private DynamicObject getBomIsNotConfig(DynamicObject supplyOrg, DynamicObject material, Date unfoldBomDate,
			DynamicObject manuVersion) {
		if ((supplyOrg != null) && (material != null) && (unfoldBomDate != null)) {
			// 1、从生产版本中取BOM
			if (manuVersion != null) {
				Long bomId = PlanScopeHelper.getDataId(manuVersion.get("bom"));
				if ((bomId != null) && (bomId != 0)) {
					DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, "pdm_mftbom");
					DynamicObject bomType = (DynamicObject) bom.getDynamicObject("type");
					if (bomType != null) {
						bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(), "mpdm_bomtype");
						String purpose = bomType.getString("purpose");
						if ("A".equals(purpose)) {
							log.info("非配置件取BOM：从生产版本中找到bom[{}]", bom.getPkValue());
							return bom;
						}
					}
				}
			}

			// 2、按辅助属性取当前生效的BOM
			DynamicObject auxProperty = (DynamicObject) this.getModel().getValue("auxproperty");
			Long auxPropertyId = null;
			if (auxProperty != null) {
				auxPropertyId = auxProperty.getLong("id");
			}
			return this.getBomGeneral(supplyOrg, material, unfoldBomDate, "", null, auxPropertyId);
		} else {
			return null;
		}
	}

	/**
	 * 获取配置件BOM
	 */
	private DynamicObject getBomIsConfig(DynamicObject supplyOrg, DynamicObject material, Date unfoldBomDate,
			DynamicObject manuVersion) {
		// 先判断是否有配置号
		DynamicObject configuredCode = (DynamicObject) this.getModel().getValue("configuredcode");
		if ((supplyOrg != null) && (material != null) && (unfoldBomDate != null) && (configuredCode != null)) {
			// 1、从生产版本中取BOM
			if (manuVersion != null) {
				Long bomId = PlanScopeHelper.getDataId(manuVersion.get("bom"));
				if ((bomId != null) && (bomId != 0)) {
					DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId,
							"pdm_mftbom");
					// 类型是C、B
					DynamicObject bomType = (DynamicObject) bom.getDynamicObject("type");
					if (bomType != null) {
						bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(),
								"mpdm_bomtype");
						String purpose = bomType.getString("purpose");
						if ("B".equals(purpose) || "C".equals(purpose)) {
							log.info("配置件取BOM：从生产版本中找到bom[{}]", bomId);
							return bom;
						}
					}
				}
			}

			// 2、从配置件清单中取BOM
			long configuredCodeId = configuredCode.getLong("id");
			DynamicObject bom = getBomGeneral(supplyOrg, material, unfoldBomDate, "C", configuredCodeId, null);
			// 3、进入展BOM服务
			if (bom == null) {

				// 标记需要通过展BOM服务找BOM
				this.getPageCache().put("cacheNeedFindConfigBom", "true");
				log.info("配置件取BOM：从生产版本中未找到bom，需要通过展BOM服务找BOM");
			}
			return bom;

		}
		return null;
	}

	private void orderDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {

		if (!(newObject instanceof Date)) {
			return;
		}
		Date date = (Date) newObject;
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		if (material == null) {

			this.getModel().setValue("orderdate", date);
			return;
		}
		DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "proorpurorg");
		// 物料批量维护字段为订单日期，供应组织可能为空
		Long supplyOrgid = (supplyOrg == null ? 0L : supplyOrg.getLong("id"));
		DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrgid,
				"mpdm_materialplan", this.getMaterialPlanSelectFields(), this.getPageCache());
		if (entryMaterialPlan == null) {
			this.getModel().setValue("orderdate", date);
			return;
		}

		// 物料批量维护字段为订单日期时，类型可能修改，重新获取物料计划父实体属性
		String materialattr = entryMaterialPlan.getString("materialattr");
		// 不是外购件，是自制件或外协件
		if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
			date = this.getRecentWorkDate(date);
		}
		if (date == null) {
			date = (Date) newObject;
			this.getView()
					.showTipNotification(String.format(
							ResManager.loadKDString("计划准备日期是默认计划日历范围之外的日期。", "PlanOrderEdit_1",
									"mpscmm-msplan-formplugin", new Object[0]),
							DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "proorpurorg")));
			this.getModel().setValue("startdate", null);
			this.getModel().setValue("enddate", null);
			this.getModel().setValue("availabledate", null);
		} else {
			// 获取提前期:前置时间
			BigDecimal preprocessingtime = entryMaterialPlan.getBigDecimal("preprocessingtime");
			int days = preprocessingtime.setScale(0, 0).intValue();
			// 获取开工日期
			Date startdate = PlanOrderHelper.getToWorkDateToDate(days, date, supplyOrgid, materialattr);
			Date oldStartDate = (Date) this.getModel().getValue("startdate");
			if (startdate != null) {
				// 开工日期未变时
				if ((oldStartDate != null) && (startdate.compareTo(oldStartDate) == 0)) {
					// 触发开工日期改变
					this.startDateChange(oldStartDate, startdate, null);
				} else {
					this.getModel().setValue("startdate", startdate);
				}
			}

		}

	}

	private DynamicObject getBomGeneral(DynamicObject supplyOrg, DynamicObject material, Date unfoldBomDate,
			String bomType, Long configuredCodeId, Long auxPropertyId) {

		// 全局过滤的BOM类型
		QFilter bomTypeFilter = null;
		if (StringUtils.isNotBlank(bomType)) {
			QFilter purposeFilter = new QFilter("purpose", QCP.equals, bomType);
			DynamicObjectCollection bomTypeList = QueryServiceHelper.query("mpdm_bomtype", "id",
					purposeFilter.toArray());
			List<Long> bomTypeIdList = bomTypeList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
			bomTypeFilter = new QFilter("type", QCP.in, bomTypeIdList);
		}

		// 构造查找物料生产信息的过滤条件
		final QFilter statusQF = new QFilter("status", QCP.equals, Character.valueOf('C'));
		final QFilter enableQF = new QFilter("enable", QCP.equals, "1");
		final QFilter materialQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
				Long.valueOf(supplyOrg.getPkValue().toString()));
		final QFilter masteridQF = new QFilter("masterid", QCP.equals, Long.valueOf(material.getLong("id")));
		final DynamicObjectCollection materialInfos = QueryServiceHelper.query("bd_materialmftinfo", "id",
				new QFilter[]{materialQfilter, masteridQF, statusQF, enableQF});
		if (materialInfos.isEmpty()) {
			return null;
		}
		final Set<Long> materialInfoIds = new HashSet<Long>(materialInfos.size());
		materialInfos.forEach(s -> {
			materialInfoIds.add(s.getLong("id"));
		});

		// 根据过滤后的生产组织和物料获取物料清单的版本
		QFilter basedataQfilter = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom",
				Long.valueOf(supplyOrg.getPkValue().toString()));
		QFilter materialQF = new QFilter("material", QCP.in, materialInfoIds);
		QFilter materialQF2 = new QFilter("materialid", QCP.equals, Long.valueOf(material.getLong("id")));
		materialQF.or(materialQF2);
		List<QFilter> bomFilterList = new ArrayList<QFilter>();
		bomFilterList.add(basedataQfilter);
		bomFilterList.add(materialQF);
		bomFilterList.add(statusQF);
		bomFilterList.add(enableQF);
		if (bomTypeFilter != null) {
			bomFilterList.add(bomTypeFilter);
		}
		if (configuredCodeId != null) {
			bomFilterList.add(new QFilter("configuredcode", QCP.equals, configuredCodeId));
		}
		if (auxPropertyId != null) {
			bomFilterList.add(new QFilter("auxproperty", QCP.equals, auxPropertyId));
		}

		// 通过上面的过滤条件以及bomType，找出符合条件的物料清单
		final DynamicObjectCollection col = QueryServiceHelper.query("pdm_mftbom", "id,version,ecn",
				bomFilterList.toArray(new QFilter[0]));
		if (col.isEmpty()) {
			return null;
		}
		final Set<Long> verSet = new HashSet<Long>(col.size());
		col.forEach(s -> {
			verSet.add(s.getLong("version"));
		});

		// 下面就是获取符合展bom日期的bom版本和最大的生效日期
		final DynamicObjectCollection verCol = QueryServiceHelper.query("bd_bomversion",
				"id,effectdate,invaliddate", new QFilter[]{new QFilter("id", QCP.in, verSet)});
		Date date = null;
		long versionId = 0L;
		for (final DynamicObject obj : verCol) {
			if (unfoldBomDate.before((Date) obj.getDate("effectdate"))) {
				continue;
			}
			if (unfoldBomDate.after((Date) obj.getDate("invaliddate"))) {
				continue;
			}
			if (date != null && !date.before((Date) obj.getDate("effectdate"))) {
				continue;
			}
			date = obj.getDate("effectdate");
			versionId = obj.getLong("id");
		}
		// 没有满足展bom日期的bom版本
		if (versionId == 0L) {
			// 那么取一条版本为0的bom
			for (final DynamicObject obj : col) {
				if (obj.getLong("version") == 0L) {
					final long bomId = obj.getLong("id");
					// 再根据bomid找到bom实体
					return (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(bomId), "pdm_mftbom",
							"id");
				}
			}
		} else {
			// 如果有了bom版本id就根据取出对应的bom
			for (final DynamicObject obj : col) {
				if (obj.getLong("version") == versionId) {
					final long bomId = obj.getLong("id");
					// 再根据bomid找到bom实体
					return (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(bomId), "pdm_mftbom",
							"id");
				}
			}
		}
		return null;
	}

	private void qtyChange(DynamicObject propertyValueCDDE, int rowIndex, boolean isRecalculationStandQty) {
		if (rowIndex < 0) {
			return;
		}
		BigDecimal orderQty = DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "orderqty");

		this.recalCulationQty(propertyValueCDDE, this.getModel().getEntryRowEntity("entryentity", rowIndex), rowIndex,
				orderQty, isRecalculationStandQty);
	}

	private void requireQtyChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {

		if (rowIndex < 0) {
			return;
		}
		if (!((newObject instanceof BigDecimal) && (oldObject instanceof BigDecimal))) {
			return;
		}

		BigDecimal reqQty = (BigDecimal) newObject;

		BigDecimal oldreqQty = (BigDecimal) oldObject;
		DynamicObject entryreplaceplan = (DynamicObject) propertyValueCDDE.getDynamicObject("entryreplaceplan");
		if ((entryreplaceplan == null) && (reqQty.compareTo(BigDecimal.ZERO) <= 0)) {

			this.getView()
					.showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，需求数量必须大于0",
							"PlanOrderEdit_2", "mpscmm-msplan-formplugin", new Object[0]), rowIndex + 1));

			ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequireqty", oldreqQty,
					rowIndex);
		} else {
			ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryscraprate",
					BigDecimal.ZERO, rowIndex);
			ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryfixscrap", BigDecimal.ZERO,
					rowIndex);
			ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entrylossqty", BigDecimal.ZERO,
					rowIndex);
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		FormShowParameter formParamter = (FormShowParameter) e.getSource();
		// 获取自定义参数
		Map<String, Object> customerParam = formParamter.getCustomParams();
		if (customerParam.get("orderType") != null) {
			String orderType = (String) customerParam.get("orderType");
			if ("10030".equals(orderType)) {
				((FormShowParameter) e.getSource())
						.setCaption(ResManager.loadKDString("自制计划订单", "PlanOrderEdit_3",
								"mpscmm-msplan-formplugin", new Object[0]));
			} else if ("10040".equals(orderType)) {
				((FormShowParameter) e.getSource())
						.setCaption(ResManager.loadKDString("外购计划订单", "PlanOrderEdit_4",
								"mpscmm-msplan-formplugin", new Object[0]));
			} else if ("10050".equals(orderType)) {
				((FormShowParameter) e.getSource())
						.setCaption(ResManager.loadKDString("委外计划订单", "PlanOrderEdit_5",
								"mpscmm-msplan-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (parentView == null) {
			return;
		}
		String orderType = PlanOrderHelper.getMenuParams(parentView, "orderType");
		if (!StringUtils.isEmpty(orderType)) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"ordertype"});

		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		this.setDefPlanScope();
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (parentView == null) {
			return;
		}
		String orderType = PlanOrderHelper.getMenuParams(parentView, "orderType");
		if (!StringUtils.isEmpty(orderType)) {
			this.getModel().setValue("ordertype", orderType);

		}
		this.orderTypeChange(null);
		this.materialChange(null, null, null);
		this.bomChange(null, null, null);
	}

	private void setDefPlanScope() {
		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
		boolean enablePlanScope = this.isEnablePlanScope();
		if ((supplyOrg == null) || !enablePlanScope) {
			return;
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// 组织为空时不设置
		if (org == null) {
			return;
		}
		long orgId = org.getLong("id");
		long supplyOrgId = supplyOrg.getLong("id");
		String supplyRule = (String) this.getModel().getValue("supplyrule");
		Long planScopeId = null;
		if ((orgId != supplyOrgId) && SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {
			planScopeId = PlanScopeHelper.getPlanScope(orgId);

		} else {
			planScopeId = PlanScopeHelper.getPlanScope(supplyOrgId);
		}

		// 缓存默认计划范围
		this.getPageCache().put("defPlanscope", planScopeId.toString());
		if (planScopeId == 0L) {
			this.getModel().setValue("planscope", null);
		} else {
			this.getModel().setValue("planscope", planScopeId);
		}

	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		EntryProp prop = e.getEntryProp();
		String key = (prop == null) ? "" : prop.getName();
		if (StringUtils.equalsIgnoreCase(key, "entryentity")) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity row : rowDataEntities) {
				int rowIndex = row.getRowIndex();
				Date startDate = DynamicObjDataUtil.getDataModelDateData(this.getModel(), "startdate");
				if (startDate != null) {
					// 赋值需求日期
					this.getModel().setValue("entryrequiredate", startDate, rowIndex);
				} else {
					Date currentTime = new Date();
					this.getModel().setValue("entryrequiredate", currentTime, rowIndex);
				}

			}
		}
	}

	// 查找默认的供应组织
	private long getDefaultEntrySupplyOrgUnitId(DynamicObject entryMaterialPlan) {

		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
		// 默认供应组织取订单的供应组织
		long defaultEntrySupplyOrgUnitId = supplyOrg.getLong("id");
		if (entryMaterialPlan == null) {
			log.info("订单物料增行，未找到物料计划信息，供货组织默认取供应组织");
			return defaultEntrySupplyOrgUnitId;
		}

		String materialAttr = entryMaterialPlan.getString("materialattr");

		if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
			DynamicObject supplyNetwork = entryMaterialPlan.getDynamicObject("supplynetwork");
			if (supplyNetwork != null) {
				// 如果为协作件取主供应关系的指定供应组织
				supplyNetwork = BusinessDataServiceHelper.loadSingleFromCache(supplyNetwork.getPkValue(),
						"mrp_definitionsupply");
				long defSupplyTypeId = supplyNetwork.getLong("defsupplytype_id");

				DynamicObjectCollection orgEntry = supplyNetwork.getDynamicObjectCollection("orgentry");
				String entrySupplyRule = "";
				long entrySupplyOrgId = 0L;
				for (DynamicObject row : orgEntry) {
					long supplyOrgTypeId = row.getLong("supplyorgtype_id");
					if (supplyOrgTypeId == defSupplyTypeId) {
						entrySupplyRule = row.getString("supplyrule");
						entrySupplyOrgId = row.getLong("supplyorg_id");
					}
				}
				// 供货规则为跨组织请求时取指定的供应组织
				if (SupplyRuleEnum.ACROSS_ORG_REQ.getValue().equals(entrySupplyRule)) {
					defaultEntrySupplyOrgUnitId = entrySupplyOrgId;
				}

			}
		}

		return defaultEntrySupplyOrgUnitId;
	}

}
