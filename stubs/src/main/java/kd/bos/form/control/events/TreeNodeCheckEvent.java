// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String nodeId;
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, String nodeId, boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
