// Stand-in for the Kingdee Cosmic platform class of this name: a reference to an object of another type; the
// object's id is also kept as the property "<name>_id".
package kd.bos.dataentity.metadata.dynamicobject;

public abstract class DynamicComplexProperty extends DynamicProperty {
    public abstract DynamicObjectType getComplexType();
}
