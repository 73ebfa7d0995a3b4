// Stand-in for the evaluation-service library's description of one indicator of a content, as the mobile page
// keeps it in JSON: its id, type (A single choice, B multiple, C score, D text), name, description, whether it
// must be answered ("1") and the score range.
package kd.hrmp.bes.common.dto.evalonline.evalcontent;

import java.math.BigDecimal;

public class EvalContentIndicatorDTO {
    private Long indicatorId;
    private String indicatortype;
    private String indicatorName;
    private String indicatorDesc;
    private String isRequired;
    private BigDecimal minimum;
    private BigDecimal maximum;

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatortype() {
        return indicatortype;
    }

    public void setIndicatortype(String indicatortype) {
        this.indicatortype = indicatortype;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIndicatorDesc() {
        return indicatorDesc;
    }

    public void setIndicatorDesc(String indicatorDesc) {
        this.indicatorDesc = indicatorDesc;
    }

    public String getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(String isRequired) {
        this.isRequired = isRequired;
    }

    public BigDecimal getMinimum() {
        return minimum;
    }

    public void setMinimum(BigDecimal minimum) {
        this.minimum = minimum;
    }

    public BigDecimal getMaximum() {
        return maximum;
    }

    public void setMaximum(BigDecimal maximum) {
        this.maximum = maximum;
    }
}
