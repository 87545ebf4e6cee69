// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    public kd.bos.form.FormConfig getFormConfig() {
        kd.bos.form.FormConfig config = kd.bos.form.FormMetadataCache.getFormConfig(getFormId());
        config.setEntityTypeId(getFormId());
        return config;
    }
}
