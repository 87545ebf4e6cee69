/*
 * Queries the meta database for the numbers of entity designs whose parent design id is the given
 * id.
 */
package kd.mpscmm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 元数据工具
 */
public class MetaDataUtil {

    /**
     * 继承自某设计元数据的实体编码
     */
    public static List<String> getEntityList(String parentId) {
        List<String> list = new ArrayList<>();
        // Try-with-resources closes the DataSet once it has been read. No match gives an empty
        // list.
        try (DataSet dataSet = DB.queryDataSet(MetaDataUtil.class.getName(), DBRoute.meta,
                "select fnumber from T_META_ENTITYDESIGN where fparentid = ?", new Object[]{parentId})) {
            for (Row row : dataSet) {
                list.add(row.getString("fnumber"));
            }
        }
        return list;
    }
}
