// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

/** A tree with check boxes: its nodes, the checked node ids, and the check listeners. */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<TreeNodeCheckListener> listeners = new ArrayList<>();

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        listeners.add(listener);
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            if (n != null) {
                checked.add(n.getId());
            }
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    public TreeState getTreeState() {
        return new TreeState(new ArrayList<>(checked));
    }

    private TreeNode find(String id) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    private void mark(TreeNode n, boolean on) {
        if (on) {
            checked.add(n.getId());
        } else {
            checked.remove(n.getId());
        }
        if (n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                mark(c, on);
            }
        }
    }

    /** The user checks or unchecks a node (with its children); the listeners hear it. */
    public void check(String nodeId, boolean on) {
        TreeNode n = find(nodeId);
        if (n == null) {
            throw new IllegalArgumentException("No node " + nodeId + " in tree " + getKey());
        }
        mark(n, on);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, nodeId, on);
        for (TreeNodeCheckListener l : new ArrayList<>(listeners)) {
            l.treeNodeCheck(e);
        }
    }

    public static class TreeState {
        private final List<String> checkedNodeIds;

        TreeState(List<String> checkedNodeIds) {
            this.checkedNodeIds = checkedNodeIds;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
