// Stand-in for the Kingdee Cosmic platform class of this name: a node of a tree control or of a field tree (JSON bean).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;
    private Map<String, Object> data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode node) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(node);
    }

    public void addChild(int index, TreeNode node) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(index, node);
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /** This node or a node below it with the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The nodes of this tree (this node first, depth first) whose text contains the text, at most max of them. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String searchText, int max) {
        if (text != null && text.contains(searchText) && found.size() < max) {
            found.add(this);
        }
        if (children != null) {
            for (TreeNode c : children) {
                c.getTreeNodeListByText(found, searchText, max);
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return id + " " + text;
    }
}
