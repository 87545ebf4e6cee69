// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A combo field: the items it offers can be narrowed at run time. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().findProperty(key);
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = new ArrayList<>(items);
    }

    /** null while the items of the metadata apply. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setEnable(String key, boolean enable, int row) {
        ((kd.bos.mvc.form.FormView) view).setEnable(enable, row, key);
    }
}
