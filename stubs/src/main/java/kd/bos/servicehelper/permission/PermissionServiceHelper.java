// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * Org permissions from the setting standin.permorgs (a system property): unset, the user may act in every org;
 * set, only in the listed org ids (comma separated; empty for none). The same for every user, app and form.
 */
public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgFunc, Object appId, String entityNum,
            String permItemId) {
        String setting = System.getProperty("standin.permorgs");
        List<Long> orgs = new ArrayList<>();
        if (setting == null) {
            return new HasPermOrgResult(true, orgs);
        }
        for (String id : setting.split(",")) {
            if (!id.trim().isEmpty()) {
                orgs.add(Long.valueOf(id.trim()));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
}
