// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final Map<String, Object> selectedValues = new HashMap<>();

    public Map<String, Object> getSelectedValues() {
        return selectedValues;
    }
}
