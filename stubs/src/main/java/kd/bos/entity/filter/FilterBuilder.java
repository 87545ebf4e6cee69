// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.user.UserService;

/**
 * Builds a filter of an entity: here its readable text. The stand-in's compare types are the operators themselves
 * (=, <>, >, >=, <, <=, like, in, is null, is not null), shown in words.
 */
public class FilterBuilder {
    private static final Map<String, String> WORDS = Map.of("=", "等于", "<>", "不等于", ">", "大于", ">=", "大于等于",
            "<", "小于", "<=", "小于等于", "like", "包含", "in", "属于", "is null", "为空", "is not null", "不为空");
    private final MainEntityType type;
    private final FilterCondition condition;
    private String filterString = "";

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreRight) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter(boolean ignore) {
        StringBuilder sb = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            List<String> values = new ArrayList<>();
            if (r.getValue() != null) {
                for (FilterValue v : r.getValue()) {
                    values.add(String.valueOf(v.getValue()));
                }
            }
            sb.append(r.getLeftBracket()).append(caption(r.getFieldName())).append(' ')
                    .append(WORDS.getOrDefault(r.getCompareType(), r.getCompareType()));
            if (!values.isEmpty()) {
                sb.append(' ').append(String.join(",", values));
            }
            sb.append(r.getRightBracket());
            if (i < rows.size() - 1) {
                sb.append("1".equals(r.getLogic()) ? " 或者 " : " 并且 ");
            }
        }
        filterString = sb.toString();
    }

    private String caption(String path) {
        String[] seg = path.split("\\.", 2);
        IDataEntityProperty p = type.findProperty(seg[0]);
        String name = p != null && p.getDisplayName() != null ? p.getDisplayName().toString() : seg[0];
        return seg.length > 1 ? name + "." + seg[1] : name;
    }

    public String getFilterString() {
        return filterString;
    }
}
