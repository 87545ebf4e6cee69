// Stand-in for the Kingdee Cosmic platform class of this name: an entry (rows) of a form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
