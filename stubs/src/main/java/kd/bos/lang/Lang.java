// Stand-in for the Kingdee Cosmic platform class of this name: the user's language (JVM property standin.lang, zh-CN by default).
package kd.bos.lang;

public class Lang {
    public static final Lang zh_CN = new Lang("zh-CN");
    public static final Lang zh_TW = new Lang("zh-TW");
    public static final Lang en_US = new Lang("en-US");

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
