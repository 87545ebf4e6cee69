// Stand-in for the Kingdee Cosmic platform class of this name: the user's language (JVM property standin.lang, zh-CN by default).
package kd.bos.lang;

public class Lang {
    private final String tag;

    private Lang(String tag) {
        this.tag = tag;
    }

    public static Lang get() {
        return new Lang(System.getProperty("standin.lang", "zh-CN"));
    }

    public String getLangTag() {
        return tag;
    }
}
