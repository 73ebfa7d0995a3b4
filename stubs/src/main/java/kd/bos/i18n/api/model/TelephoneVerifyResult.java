// Stand-in for the platform's outcome of checking one telephone number: whether it passed, and why not.
package kd.bos.i18n.api.model;

import java.util.Map;

public class TelephoneVerifyResult {
    private final boolean verifySuccess;
    private final Map<String, Object> verifyResult;

    public TelephoneVerifyResult(boolean verifySuccess, Map<String, Object> verifyResult) {
        this.verifySuccess = verifySuccess;
        this.verifyResult = verifyResult;
    }

    public boolean isVerifySuccess() {
        return verifySuccess;
    }

    public Map<String, Object> getVerifyResult() {
        return verifyResult;
    }
}
