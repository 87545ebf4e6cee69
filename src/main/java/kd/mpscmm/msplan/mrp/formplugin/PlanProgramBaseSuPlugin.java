/*
 * Backs the edit page of a plan program stored as entity "mrp_planprogram". It fills read-only
 * header labels from the object returned by getSaveDynamicObject and runs toolbar operations
 * (save, submit, unsubmit, audit, unaudit, enable, disable, delete) on that object. After each
 * operation it switches buttons and field editability by status code A, B or C. Save and submit
 * both go through saveDyn, which runs three check-and-save steps that add to one shared error list
 * and saves only when that list stays empty. Page-cache keys such as "deleteSuccess", "checkIds"
 * and "nameAndNumber" carry state between handlers and the base plugin.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.log4j.Logger;

/**
 * Extends the base plan-program plugin and also listens for tab changes; registerListener hooks
 * this instance to tab "tabap1" so tabSelected is called.
 */
public class PlanProgramBaseSuPlugin extends PlanProgramBaseNewPlugin implements TabSelectListener {

	/**
	 * Used only by the catch block in saveDyn.
	 */
	private static final Logger logger = Logger.getLogger(PlanProgramBaseSuPlugin.class);
	

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The two button keys are handled in click(), and item clicks on toolbar "toolbarap" are
		// routed to itemClick().
		this.addClickListeners(new String[] { "setmodels", "editbase" });
		this.addItemClickListeners(new String[] {"toolbarap"});
		Tab tab = this.getControl("tabap1");
		// Without this registration tabSelected would never run for this page.
		tab.addTabSelectListener(this);
	}

	/**
	 * 初始化页面显示值
	 * 
	 */

	@Override
	public void afterCreateNewData(EventObject e) {
		// The base class runs first; the labels below read the object it returns, and setBaseValue
		// expects that object to have "createorg" set.
		super.afterCreateNewData(e);		
		DynamicObject saveDynamicObject = super.getSaveDynamicObject();
		setBaseValue(saveDynamicObject);
	
			//保存树形控件初始化
		this.putCheckNodelIdToChache();
		setOtherMessage(saveDynamicObject);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		if ("submit".equals(itemKey)) {
			// Submit saves first with isSave false, so an empty organization selection or
			// organization range becomes an error; the submit operation runs only when that save
			// succeeded.
			if (saveDyn(false)) {
				operation("submit", ResManager.loadKDString("提交", "PlanProgramBaseSuPlugin_0", "mpscmm-msplan-formplugin",
						new Object[0]));
				this.getModel().setDataChanged(false);
				// Clears the same two cache keys that a plain save clears.
				this.getPageCache().remove("closetipMessage");
				this.getPageCache().remove("isMove");
			}
		} else if ("unsubmit".equals(itemKey)) {
			operation("unsubmit", ResManager.loadKDString("撤销", "PlanProgramBaseSuPlugin_1", "mpscmm-msplan-formplugin",
					new Object[0]));
		} else if ("audit".equals(itemKey)) {
			operation("audit", ResManager.loadKDString("审核", "PlanProgramBaseSuPlugin_2", "mpscmm-msplan-formplugin",
					new Object[0]));
		} else if ("unaudit".equals(itemKey)) {
			operation("unaudit", ResManager.loadKDString("反审核", "PlanProgramBaseSuPlugin_3", "mpscmm-msplan-formplugin",
					new Object[0]));
		} else if ("enable".equals(itemKey)) {
			operation("enable",
					ResManager.loadKDString("启用", "PlanProgramBaseSuPlugin_4", "mpscmm-msplan-formplugin", new Object[0]));
		} else if ("disable".equals(itemKey)) {
			operation("disable",
					ResManager.loadKDString("禁用", "PlanProgramBaseSuPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
		} else if ("delete".equals(itemKey)) {
			operation("delete",
					ResManager.loadKDString("删除", "PlanProgramBaseSuPlugin_21", "mpscmm-msplan-formplugin", new Object[0]));
			// operation() puts "deleteSuccess" into the cache only when the delete succeeded, so
			// this check runs right after it in the same call; the key is removed so a later click
			// does not see a stale flag.
			if ("true".equals(this.getPageCache().get("deleteSuccess"))) {
				this.getPageCache().remove("deleteSuccess");
				this.getModel().setDataChanged(false);
				//为方案目表刷新
				this.getView().returnDataToParent("delete");
				this.getView().close();
			}
		} else if ("save".equals(itemKey)) {
			// With isSave true a missing organization selection or range adds no error, so a save
			// can go through while those parts are still empty.
			if (saveDyn(true)) {
				this.getModel().setDataChanged(false);
				this.getPageCache().remove("closetipMessage");
				this.getPageCache().remove("isMove");
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PlanProgramBaseSuPlugin_45", "mpscmm-msplan-formplugin",
						new Object[0]));
			}
		}
	}
	
	
	/**
	 * 单据处理为提交、反提交、审核、反审核
	 * 
	 */
	
	private void operation(String string, String name) {
		// 调用提交逻辑并处理错误提示
		OperateOption option = OperateOption.create();
		// Every operation launched from this page carries these two variables, each with the
		// string value "true".
		option.setVariableValue("ignoreValidation", "true");
		option.setVariableValue("isNew", "true");

		// string is the operation key and name is the localized verb used in the result message;
		// only the single saved object is operated on.
		OperationResult operationResult = OperationServiceHelper.executeOperate(string, "mrp_planprogram",
				new DynamicObject[] { super.getSaveDynamicObject() }, option);

		StringBuilder stringBuilder_tip = new StringBuilder();
		if (operationResult.isSuccess()) {
			// The message is the verb followed by the success suffix, for example "提交" plus "成功。".
			stringBuilder_tip.append(name).append(ResManager.loadKDString("成功。", "PlanProgramBaseSuPlugin_6", "mpscmm-msplan-formplugin", new Object[0]));
			if ("delete".equals(string)) {
				this.getPageCache().put("deleteSuccess", "true");
			}
			
			// Undoing submit or audit brings the program back to draft A: fields and tree become
			// editable, the save/submit/delete buttons return, and the supply model, demand model
			// and BOM views are rebuilt from the saved object.
			if ("unsubmit".equals(string) || "unaudit".equals(string)) {
				super.setEnableFiled(true);
				super.setTreeNodeEdit(true);
				setStatusValue("A");//状态改为暂存
				this.getView().setVisible(false, new String[]{"audit","disable"});
				this.getView().setVisible(true, new String[]{"submit", "save","flexpanelap15"});
				this.getView().setEnable(true, new String[]{"submit"});
				this.getView().setVisible(true, new String[]{"delete"});
				//设置供需模型
				DynamicObject saveDynamicObject = getSaveDynamicObject();
				super.checkModel(saveDynamicObject);
				Map<Object, DynamicObject> reloadIdValue = getReloadIdValue();
				super.picInit(false);
				initMoldeFrontData(getEditModelData(saveDynamicObject,"supplymodel",reloadIdValue), getEditModelData(saveDynamicObject,"demandmodel",reloadIdValue), getEditBomData(saveDynamicObject));
			} else if ("submit".equals(string) || "audit".equals(string)) {
				// Submit and audit lock the fields and tree; submit sets status B, keeps audit
				// enabled and calls releaseLock, while audit sets C, hides submit and disables
				// audit.
				super.setEnableFiled(false);
				super.setTreeNodeEdit(false);
				this.getView().setVisible(false, new String[]{"delete", "save","flexpanelap15"});
				this.getView().setVisible(true, new String[]{"disable"});
				if ("submit".equals(string)) {
					this.getView().setEnable(false, new String[]{"submit"});
					this.getView().setVisible(true, new String[]{"audit"});
					this.getView().setEnable(true, new String[]{"audit"});
					releaseLock();
					setStatusValue("B");
				}else {
					setStatusValue("C");
					this.getView().setVisible(false, new String[]{"submit"});
					this.getView().setEnable(false, new String[]{"audit"});
				}
				super.picInit(false);
			} else if ("enable".equals(string) || "disable".equals(string)) {
				
				// Only the enable label changes here; the codes "1" and "0" are the ones
				// setEnableLableValue understands.
				if ("enable".equals(string)) {
					setEnableLableValue("1");
				}else {
					setEnableLableValue("0");
				}
				
			}
			this.getView().showSuccessNotification(stringBuilder_tip.toString());
		} else {
			List<String> errorMessage = new ArrayList<String>(8);
			StringBuilder stringBuilder = new StringBuilder();
			// With no validation result or no validation errors the method returns with no message
			// at all.
			if (operationResult.getValidateResult() == null) {
				return;
			}
			if (operationResult.getValidateResult().getValidateErrors() == null) {
				return;
			}
			List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
			for (ValidateResult validateResult : validateErrors) {
				List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
				for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
					String message = operateErrorInfo.getMessage();
					String[] split;
						// Messages without ":" are kept as they are. For messages with ":", the
						// part before the first ":" is tested for the quoted
						// demand-priority-mapping phrase; if it matches, the message is kept only
						// when the part after it contains "“字段标识”", and that phrase is replaced
						// throughout the message. Other messages with ":" are kept, unless split
						// leaves fewer than two parts, as for "abc:" which gives just ["abc"] and
						// is dropped.
						if (message.contains(":")) {
						split = message.split(":");
						if (split.length > 1) {
							if (split[0].contains(ResManager.loadKDString("“需求优先级映射”", "PlanProgramBaseSuPlugin_46",
									"mpscmm-msplan-formplugin", new Object[0]))) {
								if (split[1].contains(ResManager.loadKDString("“字段标识”", "PlanProgramBaseSuPlugin_47",
										"mpscmm-msplan-formplugin", new Object[0]))) {
									String replace = message.replace(
											ResManager.loadKDString("“字段标识”", "PlanProgramBaseSuPlugin_47", "mpscmm-msplan-formplugin",
													new Object[0]),
											ResManager.loadKDString("“需求模型-目标实体字段”", "PlanProgramBaseSuPlugin_48", "mpscmm-msplan-formplugin",
													new Object[0]));
									errorMessage.add(replace);
								}
							} else {
								errorMessage.add(operateErrorInfo.getMessage());
							}
						}
					}else {
						errorMessage.add(operateErrorInfo.getMessage());
					}
				}
			}
			// If filtering removed every message, the failure is not reported.
			if (errorMessage.size() != 0) {
				for (String string2 : errorMessage) {
					stringBuilder.append(string2).append("\n");
				}
				// The title is the verb followed by the failure suffix, and each kept message goes
				// on its own line in the body.
				stringBuilder_tip.append(name).append(ResManager.loadKDString("失败。", "PlanProgramBaseSuPlugin_7", "mpscmm-msplan-formplugin", new Object[0]));
				this.getView().showMessage(stringBuilder_tip.toString(), stringBuilder.toString(), MessageTypes.Default);
			}
		}
	}
	
	
	/**
	 * 赋值树形控件并保存
	 * 
	 */
	private void putCheckNodelIdToChache() {
		// Same tree "treeviewap" that checkAndSaveMul reads when validating the organization
		// range.
		TreeView control = this.getControl("treeviewap");
		List<String> checkedNodeIds = control.getTreeState().getCheckedNodeIds();
		this.getPageCache().put("checkIds", SerializationUtils.serializeToBase64(checkedNodeIds));
		
	}
	
	
	/**
	 * 保存整合
	 * @param isSave 单独保存，true。提交情况，false
	 * @return 是否已保存
	 */
	private boolean saveDyn(Boolean isSave) {
	// All three check steps run even after one has reported errors, so the user sees every message
	// at once; they share errorMessage and write into the same dyn.
	try {
		DynamicObject dyn = getSaveDynamicObject();
		List<String> errorMessage = new ArrayList<String>(8);
		/*************************多组织供需关系*******************************/
		checkAndSaveMul(dyn, errorMessage,isSave);
		/*************************供需模型*******************************/
		checkAndSaveModel(dyn, errorMessage,isSave);
		
		/*************************三级替代关系&BOM*******************************/
		checkAndSaveBase(dyn, errorMessage,isSave);
		
		// When dyn is null and there are no errors, nothing is saved and no message is shown; the
		// method returns false.
		if (errorMessage.size() == 0 && dyn != null) {
			//保存

			dyn.set("modifier", RequestContext.getOrCreate().getUid());
			dyn.set("modifytime", TimeServiceHelper.now());

			this.getModel().setValue("modifier", RequestContext.getOrCreate().getUid());
			this.getModel().setValue("modifydate", TimeServiceHelper.now());

			SaveServiceHelper.save(new DynamicObject[] { dyn });
			return true;
		}else {
			StringBuilder stringBuilder = new StringBuilder();
			if (errorMessage.size() != 0) {
				for (String string : errorMessage) {
					stringBuilder.append(string).append("\n");
				}
				// Only the dialog title differs between save and submit.
				if (isSave) {
					this.getView().showMessage(
							ResManager.loadKDString("保存失败。", "PlanProgramBaseSuPlugin_24", "mpscmm-msplan-formplugin", new Object[0]),
							stringBuilder.toString(), MessageTypes.Default);
				}else {
					this.getView().showMessage(
							ResManager.loadKDString("提交失败。", "PlanProgramBaseSuPlugin_8", "mpscmm-msplan-formplugin", new Object[0]),
							stringBuilder.toString(), MessageTypes.Default);
				}
			}
			return false;
		}
		
		}catch(Exception ex) {
			logger.error("saveDyn" + ex);
			throw new KDBizException(ex.getMessage());
		}
	
	}
	
	/**
	 * 不初始化步骤数据
	 * 
	 */

	@Override
	public void initStepFrontData(List<Map<String, String>> setpsMap) {
		
	}

	/**
	 * 基础设置校验并保存
	 * @param dyn
	 * @param errorMessage
	 * @param isSave 保存标识
	 */
	private void checkAndSaveBase(DynamicObject dyn, List<String> errorMessage,Boolean isSave) {
		//效期
		this.checkDay(errorMessage,isSave);
		// Runs between the period check and saveStepThreeValue, which writes the step values into
		// dyn.
		this.reMoveIsNotExistValue(dyn,false);
		//3个步骤
		this.saveStepThreeValue(dyn);
	}
	
	/**
	 * 模型保存
	 * @param dyn
	 * @param errorMessage
	 */
	private void checkAndSaveModel(DynamicObject dyn, List<String> errorMessage,Boolean isSave) {
		//需求模型
		this.checkOrSaveDemandModel(errorMessage,!isSave,dyn);
		//供应模型
		this.checkOrSaveSupplyModel(errorMessage,!isSave,dyn);
		//替代关系
		this.checkOrSaveRelativetransfer(errorMessage,!isSave,dyn);
		//存在供，不存在供和需，不进行保存
		this.checkSupplyAndDemandModel(errorMessage);
	}
	
	/**
	 * 组织供需关系保存
	 * @param dyn
	 * @param errorMessage
	 * @param isSave 保存标识
	 * @return
	 */
	private boolean checkAndSaveMul(DynamicObject dyn, List<String> errorMessage,Boolean isSave) {
		// The return value is not used by saveDyn; only the messages added to errorMessage decide
		// the outcome.
		EntryGrid muentryentity = this.getControl("muentryentity");
		int[] selectRows = muentryentity.getSelectRows();
		// With no selected row it returns before "mul" is set, so dyn keeps whatever
		// multi-organization relation it had.
		if (selectRows.length == 0) {
			if (!isSave) {
				errorMessage.add(ResManager.loadKDString("多组织供需关系为空，请新增或修改多组织供需关系。", "PlanProgramBaseSuPlugin_9",
						"mpscmm-msplan-formplugin", new Object[0]));
			}
			return false;
			
		}

		
		Long selectMulId = super.getSelectMulId();

		if (dyn != null) {
			dyn.set("mul", selectMulId);
		}
		
		/*************************组织范围*******************************/

		TreeView tree = getView().getControl("treeviewap");
		List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
		// Reads as (exactly one checked node and it is "-1") or nothing checked; either case
		// counts as an empty range.
		if (checkedNodeIds.size() == 1 && checkedNodeIds.contains("-1")|| checkedNodeIds.size() == 0) {
			if (!isSave) {
				errorMessage.add(ResManager.loadKDString("多组织供需关系组织范围为空，请选择。", "PlanProgramBaseSuPlugin_10", "mpscmm-msplan-formplugin",
						new Object[0]));
			}
			return false;
		}
		// The base check gets !isSave, the flag the model checks also receive, so it is true on
		// submit; only when it passes is the position saved and the demand organization list
		// stored.
		if (super.chenckDemdandOrg(errorMessage,!isSave)) {
			//保存数据
			super.savePosition();
			// 需求组织范围
			List<Long> checkDemandOrg = super.getCheckDemandOrg();
			if (dyn != null) {
				// The same list, serialized to Base64, is stored under both tags.
				dyn.set("orgrangid_tag", SerializationUtils.serializeToBase64(checkDemandOrg));
				dyn.set("selorgrangid_tag", SerializationUtils.serializeToBase64(checkDemandOrg));
			}
		}else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Fills the header labels from the saved object: name, number, type tags, creating
	 * organization, control strategy, enable state, status and simulation flag.
	 */
	private void setBaseValue(DynamicObject saveDynamicObject) {
		setBaseLableValue(saveDynamicObject);
		Label org = this.getControl("org");
		String orgName = saveDynamicObject.getDynamicObject("createorg").getString("name");
		org.setText(orgName);
		
		String ctrlstrategyname = saveDynamicObject.getString("ctrlstrategy");
		setCtrlstrategyLableValue(ctrlstrategyname);
		
		// "1" shows enabled; any other value, including null, shows disabled.
		String enable = saveDynamicObject.getString("enable");
		setEnableLableValue(enable);		
		
		String statu = saveDynamicObject.getString("status");
		setStatusValue(statu);
		Boolean issimulation = saveDynamicObject.getBoolean("issimulation");
		setIssimulationValue(issimulation);
	}
	
	//是否为模拟方案
	private void setIssimulationValue(Boolean issimulation) {
		Label issimulations = this.getControl("issimulation");
		if (issimulation) {
			issimulations.setText(
					ResManager.loadKDString("是", "PlanProgramBaseSuPlugin_22", "mpscmm-msplan-formplugin", new Object[0]));
		} else {
			issimulations.setText(
					ResManager.loadKDString("否", "PlanProgramBaseSuPlugin_23", "mpscmm-msplan-formplugin", new Object[0]));
		}
	}
	
	/**
	 * Also used by closedCallBack to refresh the header after the base-info dialog closes.
	 */
	private void setBaseLableValue(DynamicObject saveDynamicObject) {
		//名称
		Label name = this.getControl("name");
		name.setText(saveDynamicObject.getString("name"));
		
		//编码
		Label number = this.getControl("number");
		number.setText(saveDynamicObject.getString("number"));

		/**
		 * 设置是否显示几个属性标签控件
		 */
		this.getView().setVisible(true, new String[]{"isreorderpoint","ismrp","ismps","hiloinv"});
		Boolean issimulation = saveDynamicObject.getBoolean("issimulation");
		setIssimulationValue(issimulation);
		// 是否为MRP方案
		if (saveDynamicObject.getBoolean("ismrp")) {
			Label ismrp = this.getControl("ismrp");
			ismrp.setText("MRP");
		} else {
			this.getView().setVisible(false, new String[]{"ismrp"});

		}
		// 是否为MPS方案
		if (saveDynamicObject.getBoolean("ismps")) {
			Label ismrp = this.getControl("ismps");
			ismrp.setText("MPS");
		} else {
			this.getView().setVisible(false, new String[]{"ismps"});

		}
		// 是否为再订货点方案
		if (saveDynamicObject.getBoolean("isreorderpoint")) {
			Label isreorderpoint = this.getControl("isreorderpoint");
			isreorderpoint.setText(ResManager.loadKDString("再订货点", "PlanProgramBaseSuPlugin_11", "mpscmm-msplan-formplugin",
					new Object[0]));
		} else {
			this.getView().setVisible(false, new String[]{"isreorderpoint"});
		}
		// 是否为最大最小库存方案
		if (saveDynamicObject.getBoolean("hiloinv")) {
			Label hiloinv = this.getControl("hiloinv");
			hiloinv.setText(ResManager.loadKDString("最大最小库存", "PlanProgramBaseSuPlugin_12", "mpscmm-msplan-formplugin",
					new Object[0]));
		} else {
			this.getView().setVisible(false, new String[]{"hiloinv"});
		}
		
	}
	
	/**
	 * Only codes 1, 2, 5, 6 and 7 are mapped; any other value leaves the label text unchanged.
	 */
	private void setCtrlstrategyLableValue(String ctrlstrategyname) {
		Label ctrlstrategy = this.getControl("ctrlstrategy");
		if ("1".equals(ctrlstrategyname)) {
			ctrlstrategy.setText(ResManager.loadKDString("逐级分配", "PlanProgramBaseSuPlugin_13", "mpscmm-msplan-formplugin", new Object[0]));
		} else if ("2".equals(ctrlstrategyname)) {
			ctrlstrategy.setText(ResManager.loadKDString("自由分配", "PlanProgramBaseSuPlugin_14", "mpscmm-msplan-formplugin", new Object[0]));
		} else if ("5".equals(ctrlstrategyname)) {
			ctrlstrategy.setText(ResManager.loadKDString("全局共享", "PlanProgramBaseSuPlugin_15", "mpscmm-msplan-formplugin", new Object[0]));
		} else if ("6".equals(ctrlstrategyname)) {
			ctrlstrategy.setText(
					ResManager.loadKDString("管控范围内共享", "PlanProgramBaseSuPlugin_16", "mpscmm-msplan-formplugin", new Object[0]));
		} else if ("7".equals(ctrlstrategyname)) {
			ctrlstrategy.setText(ResManager.loadKDString("私有", "PlanProgramBaseSuPlugin_17", "mpscmm-msplan-formplugin", new Object[0]));
		}
	}
	
	private void setEnableLableValue(String enable) {
		
		Label enables = this.getControl("enables");
		if ("1".equals(enable)) {
			enables.setText(ResManager.loadKDString("启用", "PlanProgramBaseSuPlugin_4", "mpscmm-msplan-formplugin", new Object[0]));
		} else {
			enables.setText(ResManager.loadKDString("禁用", "PlanProgramBaseSuPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
		}
	}
	
	/**
	 * Any code other than A, B or C leaves the label unchanged; A and B use the same blue, C uses
	 * green.
	 */
	private void setStatusValue(String statu) {
		Label status = this.getControl("status");
		if ("A".equals(statu)) {
			status.setText(ResManager.loadKDString("暂存", "PlanProgramBaseSuPlugin_18", "mpscmm-msplan-formplugin", new Object[0]));
			setLableStyle("status", "#5582F3");
		} else if ("B".equals(statu)) {
			status.setText(ResManager.loadKDString("已提交", "PlanProgramBaseSuPlugin_19", "mpscmm-msplan-formplugin", new Object[0]));
			setLableStyle("status","#5582F3");
		} else if ("C".equals(statu)) {
			status.setText(ResManager.loadKDString("已审核", "PlanProgramBaseSuPlugin_20", "mpscmm-msplan-formplugin", new Object[0]));
			setLableStyle("status","#1BA854");
		}
	}
	
	/**
     * 设置标签控件属性
     *
     * @param sign
     * @param color
     */
	public void setLableStyle(String sign,String color) {
		Map<String, Object> ctrl = new HashMap<>();
		// The color is sent under key "fc" in the metadata update of control sign.
		ctrl.put("fc",color);
		this.getView().updateControlMetadata(sign,ctrl);
	}

	/**
	 * Field and tree editability both come from hasEdit, which queries the database on each call,
	 * so this method queries twice.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		super.setEnableFiled(this.hasEdit());
		super.setTreeNodeEdit(this.hasEdit());
		setItemButtonEnable();
	}
	
	/**
	 * 设置按钮状态
	 * 
	 */
	private void setItemButtonEnable() {
		// A null status leaves every button as it is. A shows delete and save, B disables submit,
		// C hides submit and disables audit.
		Object status_o = this.getFiledValue("status");
		if (status_o != null) {
			String status = status_o.toString();
			if ("A".equals(status)) {//提交,保存，删除
				this.getView().setVisible(false, new String[]{"audit","disable"});
				this.getView().setVisible(true, new String[]{"delete", "save","flexpanelap15"});
			}else if("B".equals(status)) {//撤销
				this.getView().setEnable(false, new String[]{"submit"});
				this.getView().setVisible(false, new String[]{"delete", "save","flexpanelap15"});
			}else if ("C".equals(status)) {//反审核
				this.getView().setVisible(false, new String[]{"submit","delete", "save","flexpanelap15"});
				this.getView().setEnable(false, new String[]{"audit"});
			}
		}
	}
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
	}

	/**
	 * "editbase" opens the base-info dialog only while hasEdit is true; "setmodels" just switches
	 * to tab "tabpageap3".
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("editbase".equals(key)) {
			if (hasEdit()) {
				openPage();
			}
		} else if ("setmodels".equals(key)) {
			Tab tab = this.getControl("tabap1");
			tab.activeTab("tabpageap3");
		}
	}
	
	/**
	 * Passes the cached "nameAndNumber" value to the dialog as "message"; the "homes" action ID is
	 * what closedCallBack watches for.
	 */
	@Override
	public void openPage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("msplan_planprogrambase");
		formShowParameter.setCustomParam("message", this.getPageCache().get("nameAndNumber"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "homes"));
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * True only when the page was opened with a "message" parameter, the stored record with that
	 * id has status A, and the page is not in view status. The query result is used without a null
	 * check, so the id must match an existing record.
	 */
	@Override
	public boolean hasEdit() {
		Object customParam = this.getView().getFormShowParameter().getCustomParam("message");
		if (customParam != null) {
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("mrp_planprogram", "id,status",
					new QFilter[] { new QFilter("id", "=", customParam) });
			if ("A".equals(dynamicObject.getString("status"))
					&& BillOperationStatus.VIEW.getValue() != this.getView().getFormShowParameter().getStatus()
							.getValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the "homes" callback with non-null return data refreshes the header labels, rereading
	 * the saved object.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		String actionId = e.getActionId();
		if (returnData == null) {
			return;
		}
		if ("homes".equals(actionId)) {
			DynamicObject saveDynamicObject = super.getSaveDynamicObject();
			this.setBaseLableValue(saveDynamicObject);
		}
		
	}
	/**
	 * 
	 * 设置其他信息
	 * 
	 */
	private void setOtherMessage(DynamicObject dynamicObject) {
		// Collapses panel "flexpanelap2" and copies the creator, modifier and their times into the
		// form fields; creator goes to "creater" and createtime to "createdate".
		Container fs_baseinfo = this.getControl("flexpanelap2");
		fs_baseinfo.setCollapse(true);
		this.getModel().setValue("creater", dynamicObject.get("creator"));
		this.getModel().setValue("createdate", dynamicObject.get("createtime"));
		this.getModel().setValue("modifier", dynamicObject.get("modifier"));
		this.getModel().setValue("modifydate", dynamicObject.get("modifytime"));
	}
	
	/**
	 * For tab "tabpageap2", when the saved object's status is B or C, item "formid" of list box
	 * "listboxap" is activated and clicked; in any other case nothing happens.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		// 方案状态
		String status_o = this.getSaveDynamicObject().getString("status");
		if ("tabpageap2".equals(tabKey) && ("B".equals(status_o) || "C".equals(status_o) )) {
			// 处理方案预览列表选中项目
			Listbox control = this.getControl("listboxap");
			control.activeItem("formid");
			control.listboxClick("formid");
		}
	}
}
