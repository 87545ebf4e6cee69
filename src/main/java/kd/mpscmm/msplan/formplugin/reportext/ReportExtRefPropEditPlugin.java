/*
 * Shows a field tree built from the "treeData" custom parameter and keeps the "collist" entry in
 * step with its checked leaf nodes. Ids passed in "refProps" are checked and listed when the form
 * opens. The page cache key "selected_nodes" holds the checked ids after each change, so
 * treeNodeCheck can diff the old and new sets to add or remove rows. Removing rows by button or
 * double-click also unchecks the matching tree nodes. OK returns the row ids to the parent and
 * closes the dialog.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ReportExtRefPropEditPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener {
	/**
	 * Parsed tree, built once per plugin instance by getTreeNode; stays null while "treeData" is
	 * blank.
	 */
	private TreeNode root;

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter param = getView().getFormShowParameter();
		TreeNode treeNode = getTreeNode();
		// With no tree data nothing is shown and "selected_nodes" is never cached.
		if (treeNode == null) {
			return;
		}
		// A missing parameter gives an empty list; otherwise the parameter is a JSON array of node
		// ids.
		String refPropsStr = (String) param.getCustomParam("refProps");
		List<String> checkNodeIds = refPropsStr == null ? Collections.emptyList()
				: SerializationUtils.fromJsonString(refPropsStr, List.class);
		TreeView tree = (TreeView) getView().getControl("coltree");
		tree.addNode(treeNode);
		List<TreeNode> checkNodes = new ArrayList<>(checkNodeIds.size());
		for (String nodeId : checkNodeIds) {
			checkNodes.add(treeNode.getTreeNode(nodeId, 16));
		}
		// Rows are rebuilt before the tree is checked, so the entry already matches the checked
		// set.
		initRefProps(treeNode, checkNodeIds);
		tree.checkNodes(checkNodes);
		// Baseline for the first treeNodeCheck diff.
		getPageCache().put("selected_nodes", SerializationUtils.toJsonString(checkNodeIds));
	}

	/**
	 * Clears "collist" and adds one row per id found in the tree, keeping the id order and
	 * skipping unknown ids; a node with text "Qty" and id "qty" gets the name "Qty(qty)".
	 */
	private void initRefProps(TreeNode treeData, List<String> checkNodeIds) {
		IDataModel model = getModel();
		model.deleteEntryData("collist");
		TreeNode treeNode = null;
		int rowindex = 0;
		for (String nodeId : checkNodeIds) {
			treeNode = treeData.getTreeNode(nodeId);
			if (treeNode != null) {
				rowindex = model.createNewEntryRow("collist");
				model.setValue("col", treeNode.getId(), rowindex);
				model.setValue("col_name", treeNode.getText() + "(" + treeNode.getId() + ")", rowindex);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "removecol", "ok" });

		TreeView fieldtree = (TreeView) getView().getControl("coltree");
		fieldtree.addTreeNodeCheckListener(this);

		EntryGrid grid = (EntryGrid) getControl("collist");
		grid.addRowClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "removecol":
			removeCol();
			break;
		case "ok":
			returnData();
			break;
		default:
			break;
		}
	}

	private void removeCol() {
		EntryGrid grid = (EntryGrid) getView().getControl("collist");
		int[] rows = grid.getEntryState().getSelectedRows();
		if ((rows == null) || (rows.length == 0))
			return;
		IDataModel model = getModel();
		List<String> nodeIds = new ArrayList<>();
		for (int i : rows) {
			// Ids are read before deletion, because deleting rows shifts the later indexes.
			if (i >= 0)
				nodeIds.add((String) model.getValue("col", i));
		}
		model.deleteEntryRows("collist", rows);
		TreeView tree = (TreeView) getView().getControl("coltree");
		tree.uncheckNodes(nodeIds);
		// Re-reads the checked ids from the tree so the cache matches what the user now sees.
		getPageCache().put("selected_nodes", SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
	}

	/**
	 * Lazily parses and caches the tree; later calls reuse root even if the parameter changes.
	 */
	private TreeNode getTreeNode() {
		if (root == null) {
			FormShowParameter param = getView().getFormShowParameter();
			String treeDataStr = (String) param.getCustomParam("treeData");
			if (StringUtils.isNotBlank(treeDataStr))
				root = SerializationUtils.fromJsonString(treeDataStr, TreeNode.class);
		}
		return root;
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		TreeNode root = getTreeNode();
		TreeView tree = (TreeView) getView().getControl("coltree");
		// currChecks is the state after this event; checkNodes is the state cached before it.
		List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
		List<String> checkNodes = (List<String>) SerializationUtils
				.fromJsonString(getPageCache().get("selected_nodes"), List.class);
		IDataModel model = getModel();

		if (evt.getChecked()) {
			// removeAll leaves only the newly checked ids. Rows are added only for leaf nodes,
			// i.e. those with null children. For example, with [a] cached and [a, g, g1] now
			// checked, where g has children, only g1 gets a row.
			if ((checkNodes.isEmpty()) || (currChecks.removeAll(checkNodes))) {
				for (String id : currChecks) {
					TreeNode node = root.getTreeNode(id, 16);
					if ((node != null) && (node.getChildren() == null)) {
						int row = model.createNewEntryRow("collist");
						model.setValue("col", node.getId(), row);
						model.setValue("col_name", node.getText() + "(" + node.getId() + ")", row);
					}
				}
			}
		} else if ((currChecks.isEmpty()) || (checkNodes.removeAll(currChecks))) {
			for (int i = 0; i < checkNodes.size(); i++) {
				TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
				if ((node != null) && (node.getChildren() != null)) {
					checkNodes.remove(i);
				}
			}
			List<Integer> list = new ArrayList<>();
			// Matching row indexes are collected from last to first.
			for (int j = model.getEntryRowCount("collist") - 1; j >= 0; j--) {
				if (checkNodes.contains(model.getValue("col", j))) {
					list.add(Integer.valueOf(j));
				}
			}
			int[] rows = list.stream().mapToInt(Integer::valueOf).toArray();

			model.deleteEntryRows("collist", rows);
		}

		// Refreshes the baseline for the next check event.
		getPageCache().put("selected_nodes", SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		Control source = (Control) evt.getSource();
		if ("collist".equals(source.getKey()))
			removeCol();
	}

	/**
	 * Collects each row's col value in row order. The "refProps" value is itself a JSON array
	 * string nested inside the returned JSON map, e.g. rows qty and price give a map whose
	 * refProps is the string ["qty","price"].
	 */
	private void returnData() {
		DynamicObjectCollection colList = getModel().getEntryEntity("collist");
		Map<String, String> params = new HashMap<>();
		List<String> cols = new ArrayList<>(colList.size());
		for (DynamicObject row : colList) {
			cols.add(row.getString("col"));
		}
		params.put("refProps", SerializationUtils.toJsonString(cols));
		getView().returnDataToParent(SerializationUtils.toJsonString(params));
		getView().close();
	}
}
