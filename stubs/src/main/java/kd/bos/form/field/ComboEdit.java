// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo field's control: the items it offers (by default those of the field's metadata). */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = new ArrayList<>(items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
