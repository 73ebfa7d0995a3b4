// Stand-in for the platform's international number service: telephone numbers ("+86-13800000000") are checked
// by libphonenumber.
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import kd.bos.i18n.api.model.TelephoneVerifyResult;

/**
 * With no default region, a number parses only with a leading "+"; a parse error's message becomes
 * the result's message.
 */
public final class I18nServiceHelper {
    private I18nServiceHelper() {
    }

    /** One result a number, in the order given. */
    public static List<TelephoneVerifyResult> batchVerifyTelephoneNumber(List<String> numbers) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<TelephoneVerifyResult> results = new ArrayList<>();
        for (String number : numbers) {
            String message;
            try {
                message = util.isValidNumber(util.parse(number, null)) ? "valid" : "invalid number";
            } catch (NumberParseException e) {
                message = e.getMessage();
            }
            results.add(new TelephoneVerifyResult("valid".equals(message), Collections.singletonMap("message", message)));
        }
        return results;
    }
}
