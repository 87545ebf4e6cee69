// Stand-in for the Kingdee Cosmic platform class of this name: the view of a bill (its data is saved to its table).
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormMeta;

public class BillView extends FormView {
    public BillView(FormShowParameter parameter, FormMeta meta) {
        super(parameter, meta);
    }
}
