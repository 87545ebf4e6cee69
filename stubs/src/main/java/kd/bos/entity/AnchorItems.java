// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/** One anchor of an anchor control: its caption and the panel it jumps to. */
public class AnchorItems {
    private String caption;
    private String target;
    private final List<AnchorItems> children = new ArrayList<>();

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public List<AnchorItems> getChildren() {
        return children;
    }
}
