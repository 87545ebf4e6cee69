/*
 * Backs a form where a user maintains the MRP exception definitions of one creating organization.
 * Exception groups are shown as a tree under a root node "0", and the definitions of the selected
 * node are shown as grid rows with light flags, a show flag and a priority. The page cache carries
 * the shared state: "isChanged" ("1" after any non-organization edit, "0" after a save, an
 * initialization or a discard), "nodeId" for a tree click that is waiting on a prompt, "treeNode1"
 * holding the serialized tree for search, and the per-page search keys. Every "save your changes?"
 * prompt is answered in confirmCallBack, which branches on the callback id set where the prompt
 * was raised. On startup the flow is afterCreateNewData, then checkPermission, then bindTree, then
 * treeNodeClick and finally batchCreateEntry.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Listens for toolbar item clicks, Enter in the search box, tree node clicks and the F7 lookup on
 * the creating-organization field, all of which are wired in registerListener.
 */
public class ExceptionShowPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener,
		BeforeF7SelectListener {

	/**
	 * Toolbar whose buttons (close, refresh, save, init) are dispatched by item key in itemClick.
	 */
	private static final String TOOLBARAP = "toolbarap";

	private static final String SEARCHAP = "searchap";

	private static final String TREEVIEW = "treeview";

	private static final String BTN_SAVE = "btnsave";

	private static final String BTN_CLOSE = "btnclose";

	private static final String BTN_REFRESH = "btnrefresh";

	private static final String BTN_INIT = "btninit";

	private static final String CREATEORG = "createorg";

	/**
	 * Grid whose rows mirror the stored definitions of the selected tree node; it is rebuilt from
	 * the database on every node change.
	 */
	private static final String ENTRYENTITY = "entryentity";

	/**
	 * Grid column that holds the primary key of the stored definition behind each row; save uses
	 * it to reload and update that exact record.
	 */
	private static final String DEFINITIONEXCEPTION = "definitionexception";

	private static final String ISREDLIGHT = "isredlight";

	private static final String ISYELLOWLIGHT = "isyellowlight";

	private static final String ISGREENLIGHT = "isgreenlight";

	private static final String ISSHOW = "isshow";

	/**
	 * A priority must be unique across all definitions of one organization; save checks this both
	 * inside the grid and against the stored rows that are not in the grid.
	 */
	private static final String PRIORITY = "priority";

	private static final String MRP_EXCEPTIONGROUP = "mrp_exceptiongroup";

	private static final String MRP_DEFINITIONEXCEPTION = "mrp_definitionexception";

	private static final String NUMBER = "number";

	private static final String STATUS = "status";

	private static final String NAME = "name";

	private static final String ENABLE = "enable";

	private static final String CREATOR = "creator";

	private static final String CREATETIME = "createtime";

	private static final String CTRLSTRATEGY = "ctrlstrategy";

	private static final String ISVISIBLE = "isvisible";

	private static final String GROUP = "group";

	// registerListener *******************************************************************************************
	@Override
	public void registerListener(EventObject e) {
		// Controls are looked up by their form keys, so these keys must match the form layout or
		// getControl returns nothing to attach to.
		addItemClickListeners(TOOLBARAP);
		Search search = this.getControl(SEARCHAP);
		search.addEnterListener(this);
		TreeView tree = this.getControl(TREEVIEW);
		tree.addTreeNodeClickListener(this);
		BasedataEdit base = this.getControl(CREATEORG);
		base.addBeforeF7SelectListener(this);
	}

	// 点击Item
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Close is handled before the organization check, so the form can always be closed; every
		// other button needs an organization to be chosen.
		String operationKey = evt.getItemKey();

		if (BTN_CLOSE.equals(operationKey)) {
			if ("1".equals(this.getPageCache().get("isChanged"))) {
				// Answered in confirmCallBack under "closeandsave": Yes saves and closes only if
				// the save cleared the dirty flag, and No closes without saving.
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeandsave");
				this.getView().showConfirm(
						ResManager.loadKDString("数据已更改，是否保存？", "ExceptionShowPlugin_57",
								"mpscmm-msplan-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			} else {
				this.getView().close();
			}

			return;
		}

		// 判断主页面是否有选择组织。若没有，提示选择组织信息后，直接退出。
		if (this.getModel().getValue("createorg") == null) {
			// Refresh and save both read grid rows tied to an organization, so they stop here with
			// a tip when none is chosen.
			this.getView().showTipNotification(ResManager.loadKDString("请选择创建组织。", "ExceptionShowPlugin_58",
					"mpscmm-msplan-formplugin", new Object[0]));
			return;
		}

		if (BTN_REFRESH.equals(operationKey)) {
			if ("1".equals(this.getPageCache().get("isChanged"))) {
				// Reuses the "createorgchange" callback, which saves or discards the edits and
				// then rebuilds the tree, the same handling an organization switch gets.
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("createorgchange");
				this.getView().showConfirm(
						ResManager.loadKDString("数据已更改，是否保存？", "ExceptionShowPlugin_57",
								"mpscmm-msplan-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			} else {
				// With no pending edits the tree and grid are rebuilt straight from the database.
				bindTree();
			}

		} else if (BTN_SAVE.equals(operationKey)) {
			// Save always asks first, even when nothing changed; the actual work runs in save()
			// once the user answers Yes.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save");
			this.getView()
					.showConfirm(ResManager.loadKDString("是否保存数据？（对应按钮：是、否）",
							"ExceptionShowPlugin_59", "mpscmm-msplan-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		} else if (BTN_INIT.equals(operationKey)) {

		}

	}

	// 按钮操作前
	// 确认数据初始化权限
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// The operation key "donothing" is the initialization path; no other operation is checked
		// here.
		AbstractOperate op = (AbstractOperate) e.getSource();
		if ("donothing".equals(op.getOperateKey())) {
			// Without an organization there is nothing to initialize, so the operation is
			// cancelled with no message.
			if (this.getModel().getValue(CREATEORG) == null) {
				e.setCancel(true);
				return;
			}
			Long orgId = (Long) ((DynamicObject) this.getModel().getValue(CREATEORG)).getPkValue();
			RequestContext requestContext = RequestContext.get();
			// Checks the current user against the selected organization for a fixed permission
			// item of this form; a result of 0 means the initialization is refused.
			int flag = PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(), orgId,
					this.getView().getFormShowParameter().getAppId(),
					this.getView().getFormShowParameter().getFormId(), "0K6+MBJG6TZL");
			if (flag == 0) {
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("您没有组织：“%s”的初始化权限。", "ExceptionShowPlugin_51",
								"mpscmm-msplan-formplugin", new Object[0]),
						((DynamicObject) this.getModel().getValue(CREATEORG)).getString("name")));
				// Cancelling here keeps the rest of the operation chain from running.
				e.setCancel(true);
			}
		}

	}

	// 按钮操作后
	// 确认后续由初始化事件完成
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Once the permission check in beforeDoOperation has let "donothing" through, the user is
		// asked again; the delete-and-regenerate itself runs only in confirmCallBack under "init".
		String operateKey = e.getOperateKey();

		if ("donothing".equals(operateKey)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("init");
			this.getView()
					.showConfirm(ResManager.loadKDString("是否初始化数据？（对应按钮：是、否）",
							"ExceptionShowPlugin_60", "mpscmm-msplan-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);

		}

	}

	// 确认回调方法
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Branches on the callback id given when each prompt was raised; the final step below
		// resets the dirty flag for the branches that end with the grid matching the database.
		String key = event.getCallBackId();
		if ("init".equals(key)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				// Regenerates the groups and definitions, then fakes a click on root node "0" so
				// the grid is filled with every new definition of the organization.
				initException(((DynamicObject) this.getModel().getValue(CREATEORG)).getPkValue());
				TreeNodeEvent e = new TreeNodeEvent("");
				e.setNodeId("0");
				this.treeNodeClick(e);
				this.getView().showSuccessNotification(ResManager.loadKDString("数据初始化成功。",
						"ExceptionShowPlugin_52", "mpscmm-msplan-formplugin", new Object[0]));
			}
		} else if ("save".equals(key)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				save();
			}
		} else if ("closeandsave".equals(key)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				// save() sets "isChanged" to "0" only when the save succeeds, so a failed or
				// refused save leaves the page open with its edits.
				save();
				if (!"1".equals(this.getPageCache().get("isChanged"))) {
					this.getView().close();
				}
			} else {
				this.getView().close();
			}
		} else if ("createorgchange".equals(key)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				save();
				if (!"1".equals(this.getPageCache().get("isChanged"))) {
					// The tree is rebuilt only after a successful save; a failed save keeps the
					// current grid so the user can correct it.
					bindTree();
				}
			} else {
				bindTree();
			}
		} else if ("treenodeclick".equals(key)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				save();
				// Stays on the old node when the save failed, so the unsaved rows are not
				// overwritten by the next load.
				if ("1".equals(this.getPageCache().get("isChanged"))) {
					return;
				}
			}
			IDataModel model = this.getModel();
			// Node id stashed by treeNodeClick before the prompt, because the click event itself
			// is gone by the time the answer comes back.
			String currNodeId = this.getPageCache().get("nodeId");
			if (model.getValue("createorg") != null) {
				batchCreateEntry(model, currNodeId);
			}
			setCellBackColor();
		}
		// "init" always resets the flag, even on No. Any other branch except "save" resets it when
		// the answer was not Yes, because the edits were discarded. Example: "treenodeclick"
		// answered No reloads the grid from the database and then sets "isChanged" to "0". Yes
		// paths rely on save() clearing the flag itself.
		if ("init".equals(key) || (!"save".equals(key) && event.getResult() != MessageBoxResult.Yes)) {
			this.getPageCache().put("isChanged", "0");
		}
	}

	// 保存
	private void save() {
		// Collects every blocking message; if anything was appended, nothing is written.
		StringBuilder sb = new StringBuilder();
		Long orgId = (Long) ((DynamicObject) this.getModel().getValue(CREATEORG)).getPkValue();
		RequestContext requestContext = RequestContext.get();
		// Checks the current user's edit permission for the selected organization under a fixed
		// permission item.
		int flag = PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(), orgId,
				this.getView().getFormShowParameter().getAppId(),
				this.getView().getFormShowParameter().getFormId(), "4715a0df000000ac");
		if (flag == 0) {
			// Besides being shown, this text stays in sb, so the length check further down also
			// stops the save for a user without permission.
			sb.append(ResManager.loadKDString("您没有当前组织的数据修改权限。", "ExceptionShowPlugin_53",
					"mpscmm-msplan-formplugin", new Object[0]));
			this.getView().showMessage(sb.toString());
		}
		IDataModel model = this.getModel();
		// One slot per grid row; it is filled first with the grid's references and later with
		// freshly loaded records.
		DynamicObject[] entities = new DynamicObject[model.getEntryRowCount(ENTRYENTITY)];
		// A first pass gathers every row's definition key and priority, so the second pass can
		// test each row against the whole grid and against the stored rows outside it.
		List<Object> ids = new ArrayList<Object>();
		List<Object> priorities = new ArrayList<Object>();
		for (int i = 0; i < entities.length; ++i) {
			ids.add(((DynamicObject) model.getValue(DEFINITIONEXCEPTION, i)).getPkValue());
			priorities.add(model.getValue(PRIORITY, i));
		}
		for (int i = 0; i < entities.length; ++i) {
			entities[i] = (DynamicObject) model.getValue(DEFINITIONEXCEPTION, i);
			// Uses the definition's own organization, not the form field, so the check stays tied
			// to the records being saved even after the organization field has changed.
			QFilter filter = new QFilter("createorg.id", "=", entities[i].getDynamicObject(CREATEORG).getPkValue());
			// Excludes the rows in the grid, so the database query finds only same-priority
			// definitions that are not being edited right now, such as those in another group when
			// a group node is selected.
			filter.and("id", "not in", ids);
			filter.and(PRIORITY, "=", model.getValue(PRIORITY, i));
			// indexOf differing from lastIndexOf means the value occurs at least twice in the
			// grid. Example: priorities [1, 2, 1] give indexOf(1)=0 and lastIndexOf(1)=2, so rows
			// 0 and 2 each report a duplicate; the comparison uses equals on the boxed values.
			if (priorities.indexOf(model.getValue(PRIORITY, i)) != priorities.lastIndexOf(model.getValue(PRIORITY, i))
					|| QueryServiceHelper.exists(MRP_DEFINITIONEXCEPTION, new QFilter[] { filter })) {
				sb.append(String.format(ResManager.loadKDString("代码%s的优先级重复。\n", "ExceptionShowPlugin_61",
						"mpscmm-msplan-formplugin", new Object[0]), model.getValue(NUMBER, i)));
			}
		}

		if (sb.length() > 0) {
			this.getView().showMessage(sb.toString());
			return;
		}
		// Each definition is reloaded from the database and only the five editable columns are
		// copied over, so every other stored field keeps its current value.
		for (int i = 0; i < entities.length; ++i) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(
					((DynamicObject) model.getValue(DEFINITIONEXCEPTION, i)).getPkValue(),
					MRP_DEFINITIONEXCEPTION);
			entities[i] = obj;
			entities[i].set(ISREDLIGHT, model.getValue(ISREDLIGHT, i));
			entities[i].set(ISYELLOWLIGHT, model.getValue(ISYELLOWLIGHT, i));
			entities[i].set(ISGREENLIGHT, model.getValue(ISGREENLIGHT, i));
			entities[i].set(ISSHOW, model.getValue(ISSHOW, i));
			entities[i].set(PRIORITY, model.getValue(PRIORITY, i));
		}

		// All rows go through the entity's "save" operation in a single batch, so the operation's
		// own validation applies to the set.
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", MRP_DEFINITIONEXCEPTION,
				entities, OperateOption.create());

		if (operationResult == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("保存异常，保存结果为空。",
					"ExceptionShowPlugin_55", "mpscmm-msplan-formplugin", new Object[0]));
		} else if (operationResult.isSuccess()) {
			this.getPageCache().put("isChanged", "0");
			this.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "ExceptionShowPlugin_56", "mpscmm-msplan-formplugin", new Object[0]));
		} else {
			// On failure the operation's own messages are shown and "isChanged" stays "1", which
			// the close and tree-node callbacks test to decide whether to continue.
			this.getView().showOperationResult(operationResult);
		}

	}


	private void checkPermission() {

		// An organization id of 0 means the request has no current organization, and then no
		// default is chosen and the tree is not loaded.
		Long orgId = RequestContext.get().getOrgId();
		// 未登录主体组织时不做初始化
		if (orgId != 0) {
			// Lists the organizations where the user holds a fixed permission item of
			// "mrp_exceptionshow"; beforeF7Select uses the same item, so the default and the
			// lookup list agree.
			HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
					this.getView().getFormShowParameter().getAppId(), "mrp_exceptionshow", "47150e89000000ac");
			List<Long> orgIds = result.getHasPermOrgs();
			// Order of preference: the current organization if permitted, then the first permitted
			// organization, then the current organization when the user has rights on all
			// organizations; otherwise the field is left as it is.
			if (orgIds.contains(orgId)) {
				this.getModel().setValue(CREATEORG, orgId);

			} else if (!orgIds.isEmpty()) {
				this.getModel().setValue(CREATEORG, orgIds.get(0));

			} else if (result.hasAllOrgPerm()) {
				this.getModel().setValue(CREATEORG, RequestContext.get().getOrgId());

			}
			// With no organization set, bindTree just clears the tree and grid; otherwise it loads
			// the groups, and the root click below fills the grid with every definition.
			bindTree();
			TreeNodeEvent tne = new TreeNodeEvent("");
			tne.setNodeId("0");

			this.treeNodeClick(tne);
		}
	}

	/**
	 * 异常分组及异常定义初始化，先删除该组织下已有的数据再重新生成
	 * 
	 * @param createOrgId 创建组织id
	 */
	public void initException(Object createOrgId) {
		// Both deletes match only on the creating organization, so every group and definition of
		// that organization is removed, including rows the user added.
		DeleteServiceHelper.delete(MRP_EXCEPTIONGROUP,
				new QFilter[] { new QFilter("createorg.id", "=", createOrgId) });

		DeleteServiceHelper.delete(MRP_DEFINITIONEXCEPTION,
				new QFilter[] { new QFilter("createorg.id", "=", createOrgId) });

		// Eight group names; list position k becomes group number k+1 and is the index the
		// definitions below use to reach their group.
		List<String> groupList = new ArrayList<String>();
		groupList.add(ResManager.loadKDString("过去日期开始", "ExceptionShowPlugin_62", "mpscmm-msplan-formplugin",
				new Object[0]));
		groupList.add(ResManager.loadKDString("过去日期结束", "ExceptionShowPlugin_63", "mpscmm-msplan-formplugin",
				new Object[0]));
		groupList.add(
				ResManager.loadKDString("BOM例外", "ExceptionShowPlugin_64", "mpscmm-msplan-formplugin", new Object[0]));
		groupList.add(
				ResManager.loadKDString("库存例外", "ExceptionShowPlugin_65", "mpscmm-msplan-formplugin", new Object[0]));
		groupList.add(ResManager.loadKDString("物料替代", "ExceptionShowPlugin_66", "mpscmm-msplan-formplugin",
				new Object[0]));
		groupList.add(ResManager.loadKDString("排程例外", "ExceptionShowPlugin_67", "mpscmm-msplan-formplugin",
				new Object[0]));
		groupList.add(ResManager.loadKDString("新创建计划", "ExceptionShowPlugin_68", "mpscmm-msplan-formplugin",
				new Object[0]));
		groupList.add(
				ResManager.loadKDString("数据例外", "ExceptionShowPlugin_69", "mpscmm-msplan-formplugin", new Object[0]));

		DynamicObject[] groupEntities = new DynamicObject[groupList.size()];
		for (int i = 0; i < groupList.size(); ++i) {
			DynamicObject groupObj = BusinessDataServiceHelper.newDynamicObject(MRP_EXCEPTIONGROUP);
			groupObj.set(NUMBER, i + 1);
			groupObj.set(NAME, groupList.get(i));
			groupObj.set(STATUS, "C");
			groupObj.set(ENABLE, "1");
			groupObj.set(CREATOR, RequestContext.get().getUserId());
			groupObj.set(CREATETIME, new Date());
			groupObj.set(CREATEORG, createOrgId);
			groupObj.set(CTRLSTRATEGY, "7");
			groupEntities[i] = groupObj;
		}

		// Groups are saved before the definitions because each definition refers to one of these
		// group objects.
		SaveServiceHelper.save(groupEntities);

		// 异常分组缓存key为实体标识加创建组织id
		String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		String key = MRP_EXCEPTIONGROUP + createOrgId;
		// Clears the base-data control cache entry for the organization's groups after they were
		// replaced.
		BaseDataCtrlCacheMrg.clearCache(type, key);

		// Exactly 31 definitions; the switch maps each index to a fixed number, group, name, light
		// flags and priority.
		DynamicObject[] exceptionEntities = new DynamicObject[31];
		for (int i = 0; i < exceptionEntities.length; ++i) {
			DynamicObject exceptionObj = BusinessDataServiceHelper.newDynamicObject(MRP_DEFINITIONEXCEPTION);
			exceptionObj.set(CREATEORG, createOrgId);
			exceptionObj.set(ISVISIBLE, "1");
			exceptionObj.set(STATUS, "C");
			exceptionObj.set(CREATOR, RequestContext.get().getUserId());
			exceptionObj.set(ENABLE, "1");
			exceptionObj.set(CREATETIME, new Date());
			exceptionObj.set(CTRLSTRATEGY, "7");
			// Every case sets exactly one of the red, yellow and green flags to "1", and the
			// priority is always i+1, giving 1 to 31 with no repeats so the seeded set passes
			// save's duplicate check. Numbers start at (group index + 1) × 10, for example group 3
			// holds 40 to 42, and group 7 holds 80 to 94.
			switch (i) {
			case 0:
				exceptionObj.set(GROUP, groupEntities[0]);
				exceptionObj.set(NUMBER, "10");
				exceptionObj.set(NAME, ResManager.loadKDString("新增计划开始日期在过去", "ExceptionShowPlugin_70",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "1");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 1);
				break;
			case 1:
				exceptionObj.set(GROUP, groupEntities[0]);
				exceptionObj.set(NUMBER, "11");
				exceptionObj.set(NAME, ResManager.loadKDString("过去的开始日期", "ExceptionShowPlugin_71",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "1");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 2);
				break;
			case 2:
				exceptionObj.set(GROUP, groupEntities[1]);
				exceptionObj.set(NUMBER, "20");
				exceptionObj.set(NAME, ResManager.loadKDString("新增计划结束日期在过去", "ExceptionShowPlugin_72",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "1");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 3);
				break;
			case 3:
				exceptionObj.set(GROUP, groupEntities[1]);
				exceptionObj.set(NUMBER, "21");
				exceptionObj.set(NAME, ResManager.loadKDString("过去的结束日期", "ExceptionShowPlugin_73",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "1");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 4);
				break;
			case 4:
				exceptionObj.set(GROUP, groupEntities[2]);
				exceptionObj.set(NUMBER, "30");
				exceptionObj.set(NAME, ResManager.loadKDString("不存在制造BOM", "ExceptionShowPlugin_74",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "1");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 5);
				break;
			case 5:
				exceptionObj.set(GROUP, groupEntities[2]);
				exceptionObj.set(NUMBER, "31");
				exceptionObj.set(NAME, ResManager.loadKDString("没有制造BOM被系统选定，检查BOM的当前时间是否有效。",
						"ExceptionShowPlugin_75", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "1");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 6);
				break;
			case 6:
				exceptionObj.set(GROUP, groupEntities[3]);
				exceptionObj.set(NUMBER, "40");
				exceptionObj.set(NAME, ResManager.loadKDString("超出最高库存量", "ExceptionShowPlugin_76",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 7);
				break;
			case 7:
				exceptionObj.set(GROUP, groupEntities[3]);
				exceptionObj.set(NUMBER, "41");
				exceptionObj.set(NAME, ResManager.loadKDString("低于安全库存", "ExceptionShowPlugin_77",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 8);
				break;
			case 8:
				exceptionObj.set(GROUP, groupEntities[3]);
				exceptionObj.set(NUMBER, "42");
				exceptionObj.set(NAME, ResManager.loadKDString("安全库存减少", "ExceptionShowPlugin_78",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 9);
				break;
			case 9:
				exceptionObj.set(GROUP, groupEntities[4]);
				exceptionObj.set(NUMBER, "50");
				exceptionObj.set(NAME, ResManager.loadKDString("中止物料部分被后续物料替代", "ExceptionShowPlugin_79",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 10);
				break;
			case 10:
				exceptionObj.set(GROUP, groupEntities[5]);
				exceptionObj.set(NUMBER, "60");
				exceptionObj.set(NAME, ResManager.loadKDString("建议提前", "ExceptionShowPlugin_80",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 11);
				break;
			case 11:
				exceptionObj.set(GROUP, groupEntities[5]);
				exceptionObj.set(NUMBER, "61");
				exceptionObj.set(NAME, ResManager.loadKDString("建议延后", "ExceptionShowPlugin_81",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 12);
				break;
			case 12:
				exceptionObj.set(GROUP, groupEntities[5]);
				exceptionObj.set(NUMBER, "62");
				exceptionObj.set(NAME, ResManager.loadKDString("建议取消", "ExceptionShowPlugin_82",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 13);
				break;
			case 13:
				exceptionObj.set(GROUP, groupEntities[5]);
				exceptionObj.set(NUMBER, "63");
				exceptionObj.set(NAME, ResManager.loadKDString("依计划排程", "ExceptionShowPlugin_83",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "1");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 14);
				break;
			case 14:
				exceptionObj.set(GROUP, groupEntities[5]);
				exceptionObj.set(NUMBER, "64");
				exceptionObj.set(NAME, ResManager.loadKDString("订单建议被修改", "ExceptionShowPlugin_84",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 15);
				break;
			case 15:
				exceptionObj.set(GROUP, groupEntities[6]);
				exceptionObj.set(NUMBER, "70");
				// Reuses the group's resource key, so this definition's name is the same text as
				// its group's name.
				exceptionObj.set(NAME, ResManager.loadKDString("新创建计划", "ExceptionShowPlugin_68",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "1");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 16);
				break;
			case 16:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "80");
				exceptionObj.set(NAME, ResManager.loadKDString("供应组织为空，将供应组织设置为需求组织",
						"ExceptionShowPlugin_85", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "1");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 17);
				break;
			case 17:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "81");
				exceptionObj.set(NAME, ResManager.loadKDString("需求组织不匹配异常。", "ExceptionShowPlugin_86",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "1");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 18);
				break;
			case 18:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "82");
				exceptionObj.set(NAME, ResManager.loadKDString("超出计算范围，仅产生协同计划订单供应",
						"ExceptionShowPlugin_87", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 19);
				break;
			case 19:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "83");
				exceptionObj.set(NAME, ResManager.loadKDString("需求单据组织超出计算范围",
						"ExceptionShowPlugin_88", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "1");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 20);
				break;
			case 20:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "84");
				exceptionObj.set(NAME, ResManager.loadKDString("需求时间超出计算范围",
						"ExceptionShowPlugin_89", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 21);
				break;
			case 21:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "85");
				exceptionObj.set(NAME, ResManager.loadKDString("供应单据组织超出计算范围",
						"ExceptionShowPlugin_90", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 22);
				break;
			case 22:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "86");
				exceptionObj.set(NAME, ResManager.loadKDString("供应时间超出计算范围",
						"ExceptionShowPlugin_91", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 23);
				break;

			case 23:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "87");
				exceptionObj.set(NAME, ResManager.loadKDString("BOM已经失效", "ExceptionShowPlugin_92",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 24);
				break;

			case 24:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "88");
				exceptionObj.set(NAME, ResManager.loadKDString("相关需求物料属性不存在。", "ExceptionShowPlugin_93",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 25);
				break;
			case 25:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "89");
				exceptionObj.set(NAME, ResManager.loadKDString("内协组织死循环", "ExceptionShowPlugin_94",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 26);
				break;
			case 26:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "90");
				exceptionObj.set(NAME, ResManager.loadKDString("未找到物料计划信息。", "ExceptionShowPlugin_95",
						"mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 27);
				break;
			case 27:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "91");
				exceptionObj.set(NAME, ResManager.loadKDString("内协件需求组织不能等于供应组织。",
						"ExceptionShowPlugin_96", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "1");
				exceptionObj.set(ISGREENLIGHT, "0");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 28);
				break;
			case 28:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "92");
				exceptionObj.set(NAME, ResManager.loadKDString("供应数据因为安全库存调整",
						"ExceptionShowPlugin_97", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "1");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 29);
				break;
			case 29:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "93");
				exceptionObj.set(NAME, ResManager.loadKDString("未设置转换率的三品仓库物料。",
						"ExceptionShowPlugin_98", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "1");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 30);
				break;
			case 30:
				exceptionObj.set(GROUP, groupEntities[7]);
				exceptionObj.set(NUMBER, "94");
				exceptionObj.set(NAME, ResManager.loadKDString("需求日期因为安全库存提前",
						"ExceptionShowPlugin_99", "mpscmm-msplan-formplugin", new Object[0]));
				exceptionObj.set(ISREDLIGHT, "0");
				exceptionObj.set(ISYELLOWLIGHT, "0");
				exceptionObj.set(ISGREENLIGHT, "1");
				exceptionObj.set(ISSHOW, "1");
				exceptionObj.set(PRIORITY, 31);
				break;
			default:
				break;
			}

			exceptionEntities[i] = exceptionObj;
		}

		// All 31 definitions are saved in one call after the loop has built them.
		SaveServiceHelper.save(exceptionEntities);

		// 异常定义缓存key为实体标识加创建组织id
		key = MRP_DEFINITIONEXCEPTION + createOrgId;
		BaseDataCtrlCacheMrg.clearCache(type, key);
		// Rebuilds the tree with the new groups; the caller then clicks root node "0" to fill the
		// grid.
		bindTree();
	}

	/**
	 * The flag is set to "0" after checkPermission has picked the organization and loaded the
	 * grid, so the form starts with no pending edits.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		checkPermission();
		this.getPageCache().put("isChanged", "0");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only a change to the creating organization reloads the data; any other field change
		// counts as an unsaved edit.
		String propertyName = e.getProperty().getName();
		ChangeData[] changeArr = e.getChangeSet();
		if (CREATEORG.equals(propertyName)) {
			// Acts once per entry in the change set, either prompting to save or rebuilding
			// directly.
			for (int i = 0; i < changeArr.length; ++i) {
				if ("1".equals(this.getPageCache().get("isChanged"))) {
					// The model already holds the new organization when this prompt appears; the
					// callback saves the grid rows, whose duplicate check uses each row's own
					// definition organization, and then rebuilds the tree for the new one.
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("createorgchange");
					this.getView().showConfirm(
							ResManager.loadKDString("数据已更改，是否保存？", "ExceptionShowPlugin_57",
									"mpscmm-msplan-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				} else {
					bindTree();
				}
			}

		} else {
			// Any grid edit (light flags, show flag, priority) marks the page dirty, which makes
			// close, refresh, a tree click and an organization switch ask before leaving.
			this.getPageCache().put("isChanged", "1");
			setCellBackColor();
		}

	}

	private void setCellBackColor() {
	}

	/**
	 * Pressing Enter repeatedly with the same text steps through the matches; a new text, or no
	 * cached matches, starts a fresh search from match 0.
	 */
	@Override
	public void search(SearchEnterEvent e) {
		String searchText = e.getText();
		String colsJosnTree = this.getPageCache().get("treeNode1");
		// bindTree stores an empty string when no organization is chosen, so a search then does
		// nothing.
		if (StringUtils.isBlank(colsJosnTree)) {
			return;
		}
		// Fallback tree with only the root node, used when the cached JSON fails to parse, so the
		// search runs on an empty tree instead of failing.
		TreeNode rootNode = new TreeNode(null, "0",
				ResManager.loadKDString("全部", "ExceptionShowPlugin_100", "mpscmm-msplan-formplugin", new Object[0]));
		try {
			rootNode = SerializationUtils.fromJsonString(colsJosnTree, TreeNode.class);
		} catch (Exception ex) {
			Log log = LogFactory.getLog(ExceptionShowPlugin.class);
			log.error(String.format("字段树解析失败:jsonTree[%s]", colsJosnTree), ex);
		}

		IPageCache pageCache = this.getPageCache();
		String pageId = this.getView().getPageId();
		// Keys are prefixed with the page id, so two open pages do not share search progress.
		String searchNodesCacheKey = pageId + "_searchNodes";
		String matchNodesCacheKey = pageId + "_matchNodes";
		String oldSearchTextCacheKey = pageId + "_oldSearchText";
		String searchIndexCacheKey = pageId + "_searchIndex";

		List treeNodes = null;
		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		// The new text is stored before the comparison, so the next Enter compares against this
		// one.
		pageCache.put(oldSearchTextCacheKey, searchText);
		String matchNodesCache = pageCache.get(matchNodesCacheKey);

		if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
			// Recomputes the matches and resets the index to 0 when the text differs from the
			// previous search or nothing is cached yet.
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 16);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
		} else {
			String searchNodesCache = pageCache.get(searchNodesCacheKey);
			if (StringUtils.isBlank(searchNodesCache)) {
				treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
			} else {
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
			}
		}

		if (treeNodes.isEmpty()) {
			// No match: recomputes and caches an empty list with index 0 and shows the "nothing
			// found" tip.
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 16);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
			this.getView().showTipNotification(
					ResManager.loadKDString("搜索已完成，未找到相关项。", "ExceptionShowPlugin_101",
							"mpscmm-msplan-formplugin", new Object[0]));
		} else {
			TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);

			if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
				// Focuses the match at the stored index and advances it. Example with 3 matches:
				// Enter focuses match 0 and stores 1, then match 1 and stores 2, then match 2 and
				// stores 3; the next Enter finds 3 ≥ 3, shows "search finished" and stores 0, so
				// the one after that starts over.
				int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
				if (indexCache < treeNodes.size()) {
					treeView.treeNodeClick(((TreeNode) treeNodes.get(indexCache)).getParentid(),
							((TreeNode) treeNodes.get(indexCache)).getId());
					treeView.showNode(((TreeNode) treeNodes.get(indexCache)).getParentid());
					treeView.focusNode((TreeNode) treeNodes.get(indexCache));
					++indexCache;
					pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
				} else {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("已完成搜索", "ExceptionShowPlugin_102",
											"mpscmm-msplan-formplugin", new Object[0]));
					pageCache.put(searchIndexCacheKey, String.valueOf(0));
				}
			} else {
				// A missing index is treated as 0: the first match is focused and the index stays
				// 0, so the next Enter focuses that same match again before moving on.
				treeView.treeNodeClick(((TreeNode) treeNodes.get(0)).getParentid(),
						((TreeNode) treeNodes.get(0)).getId());
				treeView.showNode(((TreeNode) treeNodes.get(0)).getParentid());
				treeView.focusNode((TreeNode) treeNodes.get(0));
				pageCache.put(searchIndexCacheKey, String.valueOf(0));
			}
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		}
	}

	/**
	 * Always clears the tree and the grid first, so a stale group list or stale rows never survive
	 * an organization change.
	 */
	private void bindTree() {

		TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
		treeView.deleteAllNodes();
		IPageCache pageCache = this.getPageCache();
		this.getModel().deleteEntryData(ENTRYENTITY);
		if (this.getModel().getValue(CREATEORG) == null) {
			this.getModel().deleteEntryData(ENTRYENTITY);
			// Stores an empty tree so that search returns at once while no organization is chosen.
			this.getPageCache().put("treeNode1", "");
			return;
		}
		Object orgPk = ((DynamicObject) this.getModel().getValue(CREATEORG)).getPkValue();

		TreeNode rootNode = new TreeNode(null, "0",
				ResManager.loadKDString("全部", "ExceptionShowPlugin_100", "mpscmm-msplan-formplugin", new Object[0]));
		treeView.addNode(rootNode);
		treeView.setMulti(false);
		rootNode.setIsOpened(true);
		DynamicObject[] rows = BusinessDataServiceHelper.load(MRP_EXCEPTIONGROUP, "id,createorg,name",
				new QFilter[] { new QFilter("createorg.id", "=", orgPk) });
		for (int i = 0; i < rows.length; ++i) {

			DynamicObject obj = rows[i];
			TreeNode childNode = new TreeNode("0", obj.getPkValue().toString(), obj.getString(NAME));
			rootNode.addChild(childNode);
		}

		String colsJosnTree = SerializationUtils.toJsonString(rootNode);

		// The serialized tree is what search walks to find matching nodes, so it has to be
		// refreshed each time the tree is rebuilt.
		pageCache.put("treeNode1", colsJosnTree);

		// 选中并定位到根节点
		treeView.treeNodeClick("", "0");
		treeView.showNode("");
		treeView.focusNode(rootNode);
	}

	/**
	 * With unsaved edits the clicked node is stored in "nodeId" and loaded only after the
	 * "treenodeclick" prompt is answered; otherwise the node's rows load at once.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		if ("1".equals(this.getPageCache().get("isChanged"))) {
			this.getPageCache().put("nodeId", (String) e.getNodeId());
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("treenodeclick");
			this.getView().showConfirm(
					ResManager.loadKDString("数据已更改，是否保存？", "ExceptionShowPlugin_57",
							"mpscmm-msplan-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		} else {
			IDataModel model = this.getModel();
			String currNodeId = (String) e.getNodeId();
			if (model.getValue("createorg") != null) {
				batchCreateEntry(model, currNodeId);
			}
			setCellBackColor();
		}
	}

	/**
	 * Node "0" loads every definition of the organization, and any other node loads only that
	 * group's definitions; both are ordered by number, and the seeded numbers are all two digits,
	 * so text order matches numeric order.
	 */
	private void batchCreateEntry(IDataModel model, String nodeId) {
		DynamicObject[] rows;
		Object orgId = ((DynamicObject) model.getValue("createorg")).getPkValue();
		if ("0".equals(nodeId)) {
			rows = BusinessDataServiceHelper.load(MRP_DEFINITIONEXCEPTION,
					"id,number,name,group,isredlight,isyellowlight,isgreenlight,isshow,priority",
					new QFilter[] { new QFilter("createorg.id", "=", orgId) }, "number");
		} else {
			rows = BusinessDataServiceHelper.load(MRP_DEFINITIONEXCEPTION,
					"id,number,name,group,isredlight,isyellowlight,isgreenlight,isshow,priority",
					new QFilter[] { new QFilter("createorg.id", "=", orgId),
							new QFilter("group.id", "=", Long.valueOf(nodeId)) }, "number");
		}

		// Old rows are removed first, so the grid shows only the rows just loaded.
		model.deleteEntryData(ENTRYENTITY);
		AbstractFormDataModel modelData = (AbstractFormDataModel) this.getModel();
		// Rows are added in one batch between beginInit and endInit, the model's initialization
		// mode, rather than as individual field edits.
		modelData.beginInit();
		TableValueSetter setter = new TableValueSetter(new String[0]);

		for (int i = 0; i < rows.length; ++i) {
			DynamicObject obj = rows[i];
			// The group column receives the group's primary key, and the definition column
			// receives the definition's key so save can reload the record.
			setter.set(GROUP, obj.getDynamicObject(GROUP).getPkValue(), i);
			setter.set(NUMBER, obj.getString(NUMBER), i);
			setter.set(NAME, obj.getString(NAME), i);
			setter.set(ISREDLIGHT, Boolean.valueOf(obj.getBoolean(ISREDLIGHT)), i);
			setter.set(ISYELLOWLIGHT, Boolean.valueOf(obj.getBoolean(ISYELLOWLIGHT)), i);
			setter.set(ISGREENLIGHT, Boolean.valueOf(obj.getBoolean(ISGREENLIGHT)), i);
			setter.set(ISSHOW, Boolean.valueOf(obj.getBoolean(ISSHOW)), i);
			setter.set(PRIORITY, Integer.valueOf(obj.getInt(PRIORITY)), i);
			setter.set(DEFINITIONEXCEPTION, obj.getPkValue(), i);
		}

		modelData.batchCreateNewEntryRow(ENTRYENTITY, setter);
		modelData.endInit();
		// The grid is refreshed explicitly after the batch, so the new rows appear on screen.
		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * Limits the organization lookup to organizations where the user holds the same permission
	 * item that checkPermission uses; with all-organization rights the list is not filtered.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		e.getProperty().getName();
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		RequestContext requestContext = RequestContext.get();
		long userID = Long.parseLong(requestContext.getUserId());
		HasPermOrgResult hasPermOrgResult = 
            PermissionServiceHelper.getAllPermOrgs(userID,
                    this.getView().getFormShowParameter().getAppId(), "mrp_exceptionshow","47150e89000000ac");
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			QFilter filterOrg = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
			formShowParameter.getListFilterParameter().getQFilters().add(filterOrg);
		}

	}

}
