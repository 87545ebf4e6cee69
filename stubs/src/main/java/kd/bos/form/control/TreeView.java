// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;

/** A tree of nodes with checked ids and a focused node, as the client keeps them. */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState state = new TreeState();

    public class TreeState {
        private final Set<String> checked = new LinkedHashSet<>();
        private String focusNodeId;

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        /** The checked nodes as the client sends them: id, parentid, text. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked) {
                TreeNode n = find(id);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id);
                m.put("parentid", n == null ? null : n.getParentid());
                m.put("text", n == null ? null : n.getText());
                list.add(m);
            }
            return list;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public Map<String, Object> getFocusNode() {
            TreeNode n = find(focusNodeId);
            Map<String, Object> m = new LinkedHashMap<>();
            if (n != null) {
                m.put("id", n.getId());
                m.put("parentid", n.getParentid());
                m.put("text", n.getText());
            }
            return m;
        }
    }

    public TreeState getTreeState() {
        return state;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeNode find(String id) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        addListener(listener);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        roots.addAll(nodes);
    }

    public void deleteAllNodes() {
        roots.clear();
        state.checked.clear();
        state.focusNodeId = null;
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
                return;
            }
        }
        TreeNode old = find(node.getId());
        if (old != null) {
            old.setText(node.getText());
            old.setChildren(node.getChildren());
            old.setDisabled(node.isDisabled());
        }
    }

    public void deleteNode(String nodeId) {
        roots.removeIf(r -> nodeId.equals(r.getId()));
        for (TreeNode r : roots) {
            r.deleteChildNode(nodeId);
        }
        state.checked.remove(nodeId);
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            state.checked.add(n.getId());
        }
    }

    public void uncheckNode(String nodeId) {
        state.checked.remove(nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        state.checked.removeAll(nodeIds);
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node == null ? null : node.getId();
    }

    public void setFocusNodeId(String nodeId) {
        state.focusNodeId = nodeId;
    }
}
