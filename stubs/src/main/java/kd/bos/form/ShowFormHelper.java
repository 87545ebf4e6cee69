// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** The parameter of a lookup list of an entity, returning the rows the user selects. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityNumber);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        return p;
    }

    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect, int f7Style, boolean isShowUsed) {
        return createShowListForm(entityNumber, multiSelect);
    }

    public static String getBizAppId(FormShowParameter parameter) {
        return parameter.getAppId();
    }
}
