/*
 * Extends the organisation view schema maintenance form so it shows and edits only schemas of tree
 * type 16 that are listed in the extra table t_mrp_schemecache. Each schema node a user clicks is
 * locked through a data mutex. The page cache key old_node remembers that node, so a later click,
 * addnew or page release can free the lock. Delete and save are gated by permission checks and by
 * that lock, and they keep the cache table in step: delete removes the schema's row, and a
 * successful save inserts it and marks the view's org structures as control units. Deleted node
 * ids are also kept in the page cache, so the tree is pruned again whenever the base form rebuilds
 * it or the root is clicked.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.ai.util.JsonUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orgview.orgviewmaintain.OrgViewMainTainFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.common.util.OperationLogUtil;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

public class PlanBizViewSchemaFormPlugin extends OrgViewMainTainFormPlugin {

    /**
     * Key of the tree control holding the schema nodes; every tree lookup in this form goes
     * through it.
     */
    final private static String SCHEMATREE = "schematree";
    /**
     * Entity number used both to query schemas and as the entity part of every mutex require,
     * release and lock lookup.
     */
    final private static String PLAN_VIEW = "bos_org_viewschema";
    /**
     * Page cache key for the id of the node this page last locked, so it can be released on the
     * next click, on addnew or on page release.
     */
    final private static String OLD_NODE="old_node";
    /**
     * Mutex group name passed to every require and release call here, so the locks this form takes
     * and frees match.
     */
    final private static String GROUPID="EDIT";
    private static final Log log = LogFactory.getLog(PlanBizViewSchemaFormPlugin.class);

    @Override
    public void pageRelease(EventObject e) {
        // When the page is released, the lock on the last recorded node is freed; an IOException
        // from the mutex is only logged, so closing the page never fails on it.
        super.pageRelease(e);
        if (getPageCache().get(OLD_NODE) != null) {
            String oldId = getPageCache().get(OLD_NODE);
            try (DataMutex mutex = MutexFactory.createDataMutex();) {
                mutex.release(oldId, PLAN_VIEW, GROUPID);
            } catch (IOException e1) {
                log.error(e1);
            }
        }
    }

    /**
     * Limits the base form's tree types to the one numbered 16.
     */
    public QFilter getTreeTypeFilter() {
        // 类型标识号16，维度名称-计划数据控制
        return new QFilter("fnumber", "=", "16");
    }

    /**
     * Builds the set of schemas the tree may show from every fid in t_mrp_schemecache plus the
     * default plan schema id. Example: rows 101 and 102 give id in [101, 102, default]. An empty
     * table still yields the default id alone, so the list is never empty, and the contains check
     * keeps the default from being added twice.
     */
    public QFilter getViewSchemaFilter() {
        // 过滤组织结构树的设置

        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fid from t_mrp_schemecache");

        try (DataSet set = DB.queryDataSet(PlanBizViewSchemaFormPlugin.class.getName(), new DBRoute("scm"),
                selectSql.toString());) {
            List<Long> list = new ArrayList<Long>(16);
            while (set.hasNext()) {
                Row row = set.next();
                Long id = row.getLong("fid");
                list.add(id);
            }
            // 需将默认方案ID加入到过滤器中
            if (!list.contains(PlanViewOrgHelper.PLAN_VIEW_ID))
                list.add(PlanViewOrgHelper.PLAN_VIEW_ID);
            return new QFilter("id", "in", list);
        }
    }

    // 将根目录结构修改为"计划数据控制"
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs after the base form builds the tree. It decodes the cached root node, finds the
        // first child with id 16\16, recolours it and pushes it to the client, then stores it
        // under Tree_Root so treeNodeClick can restore it.
        super.afterCreateNewData(e);
        TreeView schemaTree = this.getControl(SCHEMATREE);
        TreeNode node = (TreeNode) JsonUtil.decodeFromString(getPageCache().get("CACHE_SCHEMA_TREE_ROOTNODE"),
                TreeNode.class);
        Iterator<TreeNode> its=node.getChildren().iterator();
        while(its.hasNext()) {
            TreeNode it=its.next();
            if(!it.getId().equals("16\\16")) {
                continue;
            }
            it.setColor("#212121");
            it.setText(ResManager.loadKDString("计划数据控制", "PlanBizViewSchemaFormPlugin_6", "mmc-mrp-formplugin"));
            schemaTree.updateNode(it);
            getPageCache().put("Tree_Root", JsonUtil.encodeToString(it));
            break;
        }
        // Replays every deleteNodes entry left in the page cache, so nodes deleted earlier on this
        // page do not come back after the tree is rebuilt; any key containing the text deleteNodes
        // counts.
        Map<String, String> deletemap=getPageCache().getAll();
        Iterator<Entry<String, String>> deleteits=deletemap.entrySet().iterator();
        while(deleteits.hasNext()) {
            Entry<String, String> entry=deleteits.next();
            String key=entry.getKey();
            if(key.contains("deleteNodes")) {
                String value=entry.getValue();
                schemaTree.deleteNode(value);
            }
        }
    }

    /**
     * Logs the operation, shows the tip and cancels the operation, so the caller needs no further
     * step to stop it.
     */
    private void showErrorNotification(BeforeDoOperationEventArgs e, String operate, String operateTips, String tips) {

        OperationLogUtil.addLog(operate, operateTips);
        this.getView().showErrorNotification(tips);
        e.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only Donothing operations are handled here; their operate key selects delete, save,
        // addnew or initdata, and other keys pass through untouched.
        if (e.getSource() instanceof Donothing) {
            Donothing no = (Donothing) e.getSource();
            String operation = no.getOperateKey();
            if ("delete".equals(operation)) {
                RequestContext requestContext = RequestContext.get();
                // checkPermission returns 0 when the current user lacks the given permission item
                // for this form in the current org; a delete is then cancelled before the tree,
                // lock or table is touched.
                int flag = PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),
                        RequestContext.get().getOrgId(), this.getView().getFormShowParameter().getAppId(),
                        this.getView().getFormShowParameter().getFormId(), "4715e1f1000000ac");

                TreeView view = this.getControl(SCHEMATREE);
                String nodeId = view.getTreeState().getFocusNodeId();
                if (flag == 0) {
                    // 错误的Notification
                    this.showErrorNotification(e,
                            // 日志记录，删除，删除失败
                            ResManager.loadKDString("删除", "PlanBizViewSchemaFormPlugin_7", "mmc-mrp-formplugin"),
                            ResManager.loadKDString("删除失败，用户没有当前组织的计划管理视图[删除]操作权限。",
                                    "PlanBizViewSchemaFormPlugin_101", "mmc-mrp-formplugin"),
                            ResManager.loadKDString("您没有当前组织的计划管理视图[删除]操作权限。",
                                    "PlanBizViewSchemaFormPlugin_102", "mmc-mrp-formplugin"));
                } else {

                    // Only numeric node ids are deleted, which leaves out the root id 16\16 and
                    // keeps the later Long.parseLong from failing. Example: "1024" passes, while
                    // "16\16" does not and nothing is deleted here.
                    if (nodeId != null && nodeId.matches("\\d+")) {
                        // checkisLock also takes the lock for this user when it is free; it
                        // returns a user only when someone else holds the lock, and then the
                        // delete is stopped.
                        DynamicObject user = this.checkisLock(nodeId);
                        if (user != null) {
                            throw new KDBizException(String
                                    .format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或者联系管理员。",
                                            "PlanBizViewSchemaFormPlugin_103", "mmc-mrp-formplugin"), user.getString("name")));
                        }
                        // 释放节点上的锁
                        if (!nodeId.equals("16\\16")) {
                            try (DataMutex mutex = MutexFactory.createDataMutex();) {
                                mutex.release(nodeId, PLAN_VIEW, GROUPID);
                            } catch (IOException e1) {
                                log.error(e1);
                            }
                        }
                        // The deleted id is remembered in the page cache so afterCreateNewData and
                        // a click on the root can remove it from the tree again.
                        getPageCache().put("deleteNodes"+nodeId, nodeId);
                        view.deleteNode(nodeId);
                        // 同步删除方案缓存记录
                        long treenodeId = Long.parseLong(nodeId);
                        StringBuilder deleteSql = new StringBuilder();
                        // The IF EXISTS guard turns the delete into a no-op for schemas that were
                        // never cached.
                        deleteSql.append("IF EXISTS (SELECT 1 FROM t_mrp_schemecache WHERE fid  = ").append(treenodeId).append(')');
                        deleteSql.append(" DELETE t_mrp_schemecache where fid = ").append(treenodeId);
                        DB.execute(new DBRoute("scm"), deleteSql.toString());
                    }

                }
            } else if ("save".equals(operation)) {
                RequestContext requestContext = RequestContext.get();
                // Same check against the save permission item; when it fails,
                // showErrorNotification cancels the save.
                int flag = PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),
                        RequestContext.get().getOrgId(), this.getView().getFormShowParameter().getAppId(),
                        this.getView().getFormShowParameter().getFormId(), "4715a0df000000ac");
                if (flag == 0) {
                    this.showErrorNotification(e,
                            // 保存，保存失败，日志记录
                            ResManager.loadKDString("保存", "PlanBizViewSchemaFormPlugin_10", "mmc-mrp-formplugin"),
                            ResManager.loadKDString("保存失败，用户没有当前组织的计划管理视图[修改]操作权限。",
                                    "PlanBizViewSchemaFormPlugin_104", "mmc-mrp-formplugin"),
                            ResManager.loadKDString("您没有当前组织的计划管理视图[修改]操作权限。",
                                    "PlanBizViewSchemaFormPlugin_105", "mmc-mrp-formplugin"));
                }

                TreeView view = this.getControl(SCHEMATREE);
                String nodeId = view.getTreeState().getFocusNodeId();
                // Called before nodeId is tested for null; checkisLock returns null by itself for
                // a null id or the root, and takes no lock then.
                DynamicObject user = this.checkisLock(nodeId);
                if (nodeId != null && user != null) {
                    throw new KDBizException(String
                            .format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或者联系管理员。",
                                    "PlanBizViewSchemaFormPlugin_103", "mmc-mrp-formplugin"), user.getString("name")));
                }

                //校验编码、名称是否存在重复
                if (nodeId != null && !checkIsExist(nodeId)) {
                	// checkIsExist returns false on a clash, so the message is shown and the save
                	// is cancelled while the node's lock stays held.
                	this.getView().showErrorNotification(ResManager.loadKDString("保存失败，该组织视图方案中已存在，请重新输入。",
                    		"PlanBizViewSchemaFormPlugin_106", "mmc-mrp-formplugin"));
                	e.setCancel(true);
                }

            } else if ("addnew".equals(operation)) {
                // Before a new schema is created, the lock on the previously clicked node is
                // released; OLD_NODE itself stays in the cache.
                if (getPageCache().get(OLD_NODE) != null) {
                    String oldId = getPageCache().get(OLD_NODE);
                    try (DataMutex mutex = MutexFactory.createDataMutex();) {
                        mutex.release(oldId, PLAN_VIEW, GROUPID);
                    } catch (IOException e1) {
                        log.error(e1);
                    }
                }
            } else if ("initdata".equals(operation)) {
                // Inserts the default plan schema and its multilingual row through the sys route,
                // each guarded by IF NOT EXISTS, so repeating initdata adds nothing more; zh_CN is
                // used when no enabled language list is returned.
                String initSql = "IF NOT EXISTS (SELECT 1 FROM t_org_viewschema WHERE FID = 914427355726916608) \n"+
                        String.format("INSERT INTO t_org_viewschema(FID,FSTARTDATE,FCHECKDATE,FISDEFAULT,FMASTERID,FSTATUS,FNUMBER,FNAME,FCREATETIME,FTREETYPE,FENABLE,FMODIFIERID,FTREETYPEID,FMODIFYTIME,FENDDATE,FUSAGE,FCHECKERID,FCREATORID) VALUES (914427355726916608,{ts'2020-06-15  00:00:00'},NULL,'0',914427355726916608,'C','PlanSchemeDefault','%1$s',{ts'2020-06-15  16:03:55'},'16','1',275188253840125329,16,{ts'2020-06-15  16:04:21'},{ts'2999-12-31  00:00:00'},' ',0,275188253840125329);",ResManager.loadKDString("计划控制视图默认方案", "ExportSqlUtils_1", "mmc-mrp-formplugin"))+
                        "\nIF NOT EXISTS (SELECT 1 FROM t_org_viewschema_l WHERE FPKID = '0V=XV1=P5QIZ') \n"+
                        // 多语言表的语言取第一个启用的语言
                        String.format("INSERT INTO t_org_viewschema_l(FID,FPKID,FLOCALEID,FCOMMENT,FNAME) VALUES (914427355726916608,'0V=XV1=P5QIZ','%1$s',' ','%2$s');",
                                InteServiceHelper.getEnabledLang() == null ? "zh_CN" : InteServiceHelper.getEnabledLang().get(0).getNumber(), ResManager.loadKDString("计划控制视图默认方案", "ExportSqlUtils_1", "mmc-mrp-formplugin"));
                DB.execute(DBRoute.of("sys"), initSql);
            }

        }
    }

    /**
     * Returns false when a schema with a different id already has the model's number or name.
     * Example: while editing 1024 with number P01, if schema 2048 also has P01 the result is
     * false. A non-numeric id becomes 0, so every schema is compared.
     */
    private boolean checkIsExist(String nodeId) {
        QFilter idFilter = new QFilter("id","!=",nodeId.matches("\\d+") ? Long.valueOf(nodeId) : 0L);
        DynamicObject viewObj = this.getModel().getDataEntity();
        String number = viewObj.getString("number");
        QFilter numFilter = new QFilter("number", "=", number);
        String name = viewObj.getString("name");
        numFilter = numFilter.or(new QFilter("name", "=", name));
        // The two filters are ANDed, giving id differs AND (number matches OR name matches).
        if (QueryServiceHelper.exists(PLAN_VIEW, new QFilter[] {idFilter,numFilter})) {

            return false;
        }
        return true;
    }

    /**
     * Tries to take the lock on nodeId; when the lock is held, it looks up the holder and returns
     * that user unless it is the current user. The result is null for a null id, for the root
     * 16\16, when the lock is obtained, when it is held by oneself, or after an IOException, which
     * is only logged.
     */
    private DynamicObject checkisLock(String nodeId) {
        DynamicObject object = null;
        try (DataMutex mutex = MutexFactory.createDataMutex();) {
            if (nodeId != null && !nodeId.equals("16\\16")) {
                // A successful require leaves the lock held, so this check also locks the node for
                // the current user.
                boolean flag = mutex.require(nodeId, "mrp", PLAN_VIEW, GROUPID, true);
                if (!flag) {
                    Map<String, String> map = mutex.getLockInfo(nodeId, "mrp", PLAN_VIEW);
                    String userid = map.get("userid");
                    QFilter filer = new QFilter("id", "=", Long.valueOf(userid));
                    DynamicObject user = QueryServiceHelper.queryOne("bos_usergroup_user", "id,name",
                            new QFilter[] {filer});
                    if (!user.getString("id").equals(RequestContext.get().getUserId())) {
                        object = user;
                    }
                }
            }
        } catch (IOException e) {
            log.error(e);
        }
        return object;
    }

    // 删除方案后聚焦根节点
    protected void afterDeleteViewSchema() {
        // Moves focus back to the cached root node; nothing happens when no root was cached.
        TreeView schemaTree = this.getControl(SCHEMATREE);
        if (getPageCache().get("CACHE_SCHEMA_TREE_ROOTNODE") != null) {
            TreeNode node = (TreeNode) JsonUtil.decodeFromString(getPageCache().get("CACHE_SCHEMA_TREE_ROOTNODE"),
                    TreeNode.class);
            schemaTree.focusNode(node);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        // The focused id is read before the base handling runs; for save it is parsed as a number,
        // so it has to be a numeric schema id.
        TreeView schemaTree = this.getControl(SCHEMATREE);
        String treeId = schemaTree.getTreeState().getFocusNodeId();
        if (e.getSource() instanceof Donothing) {
            Donothing no = (Donothing) e.getSource();
            String operation = no.getOperateKey();
            if ("save".equals(operation)) {
                // 记录方案缓存
                StringBuilder insertSql = new StringBuilder();
                // Records the saved schema in the cache table, guarded so a second save of the
                // same schema adds no duplicate row; this row is what lets getViewSchemaFilter
                // include the schema later.
                insertSql.append("IF NOT EXISTS (SELECT 1 FROM t_mrp_schemecache WHERE fid  = ").append(Long.parseLong(treeId))
                        .append(") ");
                insertSql.append("insert into t_mrp_schemecache(fid) values(").append(Long.parseLong(treeId)).append(");\n");
                if (insertSql.length() > 0)
                    DB.execute(new DBRoute("scm"), insertSql.toString());

                // 将视图下非控制单元的组织结构设为控制单元
                QFilter viewfilter = new QFilter("view", "=", Long.valueOf(treeId));
                QFilter ctrlfilter = new QFilter("isctrlunit", "=", '0');
                String selectProperties = "org,isctrlunit";

                DynamicObject[] orgStrucArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties,
                        new QFilter[] {viewfilter, ctrlfilter});
                for (DynamicObject orgStrucObj : orgStrucArr) {
                    orgStrucObj.set("isctrlunit", true);
                }
                SaveServiceHelper.save(orgStrucArr);
            }

        }
        // The base handling runs only after the cache row and the control-unit updates are
        // written.
        super.afterDoOperation(e);

    }

    @Override
    protected void load(String schemaId) {

        // After the base form loads a schema, an empty enable value defaults to "1".
        super.load(schemaId);
        if (this.getModel().getValue("enable") == null) {
            this.getModel().setValue("enable", "1");
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        super.confirmCallBack(e);
        String key = e.getCallBackId();
        // Only the isexists callback from the close prompt acts here, and only Yes closes the
        // view; any other answer leaves the user editing.
        if ("isexists".equals(key) && MessageBoxResult.Yes == e.getResult()) {
            this.getView().close();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String key = evt.getItemKey();
        // For bar_new the add permission is checked first; without it the method returns before
        // super.itemClick, so the base form creates nothing.
        if ("bar_new".equals(key)) {
            RequestContext requestContext = RequestContext.get();
            int flag = PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),
                    RequestContext.get().getOrgId(), this.getView().getFormShowParameter().getAppId(),
                    this.getView().getFormShowParameter().getFormId(), "47156aff000000ac");
            if (flag == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有当前组织的计划管理试图[新增]操作权限。",
                        "PlanBizViewSchemaFormPlugin_110", "mmc-mrp-formplugin"));
                return;
            }
        } else if ("bar_close".equals(key) && this.getModel().getValue("isdatachangedflag") == Boolean.TRUE) {

            // With unsaved changes, closing waits on a confirm box whose Cancel and Yes buttons
            // get custom labels. The answer arrives in confirmCallBack under the id isexists, and
            // super.itemClick is skipped.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isexists", this);
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "PlanBizViewSchemaFormPlugin_0", "mmc-mrp-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "PlanBizViewSchemaFormPlugin_1", "mmc-mrp-formplugin"));

            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出?若不保存，将丢失这些更改。",
                    "PlanBizViewSchemaFormPlugin_111", "mmc-mrp-formplugin");
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks,
                    btnNameMaps);
            return;
        } else if ("bar_close".equals(key) && (this.getModel().getValue("isdatachangedflag") == Boolean.FALSE
                || this.getModel().getValue("isdatachangedflag") == null)) {
            // With no change recorded, or the flag unset, the view closes at once, and
            // super.itemClick still runs afterwards.
            this.getView().close();
        }

        super.itemClick(evt);

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // Clears the changed flag before the base handles the toolbar click, so the base sees the
        // model as unchanged.
        this.getModel().setDataChanged(false);
        super.beforeItemClick(evt);
    }

    // 点击节点时加锁
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Clears the changed flag so switching nodes does not count as an edit.
        this.getModel().setDataChanged(false);
        String nodeId = e.getNodeId().toString();
        TreeView schemaTree = this.getControl(SCHEMATREE);
        // A click on the root only refocuses the cached root node; the base click handling and all
        // locking are skipped, so the previous lock is kept.
        if ("16\\16".equals(nodeId)) {
            if (getPageCache().get("CACHE_SCHEMA_TREE_ROOTNODE") != null) {
                TreeNode node = (TreeNode) JsonUtil.decodeFromString(getPageCache().get("CACHE_SCHEMA_TREE_ROOTNODE"),
                        TreeNode.class);
                schemaTree.focusNode(node);
            }
            return;
        }
        super.treeNodeClick(e);
        // When the clicked node is the stored Tree_Root, it is pushed again with its changed text
        // after the base click handling, and the remembered deleted nodes are removed once more.
        String jsonNode=getPageCache().get("Tree_Root");
        if(jsonNode!=null) {
            TreeNode node=(TreeNode)JsonUtil.decodeFromString(jsonNode, TreeNode.class);
            if(nodeId.equals(node.getId())) {
                schemaTree.updateNode(node);
                Map<String, String> deletemap=getPageCache().getAll();
                Iterator<Entry<String, String>> deleteits=deletemap.entrySet().iterator();
                while(deleteits.hasNext()) {
                    Entry<String, String> entry=deleteits.next();
                    String key=entry.getKey();
                    if(key.contains("deleteNodes")) {
                        String value=entry.getValue();
                        schemaTree.deleteNode(value);
                    }
                }
            }
        }

        // iscache stays true unless another user holds the clicked node, so OLD_NODE is updated
        // only to a node this user holds; the previous lock is released first for every non-root
        // click.
        boolean iscache = true;
        // The mutex is closed in finally; an IOException on close is logged and the click still
        // completes.
        DataMutex mutex = MutexFactory.createDataMutex();
        try {
            if (getPageCache().get(OLD_NODE) != null) {
                String oldId = getPageCache().get(OLD_NODE);
                mutex.release(oldId, PLAN_VIEW, GROUPID);
            }
            if (nodeId != null && !nodeId.equals("16\\16")) {
                boolean flag = mutex.require(nodeId, "mrp", PLAN_VIEW, GROUPID, true);

                if (!flag) {
                    Map<String, String> map = mutex.getLockInfo(nodeId, "mrp", PLAN_VIEW);
                    String userid = map.get("userid");
                    // Compares the holder's id string with the current user id; a match means this
                    // user already holds the node.
                    if (!RequestContext.get().getUserId().equals(userid)) {
                        iscache = false;
                    }
                }
            }
        } finally {
            try {
                mutex.close();
            } catch (IOException e1) {
                log.error(e1);
            }
        }
        // Otherwise OLD_NODE keeps its previous id.
        if (iscache) {
            getPageCache().put(OLD_NODE, nodeId);
        }
    }

}
