// Stand-in for the evaluation-service library's reading of a task for its evaluation page (see EvalViewDomainServiceImpl).
package kd.hrmp.bes.business.domain.evalpreview;

import kd.bos.dataentity.entity.DynamicObject;

public interface EvalViewDomainService {
    DynamicObject getEvalTaskWithAllContent(Long evalTaskId);
}
