// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Turns a filter condition of an entity into a QFilter and a readable text (field captions, operator, values). */
public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;
    private String filterString = "";

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreFieldNotExists) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(Object userService) {
    }

    public void buildFilter(boolean ignore) {
        StringBuilder text = new StringBuilder();
        filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            String cp = row.getCompareType();
            Object value = "in".equals(cp) || "not in".equals(cp) ? values : values.isEmpty() ? null : values.get(0);
            if ("like".equals(cp) && value != null && !value.toString().contains("%")) {
                value = "%" + value + "%";
            }
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            boolean or = "1".equals(row.getLogic());
            filter = filter == null ? f : or ? filter.or(f) : filter.and(f);
            if (text.length() > 0) {
                text.append(or ? " 或者 " : " 并且 ");
            }
            text.append(row.getLeftBracket()).append(caption(row.getFieldName())).append(' ').append(cp);
            if (!values.isEmpty()) {
                text.append(' ').append(values.size() == 1 ? values.get(0) : values);
            }
            text.append(row.getRightBracket());
        }
        filterString = text.toString();
    }

    private String caption(String path) {
        IDataEntityProperty p = type.findProperty(path.split("\\.")[0]);
        return p == null ? path : p.getDisplayName().toString() + (path.contains(".") ? path.substring(path.indexOf('.')) : "");
    }

    public QFilter getQFilter() {
        return filter;
    }

    public String getFilterString() {
        return filterString;
    }
}
