// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public String getLangTag() {
        return name().replace('_', '-');
    }

    /** The current user's language: the stand-in's users work in zh_CN. */
    public static Lang get() {
        return zh_CN;
    }
}
