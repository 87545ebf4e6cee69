/*
 * Runs the form of a multi-organization supply and demand record. Its node rows (mrp_nodedetails,
 * tied to it by parentdnyid and live only while enable is "1") appear in two filtered bill lists
 * and in a graph custom control, where users add, edit, delete, import and export them to Excel
 * templates. Before an existing node changes, copyDny stores a disabled clone and records ids in a
 * serialized map kept under the page cache key nodeMessage. A successful save, submit or audit
 * deletes those clones. A confirmed close without saving instead deletes added nodes, re-enables
 * the clones and deletes the edited originals; graph layout is stored separately in fcussave_tag.
 */
package kd.mpscmm.msplan.formplugin;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.mpscmm.common.multiorgsupdem.OrgNode;

import org.apache.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Listens to the view-switch listbox, the tab toolbar items and the hyperlinks of both bill lists;
 * graph events arrive through customEvent, and answers to confirmations arrive through
 * confirmCallBack under the callback ids used below.
 */
public class MultiorgsupdemPlugin extends AbstractFormPlugin implements TabSelectListener, ListboxClickListener, ItemClickListener, HyperLinkClickListener {

    private static final Logger logger = Logger.getLogger(MultiorgsupdemPlugin.class);
    // listbox
    private static final String LISTBOXAP = "listboxap";
    // 表格视图
    private static final String FORMFLEX = "formflex";
    // 关系视图
    private static final String RELATIONFLEX = "relationflex";
    // 关系视图
    private static final String RELATIONID = "relationid";
    // 表格视图
    private static final String FROMID = "formid";
    // 创建组织
    private static final String CREATEORG = "createorg";
	private static final String MULTIORGSUPDEM ="mrp_multiorgsupdem";
    // 跳转子界面所需组织ID
    private static final String ORGID = "orgId";
    /**
     * Entity of the node rows; every query here restricts it by parentdnyid equal to this record's
     * id, and treats enable "1" as a live row and "0" as a disabled backup clone.
     */
    private static final String NODEDETAILS = "mrp_nodedetails";
    /**
     * Form opened instead of the plain node form when the sign is all, which is what every graph
     * event passes to openNodeDetailPage.
     */
    private static final String NODEDETAILS_LAYOUT = "mrp_nodedetails_layout";
    private static final String TABAP = "tabap";
    private static final String DEMANDORG = "demandorg";
    private static final String STOCKDEMANDORG = "stockdemandorg";
    private static final String STOCKTYPE = "stocktype";
    private static final String STOCKSTATUS = "stockstatus";
    private static final String SUPPLYORGGROUPTEXT="supplyorggrouptext";
    /**
     * Node property holding the owning record's id; the filters here compare it with a string id,
     * from getDnyId or pkValue.toString().
     */
    private static final String PARENTDNYID = "parentdnyid";
    private static final String NEW = "new";
    private static final String IMPORTALL = "importall";
    private static final String EXPORTALL = "exportall";
    private static final String DELS = "del";
    private static final String DEL = "delete";
    private static final String IMP = "imp";
    private static final String IMPORT = "import";
    private static final String BEDIRECTEDID = "beDirectedId";
    private static final String POINTID = "pointId";
    private static final String EXP = "exp";
    private static final String EXPORT = "export";
    private static final String BILLLISTAP = "billlistap";
    private static final String BILLLISTAPS = "billlistap1";
    private static final String DNY = "dny";
    private static final String ID = "id";
    private static final String NAME = "name";
    // 关闭
    private static final String CLOSE = "bar_close";
    // 保存
    private static final String SAVE = "save";
    // 撤消
    private static final String UNSUBMIT = "unsubmit";
    // 提交
    private static final String SUBMIT = "submit";
    // 审核
    private static final String AUDIT = "audit";
    // 工具栏标识
    private static final String TOOLBARAP = "tbmain";
    // 新增
    private static final String ADD = "add";
    // 启用
    private static final String ENABLE = "enable";
    //普通页签
    private static final String TABPAGEAP1 = "tabpageap1";
    //普通页签
    private static final String TABPAGEAP = "tabpageap";
    /**
     * Custom-parameter key telling child pages which section they serve: supplyorg, stocksupply or
     * all, as produced by getSign or chosen by the callers of openNodeDetailPage.
     */
    private static final String SIGN = "sign";
    private static final String SUPPLYORG="supplyorg";
    private static final String STOCKSUPPLY = "stocksupply";
    private static final String DEFAULTSUPPLY ="defaultsupply";
    private static final String MATERIALENTRYENTITY = "materialentryentity";
    private static final String SUPPLYORGENTRYENTITY = "supplyorgentryentity";
    private static final String STOCKSORGENTRENTRYENTITY = "stocksorgentrentryentity";
    private static final String STOCKSETUPENTRYENTITY = "stocksetupentryentity";
    private static final String MATERIALSETUP = "materialsetup";
    private static final String SHOWENTITY = "showentity";
    /**
     * Page cache key of the change-tracking map, a base64-serialized Map<String, List<Long>> with
     * the keys add (nodes created in this session), copyid (disabled backup clones), alreadycopy
     * (originals already backed up) and datachange; child pages receive it and hand back an
     * extended copy.
     */
    private static final String NODEMESSAGE = "nodeMessage";
    /**
     * Page cache flag set to "1" when the graph reports moved nodes; while it is present, closing
     * asks before the unsaved layout is dropped.
     */
    private static final String ISMOVE = "isMove";
    private static final String CLOSE_ST = "close_st";
    /**
     * Ids of the disabled clones saved by saveOldDate; deleted after a successful save, re-enabled
     * when the user discards changes.
     */
    private static final String COPYID = "copyid";
    private static final String DELETESUPPLY = "deletesupply";
    private static final String DELETESTOCK = "deletestock";
    /**
     * Ids of original nodes that already have a clone, so a node is never backed up twice in one
     * session and its clone keeps the state from before the first change.
     */
    private static final String ALREADYCOPY = "alreadycopy";
    /**
     * Its presence in the tracking map makes checkClose ask before closing; saveOldDate and
     * setAddPageChache point it at the same list as add.
     */
    private static final String DATACHANGE ="datachange";
    private static final String ALL ="all";
    private static final String ADDNODE ="addNode";
    private static final String NODECLICK ="nodeClick";
    private static final String SELECTNODE ="selectNode";
    private static final String ADDTOP ="addTop";
    private static final String DELETETOP ="deleteTop";
    private static final String DEMAND ="demand";
    private static final String SUPPLY ="supply";
    private static final String TYPE ="type";
    private static final String EVENTARGS ="eventArgs";
    private static final String ALLDELETE ="allDelete";
	/**
	 * Used both as the id of the import form and as the close-callback action id that
	 * closedCallBack matches.
	 */
	private static final String INITIMPORTPAGE ="msplan_initimportpage";
    private static final String NUMBER ="number";
    // 多语言资源所属项目
    private static final String SCMC_MPDATE_FORM = "mpscmm-msplan-formplugin";



	// 规则
    private List<String> ruleList = Lists.newArrayList(ResManager.loadKDString("跨组织领料","MultiorgsupdemPlugin_0",SCMC_MPDATE_FORM, new Object[0]),
            ResManager.loadKDString("跨组织调拨","MultiorgsupdemPlugin_1",SCMC_MPDATE_FORM, new Object[0]), ResManager.loadKDString("跨组织入库","MultiorgsupdemPlugin_2",SCMC_MPDATE_FORM, new Object[0]));
    /**
     * Display texts are indexed from zero while the stored option values start at one, so a
     * stocksetup value of 2 exports as the second text; ruleList above is used the same way for
     * supply rules.
     */
    private List<String> stockList = Lists.newArrayList(ResManager.loadKDString("全部仓库","MultiorgsupdemPlugin_3",SCMC_MPDATE_FORM, new Object[0]),
            ResManager.loadKDString("指定仓库","MultiorgsupdemPlugin_4",SCMC_MPDATE_FORM, new Object[0]), ResManager.loadKDString("排除指定仓库","MultiorgsupdemPlugin_5",SCMC_MPDATE_FORM, new Object[0]));
    // 是否已应用保存的节点坐标
    private boolean isxy = false;


    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Both bill lists share this plugin as their hyperlink listener; hyperLinkClick tells them
     * apart by the entry key of the clicked row rather than by the control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Listbox box = this.getControl(LISTBOXAP);
        box.addListboxClickListener(this);

        Tab tab = this.getControl(TABAP);
        tab.addItemClickListener(this);
        tab.addTabSelectListener(this);

        BillList billList = this.getControl(BILLLISTAP);
        BillList billLists = this.getControl(BILLLISTAPS);

        billList.addHyperClickListener(this);
        billLists.addHyperClickListener(this);

        this.addItemClickListeners(TOOLBARAP);

        this.addClickListeners(NEW, DELS,EXPORTALL, IMPORTALL);

    }

    /**
     * Applies the list filters before the graph is built, hides the relation panel so the table
     * view shows first, and seeds the tracking cache last from any add parameter passed by the
     * page that opened this form.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置编号是否可编辑
        setNumberEdit();

        setFlexCollSpase();

        // 设置列表过滤条件
        setBillListFilter(BILLLISTAP);
        setBillListFilter(BILLLISTAPS);

        // 默认展示表格页面
        this.getView().setVisible(Boolean.FALSE, RELATIONFLEX);
        // 初始化下拉框
        initListBox();
        // 关系视图数据初始化
        initRelationalView();

        // 缓存初始化
        setAddPageChache();
    }

    /**
     * 功能描述: 设置面板初始面板状态
     * @return: void
     */
    private void setFlexCollSpase(){
        // Both panels start collapsed every time the data is bound.
        Container fs_baseinfo =  this.getControl("fs_baseinfo");
        fs_baseinfo.setCollapse(true);
        Container flexpanelap11	 =  this.getControl("flexpanelap11");
        flexpanelap11.setCollapse(true);
    }

    /**
     * 功能描述: 设置编号可编辑
     * @return: void
     */
    private void setNumberEdit() {
        // Only status "A" unlocks the number field; any other status leaves its enabled state as
        // the form defines it.
        String status = this.getModel().getDataEntity(true).getString("status");
        if("A".equals(status)){
            // 设置编号可编辑
            this.getView().setEnable(Boolean.valueOf(true), NUMBER);
        }

    }

    /**
     * Switching to the relation view rebuilds the graph every time, so it shows edits made in the
     * lists since the last build; switching back to the table only toggles visibility.
     */
    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String itemId = listboxEvent.getItemId();

        if (FROMID.equals(itemId)) {
            this.getView().setVisible(Boolean.FALSE, RELATIONFLEX);
            this.getView().setVisible(Boolean.TRUE, FORMFLEX);
        } else if (RELATIONID.equals(itemId)) {
            this.getView().setVisible(Boolean.FALSE, FORMFLEX);
            this.getView().setVisible(Boolean.TRUE, RELATIONFLEX);
            //关系视图
            initRelationalView();
        }
    }

    /**
     * Handles events raised by the graph control; for node events eventArgs is a JSON text whose
     * fields id, type, beDirectedId and pointId describe the node the user acted on.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        // Adding from the graph opens the layout page empty; an org is preselected only if an
        // earlier node click left orgId in the cache.
        if (ADDNODE.equals(eventName)) {
            // 打开子页面
            openNodeDetailPage(null,ALL);
        }else if(NODECLICK.equals(eventName)){// 点击节点事件
            // 这个是前端节点ID 要记录

            String eventArgs = e.getEventArgs();
            try {
                // The node id arrives as a string, hence the parseLong casts below; caching it
                // under orgId lets the layout page opened with sign all receive it, and
                // openNodeDetailPage removes it once passed.
                Map<String, Object> cast = JSONUtils.cast(eventArgs, Map.class);
                getPageCache().put(ORGID,cast.get(ID).toString());
                if(DEMAND.equals(cast.get(TYPE))){// 为需求组织
                    // A demand node opens the enabled row whose demand org is the clicked id; if
                    // none exists nothing opens, and orgId stays cached for the next open.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(NODEDETAILS, ID, new QFilter[]{new QFilter(PARENTDNYID, QCP.equals, getModel().getDataEntity().getPkValue().toString()).and(DEMANDORG, QCP.equals,Long.parseLong((String)cast.get(ID))).and(ENABLE,QCP.equals,"1")});
                    if(dynamicObject != null){
                        openNodeDetailPage(dynamicObject.get(ID),ALL);
                    }
                }else {
                    // For any other node type, a non-empty beDirectedId list sends the lookup
                    // through demandorg, the same way as for a demand node.
                    List<String> beDirectedId = (List<String>) cast.get(BEDIRECTEDID);
                    if (beDirectedId != null && beDirectedId.size() != 0) {
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne(NODEDETAILS, ID, new QFilter[]{new QFilter(PARENTDNYID, QCP.equals, getModel().getDataEntity().getPkValue().toString()).and(DEMANDORG, QCP.equals,Long.parseLong((String)cast.get(ID))).and(ENABLE,QCP.equals,"1")});
                        if(dynamicObject != null){
                            openNodeDetailPage(dynamicObject.get(ID),ALL);
                        }
                    } else {
						// Otherwise the org is looked up as a stock demand org; when no enabled
						// row has it, or the node carries no id, the layout page opens empty so
						// one can be created.
						if(cast.get(ID) != null){
							getPageCache().put(ORGID,cast.get(ID).toString());
							DynamicObject dynamicObject = QueryServiceHelper.queryOne(NODEDETAILS, ID, new QFilter[]{new QFilter(PARENTDNYID, QCP.equals, getModel().getDataEntity().getPkValue().toString()).and(STOCKDEMANDORG, QCP.equals,Long.parseLong((String)cast.get(ID))).and(ENABLE,QCP.equals,"1")});
							if(dynamicObject != null){
								openNodeDetailPage(dynamicObject.get(ID),ALL);
							}else {
								openNodeDetailPage(null,ALL);
							}

						}else {
							openNodeDetailPage(null,ALL);
						}

					}
                }


                // Cached so a later deleteTop event, through confirmIsDel and deleteNode, acts on
                // this node.
                getPageCache().put(EVENTARGS,eventArgs);
            }catch (Exception ex){
                // Any failure here, such as malformed JSON or a non-numeric id, is logged and
                // rethrown as a business exception carrying the same message.
                logger.error(ex.toString());
                throw new KDBizException(ex.getMessage());
            }

        }else if(SELECTNODE.equals(eventName)){// 选中节点事件
            String eventArgs = e.getEventArgs();

            // Selecting a node only records it as the target of a later delete; no page opens.
            getPageCache().put(EVENTARGS,eventArgs);

        }else if(ADDTOP.equals(eventName)){// 弹框新增事件
            openNodeDetailPage(null,ALL);
        }else if(DELETETOP.equals(eventName)){// 删除节点事件
            // Deletion asks for confirmation first; the Yes answer comes back in confirmCallBack
            // under allDelete.
            confirmIsDel();
        }else if("conserve".equals(eventName) || "CQconserve".equals(eventName)){// 保存坐标位置信息
            // Saves the graph layout: eventArgs is the JSON list of nodes with their positions,
            // written straight to fcussave_tag of the current record through SQL on the scm route,
            // so it persists without a form save.
            String eventArgs = e.getEventArgs();
            getPageCache().put("conserve",eventArgs);
            String sql ="update t_mrp_multiorgsupdem set fcussave_tag = ? where fid = ?";
            DB.execute(DBRoute.of("scm"), sql,new Object[]{eventArgs,this.getModel().getDataEntity(true).getPkValue()});
            // The layout is stored now, so closing no longer needs the unsaved-layout prompt; only
            // the plain conserve event shows a success notice, CQconserve stays silent.
            getPageCache().remove(ISMOVE);
            if("conserve".equals(eventName)){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存视图成功。","MultiorgsupdemPlugin_23",SCMC_MPDATE_FORM, new Object[0]));
            }
            // The rebuild reads the positions just cached under conserve.
            initRelationalView();
        }else if(ISMOVE.equals(eventName)){
            // Marks that nodes moved since the last layout save; beforeClosed and checkClose react
            // to this flag.
            getPageCache().put(ISMOVE,"1");
        }


    }

    /**
     * Cancels every close while either tracking key is cached and hands over to checkClose, which
     * closes the view itself only once both keys are absent, or asks the user first.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 当页面存在缓存值未说明修改了数据
        if(getPageCache().get(NODEMESSAGE) != null){
            e.setCancel(true);
            checkClose();
        }else if(getPageCache().get(ISMOVE) != null){
            e.setCancel(true);
            checkClose();
        }
    }

    /**
     * Before save or submit runs, the graph control is asked to save its coordinates.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String operationKey = evt.getOperationKey();
        if(SAVE.equals(operationKey) || SUBMIT.equals(operationKey)){
            savePosition();
        }
    }

    /**
     * The two tabs use different operation keys for the same actions, new/del/import/export on the
     * stock tab and new/del/imp/exp on the supply tab; getSign, getFileName and getBillListSign
     * rely on that difference to pick the section.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey =evt.getOperationKey();
        String itemKey = evt.getItemKey();
        if(TABPAGEAP1.equals(itemKey)){
            if(NEW.equals(operationKey)){
                // 打开子页面
                openNodeDetailPage(null,STOCKSUPPLY);
            }else if(DEL.equals(operationKey)){
                // Stock tab deletions are confirmed under deletestock, which leads to
                // deleteStockData.
                billListConfirmIsDel(BILLLISTAPS,DELETESTOCK);
            }else if(IMPORT.equals(operationKey)){
                openInitImportPage(operationKey);
            }else if(EXPORT.equals(operationKey)){
                exportDataToExcel(operationKey);
            }
        }else if(TABPAGEAP.equals(itemKey)){
            if(NEW.equals(operationKey)){
                // 打开子页面
                openNodeDetailPage(null,SUPPLYORG);
            }else if(DEL.equals(operationKey)){
                // Supply tab deletions are confirmed under deletesupply, which leads to
                // deleteSupplyData.
                billListConfirmIsDel(BILLLISTAP,DELETESUPPLY);
            }else if(IMP.equals(operationKey)){
                openInitImportPage(operationKey);
            }else if(EXP.equals(operationKey)){
                exportDataToExcel(operationKey);
            }
        }else if(CLOSE.equals(itemKey)){
            // 关闭页面事件
            checkClose();
        }

    }

    /**
     * 功能描述: 提交或保存就固化坐标信息
     * @return: void
     */
    private void savePosition(){
        // Without the graph control on the form there is nothing to ask.
        CustomControl control = (CustomControl)this.getView().getControl("customcontrolap");
        if (control == null) {
            return;
        }
        // Sends the control a save request flagged with CQsave and stamped with the current server
        // time.
        Map<String,Object> paramsMap = new HashMap<>();
        paramsMap.put("action","save");
        paramsMap.put("time", TimeServiceHelper.now().toString());
        paramsMap.put("CQsave",true);
        control.setData(paramsMap);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // After a successful save, submit or audit the session's edits become permanent: the
        // clones listed in the tracking map are deleted and the map dropped, any other disabled
        // rows of this record are removed, and the layout flag is cleared.
        if ((SAVE.equals(operateKey) || SUBMIT.equals(operateKey) || AUDIT.equals(operateKey)) && operationResult.isSuccess()) {
            // 删除保存前页面多于数据
            deletePerPageSaveDny();
            // 删除数据停用数据
            deleteDisableRows();
            // 保存标识置空
            getPageCache().remove(ISMOVE);
        } else if (DEL.equals(operateKey) && e.getOperationResult().isSuccess()) {
            //  删除单据 需要删除组织单据
            deleteMulitAfterDeleteNode(e);

        } else if (UNSUBMIT.equals(operateKey) && e.getOperationResult().isSuccess()) {
            // Undoing a submit changes what getSatus reports, so the graph is rebuilt to update
            // its isSubmit flag.
            initRelationalView();
        }
    }

    /**
     * Both child pages hand back the tracking map they extended, which replaces the cached one;
     * this is how their additions and backups join the rollback on close.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // 子页面返回值
        if (NEW.equals(actionId)) {
            // 刷新列表
            billLisrRef();
            // 关系视图数据初始化
            initRelationalView();
            // 接受返回数据缓存
            if(returnData != null){
                // returnData is the node page's serialized tracking map; without one, the cached
                // map stays as it was.
                getPageCache().put(NODEMESSAGE,returnData.toString());
            }

        }else if(INITIMPORTPAGE.equals(actionId)){
			// 刷新列表
			billLisrRef();
			// The import page returns a map; without one only the lists are refreshed.
			if(returnData == null){
				return;
			}
			Map<String,String> returnData_ = (Map<String, String>) returnData;
			// 接受返回数据缓存
			getPageCache().put(NODEMESSAGE,returnData_.get(NODEMESSAGE));
			// A url entry means there is an import log to show; the whole returned map is passed
			// on as its message.
			if(returnData_.containsKey("url")){
				openResultPage(returnData);
			}
		}
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Assumes the event comes from one of the two bill lists; a row of the defaultsupply entry
        // belongs to the supply list, any other entry key to the stock list, and the node then
        // opens in edit mode with that section's caption.
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) evt;
        ListSelectedRow row = event.getCurrentRow();
        if(row != null){
            Object primaryKeyValue = row.getPrimaryKeyValue();
            String entryEntityKey = row.getEntryEntityKey();
            if(DEFAULTSUPPLY.equals(entryEntityKey)){
                openNodeDetailPage(primaryKeyValue,SUPPLYORG);
            }else{
                openNodeDetailPage(primaryKeyValue,STOCKSUPPLY);
            }
        }
    }

    /**
     * 功能描述: 系统确认提示结果
     * @return: void
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 调用成员方法，进行返回结果的获取及处理
        super.confirmCallBack(e);
        // 获取点击提示框中，按钮的标识
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId) {
            case CLOSE:// 确认关闭页面
                if (result == MessageBoxResult.Yes) {
                    // Order matters here: the rollback re-enables the backup clones first, so they
                    // are not among the disabled rows deleted next; clearing both cache keys keeps
                    // beforeClosed from cancelling the close.
                    deleteChangeDataAndSaveOldData();
                    // 删除停用数据
                    deleteDisableRows();
                    // 清空缓存
                    getPageCache().remove(NODEMESSAGE);
                    getPageCache().remove(ISMOVE);
                    // 关闭页面
                    getView().close();
                }
                break;
            case DELETESUPPLY:
                if (result == MessageBoxResult.Yes) {
                    // deleteSupplyData refreshes only its own list; the stock list is filtered and
                    // refreshed as well because one node row can show up in both.
                    deleteSupplyData();
					setBillListFilter(BILLLISTAPS);
                }
                break;
            case DELETESTOCK:
                if (result == MessageBoxResult.Yes) {
                    // deleteStockData refreshes only its own list; the supply list is refreshed
                    // too because a node can belong to both sections.
                    deleteStockData();
					setBillListFilter(BILLLISTAP);
                }
                break;
            case ALLDELETE:// 删除节点
                if (result == MessageBoxResult.Yes) {
                    // A node deletion can touch either section, so both lists and the graph are
                    // rebuilt.
                    deleteNode();
					setBillListFilter(BILLLISTAP);
					setBillListFilter(BILLLISTAPS);
					initRelationalView();
                }
                break;
            // Only the layout was unsaved in this case; node data is left as it is.
            case CLOSE_ST:// 确认关闭页面
                if (result == MessageBoxResult.Yes) {

                    // 清空坐标缓存
                    getPageCache().remove(ISMOVE);
                    // 关闭页面
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {

    }

	/**
	 * 功能描述: 打开导入结果界面
	 * @return: void
	 */
	private void openResultPage(Object returnData) {
    	// Opens the import log in a new main tab, passing the import page's returned map as the
    	// message parameter.
    	if(returnData == null ){
    		return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("msplan_importlog");
    	formShowParameter.setCustomParam("message",returnData);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(formShowParameter);
	}

    /**
     * 功能描述: 选中删除列表数据
     * @return: void
     */
    private void billListConfirmIsDel(String sign, String callBackSign) {
        // Nothing is deleted here: with a selection the Yes answer arrives in confirmCallBack
        // under callBackSign, without one a message asks the user to select rows.
        BillList billLists = this.getControl(sign);
        if (billLists.getSelectedRows().size() > 0) {
            // 删除提示
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackSign, this);
            String strs =String.format(ResManager.loadKDString("确认删除？","MultiorgsupdemPlugin_6",SCMC_MPDATE_FORM, new Object[0]));
            // 展示是否删除
            this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            this.getView().showMessage(ResManager.loadKDString("请先选择数据。","MultiorgsupdemPlugin_7",SCMC_MPDATE_FORM, new Object[0]));
        }
    }

    /**
     * @description: 删除单据后删除其节点数据
     * @return: void
     */
    private void deleteMulitAfterDeleteNode(AfterDoOperationEventArgs e) {
        // successPkIds are the ids of the deleted records; all their node rows, enabled or
        // disabled, are then removed by parentdnyid, with the ids passed as strings.
        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
        List<String> idList = new ArrayList<>(8);
        for (Object o:successPkIds) {
            idList.add(o.toString());
        }
        // 删除节点
        DeleteServiceHelper.delete(NODEDETAILS, new QFilter[]{new QFilter(PARENTDNYID,QCP.in,idList)});
        // The tracking map refers to rows that were just deleted, so it is dropped before the view
        // closes.
        getPageCache().remove(NODEMESSAGE);
        logger.info("deleteMulitAfterDeleteNode :"+idList.toString());
        this.getView().close();
    }

    /**
     * 功能描述: 删除数据停用数据
     * @return: void
     */
    private void deleteDisableRows() {
        // Removes every disabled row of this record, which in this class are the backup clones
        // made by saveOldDate; the count is only logged.
        int deleteNum = DeleteServiceHelper.delete(NODEDETAILS, new QFilter[]{new QFilter(PARENTDNYID, QCP.equals,getDnyId()).and(ENABLE, QCP.equals,"0")});
        logger.info("deleteDisableRows:" + deleteNum);
    }

    /**
     * 功能描述: 设置页面单据缓存
     * @return: void
     */
    private void setAddPageChache() {
        // The add custom parameter, when the opener passes one, is a base64-serialized List<Long>
        // of node ids created before this page opened.
        Object customParam = getView().getFormShowParameter().getCustomParam(ADD);
        if (customParam != null) {
            // 获取缓存
            String nodeMessage = getPageCache().get(NODEMESSAGE);
            List<Long> object = (List<Long>) SerializationUtils.deSerializeFromBase64(customParam.toString());
            // Seeds the map only when nothing is cached yet, so a repeated bind keeps the changes
            // already tracked.
            if (nodeMessage == null) {
                Map<String, List<Long>> pkIdMap = new HashMap<>();
                List<Long> longs = pkIdMap.get(ADD);
                if (longs == null) {
                    longs = new ArrayList<>(8);
                    longs.addAll(object);
                }

                // add and datachange share one list: those ids are deleted if the user closes
                // without saving, and the datachange entry makes checkClose ask first.
                pkIdMap.put(ADD, longs);
                pkIdMap.put(DATACHANGE,longs);
                getPageCache().put(NODEMESSAGE, SerializationUtils.serializeToBase64(pkIdMap));
            }

        }
    }

    /**
     * The import page gets the section sign, this record's id and the current tracking map, and
     * returns the extended map to closedCallBack under msplan_initimportpage.
     */
    private void openInitImportPage(String operationKey) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(INITIMPORTPAGE);
        formShowParameter.setCustomParam(SIGN, getSign(operationKey));
        formShowParameter.setCustomParam(PARENTDNYID, getDnyId());
        formShowParameter.setCustomParam(NODEMESSAGE, getPageCache().get(NODEMESSAGE));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, INITIMPORTPAGE));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 功能描述: 获取页面标识
     *
     * @param operationKey
     * @return: java.lang.String
     */
    public String getSign(String operationKey) {
        // Maps toolbar keys to sections: imp and exp mean supplyorg, import and export mean
        // stocksupply, anything else all; e.g. exp leads getUrl to the supply network template.
        if(IMP.equals(operationKey) || EXP.equals(operationKey)){
            return SUPPLYORG;
        }else if(IMPORT.equals(operationKey) || EXPORT.equals(operationKey)){
            return STOCKSUPPLY;
        } else{
            return ALL;
        }

    }

    /**
     * 功能描述: 获取excel文件Url
     * @param: operationKey
     * @return: java.lang.String
     */
    private String getUrl(String operationKey) {
        // 获取导出的方案sign
        String sign = getSign(operationKey);
        // The path is resolved on the class path by exportDataToExcel; English sessions use fixed
        // file names for the two sections, other languages take the path from the resource
        // strings, and the all case always does.
        String url;
        // 获取模板文件路径
        if (SUPPLYORG .equals(sign)) {
            if ("en-US".equals(Lang.get().getLangTag())) {
                url = "multiorgsupdem/supply Network Template.xlsx";
            } else {
                url = ResManager.loadKDString("multiorgsupdem/供应关系网络模板.xlsx","MultiorgsupdemPlugin_8",SCMC_MPDATE_FORM, new Object[0]);
            }
        } else if (STOCKSUPPLY.equals(sign)) {
            if ("en-US".equals(Lang.get().getLangTag())) {
                url = "multiorgsupdem/stock supply strategy import template.xlsx";
            } else {
                url = ResManager.loadKDString("multiorgsupdem/库存供应策略引入模板.xlsx","MultiorgsupdemPlugin_9",SCMC_MPDATE_FORM, new Object[0]);
            }
        } else {
            url = ResManager.loadKDString("multiorgsupdem/供需关系网络&库存供应策略引入模板.xlsx","MultiorgsupdemPlugin_10",SCMC_MPDATE_FORM, new Object[0]);
        }

        return url;
    }

    /**
     * 功能描述: 导出文本方案
     *
     * @param operationKey
     * @return: void
     */
    private void exportDataToExcel(String operationKey) {
        // 获取导出模板地址
        String url = getUrl(operationKey);
        // 获取 excel 模板流
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(url);) {
            // 获取导出的数据
            String billListSign = getBillListSign(operationKey);
            // The template stream is closed by the try-with-resources; any exception while
            // building, filling or storing the workbook is logged and rethrown as a business
            // exception with its message.
            XSSFWorkbook book = new XSSFWorkbook(in);
            // 获取导出的名称
            String fileName = getFileName(operationKey);
            // 设置 excel 中的值
            setExcelData(book, billListSign);
            // 执行导出
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // writeFile returns the URL of a temporary file, and the download action makes the
            // client fetch it.
            clientViewProxy.addAction("download", writeFile(book, fileName));

        } catch (Exception ex) {
            logger.info("exportDataToExcel:" + ex);
            throw new KDBizException(ex.getMessage());
        }

    }

    /**
     * 功能描述: 获取文件名称
     *
     * @param operationKey
     * @return: java.lang.String
     */
    private String getFileName(String operationKey) {
        // Chooses the download name with the same exp/export split as getSign; writeFile appends
        // the .xlsx extension.
        String sign = "";
        if (EXP.equals(operationKey)) {
            sign =ResManager.loadKDString("供应关系网络--导出数据","MultiorgsupdemPlugin_11",SCMC_MPDATE_FORM, new Object[0]);
        } else if (EXPORT.equals(operationKey)) {
            sign =ResManager.loadKDString("库存供应策略--导出数据","MultiorgsupdemPlugin_12",SCMC_MPDATE_FORM, new Object[0]);
        } else {
            sign =ResManager.loadKDString("供需关系网络&库存供应策略--导出数据","MultiorgsupdemPlugin_13",SCMC_MPDATE_FORM, new Object[0]);
        }
        return sign;
    }

    /**
     * 功能描述: 获取对应列表标识
     *
     * @param operationKey
     * @return: java.lang.String
     */
    private String getBillListSign(String operationKey) {
        // exp reads from billlistap and export from billlistap1; the all fallback makes
        // getExcelData ignore selections and query every row.
        String sign = "";
        if (EXP.equals(operationKey)) {
            sign = BILLLISTAP;
        } else if (EXPORT.equals(operationKey)) {
            sign = BILLLISTAPS;
        } else {
            sign = ALL;
        }
        return sign;
    }

    /**
     * 功能描述: 设置文本内容
     *
     * @param book
     * @return: void
     */
    private void setExcelData(XSSFWorkbook book, String sign) {

        // Only the first sheet of the template is filled.
        XSSFSheet firstSheet = book.getSheetAt(0);
        // 获取导出的模板数据
        DynamicObject[] excelData = getExcelData(sign);
        // An empty result stops the export with a no-data message instead of downloading the bare
        // template.
        if (excelData.length == 0) {
            throw new KDBizException(ResManager.loadKDString("无数据可导出。","MultiorgsupdemPlugin_22",SCMC_MPDATE_FORM, new Object[0]));
        }
        if (BILLLISTAP.equals(sign)) {
            setSupplyOrgExcelDataToCell(firstSheet, excelData, sign);
        } else if (BILLLISTAPS.equals(sign)) {
            setStockSupplyExcelDataToCell(firstSheet, excelData, sign);
        } else {
            setAllExcelDataToCell(firstSheet, excelData, sign);
        }

    }

    /**
     * @description: 导出所有数据
     * @param: [firstSheet, excelData, sign]
     * @return: void
     */
    private void setAllExcelDataToCell(XSSFSheet firstSheet, DynamicObject[] excelData, String sign) {
        return ;
    }

    /**
     * @description: 导出库存供应策略数据
     * @param: [firstSheet, excelData, sign]
     * @return: void
     */
    private void setStockSupplyExcelDataToCell(XSSFSheet firstSheet, DynamicObject[] excelData, String sign) {
        // Column index to property path, 33 entries for the stock section.
        Map<Integer, String> map = getFiledMap(sign);
        // Data starts at zero-based row 4, below the template's header rows; each node fills a
        // block of rows, one per row of its largest entry.
        int beginRow = 4;
        for (DynamicObject dynamicObject : excelData) {
            // 获取要循环的个数
            int size = getMaxSize(dynamicObject,STOCKSORGENTRENTRYENTITY, STOCKSETUPENTRYENTITY, MATERIALSETUP, 0);
            // E.g. 2 storage org rows, 3 stock setup rows and 1 material row make a block of 3
            // rows, and the next node starts 3 rows lower; a node with none of these entries gets
            // no rows at all.
            for (int i = beginRow; i < size+beginRow; i++) {
                XSSFRow row = creatRow(firstSheet, i);
                // j runs up to map.size() inclusive, so one extra cell past the mapped columns is
                // created and left blank.
                for (int j = 0; j < map.size()+1; j++) {
                    creatCell(row, j);
                    // 需求组织，默认供应及其他设置所属行
                    if (j < 3) {
                        // Columns 0 to 2 are header fields written on the block's first row only.
                        putBodtimeToExcel(i, beginRow, dynamicObject, map, j, row);
                    }else if(j < 7){
                        // Columns 3 to 6 hold the comma-joined numbers or names of the
                        // multi-valued stock type and status.
                        putStockTypeAndStatusToExcel(i, beginRow, dynamicObject, map, j, row,false);
                    }else if(j < 11){
                        // Columns 7 to 10 come from the storage org entry; below column 9 the path
                        // reaches through a base data object, from 9 on it names an entry field
                        // directly.
                        putStockOrgToExcel(i, beginRow, dynamicObject, map, j, row,9);
                    }else if(j < 12){
                        // Column 11 is the stock setup choice, translated to text through
                        // stockList.
                        putStockSetToExcel(i, beginRow, dynamicObject, map, j, row);
                    }else if(j < 21){
                        // Columns 12 to 20 come from the stock setup entry, with direct entry
                        // fields from column 19 on.
                        putStockToExcel(i, beginRow, dynamicObject, map, j, row,19);
                    }else if(j < 33){
                        // Columns 21 to 32 come from the material setup entry, with direct entry
                        // fields from column 31 on; the lookup is the same as for the storage org
                        // entry.
                        putStockOrgToExcel(i, beginRow, dynamicObject, map, j, row,31);
                    }
                }
            }
            // Advance past the block just written, so blocks never overlap.
            beginRow += size;
        }
    }

    /**
     * 功能描述: 放置单行表头字段到 Excel
     * @return: void
     */
    private void putBodtimeToExcel(int rowNum, int beginRow, DynamicObject dynamicObject, Map<Integer, String> map, int cellNum, XSSFRow row) {
        // Writes the plain header property of the column (stockdemandorg number or name, or
        // bodtime) once per block, on its first row.
        if (rowNum == beginRow) {
            row.getCell(cellNum).setCellValue(dynamicObject.getString(map.get(cellNum)));
        }
    }

    /**
     * 功能描述: 放置库存设置分录到 Excel
     * @return: void
     */
    private void putStockToExcel(int rowNum, int beginRow, DynamicObject dynamicObject, Map<Integer, String> map, int cellNum, XSSFRow row,int dnyNum) {
        // The path splits into entry, base data and property, or into entry and property; rowNum -
        // beginRow picks the entry row, so block rows beyond that entry's count stay blank. E.g.
        // stocksetupentryentity.stockorg.number on the block's second row reads stockorg.number of
        // the second stock setup row.
        String[] split = map.get(cellNum).split("\\.");
        // 获取分录集合
        if (dynamicObject.getDynamicObjectCollection(split[0]).size() > rowNum - beginRow) {
            DynamicObject dynamicObject1 = dynamicObject.getDynamicObjectCollection(split[0]).get(rowNum - beginRow);

            if (cellNum < dnyNum) {
                // 所属字段赋值
                DynamicObject dynamicObject2 = dynamicObject1.getDynamicObject(split[1]);
                // An empty base data reference leaves the cell blank.
                if (dynamicObject2 != null) {
                    row.getCell(cellNum).setCellValue(dynamicObject2.getString(split[2]));
                }

            } else {
                row.getCell(cellNum).setCellValue(dynamicObject1.getString(split[1]));
            }
        }
    }

    /**
     * 功能描述: 放置库存设置到 Excel
     * @return: void
     */
    private void putStockSetToExcel(int rowNum, int beginRow, DynamicObject dynamicObject, Map<Integer, String> map, int cellNum, XSSFRow row) {
        // 获取单行赋值
        if (rowNum == beginRow) {
            // An empty option leaves the cell blank; otherwise the stored value, counted from one,
            // indexes stockList, e.g. 3 gives its third text.
            if(dynamicObject.getString(map.get(cellNum)).isEmpty()){
                row.getCell(cellNum).setCellValue("");
            }else {
                row.getCell(cellNum).setCellValue(stockList.get(dynamicObject.getInt(map.get(cellNum))-1));
            }
        }
    }

    /**
     * 功能描述: 放置库存仓库到 Excel
     * @return: void
     */
    private void putStockOrgToExcel(int rowNum, int beginRow, DynamicObject dynamicObject, Map<Integer, String> map, int cellNum, XSSFRow row,int dnyNum) {
        // Same lookup as putStockToExcel: columns below dnyNum use a three-part path through base
        // data, later columns a two-part path to an entry field.
        String[] split = map.get(cellNum).split("\\.");
        // 获取分录集合
        if (dynamicObject.getDynamicObjectCollection(split[0]).size() > rowNum - beginRow) {
            DynamicObject dynamicObject1 = dynamicObject.getDynamicObjectCollection(split[0]).get(rowNum - beginRow);
            if (cellNum < dnyNum) {
                // 所属字段赋值
                DynamicObject dynamicObject2 = dynamicObject1.getDynamicObject(split[1]);
                if (dynamicObject2 != null) {
                    row.getCell(cellNum).setCellValue(dynamicObject2.getString(split[2]));
                }
            } else {
                row.getCell(cellNum).setCellValue(dynamicObject1.getString(split[1]));
            }
        }
    }

    /**
     * 功能描述: 放置库存单据类型和状态到 Excel
     * @param: isAll 是否为导出全部数据
     * @return: void
     */
    private void putStockTypeAndStatusToExcel(int rowNum, int beginRow, DynamicObject dynamicObject, Map<Integer, String> map, int cellNum, XSSFRow row,boolean isAll) {
        // 获取单行赋值
        if (rowNum == beginRow) {
            // stocktype and stockstatus are multi-valued: each collection row reaches its base
            // data through fbasedataid, and all values are joined with commas on the block's first
            // row.
            String[] split = map.get(cellNum).split("\\.");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(split[0]);
            // An empty collection leaves the cell blank.
            if(dynamicObjectCollection.size() == 0){
                return;
            }
            String number = "";
            String name = "";
            // Odd columns take numbers and even columns names; isAll, meant for exporting all
            // data, shifts that parity by one. E.g. column 3 with types T1 and T2 gives "T1,T2",
            // and column 4 gives their names.
            int cellnum_n = cellNum;
            // 导出所有的情况时
            if(isAll){
                cellnum_n += 1;
            }
            for (DynamicObject dynamicObject1 :dynamicObjectCollection) {
                if(cellnum_n % 2 !=0){
                    // 拼接编码
                    if(number.isEmpty()){
                        number = dynamicObject1.getDynamicObject("fbasedataid").getString(NUMBER) ;
                    }else {
                        number = number +"," +dynamicObject1.getDynamicObject("fbasedataid").getString(NUMBER) ;
                    }
                }else {
                    // 拼接名字
                    if(name.isEmpty()){
                        name = dynamicObject1.getDynamicObject("fbasedataid").getString(NAME);
                    }else {
                        name = name+","+dynamicObject1.getDynamicObject("fbasedataid").getString(NAME);
                    }
                }
            }

            if(cellnum_n % 2 !=0){
                row.getCell(cellNum).setCellValue(number);
            }else {

                row.getCell(cellNum).setCellValue(name);
            }
        }
    }

    /**
     * 功能描述: 导出供应组织数据
     * @return: void
     */
    private void setSupplyOrgExcelDataToCell(XSSFSheet firstSheet, DynamicObject[] excelData, String sign) {
        // Column index to property path, 15 entries for the supply section.
        Map<Integer, String> map = getFiledMap(sign);
        // Same block layout as the stock export: data starts at zero-based row 4, and each node's
        // block is as tall as its largest entry among default supply, material and supply org
        // rows.
        int beginRow = 4;
        for (DynamicObject dynamicObject : excelData) {
            // 获取候补供应组织集合
            List<Map<String, String>> spcialList = getSpcialMap(dynamicObject);
            // 获取要循环的个数
            int size = getMaxSize(dynamicObject,DEFAULTSUPPLY, MATERIALENTRYENTITY, SUPPLYORGENTRYENTITY, 0);
            for (int i = beginRow; i < size+beginRow; i++) {
                XSSFRow row = creatRow(firstSheet, i);
                for (int j = 0; j < map.size()+1; j++) {
                    creatCell(row, j);
                    // 需求组织，默认供应及其他设置所属行
                    if (j < 2) {
                        // Columns 0 and 1 are the demand org, 2 to 5 the default supply entry, 6
                        // to 14 the alternative rows built by getSpcialMap, one map per block row;
                        // j reaches one past the mapped columns and that cell stays blank.
                        putDemandOrgToCell(i, beginRow, dynamicObject, map, j, row);
                    } else if (j < 6) {
                        putDefaultSupplyToCell(i, beginRow, dynamicObject, map, j, row);
                    } else if (j < 15) {
                        putSpcialSupplyToCell(i, beginRow, map, j, row, spcialList);
                    }
                }
            }
            beginRow += size;
        }

    }

    /**
     * 功能描述: 创建行
     * @return: org.apache.poi.xssf.usermodel.XSSFRow
     */
    private XSSFRow creatRow(XSSFSheet firstSheet, int rowNum) {
        // Reuses a row the template already has, so its formatting is kept; creates one only when
        // absent.
        XSSFRow row = firstSheet.getRow(rowNum);
        if (row == null) {
            row = firstSheet.createRow(rowNum);
        }
        return row;
    }

    /**
     * 功能描述: 创建列
     * @return: org.apache.poi.xssf.usermodel.XSSFCell
     */
    private XSSFCell creatCell(XSSFRow row, int cellNum) {
        // Reuses an existing template cell, keeping its style, and creates one only when absent;
        // callers fetch it again by index afterwards.
        XSSFCell cell = row.getCell(cellNum);
        if (cell == null) {
            cell = row.createCell(cellNum);
        }
        return cell;
    }

    /**
     * 功能描述: 放置候补供应组织到 Excel
     * @return: void
     */
    private void putSpcialSupplyToCell(int rowNum, int beginRow, Map<Integer, String> map, int cellNum, XSSFRow row, List<Map<String, String>> spcialList) {
        // Block row i takes the i-th prepared map, and the cell stays blank when the node has
        // fewer maps; the column's path is also the key into that map, e.g. column 11 reads
        // supplyorg.number.
        int i = rowNum - beginRow;
        int size = spcialList.size();

        if (size == 0 || size <= i) {
            return;
        }
        // 获取单行赋值
        Map<String, String> map1 = spcialList.get(rowNum - beginRow);
        row.getCell(cellNum).setCellValue(map1.get(map.get(cellNum)));


    }

    /**
     * 功能描述: 放置默认供应到 Excel
     * @return: void
     */
    private void putDefaultSupplyToCell(int rowNum, int beginRow, DynamicObject dynamicObject, Map<Integer, String> map, int cellNum, XSSFRow row) {

        // Columns 2 and 3 read defaultsupplyorg through a three-part path; columns 4 and 5 read
        // supplyratio and defaultsupplyrule directly from the default supply row matching this
        // block row.
        String[] split = map.get(cellNum).split("\\.");
        if (dynamicObject.getDynamicObjectCollection(split[0]).size() > rowNum - beginRow) {
            DynamicObject dynamicObject1 = dynamicObject.getDynamicObjectCollection(split[0]).get(rowNum - beginRow);

            if (cellNum < 4) {
                // 所属字段赋值
                DynamicObject dynamicObject2 = dynamicObject1.getDynamicObject(split[1]);
                if (dynamicObject2 != null) {
                    row.getCell(cellNum).setCellValue(dynamicObject2.getString(split[2]));
                }

            } else {
                // 供应规则赋值
                row.getCell(cellNum).setCellValue(dynamicObject1.getString(split[1]));
                // The rule is stored as a number counted from one and replaced by its ruleList
                // text, e.g. 2 becomes the second rule; an empty value ends as a blank cell.
                if (split[1].contains("rule")) {
                    String ruleValue = dynamicObject1.getString(split[1]);
                    String rule = "";
                    if (!ruleValue.isEmpty()) {
                        rule = ruleList.get(Integer.parseInt(ruleValue) - 1);
                    }
                    row.getCell(cellNum).setCellValue(rule);
                }
            }

        }
    }

    /**
     * 功能描述: 放置需求组织到 Excel
     * @return: void
     */
    private void putDemandOrgToCell(int rowNum, int beginRow, DynamicObject dynamicObject, Map<Integer, String> map, int cellNum, XSSFRow row) {
        // 获取单行赋值
        if (rowNum == beginRow) {
            // Written on the block's first row only; when the node has no demand org, the stock
            // demand org is written instead, column 0 taking the number and column 1 the name.
            String demandOrg = dynamicObject.getString(map.get(cellNum));

            if(demandOrg == null || demandOrg.isEmpty()){
                // 从库存供应策略取需求组织数据
                if(cellNum == 0){
                    demandOrg = dynamicObject.getString("stockdemandorg.number");
                }else{
                    demandOrg = dynamicObject.getString("stockdemandorg.name");
                }
            }
            row.getCell(cellNum).setCellValue(demandOrg);
        }
    }

    /**
     * 功能描述: 获取 导出数据分录中的候补供应组织集合
     * @return: java.util.List<java.util.Map<java.lang.String, java.lang.String>>
     */
    private List<Map<String, String>> getSpcialMap(DynamicObject dynamicObject) {
        // Groups both the material rows and the supply org rows by the number of their supply org
        // group, then pairs them row by row within each group.
        Map<String, List<DynamicObject>> supplyBaseOrg_ma = getSupplyBaseOrg(dynamicObject, MATERIALENTRYENTITY, "msupplyorggroup");
        Map<String, List<DynamicObject>> supplyBaseOrg_su = getSupplyBaseOrg(dynamicObject, SUPPLYORGENTRYENTITY, "ssupplyorggroup");
        logger.info("getSpcialMap:" + supplyBaseOrg_ma.toString() + "supplyBaseOrg_su:" + supplyBaseOrg_su.toString());
        List<Map<String, String>> listMap = new ArrayList<>(8);
        // Only groups that occur among the material rows are visited, and HashMap order decides
        // the order of the groups in the output.
        for (Map.Entry<String, List<DynamicObject>> map : supplyBaseOrg_ma.entrySet()) {
            String key = map.getKey();
            List<DynamicObject> value = map.getValue();
            List<DynamicObject> list = supplyBaseOrg_su.getOrDefault(key, new ArrayList<>(0));
            int i = 0;
            // 候补供应组织行数多于需求物料行数时
            if (list.size() > value.size()) {

                for (DynamicObject dynamicObject1 : list) {
                    Map<String, String> valueMap = new HashMap<>(8);
                    valueMap.put("supplyorg.number", dynamicObject1.getDynamicObject(SUPPLYORG).getString(NUMBER));
                    valueMap.put("supplyorg.name", dynamicObject1.getDynamicObject(SUPPLYORG).getString(NAME));
                    valueMap.put("supplyproportion", dynamicObject1.getString("supplyproportion"));
                    String ruleValue = dynamicObject1.getString("supplyrule");
                    if (!ruleValue.isEmpty()) {
                        // Stored rule values count from one, so 1 maps to the first ruleList text;
                        // an empty rule stays empty.
                        ruleValue = ruleList.get(Integer.parseInt(ruleValue) - 1);
                    }
                    valueMap.put("supplyrule", ruleValue);
                    if (value.size() > i) {
                        DynamicObject dynamicObject2 = value.get(i);
                        valueMap.put("msupplyorggroup.number", dynamicObject2.getDynamicObject("msupplyorggroup").getString(NUMBER));
                        valueMap.put("msupplyorggroup.name", dynamicObject2.getDynamicObject("msupplyorggroup").getString(NAME));
                        valueMap.put("materialnumber.number", dynamicObject2.getDynamicObject("materialnumber").getString(NUMBER));
                        valueMap.put("materialnumber.name", dynamicObject2.getDynamicObject("materialnumber").getString(NAME));
                        valueMap.put("materialnumber.modelnum", dynamicObject2.getDynamicObject("materialnumber").getString("modelnum"));
                    }
                    i += 1;
                    listMap.add(valueMap);
                }
            } else {

                // Material rows lead here, and a supply row is attached while the supply side
                // still has one at the same position.
                for (DynamicObject dynamicObject2 : value) {
                    Map<String, String> valueMap = new HashMap<>(8);
                    valueMap.put("msupplyorggroup.number", dynamicObject2.getDynamicObject("msupplyorggroup").getString(NUMBER));
                    valueMap.put("msupplyorggroup.name", dynamicObject2.getDynamicObject("msupplyorggroup").getString(NAME));
                    valueMap.put("materialnumber.number", dynamicObject2.getDynamicObject("materialnumber").getString(NUMBER));
                    valueMap.put("materialnumber.name", dynamicObject2.getDynamicObject("materialnumber").getString(NAME));
                    valueMap.put("materialnumber.modelnum", dynamicObject2.getDynamicObject("materialnumber").getString("modelnum"));
                    if (list.size() > i) {
                        DynamicObject dynamicObject1 = list.get(i);
                        valueMap.put("supplyorg.number", dynamicObject1.getDynamicObject(SUPPLYORG).getString(NUMBER));
                        valueMap.put("supplyorg.name", dynamicObject1.getDynamicObject(SUPPLYORG).getString(NAME));
                        valueMap.put("supplyproportion", dynamicObject1.getString("supplyproportion"));
                        String ruleValue = dynamicObject1.getString("supplyrule");
                        if (!ruleValue.isEmpty()) {
                            ruleValue = ruleList.get(Integer.parseInt(ruleValue) - 1);
                        }
                        valueMap.put("supplyrule", ruleValue);

                    }
                    i += 1;
                    listMap.add(valueMap);
                }
            }
        }

        return listMap;
    }

    /**
     * 功能描述: 获取导出行后的，供应组织品组关系集合
     * @return: java.util.Map<java.lang.String, java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    private Map<String, List<DynamicObject>> getSupplyBaseOrg(DynamicObject dynamicObject, String entitySign, String filedSign) {
        // Maps each supply org group number to the entry rows carrying it, in entry order; rows
        // without a group are left out. E.g. rows with groups G1, G2, G1 give G1 two rows and G2
        // one.
        Map<String, List<DynamicObject>> map_su = new HashMap<>(16);
        DynamicObjectCollection supplyorgentryentity = dynamicObject.getDynamicObjectCollection(entitySign);

        for (DynamicObject dynamicObject1 : supplyorgentryentity) {
            DynamicObject ssupplyorggroup = dynamicObject1.getDynamicObject(filedSign);
            if (ssupplyorggroup != null) {
                String number = ssupplyorggroup.getString(NUMBER);
                if (map_su.containsKey(number)) {
                    List<DynamicObject> list = map_su.get(number);
                    list.add(dynamicObject1);
                } else {
                    List<DynamicObject> list = new ArrayList<>(8);
                    list.add(dynamicObject1);
                    map_su.put(number, list);
                }
            }
        }
        return map_su;
    }

    /**
     * 功能描述: 获取最大的 sizevalue
     * @return: int
     */
    private int getMaxSize(DynamicObject dynamicObject,String entity,String entity1,String entity2, int sizeValue) {
        // Largest of the three collection sizes, raised to sizeValue if that is larger; callers
        // pass 0, so e.g. sizes 2, 5 and 1 give 5, and three empty entries give 0.
        int size = 0;
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entity);
        DynamicObjectCollection materialCollection = dynamicObject.getDynamicObjectCollection(entity1);
        DynamicObjectCollection supplyorgCollection = dynamicObject.getDynamicObjectCollection(entity2);
        if (dynamicObjectCollection.size() > materialCollection.size()) {
            size = dynamicObjectCollection.size();
        } else {
            size = materialCollection.size();
        }

        if (size < supplyorgCollection.size()) {
            size = supplyorgCollection.size();
        }

        if (size < sizeValue) {
            size = sizeValue;
        }

        return size;
    }

    /**
     * 功能描述: 获取数据模型对应集合
     * @return: java.util.Map<java.lang.Integer, java.lang.String>
     */
    private Map<Integer, String> getFiledMap(String sign) {
        // 定义需要获取的字段
        Map<Integer, String> map = new HashMap<Integer, String>(16);
        // 供给关系
        if (BILLLISTAP.equals(sign)) {
            // Each value is a property path: a single name for header fields, entry.field, or
            // entry.basedata.field; the writers split on dots and read parts 0 to 2 accordingly.
            // Any other sign yields an empty map.
            map.put(0, "demandorg.number");
            map.put(1, "demandorg.name");
            map.put(2, DEFAULTSUPPLY+".defaultsupplyorg.number");
            map.put(3, DEFAULTSUPPLY+".defaultsupplyorg.name");
            map.put(4, DEFAULTSUPPLY+".supplyratio");
            map.put(5, DEFAULTSUPPLY+".defaultsupplyrule");
            map.put(6, "msupplyorggroup.number");
            map.put(7, "msupplyorggroup.name");
            map.put(8, "materialnumber.number");
            map.put(9, "materialnumber.name");
            map.put(10, "materialnumber.modelnum");
            map.put(11, "supplyorg.number");
            map.put(12, "supplyorg.name");
            map.put(13, "supplyproportion");
            map.put(14, "supplyrule");

        } else if (BILLLISTAPS.equals(sign)) {
            // Stock section columns: 0-2 header, 3-6 multi-valued type and status, 7-10 storage
            // org entry, 11 stock setup, 12-20 stock setup entry, 21-32 material setup entry.
            map.put(0, "stockdemandorg.number");
            map.put(1, "stockdemandorg.name");
            map.put(2, "bodtime");
            map.put(3, "stocktype.number");
            map.put(4, "stocktype.name");
            map.put(5, "stockstatus.number");
            map.put(6, "stockstatus.name");
            map.put(7, STOCKSORGENTRENTRYENTITY+".storageorg.number");
            map.put(8, STOCKSORGENTRENTRYENTITY+".storageorg.name");
            map.put(9, STOCKSORGENTRENTRYENTITY+".priority");
            map.put(10, STOCKSORGENTRENTRYENTITY+".stockscale");
            map.put(11, "stocksetup");
            map.put(12, STOCKSETUPENTRYENTITY+".stockorg.number");
            map.put(13, STOCKSETUPENTRYENTITY+".stockorg.name");
            map.put(14, STOCKSETUPENTRYENTITY+".stocknumber.number");
            map.put(15, STOCKSETUPENTRYENTITY+".stocknumber.name");
            map.put(16, STOCKSETUPENTRYENTITY+".stockindex.number");
            map.put(17, STOCKSETUPENTRYENTITY+".stockindex.name");
            map.put(18, STOCKSETUPENTRYENTITY + ".stocknumber.address");
            map.put(19, STOCKSETUPENTRYENTITY+".supplypriority");
            map.put(20, STOCKSETUPENTRYENTITY+".wastewarehouse");
            map.put(21, MATERIALSETUP+".materiel.number");
            map.put(22, MATERIALSETUP+".materiel.name");
            map.put(23, MATERIALSETUP+".materiel.modelnum");
            map.put(24, MATERIALSETUP+".materialorg.number");
            map.put(25, MATERIALSETUP+".materialorg.name");
            map.put(26, MATERIALSETUP+".stock.number");
            map.put(27, MATERIALSETUP+".stock.name");
            map.put(28, MATERIALSETUP+".stockindexs.number");
            map.put(29, MATERIALSETUP+".stockindexs.name");
            map.put(30, MATERIALSETUP + ".stock.address");
            map.put(31, MATERIALSETUP + ".prioritylevel");
            map.put(32, MATERIALSETUP+".stockratio");
        }
        return map;
    }

    /**
     * 功能描述: 获取导出数据
     *
     * @return: kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] getExcelData(String sign) {
        // For a list key the selected rows decide what is exported; for all no list is read.
        ListSelectedRowCollection selectedRows = null;
        if(!ALL.equals(sign)){
            BillList billList = this.getControl(sign);
            selectedRows = billList.getSelectedRows();
        }

        String org="";
        // The org that must be set depends on the section: demandorg for the supply list,
        // stockdemandorg for anything else.
        if(BILLLISTAP.equals(sign)){
            org = DEMANDORG;
        }else {
            org = STOCKDEMANDORG;
        }
        String selectField = ID;

        // 定义供需关系网络的ID的集合
        List<Long> list = new ArrayList<>(8);

        // No selection means a full export of this record's enabled rows that have that org set,
        // so disabled backup clones are never exported.
        if(selectedRows == null || selectedRows.size() == 0){// 为空则全量导出

            DynamicObjectCollection query = QueryServiceHelper.query(NODEDETAILS, selectField, new QFilter[]{new QFilter(PARENTDNYID, QCP.equals, getDnyId()).and(ENABLE, QCP.equals, "1").and(org, QCP.not_equals, 0L)});
            for (DynamicObject dynamicObject : query) {
                list.add(dynamicObject.getLong(ID));
            }

        } else {// 不为空则勾选

            // Selected rows contribute the ids of their nodes.
            for (ListSelectedRow selectedRow : selectedRows) {
                list.add((Long) selectedRow.getPrimaryKeyValue());
            }

        }

        // Full node objects are loaded so the writers can read every entry collection.
        return BusinessDataServiceHelper.load(list.toArray(), getNodeDnyType());
    }
    /**
     * 功能描述: 生成文件并放到缓存中
     * @return: java.lang.String
     */
    public String writeFile(XSSFWorkbook wb, String fileName) throws IOException {
        // Serializes the workbook in memory and stores the bytes in the temporary file cache under
        // the given name plus .xlsx, returning the URL to download it from.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // Both streams are closed in the finally block even when writing or storing fails.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
        return url;
    }

    /**
     * @description: 筛选可整条删除的节点，并清除仅部分删除节点的组织
     * @param: [sign, pkidMap, load]
     * @return: java.util.Map<java.lang.Long, java.lang.Object>
     */
    private Map<Long, Object> checkSelect(String sign, Map<Long, List<Long>> pkidMap, DynamicObject[] load) {
        // pkidMap maps each node id to the entry ids the user picked from it; the returned map
        // holds the nodes that should be deleted whole.
        Map<Long, Object> map = new HashMap<>(8);
        boolean isUpdata = false;
        List<Long> list = new ArrayList<>(8);
        Map<Long,List<Long>> getplangram = getplangram();
        for (DynamicObject dynamicObject : load) {
            Long pkValue = (Long) dynamicObject.getPkValue();
            List<Long> longs = pkidMap.get(pkValue);
            DynamicObjectCollection defaultsupply = dynamicObject.getDynamicObjectCollection(DEFAULTSUPPLY);
            DynamicObjectCollection showentity = dynamicObject.getDynamicObjectCollection(SHOWENTITY);
            // Supply side: a node is affected only when every one of its default supply rows was
            // picked (the counts are compared); a partial pick leaves it out, so only the picked
            // entries get deleted later.
            if (BILLLISTAP.equals(sign)) {
                if (longs != null) {
                    if (longs.size() == defaultsupply.size()) {
                        // If the node still has a stock part it must survive, so its demand org
                        // and group text are cleared instead, unless a plan program of this record
                        // references the org; then the node is returned so checkmOrg reports it.
                        if (showentity != null && showentity.size() != 0) {
                            if(!isNeedSetNull(dynamicObject,getplangram,"demandorg")){
                                // 清除需求组织
                                isUpdata = true;
                                dynamicObject.set(DEMANDORG,null);
                                dynamicObject.set(SUPPLYORGGROUPTEXT,null);
                            } else {
                                map.put(pkValue, dynamicObject);
                            }
                        } else {
                            // No stock part remains, so the whole node can go.
                            map.put(pkValue, dynamicObject);
                        }
                    }

                }
            } else {
                // Stock side mirrors the supply side, comparing the picked ids with the showentity
                // rows and checking for a default supply part.
                if (longs != null) {
                    if (longs.size() == showentity.size()) {
                        if (defaultsupply != null && defaultsupply.size() != 0) {
                            if(!isNeedSetNull(dynamicObject,getplangram,"stockdemandorg")){
                                // 清除存放
                                isUpdata = true;
                                // Clearing the stock part also drops its type and status; the ids
                                // of its material setup rows are gathered under key -1 of pkidMap
                                // for deleteStockData to delete.
                                dynamicObject.set(STOCKDEMANDORG,null);
                                dynamicObject.set(STOCKTYPE,null);
                                dynamicObject.set(STOCKSTATUS,null);
                                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(MATERIALSETUP);
                                if(dynamicObjectCollection != null && dynamicObjectCollection.size()!=0){
                                    for (DynamicObject dynamicObject1:dynamicObjectCollection) {
                                        list.add(dynamicObject1.getLong(ID));
                                    }
                                    pkidMap.put(-1L,list);
                                }
                            } else {
                                map.put(pkValue, dynamicObject);
                            }
                        } else {
                            map.put(pkValue, dynamicObject);
                        }
                    }
                }
            }
        }
        // Cleared nodes are written back in one update of the whole loaded array; callers that
        // only validate run this inside a rolled-back transaction.
        if (isUpdata) {
            SaveServiceHelper.update(load);
        }
        return map;
    }

    /**
     * @description: 判断组织是否被当前方案引用
     * @return:
     */
    private boolean isNeedSetNull(DynamicObject dynamicObject,Map<Long, List<Long>> getplangram,String sign) {
        // True when the org list getplangram holds for this record's id contains the node's org
        // under sign; then the org may not be cleared.
        Long aLong = dynamicObject.getDynamicObject(sign).getLong(ID);
        List<Long> list1 = getplangram.get(this.getModel().getDataEntity().getLong(ID));
        if(list1 != null && list1.size() != 0){
            if(list1.contains(aLong)){
                return true;
            }else {
                return false;
            }
        }
        return false;
    }

    /**
     * 功能描述: 删除页面多于数据
     * @return: void
     */
    private void deletePerPageSaveDny() {
        // Runs after a successful save, submit or audit: the clones are no longer needed for a
        // rollback, so they are deleted and the tracking map is dropped.
        try{
            // 删除数据
            getPageCache().remove(ADD);
            // 获取组织节点缓存
            String dny = getPageCache().get(NODEMESSAGE);
            // Nothing tracked means nothing to delete.
            if(dny == null){
                return;
            }
            Map<String,List<Long>> map = (Map<String,List<Long>>) SerializationUtils.deSerializeFromBase64(dny);
            List<Long> copyid = map.get(COPYID);
            if(copyid != null && copyid.size()!=0){
                DeleteServiceHelper.delete(NODEDETAILS, new QFilter[]{new QFilter(ID,QCP.in,copyid)});
                logger.info("deletePerPageSaveDny :" + copyid.toString());
            }
            map.clear();
            getPageCache().remove(NODEMESSAGE);

        }catch (Exception ex){
            // Failures are logged and rethrown so the user sees the message.
            logger.error("deletePerPageSaveDny:"+ex);
            throw  new KDBizException(ex.getMessage());
        }

    }

    /**
     * 功能描述: 关系视图数据初始化
     * @return: void
     */
    private void initRelationalView() {
        // Builds the graph from the enabled rows: demand org to supply org sets, node objects for
        // both roles with any saved positions, merged by pointMine, then pushed to the control.
        try {
            // 名称字典(用于存放名称,加快赋值速度)
            Map<String, String> idAndName = new HashMap<>(8);
            // 获取需求组织及其对应的供应组织数据Id
            Map<String, Set<String>> map = getSupplyAndDemandOrg(idAndName);
            // The stored layout seeds the cache only when it holds no conserve entry; after that
            // the cached value, updated by conserve events, wins.
            Object cussave_tag = this.getModel().getValue("cussave_tag");
            if(cussave_tag != null && getPageCache().get("conserve") == null){// 有固化节点缓存,过滤
                getPageCache().put("conserve",cussave_tag.toString());
            }
            Object conserve = getPageCache().get("conserve");
            List<Map<String, Object>> cast = null;
            // The layout text is a JSON list of node maps, each with an id and a position.
            if(conserve != null && !conserve.toString().isEmpty()){
                cast = (List<Map<String, Object>>) JSONUtils.cast(String.valueOf(conserve), List.class);
            }
            // 需求折线设置折线以及节点指向(数据源,名称字典,节点类型)
            Map<String, OrgNode> orgDemandNodeMap = initOrgNode(map, idAndName, DEMAND,cast);
            // 初始化所有节点指向的Id
            Map<String, Set<String>> nodePointMap = initOrgNodePointId(map);
            // 供应折线设置折线以及节点指向(数据源,名称字典,节点类型)
            Map<String, OrgNode> orgSupplyNodeMap = initOrgNode(nodePointMap, idAndName, SUPPLY,cast);
            // 反向配置需求组织节点指向数据
            pointMine(orgDemandNodeMap, orgSupplyNodeMap);
            // 数据组合
            OrgNode[] change = changeTpoArray(orgDemandNodeMap, orgSupplyNodeMap);

            initJsonData(change);
        }catch (Exception e){
            // Any failure while building the graph surfaces as a business exception.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 功能描述: 前端的数据需要根据主体重新归类
     * @return: void
     */
    private void pointMine(Map<String, OrgNode> orgDemandNodeMap, Map<String, OrgNode> orgSupplyNodeMap) {

        // Decides which single node represents an org that is both a demand org and a supply org.
        Iterator<Map.Entry<String, OrgNode>> iterator = orgDemandNodeMap.entrySet().iterator();

        while (iterator.hasNext()){
            Map.Entry<String, OrgNode> next = iterator.next();
            String key = next.getKey();
            OrgNode orgNode_d = next.getValue();
            // E.g. org D whose supply node points only to D keeps its demand node, now pointing to
            // itself, and loses the supply node; org A supplying A and C, or supplying only
            // others, loses its demand node and is shown as a supplier. A supply node with no
            // pointers changes nothing.
            if(orgSupplyNodeMap.containsKey(key)){
                // 过滤自己调自己
                OrgNode orgNode = orgSupplyNodeMap.get(key);
                String[] pointId = orgNode.getPointId();
                if (pointId.length > 0) {
                    List<String> list = Arrays.asList(pointId);
                    if(list.contains(key)){
                        if(list.size() ==1){
                            orgSupplyNodeMap.remove(key);
                            List<String> list1 = new ArrayList<>(8);
                            list1.addAll(list);
                            orgNode_d.setPointId(list1.toArray(new String[1]));
                        }else {
                            // Removing through the iterator drops the demand node without breaking
                            // the ongoing iteration.
                            iterator.remove();
                        }
                    }else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    // 删除组织提示
    private void confirmIsDel() {
        // 获取节点数据
        String eventArgs = getPageCache().get(EVENTARGS);
        // A node must have been clicked or selected first, since the eventArgs cached by those
        // events identify it.
        if(eventArgs == null || eventArgs.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("请先选择节点。","MultiorgsupdemPlugin_14",SCMC_MPDATE_FORM, new Object[0]));
        }
        // 删除提示
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ALLDELETE, this);
        String strs =String.format(ResManager.loadKDString("当前节点包含多组供需关系，本次操作将对该节点的所有供需关系生效，确认删除？（对应按钮：取消、确认）","MultiorgsupdemPlugin_15",SCMC_MPDATE_FORM, new Object[0]));
        // 展示是否删除
        this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
    }

    /**
     * 功能描述: 向关系视图控件推送节点数据
     * @return: void
     */
    private void initJsonData(OrgNode[] orgNode) {
        // Without the graph control there is nothing to push the nodes to.
        CustomControl control = (CustomControl)this.getView().getControl("customcontrolap");
        if (control == null) {
            return;
        }
        Map<String,Object> paramsMap = new HashMap<>();
        paramsMap.put("action","init");
        paramsMap.put("time", TimeServiceHelper.now().toString());
        paramsMap.put("returnData",orgNode);
        paramsMap.put("isEnglish",false);
		// isConserve tells the control whether initOrgNode applied at least one saved position.
		paramsMap.put("isConserve",isxy);
        if ("en-US".equals(Lang.get().getLangTag())) {
            paramsMap.put("isEnglish", true);
        }
        paramsMap.put("hasSearch",true);
        // isSubmit is true whenever getSatus reports the record as not editable, that is, viewed
        // or not in status A.
        if(!getSatus()){
            paramsMap.put("isSubmit",true);
        }else {
            paramsMap.put("isSubmit",false);
        }
        control.setData(paramsMap);
    }

    /**
     * 功能描述: 节点集合转换为数组
     * @return: kd.mpscmm.common.multiorgsupdem.OrgNode[]
     */
    private OrgNode[] changeTpoArray(Map<String, OrgNode> orgDemandNodeMap, Map<String, OrgNode> orgSupplyNodeMap) {
        // Demand nodes come first, then supply nodes, each in map iteration order; the array is
        // sized for both maps.
        OrgNode[] orgNodes = new OrgNode[orgDemandNodeMap.size() + orgSupplyNodeMap.size()];
        int i = 0;
        for (Map.Entry<String, OrgNode> mapEntry : orgDemandNodeMap.entrySet()) {
            orgNodes[i] = mapEntry.getValue();
            i++;
        }
        for (Map.Entry<String, OrgNode> mapEntry : orgSupplyNodeMap.entrySet()) {
            orgNodes[i] = mapEntry.getValue();
            i++;
        }
        return orgNodes;
    }

    /**
     * 功能描述: 初始化节点
     * @return: java.util.Map<java.lang.String, kd.mpscmm.common.multiorgsupdem.OrgNode>
     */
    private Map<String, OrgNode> initOrgNode(Map<String, Set<String>> nodePointMap, Map<String, String> idAndName, String sign,List<Map<String, Object>> cast) {
        // One node per map key, named from idAndName; supply nodes point to the demand orgs they
        // supply, while demand nodes list the supply orgs they are directed from.
        Map<String, OrgNode> orgNodeMap = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> mapEntry : nodePointMap.entrySet()) {

            String orgId = mapEntry.getKey();
            Set<String> value = mapEntry.getValue();
            OrgNode orgNode = new OrgNode(sign);
            orgNode.setId(String.valueOf(orgId));
            orgNode.setName(idAndName.get(orgId));
            String[] pointId = value.toArray(new String[value.size()]);
            if (SUPPLY.equals(sign)) {
                orgNode.setPointId(pointId);
            } else {
                orgNode.setBeDirectedId(pointId);
            }

            orgNodeMap.put(orgId, orgNode);
        }

        // Saved positions are applied by id; numbers parsed as Double are truncated, e.g. 120.7
        // becomes 120, Integer values are used as they are, and other types leave the coordinate
        // untouched.
        if(cast != null){
            // 写入坐标信息
            for (Map<String, Object> map:cast) {
                Object object = map.get(ID);
                if(object != null && !object.toString().isEmpty()){
                    OrgNode orgNode = orgNodeMap.get(object.toString());
                    if(orgNode != null){
						// Set as soon as any saved position matches a node.
						isxy = true;
                        Map<String, Object> map1 = (Map<String, Object>) map.get("position");

                        if(map1.get("x") instanceof Double){
                            double x = (double) map1.get("x");
                            orgNode.setX((int) x);
                        }else if(map1.get("x") instanceof Integer){
                            orgNode.setX( (Integer) map1.get("x"));
                        }
                        if(map1.get("y") instanceof Double){
                            double y = (double) map1.get("y");

                            orgNode.setY((int) y);
                        }else if(map1.get("y") instanceof Integer){
                            orgNode.setY((Integer) map1.get("y"));
                        }

                    }
                }
            }
        }

        return orgNodeMap;
    }

    /**
     * 功能描述: 反向记录指向关系ID
     * @return: java.util.Map<java.lang.String, java.util.Set < java.lang.String>>
     */
    private Map<String, Set<String>> initOrgNodePointId(Map<String, Set<String>> map) {
        // Inverts demand-to-supply sets into supply-to-demand sets, e.g. {A:[B,C], D:[B]} becomes
        // {B:[A,D], C:[A]}.
        Map<String, Set<String>> nodePoint = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> mapEntry : map.entrySet()) {
            // 需求组织
            String orgId = mapEntry.getKey();
            // 供应组织
            Set<String> value = mapEntry.getValue();
            for (String id : value) {
                if (nodePoint.containsKey(id)) {
                    Set<String> list = nodePoint.get(id);
                    list.add(orgId);
                } else {
                    Set<String> list = new HashSet<>(8);
                    list.add(orgId);

                    nodePoint.put(id, list);
                }
            }
        }
        return nodePoint;
    }

    /**
     * 功能描述: 双击节点---选中节点删除
     * @return: void
     */
    private void deleteNode() {

        // Deletes what the cached node stands for, after the user confirmed in confirmCallBack.
        String eventArgs = getPageCache().get(EVENTARGS);
        try {
            // No cached node, nothing to do.
            if(eventArgs == null || eventArgs.isEmpty()){
                return;
            }
            Map<String, Object> cast = (Map<String, Object>) JSONUtils.cast(eventArgs, Map.class);

            Set<Long> nodeIdList = new HashSet<>(16);
            // 计划方案ID
            Object pkValue = getModel().getDataEntity().getPkValue();

            // A demand node removes every enabled row with that demand org, unless a plan program
            // of this record references the org.
            if(DEMAND.equals(cast.get(TYPE))){// 为需求组织

                nodeIdList.add(Long.parseLong((String) cast.get(ID)));

                // 查询有没有对应组织的供需关系
                Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(NODEDETAILS, "id,demandorg", new QFilter[]{new QFilter(PARENTDNYID, QCP.equals, pkValue.toString()).and(DEMANDORG, QCP.in,nodeIdList).and(ENABLE,QCP.equals,"1")});
                DynamicObject[] dynamicObjects = objectDynamicObjectMap.values().toArray(new DynamicObject[objectDynamicObjectMap.size()]);
                String number = dynamicObjects[0].getDynamicObject(DEMANDORG).getString(NUMBER);
                // isNeedDel returns false for a referenced org; the tip names its number and
                // nothing changes.
                if(!isNeedDel((Long) pkValue,Long.parseLong((String) cast.get(ID)))){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s:组织已被“计划方案定义”多组织供需关系“字段引用。\n","MultiorgsupdemPlugin_25",SCMC_MPDATE_FORM, new Object[0]),number));
                    return;
                }
                Set<Long> longs = changeToSet(objectDynamicObjectMap.keySet());
                // 保存
                copyDny(longs);
                // The rows were backed up just before, so closing without saving can restore them.
                DeleteServiceHelper.delete(getNodeDnyType(),longs.toArray());
                return;
            }else {// 为供应组织

                // A supply node carries beDirectedId (orgs it is directed from) and pointId
                // (demand orgs it supplies) as lists of strings.
                List<Long> beDirectedIdCodesLong = new ArrayList<>(8) ;

                // 判断有无对需求组织数据的信息
                if(cast.get(BEDIRECTEDID) != null){
                    List<String> beDirectedId = (List<String>) cast.get(BEDIRECTEDID);

                    beDirectedIdCodesLong = beDirectedId.stream().map(Long::parseLong).collect(Collectors.toList());
                }
                // 定义需求组织ID
                List<Long> pointIdCodesLong = new ArrayList<>(8);

                // 判断有无对需求组织数据的信息(形成关系的组织)
                if(cast.get(POINTID) != null){
                    List<String> pointId = (List<String>) cast.get(POINTID);

                    pointIdCodesLong = pointId.stream().map(Long::parseLong).collect(Collectors.toList());
                }

                // 节点同时作为需求组织时，先删除其作为需求组织的数据
                if(beDirectedIdCodesLong.size() != 0){
                    // When the org also has demand rows, those rows are checked and deleted first,
                    // just as for a demand node.
                    Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(NODEDETAILS, "id,demandorg", new QFilter[]{new QFilter(PARENTDNYID, QCP.equals, pkValue.toString()).and(DEMANDORG, QCP.equals,Long.parseLong((String) cast.get(ID))).and(ENABLE,QCP.equals,"1")});
                    List<String> tipMessage = new ArrayList<>(8);
                    Map<Long,Object> loads = new HashMap<>(8);
                    for (Map.Entry<Object,DynamicObject> map:objectDynamicObjectMap.entrySet()) {

                        loads.put((Long) map.getKey(),map.getValue());
                    }
                    boolean status = checkmOrg(loads, tipMessage, DEMANDORG);
                    if(!status){
                        for (String s : tipMessage) {
                            this.getView().showTipNotification(s);
                        }
                        return;
                    }

                    nodeIdList.add((Long) objectDynamicObjectMap.keySet().toArray()[0]);
                    copyDny(nodeIdList);
                    DeleteServiceHelper.delete(getNodeDnyType(),objectDynamicObjectMap.keySet().toArray());
                }
                // Next the rows of the pointed demand orgs that name this org as a default
                // supplier are loaded, and the matching default supply entry ids are collected per
                // node and in total.
                Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(NODEDETAILS, "id,defaultsupply,defaultsupply.defaultsupplyorg", new QFilter[]{new QFilter(PARENTDNYID, QCP.equals,pkValue.toString()).and(DEMANDORG, QCP.in,pointIdCodesLong).and(ENABLE,QCP.equals,"1").and("defaultsupply.defaultsupplyorg.id", QCP.equals,Long.parseLong((String)cast.get(ID)))});

                Map<Long,List<Long>> map = new HashMap<>(8);
                List<Long> allNeedDele = new ArrayList<>(8);

                for (Map.Entry<Object,DynamicObject> mapEntry:objectDynamicObjectMap.entrySet()) {
                    DynamicObject value = mapEntry.getValue();
                    Long primaryKeyValue = (Long) mapEntry.getKey();
                    List<Long> longs = map.get(primaryKeyValue);
                    if(longs == null){
                        longs = new ArrayList<>(8);
                    }
                    Object entryPrimaryKeyValue = value.get(DEFAULTSUPPLY);
                    if(entryPrimaryKeyValue != null){
                        DynamicObjectCollection defaultsupplys = (DynamicObjectCollection) entryPrimaryKeyValue;
                        for (DynamicObject dynamicObject:defaultsupplys) {
                            if(cast.get(ID).toString().equals(dynamicObject.getDynamicObject("defaultsupplyorg").getString("id"))){
                                allNeedDele.add(Long.valueOf(dynamicObject.getLong("id")));
                                longs.add(Long.valueOf(dynamicObject.getLong("id")));
                            }
                        }
                    }
                    map.put(primaryKeyValue,longs);
                    nodeIdList.add(primaryKeyValue);

                }

                DynamicObject[] load = BusinessDataServiceHelper.load(map.keySet().toArray(), getNodeDnyType());
                // checkSelect decides per node: all default supply rows picked and no stock part
                // means whole deletion, a stock part means the demand org is cleared; checkmOrg
                // then vetoes orgs referenced by plan programs.
                Map<Long, Object> longObjectMap = checkSelect(BILLLISTAP,map,load);
                List<String> tipMessage = new ArrayList<>(8);
                boolean status = checkmOrg(longObjectMap, tipMessage, DEMANDORG);
                if(status){
                    copyDny(nodeIdList);
                    logger.info("deleteNode:" + longObjectMap.toString()+"allNeedDele:" + allNeedDele.toString());
                    // 删除供应组织数据
                    StringBuilder sql =new StringBuilder("delete from t_mrp_defaultsupply where FEntryID in (");
                    for (Long s : allNeedDele) {
                        sql.append(s).append(",");
                    }
                    // The entries are removed by SQL on t_mrp_defaultsupply; e.g. ids 11 and 12
                    // give "in (11,12)" once the trailing comma becomes the closing bracket, and
                    // an empty list runs no statement.
                    if(allNeedDele.size() != 0){
                        sql.replace(sql.length()-1, sql.length(), ")");
                        DB.execute(DBRoute.of("scm"), sql.toString());
                    }

                    // 删除主数据
                    DeleteServiceHelper.delete(getNodeDnyType(),longObjectMap.keySet().toArray());
                    // The deleted node must not stay cached as the target of another delete.
                    getPageCache().remove(EVENTARGS);
                }else {
                    for (String s : tipMessage) {
                        this.getView().showTipNotification(s);
                    }
                    return;
                }

            }

        }catch (Exception ex){
            logger.error(ex.toString());
            throw new KDBizException(ex.getMessage());
        }


    }

    /**
     * @description: 判断是否能移除
     * @return:
     */
    private boolean checkmOrg(Map<Long, Object> loads, List<String> tipMessage, String sign) {
        // 计划方案ID
        Object pkValue = getModel().getDataEntity().getPkValue();
        // Checks every node and collects one tip per referenced org rather than stopping at the
        // first; the result is false if any org is referenced.
        boolean status = true;
        Collection<Object> load = loads.values();
        for (Object object : load) {
            long aLong = ((DynamicObject) object).getDynamicObject(sign).getLong(ID);
            if(!isNeedDel((Long) pkValue,aLong)){
                String number = ((DynamicObject) object).getDynamicObject(sign).getString(NUMBER);
                tipMessage.add(String.format(ResManager.loadKDString("%s:组织已被“计划方案定义”多组织供需关系“字段引用。\n","MultiorgsupdemPlugin_25",SCMC_MPDATE_FORM, new Object[0]),number));
                status = false;
            }
        }
        return status;
    }

    /**
     * @description: 判断是否可删
     * @param: [pkValue, orgId]
     * @return: boolean true为可删除 false为不可删除
     */
    private boolean isNeedDel(Long pkValue,Long orgId){
        // True means deletable: the record has no plan program list, an empty list, or a list
        // without this org; e.g. list [100, 200] with org 200 gives false.
        Map<Long, List<Long>> getplangram = getplangram();
        // 需要从方案中获取 组织
        List<Long> list = getplangram.get(pkValue);
        if(list != null){
            if(list.size() == 0){
                return true;
            }else {
                if(list.contains(orgId)){
                    return false;
                }else {
                    return true;
                }
            }
        }
        return true;
    }

    private Set<Long> changeToSet(Set<Object> objects) {
        Set<Long> set = new HashSet<>(objects.size());
        for (Object object : objects) {
            set.add((Long) object);
        }
        return set;
    }

    /**
     * 功能描述: 获取供应组织和需求组织数据Id
     * @return: java.util.Map<java.lang.String, java.util.Set<java.lang.String>>
     */
    private Map<String,Set<String>> getSupplyAndDemandOrg(Map<String, String> idAndName) {
        // 定义供需关系数据返回值
        Map<String,Set<String>> map = new HashMap<>(8);
        // 计划方案ID
        Object pkValue = getModel().getDataEntity().getPkValue();
        // The query returns one flat row per default supply entry, so a node with two suppliers
        // yields two rows.
        String field = "id,demandorg,demandorg.id,demandorg.name,defaultsupply.defaultsupplyorg.id,defaultsupply.defaultsupplyorg.name,nodenumber";
        DynamicObjectCollection query = QueryServiceHelper.query(NODEDETAILS, field, new QFilter[]{new QFilter(PARENTDNYID, QCP.equals, pkValue.toString()).and(ENABLE, QCP.equals, "1")});
        // 需求组织Id
        String demandorgid ;
        // 默认供应组织Id
        String defaultsupplyorgId ;
        // 需求组织名称
        String demandorgName;
        // 默认供应组织名称
        String defaultsupplyorgName ;
        for (DynamicObject dynamicObject : query) {
            demandorgid = dynamicObject.getString("demandorg.id");
            demandorgName = dynamicObject.getString("demandorg.name");
            // 获取 供应组织Id
            defaultsupplyorgId = dynamicObject.getString("defaultsupply.defaultsupplyorg.id");
            defaultsupplyorgName = dynamicObject.getString("defaultsupply.defaultsupplyorg.name");

            // Rows without a demand org, such as stock-only nodes, add nothing to the graph.
            if(demandorgid == null || demandorgid.isEmpty() || "0".equals(demandorgid)){// 为空时排除
                continue;
            }
            // 存入字典
            idAndName.put(demandorgid,demandorgName);
            idAndName.put(defaultsupplyorgId,defaultsupplyorgName);
            // E.g. rows (A,B), (A,C) and (D,empty) give {A:{B,C}, D:{}}; the names of both orgs go
            // into idAndName.
            if(map.containsKey(demandorgid)){
                Set<String> list = map.get(demandorgid);
                list.add(defaultsupplyorgId);
            }else {
                Set<String> list = new HashSet<>(8);
                if(defaultsupplyorgId != null && !defaultsupplyorgId.isEmpty()){// 空值排除
                    list.add(defaultsupplyorgId);
                }
                map.put(demandorgid,list);
            }
        }

        return map;
    }

    /**
     * 功能描述: 放弃修改关闭时还原节点数据
     * @return: void
     */
    private void deleteChangeDataAndSaveOldData() {

        // Reached from the close confirmation, which checkClose shows only when the tracking map
        // is cached and has a datachange entry.
        try {
            // 获取缓存
            String dny = getPageCache().get(NODEMESSAGE);

            Map<String, List<Long>> map = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(dny);
            logger.info("nodeMessage:"+map.toString());
            //第一步 删除新增的单据
            List<Long> add = map.get(ADD);
            // Step one: nodes created in this session are deleted.
            if(add!= null && add.size() !=0){
                DeleteServiceHelper.delete(NODEDETAILS, new QFilter[]{new QFilter(ID,QCP.in,add)});
            }

            // 第二步 启用拷贝单据
            List<Long> copyid = map.get(COPYID);
            if(copyid != null && copyid.size()!=0){
                // Step two: the backup clones become live again with enable set to 1.
                DynamicObject[] load = BusinessDataServiceHelper.load(copyid.toArray(), getNodeDnyType());
                for (DynamicObject dynamicObject:load) {
                    dynamicObject.set(ENABLE,1);
                }
                SaveServiceHelper.update(load);
            }

            // 第三步 删除对应拷贝单据
            List<Long> alreadycopy = map.get(ALREADYCOPY);
            // Step three: the originals that were backed up, and so may have been edited, are
            // deleted, leaving the clones in their place.
            if(alreadycopy != null && alreadycopy.size()!=0){
                DeleteServiceHelper.delete(NODEDETAILS, new QFilter[]{new QFilter(ID,QCP.in,alreadycopy)});
            }
        }catch (Exception ex){
            logger.error(ex.toString());
            throw new KDBizException(ex.getMessage());
        }


    }

    /**
     * 功能描述: 获取节点详情数据类型
     *
     * @return: kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType
     */
    public DynamicObjectType getNodeDnyType() {
        // A blank node object is created only to obtain its type for the load and delete calls.
        return ORM.create().newDynamicObject(NODEDETAILS).getDynamicObjectType();
    }

    /**
     * 功能描述: 设置BillList过滤条件
     *
     * @return: void
     */
    private void setBillListFilter(String sign) {
        // Shows only live rows of this record, and per list only those with its org set,
        // stockdemandorg for billlistap1 and demandorg for billlistap, so disabled backups never
        // appear.
        List<QFilter> qFlist = new ArrayList<>(8);
        BillList billList = this.getControl(sign);
        // 组装过滤
        qFlist.add(new QFilter(PARENTDNYID, QCP.equals, getDnyId()).and(ENABLE, QCP.equals, "1"));
        if(BILLLISTAPS.equals(sign)){
            qFlist.add(new QFilter(STOCKDEMANDORG, QCP.not_equals, 0));
        }else {
            qFlist.add(new QFilter(DEMANDORG, QCP.not_equals, 0));
        }

        // 设置过滤
        billList.setDataPermQFilters(qFlist);
        // 清除选中状态
        billList.setClearSelection(Boolean.valueOf(true));
        // 更新数据
        billList.refresh();
    }

    /**
     * @description: 关闭前校验是否有未保存的修改
     * @return: void
     */
    private void checkClose() {

        // 获取缓存
        String returnData = getPageCache().get(NODEMESSAGE);
        // With no tracking map the page closes, unless the layout moved, in which case getIsMove
        // shows its own prompt.
        if(returnData == null){
            if(!getIsMove()){
                // 关闭页面
                getView().close();
            }

            return;
        }

        // 获取页面缓存数据
        Map<String,List<Long>> map = (Map<String,List<Long>>) SerializationUtils.deSerializeFromBase64(returnData);
        // Without a datachange entry the map's clones are deleted and the map dropped, and the
        // page closes without asking unless the layout moved.
        if(map.get(DATACHANGE) == null){
            // 需要删除拷贝数据
            List<Long> copyid = map.get(COPYID);
            if(copyid != null && copyid.size() != 0){
                DeleteServiceHelper.delete(getNodeDnyType(), copyid.toArray());
            }
            // 清空缓存
            getPageCache().remove(NODEMESSAGE);
            if(!getIsMove()){
                // 关闭页面
                getView().close();
            }
        }else {
            // 关闭提示
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE, this);
            // Otherwise the user must confirm; Yes arrives in confirmCallBack under bar_close and
            // rolls the session back.
            String strs = String.format(ResManager.loadKDString("您还未保存当前节点，直接退出您的修改将会被清除。","MultiorgsupdemPlugin_16",SCMC_MPDATE_FORM, new Object[0]));
            // 展示是否关闭
            this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    /**
     * @description: 判断是否为移动状态
     * @return: boolean
     */
    public boolean getIsMove() {
        // Not a pure query: when the layout moved it shows the close_st prompt and returns true,
        // so callers skip their own close.
        boolean ishave = false;
        String isMove = getPageCache().get(ISMOVE);
        if(isMove != null){
            // 关闭提示
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE_ST, this);
            String strs = String.format(ResManager.loadKDString("您还未保存当前节点视图，直接退出您的修改将会被清除。","MultiorgsupdemPlugin_28",SCMC_MPDATE_FORM, new Object[0]));
            // 展示是否关闭
            this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
            return true;
        }
        return ishave;
    }
    /**
     * 功能描述: 删除 供应策略
     *
     * @return: void
     */
    private void deleteSupplyData() {
        // Deletes the picked default supply entries of the supply list, and whole nodes where
        // checkSelect finds nothing else left.
        try {
            BillList billList = this.getControl(BILLLISTAP);

            // 获取选中的行数据集合
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Set<Long> nodeIdList = new HashSet<>(16);
            Map<Long, List<Long>> map = new HashMap<>(8);

            // 要删除的子分录数据
            Object[] ob = new Object[selectedRows.size()];
            // 获取行数据集中主分录 ID
            for (int i = 0; i < selectedRows.size(); i++) {
                // 过滤井字行
                if (selectedRows.get(i).getRowKey() >= 0) {
                    // Negative row keys are skipped; for the others, the node id collects its
                    // entry ids, leaving out null or 0.
                    Long primaryKeyValue = (Long) selectedRows.get(i).getPrimaryKeyValue();
                    List<Long> longs = map.get(primaryKeyValue);
                    if(longs == null){
                        longs = new ArrayList<>(8);
                    }
                    Object entryPrimaryKeyValue = selectedRows.get(i).getEntryPrimaryKeyValue();
                    if(entryPrimaryKeyValue != null && (long)entryPrimaryKeyValue !=0){
                        longs.add((Long) entryPrimaryKeyValue);
                    }
                    map.put(primaryKeyValue,longs);
                    // ob keeps the entry id at the selection's position, so positions of skipped
                    // rows stay null.
                    ob[i] = selectedRows.get(i).getEntryPrimaryKeyValue();
                    nodeIdList.add(primaryKeyValue);
                }
            }
            // 加载对应的节点数据
            DynamicObject[] load =  BusinessDataServiceHelper.load(map.keySet().toArray(), getNodeDnyType());
            List<String> tipMessage = new ArrayList<>(8);
            boolean status;
            // 先行校验，校验过程中的修改不落库
            try (TXHandle h = TX.requiresNew()) {
                // Validation runs checkSelect inside a new transaction that is always rolled back,
                // so its clearing of demand orgs is not stored before the backup is taken.
                status = checkmOrg(checkSelect(BILLLISTAP,map,load), tipMessage, DEMANDORG);
                h.markRollback();
            }
            if(!status){
                for (String s : tipMessage) {
                    this.getView().showTipNotification(s);
                }
                return;
            }

            // 做更改之前拷贝原节点信息
            copyDny(nodeIdList);
            // Reloaded because the first checkSelect changed the objects in load; the clears of
            // this second run are stored.
            load = BusinessDataServiceHelper.load(map.keySet().toArray(), getNodeDnyType());
            Map<Long, Object> longObjectMap = checkSelect(BILLLISTAP,map,load);

            // A blank entry object provides the default supply entry type for deleting by entry
            // ids.
            DynamicObject dynamicObject = ORM.create().newDynamicObject("mrp_nodedetails.defaultsupply");
            logger.info("deleteSupplyData:" + Arrays.toString(ob) + ":" + longObjectMap.toString());
            // 删除供应策略
            DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), ob);// 子实体
            // 删除节点实体
            DeleteServiceHelper.delete(getNodeDnyType(), longObjectMap.keySet().toArray());

            // 刷新列表、
            billList.refresh();

        }catch (Exception ex){
            logger.error(ex.toString());
            throw new KDBizException(ex.getMessage());
        }



    }

    /**
     * @description: 获取当前方案对应组织集合
     * @return: java.util.Map<java.lang.Long,java.util.List<java.lang.Long>>
     */
    public Map<Long, List<Long>> getplangram(){
        // 返回的Map
        Map<Long, List<Long>> listMap = new HashMap<>(8);
        // Reads every plan program whose mul is set and maps mul_id to the org id list
        // deserialized from orgrangid_tag; a program without the tag keeps the list already held
        // for its mul_id, or an empty one, while a later program with a tag replaces it.
        DynamicObject[] query = BusinessDataServiceHelper.load("mrp_planprogram","number,mul,orgrangid_tag",
                new QFilter[]{new QFilter("mul", QCP.not_equals, 0L)});

        for (DynamicObject dynamicObject : query) {
            long mul = dynamicObject.getLong("mul_id");
            String number = dynamicObject.getString(NUMBER);
            List<Long> list = listMap.get(mul);

            if(list == null){
                list = new ArrayList<>(8);
            }
            String orgrangid_tag = dynamicObject.getString("orgrangid_tag");

            if(orgrangid_tag != null && !orgrangid_tag.isEmpty()){
                list = (List<Long>) SerializationUtils.deSerializeFromBase64(orgrangid_tag);
            }
            listMap.put(mul,list);

        }

        return listMap;
    }

    /**
     * 功能描述: 删除 库存策略
     * @return: void
     */
    private void deleteStockData() {
        try {
            // Deletes the picked stock supply rows, their storage org and stock setup entries, and
            // whole nodes where checkSelect finds nothing else left.
            BillList billList = this.getControl(BILLLISTAPS);

            // 获取选中的行数据集合
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // 要删除的子分录数据
            Object[] ob = new Object[selectedRows.size()];

            Set<Long> nodeIdList = new HashSet<>(16);
            Set<Long> showIdList = new HashSet<>(16);


            List<Long> orgSetIdList = new ArrayList<>(16);
            List<Long> stockSetIdList = new ArrayList<>(16);
            Map<Long, List<Long>> map = new HashMap<>(8);
            // 获取行数据集中主分录 ID
            for (int i = 0; i < selectedRows.size(); i++) {
                // 过滤井字行
                if (selectedRows.get(i).getRowKey() >= 0) {
                    Long primaryKeyValue = (Long) selectedRows.get(i).getPrimaryKeyValue();
                    Long primaryEntryKeyValue = (Long) selectedRows.get(i).getEntryPrimaryKeyValue();
                    List<Long> longs = map.get(primaryKeyValue);
                    if(longs == null){
                        longs = new ArrayList<>(8);
                    }
                    Object entryPrimaryKeyValue = selectedRows.get(i).getEntryPrimaryKeyValue();
                    if(entryPrimaryKeyValue != null && (long)entryPrimaryKeyValue !=0){
                        longs.add((Long) entryPrimaryKeyValue);
                    }
                    map.put(primaryKeyValue,longs);
                    ob[i] = selectedRows.get(i).getEntryPrimaryKeyValue();
                    nodeIdList.add(primaryKeyValue);
                    showIdList.add(primaryEntryKeyValue);
                }
            }
            // 获取需要删除的仓库范围及库存设置分录
            querySaveEntity(showIdList, orgSetIdList, stockSetIdList, nodeIdList);
            // The storage org and stock setup entry ids found by querySaveEntity are copied into
            // arrays for the delete calls.
            Object[] ob_org = new Object[orgSetIdList.size()];
            Object[] ob_stock = new Object[stockSetIdList.size()];
            for (int i = 0; i < orgSetIdList.size(); i++) {
                ob_org[i] = orgSetIdList.get(i);
            }
            for (int i = 0; i < stockSetIdList.size(); i++) {
                ob_stock[i] = stockSetIdList.get(i);
            }
            // 组装数据
            DynamicObject dynamicObject_org = ORM.create().newDynamicObject("mrp_nodedetails.stocksorgentrentryentity");
            DynamicObject dynamicObject_stock = ORM.create().newDynamicObject("mrp_nodedetails.stocksetupentryentity");
            DynamicObject dynamicObject_show = ORM.create().newDynamicObject("mrp_nodedetails.showentity");
            DynamicObject dynamicObject_ma = ORM.create().newDynamicObject("mrp_nodedetails.materialsetup");
            // 删除数据
            String nodeMessage = getPageCache().get(NODEMESSAGE);
            // 加载对应的库存供应策略界面
            DynamicObject[] load =  BusinessDataServiceHelper.load(map.keySet().toArray(), getNodeDnyType());
            List<String> tipMessage = new ArrayList<>(8);
            boolean status;
            // 先行校验，校验过程中的修改不落库
            try (TXHandle h = TX.requiresNew()) {
                // Validation loads its own objects inside a rolled-back transaction, so load above
                // stays unchanged and no clear is stored.
                status = checkmOrg(checkSelect("billlistap1",map,BusinessDataServiceHelper.load(map.keySet().toArray(), getNodeDnyType())), tipMessage, "stockdemandorg");
                h.markRollback();
            }
            // The real work runs in a new transaction: backup, checkSelect clears on load, then
            // deletion of whole nodes, show rows, stock setup rows and storage org rows.
            try (TXHandle h = TX.requiresNew();) {
                try {

                    if(status){
                        copyDny(nodeIdList);
                        Map<Long, Object> longObjectMap = checkSelect("billlistap1",map,load);
                        logger.info("deleteStockData:"+ longObjectMap.toString() + "ob:"+ Arrays.toString(ob) + "ob_stock:" + Arrays.toString(ob_stock) + "ob_org:" + Arrays.toString(ob_org));
                        // 删除库存供应策略
                        DeleteServiceHelper.delete(getNodeDnyType(), longObjectMap.keySet().toArray());
                        // 删除子分录 对应组织
                        DeleteServiceHelper.delete(dynamicObject_show.getDataEntityType(), ob);// 子实体
                        // 删除子分录 库存设置
                        DeleteServiceHelper.delete(dynamicObject_stock.getDataEntityType(), ob_stock);
                        // 删除子分录 仓库范围
                        DeleteServiceHelper.delete(dynamicObject_org.getDataEntityType(), ob_org);
                        // 删除物料设置
                        List<Long> list = map.get(-1L);
                        // Material setup ids stored under -1 by checkSelect belong to nodes whose
                        // stock part was cleared.
                        if(list != null && list.size() != 0){
                            DeleteServiceHelper.delete(dynamicObject_ma.getDataEntityType(), list.toArray());
                        }
                        // 刷新列表、
                        billList.refresh();

                    }else {
                        for (String s : tipMessage) {
                            this.getView().showTipNotification(s);
                        }
                        return;
                    }
                } catch (Exception ex) {
                    h.markRollback();
                    // copyDny already rewrote the cached map for clones that are now rolled back,
                    // so the map from before is restored, or removed if there was none.
                    if (nodeMessage == null) {
                        getPageCache().remove(NODEMESSAGE);
                    } else {
                        getPageCache().put(NODEMESSAGE, nodeMessage);
                    }
                    throw ex;
                }
            }
        } catch (Exception ex) {
            logger.error(" MultiorgsupdemPlugin-delete ", ex);
            // Any failure is logged and wrapped in a stock supply deletion message.
            throw new KDBizException(String.format(ResManager.loadKDString("库存供应策略删除失败:%s","MultiorgsupdemPlugin_17",SCMC_MPDATE_FORM, new Object[0]),ex));
        }

    }

    /**
     * 功能描述: 拷贝节点数据并存放于 节点缓存中
     *
     * @return: void
     */

    private void copyDny(Set<Long> nodeList) {
        // 获取节点缓存
        String returnId = getPageCache().get(NODEMESSAGE);
        // 节点缓存集合
        Map<String, List<Long>> pkIdMap;
        // Starts a fresh map when nothing is tracked yet; saveOldDate changes the map in place,
        // and it is written back serialized.
        if (returnId == null) {
            pkIdMap = new HashMap<String, List<Long>>();
        } else {
            pkIdMap = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(returnId);
        }
        // 拷贝节点
        saveOldDate(nodeList, pkIdMap);
        // 设置缓存
        getPageCache().put(NODEMESSAGE, SerializationUtils.serializeToBase64(pkIdMap));
    }

    /**
     * 功能描述: 刷新列表列表数据
     * @return: void
     */
    private void billLisrRef() {
        // Both lists lose their selection and reload, since a child page may have changed either
        // section.
        BillList billList = this.getControl(BILLLISTAP);
        BillList billLists = this.getControl(BILLLISTAPS);
        // 清除选中状态
        billLists.clearSelection();
        billList.clearSelection();
        // 刷新列表
        billLists.refresh();
        billList.refresh();
    }

    /**
     * 功能描述: 保存节点数据
     * @return: void
     */
    private void saveOldDate(Set<Long> nodeList, Map<String, List<Long>> pkIdMap) {
        // 存放页面生成的数据
        List<Long> add = pkIdMap.get(ADD);
        // Nodes created in this session, listed under add, never need a backup.
        if(add == null){
            add = new ArrayList<>(8);
        }
        // No nodes given: the map is left untouched.
        if(nodeList.size() == 0){
            return;
        }
        // 存放节点拷贝数据
        List<Long> copyid = pkIdMap.get(COPYID);
        if (copyid == null) {
            copyid = new ArrayList<Long>(8);
        }
        // 已经拷贝的DNY
        List<Long> alreadycopy = pkIdMap.get(ALREADYCOPY);
        if (alreadycopy == null) {
            alreadycopy = new ArrayList<Long>(8);
        }

        // 更新对应的ID 生效值
        Object[] objects = nodeList.toArray(new Object[nodeList.size()]);
        // 获取操作前的数据
        Object[] load = BusinessDataServiceHelper.load(objects, getNodeDnyType());
        CloneUtils cloneUtils = new CloneUtils(false, true);
        List<DynamicObject> list = new ArrayList<>(8);
        // A node is cloned only when it was neither created in this session nor cloned before, so
        // each original is cloned at most once and its clone keeps the state from before the first
        // change.
        for (Object object : load) {
            DynamicObject dynamicObject = (DynamicObject) object;
            Long pkValue = (Long) dynamicObject.getPkValue();
            // 当DNY不是新增，也不是已经拷贝的
            if(!add.contains(pkValue) && !alreadycopy.contains(pkValue)){
                // 不为新增调用更改行前需要进行拷贝原数据
                DynamicObject newDyn = (DynamicObject) cloneUtils.clone(dynamicObject);
                // 拷贝数据设为停用
                newDyn.set(ENABLE, 0);
                // 置入保存列表
                list.add(newDyn);
                // 计算拷贝节点
                alreadycopy.add(pkValue);
            }

        }
        if (list.size() != 0) {
            // Clones are saved as new rows with enable 0, and their ids go under copyid; e.g. with
            // add [5] and nodes {5,7}, only 7 is cloned, its clone id joins copyid and 7 joins
            // alreadycopy.
            Object[] save = SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
            // 修改对应的已经拷贝节点
            for (Object o : save) {
                copyid.add(((DynamicObject) o).getLong(ID));
            }

        }
        // Every node not in add is listed as backed up, including those listed already.
        for (Long s:nodeList) {
            if(!add.contains(s)){
                alreadycopy.add(s);
            }
        }

        // 改变Map中的缓存数值
        pkIdMap.put(DATACHANGE,add);
        // With datachange pointing at the same add list, the map now always has the entry
        // checkClose looks for.
        pkIdMap.put(ADD, add);
        pkIdMap.put(COPYID, copyid);
        pkIdMap.put(ALREADYCOPY, alreadycopy);

    }

    /**
     * 功能描述: 根据所选的库存供应策略拿 存放分录的ID
     *
     * @return: void
     */
    private void querySaveEntity(Set<Long> showIdList, List<Long> orgSetidList, List<Long> stockSetIdList, Set<Long> nodeIdList) {
        // showIdList 要删除的所属组织分录Id

        DynamicObjectCollection query = QueryServiceHelper.query(NODEDETAILS, "id,showentity.id,showentity.storageorg1.number,showentity.orgsetid,showentity.stocksetupentryentityid", new QFilter[]{new QFilter("showentity.id", QCP.in, showIdList)});
        // 可以查出对应存放组织分录数据条数
        Map<Long, Map<String, Integer>> map = new HashMap<>(8);
        // 要删除的存放组织分录数据
        Map<Long, Map<String, Integer>> map_select = new HashMap<>(8);
        // 填充可删除存放分录
        Object[] objects = nodeIdList.toArray(new Object[nodeIdList.size()]);
        // Counts, per node and storage org number, how many show rows exist in total, and then how
        // many of them are selected.
        DynamicObject[] load = BusinessDataServiceHelper.load(objects, getNodeDnyType());

        for (DynamicObject dynamicObject : load) {
            Long id = dynamicObject.getLong(ID);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(SHOWENTITY);
            Map<String, Integer> stringIntegerMap = map.get(id);
            if (stringIntegerMap == null) {
                stringIntegerMap = new HashMap<>(8);
            }
            for (DynamicObject dynamicObject1 : dynamicObjectCollection) {
                String storageorg1 = dynamicObject1.getString("storageorg1.number");

                Integer num = stringIntegerMap.get(storageorg1);
                if (num == null) {
                    num = 1;
                } else {
                    num++;
                }
                stringIntegerMap.put(storageorg1, num);
            }
            map.put(id, stringIntegerMap);
        }

        // 填充删除存放分录
        for (DynamicObject dynamicObject : query) {
            Long id = dynamicObject.getLong(ID);
            Map<String, Integer> stringIntegerMap = map_select.get(id);
            if (stringIntegerMap == null) {
                stringIntegerMap = new HashMap<>(8);
            }

            String storageorg1 = dynamicObject.getString("showentity.storageorg1.number");

            Integer num = stringIntegerMap.get(storageorg1);
            if (num == null) {
                num = 1;
            } else {
                num++;
            }
            stringIntegerMap.put(storageorg1, num);
            map_select.put(id, stringIntegerMap);
        }

        // 统计需要删除的信息
        for (DynamicObject dynamicObject : query) {
            Long id = dynamicObject.getLong(ID);
            Map<String, Integer> stringIntegerMap = map.get(id);
            Map<String, Integer> stringIntegerMap_s = map_select.get(id);
            String storageorg1 = dynamicObject.getString("showentity.storageorg1.number");
            // A storage org entry is deleted only when all show rows for that org are selected;
            // e.g. two rows for S1 with one picked give 2 against 1 and keep it, while both picked
            // give 2 against 2 and add its orgsetid once per row.
            if (stringIntegerMap.get(storageorg1).compareTo(stringIntegerMap_s.get(storageorg1)) == 0) {
                orgSetidList.add(dynamicObject.getLong("showentity.orgsetid"));
            }
            Long aLong = dynamicObject.getLong("showentity.stocksetupentryentityid");
            // Each selected show row's linked stock setup entry is deleted when it has one.
            if (aLong != null && aLong != 0) {
                stockSetIdList.add(dynamicObject.getLong("showentity.stocksetupentryentityid"));
            }
        }
    }



    /**
     * When the page is released, disabled rows of the record it showed are deleted; the id comes
     * from the show parameter, and nothing happens without one.
     */
    @Override
    public void pageRelease(EventObject e) {

        Object source = e.getSource();
        Object pkId = null;
        if (source instanceof BaseView) {
            BaseView source1 = (BaseView) source;
            BaseShowParameter formShowParameter = (BaseShowParameter) source1.getFormShowParameter();
            pkId = formShowParameter.getPkId();
        } else if (source instanceof BillView) {
            BillShowParameter formShowParameter = (BillShowParameter) ((BillView) e.getSource()).getFormShowParameter();
            pkId = formShowParameter.getPkId();
        }
        if (pkId != null) {
            // 删除停用数据
            int deleteNum = DeleteServiceHelper.delete(NODEDETAILS, new QFilter[]{new QFilter(PARENTDNYID, QCP.equals, pkId.toString()).and(ENABLE, QCP.equals, "0")});
            logger.info("deleteDisableRows:" + deleteNum);
        }
    }

    /**
     * 功能描述: 打开节点界面
     *
     * @param id
     * @return: void
     */
    private void openNodeDetailPage(Object id, String sign) {
        FormShowParameter formShowParameter = null;
        String nodeMessage = getPageCache().get(NODEMESSAGE);
        // Child pages always get a tracking map, an empty serialized one when none is cached.
        if (nodeMessage == null) {
            nodeMessage = getPkIdMap();
        }
        if (id == null) {
            formShowParameter = new BaseShowParameter();
            formShowParameter.setFormId(NODEDETAILS);
            formShowParameter.setCustomParam(NODEMESSAGE, nodeMessage);
            String add = getPageCache().get(ADD);
            // New nodes open with add set to "1" unless the page cache holds an add entry.
            if (add == null) {
                // 设置缓存为需要增加数据
                formShowParameter.setCustomParam(ADD, "1");
            }

            if(SUPPLYORG.equals(sign)){
                formShowParameter.setCaption(ResManager.loadKDString("供应网络","MultiorgsupdemPlugin_18",SCMC_MPDATE_FORM, new Object[0]));
            }else if(STOCKSUPPLY.equals(sign)){
                formShowParameter.setCaption(ResManager.loadKDString("库存供应策略","MultiorgsupdemPlugin_19",SCMC_MPDATE_FORM, new Object[0]));
            }else if (ALL.equals(sign)) {
                // Graph calls use the layout form and receive the clicked org once; the cache
                // entry is removed so a later open starts without it.
                formShowParameter.setFormId(NODEDETAILS_LAYOUT);
                String orgId = getPageCache().get(ORGID);
                if(orgId != null){
                    formShowParameter.setCustomParam(ORGID,orgId);
                    // 清除缓存
                    getPageCache().remove(ORGID);
                }
            }


        } else {
            formShowParameter = new BaseShowParameter();


            formShowParameter.setFormId(NODEDETAILS);
            if (ALL.equals(sign)) {
                formShowParameter.setFormId(NODEDETAILS_LAYOUT);
                String orgId = getPageCache().get(ORGID);
                if(orgId != null){
                    formShowParameter.setCustomParam(ORGID,orgId);
                    // 清除缓存
                    getPageCache().remove(ORGID);
                }
            }
            // For an existing node the org field to check depends on the section: stockdemandorg
            // for stocksupply, demandorg otherwise.
            String field = "demandorg.id";
            ((BillShowParameter) formShowParameter).setPkId(id);// 设置主键
            // 设置打开页面的状态为修改
            formShowParameter.setStatus(OperationStatus.EDIT);
            // 传递需要的数值
            formShowParameter.setCustomParam(NODEMESSAGE, nodeMessage);


            if(SUPPLYORG.equals(sign)){
                formShowParameter.setCaption(ResManager.loadKDString("供应网络","MultiorgsupdemPlugin_18",SCMC_MPDATE_FORM, new Object[0]));
            }else if(STOCKSUPPLY.equals(sign)){
                formShowParameter.setCaption(ResManager.loadKDString("库存供应策略","MultiorgsupdemPlugin_19",SCMC_MPDATE_FORM, new Object[0]));
                field = "stockdemandorg.id";
            }
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(NODEDETAILS, field, new QFilter[]{new QFilter(ID, QCP.equals, id)});
            // An org referenced by a plan program of this record is flagged to the child page
            // through iseditorg, set to the sign.
            if (!isNeedDel(Long.parseLong(getDnyId()), dynamicObject.getLong(field))) {
                formShowParameter.setCustomParam("iseditorg", sign);
            }
        }
        // 自定义参数
        formShowParameter.setCustomParam(SIGN, sign);
        // status passes getSatus so the child knows whether editing is allowed; closing the child
        // fires closedCallBack with action new.
        formShowParameter.setCustomParam("status", getSatus());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);// 设置弹出样式
        formShowParameter.setCustomParam(DNY, getDnyId());// 设置节点数据Id
        formShowParameter.setCloseCallBack(new CloseCallBack(this, NEW));// 设置监听

        // 打开页面
        this.getView().showForm(formShowParameter);

    }

    /**
     * 功能描述: 获取节点 dny 序列化
     *
     * @return: java.lang.String
     */
    private String getPkIdMap() {
        Map<String, List<Long>> pkIdMap = new HashMap<String, List<Long>>();
        return SerializationUtils.serializeToBase64(pkIdMap);
    }

    /**
     * 功能描述: 获取计划方案节点的Id
     * @return: java.lang.String
     */
    public String getDnyId() {


        // The record id as a string, the form in which the filters here compare parentdnyid.
        return this.getModel().getDataEntity().getString(ID);

    }

    /**
     * 功能描述: 获取计划方案是否可编辑
     *
     * @return: java.lang.Boolean
     */
    public Boolean getSatus() {

        // Editable only when the page is not in view mode and the record status is A.
        if (OperationStatus.VIEW.name().equals(this.getView().getFormShowParameter().getStatus().name())) {
            return false;
        } else {
            if (!"A".equals(this.getModel().getValue("status"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 功能描述: 初始化下拉框
     *
     * @return: void
     */
    private void initListBox() {
        // Adds the table and relation view entries whose ids listboxClick compares.
        Listbox listboxap = this.getControl(LISTBOXAP);
        List<ListboxItem> items = new ArrayList<ListboxItem>(8);
        // 表格页面
        ListboxItem listboxItem = new ListboxItem(FROMID, ResManager.loadKDString("表格视图","MultiorgsupdemPlugin_20",SCMC_MPDATE_FORM, new Object[0]));
        // 关系页面
        ListboxItem listboxItem1 = new ListboxItem(RELATIONID, ResManager.loadKDString("关系视图","MultiorgsupdemPlugin_21",SCMC_MPDATE_FORM, new Object[0]));
        items.add(listboxItem);
        items.add(listboxItem1);

        listboxap.addItems(items);

    }
}
