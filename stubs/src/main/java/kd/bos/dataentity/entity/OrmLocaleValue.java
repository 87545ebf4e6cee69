// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.entity;

/** A multi-language text: one value per language; the stand-in's users work in zh_CN. */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }
}
