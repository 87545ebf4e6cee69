// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel, OK, Abort, Retry, Ignore;

    public int getValue() {
        return ordinal();
    }
}
