// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity;

import java.io.Serializable;

public class ListboxItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String text;

    public ListboxItem(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
