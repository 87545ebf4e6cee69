// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers):
// hiding or showing a panel (e.g. a list's left tree) is shown to the user.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        kd.bos.standin.Session.print("  [" + key + "] " + direction + " panel " + (hide ? "hidden" : "shown"));
    }
}
