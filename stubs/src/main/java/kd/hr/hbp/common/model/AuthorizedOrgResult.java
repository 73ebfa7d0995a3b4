// Stand-in for the HR base layer's result of an org permission query: all orgs, or the listed ones.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedOrgResult {
    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs = new ArrayList<>();

    public AuthorizedOrgResult(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
