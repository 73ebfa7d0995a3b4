// Stand-in for the evaluation-service library's query of administrative organizations, reading "haos_adminorghr" from the store.
package kd.hrmp.bes.business.domain.application.external;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AdminOrgInfoQueryService {

    /** The organizations by id as text: id, vid, number, name, parentorg (id), adminorgtypename, companyname, establishmentdate. */
    public Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> ids) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject org : MemoryStore.current().query("haos_adminorghr", new QFilter("id", "in", ids))) {
            Map<String, Object> info = new LinkedHashMap<>();
            long id = Values.toLong(org.getPkValue());
            info.put("id", id);
            info.put("vid", org.get("vid") == null ? id : org.getLong("vid"));
            info.put("number", org.getString("number"));
            info.put("name", org.getString("name"));
            info.put("parentorg", org.get("parentorg") == null ? null : org.getLong("parentorg"));
            info.put("adminorgtypename", org.get("adminorgtype.name"));
            info.put("companyname", org.get("company.name"));
            info.put("establishmentdate", org.getDate("establishmentdate"));
            result.put(String.valueOf(id), info);
        }
        return result;
    }

    /** The parents of the organizations, as adminOrgInfoQuery gives them. */
    public Map<String, Map<String, Object>> adminOrgParentInfoQuery(Map<String, Map<String, Object>> orgs) {
        List<Long> parents = new ArrayList<>();
        for (Map<String, Object> org : orgs.values()) {
            if (org.get("parentorg") != null) {
                parents.add((Long) org.get("parentorg"));
            }
        }
        return adminOrgInfoQuery(parents);
    }
}
