// Stand-in helper property: the "<basedata>_id" of a reference, holding a Long id (or a text id for text-keyed entities).
package kd.bos.entity.property;

public class RefIdProp extends FieldProp {
    @Override
    public Object convert(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) v);
        }
        return v;
    }
}
