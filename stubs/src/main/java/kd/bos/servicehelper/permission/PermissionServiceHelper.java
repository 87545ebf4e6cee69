// Stand-in for the Kingdee Cosmic platform class of this name: a permissive permission stand-in (the current user may
// do everything in every org).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return true;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return new ArrayList<>();
            }
        };
    }

    /** The current user may do everything (a permission stand-in). */
    public static boolean hasViewPermission(Long userId, String appId, String entityNum) {
        return true;
    }

    /** Every org, since the user may do everything. */
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> ids = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.standin.Query.objects("bos_org", new kd.bos.orm.query.QFilter[0], "id")) {
            ids.add(o.getLong("id"));
        }
        return ids;
    }

    public static void clearAllCache() {
    }

    /**
     * Ignores every argument and returns 1 for any user, org and item. The platform answers from
     * the user's assigned permissions instead.
     */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }
}
