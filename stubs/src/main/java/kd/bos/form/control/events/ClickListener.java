// Stand-in for the Kingdee Cosmic platform class of this name: listens to clicks on a control (button, label, calendar …).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
