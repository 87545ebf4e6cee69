/*
 * Form plugin behind the Gantt data source editor: it keeps the form's entries consistent while a
 * user edits them, and it turns stored field keys back into readable names. Clicks on description
 * fields open field pickers, filter dialogs, and color, icon or view selectors. Each of these gets
 * a close callback whose action id is the clicked key, and closedCallBack switches on that id to
 * write the stored key, the readable text and any label type or format back to the current row.
 * Most branches read the header task entity: it feeds F7 filters, new cross rows, task-type rows
 * and the field lists used for name translation. Field lists per entity are cached as JSON in the
 * page cache, and afterBindData runs a chain of helpers that rewrite description columns and
 * filter texts before clearing the dirty flag.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.common.enums.GanttLabelTypeEnum;
import kd.mpscmm.gantt.model.EntityField;
import kd.mpscmm.gantt.model.FiledLabel;
import kd.mpscmm.gantt.model.QuickDefine;
import kd.mpscmm.msplan.business.helper.ColorDataSelectHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * One instance acts as the F7 before-select listener, the F7 after-select listener and the tab
 * listener, so beforeF7Select, afterF7Select and tabSelected receive events only for the controls
 * registered in registerListener.
 */
public class DataSoureEdit extends AbstractBasePlugIn implements BeforeF7SelectListener,
		TabSelectListener, AfterF7SelectListener {

	/**
	 * Resource group for this plugin's localized messages; ResManager.loadKDString looks up each
	 * message key within it.
	 */
	private static final String MSPLAN_FORMPLUGIN = "mpscmm-msplan-formplugin";

	/**
	 * Resource group of the header caption shared with the business helper, which
	 * setEntryFiledName and getFname both load.
	 */
	private static final String MSPLAN_BUSINESS = "mpscmm-msplan-business";

	/**
	 * 界面字段名称和实际存储对应数据库字段的对应map
	 */
	private static final Map<String, String> fieldToName = new HashMap<String, String>() {
		{
			// Maps a description field to the key field stored beside it. propertyChanged clears
			// the mapped key on the same row when the description becomes empty. click reads the
			// mapped key of the current cross content row for the four label pickers.
			put("ttimefielddesc", "ttimefield");
			put("groupfielddesc", "groupfield");
			put("upgroupfielddesc", "upgroupfield");
			put("upupgroupfielddesc", "upupgroupfield");
			put("startdatefileddesc", "startdatefiled");
			put("enddatefileddesc", "enddatefiled");
			put("entrycrossflagcontentdesc", "entrycrossflagcontent");
			put("entrycrossflagdetaildesc", "entrycrossflagdetailconte");
			put("entitycondaligndesc", "entitycondalign");
			put("tofilterflagdesc", "tofilterflag");
			// This pair is listed in both directions, so clearing either field also clears the
			// other through the same propertyChanged branch.
			put("entrycrossfcdescone", "entrycrossfcone");
			put("entrycrossfcone", "entrycrossfcdescone");
			put("taskentityflagdesc", "taskentityflag");
			put("entryhighlightgroup", "entryhighlightgroupflag");
			// Condition texts map to their JSON filter fields, so emptying a readable condition
			// also removes the stored filter it describes.
			put("colorconditon", "colorcondfilter_tag");
			put("entitycondset", "entitycondfilter_tag");
			put("rentityflagdesc", "rentityflag");
			put("cviewalias", "cviewid");
			put("tviewalias", "tviewid");

			put("iconcondition", "iconconditionvalue");
			put("labeldesc", "labelflag");
			put("cfiltertext", "cfilter_tag");
			put("iconcondition", "iconconditionvalue_tag");
			put("fieldsort", "fieldsortflag");
			put("filtertext", "filter_tag");
		}
	};

	/**
	 * 需要设置标签类型的控件与数据库的标签类型字段的对应map
	 */
	private static final Map<String, String> lableType = new HashMap<String, String>() {
		{
			// 交叉字段显示标签，图标对应的标签类型字段key(页面)与实际字段名(数据库)
			put("entrycrossflagcontentdesc", "ltype");
			// Each key is a label picker handled in click. The mapped column holds the
			// comma-joined label types that setFiledLabel writes for that picker, and click passes
			// them back when the picker is reopened.
			put("entrycrossfcdescone", "ltypeone");
			put("entrycrossflagdetaildesc", "ltypeonewo");
			put("labeldesc", "lbltype");
		}
	};

	/**
	 * 需要设置标签格式的控件与数据库的标签格式字段的对应map
	 */
	private static final Map<String, String> lableFormat = new HashMap<String, String>() {
		{
			// 交叉字段显示标签，图标对应的标签格式字段key(页面)与实际字段名(数据库)
			put("entrycrossflagcontentdesc", "labelformat");
			// Same keys as lableType, pointing at the comma-joined format columns that
			// setFiledLabel fills and click hands back to the picker.
			put("entrycrossfcdescone", "labelformatone");
			put("entrycrossflagdetaildesc", "labelformattwo");
			put("labeldesc", "lblformat");
		}
	};

	/**
	 * 需要绑定点击事件的控件key的集合
	 */
	private static final List<String> fields = new ArrayList<String>(32) {
		{
			// registerListener passes every key here to addClickListeners. click has branches for
			// only some of them; the remaining keys reach nothing beyond the base click handler.
			add("filtertext");
			add("startdatefiled");
			add("enddatefiled");
			add("entryfieldflag");
			add("entrycrossflagcontent");
			add("entrycrossflagdetailconte");
			add("groupfield");
			add("upgroupfield");
			add("upupgroupfield");
			add("tofilterflag");
			add("entitycondalign");
			add("entitycondset");
			add("filedname");
			add("ttimefielddesc");
			add("groupfielddesc");
			add("upgroupfielddesc");
			add("upupgroupfielddesc");
			add("colorvalue");
			add("colorconditon");
			add("entryhighlightgroup");
			add("cfiltertext");
			add("fieldsort");
			add("highcolorvalue");
			add("entryhighcolorvalue");
			// 实际操作字段
			add("startdatefileddesc");
			add("enddatefileddesc");
			add("entrycrossflagcontentdesc");
			add("entrycrossflagdetaildesc");
			add("entitycondaligndesc");
			add("tofilterflagdesc");
			add("entrycrossfcdescone");
			add("entrycrossfcone");
			add("taskentityflagdesc");
			add("rentityflagdesc");
			add("versionfiled");
			add("iconurl");
			add("cviewalias");
			add("tviewalias");
			add("iconcondition");
			add("labeldesc");
		}
	};

	/**
	 * A null control is skipped, so keys missing from the form cause no error. Every listed key
	 * gets the common list settings in beforeF7Select, but only some of them have their own filter
	 * branch there. Only entitylayout and taskentity get after-select handling, which
	 * afterF7Select branches on.
	 */
	private void addF7SelectListener() {
		List<String> beforeControls = Arrays.asList("childentityflag", "entitycond", "centity", "ruplevelentity",
				"entryentityname", "crossentity", "rentity", "csviewscheme", "cmviewscheme", "entity", "entitylayout",
				"taskentity");
		beforeControls.forEach(name -> {
			BasedataEdit basedataEdit = (BasedataEdit) this.getControl(name);
			if (basedataEdit != null) {
				basedataEdit.addBeforeF7SelectListener(this);
			}
		});
		List<String> afterControls = Arrays.asList("entitylayout", "taskentity");
		afterControls.forEach(name -> {
			BasedataEdit basedataEdit = (BasedataEdit) this.getControl(name);
			if (basedataEdit != null) {
				basedataEdit.addAfterF7SelectListener(this);
			}
		});
	}

	/**
	 * This registration routes control events to click, itemClick, the F7 handlers and
	 * tabSelected. Both tab containers are wired to item clicks and tab switches, and a tab
	 * container missing from the form is skipped.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The list is turned into an array because addClickListeners takes the keys as varargs.
		this.addClickListeners(fields.toArray(new String[fields.size()]));
		this.addItemClickListeners("synchrosource");
		// 添加F7选中/选中后事件监听
		addF7SelectListener();

		Tab tab = (Tab) this.getControl("tabap");
		if (tab != null) {
			tab.addItemClickListener(this);
			tab.addTabSelectListener(this);
		}
		Tab tabap4 = (Tab) this.getControl("tabap4");
		if (tabap4 != null) {
			tabap4.addItemClickListener(this);
			tabap4.addTabSelectListener(this);
		}
	}

	/**
	 * Reapplies row locks from the stored values before binding. These match the locks that
	 * propertyChanged and afterF7Select set during editing, so a reopened configuration enforces
	 * the same rules.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 打开单据的时候，如果该行被设置为必录项或者引用了基础资料字段，则不允许设置隐藏列
		DynamicObjectCollection dynamicObjectCollection = this.getModel()
				.getDataEntity(Boolean.TRUE.booleanValue())
				.getDynamicObjectCollection("qfiledentryentity");
		// Example: a row with requireditem true and no refbasefieldid only loses hidecol. A row
		// with refbasefieldid set loses both hidecol and requireditem, whatever its required flag.
		for (int i = 0; i < dynamicObjectCollection.size(); i++) {
			DynamicObject object = dynamicObjectCollection.get(i);
			// 已经被设置为必录项或者引用了基础资料字段
			if (object.getBoolean("requireditem")
					|| StringUtils.isNotEmpty(object.getString("refbasefieldid"))) {
				this.getView().setEnable(Boolean.FALSE, i, "hidecol");
				if (StringUtils.isNotEmpty(object.getString("refbasefieldid"))) {
					this.getView().setEnable(Boolean.FALSE, i, "requireditem");
				}
			}
		}
		// 同理，如果业务类型为任务，则不允许修改业务实体
		DynamicObjectCollection entityselect = this.getModel()
				.getEntryEntity("entityselect");
		for (int i = 0; i < entityselect.size(); i++) {
			DynamicObject object = entityselect.get(i);
			// 如果已经设置任务业务类型
			if ("B".equals(object.getString("gantttype"))) {
				// Task-type rows keep entity locked because propertyChanged and afterF7Select fill
				// it from taskentity.
				this.getView().setEnable(Boolean.valueOf(false), i, "entity");
			}
		}
		// 打开单据，标签类型为“标签值”时扩展类禁止设置，为“扩展类”时标签禁止设置
		DynamicObjectCollection crossset = this.getModel()
				.getEntryEntity("crossset");
		for (DynamicObject object : crossset) {

			// Row index i counts inside each crossset row's own crosscontententry collection. Kind
			// 1 locks customimpl, kind 2 locks labeldesc and labelconnector, and any other kind
			// locks nothing.
			DynamicObjectCollection crosscontententry = object
					.getDynamicObjectCollection("crosscontententry");
			int size = crosscontententry.size();
			for (int i = 0; i < size; i++) {
				DynamicObject dynamicObject = crosscontententry.get(i);
				if (StringUtils.equals(dynamicObject.getString("labelkind"), "1")) {
					// 标签值
					this.getView().setEnable(Boolean.valueOf(false), i, "customimpl");
				} else if (StringUtils.equals(dynamicObject.getString("labelkind"), "2")) {
					// 扩展类
					this.getView().setEnable(Boolean.valueOf(false), i, "labeldesc", "labelconnector");
				}
			}

		}

		// Clears the dirty flag so that opening the form alone does not count as an unsaved
		// change.
		this.getModel().setDataChanged(false);
	}

	/**
	 * The synchrosource toolbar item opens the sync form modally in edit status. Its result comes
	 * back through closedCallBack under the same action id, which shows it as a success message.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// 从模板同步
		if (evt.getItemKey().equals("synchrosource")) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("msplan_syncdatasource");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setStatus(OperationStatus.EDIT);
			// 返回参数设置
			CloseCallBack closeCallBack = new CloseCallBack(this, evt.getItemKey());
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		}

	}

	/**
	 * 属性改变监听事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// Every branch reads only the first ChangeData, so the handlers treat each event as a
		// single-row change. The property name selects the branch, and any key not listed is
		// ignored.
		String key = e.getProperty().getName();
		ChangeData[] changeDatas = e.getChangeSet();
		if ("gantttype".equals(key)) { // 业务类型发生改变

			String gantttype = (String) changeDatas[0].getNewValue();
			if ("B".equals(gantttype)) { // 业务类型为任务
				// 是否设置任务实体
				boolean isSet = true;
				DynamicObjectCollection entryentity = this.getModel()
						.getDataEntity(Boolean.TRUE.booleanValue())
						.getDynamicObjectCollection("entityselect");
				// Example: row 0 is already B and row 1 is changed to B. The loop finds row 0,
				// shows the tip and sets isSet false, so row 1 keeps B with entity locked but not
				// filled from taskentity.
				for (int i = 0; i < entryentity.size(); i++) { // 检查是否存在其他行设置了业务类型为任务的
					// 忽略自己修改的行
					if (i == changeDatas[0].getRowIndex()) {
						continue;
					}
					DynamicObject rowObject = entryentity.get(i);
					// 如果存在业务类型为任务，提示
					if ("B".equals(rowObject.getString("gantttype"))) {
						isSet = false;
						this.getView().showTipNotification(
								ResManager.loadKDString("只允许设置一个任务业务类型。",
										"DataSoureEdit_11", MSPLAN_FORMPLUGIN));

						break;
					}
				}
				// 锁住单据标识，使其不可进行设置
				this.getView().setEnable(Boolean.valueOf(false), changeDatas[0].getRowIndex(), "entity");
				// 如果没有已经设置的任务实体行，直接将任务实体挪下来
				if (isSet) {
					// Copies the header task entity into this row; afterF7Select keeps it in step
					// when taskentity changes later.
					this.getModel().setValue("entity", this.getModel().getValue("taskentity"),
							changeDatas[0].getRowIndex());
				}
			} else {// 业务类型为资源
				// 解除锁定
				this.getView().setEnable(Boolean.valueOf(true), changeDatas[0].getRowIndex(), "entity");
				// 清空业务实体
				this.getModel().setValue("entity", null, changeDatas[0].getRowIndex());
			}

		} else if ("hidecol".equals(key)) { // 隐藏列发生改变
			// Only rows of type BasedataField propagate. Every row whose refbasefieldid equals
			// this row's filedid gets the same hidecol value. This is the only way those rows
			// change, since beforeBindData and afterF7Select lock their hidecol column.
			DynamicObject rowObject = changeDatas[0].getDataEntity();
			String type = rowObject.getString("type");
			// 基础资料字段
			if (StringUtils.equals(type, "BasedataField")) {
				String filedid = rowObject.getString("filedid");
				// 将所有引用该字段的行的这个字段也设置为相同的值
				DynamicObjectCollection dynamicObjectCollection = this.getModel()
						.getDataEntity(Boolean.TRUE.booleanValue())
						.getDynamicObjectCollection("qfiledentryentity");
				for (int i = 0; i < dynamicObjectCollection.size(); i++) {
					DynamicObject object = dynamicObjectCollection.get(i);
					if (StringUtils.equals(object.getString("refbasefieldid"), filedid)) {

						this.getModel().setValue("hidecol", changeDatas[0].getNewValue(), i);
					}
				}
			}
		} else if ("requireditem".equals(key)) {
			// 如果这一列被设置为必录，隐藏列时不可以被隐藏，所以将隐藏列设置为不可操作且不可点击
			boolean requireditem = (Boolean) changeDatas[0].getNewValue();
			// A required column may not be hidden, so hidecol is locked and forced to false.
			// Unchecking required only unlocks hidecol and leaves its value as it is.
			if (requireditem) {
				this.getView().setEnable(Boolean.valueOf(false), changeDatas[0].getRowIndex(), "hidecol");
				// 设置为false
				this.getModel().setValue("hidecol", Boolean.valueOf(false),
						changeDatas[0].getRowIndex());
			} else {
				// 解除锁定
				this.getView().setEnable(Boolean.valueOf(true), changeDatas[0].getRowIndex(), "hidecol");
			}
		} else if (fieldToName.containsKey(key)) { // 点选字段，主要都是要点进字段参照，如果用户取消了选择，需要将字段本身也置空

			// Example: clearing groupfielddesc on row 2 sets groupfield on row 2 to null. A
			// non-empty new value changes nothing here, because the picker callback writes both
			// fields itself.
			ChangeData changeData = changeDatas[0];
			String timefielddesc = (String) changeData.getNewValue();
			if (timefielddesc == null || "".equals(timefielddesc)) {
				this.getModel().setValue(fieldToName.get(key), null, changeData.getRowIndex());
			}

		} else if ("defaultview".equals(key)) { // 是否默认视图

			// Only switching the flag on is checked. If any other row already has defaultview,
			// this row is switched back off, a tip is shown and the handler returns.
			ChangeData changeData = changeDatas[0];
			boolean defaultview = (Boolean) changeData.getNewValue();
			if (defaultview) {
				DynamicObjectCollection entryentity = this.getModel()
						.getDataEntity(Boolean.TRUE.booleanValue())
						.getDynamicObjectCollection("entityselect");
				for (int i = 0; i < entryentity.size(); i++) {
					// 忽略自己
					if (i == changeData.getRowIndex()) {
						continue;
					}
					DynamicObject object = entryentity.get(i);
					// 如果已存在其他的默认视图，取消本行的设置
					if (object.getBoolean("defaultview")) {
						this.getModel().setValue("defaultview", false, changeData.getRowIndex());
						this.getView()
								.showTipNotification(ResManager.loadKDString("只允许设置一个初始显示。",
										"DataSoureEdit_8", MSPLAN_FORMPLUGIN));
						return;
					}

				}
			}

		} else if ("highcolorvalue".equals(key) || "entryhighcolorvalue".equals(key)) {

			// An emptied highlight color resets the bc metadata of buttonap to #ffffff. Otherwise
			// tabSelected and the highcolorvalue callback set it to the chosen value.
			ChangeData changeData = changeDatas[0];
			String highcolorvalue = (String) changeData.getNewValue();
			if (StringUtils.isEmpty(highcolorvalue)) {
				HashMap<String, Object> fieldMap = new HashMap<>();
				fieldMap.put("bc", "#ffffff");
				this.getView().updateControlMetadata("buttonap", fieldMap);
			}

		} else if ("colorvalue".equals(key)) {
			// Only an emptied color triggers a grid refresh here; a chosen color refreshes the
			// grid in closedCallBack instead.
			ChangeData changeData = changeDatas[0];
			String colorvalue = (String) changeData.getNewValue();
			if (StringUtils.isEmpty(colorvalue)) {
				// 更新颜色设置列表
				ColorDataSelectHelper.updateColorFieldGrid("colorentryentity", "color", "colorvalue", this.getView());
			}
		} else if ("labeltype".equals(key)) {
			// The three label type columns each drive their own format column with the same rule.
			// Percentage fixes the format to % and locks it, date clears and unlocks it, and any
			// other type leaves the format untouched.
			String labeltype = (String) changeDatas[0].getNewValue();

			if (StringUtils.equals(GanttLabelTypeEnum.PERCENTAGE.getValue(), labeltype)) {
				this.getModel().setValue("labelformat", "%", changeDatas[0].getRowIndex());
				this.getView().setEnable(Boolean.FALSE, changeDatas[0].getRowIndex(), "labelformat");
			} else if (StringUtils.equals(GanttLabelTypeEnum.DATE.getValue(), labeltype)) {
				this.getModel().setValue("labelformat", null, changeDatas[0].getRowIndex());
				this.getView().setEnable(Boolean.TRUE, changeDatas[0].getRowIndex(), "labelformat");
			}

		} else if ("labeltypeone".equals(key)) {

			String labeltype = (String) changeDatas[0].getNewValue();

			if (StringUtils.equals(GanttLabelTypeEnum.PERCENTAGE.getValue(), labeltype)) {
				this.getModel().setValue("labelformatone", "%", changeDatas[0].getRowIndex());
				this.getView().setEnable(Boolean.FALSE, changeDatas[0].getRowIndex(), "labelformatone");
			} else if (StringUtils.equals(GanttLabelTypeEnum.DATE.getValue(), labeltype)) {
				this.getModel().setValue("labelformatone", null, changeDatas[0].getRowIndex());
				this.getView().setEnable(Boolean.TRUE, changeDatas[0].getRowIndex(), "labelformatone");
			}

		} else if ("labeltypetwo".equals(key)) {

			String labeltype = (String) changeDatas[0].getNewValue();

			if (StringUtils.equals(GanttLabelTypeEnum.PERCENTAGE.getValue(), labeltype)) {
				this.getModel().setValue("labelformattwo", "%", changeDatas[0].getRowIndex());
				this.getView().setEnable(Boolean.FALSE, changeDatas[0].getRowIndex(), "labelformattwo");
			} else if (StringUtils.equals(GanttLabelTypeEnum.DATE.getValue(), labeltype)) {
				this.getModel().setValue("labelformattwo", null, changeDatas[0].getRowIndex());
				this.getView().setEnable(Boolean.TRUE, changeDatas[0].getRowIndex(), "labelformattwo");
			}

		} else if ("mviewalias".equals(key)) {

			// The alias is multilingual, so the new value is a locale collection. The first
			// element's value under the same key is used, and an empty collection gives an empty
			// alias that skips all checks below.
			LocaleDynamicObjectCollection locales = (LocaleDynamicObjectCollection) changeDatas[0].getNewValue();
			String mviewalias = "";
			if (!locales.isEmpty()) {
				DynamicObject object = locales.get(0);
				mviewalias = object.getString(key);
			}

			if (StringUtils.isNotEmpty(mviewalias)) {
				// 检查是否已经存在相同的别名
				DynamicObjectCollection entityselect = this.getModel().getEntryEntity("entityselect");
				// Example: row 0 has alias Plan and row 1 is set to Plan. The loop hits row 0,
				// shows an error, restores the old value and returns before any view id is made.
				for (int i = 0; i < entityselect.size(); i++) {
					if (i == changeDatas[0].getRowIndex()) {
						continue;
					}
					DynamicObject object = entityselect.get(i);
					if (StringUtils.equals(object.getString("mviewalias"), mviewalias)) {
						this.getView().showErrorNotification(ResManager.loadKDString("视图方案别名不能重复。",
								"DataSoureEdit_13", MSPLAN_FORMPLUGIN));
						this.getModel().setValue("mviewalias", changeDatas[0].getOldValue());
						return;
					}
				}
				// 视图id为空时生成一个
				Long viewid = (Long) this.getModel().getValue("viewid");
				// A view id is created once and then kept. setMultEntryFiledName matches cviewid
				// and tviewid against it to show this alias in the cross rows.
				if (viewid == null || viewid.longValue() == 0L) {
					this.getModel().setValue("viewid", ID.genLongId());
				}
			}

		} else if ("labelkind".equals(key)) {

			// The kind is read from the focused row, not from the change set. Kind 1 clears and
			// locks customimpl and unlocks the label columns. Kind 2 clears labeldesc, labelflag,
			// lbltype, lblformat and labelconnector, locks labeldesc and labelconnector, and
			// unlocks customimpl.
			String labelkind = (String) this.getModel().getValue("labelkind");
			if (StringUtils.equals(labelkind, "1")) {
				// 标签值：扩展类清空并不可点，反之同理
				this.getModel().setValue("customimpl", null);
				this.getView().setEnable(Boolean.valueOf(false), changeDatas[0].getRowIndex(), "customimpl");
				this.getView().setEnable(Boolean.valueOf(true), changeDatas[0].getRowIndex(), "labeldesc",
						"labelconnector");
			} else if (StringUtils.equals(labelkind, "2")) {
				// 扩展类
				this.getModel().setValue("labeldesc", null);
				this.getModel().setValue("labelflag", null);
				this.getModel().setValue("lbltype", null);
				this.getModel().setValue("lblformat", null);
				this.getModel().setValue("labelconnector", null);
				this.getView().setEnable(Boolean.valueOf(true), changeDatas[0].getRowIndex(), "customimpl");
				this.getView().setEnable(Boolean.valueOf(false), changeDatas[0].getRowIndex(), "labeldesc",
						"labelconnector");
			}

		}
	}

	/**
	 * F7过滤监听事件
	 */
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// 获取事件控件id
		String sourceID = evt.getProperty().getName();
		// 获取过滤对象
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		// Every F7 opened through this listener gets the RemoveTreePlugin list plugin and the
		// msplan app id, even when no filter branch below matches.
		showParameter.addCustPlugin("kd.mpscmm.msplan.formplugin.gantt.RemoveTreePlugin");
		showParameter.setAppId("msplan");
		// Candidates are the numbers of the entity, group, up-group and up-up-group entity of
		// every entityselect row, plus the header task entity. The task entity is added once per
		// row, and the duplicates do not change an in filter.
		if (sourceID.equals("childentityflag") || sourceID.equals("entryentityname")) { // 上溯实体、单据头、实体集实体
			List<String> numberList = new ArrayList<>();
			// 在任务实体、汇总实体选项里有的都可以设置
			DynamicObjectCollection entryentity = this.getModel()
					.getDataEntity(Boolean.TRUE.booleanValue())
					.getDynamicObjectCollection("entityselect");
			for (DynamicObject dynamicObject : entryentity) {
				// 任务业务实体、汇总实体
				if (dynamicObject.getDynamicObject("entity") != null) {
					numberList.add(dynamicObject.getDynamicObject("entity").getString("number"));
				}
				// 任务主实体、任务组实体、任务父级实体、任务祖父实体
				DynamicObject taskentity = (DynamicObject) this.getModel().getValue("taskentity");
				DynamicObject groupentity = dynamicObject.getDynamicObject("groupentity");
				DynamicObject upgroupentity = dynamicObject.getDynamicObject("upgroupentity");

				DynamicObject upupgroupentity = dynamicObject.getDynamicObject("upupgroupentity");
				if (taskentity != null) {
					numberList.add(taskentity.getString("number"));
				}
				if (groupentity != null) {
					numberList.add(groupentity.getString("number"));
				}

				if (upgroupentity != null) {
					numberList.add(upgroupentity.getString("number"));
				}
				if (upupgroupentity != null) {
					numberList.add(upupgroupentity.getString("number"));
				}

			}

			QFilter qfilter = new QFilter("number", "in", numberList);
			showParameter.getListFilterParameter().setFilter(qfilter);
		} else if (sourceID.equals("centity") || sourceID.equals("rentity")
				|| sourceID.equals("ruplevelentity")) {
			// 实体集合的实体选项

			// 获取点击行
			String entryName = "";
			// centity rows live in entitycondition, while rentity and ruplevelentity rows live in
			// entityrelation. The current row of that entry is the row being edited.
			switch (sourceID) {
			case "centity":
				entryName = "entitycondition";
				break;
			case "rentity":
			case "ruplevelentity":
				entryName = "entityrelation";
				break;
			}

			int row = this.getModel().getEntryCurrentRowIndex(entryName);
			DynamicObjectCollection entrys = this.getModel().getEntryEntity(entryName);
			// 已存在值列表
			List<String> existNumberList = new ArrayList<>();
			// 如果是汇总实体上溯的话，不能重复
			if (sourceID.equals("centity")) {
				// For centity only, the id of each other row's centity is collected. For rentity
				// and ruplevelentity the list stays empty, so removeIf below drops nothing for
				// them.
				for (int i = 0; i < entrys.size(); i++) {
					if (i == row) {
						continue;
					}
					DynamicObject entry = entrys.get(i);
					DynamicObject centity = entry.getDynamicObject(sourceID);
					if (centity != null) {
						existNumberList.add(centity.getString("id"));
					}
				}
			}

			// 点击的一行
			DynamicObject selectObject = entrys.get(row);
			// 父行
			DynamicObject parent = (DynamicObject) selectObject.getParent();

			// The current row's parent is the entityselect row that owns the nested entry. Its
			// entity and group entities, plus the header task entity, form the candidate list, and
			// each Optional adds a number only when the value is set.
			List<String> numberList = new ArrayList<>();
			// 汇总实体、任务主实体、任务组实体、任务父级实体、任务祖父实体
			DynamicObject entity = parent.getDynamicObject("entity");
			DynamicObject taskentity = (DynamicObject) this.getModel().getValue("taskentity");
			DynamicObject groupentity = parent.getDynamicObject("groupentity");
			DynamicObject upgroupentity = parent.getDynamicObject("upgroupentity");
			DynamicObject upupgroupentity = parent.getDynamicObject("upupgroupentity");

			Optional<DynamicObject> optional = Optional.ofNullable(entity);
			optional.ifPresent(value -> numberList.add(entity.getString("number")));

			Optional<DynamicObject> taskoptional = Optional.ofNullable(taskentity);
			taskoptional.ifPresent(value -> numberList.add(taskentity.getString("number")));

			Optional<DynamicObject> groupOptional = Optional.ofNullable(groupentity);
			groupOptional.ifPresent(value -> numberList.add(groupentity.getString("number")));

			Optional<DynamicObject> upgroupOptional = Optional.ofNullable(upgroupentity);
			upgroupOptional.ifPresent(value -> numberList.add(upgroupentity.getString("number")));

			Optional<DynamicObject> upupgroupOptional = Optional.ofNullable(upupgroupentity);
			upupgroupOptional.ifPresent(value -> numberList.add(upupgroupentity.getString("number")));
			// 移除已经设置过的
			numberList.removeIf(s -> existNumberList.contains(s));
			// Example: parent entity E1, taskentity T1 and no group entities give the filter
			// number in (E1, T1), minus any removed values.
			QFilter qfilter = new QFilter("number", "in", numberList);
			showParameter.getListFilterParameter().setFilter(qfilter);

		} else if (sourceID.equals("crossentity")) { // 交叉实体

			// 与任务实体相同的可以设置
			DynamicObject taskentity = (DynamicObject) this.getModel().getValue("taskentity");
			// Without a task entity no filter is set, and the list opens with only the common
			// settings above.
			if (taskentity != null) {
				QFilter qfilter = new QFilter("number", "=", taskentity.getString("number"));
				showParameter.getListFilterParameter().setFilter(qfilter);
			}
		}
	}

	/**
	 * F7选中后事件
	 */
	public void afterF7Select(AfterF7SelectEvent event) {

		// Only entitylayout and taskentity are registered for this event in addF7SelectListener,
		// so no other key reaches these branches.
		BasedataEdit source = (BasedataEdit) event.getSource();
		// 快选定义选择发生改变时，改变快选定义列表
		if (StringUtils.equals(source.getKey(), "entitylayout")) {
			DynamicObject entitylayout = (DynamicObject) this.getModel().getValue("entitylayout");
			DynamicObjectCollection dynamicObjectCollection = this.getModel()
					.getDataEntity(Boolean.TRUE.booleanValue())
					.getDynamicObjectCollection("qfiledentryentity");
			// 先清空，然后只要发生改变，就替换原来的内容
			dynamicObjectCollection.clear();
			// The rows are rebuilt from scratch on every selection, so row i in the grid is the
			// i-th quick define and the locks below target that same row. Clearing entitylayout
			// leaves the entry empty.
			if (entitylayout != null) {
				// 获取这个快速定义的字段列表
				List<QuickDefine> fileds = getQuickDefines(entitylayout.getString("number"));

				for (int i = 0; i < fileds.size(); i++) {
					QuickDefine quickDefine = fileds.get(i);
					DynamicObject newObject = dynamicObjectCollection.addNew();
					newObject.set("fieldflag", quickDefine.getFiledFlag());
					newObject.set("fieldname", quickDefine.getFiledName());
					newObject.set("filedid", quickDefine.getId());
					newObject.set("refbasefieldid", quickDefine.getRefid());

					// Same lock rules as beforeBindData. Required fields become visible and
					// required with hidecol locked, and fields that reference a base data field
					// have both hidecol and requireditem locked.
					if (quickDefine.isRequireditem()) {
						// 不能隐藏，自动勾选必录项
						newObject.set("hidecol", Boolean.FALSE);
						newObject.set("requireditem", Boolean.TRUE);
						this.getView().setEnable(Boolean.FALSE, i, "hidecol");
					}
					// 引用了基础资料字段，不能隐藏也不能勾选必录项
					if (StringUtils.isNotEmpty(quickDefine.getRefid())) {
						// 不可勾选
						this.getView().setEnable(Boolean.FALSE, i, "hidecol");
						this.getView().setEnable(Boolean.FALSE, i, "requireditem");
					}

				}
			}

			// The rows were added to the data entity directly rather than through setValue, so the
			// model cache and the grid are refreshed explicitly.
			this.getModel().updateCache();
			this.getView().updateView("qfiledentryentity");
		} else if (StringUtils.equals(source.getKey(), "taskentity")) {
			// 清空或者发生改变时，如果业务类型是任务的业务实体，自动跟着改变
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entityselect");

			// Every task-type row takes the new task entity, including null when taskentity was
			// cleared.
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				if ("B".equals(entry.getString("gantttype"))) {
					// 是任务类型，跟着改变
					this.getModel().setValue("entity", this.getModel().getValue("taskentity"), i);
				}
			}

		}
	}

	/**
	 * 新增交叉设置行时带出任务实体，新增交叉内容行时按标签类型锁定扩展类
	 */

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {

		// Only the first added row is handled. A new crossset row gets its crossentity from the
		// task entity's id, which also satisfies the crossentity F7 filter. A new
		// crosscontententry row with kind 1 has customimpl locked, as in beforeBindData.
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		int rowIndex = rowDataEntities[0].getRowIndex();

		if (StringUtils.equals("crossset", e.getEntryProp().getName())) {
			// 任务实体

			if (this.getModel().getValue("taskentity") != null) {
				DynamicObject object = (DynamicObject) this.getModel().getValue("taskentity");
				String eid = object.getString("id");
				this.getModel().setItemValueByID("crossentity", eid, rowIndex);
			}
		} else if (StringUtils.equals("crosscontententry", e.getEntryProp().getName())) {

			String labelkind = (String) this.getModel().getValue("labelkind", rowIndex);
			// 标签值
			if (StringUtils.equals(labelkind, "1")) {
				this.getView().setEnable(Boolean.valueOf(false), rowIndex, "customimpl");
			}
		}
	}

	/**
	 * 数据绑定结束时，需要将各个实体的字段名称都改成中文，并且去掉标识的数字
	 */
	@Override
	public void afterBindData(EventObject e) {

		// The helpers run in sequence, and each one rewrites description columns in place and
		// refreshes its own grid. The dirty flag is cleared last so that the rewritten
		// descriptions do not mark the form as changed.
		this.setViewSchemeEntryName();

		// 处理颜色设置条件
		this.setCrossColorSetEntryName();

		/**
		 * 处理高亮分组
		 */
		this.setHighlightEntryName();

		/**
		 * 处理过滤条件
		 */
		this.setFilterEntryName();
		/**
		 * 处理自定义字段
		 */

		this.setFiledEntryName();

		// 交叉字段设置

		this.setCrossSetEntryName();
		// 设置快速定义列表
		this.setQucikEntryFieldName("qfiledentryentity");

		this.getModel().setDataChanged(false);
	}

	/**
	 * 点击事件监听
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The close callback's action id is the clicked key, which closedCallBack switches on; the
		// filtertext branch builds its own callback with the same id.
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		// 返回参数设置
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		// entryfieldflag picks a field of the entryentityname entity for filedentryentity;
		// closedCallBack then also fills entryfieldalign.
		if (StringUtils.equals("entryfieldflag", key)) { // 单据头

			// 弹出一个字段选择窗口

			OpenBillFieldUtil.openBillFieldList("filedentryentity", "entryentityname", "", this.getView(), closeCallBack,
					Boolean.FALSE);

		} else if (StringUtils.equals("startdatefileddesc", key) ||

				StringUtils.equals("enddatefileddesc", key)) {

			// Both date fields share one picker over the task entity for the crossset row;
			// closedCallBack tells them apart by action id.
			OpenBillFieldUtil.openBillFieldList("crossset", "taskentity", "", this.getView(), closeCallBack,
					Boolean.TRUE);

		} else if (StringUtils.equals("labeldesc", key) ||
				StringUtils.equals("entrycrossflagcontentdesc", key) ||

				StringUtils.equals("entrycrossflagdetaildesc", key) ||
				StringUtils.equals("entrycrossfcdescone", key)) {

			// The four label pickers work on the focused cross content row. The current keys,
			// label types and formats are read through fieldToName, lableType and lableFormat and
			// passed to the picker together.
			int row = this.getModel().getEntryCurrentRowIndex("crosscontententry");
			DynamicObject object = this.getModel().getEntryRowEntity("crosscontententry", row);

			String selectValue = object.getString(fieldToName.get(key));
			String labelType = object.getString(lableType.get(key));
			String labelFormat = object.getString(lableFormat.get(key));

			OpenBillFieldUtil.openBillFieldListEntry("crosscontententry", "taskentity", this.getView(), closeCallBack,
					selectValue, labelType, labelFormat);

		} else if (StringUtils.equals("groupfielddesc", key)) { // 分组字段
			// The three group levels each pick from the entity one level below: entity for
			// groupfield, groupentity for upgroupfield and upgroupentity for upupgroupfield.
			OpenBillFieldUtil.openBillFieldList("entityselect", "entity", "", this.getView(), closeCallBack,
					Boolean.FALSE);
		} else if (StringUtils.equals("upgroupfielddesc", key)) { // 上层分组字段
			OpenBillFieldUtil.openBillFieldList("entityselect", "groupentity", "", this.getView(), closeCallBack,
					Boolean.FALSE);

		} else if (StringUtils.equals("upupgroupfielddesc", key)) { // 上上层分组字段

			OpenBillFieldUtil.openBillFieldList("entityselect", "upgroupentity", "", this.getView(), closeCallBack,
					Boolean.FALSE);

		}

		else if (StringUtils.equals("tofilterflagdesc", key)) { // 上溯单据过滤字段

			OpenBillFieldUtil.openBillFieldList("subentryentity", "childentityflag", "", this.getView(), closeCallBack,
					Boolean.FALSE);
		} else if (StringUtils.equals("ttimefielddesc", key)) { // 任务实体时间字段

			// The time field picks from the header task entity through the two-argument picker
			// variant, which the header highlight group uses as well.
			OpenBillFieldUtil.openBillFieldListTwo("taskentity", "", this.getView(), closeCallBack, Boolean.FALSE);
		}

		else if (StringUtils.equals("filtertext", key)) {

			// The filter needs the entity of the focused entityselect row. Without it, a business
			// exception stops the click with a message. With it, the dialog opens only when
			// joinfilter is checked, seeded with the stored filter_tag JSON and the entity number.
			int index = this.getModel().getEntryCurrentRowIndex("entityselect");
			DynamicObjectCollection entrys = this.getModel()
					.getDataEntity(Boolean.TRUE.booleanValue())
					.getDynamicObjectCollection("entityselect");
			DynamicObject entity = entrys.get(index).getDynamicObject("entity");

			if (entity == null) {
				throw new KDBizException(ResManager.loadKDString("任务实体为空,请先给实体赋值。",
						"DataSoureEdit_0", MSPLAN_FORMPLUGIN));

			} else {
				if (entrys.get(index).getBoolean("joinfilter")) {

					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId("msplan_filter_condition");
					showParameter.setCaption(ResManager.loadKDString("过滤",
							"DataSoureEdit_1", MSPLAN_FORMPLUGIN));
					showParameter.setCustomParam("billfilterstr",
							entrys.get(index).getString("filter_tag"));
					showParameter.setCustomParam("entityobj", entity.getString("number"));
					showParameter.setCloseCallBack(new CloseCallBack(this, "filtertext"));
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					this.getView().showForm(showParameter);
				}
			}

		} else if (StringUtils.equals("entitycondaligndesc", key)) { // 实体条件，实体集实体
			OpenBillFieldUtil.openBillFieldList("entityfilter", "taskentity", "", this.getView(), closeCallBack,
					Boolean.FALSE);
		} else if (StringUtils.equals("entitycondset", key)) { // 实体集过滤条件
			// 弹出一个过滤对话框 实体集过滤

			DynamicObjectCollection entrys = this.getModel()
					.getDataEntity(Boolean.TRUE.booleanValue())
					.getDynamicObjectCollection("entityfilter");
			// The row's entitycond is the filter entity; openConditionWindow opens nothing when it
			// is empty.
			int index = this.getModel().getEntryCurrentRowIndex("entityfilter");
			DynamicObject entity = entrys.get(index).getDynamicObject("entitycond");
			openConditionWindow(entrys.get(index).getString("entitycondfilter_tag"),
					"entitycondset", entity);

		} else if (StringUtils.equals("colorconditon", key)) {
			// 颜色过滤

			DynamicObject entity = (DynamicObject) this.getModel().getValue("taskentity");
			// Color conditions filter on the task entity read from the header, not on any row
			// entity.
			DynamicObjectCollection entrys = this.getModel()
					.getDataEntity(Boolean.TRUE.booleanValue())
					.getDynamicObjectCollection("colorentryentity");
			int index = this.getModel().getEntryCurrentRowIndex("colorentryentity");

			openConditionWindow(entrys.get(index).getString("colorcondfilter_tag"),
					"colorconditon", entity);
		} else if (StringUtils.equals("colorvalue", key)) {
			// 颜色设置
			ColorDataSelectHelper.openColorForm("colorvalue", "colorentryentity", this.getView(), this);
		} else if (StringUtils.equals("entryhighlightgroup", key)) { // 单据头高亮
			OpenBillFieldUtil.openBillFieldListTwo("taskentity", "", this.getView(), closeCallBack, Boolean.FALSE);
		}

		else if (StringUtils.equals("cfiltertext", key)) { // 汇总实体过滤条件
			// centity is read without a row index, so the focused entitycondition row supplies it.
			DynamicObject entity = (DynamicObject) this.getModel().getValue("centity");

			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entitycondition");
			int index = this.getModel().getEntryCurrentRowIndex("entitycondition");
			openConditionWindow(entrys.get(index).getString("cfilter_tag"), key, entity);
		} else if (StringUtils.equals("fieldsort", key)) { // 版本排序字段

			// The stored fieldsortflag goes to the picker as text, together with the centity of
			// the entitycondition row.
			OpenBillFieldUtil.openBillFieldListEntry("entitycondition", "centity", this.getView(), closeCallBack,
					Boolean.FALSE.booleanValue(), this.getModel().getValue("fieldsortflag").toString());
		} else if (StringUtils.equals("highcolorvalue", key)) {
			// 高亮分组
			ColorDataSelectHelper.openColorForm("highcolorvalue", "colorentryentity", this.getView(), this);

		} else if (StringUtils.equals("entryhighcolorvalue", key)) {
			// 单据头高亮
			ColorDataSelectHelper.openColorForm("entryhighcolorvalue", "highlightgroupentry", this.getView(), this);

		} else if (StringUtils.equals("taskentityflagdesc", key)) {
			// 任务实体

			OpenBillFieldUtil.openBillFieldList("entityselect", "taskentity", "false", this.getView(), closeCallBack,
					Boolean.FALSE);

		} else if (StringUtils.equals("versionfiled", key)) {

			OpenBillFieldUtil.openBillFieldList("entitycondition", "centity", "", this.getView(), closeCallBack,
					Boolean.FALSE);

		} // 关联实体面板关联实体对应的字段
		else if (StringUtils.equals("rentityflagdesc", key)) {

			OpenBillFieldUtil.openBillFieldList("entityrelation", "rentity", "false", this.getView(), closeCallBack,
					Boolean.FALSE);
		} else if (StringUtils.equals("iconurl", key)) {
			// 打开矢量图片列表

			Map<String, Object> para = new HashMap<>();
			para.put("formId", "ide_vectorlist");

			// The vector icon list is opened modally; closedCallBack stores the value entry of its
			// returned map into iconurl of crossiconset.
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);

		} // 打开视图选择
		else if (StringUtils.equals("cviewalias", key) || StringUtils.equals("tviewalias", key)) {
			// 打开实体视图参数设置

			Map<String, Object> para = new HashMap<>();
			para.put("formId", "msplan_gantt_viewselect");

			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// cviewalias belongs to crosscontententry and tviewalias to crossmoveentry. The first
			// selected grid row, the entry name and the clicked key go to the view selector, and
			// setViewData writes the chosen view back.
			String entryName = StringUtils.equals("cviewalias", key) ? "crosscontententry" : "crossmoveentry";
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryName);
			int[] rowIndexs = entryGrid.getSelectRows();
			showParameter.setCustomParam("entryName", entryName);
			showParameter.setCustomParam("rowIndex", rowIndexs[0]);
			showParameter.setCustomParam("alias", key); // 标识
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);

		} // 显示图标选择条件
		else if (StringUtils.equals("iconcondition", key)) {
			// 获取任务实体entity
			DynamicObject entity = (DynamicObject) this.getModel().getValue("taskentity");
			// 获取条件信息
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("crossiconset");
			// 获取当前行数
			int index = this.getModel().getEntryCurrentRowIndex("crossiconset");
			// Icon conditions filter on the task entity, and the stored JSON of the current
			// crossiconset row seeds the dialog.
			openConditionWindow(entrys.get(index).getString("iconconditionvalue_tag"), key, entity);
		}

	}

	/**
	 * 操作执行后，刷新时同步颜色值
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {

		// Only the refresh operation re-syncs the color grid; other operations pass through
		// unchanged.
		String key = args.getOperateKey();
		if (key.equals("refresh")) {

			// 同步最新的颜色值
			ColorDataSelectHelper.updateColorFieldGrid("colorentryentity", "color", "colorvalue", this.getView());
		}
	}

	/**
	 * Shared by the entitycondset, colorconditon, cfiltertext and iconcondition clicks, and
	 * returns without a dialog when there is no entity. The dialog gets the stored filter JSON and
	 * the entity number. closedCallBack expects a map with filterString and number back under
	 * actionId.
	 */
	private void openConditionWindow(String billfilterstr, String actionId, DynamicObject entity) {

		if (entity == null) {
			return;
		}
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("msplan_filter_condition");
		showParameter.setCaption(ResManager.loadKDString("过滤",
				"DataSoureEdit_1", MSPLAN_FORMPLUGIN));

		showParameter.setCustomParam("billfilterstr", billfilterstr);
		showParameter.setCustomParam("entityobj", entity.getString("number"));
		showParameter.setCloseCallBack(new CloseCallBack(this, actionId));

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 工具栏按钮事件
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// 任务实体为空的情况下，不允许新建交叉字段和图标
		if (evt.getOperationKey().equals("crossnewentry") || evt.getOperationKey().equals("addmentry")) {

			// New cross rows and icon rows depend on the task entity: afterAddRow copies it into
			// crossentity, and the crossentity F7 filters on it. Both operations are therefore
			// cancelled with a tip while the task entity is empty.
			if (this.getModel().getValue("taskentity") == null) {
				// 提示先设置任务实体
				this.getView().showTipNotification(ResManager.loadKDString("请先设置任务实体。",
						"DataSoureEdit_3", MSPLAN_FORMPLUGIN));
				evt.setCancel(true);
			}
		}

	}

	/**
	 * Refreshes parts of a tab each time it is selected; tabs not listed here do nothing.
	 */
	public void tabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		switch (tabKey) {
		case "tabpageap15":
			// 颜色设置
			ColorDataSelectHelper.updateColorFieldGrid("colorentryentity", "color", "colorvalue", this.getView());
			break;
		case "tabpageap14":
			// 单据头高亮
			// 更新颜色设置列表
			ColorDataSelectHelper.updateColorFieldGrid("highlightgroupentry", "entryhighcolor", "entryhighcolorvalue",
					this.getView());
			// 高亮分组
			HashMap<String, Object> fieldMap = new HashMap<>();
			// The highlight button's bc metadata takes the stored highcolorvalue, just as
			// closedCallBack does after a color is picked.
			fieldMap.put("bc", this.getModel().getValue("highcolorvalue"));
			this.getView().updateControlMetadata("buttonap", fieldMap);
			break;
		case "tabpageap2":
			// 实体过滤tab
			DynamicObjectCollection entryList = this.getModel()
					.getDataEntity(Boolean.TRUE.booleanValue())
					.getDynamicObjectCollection("entityselect");
			EntryGrid entryGrid = (EntryGrid) this.getControl("entityfilter");
			// 控制范围列标题：实体名称(任务/资源)
			List<String> list = new ArrayList<>();

			// Only rows that have both a type and an entity produce a header, in row order, as the
			// entity name plus a localized task or resource tag. Type B is shown as task and any
			// other type as resource.
			for (DynamicObject object : entryList) {
				String gantttype = object.getString("gantttype");
				DynamicObject entity = object.getDynamicObject("entity");
				if (StringUtils.isNotEmpty(gantttype) && entity != null) {
					String task = ResManager.loadKDString("任务",
							"DataSoureEdit_9", MSPLAN_FORMPLUGIN);
					String resource = ResManager.loadKDString("资源",
							"DataSoureEdit_10", MSPLAN_FORMPLUGIN);
					String typeName = gantttype.equals("B") ? task : resource;
					list.add(entity.getString("name") + "(" + typeName + ")");
				}
			}

			// Example: two qualifying rows set the headers of controlrangeone and controlrangetwo,
			// show them and hide the other columns. With no qualifying rows, or more than four,
			// the columns are left as they are.
			if (list.size() > 0) {
				switch (list.size()) {
				case 1:
					entryGrid.setColumnProperty("controlrangeone", "header", new LocaleString(list.get(0)));
					this.getView().setVisible(false,
							"controlrangetwo", "controlrangethree", "controlrangeFour");
					this.getView().setVisible(true, "controlrangeone");
					break;
				case 2:
					entryGrid.setColumnProperty("controlrangeone", "header", new LocaleString(list.get(0)));
					entryGrid.setColumnProperty("controlrangetwo", "header", new LocaleString(list.get(1)));
					this.getView().setVisible(false, "controlrangethree", "controlrangeFour");
					this.getView().setVisible(true, "controlrangeone", "controlrangetwo");
					break;
				case 3:
					entryGrid.setColumnProperty("controlrangeone", "header", new LocaleString(list.get(0)));
					entryGrid.setColumnProperty("controlrangetwo", "header", new LocaleString(list.get(1)));
					entryGrid.setColumnProperty("controlrangethree", "header", new LocaleString(list.get(2)));
					this.getView().setVisible(false, "controlrangeFour");
					this.getView().setVisible(true, "controlrangeone", "controlrangetwo", "controlrangethree");
					break;
				case 4:
					entryGrid.setColumnProperty("controlrangeone", "header", new LocaleString(list.get(0)));
					entryGrid.setColumnProperty("controlrangetwo", "header", new LocaleString(list.get(1)));
					entryGrid.setColumnProperty("controlrangethree", "header", new LocaleString(list.get(2)));
					entryGrid.setColumnProperty("controlrangefour", "header", new LocaleString(list.get(3)));
					this.getView().setVisible(true, "controlrangeone", "controlrangetwo", "controlrangethree",
							"controlrangeFour");
					break;
				}
			}

		}
	}

	/**
	 * 将实体的id换成字段名
	 * 
	 * @param fileds
	 *            字段列表
	 * @param entry
	 *            单据子集(entry DynamicObjectCollection)
	 * @param fieldflag
	 *            id字段名
	 * @param fieldname
	 *            name字段名
	 * @param entityName
	 *            对应的实体名称 能拿到对应的实体则可以补全名称
	 */
	private void setEntryFiledName(List<EntityField> fileds, DynamicObjectCollection entry, String fieldflag,
			String fieldname, String entityName) {
		// headstr is the localized header caption followed by a dot. A translated name that
		// contains it is not used, and it prefixes the entity-number fallback below.
		String headstr = ResManager.loadKDString("单据头",
				"BillFieldEntityHelper_0", MSPLAN_BUSINESS);
		headstr = headstr.concat(".");
		int size = entry.size();
		for (int i = 0; i < size; i++) {
			DynamicObject object = entry.get(i);
			String field = object.getString(fieldflag);
			DynamicObject entity = null;
			// When a row entity column is named, each row reads its own entity and, except for
			// entitycond rows, loads that entity's field list in place of the list passed in.
			// Callers pass null when the rows carry their own entity.
			if (StringUtils.isNotBlank(entityName)) {
				entity = object.getDynamicObject(entityName);
				// 非实体条件行且能拿到实体时，按该实体取字段列表
				if (!StringUtils.equals("entitycond", entityName) && entity != null) {
					fileds = getFileds(entity.getString("number"));
				}
			}
			String fieldValue = object.getString(fieldname);
			// Rows without a stored description, or without any field list, are left as they are.
			if (StringUtils.isBlank(fieldValue) || fileds == null) {
				continue;
			}
			// Example: key qty with stored description Quantity becomes the current caption of
			// field qty. If the name comes back empty or contains the header prefix, and the
			// stored description contains the row entity's number, the description becomes the
			// header prefix plus that number; otherwise it is kept.
			String fname = getFname(field, fieldValue, fileds);
			// 校验传递是否有正确
			if (!"".equals(fname) && !fname.contains(headstr)) {
				object.set(fieldname, fname);
			} else if (entity != null && fieldValue.contains(entity.getString("number"))) {
				fname = headstr.concat(entity.getString("number"));
				object.set(fieldname, fname);
			}
			/**
			 * 版本字段排序 条件设置特殊处理
			 */
			if (fieldname.equals("fieldsort")) {
				// Sort-field rows also rebuild cfiltertext from the cfilter_tag JSON of the same
				// row. Condition-align rows rebuild entitycondset from entitycondfilter_tag. Both
				// use the row entity.
				if (entity != null) {
					String text = translateJsonString(object.getString("cfilter_tag"),
							entity.getString("number"));
					object.set("cfiltertext", text);
				}
			}

			if (fieldname.equals("entitycondaligndesc")) {
				if (entity != null) {
					String text = translateJsonString(object.getString("entitycondfilter_tag"),
							entity.getString("number"));
					object.set("entitycondset", text);
				}
			}
		}
		// The grid is refreshed by the collection's type name, which is the entry key.
		this.getView().updateView(entry.getDynamicObjectType().getName());
	}

	/**
	 * 将实体的id换成字段名
	 *
	 * @param fileds
	 *            字段列表
	 * @param entry
	 *            快速定义子集(entry DynamicObjectCollection)
	 * @param fieldflag
	 *            id字段名
	 * @param fieldname
	 *            name字段名
	 */
	private void setQucikEntryFiledName(List<QuickDefine> fileds, DynamicObjectCollection entry, String fieldflag,
			String fieldname) {

		// Each row's key is matched against the quick define list. The first equal key gives the
		// name, and a row with no match keeps its stored name.
		int size = entry.size();
		for (int i = 0; i < size; i++) {
			DynamicObject object = entry.get(i);
			String field = object.getString(fieldflag);

			// 根据id获取得到字段name
			String fname = "";
			for (QuickDefine filed : fileds) {
				if (StringUtils.equals(filed.getFiledFlag(), field)) {
					fname = filed.getFiledName();
					break;
				}
			}
			if (!"".equals(fname)) {
				object.set(fieldname, fname);
			}

		}
		this.getView().updateView(entry.getDynamicObjectType().getName());
	}

	/**
	 * 设置分录中的字段名、条件描述与视图别名
	 *
	 * @param fileds
	 *            字段列表
	 * @param entry
	 *            分录集合
	 * @param fieldMap
	 *            标识字段与名称字段的对应，为空时处理条件描述
	 * @param viewId
	 *            视图id字段名
	 * @param viewalias
	 *            视图别名字段名
	 */
	private void setMultEntryFiledName(List<EntityField> fileds,
			DynamicObjectCollection entry,
			Map<String, String> fieldMap, String viewId, String viewalias) {
		// Without a task entity nothing is translated, not even the view aliases.
		int size = entry.size();
		DynamicObject taskentiy = (DynamicObject) this.getModel().getValue("taskentity");
		if (taskentiy == null) {
			return;
		}
		String number = taskentiy.getString("number");
		for (int i = 0; i < size; i++) {
			DynamicObject object = entry.get(i);

			// 处理条件值字段需要特殊处理
			if (fieldMap == null) {
				// With no field map only condition texts are rebuilt, and only for crossiconset
				// and colorentryentity. Other entries, such as crossmoveentry, get just the view
				// alias step below.
				if (entry.getDynamicObjectType().getName().equals("crossiconset")) {
					// 替换condition值
					String text = translateJsonString(object.getString("iconconditionvalue_tag"), number);
					object.set("iconcondition", text);
				}
				if (entry.getDynamicObjectType().getName().equals("colorentryentity")) {
					// 单独处理颜色设置

					String text = translateJsonString(object.getString("colorcondfilter_tag"), number);
					object.set("colorconditon", text);
				}
			} else {
				// Each map entry pairs a key column with its description column; a row is
				// rewritten only when both hold text.
				Iterator<Map.Entry<String, String>> iterator = fieldMap.entrySet().iterator();

				while (iterator.hasNext()) {

					Map.Entry<String, String> mentry = iterator.next();
					String field = object.getString(mentry.getKey());
					String fieldValue = object.getString(mentry.getValue());

					if (StringUtils.isBlank(field) || StringUtils.isBlank(fieldValue)) {
						continue;
					}
					String fname = getFname(field, fieldValue, fileds);
					object.set(mentry.getValue(), fname);

				}
			}
			// Aliases are looked up rather than copied from the row. The entityselect row whose
			// viewid equals this row's view id supplies its localized mviewalias, and a row with
			// no match keeps its alias.
			if (viewId != null) {
				DynamicObjectCollection entityselect = this.getModel().getEntryEntity("entityselect");
				for (DynamicObject dynamicObject : entityselect) {
					// 按viewid找到对应的视图方案
					if (dynamicObject.getLong("viewid") == object.getLong(viewId)) {
						// 将视图方案的别名一并设置

						String viewName = dynamicObject.getLocaleString("mviewalias").getLocaleValue();
						object.set(viewalias, viewName);
						break;
					}
				}

			}

		}
		this.getView().updateView(entry.getDynamicObjectType().getName());
	}

	/**
	 * 将字段标识转换为中文字段名
	 */

	private String getFname(String field, String fieldValue, List<EntityField> fileds) {

		// Keys and descriptions are comma lists that line up by position. A description piece is
		// used only when both lists have the same length, and it only matters for detecting the
		// header caption.
		String headstr = ResManager.loadKDString("单据头",
				"BillFieldEntityHelper_0", MSPLAN_BUSINESS);

		String[] filedsplit = field.split(",");
		String[] filedValueSplit = fieldValue.split(",");
		String fname = "";
		for (int i = 0; i < filedsplit.length; i++) {
			String fs = filedsplit[i];
			String fv = "";
			if (filedValueSplit.length == filedsplit.length) {
				fv = filedValueSplit[i];
			}
			// Dotted keys walk their path segments until one matches a field. Example: key
			// mat.name, where mat is a base data field captioned Material whose child name is
			// captioned Name, gives Material.Name, and the walk stops after the base data field's
			// child.
			if (fs.indexOf(".") > -1) {
				String[] arr = fs.split("\\.");
				boolean next = true;
				for (int j = 0; j < arr.length; j++) {
					String s1 = arr[j];
					for (EntityField filed : fileds) {
						if (StringUtils.equals(filed.getFiled(), s1)) {
							// A description piece that contains the header caption keeps that
							// caption in front of the translated name.
							if (fv.contains(headstr)) {

								if ("".equals(fname)) {
									fname = headstr.concat(".").concat(filed.getFiledName());
								} else {
									fname = fname.concat(headstr).concat(".").concat(filed.getFiledName());
								}
							} else {

								if ("".equals(fname)) {
									fname = fname.concat(filed.getFiledName());
								} else {
									fname = fname.concat(filed.getFiledName());
								}

							}
							// 是否是基础资料
							if (StringUtils.isNotBlank(filed.getBaseEntityName())) {
								// 还有下一级
								if (j + 1 < arr.length) {
									// 需要补全下一级
									List<EntityField> entityFields = filed.getChlidEntityFields();
									String ffield = arr[j + 1];
									for (EntityField entityField : entityFields) {
										if (StringUtils.equals(entityField.getFiled(), ffield)) {
											fname = fname.concat(".").concat(entityField.getFiledName());
										}
									}

								}
								next = false;
								break;
							} else {

								// Plain fields add a dot only when another segment follows.
								if (j < arr.length - 1) {
									fname = fname.concat(".");
								}
							}
							break;

						}
					}
					if (!next) {
						break;
					}
				}
			} else {
				// Undotted keys add the header caption when the description piece had it, then the
				// caption of the first field with an equal key; an unknown key adds nothing.
				if (fv.contains(headstr)) {
					fname = fname.concat(headstr).concat(".");
				}
				for (EntityField entityField : fileds) {
					if (!StringUtils.equals(entityField.getFiled(), fs)) {
						continue;
					}
					fname = fname.concat(entityField.getFiledName());
					break;
				}
			}

			fname = fname.concat(",");
		}
		// Each piece ends with a comma, and the last comma is cut. Example: keys x,qty with x
		// unknown and qty captioned Quantity give ,Quantity.
		return fname.substring(0, fname.lastIndexOf(","));
	}

	/**
	 * Everything here is translated against the task entity's fields and skipped when there is no
	 * task entity. Start and end date keys are rewritten on crossset itself. Then, within each
	 * crossset row, it rewrites the label keys and view alias of crosscontententry, the icon
	 * condition texts of crossiconset and the view alias of crossmoveentry.
	 */
	private void setCrossSetEntryName() {

		DynamicObjectCollection crossset = this.getModel().getEntryEntity("crossset");
		List<EntityField> fileds = getTaskEntityFileds();
		if (fileds != null) {
			Map<String, String> fieldMap = new HashMap<>(16);
			fieldMap.put("startdatefiled", "startdatefileddesc");
			fieldMap.put("enddatefiled", "enddatefileddesc");
			// 多实体集
			setMultEntryFiledName(fileds, crossset, fieldMap, null, null);
			crossset.forEach((object) -> {
				// 交叉内容
				DynamicObjectCollection crosscontententry = object
						.getDynamicObjectCollection("crosscontententry");

				Map<String, String> sfieldMap = new HashMap<>(16);
				sfieldMap.put("labelflag", "labeldesc");
				setMultEntryFiledName(fileds, crosscontententry, sfieldMap, "cviewid", "cviewalias");
				// 图标设置
				DynamicObjectCollection crossiconset = object
						.getDynamicObjectCollection("crossiconset");
				setMultEntryFiledName(null, crossiconset, null, null, null);
				// 移动设置

				DynamicObjectCollection crossmoveentry = object
						.getDynamicObjectCollection("crossmoveentry");

				setMultEntryFiledName(null, crossmoveentry, null, "tviewid", "tviewalias");
			});
		}
	}

	private void setCrossColorSetEntryName() {
		DynamicObjectCollection colorentryentity = this.getModel().getEntryEntity("colorentryentity");
		setMultEntryFiledName(null, colorentryentity, null, null, null);
	}

	/**
	 * Entity filter rows translate their align fields against the task entity's fields. Nested
	 * subentryentity rows pass no list, so each row's childentityflag entity supplies its own. The
	 * header time field uses the task fields and is skipped when either stored value is blank.
	 */
	private void setFilterEntryName() {
		// 处理实体过滤条件
		DynamicObjectCollection entityfilter = this.getModel().getEntryEntity("entityfilter");
		List<EntityField> fileds = getTaskEntityFileds();
		if (fileds != null) {
			setEntryFiledName(fileds, entityfilter, "entitycondalign", "entitycondaligndesc", "entitycond");
			entityfilter.forEach((object) -> {
				// 过滤实体字段
				DynamicObjectCollection entitycondition = object
						.getDynamicObjectCollection("subentryentity");
				setEntryFiledName(null, entitycondition, "tofilterflag", "tofilterflagdesc", "childentityflag");

			});

		}

		String ttimefield = (String) this.getModel().getValue("ttimefield");
		String ttimefielddesc = (String) this.getModel().getValue("ttimefielddesc");

		if (fileds != null && StringUtils.isNotBlank(ttimefield) && StringUtils.isNotBlank(ttimefielddesc)) {
			String fname = getFname(ttimefield, ttimefielddesc, fileds);
			this.getModel().setValue("ttimefielddesc", fname);
		}
	}

	/**
	 * An empty entity column name makes setEntryFiledName use the task entity's fields for every
	 * row.
	 */
	private void setHighlightEntryName() {
		// 单据头高亮处理

		DynamicObjectCollection highlightgroupentry = this.getModel().getEntryEntity("highlightgroupentry");
		List<EntityField> fileds = getTaskEntityFileds();
		if (fileds != null) {
			setEntryFiledName(fileds, highlightgroupentry, "entryhighlightgroupflag", "entryhighlightgroup", "");
		}

	}

	/**
	 * Header field rows translate against the task entity's list, and a row's entryentityname
	 * entity replaces that list when it is set.
	 */
	private void setFiledEntryName() {
		// 单据头设置
		DynamicObjectCollection filedentryentity = this.getModel().getEntryEntity("filedentryentity");
		List<EntityField> fileds = getTaskEntityFileds();
		if (fileds != null) {
			setEntryFiledName(fileds, filedentryentity, "entryfieldflag", "entryfieldname", "entryentityname");
		}

	}

	/**
	 * 获得任务实体的字段
	 */
	@SuppressWarnings("unchecked")
	private List<EntityField> getTaskEntityFileds() {
		// Returns null rather than an empty list when no task entity is set; every caller in this
		// class checks for null.
		List<EntityField> fileds;
		DynamicObject taskentiy = (DynamicObject) this.getModel().getValue("taskentity");
		if (taskentiy != null) {

			fileds = getFileds(taskentiy.getString("number"));
		} else {
			return null;
		}
		return fileds;
	}

	/**
	 * 设置快速定义字段名
	 */
	@SuppressWarnings("unchecked")
	private void setQucikEntryFieldName(String entryName) {

		// Names come from the quick defines of the selected layout; without a layout the rows keep
		// their stored names.
		DynamicObjectCollection qfiledentryentity = this.getModel().getEntryEntity(entryName);
		DynamicObject entitylayout = (DynamicObject) this.getModel().getValue("entitylayout");
		if (entitylayout != null) {
			List<QuickDefine> fileds = getQuickDefines(entitylayout.getString("number"));
			setQucikEntryFiledName(fileds, qfiledentryentity, "fieldflag", "fieldname");
		}
	}

	/**
	 * 设置视图方案字段
	 */
	private void setViewSchemeEntryName() {
		// No list is passed, so each nested row's own centity or rentity supplies the field list.
		DynamicObjectCollection entityselect = this.getModel().getEntryEntity("entityselect");

		entityselect.forEach((object) -> { // 版本字段

			DynamicObjectCollection entitycondition = object
					.getDynamicObjectCollection("entitycondition");

			// 版本排序字段
			setEntryFiledName(null, entitycondition, "fieldsortflag", "fieldsort", "centity");
			// 处理关联实体关系字段
			DynamicObjectCollection entityrelation = object.getDynamicObjectCollection("entityrelation");
			setEntryFiledName(null, entityrelation, "rentityflag", "rentityflagdesc", "rentity");

		});
	}

	/**
	 * Returns null for a blank filter or entity number, and callers write that null into the
	 * description field. The readable text comes from convertFilterCondition.
	 */
	@SuppressWarnings("unchecked")
	protected String translateJsonString(String filters, String number) {

		if (StringUtils.isBlank(filters) || StringUtils.isBlank(number)) {
			return null;
		}
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filters,
				FilterCondition.class);
		MainEntityType mainType = MetadataServiceHelper
				.getDataEntityType(number);
		// 对需要转换为中文名称等数据的记录进行单独的转换处理
		String filterStr = this.convertFilterCondition(filterCondition, mainType);

		FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
		// 处理当前登录用户
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);

		return filterStr;
	}

	/**
	 * Builds a readable description one row at a time. Each row goes alone through a fresh
	 * FilterBuilder with its brackets temporarily blanked, and the saved brackets are put around
	 * the trimmed text afterwards.
	 */
	protected String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {
		List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
		Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
		StringBuilder filterStr = new StringBuilder();
		List<SimpleFilterRow> filterRow = new ArrayList<>(16);
		FilterCondition fc = new FilterCondition();
		int row = 1;
		int size = simpleFilterRows.size();
		while (simpleFilterRowIterator.hasNext()) {
			SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
			// 暂时保存原始的所属括号
			String leftBracket = simpleFilterRow.getLeftBracket();
			String rightBracket = simpleFilterRow.getRightBracket();
			// 临时清空所属括号设置，在build的时候去除所属括号的显示
			simpleFilterRow.setLeftBracket("");
			simpleFilterRow.setRightBracket("");
			String logicDesc = "";
			String logic = simpleFilterRow.getLogic();
			// Logic 1 is rendered as the localized word for or, and any other value as and. The
			// word is written after the row and joins it to the next one, except after the last
			// row.
			if ("1".equals(logic)) {
				logicDesc = ResManager.loadKDString("或者",
						"DataSoureEdit_14", MSPLAN_FORMPLUGIN);
			} else {
				logicDesc = ResManager.loadKDString("并且",
						"DataSoureEdit_15", MSPLAN_FORMPLUGIN);
			}
			String fieldName = simpleFilterRow.getFieldName();
			List<FilterValue> filterValues = simpleFilterRow.getValue();
			UserService userService = new UserService();

			// Formula rows that carry values are left out of the text. Their value list is
			// replaced by an empty one in the caller's condition object, so the change outlasts
			// this method.
			if (fieldName.endsWith("_mmc_formula") && filterValues != null && !filterValues.isEmpty()) {
				// 公式字段清空其值，不参与描述拼接
				simpleFilterRow.setValue(new ArrayList<>(0));
			} else {
				filterRow.add(simpleFilterRow);
				fc.setFilterRow(filterRow);
				FilterBuilder fb = new FilterBuilder(mainType, fc, false);
				fb.setUserService(userService);
				fb.buildFilter(false);

				filterRow.clear();
				// Example: row 1 with left bracket (, logic 1 and text A, and row 2 with right
				// bracket ) and text B, give (A or B) followed by a space.
				if (size == row) {
					filterStr.append(leftBracket)
							.append(fb.getFilterString().trim())
							.append(rightBracket)
							.append(' ');
				} else {
					filterStr.append(leftBracket)
							.append(fb.getFilterString().trim())
							.append(rightBracket)
							.append(' ')
							.append(logicDesc)
							.append(' ');
				}
			}

			// 将所属括号赋值回去
			simpleFilterRow.setLeftBracket(leftBracket);
			// Brackets are restored for every row, formula rows included, so the caller's
			// condition keeps its grouping.
			simpleFilterRow.setRightBracket(rightBracket);
			row++;
		}

		return filterStr.toString();
	}

	/**
	 * Filter dialogs return a map of strings: filterString holds the JSON and number holds the
	 * entity.
	 */
	private String getFilterTagAndValue(Object returnData, String flag) {

		return ((Map<String, String>) returnData).get(flag);
	}

	/**
	 * Resolves a dotted property path through BillFieldEntityHelper.findPropertys and returns the
	 * caption of the last segment only. That caption is the display name when the property is a
	 * DynamicProperty that has one, and the path key otherwise. The map must not be empty, because
	 * its first entry is read unconditionally.
	 */
	public static String buildPropFullCaption(EntityType mainType, String fullPropName) {
		List<String> captions = new ArrayList<>(16);
		Map<String, IDataEntityProperty> props = BillFieldEntityHelper.findPropertys(mainType, fullPropName);
		IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
		if (firstProp != null) {
			IDataEntityType parentType = null;
			if (firstProp instanceof EntryProp) {
				parentType = ((EntryProp) firstProp).getItemType();
			} else {
				parentType = firstProp.getParent();
			}
			if (parentType instanceof MainEntityType) {
			}
		}
		// Segments that did not resolve to a property fall back to their key.
		for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
			if (item.getValue() == null) {
				captions.add(item.getKey());
				continue;
			}
			IDataEntityProperty property = item.getValue();
			if (property instanceof DynamicProperty) {
				LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
				captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
			} else {
				captions.add(item.getKey());
			}
		}
		return captions.get(captions.size() - 1);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// A null result changes nothing.
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}
		// The action id is the key that opened the dialog in click, itemClick or the view
		// selector, so each case here matches one of those branches.
		switch (evt.getActionId()) {
		// 重新设置上溯字段
		case "entryfieldflag":

			OpenBillFieldUtil.setFieldProp((String) returnData, "entryfieldname", "entryfieldflag", "filedentryentity",
					this.getModel(), "taskentity");
			// After the picked field is stored, the caption of its last path segment goes into
			// entryfieldalign on the focused filedentryentity row. The caption is looked up on the
			// entity type named by the entity value's primary key, and nothing more happens when
			// there is no entity.
			DynamicObject entityObj = OpenBillFieldUtil.getDataModelDynamicObjectData(
					this.getModel(), "entity");
			if (entityObj != null) {
				MainEntityType entityType = MetadataServiceHelper
						.getDataEntityType(entityObj.getPkValue().toString());

				String displayNam = buildPropFullCaption(entityType, (String) returnData);
				this.getModel().setValue("entryfieldalign", displayNam,
						this.getModel().getEntryCurrentRowIndex("filedentryentity"));
			}

			break;
		// Condition cases store the returned JSON in the row's tag field and its readable text in
		// the description field, translated against the entity number the dialog returned.
		case "filtertext":

			// 获取当前获得焦点行的索引
			int index = this.getModel().getEntryCurrentRowIndex("entityselect");
			// 设置属性的值

			this.getModel().setValue("filter_tag", getFilterTagAndValue(returnData, "filterString"), index);
			// 设置字符串

			this.getModel().setValue("filtertext", translateJsonString(
					getFilterTagAndValue(returnData, "filterString"),
					getFilterTagAndValue(returnData, "number")));

			break;
		// 重新设置获取交叉字段中文名
		case "startdatefileddesc":

			OpenBillFieldUtil.setFieldProp((String) returnData, "startdatefileddesc", "startdatefiled", "crossset",
					this.getModel(), "taskentity");

			break;
		case "enddatefileddesc":
			OpenBillFieldUtil.setFieldProp((String) returnData, "enddatefileddesc", "enddatefiled", "crossset",
					this.getModel(), "taskentity");
			break;
		// 交叉内容标签
		case "entrycrossflagcontentdesc":

			// Label pickers return a FiledLabel list, which setFiledLabel splits into key, name,
			// format and type columns.
			setFiledLabel(returnData, "entrycrossflagcontent", "entrycrossflagcontentdesc", "labelformat", "ltype");

			break;
		case "labeldesc":

			setFiledLabel(returnData, "labelflag", "labeldesc", "lblformat", "lbltype");

			break;

		case "entrycrossflagdetaildesc":

			setFiledLabel(returnData, "entrycrossflagdetailconte", "entrycrossflagdetaildesc", "labelformattwo",
					"ltypeonewo");
			break;
		case "ttimefielddesc":

			OpenBillFieldUtil.setFieldProp((String) returnData, "ttimefielddesc", "ttimefield", "entityselect",
					this.getModel(), "taskentity");
			break;
		case "groupfielddesc":

			OpenBillFieldUtil.setFieldProp((String) returnData, "groupfielddesc", "groupfield", "entityselect",
					this.getModel(), "entity");
			break;
		case "upgroupfielddesc":
			OpenBillFieldUtil.setFieldProp((String) returnData, "upgroupfielddesc", "upgroupfield", "entityselect",
					this.getModel(), "entity");
			break;
		case "upupgroupfielddesc":
			OpenBillFieldUtil.setFieldProp((String) returnData, "upupgroupfielddesc", "upupgroupfield", "entityselect",
					this.getModel(), "entity");
			break;
		case "tofilterflagdesc":
			OpenBillFieldUtil.setFieldProp((String) returnData, "tofilterflagdesc", "tofilterflag", "subentryentity",
					this.getModel(), "childentityflag");

			break;
		case "entitycondaligndesc":

			OpenBillFieldUtil.setFieldProp((String) returnData, "entitycondaligndesc", "entitycondalign",
					"entityfilter", this.getModel(), "taskentity");

			break;
		// 实体集实体过滤
		case "entitycondset":

			int rows = this.getModel().getEntryCurrentRowIndex("entityfilter");

			this.getModel().setValue("entitycondfilter_tag", getFilterTagAndValue(returnData, "filterString"), rows);
			// 设置字符串

			this.getModel().setValue("entitycondset", translateJsonString(
					getFilterTagAndValue(returnData, "filterString"),
					getFilterTagAndValue(returnData, "number")), rows);
			break;
		case "colorconditon":
			// 设置

			rows = this.getModel().getEntryCurrentRowIndex("colorentryentity");

			this.getModel().setValue("colorcondfilter_tag", getFilterTagAndValue(returnData, "filterString"), rows);
			// 设置字符串

			this.getModel().setValue("colorconditon", translateJsonString(
					getFilterTagAndValue(returnData, "filterString"),
					getFilterTagAndValue(returnData, "number")), rows);
			break;
		case "colorvalue":

			// The chosen color string is written to the focused color row, and the grid is redrawn
			// so that it shows the color.
			rows = this.getModel().getEntryCurrentRowIndex("colorentryentity");
			// 设置字符串
			this.getModel().setValue("colorvalue", (String) returnData, rows);
			// 更新颜色设置列表
			ColorDataSelectHelper.updateColorFieldGrid("colorentryentity", "color", "colorvalue", this.getView());
			break;
		case "entryhighlightgroup":

			OpenBillFieldUtil.setFieldProp((String) returnData, "entryhighlightgroup", "entryhighlightgroupflag",
					"highlightgroupentry", this.getModel(), "taskentity");

			break;
		case "cfiltertext":

			// 获取条件
			// 获取当前获得焦点行的索引
			rows = this.getModel().getEntryCurrentRowIndex("entitycondition");

			this.getModel().setValue("cfilter_tag", getFilterTagAndValue(returnData, "filterString"), rows);
			// 设置字符串

			this.getModel().setValue("cfiltertext", translateJsonString(
					getFilterTagAndValue(returnData, "filterString"),
					getFilterTagAndValue(returnData, "number")), rows);
			break;
		case "iconcondition":
			// 获取当前获得焦点行的索引
			rows = this.getModel().getEntryCurrentRowIndex("crossiconset");

			this.getModel().setValue("iconconditionvalue_tag", getFilterTagAndValue(returnData, "filterString"), rows);
			// 设置字符串

			this.getModel().setValue("iconcondition", translateJsonString(
					getFilterTagAndValue(returnData, "filterString"),
					getFilterTagAndValue(returnData, "number")), rows);
			break;
		case "fieldsort":

			OpenBillFieldUtil.setFieldProp((String) returnData, "fieldsort", "fieldsortflag", "entitycondition",
					this.getModel(), "centity");

			break;
		case "highcolorvalue":

			// 设置字符串
			this.getModel().setValue("highcolorvalue", (String) returnData);
			HashMap<String, Object> fieldMap = new HashMap<>();
			fieldMap.put("bc", this.getModel().getValue("highcolorvalue"));
			this.getView().updateControlMetadata("buttonap", fieldMap);

			break;
		case "entryhighcolorvalue":

			// 设置
			rows = this.getModel().getEntryCurrentRowIndex("highlightgroupentry");

			this.getModel().setValue("entryhighcolorvalue", (String) returnData, rows);
			// 更新颜色设置列表
			ColorDataSelectHelper.updateColorFieldGrid("highlightgroupentry", "entryhighcolor", "entryhighcolorvalue",
					this.getView());
			break;
		case "entrycrossfcdescone":
			// 交叉内容标签

			setFiledLabel(returnData, "entrycrossfcone", "entrycrossfcdescone", "labelformatone", "ltypeone");

			break;
		case "taskentityflagdesc":

			OpenBillFieldUtil.setFieldProp((String) returnData, "taskentityflagdesc", "taskentityflag", "entityselect",
					this.getModel(), "taskentity");

			break;
		case "versionfiled":

			OpenBillFieldUtil.setFieldProp((String) returnData, "", "versionfiled", "entitycondition", this.getModel(),
					"centity");

			break;
		// 重新设置关联实体字段
		case "rentityflagdesc":
			// After the related field is stored, setEntryFlag derives rentryflag from the rentity
			// number of the focused row.
			OpenBillFieldUtil.setFieldProp((String) returnData, "rentityflagdesc", "rentityflag", "entityrelation",
					this.getModel(), "rentity");
			// 返回字段之后需要遍历实体结构将最外层条件属性的单据设置上
			int row = this.getModel().getEntryCurrentRowIndex("entityrelation");
			// 获得当前行的关联实体
			DynamicObject object = (DynamicObject) this.getModel().getValue("rentity", row);
			// 获得实体number
			setEntryFlag(object.getString("number"), row);
			break;
		case "iconurl":

			// The icon list returns a map whose value entry is stored as text.
			OpenBillFieldUtil.setFieldProp(String.valueOf(((Map<String, Object>) returnData).get("value")),
					"iconurl", null, "crossiconset", this.getModel(), "taskentity");

			break;
		case "synchrosource":
			this.getView().showSuccessNotification(String.valueOf(returnData));
			break;
		case "cviewalias":

			setViewData(returnData, "cviewalias", "cviewid", "crosscontententry");
			break;
		case "tviewalias":
			setViewData(returnData, "tviewalias", "tviewid", "crossmoveentry");
			break;
		default:
			break;
		}
	}

	/**
	 * An empty or null result clears all four columns of the focused row. Otherwise each column
	 * gets one comma-joined list in label order, so positions line up. Example: labels (k1, Start,
	 * t1, f1) and (k2, End, t2, f2) store k1,k2 as key, Start,End as name, t1,t2 as type and f1,f2
	 * as format.
	 */
	private void setFiledLabel(Object returnData, String value, String name, String format, String type) {

		if (ObjectUtils.isEmpty(returnData)) {
			this.getModel().setValue(value, null);
			this.getModel().setValue(name, null);
			this.getModel().setValue(format, null);
			this.getModel().setValue(type, null);
		} else {
			List<FiledLabel> labels = (List<FiledLabel>) returnData;

			StringJoiner joinerName = new StringJoiner(",");
			StringJoiner joinerKey = new StringJoiner(",");

			StringJoiner joinerLabeltype = new StringJoiner(",");
			StringJoiner joinerlabelformat = new StringJoiner(",");

			for (FiledLabel label : labels) {
				joinerName.add(label.getFname());
				joinerKey.add(label.getFkey());
				joinerLabeltype.add(label.getLabeltype());
				joinerlabelformat.add(label.getLabelformat());
			}
			this.getModel().setValue(value, joinerKey.toString());
			this.getModel().setValue(name, joinerName.toString());

			this.getModel().setValue(format, joinerlabelformat.toString());
			this.getModel().setValue(type, joinerLabeltype.toString());
		}
	}

	/**
	 * 视图选择返回后给页面设置数据
	 */
	@SuppressWarnings("unchecked")
	private void setViewData(Object returnData, String alias, String idname, String entryName) {

		// The view selector returns a DynamicObject with viewalias and viewid. The alias goes into
		// the alias column and the id into the id column of the named entry, and
		// setMultEntryFiledName later refreshes the alias from the id.
		DynamicObject dynamicObject = (DynamicObject) returnData;
		OpenBillFieldUtil.setFieldProp(dynamicObject.getString("viewalias"), alias, null,
				entryName, this.getModel(), "taskentity");
		OpenBillFieldUtil.setFieldProp(dynamicObject.getString("viewid"), idname, null,
				entryName, this.getModel(), "taskentity");
	}

	/**
	 * 获取关联实体关系字段上溯到关联汇总实体
	 *
	 * @param number
	 *            业务实体
	 * @param row
	 *            关联实体分录行
	 */
	private void setEntryFlag(String number, int row) {
		// Walks every entity of the related bill and takes the first entry type, in map iteration
		// order, whose key occurs anywhere in the row's rentityflag text. Example: rentityflag
		// billentry.material contains billentry, so rentryflag becomes billentry. If no key
		// occurs, rentryflag is left unchanged.
		MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(number);
		Map<String, EntityType> allEntities = srcbillMainType.getAllEntities();
		for (Map.Entry<String, EntityType> typeEntry : allEntities.entrySet()) {
			if (!(typeEntry.getValue() instanceof EntryType)) {
				continue;
			}
			String rentityflag = (String) this.getModel().getValue("rentityflag", row);

			if (rentityflag.contains(typeEntry.getKey())) {
				this.getModel().setValue("rentryflag", typeEntry.getKey(), row);
				// 找到即跳出
				break;
			}
		}

	}

	@SuppressWarnings("unchecked")
	private List<EntityField> getFileds(String entityName) {
		// Field lists are cached as JSON in the page cache under the bare entity number, so each
		// call after the first deserializes a fresh list instead of reading metadata. The set
		// passed to setFileds starts with the entity itself.
		if (this.getPageCache().get(entityName) != null) {

			return (List<EntityField>) SerializationUtils.fromJsonStringToList(
					this.getPageCache().get(entityName),
					EntityField.class);
		} else {
			Set<String> numberSet = new HashSet<>(100);
			numberSet.add(entityName);
			List<EntityField> entityFields = OpenBillFieldUtil.setFileds(entityName, entityName, numberSet);
			this.getPageCache().put(entityName, SerializationUtils.toJsonString(entityFields));
			return entityFields;
		}

	}

	/**
	 * 根据实体number获取对应的快速字段与头字段
	 */
	@SuppressWarnings("unchecked")
	private List<QuickDefine> getQuickDefines(String entityName) {
		// 先尝试从缓存取，取不到才去读取元数据
		if (this.getPageCache().get(entityName.concat("_")) != null) {

			return (List<QuickDefine>) SerializationUtils.fromJsonStringToList(
					this.getPageCache().get(entityName.concat("_")),
					QuickDefine.class);

		} else {

			// Reads the runtime form and entity metadata for the number. Each visible field
			// control with a caption becomes one quick define, in form item order. The required
			// flag and reference id come from the matching entity field when there is one.
			List<QuickDefine> filedList = new ArrayList<>(100);
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityName,
					MetaCategory.Form), MetaCategory.Form);
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
					.readRuntimeMeta(MetadataDao.getIdByNumber(entityName, MetaCategory.Entity),
							MetaCategory.Entity);
			if (formMeta != null) {
				List<ControlAp<?>> controlApList = formMeta.getItems();
				for (ControlAp<?> controlAp : controlApList) {
					// 排除隐藏的控件
					boolean isFieldAp = controlAp instanceof FieldAp;
					if (!controlAp.isHidden() && isFieldAp) {
						FieldAp fieldAp = (FieldAp) controlAp;
						if (fieldAp.getName() != null) {
							QuickDefine quickDefine = new QuickDefine(fieldAp.getName().getLocaleValue(),
									fieldAp.getKey(),
									fieldAp.getId());

							if (entityMetadata != null) {
								Field<?> field = entityMetadata.getFieldById(fieldAp.getFieldId());
								if (field != null) {
									quickDefine.setRequireditem(field.isMustInput());
									// 如果是基础资料属性字段，记录引用的基础资料字段ID
									if (field instanceof BasedataPropField) {
										BasedataPropField basedataPropField = (BasedataPropField) field;
										quickDefine.setRefid(basedataPropField.getRefBaseFieldId());
									}

								}
							}

							filedList.add(quickDefine);
						}
					}
				}
			}
			// The cache key adds an underscore to keep it apart from the field list that getFileds
			// stores under the bare number. A missing form still caches an empty list.
			this.getPageCache().put(entityName.concat("_"), SerializationUtils.toJsonString(filedList));
			return filedList;
		}

	}

}
