// Stand-in for the evaluation-service library's link parameters: each setter adds one query parameter of the link.
package kd.hrmp.bes.business.domain.login.link.bo;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GenEvalLinkParam {
    private final Map<String, Object> params = new LinkedHashMap<>();

    protected void put(String name, Object value) {
        params.put(name, value);
    }

    public Map<String, Object> params() {
        return params;
    }

    public void setMobilePage(String mobilePage) {
        put("form", mobilePage);
    }

    public void setEvalTaskId(String evalTaskId) {
        put("evalTaskId", evalTaskId);
    }

    public void setLoginConfigNumber(String loginConfigNumber) {
        put("loginConfig", loginConfigNumber);
    }

    public void setHasEvaluator(boolean hasEvaluator) {
        put("hasEvaluator", hasEvaluator);
    }

    public void setOpenFormType(String openFormType) {
        put("openFormType", openFormType);
    }

    public void setUrlSource(String urlSource) {
        put("urlSource", urlSource);
    }
}
