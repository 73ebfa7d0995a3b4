// Stand-in for the evaluation-service library's parameters of an anonymous evaluation link.
package kd.hrmp.bes.business.domain.login.link.bo;

public class AnonyEvalLinkParam extends GenEvalLinkParam {
    public void setEvalBodyId(String evalBodyId) {
        put("evalBodyId", evalBodyId);
    }

    public void setEvalNum(String evalNum) {
        put("evalNum", evalNum);
    }

    public void setNeedLogin(Boolean needLogin) {
        put("needLogin", needLogin);
    }

    public void setNoLoginSetting(String noLoginSetting) {
        put("noLoginSetting", noLoginSetting);
    }
}
