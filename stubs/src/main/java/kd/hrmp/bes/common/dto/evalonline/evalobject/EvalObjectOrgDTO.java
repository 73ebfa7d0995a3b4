// Stand-in for the evaluation-service library's description of an evaluated organization, as the mobile page
// passes it in JSON: its id, name and the values of its fields by field name.
package kd.hrmp.bes.common.dto.evalonline.evalobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class EvalObjectOrgDTO {
    private Long orgId;
    private String orgName;
    private Map<String, String> orgInfo = new LinkedHashMap<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Map<String, String> getOrgInfo() {
        return orgInfo;
    }

    public void setOrgInfo(Map<String, String> orgInfo) {
        this.orgInfo = orgInfo;
    }
}
