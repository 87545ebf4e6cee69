/*
 * Turns a selected inventory water-level dimension into its entry rows, in the order of the loaded
 * entry collection. It loads the dimension record again by primary key, reads the entry collection
 * from that record, and wraps each row's association object and dimension name in an
 * InventoryDimensionEntry; a null dimension gives an empty list without any query.
 */
package kd.mpscmm.msplan.business.inventory;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存水位维度工具
 */
public class InventoryUtil {

    // 库存水位维度基础资料
    public static final String DIMENSION_ENTITY = "msplan_invdimension";

    private InventoryUtil() {
    }

    /**
     * 维度的分录行（按序号）：关联对象与维度名称；未选维度时为空
     */
    public static List<InventoryDimensionEntry> getInventoryDimension(DynamicObject dimension) {
        List<InventoryDimensionEntry> entries = new ArrayList<>();
        if (dimension == null) {
            return entries;
        }
        // Entries come from the record loaded here by primary key, not from the passed object, and
        // the loaded result is used without a null check.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(dimension.getPkValue(), DIMENSION_ENTITY);
        for (DynamicObject row : loaded.getDynamicObjectCollection("entryentity")) {
            entries.add(new InventoryDimensionEntry(row.getString("associationobject"), row.getString("dimensionname")));
        }
        return entries;
    }
}
