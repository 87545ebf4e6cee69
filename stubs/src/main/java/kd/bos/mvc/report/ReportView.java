// Stand-in for the Kingdee Cosmic platform class of this name: the view of a report. Its rows are the records of the
// entity its metadata names ("report": {"entity", "columns"}), filtered by the query's filter items (fields of that
// entity, equal to the value); they are shown when it opens.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Session;

public class ReportView extends FormView {
    public ReportView(FormShowParameter parameter, FormMeta meta) {
        super(parameter, meta);
    }

    @Override
    public void open() {
        super.open();
        // Here each filter item becomes an equality filter on the entity. The platform instead
        // passes the query parameter to the report's data plug-in.
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ReportShowParameter) {
            for (Map.Entry<String, Object> item : ((ReportShowParameter) parameter).getQueryParam().getFilter().getFilterItems().entrySet()) {
                Session.print("  filter " + item.getKey() + " = " + item.getValue());
                filters.add(new QFilter(item.getKey(), "=", item.getValue()));
            }
        }
        List<String> columns = meta.report.getJSONArray("columns").toJavaList(String.class);
        List<DynamicObject> rows = QueryServiceHelper.query(meta.report.getString("entity"), String.join(",", columns),
                filters.toArray(new QFilter[0]), "id");
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder sb = new StringBuilder("  [" + i + "]");
            for (String c : columns) {
                sb.append(' ').append(c).append('=').append(rows.get(i).getString(c));
            }
            Session.print(sb.toString());
        }
        Session.print("  (" + rows.size() + " rows)");
    }
}
