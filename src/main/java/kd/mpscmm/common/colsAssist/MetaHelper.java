/*
 * Builds a TreeNode tree of an entity's fields for a picker. The root is the entity, and
 * buildNodes walks its properties recursively, so entries become branches holding their own
 * fields. Each field that the strategy accepts becomes a leaf, and a base-data field also gets one
 * child per attribute the strategy returns. Node keys are dotted paths, built from the prefix
 * passed to buildTree, so a caller can use the chosen key as a field path.
 */
package kd.mpscmm.common.colsAssist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 按选择策略构建实体的字段树：根节点为实体，子节点为表头字段与分录（含分录字段），基础资料下为其可选属性
 */
public class MetaHelper {

    private final IColsSelectStrategy strategy;

    private final MainEntityType entityType;

    public MetaHelper(IColsSelectStrategy strategy, MainEntityType entityType) {
        this.strategy = strategy;
        this.entityType = entityType;
    }

    public TreeNode buildTree(String prefix) {
        // The root has an empty parent id, and its id is the entity name, so the top-level nodes
        // point to it. Its text falls back to the name when there is no display name.
        TreeNode root = new TreeNode("", entityType.getName(), entityType.getDisplayName() == null ? entityType.getName() : entityType.getDisplayName().toString());
        root.setIsOpened(true);
        // A null prefix is treated as empty, so top-level keys are the bare property names.
        root.setChildren(buildNodes(entityType, prefix == null ? "" : prefix, root.getId()));
        return root;
    }

    private List<TreeNode> buildNodes(IDataEntityType type, String prefix, String parentId) {
        List<TreeNode> nodes = new ArrayList<>();
        for (IDataEntityProperty pro : type.getProperties()) {
            // Example: with prefix "" an entry "entryentity" has key "entryentity", and its field
            // "material" is built with prefix "entryentity." and gets key "entryentity.material".
            String key = prefix + pro.getName();
            String text = pro.getDisplayName() == null ? pro.getName() : pro.getDisplayName().toString();
            if (pro instanceof EntryProp) {
                // The recursion passes the entry's key both as the dotted prefix for its fields
                // and as their parent id.
                List<TreeNode> children = buildNodes((EntryType) ((EntryProp) pro).getItemType(), key + ".", key);
                // An entry with no selectable fields is left out entirely rather than shown as an
                // empty branch.
                if (!children.isEmpty()) {
                    TreeNode entry = new TreeNode(parentId, key, text);
                    entry.setChildren(children);
                    nodes.add(entry);
                }
                continue;
            }
            // Every "id" property is skipped at each level, whatever the strategy says. The
            // strategy is asked only about non-entry properties.
            if ("id".equals(pro.getName()) || !strategy.filterPro(pro)) {
                continue;
            }
            TreeNode node = new TreeNode(parentId, key, text);
            if (pro instanceof BasedataProp) {
                List<TreeNode> children = new ArrayList<>();
                // Each attribute child gets key "material.number" and text such as
                // "Material.number" for a base-data field "material". An empty set leaves the node
                // as a plain leaf.
                for (String col : strategy.getNeedColsOfBaseData(((BasedataProp) pro).getBaseEntityId(), (BasedataProp) pro)) {
                    children.add(new TreeNode(key, key + "." + col, text + "." + col));
                }
                if (!children.isEmpty()) {
                    node.setChildren(children);
                }
            }
            nodes.add(node);
        }
        return nodes;
    }
}
