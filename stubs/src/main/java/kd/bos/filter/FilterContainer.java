// Stand-in for the Kingdee Cosmic platform class of this name: the filter panel of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
