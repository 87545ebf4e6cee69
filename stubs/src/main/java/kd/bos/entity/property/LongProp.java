// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }

    /** A long field (a new record's id too) is 0 until set. */
    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
