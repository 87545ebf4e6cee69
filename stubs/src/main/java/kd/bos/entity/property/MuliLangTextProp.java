// Stand-in for the Kingdee Cosmic platform class of this name: a text in several languages, held as an OrmLocaleValue
// (the database keeps the user's language only).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof OrmLocaleValue) {
            return v;
        }
        return new OrmLocaleValue(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString());
    }
}
