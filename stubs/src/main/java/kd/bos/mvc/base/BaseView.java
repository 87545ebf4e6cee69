// Stand-in for the Kingdee Cosmic platform class of this name: the view of a base-data record.
package kd.bos.mvc.base;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.standin.FormMeta;

public class BaseView extends BillView {
    public BaseView(FormShowParameter parameter, FormMeta meta) {
        super(parameter, meta);
    }
}
