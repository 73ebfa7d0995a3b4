// Stand-in for the evaluation-service library's description of an evaluated person, as the mobile page passes it
// in JSON: the person's id, name, picture and the values of the person's fields by field name.
package kd.hrmp.bes.common.dto.evalonline.evalobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class EvalObjectPerDTO {
    private Long perId;
    private String perName;
    private String perHeadsculpture;
    private Map<String, String> perInfo = new LinkedHashMap<>();

    public Long getPerId() {
        return perId;
    }

    public void setPerId(Long perId) {
        this.perId = perId;
    }

    public String getPerName() {
        return perName;
    }

    public void setPerName(String perName) {
        this.perName = perName;
    }

    public String getPerHeadsculpture() {
        return perHeadsculpture;
    }

    public void setPerHeadsculpture(String perHeadsculpture) {
        this.perHeadsculpture = perHeadsculpture;
    }

    public Map<String, String> getPerInfo() {
        return perInfo;
    }

    public void setPerInfo(Map<String, String> perInfo) {
        this.perInfo = perInfo;
    }
}
