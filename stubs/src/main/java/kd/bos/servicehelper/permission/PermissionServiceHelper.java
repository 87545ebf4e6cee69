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

    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }
}
