// Stand-in for the MRP application's (mmc/mrp) service of this name, which msplan calls to test a resource data
// source: it fetches the rows of the data source's source entity that its filter selects. Written from msplan's caller
// (MsplanResourceDataPlugin); formula rows of the filter (fields ending "_mmc_formula") are left to the real service.
package kd.mmc.mrp.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Query;

public class FetchDataService {
    /** "MetaCols" → [column names]; the source entity's number → its rows (one Object[] per row, in column order). */
    public HashMap<String, ArrayList<Object[]>> fetchDatas(String dataSourceId, Set<String> materialFields) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataSourceId), "mrp_resource_dataconfig");
        DynamicObject transfer = source.getDynamicObject("billfieldtransfer");
        if (transfer == null || transfer.getDynamicObject("srcbill") == null) {
            throw new IllegalStateException("数据源" + source.getString("number") + "没有实体字段映射的源实体。");
        }
        String entity = transfer.getString("srcbill.number");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> cols = new ArrayList<>();
        cols.add("id");
        for (IDataEntityProperty p : type.getAllFields().values()) {
            String path = p.getParent() instanceof EntryType ? p.getParent().getName() + "." + p.getName() : p.getName();
            cols.add(p instanceof BasedataProp ? path + ".number" : path);
        }
        QFilter filter = null;
        String filterTag = source.getString("filter_tag");
        if (filterTag != null && !filterTag.trim().isEmpty()) {
            FilterCondition condition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
            condition.getFilterRow().removeIf(r -> r.getFieldName().endsWith("_mmc_formula"));
            FilterBuilder builder = new FilterBuilder(type, condition, false);
            builder.buildFilter(false);
            filter = builder.getQFilter();
        }
        ArrayList<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> r : Query.rows(entity, String.join(",", cols), filter == null ? null : new QFilter[]{filter}, "id", -1)) {
            rows.add(r.values().toArray());
        }
        HashMap<String, ArrayList<Object[]>> result = new HashMap<>();
        ArrayList<Object[]> metaCols = new ArrayList<>();
        metaCols.add(cols.toArray(new String[0]));
        result.put("MetaCols", metaCols);
        result.put(entity, rows);
        return result;
    }
}
