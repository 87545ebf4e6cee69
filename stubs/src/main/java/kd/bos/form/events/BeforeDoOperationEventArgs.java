// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    public boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    /** The rows selected in the list the operation runs on (none on a form). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        Object v = getSource() instanceof kd.bos.form.operate.AbstractOperate ? ((kd.bos.form.operate.AbstractOperate) getSource()).getView() : null;
        return v instanceof kd.bos.mvc.list.ListView ? ((kd.bos.mvc.list.ListView) v).getSelectedRows() : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
