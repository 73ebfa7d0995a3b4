// Stand-in for the evaluation-service library's filter of the evaluation categories of this application.
package kd.hrmp.bes.business.domain.common.entityservice;

import kd.bos.orm.query.QFilter;

public class EvalCatQFilterService {
    public static QFilter getSIHCEvalCatQFilter() {
        return new QFilter("evalcat.number", "=", "sihc");
    }
}
