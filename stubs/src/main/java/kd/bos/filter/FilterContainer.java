// Stand-in for the Kingdee Cosmic platform class of this name: the filter panel of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private String billFormId;

    private final java.util.Map<String, Object> selectedValues = new java.util.HashMap<>();

    public java.util.Map<String, Object> getSelectedValues() {
        return selectedValues;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
