// Stand-in for the evaluation-service library's group sequence service of task contents.
package kd.hrmp.bes.business.domain.setindicator;

import kd.bos.form.IFormView;

public interface ISetIndicatorGroupSeqService {
    void setEvalTaskIndicatorGroupSeq(IFormView view);
}
