// Stand-in for the evaluation-service library's answer to one indicator for one evaluated object: the indicator,
// its type, the chosen option(s), the score, the text and the reason given for the score.
package kd.hrmp.bes.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class ResultObjectDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long evalObjId;
    private Long indicatorId;
    private String indicatorType;
    /** The sequence (optsindicaseq) of the option chosen. */
    private String singleChoice;
    private BigDecimal numerical;
    /** The option ids chosen, comma separated. */
    private String multipleChoice;
    private String textResult;
    private String reason;

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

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

    public String getMultipleChoice() {
        return multipleChoice;
    }

    public void setMultipleChoice(String multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    public String getTextResult() {
        return textResult;
    }

    public void setTextResult(String textResult) {
        this.textResult = textResult;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
