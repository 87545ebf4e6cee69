// Stand-in for the Kingdee Cosmic platform class of this name: org functions and org relations, read from the
// stand-in entities bos_org (one flag a function) and bos_org_bizrelation.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** Org function (view type) → the bos_org flag that marks an org of that function. */
    private static final Map<String, String> FUNCTION_FLAGS = Map.of("04", "fisproduce", "05", "fisinventory");

    /** The root of the org tree: the platform's group org has the fixed id 100000. */
    public static long getRootOrgId() {
        return 100000L;
    }

    public static QFilter getBizOrgFilter(String viewType) {
        String flag = FUNCTION_FLAGS.get(viewType);
        // Only the org functions in FUNCTION_FLAGS get a filter here. Any other view type throws.
        if (flag == null) {
            throw new IllegalArgumentException("Org function " + viewType + " is not kept by the stand-in's bos_org");
        }
        return new QFilter(flag, "=", Boolean.TRUE);
    }

    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean toOrg = !"fromorg".equalsIgnoreCase(param.getDirectViewType());
        QFilter f = new QFilter(toOrg ? "fromorg" : "toorg", "=", param.getOrgId())
                .and("fromviewtype", "=", param.getFromViewType()).and("toviewtype", "=", param.getToViewType());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("bos_org_bizrelation", toOrg ? "toorg org" : "fromorg org", new QFilter[]{f})) {
            Map<String, Object> m = new HashMap<>();
            m.put("orgId", r.getLong("org"));
            data.add(m);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("success", true);
        return result;
    }
}
