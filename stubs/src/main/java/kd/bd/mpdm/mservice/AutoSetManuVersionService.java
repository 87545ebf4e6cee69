// Stand-in for the manufacturing-version service of the application bd/mpdm (IAutoSetManuVersionService): for each
// request (bizorg, material, bomdate, qty) it picks the audited, enabled manufacturing versions (mpdm_manuversion) of
// the material's manufacturing info in that org whose quantity and date ranges hold the order.
package kd.bd.mpdm.mservice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AutoSetManuVersionService {
    public Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> params) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>();
        for (Map<String, Object> p : params) {
            Object org = p.get("bizorg");
            Object material = p.get("material");
            QFilter mft = new QFilter("masterid", "=", material).and("createorg", "=", org);
            Set<DynamicObject> versions = new LinkedHashSet<>();
            for (DynamicObject info : BusinessDataServiceHelper.load("bd_materialmftinfo", "id", mft.toArray())) {
                QFilter f = new QFilter("material", "=", info.getPkValue()).and("status", "=", "C").and("enable", "=", "1");
                for (DynamicObject v : BusinessDataServiceHelper.load("mpdm_manuversion", "id", f.toArray())) {
                    if (holds(v, (BigDecimal) p.get("qty"), (Date) p.get("bomdate"))) {
                        versions.add(v);
                    }
                }
            }
            result.computeIfAbsent(org, k -> new HashMap<>()).put(material, versions);
        }
        return result;
    }

    private static boolean holds(DynamicObject v, BigDecimal qty, Date date) {
        boolean qtyOk = qty == null || ((v.get("beginqty") == null || v.getBigDecimal("beginqty").compareTo(qty) <= 0)
                && (v.get("endqty") == null || v.getBigDecimal("endqty").signum() == 0 || v.getBigDecimal("endqty").compareTo(qty) >= 0));
        boolean dateOk = date == null || ((v.getDate("begindate") == null || !v.getDate("begindate").after(date))
                && (v.getDate("enddate") == null || !v.getDate("enddate").before(date)));
        return qtyOk && dateOk;
    }
}
