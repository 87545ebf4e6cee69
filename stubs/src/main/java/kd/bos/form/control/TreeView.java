// Stand-in for the Kingdee Cosmic platform class of this name: a tree control holding its nodes; a click on a node
// (the host's treeclick command, or one raised by code once the current event has ended) reaches the tree-node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> treeNodeCheckListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        treeNodeCheckListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        print();
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
        print();
    }

    /** Shows the tree: each node as id:text, its children in brackets. */
    private void print() {
        StringBuilder sb = new StringBuilder("  " + key + ":");
        for (TreeNode n : nodes) {
            sb.append(' ');
            print(n, sb);
        }
        kd.bos.standin.Session.print(sb.toString());
    }

    private static void print(TreeNode n, StringBuilder sb) {
        sb.append(n.getId()).append(':').append(n.getText());
        if (n.getChildren() != null && !n.getChildren().isEmpty()) {
            sb.append(" [");
            for (int i = 0; i < n.getChildren().size(); i++) {
                sb.append(i == 0 ? "" : ", ");
                print(n.getChildren().get(i), sb);
            }
            sb.append(']');
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.checkedNodeIds.clear();
    }

    public void deleteNode(String nodeId) {
        nodes.removeIf(n -> nodeId.equals(n.getId()));
        for (TreeNode n : nodes) {
            removeChild(n, nodeId);
        }
        treeState.checkedNodeIds.remove(nodeId);
    }

    private static void removeChild(TreeNode parent, String nodeId) {
        if (parent.getChildren() != null) {
            parent.getChildren().removeIf(c -> nodeId.equals(c.getId()));
            for (TreeNode c : parent.getChildren()) {
                removeChild(c, nodeId);
            }
        }
    }

    /** Checks the nodes, each with the nodes below it that may be checked (the client's cascading check). */
    public void checkNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            List<String> ids = new ArrayList<>();
            collect(findNode(n.getId()) == null ? n : findNode(n.getId()), n.getId(), ids);
            for (String id : ids) {
                if (!treeState.checkedNodeIds.contains(id)) {
                    treeState.checkedNodeIds.add(id);
                }
            }
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            uncheckNode(id);
        }
    }

    public void uncheckNode(String nodeId) {
        treeState.checkedNodeIds.remove(nodeId);
    }

    /** The node shown at the top, and the other nodes added. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The node with this id, among the nodes added and their children. */
    public TreeNode findNode(String id) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The node of that id takes the given node's text, state and children. */
    public void updateNode(TreeNode node) {
        TreeNode old = findNode(node.getId());
        if (old != null && old != node) {
            old.setText(node.getText());
            old.setDisabled(node.isDisabled());
            old.setCheckable(node.isCheckable());
            old.setColor(node.getColor());
            old.setChildren(node.getChildren());
        }
    }

    /**
     * The argument is ignored in this stub; in the platform it sets whether the tree allows
     * multiple selection.
     */
    public void setMulti(boolean multi) {
    }

    /** The client clicks the node as if the user did, once the current event has ended (if the page is still open). */
    public void treeNodeClick(String parentId, String nodeId) {
        kd.bos.standin.Session.later(() -> {
            if (view == null || kd.bos.standin.Session.view(view.getPageId()) != null) {
                click(nodeId);
            }
        });
    }

    public void showNode(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The user clicks a node: it gets the focus and the listeners are told. */
    public void click(String nodeId) {
        treeState.focusNodeId = nodeId;
        TreeNodeEvent e = new TreeNodeEvent(this, findNode(nodeId) == null ? null : findNode(nodeId).getParentid(), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** The user checks or unchecks a node: the listeners are told (and may cancel); then the node is (un)checked. */
    public void check(String nodeId, boolean checked) {
        TreeNode n = findNode(nodeId);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, n == null ? null : n.getParentid(), nodeId, checked);
        // the client (un)checks the node with the nodes below it that may be checked
        List<String> ids = new ArrayList<>();
        collect(n, nodeId, ids);
        List<String> before = new ArrayList<>(treeState.checkedNodeIds);
        for (String id : ids) {
            if (checked && !treeState.checkedNodeIds.contains(id)) {
                treeState.checkedNodeIds.add(id);
            } else if (!checked) {
                treeState.checkedNodeIds.remove(id);
            }
        }
        for (TreeNodeCheckListener l : new ArrayList<>(treeNodeCheckListeners)) {
            l.treeNodeCheck(e);
        }
        if (e.isCancel()) {
            treeState.checkedNodeIds.clear();
            treeState.checkedNodeIds.addAll(before);
        }
    }

    private static void collect(TreeNode n, String id, List<String> ids) {
        ids.add(id);
        if (n != null && n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                if (c.isCheckable() && !c.isDisabled()) {
                    collect(c, c.getId(), ids);
                }
            }
        }
    }

    /** The checked nodes as the client sends them: id, parentid, text. */
    public List<Map<String, Object>> checkedNodes() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : treeState.checkedNodeIds) {
            TreeNode n = findNode(id);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("parentid", n == null ? null : n.getParentid());
            m.put("text", n == null ? null : n.getText());
            list.add(m);
        }
        return list;
    }

    /** What the user has focused and checked in the tree. */
    public class TreeState {
        private String focusNodeId;
        private final List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return checkedNodes();
        }
    }
}
