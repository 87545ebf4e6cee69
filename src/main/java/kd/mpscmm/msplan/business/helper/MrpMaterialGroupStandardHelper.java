/*
 * Builds a filter that restricts material group standards to the ids an org may use. It queries
 * the enabled standards for the given classified entity and turns their ids into an "id in"
 * filter.
 */
package kd.mpscmm.msplan.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料分类标准帮助类
 */
public class MrpMaterialGroupStandardHelper {

    private MrpMaterialGroupStandardHelper() {
    }

    /**
     * 组织可用的、分类对象为 entityNumber 的已启用分类标准：该组织创建的，含默认标准（includeDefault）时加上共享的默认标准
     */
    public static QFilter getGroupStandardFilter(String entityNumber, long orgId, boolean includeDefault) {
        // With includeDefault the org condition becomes "createorg = org OR isdefault", e.g. org
        // 100 also sees every default standard.
        QFilter orgFilter = new QFilter("createorg", "=", orgId);
        if (includeDefault) {
            orgFilter = orgFilter.or(new QFilter("isdefault", "=", Boolean.TRUE));
        }
        Set<Long> ids = new HashSet<>();
        // The three filters are combined with AND, so the OR stays inside the org condition.
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupstandard", "id",
                new QFilter[]{new QFilter("classifyobject", "=", entityNumber), new QFilter("enable", "=", "1"), orgFilter})) {
            ids.add(row.getLong("id"));
        }
        return new QFilter("id", "in", ids);
    }
}
