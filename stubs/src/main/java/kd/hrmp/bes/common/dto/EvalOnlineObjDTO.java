// Stand-in for the evaluation-service library's cached state of one evaluated object on the evaluation page.
package kd.hrmp.bes.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class EvalOnlineObjDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long evalObjId;
    private String status;
    private BigDecimal score;

    public EvalOnlineObjDTO(long evalObjId, String status) {
        this.evalObjId = evalObjId;
        this.status = status;
    }

    public long getEvalObjId() {
        return evalObjId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }
}
