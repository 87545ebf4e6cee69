// Stand-in for the Kingdee Cosmic platform class of this name: a reference to an object of another type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** Name of the property holding the referenced object's id ("name_id"). */
    public String getRefIdPropName() {
        return getName() + "_id";
    }
}
