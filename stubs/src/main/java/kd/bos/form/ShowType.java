// Stand-in for the Kingdee Cosmic platform class of this name: how a form is shown (all open in the host's one runtime).
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal, InContainer, Floating, InCurrentForm, NewWindow
}
