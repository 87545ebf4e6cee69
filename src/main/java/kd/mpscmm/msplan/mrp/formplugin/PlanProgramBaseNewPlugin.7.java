package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanProgramBaseNewPlugin extends AbstractFormPlugin implements ListboxClickListener, TreeNodeClickListener, TreeNodeCheckListener, HyperLinkClickListener {
	private int initNum = -1;
	private List<Long> saveidList = new ArrayList<Long>();
	
	
	
	/**
	 * 给实体对象设置属性的isBizChanged为isChanged
	 */
	public void setBizChanged(DynamicObject dataEntity, boolean isChanged, String... propKeys) {
		DataEntityState dataEntityState = dataEntity.getDataEntityState();
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		for (String propKey : propKeys) {
			IDataEntityProperty property = (IDataEntityProperty) properties.get(propKey);
			if (property != null) {
				dataEntityState.setBizChanged(property.getOrdinal(), isChanged);
				if (property instanceof BasedataProp) {
					property = (IDataEntityProperty) properties.get(propKey + "_id");
					Optional.ofNullable(property).ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), isChanged));
				} else if (property instanceof EntryProp) {
					DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(property.getName());
					DataEntityPropertyCollection treeEntryProperties = entryColl.getDynamicObjectType().getProperties();
					for (DynamicObject dynamicObject : entryColl) {
						for (String propKey1 : propKeys) {
							IDataEntityProperty property1 = (IDataEntityProperty) treeEntryProperties.get(propKey1);
							if (property1 != null) {
								dynamicObject.getDataEntityState().setBizChanged(property1.getOrdinal(), isChanged);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 获取树节点数据绑定的数据
	 */
	private Map<String, Object> getModelData(DynamicObject dynamicObject) {
		// 详情单据数据集
		DynamicObjectCollection resDataConfigs = getResourceDataConfig(dynamicObject==null?0L:dynamicObject.getPkValue(),null);
		Map<String, Object> data = new HashMap<>(8);
		Object[] object=new Object[resDataConfigs.size()];
		if (dynamicObject==null) {
			return data;
		}
		String busName=null;
		if(dynamicObject.containsProperty("businessentity")) {
			DynamicObject businessentity = dynamicObject.getDynamicObject("businessentity");
			if (businessentity!=null) {
				busName = businessentity.getString("name");
			}
		}
		// 选中的单据的title属性
		String name = dynamicObject.getString("name");
		String number = dynamicObject.getString("number");
		data.put("title", name);
		data.put("code", number);
		data.put("id", dynamicObject.getLong("id"));
		data.put("targetEntity",busName);
			
		StringBuilder stringBuilder=new StringBuilder();
		int i=0;
		for (DynamicObject dynamicObject_res : resDataConfigs) {
			stringBuilder.setLength(0);
			Map<String, Object> dataSource = new HashMap<>(8);
			String name_res = dynamicObject_res.getString("name");
			String number_res = dynamicObject_res.getString("number");
			String id_res = dynamicObject_res.getString("id");
			String srcbill_res = dynamicObject_res.getString("srcbill");
			// 此处根据需求可以拼接 编号，名称
			stringBuilder.append(number_res).append(' ').append(name_res);
			dataSource.put("name", stringBuilder.toString());
			dataSource.put("checked", false);
			dataSource.put("id",id_res);
			dataSource.put("srcbill", srcbill_res);
			dataSource.put("priority", 0);
			object[i]=dataSource;
			i++;
		}
		Object[] objects = removeNullValue(object);
		data.put("dataSource", objects );
		return data;
	}
	/**
	 * 打开供应或需求档案
	 */
	private void openSupplyBill(String sign) {
		ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("mrp_resourceregister_cf", false);
		ListFilterParameter listFilter = new ListFilterParameter();
		List<QFilter> list = new ArrayList<>(8);
		QFilter qFilter_supply = new QFilter("type", "=", "01");
		QFilter qFilter_bt = new QFilter("businesstype", "=", "01").or("businesstype","=","");
		// 资源登记单
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "supply"));
		if (!"setSupply".equals(sign)) {
			qFilter_supply = new QFilter("type", "=", "02");
			qFilter_bt = new QFilter("businesstype", "=", "01").or("businesstype","=","");
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "demand"));
		}
		QFilter qFilter = new QFilter("enable", "=", "1").and("status", "=", "C");
		list.add(qFilter_bt);
		list.add(qFilter_supply);
		list.add(qFilter);

		listFilter.setQFilters(list);
		formShowParameter.setListFilterParameter(listFilter);
		getView().showForm(formShowParameter);
	}
	/**
	 * 获取选中行号
	 * @return
	 */
	private int getSelectRow() {
		int row=0;
		EntryGrid control = (EntryGrid) getControl("muentryentity");
		int[] selectRows = control.getSelectRows();
		if (selectRows.length>0) {
			row=selectRows[0];
		}
		return row;
	}
	/**
	 * 打开关联单据层级配置节点
	 * @param id
	 */
	private void openNodeDetailPage(Object id,String sign) {
		FormShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("mrp_nodedetails_layout");
		((BillShowParameter) formShowParameter).setPkId(id);
		// 设置单据状态为编辑
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("status", false);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, List<Long>> pkIdMap = new HashMap<String, List<Long>>();
		formShowParameter.setCustomParam("nodeMessage", SerializationUtils.serializeToBase64(pkIdMap));
		if ("supplyorg".equals(sign)) {
			//供应网络设置弹窗标题
			formShowParameter.setCaption(ResManager.loadKDString("供应网络","MultiorgsupdemPlugin_18","mpscmm-msplan-formplugin", new Object[0]));
		}else if ("stocksupply".equals(sign)) {
			//库存供应策略弹窗标题
			formShowParameter.setCaption(ResManager.loadKDString("库存供应策略","MultiorgsupdemPlugin_19","mpscmm-msplan-formplugin", new Object[0]));	
		}
		formShowParameter.setCustomParam("sign", sign);
		getView().showForm(formShowParameter);
	}
	
	private boolean isOrgChange(DynamicObject saveDynamicObject) {
		TreeView treeView = (TreeView) getControl("treeviewap");
		// 获取选中的组织
		List<Long> checkedNodeIds = new ArrayList<>(8);
		List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
			
		// 移除id为-1的根节点
		Iterator<Map<String, Object>> iterator = checkedNodes.iterator();
		while(iterator.hasNext()) {
			// 找到-1节点
			Map<String, Object> next = iterator.next();
			if ("-1".equals(next.get("parentid"))) {
				checkedNodeIds.add(Long.parseLong(next.get("id").toString()));
			}
			if ("-1".equals(next.get("id"))) {
				iterator.remove();
			}
		}
		boolean isSame = hasMulValue(saveDynamicObject, checkedNodeIds, checkedNodes);
		if (isSame) {
			return false;
		}
		return true;
	}
		
	private boolean hasMulValue(DynamicObject saveDynamicObject, List<Long> checkedNodeIds,
			List<Map<String, Object>> checkedNodes) {
		DynamicObject mul = saveDynamicObject.getDynamicObject("mul");
		if (mul!=null) {
			String id = mul.getString("id");
			String befRow = getPageCache().get("row");
			
			int berRow=0;
			if (befRow!=null) {
				berRow = Integer.parseInt(befRow);
			}
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("muentryentity", berRow);
			String muid = entryRowEntity.getString("muid");
			if (id.equals(muid)) {
				String orgrangid_tag = saveDynamicObject.getString("orgrangid_tag");
				if (orgrangid_tag ==null || orgrangid_tag.isEmpty()) {
					return false;
				}else {
					List<Long> demandOrgIdList = (List<Long>)SerializationUtils.deSerializeFromBase64(orgrangid_tag);
					boolean b = isSameList(demandOrgIdList,checkedNodeIds);
					if (b) {
						return true;
					}
				}
			}else {
				String allNodes = getPageCache().get("allnodenum");
				int allnode = Integer.parseInt(allNodes);
				// 可能是全部选择的情况
				if (checkedNodes.size()==allnode) {
					return true;
				}
			}
		}else {
			// 判断是否 全部选择
			String allNodes = getPageCache().get("allnodenum");
			int allnode = Integer.parseInt(allNodes);
			if (checkedNodes.size()==allnode) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 判断两个集合是否相等
	 * @param demandOrgIdList
	 * @param checkedNodeIds
	 * @return
	 */
	public boolean isSameList(List<Long> demandOrgIdList, List<Long> checkedNodeIds) {
		if (demandOrgIdList.size()!=checkedNodeIds.size()) {
			return false;
		}
		for (Long id : checkedNodeIds) {
			if (!demandOrgIdList.contains(id)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 判断组织节点是否拖动了
	 * @return
	 */
	private boolean isOrgNodeMove() {
		String isMove = getPageCache().get("isMove");
		if (isMove!=null) {
			return true;
		}
		return false;
	}
	/**
	 * 设置步骤一的 中文名，编码
	 */
	private void setStepOneLable(int row) {
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("muentryentity", row);
		if (entryRowEntity==null) {
			return;
		}
		String muname = entryRowEntity.getString("muname");
		Label label_name = (Label) getControl("showname");
		label_name.setText(muname);

		String munumber = entryRowEntity.getString("munumber");
		Label label_number = (Label) getControl("shownumber");
		label_number.setText(munumber);
	}
	/**
	 * 初始化树节点信息
	 * @param row 
	 */
	private void initTreeView(int row) {
		// 默认选中的节点
		List<TreeNode> treeNodes = new ArrayList<>();
		// 将点击行的 组织信息，初始化到树控件里
		TreeNode treeNode = initTreeNode(row,treeNodes);
		
		TreeView treeView = (TreeView) getControl("treeviewap");
		treeView.deleteAllNodes();
		treeView.addNode(treeNode);
		treeView.updateNode(treeNode);
		getPageCache().put("treeviewap", SerializationUtils.serializeToBase64(treeNode));
		treeView.checkNodes(treeNodes);
	}
	
	
	/**
	 * 树节点点击事件
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		Object parentNodeId = evt.getParentNodeId();
	}
	/**
	 * 树节点复选框选中事件
	 */
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent e) {
		Object nodeId1 = e.getNodeId();
		TreeView treeView = (TreeView)e.getSource();
		// 处理期间将当前操作节点置灰
		setTreeNodeEnable(nodeId1,treeView,true);
		
		Object parentNodeId = e.getParentNodeId();
		Boolean checked = e.getChecked();
		// 不可编辑时取消勾选
		if (!this.hasEdit()) {
			e.setCancel(true);
			return;
		}
		
		// 当点击根节点时刷新详情单下面的两个列表
		if (parentNodeId==null || "-1".equals(parentNodeId.toString()) || "".equals(parentNodeId.toString())) {
			List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
			Map<String, Object> checkedNodeIdAndName = new HashMap<String,Object>(8);
			Iterator<Map<String, Object>> iterator = checkedNodes.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> next = iterator.next();
				// 根节点下的需求组织节点
				if ("-1".equals(next.get("parentid"))) {
					Object text = next.get("text");
					Object id = next.get("id");
					if (next.get("id")!=null) {
						checkedNodeIdAndName.put(id.toString(), text);
					}
				}
				if ("-1".equals(next.get("id"))) {
					iterator.remove();
				}
			}
			setInitNum(checkedNodes.size());
			List<Long> checkedNodeId = checkedNodeIdAndName.keySet().stream().
					map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
			EntryGrid control = (EntryGrid) getControl("muentryentity");
			int[] selectRows = control.getSelectRows();
			if (selectRows.length==0) {
				return;
			}
			int row = selectRows[0];
			isExitOrgId(checkedNodeIdAndName,row);
			QFilter qFilter = new QFilter("demandorg", "in", checkedNodeId);
			setBillListFilter("billlistap",qFilter,row);
			
			qFilter = new QFilter("stockdemandorg", "in", checkedNodeId);
			setBillListFilter("billlistap1",qFilter,row);
			qFilter=qFilter.or("demandorg","in", checkedNodeId);
			initRelationalView(row,qFilter,false);
			
			// 将取消勾选的设置为可选
			setTreeNodeEnable(nodeId1,treeView,false);
		}
	}
	/**
	 * 设置树节点的disable状态
	 * @param nodeId1 下层组织id
	 * @param treeView 树节点
	 * @param disable 是否置灰
	 */
	private void setTreeNodeEnable(Object nodeId1,TreeView treeView,Boolean disable) {
		if (nodeId1==null ||nodeId1.toString().isEmpty()) {
			return;
		}
		List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
		String treeNodeCache = getPageCache().get("treeviewap");
		
		if (treeNodeCache==null || treeNodeCache.isEmpty()) {
			return ;
		}
		TreeNode root =(TreeNode)SerializationUtils.deSerializeFromBase64(treeNodeCache);
		List<TreeNode> children = root.getChildren();
		if (children==null) {
			return;
		}
		for (TreeNode treeNode : children) {
			if (nodeId1.toString().equals(treeNode.getId())) {
				treeNode.setDisabled(disable);
			}
		}
		List<TreeNode> list = new ArrayList<>();
		for (String id : checkedNodeIds) {
			TreeNode treeNode = root.getTreeNode(id);
			if (treeNode!=null) {
				list.add(treeNode);
			}
		}
		treeView.deleteAllNodes();
		treeView.addNode(root);
		treeView.updateNode(root);
		treeView.checkNodes(list);
	}
	/**
	 * 判断节点是否已经存在，并刷新树
	 * @param nodeMap 当前选中的树节点
	 * @param row 多组织供需行号
	 */
	private void isExitOrgId(Map<String, Object> nodeMap,int row) {
		String muid = getParentId(row);
		DynamicObjectCollection query = QueryServiceHelper.query("mrp_nodedetails", 
				"demandorg,demandorg.id,demandorg.name,demandorg.number", new QFilter[]{
				new QFilter("parentdnyid","=",muid).and("enable","=","1")
		});
		List<String> demandIdList = new ArrayList<>(8);
		List<String> nameList = new ArrayList<>(8);
		for (DynamicObject dynamicObject :query ) {
			if (!"0".equals(dynamicObject.getString("demandorg.id"))) {
				demandIdList.add(dynamicObject.getString("demandorg.id"));
			}
		}
		List<TreeNode> checkNode = getCheckNode(nodeMap.keySet(),demandIdList,nameList);
		if (nameList.size()!=0) {
			String tip = String.format(ResManager.loadKDString("多组织供需组织关系有变动，组织运算范围重新被加载。",
					"PlanProgramBaseNewPlugin_50", "mpscmm-msplan-formplugin", new Object[0]));
			initTreeView(row);
			TreeView treeView = (TreeView) getControl("treeviewap");
			treeView.uncheckNode("-1");
			treeView.checkNodes(checkNode);
			getView().showTipNotification(tip);
		}
	}
	/**
	 * 获取重新过滤后新的列表
	 * @param checkedNodeId 树选中的组织
	 * @param demandIdList 已存组织
	 * @param nameList 删除的组织
	 * @return
	 */
	private List<TreeNode> getCheckNode(Set<String> checkedNodeId, List<String> demandIdList,List<String> nameList) {
		List<TreeNode> list = new ArrayList<>(8);
		List<String> idList = new ArrayList<>(8);
		String treeviewap = getPageCache().get("treeviewap");
		if (treeviewap==null ||treeviewap.isEmpty()) {
			return list;
		}
		TreeNode treeNode = (TreeNode)SerializationUtils.deSerializeFromBase64(treeviewap);
		List<TreeNode> childrens = treeNode.getChildren();
		
		for (TreeNode treeNode_c : childrens) {
			idList.add(treeNode_c.getId());
			if (checkedNodeId.contains(treeNode_c.getId())) {
				list.add(treeNode_c);
			}
			if (!demandIdList.contains(treeNode_c.getId())) {
				nameList.add(treeNode_c.getText());
			}
		}
		for (String s : demandIdList) {
			if (!idList.contains(s)) {
				nameList.add(s);
			}
		}
		return list;
	}
	/**
	 * 初始化树节点及子节点数据
	 * @param row 多组织供需行号
	 * @param treeNodes 默认选中的节点
	 */
	private TreeNode initTreeNode(int row,List<TreeNode> treeNodes) {
		// 将所有节点拼成树
		TreeNode treeNode = new TreeNode("", "-1", ResManager.loadKDString("全部","PlanProgramBaseNewPlugin_39","mpscmm-msplan-formplugin", new Object[0]));
		
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("muentryentity", row);
		if (entryRowEntity==null) {
			return treeNode;
		}
		String muid = entryRowEntity.getString("muid");
		QFilter qFilter = new QFilter("parentdnyid", "=", muid).and("enable", "=", "1");
		DynamicObject[] load = BusinessDataServiceHelper.load("mrp_nodedetails", "id,demandorg,defaultsupply,defaultsupply.defaultsupplyorg", new QFilter[] {qFilter});
		// 将节点按需求组织归类，将供应置为disable状态
		treeNode.setColor("black");
		treeNode.setIsOpened(true);
		
		List<TreeNode> list = new ArrayList<>(8);
		//总数量
		int i=0;
		//默认勾选的数量
		int j=0;
		for (DynamicObject dynamicObject : load) {
			TreeNode treeNode_c = new TreeNode();
			treeNode_c.setIsOpened(true);
			treeNode_c.setColor("black");
			// 需求组织的对象
			DynamicObject dynamicObject_dem = dynamicObject.getDynamicObject("demandorg");
			if (dynamicObject_dem!=null) {
				// 需求组织的供应组织
				DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("defaultsupply");
				// 需求组织对象的id
				Long id = dynamicObject_dem.getLong("id");
				
				treeNode_c.setText(dynamicObject_dem.getString("name"));
				treeNode_c.setId(id.toString());
				treeNode_c.setParentid("-1");
				if (saveidList.contains(id)) {
					treeNodes.add(treeNode_c);
					j++;
				}
				List<TreeNode> list_c = new ArrayList<>(8);
				i++;
				long[] ids = getIds(dynamicObjectCollection.size());
				int k=0;
				for (DynamicObject dynamicObject_def : dynamicObjectCollection) {
					TreeNode treeNode_cc = new TreeNode();
					treeNode_cc.setColor("black");
					treeNode_cc.setDisabled(true);
					DynamicObject dynamicObject_sup = dynamicObject_def.getDynamicObject("defaultsupplyorg");
					treeNode_cc.setText(dynamicObject_sup.getString("name"));
					treeNode_cc.setId(String.valueOf(ids[k]));
					treeNode_cc.setParentid(id.toString());
					list_c.add(treeNode_cc);
					
					if (saveidList.contains(id)) {
						j++;
					}
					k++;
					i++;
				}
				treeNode_c.setChildren(list_c);
				list.add(treeNode_c);
			}
		}
		// 将所有节点的数量放到pageCache中
		this.getPageCache().put("allnodenum", i+"");
		// 关联单据多组织已经有值，并且默认值也选中了，即是老数据，将默认值初始化进树控件
		
		if (list.size()==treeNodes.size() || saveidList.size() == 0) {
			treeNodes.clear();
			this.initNum=i;
			treeNodes.add(treeNode);
		}else {
			initNum = j;
		}
		treeNode.setChildren(list);
		return treeNode;
	}
	

	/**
	 * 生成全局Id列表
	 * @param size 获取的Id个数
	 * @return
	 */
	private long[] getIds(int size) {
		long[] longs = DB.genGlobalLongIds(size);
		return longs;
	}
	/**
	 * 设置点击行的背景色
	 * @param row
	 */
	private void setClickEntiryStyle(int row) {
		// 之前点击的行
		String befRow = getPageCache().get("row");
		int berRow = 0;
		if(befRow!=null) {berRow = Integer.parseInt(befRow);}
		// 必须满足当前行号和之前点行号不一样
		if (berRow!=row) {
			// 设置之前点击的行和当前行的背景色
			setEntityStyle(berRow,true);
			setEntityStyle(row,false);
		}
	}
	/**
	 * 判断当前点击的节点和之前点击的节点是否不同
	 * @param row
	 * @return
	 */
	public boolean isNodeChange(int row) {
		// 之前点击的行
		String befRow = getPageCache().get("row");
		int berRow = 0;
		if(befRow!=null) {berRow = Integer.parseInt(befRow);}
		if (berRow!=row) {
			return true;
		}
		return false;
	}
	
	/**
	 * 初始化多组织供需数据
	 * @param dynId 当前单据层级配置id
	 */
	private void initMultiorgsupdem(Long dynId) {
		QFilter qFilter_enable = new QFilter("enable", "=", "1");
		QFilter qFilter_statc = new QFilter("status", "=", "C");
		QFilter qFilter_all = qFilter_enable.and(qFilter_statc);
		
		if (dynId!=null&&dynId!=0) {
			qFilter_all = qFilter_all.or(new QFilter("id", "=", dynId));
		}
		DynamicObjectCollection query = QueryServiceHelper.query("mrp_multiorgsupdem", "id,name,number", new QFilter[] {qFilter_all});
		if (query!=null && query.size()!=0) {
			int[] rows = this.getModel().batchCreateNewEntryRow("muentryentity", query.size());
			for (int row :rows) {
				this.getModel().setValue("muname", query.get(row).get("name"), row);
				this.getModel().setValue("munumber", query.get(row).get("number"), row);
				this.getModel().setValue("muid", query.get(row).get("id"), row);
			}
		}
		this.getView().updateView("muentryentity");
	}

}
