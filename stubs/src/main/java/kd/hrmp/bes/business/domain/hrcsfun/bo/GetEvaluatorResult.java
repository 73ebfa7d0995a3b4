// Stand-in for the evaluation-service library's result of the evaluator functions: the evaluator
// employee ids found for each evaluated employment and body, loaded as hrpi_employee rows on request.
package kd.hrmp.bes.business.domain.hrcsfun.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.MemoryStore;

public class GetEvaluatorResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private final Map<String, List<Long>> evaluatorIds = new LinkedHashMap<>();
    private final Map<String, List<DynamicObject>> evaluatorDOs = new HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addEvaluatorIds(long evalObjId, long evalBodyId, List<Long> ids) {
        evaluatorIds.computeIfAbsent(evalObjId + "_" + evalBodyId, k -> new ArrayList<>()).addAll(ids);
    }

    /** Loads the employees of the ids found, in the order found; an id with no employee row is left out. */
    public void convertEvaluatorId2Dy() {
        for (Map.Entry<String, List<Long>> found : evaluatorIds.entrySet()) {
            List<DynamicObject> employees = new ArrayList<>();
            for (Long id : found.getValue()) {
                DynamicObject employee = MemoryStore.current().find("hrpi_employee", Values.toLong(id));
                if (employee != null) {
                    employees.add(employee);
                }
            }
            evaluatorDOs.put(found.getKey(), employees);
        }
    }

    public List<DynamicObject> getEvaluatorDO(long evalObjId, long evalBodyId) {
        return evaluatorDOs.getOrDefault(evalObjId + "_" + evalBodyId, Collections.emptyList());
    }
}
