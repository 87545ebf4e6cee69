// Stand-in for the Kingdee Cosmic platform class of this name: a data object whose values are kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject {
    /** Loads a referenced object by id when a reference is read that was set by id only (set by the stand-in's store). */
    public static BiFunction<DynamicObjectType, Object, DynamicObject> refLoader;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    private final DataEntityState state = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return state;
    }

    private IDataEntityProperty prop(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Property \"" + name + "\" is not in entity " + type.getName());
        }
        return p;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (type.getProperty(name) == null && name.contains(".")) {
            // a path through references, e.g. "demandorg.number"
            int dot = name.indexOf('.');
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty p = prop(name);
        String key = p.getName();
        if (p instanceof DynamicCollectionProperty) {
            Object v = values.get(key);
            if (v == null) {
                v = ((DynamicCollectionProperty) p).newCollection(this);
                values.put(key, v);
            }
            return v;
        }
        if (p instanceof DynamicComplexProperty) {
            Object v = values.get(key);
            Object id = values.get(key + "_id");
            if (v == null && !isEmptyId(id) && refLoader != null) {
                v = refLoader.apply(((DynamicComplexProperty) p).getComplexType(), id);
                values.put(key, v);
            }
            return v;
        }
        if (!values.containsKey(key) && p instanceof DynamicProperty) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        return values.get(key);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = prop(name);
        String key = p.getName();
        if (p instanceof DynamicComplexProperty) {
            if (value == null || value instanceof DynamicObject) {
                values.put(key, value);
                values.put(key + "_id", value == null ? null : ((DynamicObject) value).getPkValue());
            } else {
                values.remove(key);
                values.put(key + "_id", value);
            }
            return;
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(key);
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
            return;
        }
        Object v = p instanceof DynamicProperty ? ((DynamicProperty) p).convert(value) : value;
        values.put(key, v);
        if (key.endsWith("_id")) {
            String refKey = key.substring(0, key.length() - 3);
            Object ref = values.get(refKey);
            if (ref instanceof DynamicObject && !String.valueOf(((DynamicObject) ref).getPkValue()).equals(String.valueOf(v))) {
                values.remove(refKey);
            }
        }
    }

    static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || "0".equals(id.toString());
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey().getName());
    }

    /** Stand-in: the collection property gets new, empty rows; a collection read before keeps its rows. */
    public void detachCollection(String name) {
        values.remove(prop(name).getName());
    }

    public String getString(String name) {
        if (type.getProperty(name) == null && name.contains(".")) {
            Object v = get(name);
            return v == null ? null : v.toString();
        }
        if (prop(name) instanceof DynamicComplexProperty) {
            Object id = values.get(prop(name).getName() + "_id");
            return isEmptyId(id) ? null : id.toString();
        }
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        return (int) toLong(v);
    }

    static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A text as a multi-language text (the stand-in keeps one language). */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public java.util.Date getDate(String name) {
        return (java.util.Date) get(name);
    }

    /** The object holding this row (an entry row's header or parent row); set by its collection. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }


    /** The value of the property at this index (query rows: the select list's order). */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public java.util.Date getDate(int index) {
        return (java.util.Date) get(index);
    }

    public int getInt(int index) {
        return (int) toLong(get(index));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String toString() {
        Object pk = type.getPrimaryKey() == null ? null : values.get(type.getPrimaryKey().getName());
        return type.getName() + (pk == null ? values.toString() : "[" + pk + "]");
    }
}
