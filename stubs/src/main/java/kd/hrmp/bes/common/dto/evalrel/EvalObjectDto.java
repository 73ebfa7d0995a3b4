// Stand-in for the evaluation-service library's evaluated object of a relation: its type ("1" inner, "2" outer), ids and details.
package kd.hrmp.bes.common.dto.evalrel;

public class EvalObjectDto {
    private String evalObjType;
    private Long evalObjId;
    private long depEmpFid;
    private EvalObjectInfo evalObjectInfo;

    public String getEvalObjType() {
        return evalObjType;
    }

    public void setEvalObjType(String evalObjType) {
        this.evalObjType = evalObjType;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public long getDepEmpFid() {
        return depEmpFid;
    }

    public void setDepEmpFid(long depEmpFid) {
        this.depEmpFid = depEmpFid;
    }

    public EvalObjectInfo getEvalObjectInfo() {
        return evalObjectInfo;
    }

    public void setEvalObjectInfo(EvalObjectInfo evalObjectInfo) {
        this.evalObjectInfo = evalObjectInfo;
    }
}
