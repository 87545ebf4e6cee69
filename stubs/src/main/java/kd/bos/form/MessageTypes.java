// Stand-in for the Kingdee Cosmic platform class of this name: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
