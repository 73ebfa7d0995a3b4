// Stand-in for the evaluation-service library's answer to one indicator: the indicator, its type, the
// chosen option and the score.
package kd.hrmp.bes.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class ResultObjectDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long indicatorId;
    private String indicatorType;
    private String singleChoice;
    private BigDecimal numerical;

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
    }

    public String getSingleChoice() {
        return singleChoice;
    }

    public void setSingleChoice(String singleChoice) {
        this.singleChoice = singleChoice;
    }

    public BigDecimal getNumerical() {
        return numerical;
    }

    public void setNumerical(BigDecimal numerical) {
        this.numerical = numerical;
    }
}
