// Stand-in for the Kingdee Cosmic platform class of this name: an entity (header or entry) built from the JSON metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
