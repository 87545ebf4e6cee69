// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.user.UserService;

/** Builds a filter's readable text: "caption compare value" per row, joined with 并且/或者 and brackets. */
public class FilterBuilder {
    private static final Map<String, String> COMPARES = Map.ofEntries(Map.entry("67", "等于"), Map.entry("83", "不等于"),
            Map.entry("17", "大于"), Map.entry("19", "大于或等于"), Map.entry("37", "小于"), Map.entry("39", "小于或等于"),
            Map.entry("59", "包含"), Map.entry("58", "不包含"), Map.entry("36", "为空"), Map.entry("105", "不为空"));
    private final MainEntityType type;
    private final FilterCondition condition;
    private String filterString = "";

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean onlyHead) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter(boolean ignoreRight) {
        StringBuilder sb = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            if (i > 0) {
                sb.append("1".equals(rows.get(i - 1).getLogic()) ? " 或者 " : " 并且 ");
            }
            List<String> values = new ArrayList<>();
            for (FilterValue v : r.getValue()) {
                values.add(String.valueOf(v.getValue()));
            }
            String compare = COMPARES.getOrDefault(r.getCompareType(), r.getCompareType());
            sb.append(r.getLeftBracket() == null ? "" : r.getLeftBracket()).append(caption(r.getFieldName())).append(' ')
                    .append(compare).append(values.isEmpty() ? "" : " " + String.join(",", values))
                    .append(r.getRightBracket() == null ? "" : r.getRightBracket());
        }
        filterString = sb.toString();
    }

    private String caption(String path) {
        String[] parts = path.split("\\.");
        IDataEntityProperty p = type.findProperty(parts[0]);
        if (p == null) {
            return path;
        }
        return p.getDisplayName().toString() + (parts.length > 1 ? "." + path.substring(parts[0].length() + 1) : "");
    }

    public String getFilterString() {
        return filterString;
    }
}
