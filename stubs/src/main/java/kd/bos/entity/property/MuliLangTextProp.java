// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.property;

/** A text field with one value per language (kept in the entity's "_l" table). */
public class MuliLangTextProp extends TextProp {
    /** The value is held as an OrmLocaleValue (the user's language, zh_CN here); an empty one when nothing is set. */
    @Override
    public Object convert(Object v) {
        if (v == null) {
            return new kd.bos.dataentity.entity.OrmLocaleValue("");
        }
        if (v instanceof kd.bos.dataentity.entity.OrmLocaleValue) {
            return v;
        }
        return new kd.bos.dataentity.entity.OrmLocaleValue(v instanceof kd.bos.dataentity.entity.ILocaleString
                ? ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue() : v.toString());
    }

    @Override
    public Object getDefaultValue() {
        return convert(super.getDefaultValue());
    }
}
