// Stand-in for the Kingdee Cosmic platform class of this name: the rows of an entry or the result of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;
    private final transient DynamicObject owner;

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
}
