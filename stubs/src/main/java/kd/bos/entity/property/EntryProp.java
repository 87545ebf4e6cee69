// Stand-in for the Kingdee Cosmic platform class of this name: an entry (rows) of a form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    public DynamicObjectType _collectionItemPropertyType;

    @Override
    public void setItemType(DynamicObjectType itemType) {
        super.setItemType(itemType);
        _collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
