// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.property;

/** A text field with one value per language (kept in the entity's "_l" table). */
public class MuliLangTextProp extends TextProp {
    /** The value is held as an OrmLocaleValue (the user's language, zh_CN here). */
    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof kd.bos.dataentity.entity.OrmLocaleValue) {
            return v;
        }
        return new kd.bos.dataentity.entity.OrmLocaleValue(v instanceof kd.bos.dataentity.entity.ILocaleString
                ? ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue() : v.toString());
    }
}
