// Stand-in for the platform's result of an org permission query: all orgs, or the listed ones.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgs;
    private final List<Long> orgs = new ArrayList<>();

    public HasPermOrgResult(boolean allOrgs) {
        this.allOrgs = allOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
