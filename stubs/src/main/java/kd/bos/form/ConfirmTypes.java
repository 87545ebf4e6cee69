// Stand-in for the Kingdee Cosmic platform class of this name: the kind of a confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
