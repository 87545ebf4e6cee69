/*
 * Immutable pair: the associated object, which is both an entity number and the field key on the
 * inventory-level bill, and the dimension name.
 */
package kd.mpscmm.msplan.business.inventory;

/**
 * 库存水位维度的一行：关联对象（实体编码，也是库存水位单据上的字段标识）与维度名称
 */
public class InventoryDimensionEntry {

    /**
     * Both fields are final and set only by the constructor.
     */
    private final String associationobject;
    private final String dimensionname;

    public InventoryDimensionEntry(String associationobject, String dimensionname) {
        this.associationobject = associationobject;
        this.dimensionname = dimensionname;
    }

    public String getAssociationobject() {
        return associationobject;
    }

    public String getDimensionname() {
        return dimensionname;
    }
}
