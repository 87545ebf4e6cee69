// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
    /** The operation class of a type from the form's metadata. */
    public static FormOperate create(String type) {
        switch (type) {
            case "donothing": return new Donothing();
            case "save": return new Save();
            case "submit": return new Submit();
            case "audit": return new Audit();
            case "unaudit": return new UnAudit();
            case "unsubmit": return new UnSubmit();
            case "delete": return new Delete();
            default:
                return type.startsWith("newentry") ? new kd.bos.form.operate.formop.NewEntry()
                        : type.startsWith("deleteentry") ? new kd.bos.form.operate.formop.DeleteEntry() : new DefaultEntityOperate();
        }
    }
}
