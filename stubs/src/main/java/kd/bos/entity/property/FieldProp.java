// Stand-in for the Kingdee Cosmic platform class of this name: a simple field, converting what is set to its type.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private boolean mustInput;
    private Object defValue;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    @Override
    public Object getDefaultValue() {
        return defValue != null ? convert(defValue) : null;
    }

    @Override
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        Class<?> t = getPropertyType();
        if (t == String.class) {
            return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
        }
        if (t == Boolean.class) {
            if (v instanceof Boolean) {
                return v;
            }
            return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (t == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : (v.toString().isEmpty() ? null : new BigDecimal(v.toString()).intValue());
        }
        if (t == BigDecimal.class) {
            return v instanceof BigDecimal ? v : (v.toString().isEmpty() ? null : new BigDecimal(v.toString()));
        }
        if (t == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
        }
        if (t == Date.class) {
            if (v instanceof Timestamp) {
                return v;
            }
            if (v instanceof Date) {
                return new Timestamp(((Date) v).getTime());
            }
            if (v instanceof Number) {
                return new Timestamp(((Number) v).longValue());
            }
            String s = v.toString();
            try {
                return new Timestamp(new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s).getTime());
            } catch (ParseException e) {
                throw new IllegalArgumentException("Not a date: " + s, e);
            }
        }
        return v;
    }
}
