// Stand-in for the evaluation-service library's call of one evaluator function: the content, task,
// body and function, and the evaluated positions (ids of hrpi_empposorgrel) it runs for.
package kd.hrmp.bes.business.domain.hrcsfun.bo;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class GetEvaluatorParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private long evalContentId;
    private Long evalTaskId;
    private DynamicObject evalBodyDO;
    private DynamicObject functionDO;
    private Set<Long> evalObjIdList;

    public void setEvalContentId(long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public DynamicObject getEvalBodyDO() {
        return evalBodyDO;
    }

    public void setEvalBodyDO(DynamicObject evalBodyDO) {
        this.evalBodyDO = evalBodyDO;
    }

    public DynamicObject getFunctionDO() {
        return functionDO;
    }

    public void setFunctionDO(DynamicObject functionDO) {
        this.functionDO = functionDO;
    }

    public Set<Long> getEvalObjIdList() {
        return evalObjIdList;
    }

    public void setEvalObjIdList(Set<Long> evalObjIdList) {
        this.evalObjIdList = evalObjIdList;
    }
}
