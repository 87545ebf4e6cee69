package kd.mpscmm.msplan.mrp.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 计算公式用的字段树与函数列表
 */
public class ResourceFieldHelper {

	/**
	 * 实体结点（id 为实体编码）及其下可用于公式的字段结点；结点 id 即公式中的字段
	 */
	public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {
		MainEntityType mainType = parameter.getMainType();
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);
		List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldTreeNodes(parameter);
		Map<String, TreeNode> nodeMap = new HashMap<>(16);
		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}
		for (TreeNode node : fldNodes) {
			TreeNode parentNode = nodeMap.get(node.getParentid());
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}
		return billNode;
	}

	/**
	 * 公式界面可用的函数（functiontypes 参数）
	 */
	public static String getFuncsXML(String[] functionNames) {
		StringBuilder xml = new StringBuilder("<functions>");
		for (String name : functionNames) {
			xml.append("<function name=\"").append(name).append("\"/>");
		}
		return xml.append("</functions>").toString();
	}
}
