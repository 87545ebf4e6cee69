// Stand-in for the Kingdee Cosmic platform class of this name: the rows of an entry or the result of a query.
package kd.bos.dataentity.entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;
    private final transient DynamicObject owner;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this(type, null);
    }

    /** The rows of an entry of owner: each row added gets owner as its parent. */
    public DynamicObjectCollection(DynamicObjectType type, DynamicObject owner) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (owner != null && row != null) {
            row.setParent(owner);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (owner != null && row != null) {
            row.setParent(owner);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(java.util.Collection<? extends DynamicObject> rows) {
        for (DynamicObject r : rows) {
            add(r);
        }
        return !rows.isEmpty();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    /** The rows with their values (dates as yyyy-MM-dd HH:mm:ss), as the platform prints them. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (DynamicObject row : this) {
            StringBuilder values = new StringBuilder();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                Object v = p instanceof DynamicCollectionProperty ? null : row.get(p.getName());
                if (v != null) {
                    values.append(values.length() == 0 ? "" : ", ").append(p.getName()).append('=')
                            .append(v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v)
                                    : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
            }
            sb.append(sb.length() == 1 ? "" : ", ").append('{').append(values).append('}');
        }
        return sb.append(']').toString();
    }
}
