// Stand-in for the Kingdee Cosmic platform class of this name: a text on a form (what it shows is printed).
package kd.bos.form.control;

import kd.bos.standin.Session;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Session.print("  " + key + ": " + text);
    }
}
