package kd.mpscmm.msplan.mrp.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.JSONUtils;
import kd.mpscmm.common.colsAssist.DemandSelectStrategy;
import kd.mpscmm.common.multiorgsupdem.OrgNode;

import org.apache.log4j.Logger;

public class PlanProgramBaseNewPlugin extends AbstractFormPlugin implements HyperLinkClickListener, ListboxClickListener, TreeNodeClickListener, TreeNodeCheckListener {
	
	private static final Logger logger = Logger.getLogger(PlanProgramBaseNewPlugin.class);
	
	private int current = 0;
	
	private List<Long> saveidList = new ArrayList<Long>();
	
	private boolean isxy = false;
	
	/**
	 * 动态单据列表过滤
	 * @param row
	 * @param qFilter_org
	 */
	public void setBillListQf(int row, QFilter qFilter_org) {
		//获取父级节点
		String muid = this.getParentId(row);
		//单据列表过滤
		QFilter qFilter = new QFilter("parentdnyid", "=", muid);
		if( qFilter_org != null) {
			qFilter = qFilter.and(qFilter_org);
		}
		this.setBillListFilter("billlistap1", qFilter, row);
		this.setBillListFilter("billlistap", qFilter, row);
	}
	
	/**
	 * 初始化页面的分步条
	 * @param setpsMap
	 */
	public void initStepFrontData(List<Map<String, String>> setpsMap) {
		CustomControl control = (CustomControl) this.getView().getControl("customcontrolap");
		if(control == null) return;
		Map<String, Object> nameAndNumber = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("nameAndNumber"));
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		//参数设置
		paramsMap.put("action", "init");
		paramsMap.put("current", this.current);
		paramsMap.put("bigTitle", nameAndNumber.get("name"));
		paramsMap.put("steps", setpsMap);
		paramsMap.put("code", nameAndNumber.get("number"));
		control.setData(paramsMap);
	}
	
	public DynamicObject getSaveDynamicObject() {
		Object customParam = this.getView().getFormShowParameter().getCustomParam("message");
		DynamicObject dynamicObject = null;
		if(customParam != null && !customParam.toString().isEmpty()) {
			dynamicObject = BusinessDataServiceHelper.loadSingle(customParam, "mrp_planprogram");
		}
		if(dynamicObject == null) {
			PlanProgramBaseNewPlugin.logger.error("getSaveDynamicObject" + customParam);
			throw new KDBizException(ResManager.loadKDString("没有获取到相关的动态对象。", "PlanProgramBaseNewPlugin_49", "mpscmm-msplan-formplugin", new Object[0]));
		}
		return dynamicObject;
	}
	
	//获取参数信息
	private Long getDynMessage(DynamicObject dynamicObject) {
		Map<String, Object> object = new HashMap<String, Object>(8);
		Long id = 0L;
		if(dynamicObject != null) {
			//节点id串
			String orgrangid = dynamicObject.getString("orgrangid_tag");
			if(orgrangid != null && !orgrangid.isEmpty()) {
				List<Long> idList = (List<Long>) SerializationUtils.deSerializeFromBase64(orgrangid);
				this.saveidList = idList;
			}
			String step = dynamicObject.getString("step");
			if(step != null && !step.isEmpty()) {
				this.current = Integer.parseInt(step);
			}else {
				this.current = 0;
			}
			object.put("step", step);
			//动态对象编码
			object.put("number", dynamicObject.get("number"));
			//业务组织
			DynamicObject dynamicObject_org = dynamicObject.getDynamicObject("org");
			if(dynamicObject_org != null) {
				this.getPageCache().put("org", dynamicObject_org.getString("id"));
			}
			//名称
			OrmLocaleValue orm = (OrmLocaleValue) dynamicObject.get("name");
			String langTag = Lang.get().getLangTag();
			if(Lang.en_US.getLangTag().equals(langTag)) {
				object.put("name", orm.getLocaleValue_en());
			}else if(Lang.zh_TW.getLangTag().equals(langTag)){
				object.put("name", orm.getLocaleValue_zh_TW());
			}else {
				object.put("name", orm.getLocaleValue_zh_CN());
			}
			object.put("ismps", dynamicObject.get("ismps"));
			object.put("ismrp", dynamicObject.get("ismrp"));
			object.put("isreorderpoint", dynamicObject.get("isreorderpoint"));
			//上下限计划参数
			object.put("hiloinv", dynamicObject.get("hiloinv"));
			//动态对象id
			object.put("id", dynamicObject.getLong("id"));
			object.put("ctrlstrategy", dynamicObject.get("ctrlstrategy"));
			//状态
			object.put("status", dynamicObject.getString("status"));
			//多组织供需关系
			DynamicObject mul = dynamicObject.getDynamicObject("mul");
			if(mul != null) {
				object.put("mulid", mul.getLong("id"));
				id = mul.getLong("id");
			}
		}
		this.getPageCache().put("nameAndNumber", SerializationUtils.serializeToBase64(object));
		return id;
	}
	
	//获取对应信息
	public Object getFiledValue(String sign) {
		String nameAndNumber = this.getPageCache().get("nameAndNumber");
		Map<String, Object> map = new HashMap<String, Object>(8);
		if(nameAndNumber != null && !nameAndNumber.isEmpty()) { 
			map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameAndNumber);
		}
		return map.get(sign);
	}
	
	private List<Map<String, String>> getSetpsMap(){
		List<Map<String, String>> list = new ArrayList<Map<String, String>>(8);
		Map<String, String> map = new HashMap<String, String>(8);
		String str1 = ResManager.loadKDString("组织参数设置", "PlanProgramBaseNewPlugin_40", "mpscmm-msplan-formplugin", new Object[0]);
		map.put("title", str1);
		map.put("status", "process");
		list.add(map);
		Map<String, String> map1 = new HashMap<String, String>(8);
		String str2 = ResManager.loadKDString("业务模型设置", "PlanProgramBaseNewPlugin_41", "mpscmm-msplan-formplugin", new Object[0]);
		map1.put("title", str2);
		map1.put("status", "wait");
		list.add(map1);
		Map<String, String> map2 = new HashMap<String, String>(8);
		String str3 = ResManager.loadKDString("方案参数设置", "PlanProgramBaseNewPlugin_42", "mpscmm-msplan-formplugin", new Object[0]);
		map2.put("title", str3);
		map2.put("status", "wait");
		list.add(map2);
		if(this.current == 1) {
			Map<String, String> map3 = list.get(0);
			map3.put("status", "finish");
			Map<String, String> map4 = list.get(1);
			map4.put("status", "process");
			Map<String, String> map5 = list.get(2);
			map5.put("status", "wait");
		}else if(this.current == 2) {
			Map<String, String> map3 = list.get(0);
			map3.put("status", "finish");
			Map<String, String> map4 = list.get(1);
			map4.put("status", "finish");
			Map<String, String> map5 = list.get(2);
			map5.put("status", "process");
		}
		this.getPageCache().put("step", SerializationUtils.serializeToBase64(list));
		return list;
	}
	
	public void initRelationalView(int row, QFilter Qfilter, Boolean isSubmit) {
		try {
			Map<String, String> idAndName = new HashMap<String, String>(8);
			List<Map<String, Object>> cast;
			cast = new ArrayList<Map<String, Object>>(8);
			Boolean isThisPage = this.getPosition(row, cast);
			//获取需求组织与供给组织，供给组织是个集合
			Map<String, Set<String>> map = this.getSupplyAndDemandOrg(idAndName, Qfilter, row);
			//初始化需求组织，
			Map<String, OrgNode> orgDemandNodeMap = this.initOrgNode(map, idAndName, "demand", cast, isThisPage);
			//初始化供给组织，供给组织是个集合，节点id对应节点名称，一个节点对应多个指向节点
			Map<String, Set<String>> nodePointMap = this.initOrgNodePointId(map);
			Map<String, OrgNode> orgSupplyNodeMap = this.initOrgNode(nodePointMap, idAndName, "supply", cast, isThisPage);
			//对数据进行剪裁，删除无效数据
			this.pointMine(orgDemandNodeMap, orgSupplyNodeMap);
			OrgNode[] returnData = this.changeTpoArray(orgDemandNodeMap, orgSupplyNodeMap);
			this.initJsonData(returnData, isSubmit);
		} catch(Exception e) {
			PlanProgramBaseNewPlugin.logger.error("initRelationalView" + e);
			throw new KDBizException(e.getMessage());
		}
	}
	
	//获取是否已经保存
	private Boolean getPosition(int row, List<Map<String, Object>> cast) throws IOException {
		String muid = this.getParentId(row);
		if(muid != null) {
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("mrp_multiorgsupdem", "id,cussave_tag", new QFilter[] {new QFilter("id","=",Long.parseLong(muid))});
			if(dynamicObject != null) {
				String cussave_tag = "";
				DynamicObject saveDynamicObject = this.getSaveDynamicObject();
				DynamicObject mul = saveDynamicObject.getDynamicObject("mul");
				if(mul != null && muid.equals(mul.getString("id"))) {
					cussave_tag = saveDynamicObject.getString("cussave_tag");
					if(cussave_tag != null && !cussave_tag.isEmpty()) {
						cast.addAll((List)JSONUtils.cast(cussave_tag, List.class));
						return true;
					}else {
						cussave_tag = dynamicObject.getString("cussave_tag");
						if(cussave_tag != null && !cussave_tag.isEmpty()) {
							cast.addAll((List)JSONUtils.cast(cussave_tag, List.class));
						}
					}
				}
			}
		}
		return false;
	}
	
	//数据返回
	private void initJsonData(OrgNode[] orgNode, boolean isSubmit) {
		CustomControl control = (CustomControl) this.getView().getControl("customcontrolap1");
		if(control == null) return;
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("action", "init");
		paramsMap.put("returnData", orgNode);
		paramsMap.put("isEnglish", false);
		paramsMap.put("miniSize", false);
		paramsMap.put("isConserve", this.isxy);
		paramsMap.put("middleSize", true);
		Object step = getFiledValue("step");
		if(step != null && "-2".equals(step.toString())) {
			paramsMap.put("middleSize1", true);
		}
		//当前执行时间
		paramsMap.put("time", TimeServiceHelper.now().toString());
		if("en-US".equals(Lang.get().getLangTag())) {
			paramsMap.put("isEnglish", true);
		}
		paramsMap.put("hasSearch", false);
		String status_o = this.getSaveDynamicObject().getString("status");
		paramsMap.put("isSubmit", false);
		if(status_o != null) {
			if("A".equals(status_o)) {
				paramsMap.put("isSubmit", false);
			}else if("B".equals(status_o) || "C".equals(status_o)) {
				paramsMap.put("isSubmit", true);
			}
		}
		if(isSubmit) {
			paramsMap.put("isSubmit", true);
		}
		control.setData(paramsMap);
	}
	
	//将map基本数据转成数组
	private OrgNode[] changeTpoArray(Map<String, OrgNode> orgDemandNodeMap, Map<String, OrgNode> orgSupplyNodeMap) {
		OrgNode[] orgNodes = new OrgNode[orgDemandNodeMap.size() + orgSupplyNodeMap.size()];
		int i = 0;
		for(Map.Entry<String, OrgNode> mapEntry : orgDemandNodeMap.entrySet()) {
			orgNodes[i] = mapEntry.getValue();
			i += 1;
		}
		for(Map.Entry<String, OrgNode> mapEntry : orgSupplyNodeMap.entrySet()) {
			orgNodes[i] = mapEntry.getValue();
			i += 1;
		}
		return orgNodes;
	}
	
	//清除无效数据
	private void pointMine(Map<String, OrgNode> orgDemandNodeMap, Map<String, OrgNode> orgSupplyNodeMap) {
		for(Iterator<Map.Entry<String, OrgNode>> iterator = orgDemandNodeMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, OrgNode> next = iterator.next();
			String key = next.getKey();
			OrgNode orgNode_d = next.getValue();
			if(orgSupplyNodeMap.containsKey(key)) {
				OrgNode orgNode = orgSupplyNodeMap.get(key);
				String[] pointId = orgNode.getPointId();
				if(pointId.length > 0) {
					List<String> list = Arrays.asList(pointId);
					if(list.contains(key)) {
						if(list.size() == 1) {
							orgSupplyNodeMap.remove(key);
							List<String> list1 = new ArrayList<String>(8);
							list1.addAll(list);
							orgNode_d.setPointId(list1.toArray(new String[1]));
						}else {
							iterator.remove();
						}
					}else {
						iterator.remove();
					}
				}
			}
		}
	}
	
	//初始化供给组织对应的节点id(所在的组织节点)
	private Map<String, Set<String>> initOrgNodePointId(Map<String, Set<String>> map) {
		Map<String, Set<String>> nodePoint = new HashMap<String, Set<String>>(8);
		for(Map.Entry<String, Set<String>> mapEntry : map.entrySet()) {
			String orgId = mapEntry.getKey();
			Set<String> value = mapEntry.getValue();
			for(String id : value) {
				if(nodePoint.containsKey(id)) {
					Set<String> list = nodePoint.get(id);
					list.add(orgId);
				}else {
					Set<String> list = new HashSet<String>(8);
					list.add(orgId);
					nodePoint.put(id, list);
				}
			}
		}
		return nodePoint;
	}
	
	/**
	 * 获取分录行对应的父级id
	 * @param row
	 * @return
	 */
	public String getParentId(int row) {
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("muentryentity", row);
		if(entryRowEntity == null)return null;
		String muid = entryRowEntity.getString("muid");
		return muid;
	}
	
	/**
	 * 获取每个需求组织所对应供给组织
	 * @param idAndName
	 * @param qFilter
	 * @param row
	 * @return
	 */
	private Map<String, Set<String>> getSupplyAndDemandOrg(Map<String, String> idAndName, QFilter qFilter, int row){
		Map<String, Set<String>> map = new HashMap<String, Set<String>>(8);
		String muid = this.getParentId(row);
		DynamicObjectCollection query = QueryServiceHelper.query("mrp_nodedetails", "id,demandorg,demandorg.id,demandorg.name,defaultsupply.defaultsupplyorg.id,defaultsupply.defaultsupplyorg.name,nodenumber", new QFilter[] {
				new QFilter("parentdnyid", "=", muid).and("enable", "=", "1"),
				qFilter
		});
		for(DynamicObject dynamicObject : query) {
			//获取需求组织id
			String demandorgid = dynamicObject.getString("demandorg.id");
			String demandorgName = dynamicObject.getString("demandorg.name");
			//获取供给组织id
			String defaultsupplyorgId = dynamicObject.getString("defaultsupply.defaultsupplyorg.id");
			String defaultsupplyorgName = dynamicObject.getString("defaultsupply.defaultsupplyorg.name");
			if(demandorgid == null || demandorgid.isEmpty() || "0".equals(demandorgid)) {
				continue;
			}
			idAndName.put(demandorgid, demandorgName);
			idAndName.put(defaultsupplyorgId, defaultsupplyorgName);
			if(map.containsKey(demandorgid)) {
				Set<String> list = map.get(demandorgid);
				if(defaultsupplyorgId != null && !defaultsupplyorgId.isEmpty()) {
					list.add(defaultsupplyorgId);
				}
			}else {
				//新节点
				Set<String> list = new HashSet<String>(8);
				if(defaultsupplyorgId != null && !defaultsupplyorgId.isEmpty()) {
					list.add(defaultsupplyorgId);
				}
				map.put(demandorgid, list);
			}
		}
		return map;
	}
	
	//初始化节点的基础信息(key,节点id,value,指向节点数组)
	private Map<String, OrgNode> initOrgNode(Map<String, Set<String>> nodePointMap, Map<String, String> idAndName, String sign, List<Map<String, Object>> cast, boolean isThisPage){
		Map<String, OrgNode> orgNodeMap = new HashMap<String, OrgNode>(8);
		for(Map.Entry<String, Set<String>> mapEntry : nodePointMap.entrySet()) {
			String orgId = mapEntry.getKey();
			Set<String> value = mapEntry.getValue();
			OrgNode orgNode = new OrgNode(sign);
			orgNode.setId(String.valueOf(orgId));
			orgNode.setName(idAndName.get(orgId));
			String[] pointId = value.toArray(new String[value.size()]);
			if("supply".equals(sign)) {
				//指向的id
				orgNode.setPointId(pointId);
			}else {
				orgNode.setBeDirectedId(pointId);
			}
			orgNodeMap.put(orgId, orgNode);
		}
		// 判断是否已经保存过
		if(cast != null) {
			for(Map<String, Object> map : cast) {
				Object object = map.get("id");
				if(object != null && !object.toString().isEmpty()) {
					OrgNode orgNode = orgNodeMap.get(object.toString());
					if(orgNode != null) {
						this.isxy = true;
						Map<String, Object> map1 = (Map<String, Object>) map.get("position");
						if(isThisPage) {
							if(map1.get("x") instanceof Double) {
								double x = (double) map1.get("x");
								orgNode.setX((int)x);
							}else if(map1.get("x") instanceof Integer) {
								orgNode.setX((Integer) map1.get("x"));
							}
							if(map1.get("y") instanceof Double) {
								double y = (double) map1.get("y");
								orgNode.setY((int)y);
							}else if(map1.get("y") instanceof Integer) {
								orgNode.setY((Integer)map1.get("y"));
							}
						}else {
							if(map1.get("x") instanceof Double) {
								double x = (double) map1.get("x");
								x = x * 0.68;
								orgNode.setX((int)x);
							}else if(map1.get("x") instanceof Integer) {
								double x = (Integer) map1.get("x");
								x = x * 0.68;
								orgNode.setX((int)x);
							}
							if(map1.get("y") instanceof Double) {
								double y = (double) map1.get("y");
								y = y * 0.68;
								orgNode.setY((int)y);
							}else if(map1.get("y") instanceof Integer) {
								double y = (Integer) map1.get("y");
								y = y * 0.68;
								orgNode.setY((int)y);
							}
						}
					}
				}
			}
		}
		return orgNodeMap;
	}
	
	//获取数量数据所对应的列表字段
	private static class QtyColStrategy extends DemandSelectStrategy{

		@Override
		public boolean filterPro(IDataEntityProperty pro) {
			return pro instanceof QtyProp;
		}

		@Override
		public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
			return Collections.emptySet();
		}
		
	}
	
	//获取日期数据所对应的列表字段。
	private static class DateColStrategy extends DemandSelectStrategy{
		

		@Override
		public boolean filterPro(IDataEntityProperty pro) {
			return pro instanceof DateProp || pro instanceof DateTimeProp;
		}

		@Override
		public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
			return Collections.emptySet();
		}
		
	}
	
	//获取基础属性所对应的列表字段。
	private static class EntityColStrategy extends DemandSelectStrategy{

		@Override
		public boolean filterPro(IDataEntityProperty pro) {
			return pro instanceof BasedataProp;
		}

		@Override
		public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
			return Collections.emptySet();
		}
		
	}
	
}
