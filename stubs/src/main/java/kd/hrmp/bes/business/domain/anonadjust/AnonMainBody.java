// Stand-in for the evaluation-service library's anonymous main body (evaluator group) while relations are adjusted.
package kd.hrmp.bes.business.domain.anonadjust;

import java.math.BigDecimal;

public class AnonMainBody {
    private String mainBodyName;
    /** The main body's name as the content row holds it. */
    private Object objMainBodyName;
    private BigDecimal weight;
    private int participantNum;
    private Object desc;
    private int evalMainBodySeq;

    public String getMainBodyName() {
        return mainBodyName;
    }

    public void setMainBodyName(String mainBodyName) {
        this.mainBodyName = mainBodyName;
    }

    public Object getObjMainBodyName() {
        return objMainBodyName;
    }

    public void setObjMainBodyName(Object objMainBodyName) {
        this.objMainBodyName = objMainBodyName;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public int getParticipantNum() {
        return participantNum;
    }

    public void setParticipantNum(int participantNum) {
        this.participantNum = participantNum;
    }

    public Object getDesc() {
        return desc;
    }

    public void setDesc(Object desc) {
        this.desc = desc;
    }

    public int getEvalMainBodySeq() {
        return evalMainBodySeq;
    }

    public void setEvalMainBodySeq(int evalMainBodySeq) {
        this.evalMainBodySeq = evalMainBodySeq;
    }
}
