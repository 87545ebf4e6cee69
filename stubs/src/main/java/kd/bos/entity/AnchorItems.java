// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class AnchorItems {
    private String key;
    private String text;
    private final List<AnchorItems> children = new ArrayList<>();

    public AnchorItems() {
    }

    public AnchorItems(String key, String text, List<AnchorItems> children) {
        this.key = key;
        this.text = text;
        if (children != null) {
            this.children.addAll(children);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<AnchorItems> getChildren() {
        return children;
    }
}
