// Stand-in for the Kingdee Cosmic platform class of this name: a deep copy of a data object with its entries,
// the primary keys cleared when asked (saving the copy then inserts a new record).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (p instanceof DynamicComplexProperty) {
                copy.set(p.getName(), source.get(p.getName() + "_id"));
            } else if (!(clearPrimaryKeyValue && p == source.getDataEntityType().getPrimaryKey()) && !p.getName().endsWith("_id")) {
                copy.set(p.getName(), source.get(p.getName()));
            }
        }
        return copy;
    }
}
