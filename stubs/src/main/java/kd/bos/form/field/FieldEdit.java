// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private Boolean mustInput;
    private kd.bos.dataentity.entity.LocaleString caption;

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    /** null when the form's metadata decides. */
    public Boolean getMustInputSetting() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
