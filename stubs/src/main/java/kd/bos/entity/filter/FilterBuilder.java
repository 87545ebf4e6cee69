// Stand-in for the Kingdee Cosmic platform class of this name: turns a filter grid's condition into a query filter
// and into readable text ("名称 等于 A 并且 …"). Compare types of the stand-in's filter grid are listed in COMPARES.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    /** compare type id → {caption, QFilter compare}. 17 and 37 are a formula (evaluated by whoever reads it). */
    public static final Map<String, String[]> COMPARES = new LinkedHashMap<>();

    static {
        COMPARES.put("67", new String[]{"等于", "="});
        COMPARES.put("83", new String[]{"不等于", "<>"});
        COMPARES.put("59", new String[]{"包含", "like"});
        COMPARES.put("10", new String[]{"大于", ">"});
        COMPARES.put("11", new String[]{"大于等于", ">="});
        COMPARES.put("12", new String[]{"小于", "<"});
        COMPARES.put("13", new String[]{"小于等于", "<="});
        COMPARES.put("36", new String[]{"为空", "is null"});
        COMPARES.put("17", new String[]{"计算公式", null});
        COMPARES.put("37", new String[]{"计算公式", null});
    }

    private final MainEntityType type;
    private final FilterCondition condition;
    private String filterString = "";
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean isPermission) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter(boolean ignore) {
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        qFilter = null;
        String logic = null;
        for (SimpleFilterRow row : rows) {
            String[] cp = COMPARES.get(row.getCompareType());
            if (cp == null) {
                throw new IllegalArgumentException("Unknown compare type " + row.getCompareType());
            }
            List<String> values = new ArrayList<>();
            for (FilterValue v : row.getValue() == null ? new ArrayList<FilterValue>() : row.getValue()) {
                values.add(String.valueOf(v.getValue()));
            }
            if (logic != null) {
                text.append(' ').append("1".equals(logic) ? "或者" : "并且").append(' ');
            }
            IDataEntityProperty p = null;
            for (String seg : row.getFieldName().split("\\.")) {
                IDataEntityProperty q = type.findProperty(seg);
                if (p == null && q != null && !(q instanceof EntryProp)) {
                    p = q;
                }
            }
            text.append(row.getLeftBracket() == null ? "" : row.getLeftBracket())
                    .append(p == null ? row.getFieldName() : p.getDisplayName().toString()).append(' ').append(cp[0]);
            if (!values.isEmpty()) {
                text.append(' ').append(String.join(",", values));
            }
            text.append(row.getRightBracket() == null ? "" : row.getRightBracket());
            if (cp[1] != null) {
                Object value = values.isEmpty() ? null : "like".equals(cp[1]) ? "%" + values.get(0) + "%" : values.get(0);
                QFilter f = values.size() > 1 ? new QFilter(row.getFieldName(), "in", values) : new QFilter(row.getFieldName(), cp[1], value);
                qFilter = qFilter == null ? f : "1".equals(logic) ? qFilter.or(f) : qFilter.and(f);
            }
            logic = row.getLogic();
        }
        filterString = text.toString();
    }

    public String getFilterString() {
        return filterString;
    }

    /** The query filter of the rows that are not formulas; null when there are none. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
