// Stand-in for the Kingdee Cosmic platform interface of this name: the orgs a user has a permission in.
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {
    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
