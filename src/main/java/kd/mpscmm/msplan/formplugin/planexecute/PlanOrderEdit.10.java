package kd.mpscmm.msplan.formplugin.planexecute;

import com.alibaba.fastjson.JSON;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		//重新设置拆分计划日期、BOM版本（反写至相关字段）、计划范围
		//拆分计划日期
		Date unfoldBomDate = (Date) this.getModel().getValue("unfoldbomdate");
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode");
		DynamicObject oldBom = (DynamicObject) this.getModel().getValue("bom");
		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
		if(unfoldBomDate == null || material == null || supplyOrg == null) {
			return;
		}
		//设置默认计划范围
		setDefPlanScope();
		unfoldBomDate = new Date(); // 创建当前时间对象
		QFilter qfilter = null;
		DynamicObject bom = null;
		String configproperties = material.getString("configproperties");
		if( "2".equals(configproperties) ) {
			if (configuredcode == null) {//配置编码为null
				this.getModel().setValue("unfoldbomdate", null);
				this.getModel().setValue("bom", null);
				bomChange(oldBom, null, null);
				return;
			}
			qfilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
		}
		DynamicObject auxproperty = (DynamicObject) this.getModel().getValue("auxproperty");
		// 处理是否带辅助属性
		boolean isaCarryBom = PlanOrderHelper.dealAuxptyEntry(material, null);
		if (isaCarryBom) {
			 //带辅助属性的bom的处理逻辑
			// 辅助属性条目
			List<String> auxptyEntryMust = PlanOrderHelper.getAuxptyEntryMust(material);
			if (auxproperty != null) {
				String json = auxproperty.getString("value");
				Map<?, ?> values = (Map<?, ?>) JSON.parseObject(json, Map.class);
				for (Map.Entry<?, ?> value : values.entrySet()) {
					Object key = value.getKey();
					if (!auxptyEntryMust.contains(key)) {
						continue;
					}
					StringBuilder str = new StringBuilder();
					str.append("%\"").append(key).append("\":");
					Object val = value.getValue();
					if(val instanceof String) {
						str.append("\"").append(val).append("\"%");
					} else if (val instanceof Integer || val instanceof Long) {
						str.append(val).append("%");
					}
					if(qfilter == null) {
						qfilter = new QFilter("auxproperty.value", "like", str.toString());
					} else {
						QFilter auxpropertyqfilter = new QFilter("auxproperty.value", "like", str.toString());
						qfilter.and(auxpropertyqfilter);
					}
				}
			}
			bom = getBom(supplyOrg, material, unfoldBomDate, qfilter);
			if (bom == null) {
				this.getModel().setValue("unfoldbomdate", unfoldBomDate);
				this.getModel().setValue("bom", bom);
				bomChange(oldBom, null, null);
				return;
			}
		}else {
			//普通BOM处理逻辑
			bom = getBom(supplyOrg, material, unfoldBomDate, qfilter);
			if (bom == null) {
				return;
			}
		}
		this.getModel().setValue("unfoldbomdate", unfoldBomDate);
		this.getModel().setValue("bom", bom == null ? null : bom.getLong("id"));
		Boolean materiallock = (Boolean) this.getModel().getValue("materiallock");//锁定物料
		if (materiallock && oldBom != null && oldBom.getPkValue().toString().equals(bom.getString("id"))) {
			return;
		}
		bomChange(oldBom, bom, null);
	}
	/**
	 * 
	 * <h2>getRecentWorkdate: 获取最近工作日。<br/>
	 * </h2>
	 */
	private Date getRecentWorkDate(Date date) {
		if (date == null) {
			return null;
		}
		DynamicObject dept = (DynamicObject) this.getModel().getValue("proorpurorg");
		if (dept == null) {
			this.getView() // 请输入供应组织。
					.showTipNotification(ResManager.loadKDString("请输入供应组织。", "PlanOrderEdit_30", "mpscmm-msplan-formplugin",
							new Object[0]));
			return null;
		}
		Set<Long> calendarIds = PlanOrderHelper.getCalendarIds(dept.getLong("id"));
		if (calendarIds == null || calendarIds.isEmpty()) {
			this.getView().showTipNotification(
					// 供应组织“%s”未设置默认计划日历，请先设置默认计划日历。
					String.format(
							ResManager.loadKDString("供应组织“%s”未设置默认计划日历，请先设置默认计划日历。", "PlanOrderEdit_31",
									"mpscmm-msplan-formplugin", new Object[0]),
							dept.getString("name")));
			return null;
		}
		Date workDate = PlanOrderHelper.getRecentWorkDate(date, dept.getLong("id"));
		return workDate;
	}
	
	
	/**
	 * 根据下达方式设置物料相关字段置灰、可编辑
	 * @param rowIndex 行index
	 * @param entryMode 下达方式
	 */
	private void setOrderMaterialEnable(int rowIndex, String entryMode) {
		if (StringUtils.equalsIgnoreCase("B", entryMode)) {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"entrymaterial","entryqtytype", "entryqtynumerator", 
				"entryqtydenominator", "entrystandqty", "entrysupplytype","entryversion","entryauxproperty"});
		} else {
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"entrymaterial","entryqtytype", "entryqtynumerator", 
				"entryqtydenominator", "entrystandqty", "entrysupplytype","entryversion","entryauxproperty"});
		}
	}
	
	
	/**
	 * 获取计划范围参数
	 * 优先从本地缓存getPageCache()中获取
	 * 如果没有，则从PlanScopeHelper获取并写入缓存
	 * @return 是否启用计划范围
	 */
	private boolean isEnablePlanScope() {
		String enablePlanScopeStr = this.getPageCache().get("cacheEnablePlanScope");
		if (StringUtils.isBlank(enablePlanScopeStr)) {
			boolean enablePlanScope = PlanScopeHelper.isEnablePlanScope();
			this.getPageCache().put("cacheEnablePlanScope", String.valueOf(enablePlanScope));
			return enablePlanScope;
		} else {
			return Boolean.parseBoolean(enablePlanScopeStr);
		}
	}


}
