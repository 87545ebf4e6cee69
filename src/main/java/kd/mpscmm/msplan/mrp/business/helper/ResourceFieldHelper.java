package kd.mpscmm.msplan.mrp.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 资源字段帮助类：公式设计器的字段树与函数
 */
public class ResourceFieldHelper {

	/**
	 * The whole field tree of a bill for the formula designer: the bill node, its header fields and entries, the entries'
	 * fields under them.
	 */
	public static TreeNode buildCalTreeNodes(BillTreeBuildParameter p) {
		MainEntityType type = p.getMainType();
		TreeNode bill = new TreeNode("", type.getName(), type.getDisplayName().toString());
		bill.setIsOpened(true);
		List<TreeNode> nodes = p.isIncludePKField() ? BillFieldEntityHelper.buildFldCalTreeNodes(p)
				: BillFieldEntityHelper.buildFldTreeNodes(p);
		Map<String, TreeNode> byId = new HashMap<>(16);
		for (TreeNode n : nodes) {
			byId.put(n.getId(), n);
		}
		for (TreeNode n : nodes) {
			TreeNode parent = byId.get(n.getParentid());
			(parent == null ? bill : parent).addChild(n);
		}
		return bill;
	}

	/**
	 * The function list of the formula designer (its custom parameter functiontypes).
	 */
	public static String getFuncsXML(String[] functionNames) {
		StringBuilder xml = new StringBuilder("<FunctionTypes>");
		for (String name : functionNames) {
			xml.append("<FunctionType Id=\"").append(name).append("\"/>");
		}
		return xml.append("</FunctionTypes>").toString();
	}
}
