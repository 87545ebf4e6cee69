// Stand-in for the Kingdee Cosmic platform class of this name: the base plug-in of the org view schema maintenance form.
// The tree "schematree" shows a root, the tree types that getTreeTypeFilter lets through (table t_org_viewtreetype,
// node id "<fid>\<fnumber>") and below each type its schemas (bos_org_viewschema, filtered by getViewSchemaFilter,
// node id = schema id). A clicked schema is loaded into the form; the Donothing operations addnew, save and delete
// create, save and delete the schema of the focused node.
package kd.bos.orgview.orgviewmaintain;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.ai.util.JsonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;

/**
 * Rebuilds the whole schema tree from the store each time it fills it, on new data and after a
 * successful save, and keeps the built root as JSON in the page cache under
 * CACHE_SCHEMA_TREE_ROOTNODE. Only the tree type filter's property and value are used, always as
 * an equality in the SQL, so its compare operator and any and/or nests are ignored. Loading and
 * saving go through copy, which moves only properties the target's type has and skips entry
 * properties. A node counts as a schema only when its id is all digits.
 */
public class OrgViewMainTainFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final String TREE = "schematree";
    private static final String SCHEMA = "bos_org_viewschema";

    public QFilter getTreeTypeFilter() {
        return null;
    }

    public QFilter getViewSchemaFilter() {
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getControl(TREE);
        tree.addTreeNodeClickListener(this);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeNode root = buildTree();
        TreeView tree = getControl(TREE);
        tree.deleteAllNodes();
        tree.addNode(root);
        getPageCache().put("CACHE_SCHEMA_TREE_ROOTNODE", JsonUtil.encodeToString(root));
    }

    private TreeNode buildTree() {
        TreeNode root = new TreeNode("", "root", "组织视图方案");
        QFilter typeFilter = getTreeTypeFilter();
        String where = typeFilter == null ? "" : " WHERE " + typeFilter.getProperty() + " = ?";
        Object[] args = typeFilter == null ? new Object[0] : new Object[]{typeFilter.getValue()};
        for (Map<String, Object> type : Store.rows("SELECT FID, FNUMBER, FNAME FROM t_org_viewtreetype" + where + " ORDER BY FNUMBER", args)) {
            String typeNumber = String.valueOf(type.get("FNUMBER"));
            TreeNode typeNode = new TreeNode(root.getId(), type.get("FID") + "\\" + typeNumber, String.valueOf(type.get("FNAME")));
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("treetype", "=", typeNumber));
            filters.add(getViewSchemaFilter());
            filters.removeIf(f -> f == null);
            for (DynamicObject schema : QueryServiceHelper.query(SCHEMA, "id,name", filters.toArray(new QFilter[0]), "number")) {
                typeNode.addChild(new TreeNode(typeNode.getId(), schema.getString("id"), schema.getString("name")));
            }
            root.addChild(typeNode);
        }
        return root;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TreeView tree = getControl(TREE);
        String nodeId = String.valueOf(e.getNodeId());
        if (nodeId.matches("\\d+")) {
            load(nodeId);
        }
    }

    /** Shows a schema in the form. */
    protected void load(String schemaId) {
        DynamicObject shown = new DynamicObject(getModel().getDataEntityType());
        copy(BusinessDataServiceHelper.loadSingle(Long.valueOf(schemaId), SCHEMA), shown);
        shown.set("id", Long.valueOf(schemaId));
        getModel().createNewData(shown);
        getModel().setDataChanged(false);
    }

    /** The values of the properties both objects have. */
    private static void copy(DynamicObject from, DynamicObject to) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : to.getDataEntityType().getProperties()) {
            if (from.containsProperty(p.getName()) && !(p instanceof kd.bos.entity.property.EntryProp)) {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
    }

    protected void afterDeleteViewSchema() {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void pageRelease(EventObject e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        TreeView tree = getControl(TREE);
        String nodeId = tree.getTreeState().getFocusNodeId();
        switch (e.getOperateKey()) {
            case "addnew": {
                DynamicObject schema = new DynamicObject(getModel().getDataEntityType());
                schema.set("id", Store.genId());
                schema.set("treetype", "16");
                getModel().createNewData(schema);
                tree.focusNode(new TreeNode(null, schema.getString("id"), null));
                break;
            }
            case "save":
                if (e.getOperationResult() == null || e.getOperationResult().isSuccess()) {
                    DynamicObject shown = getModel().getDataEntity();
                    DynamicObject schema = QueryServiceHelper.exists(SCHEMA, new QFilter[]{new QFilter("id", "=", shown.getPkValue())})
                            ? BusinessDataServiceHelper.loadSingle(shown.getPkValue(), SCHEMA) : BusinessDataServiceHelper.newDynamicObject(SCHEMA);
                    copy(shown, schema);
                    Store.save(schema);
                    getView().showSuccessNotification("保存成功。");
                    refreshTree(getModel().getDataEntity().getString("id"));
                }
                break;
            case "delete":
                if (nodeId != null && nodeId.matches("\\d+")) {
                    Store.delete((kd.bos.entity.MainEntityType) Store.typeOf(SCHEMA), Long.valueOf(nodeId));
                    getView().showSuccessNotification("删除成功。");
                    afterDeleteViewSchema();
                }
                break;
            default:
                break;
        }
    }

    private void refreshTree(String focusId) {
        TreeNode root = buildTree();
        TreeView tree = getControl(TREE);
        tree.deleteAllNodes();
        tree.addNode(root);
        getPageCache().put("CACHE_SCHEMA_TREE_ROOTNODE", JsonUtil.encodeToString(root));
        tree.focusNode(new TreeNode(null, focusId, null));
    }
}
