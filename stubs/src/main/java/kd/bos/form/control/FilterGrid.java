// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control;

import kd.bos.context.RequestContext;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/** A grid where the user builds a filter of an entity from its filter columns. */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterCondition value = new FilterCondition();

    private final List<FilterGridF7ClickListener> f7ClickListeners = new ArrayList<>();

    public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) {
        f7ClickListeners.add(listener);
    }

    /** The user clicks the F7 button of a row's value: the request carries "ac=f7Click" while the listeners run. */
    public boolean f7Click(String fieldName) {
        FilterGridF7ClickEvent e = new FilterGridF7ClickEvent(this, fieldName);
        RequestContext.get().setQueryString("ac=f7Click");
        try {
            for (FilterGridF7ClickListener l : new ArrayList<>(f7ClickListeners)) {
                l.filterGridF7Click(e);
            }
        } finally {
            RequestContext.get().setQueryString(null);
        }
        return !e.isCancel();
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        this.filterColumns = columns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        this.value = condition == null ? new FilterCondition() : condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(value);
    }

    /** The user adds a row: only a field among the filter columns may be chosen. */
    public void addRow(String fieldName, String compareType, List<Object> values, boolean or) {
        boolean known = false;
        for (Map<String, Object> c : filterColumns) {
            known |= fieldName.equals(c.get("fieldName"));
        }
        if (!known) {
            throw new IllegalArgumentException(fieldName + " is not a filter column of " + entityNumber);
        }
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        for (Object v : values) {
            row.getValue().add(new FilterValue(v));
        }
        row.setLogic(or ? "1" : "0");
        value.getFilterRow().add(row);
    }

    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
