// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    private final List<AnchorItems> items = new ArrayList<>();

    public void addItems(List<AnchorItems> list) {
        items.clear();
        items.addAll(list);
    }

    public List<AnchorItems> getItems() {
        return items;
    }
}
