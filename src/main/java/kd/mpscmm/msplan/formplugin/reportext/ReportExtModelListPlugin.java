/*
 * Narrows the list to rows whose fieldappid matches the opening app id, except under the msplan
 * and msmpmm apps, which see every row.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ReportExtModelListPlugin extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		String showMode = getView().getFormShowParameter().getAppId();
		// Runs after the base filters, so this condition is added on top of them.
		if(!"msplan".equals(showMode) && !"msmpmm".equals(showMode)){
			e.getQFilters().add(new QFilter("fieldappid", "=", showMode));
		}
	}

}
