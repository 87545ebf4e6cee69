// Stand-in for the Kingdee Cosmic platform class of this name: a tree control holding its nodes; a click on a node
// (the host's treeclick command) reaches the tree-node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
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

    public void updateNode(TreeNode node) {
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

    /** What the user has focused and checked in the tree. */
    public static class TreeState {
        private String focusNodeId;
        private final List<Object> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<Object> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
