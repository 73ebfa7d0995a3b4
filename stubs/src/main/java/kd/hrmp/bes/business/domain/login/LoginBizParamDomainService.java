// Stand-in for the evaluation-service library's login business parameters: rows of bes_loginbizparam in the store.
package kd.hrmp.bes.business.domain.login;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class LoginBizParamDomainService {
    private static final LoginBizParamDomainService INSTANCE = new LoginBizParamDomainService();

    private LoginBizParamDomainService() {
    }

    public static LoginBizParamDomainService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(Object id) {
        return new HRBaseServiceHelper("bes_loginbizparam").queryOne(id);
    }
}
