// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control;

import kd.bos.standin.Session;

/** A label: the text set is shown to the user (printed). */
public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        if (!text.equals(this.text)) {
            Session.print("  [" + key + "] " + text);
        }
        this.text = text;
    }
}
