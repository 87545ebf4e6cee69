/*
 * Turns the non-frozen organizations of one fixed organization view into the choices of a filter
 * column. getPlanViewOrgs queries the org structure rows of PLAN_VIEW_ID, ordered by long number,
 * into an insertion-ordered map of id to name. getOrgIdsByPlanView exposes the keys of that map.
 * setPlanViewOrgFilter narrows the map to the orgs the current user may query, fills the combo
 * items in the same order and picks a default. Each call runs a fresh query, and nothing is kept
 * between calls.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 计划视图（计划控制默认视图方案）组织帮助类
 */
public class PlanViewOrgHelper {

    // 计划控制默认视图方案
    public static final long PLAN_VIEW_ID = 914427355726916608L;

    // 查询权限项
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * Only static helpers, so no instances.
     */
    private PlanViewOrgHelper() {
    }

    /**
     * 计划视图内未冻结的组织：组织id → 组织名称
     */
    private static Map<Long, String> getPlanViewOrgs() {
        QFilter viewFilter = new QFilter("view", "=", PLAN_VIEW_ID);
        // A row counts as unfrozen when isfreeze is false or null, so rows that never got a freeze
        // flag are kept.
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE).or(QFilter.isNull("isfreeze"));
        // The insertion order keeps the longnumber order of the query, and that order decides both
        // the combo order and the fallback default.
        Map<Long, String> orgs = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id orgid, org.name orgname",
                new QFilter[]{viewFilter, freezeFilter}, "longnumber")) {
            orgs.put(row.getLong("orgid"), row.getString("orgname"));
        }
        return orgs;
    }

    /**
     * 计划视图内的组织id
     */
    public static Set<Long> getOrgIdsByPlanView() {
        // Key view of a freshly built map, in longnumber order.
        return getPlanViewOrgs().keySet();
    }

    /**
     * 创建组织过滤：可选计划视图内当前用户有查询权限的组织，默认当前组织（不在其中时取第一个）
     */
    public static void setPlanViewOrgFilter(CommonFilterColumn filterColumn, String entityNumber, String appId) {
        Map<Long, String> orgs = getPlanViewOrgs();
        // Asks for the orgs on which the current user holds the fixed query permission item for
        // this app and entity.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityNumber, PERM_ITEM_VIEW);
        if (!permOrgs.hasAllOrgPerm()) {
            // retainAll on the key view removes whole entries from the map, so the names of orgs
            // without permission drop out too. With all-org permission the list is left whole.
            orgs.keySet().retainAll(permOrgs.getHasPermOrgs());
        }
        List<ComboItem> comboItems = new ArrayList<>(orgs.size());
        for (Map.Entry<Long, String> org : orgs.entrySet()) {
            comboItems.add(new ComboItem(new LocaleString(org.getValue()), String.valueOf(org.getKey())));
        }
        filterColumn.setComboItems(comboItems);
        // Example: orgs in order 101, 205 and current org 300 gives default "101"; current org 205
        // gives "205"; no orgs left gives a null default.
        long currOrgId = RequestContext.get().getOrgId();
        if (orgs.containsKey(currOrgId)) {
            filterColumn.setDefaultValue(String.valueOf(currOrgId));
        } else if (!orgs.isEmpty()) {
            filterColumn.setDefaultValue(String.valueOf(orgs.keySet().iterator().next()));
        } else {
            filterColumn.setDefaultValue(null);
        }
    }
}
