// Stand-in for the evaluation-service library's the checks of evaluators; the issues that call it add its members.
package kd.hrmp.bes.business.domain.checkservice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class EvaluatorValHelper {
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** The id of the internal person's contact (hrpi_percontact) that has the phone, else the id given. */
    public static Long existInnerPerson(String phone, Long empentrelId) {
        List<DynamicObject> contacts = MemoryStore.current().query("hrpi_percontact", new QFilter("phone", "=", phone));
        return contacts.isEmpty() ? empentrelId : Long.valueOf(Values.toLong(contacts.get(0).getPkValue()));
    }

    /** Adds a message for each anonymous outer evaluator with a malformed or repeated phone, or a malformed email. */
    public static void validTeleAndEmail(DynamicObjectCollection outers, List<String> messages) {
        Set<String> phones = new HashSet<>();
        for (DynamicObject outer : outers) {
            String phone = outer.getString("evalorouttelanon");
            String email = outer.getString("evaloroutemailanon");
            if (phone != null && !PHONE.matcher(phone).matches()) {
                messages.add(String.format("手机号码“%s”格式不正确。", phone));
            } else if (phone != null && !phones.add(phone)) {
                messages.add(String.format("手机号码“%s”重复。", phone));
            }
            if (email != null && !email.isEmpty() && !EMAIL.matcher(email).matches()) {
                messages.add(String.format("邮箱“%s”格式不正确。", email));
            }
        }
    }
}
