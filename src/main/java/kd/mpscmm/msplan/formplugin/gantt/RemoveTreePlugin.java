/*
 * List plugin for entity F7 lists that, before data binding, hides the left panel of the list's
 * split container, where the tree sits.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.EventObject;

import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 实体F7列表插件：隐藏列表左侧的树
 */
public class RemoveTreePlugin extends AbstractListPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		SplitContainer splitc = this.getControl("splitcontainerap");
		splitc.hidePanel(SplitDirection.left, true);
	}
}
