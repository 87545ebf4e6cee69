// Stand-in for the MRP application's (mmc/mrp) service of this name, which msplan calls to test a resource data
// source: it fetches the rows of the data source's source entity that its filter selects. Written from msplan's caller
// (MsplanResourceDataPlugin). A formula row of the filter (field "<date field>_mmc_formula") holds where the formula is
// true (a condition, "@this" standing for the field) or where the field compares by the row's compare type with its value.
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
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.formula.excel.ExprParser;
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
            for (SimpleFilterRow r : condition.getFilterRow()) {
                // a formula row of a date field: "@this" is the field; the formula is evaluated on each row
                if (r.getFieldName().endsWith("_mmc_formula")) {
                    r.setFieldName(r.getFieldName().substring(0, r.getFieldName().length() - "_mmc_formula".length()));
                    r.getValue().get(0).setValue(ExprParser.parse(String.valueOf(r.getValue().get(0).getValue()).replace("\"@this\"", r.getFieldName())));
                }
            }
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
