// Stand-in for the evaluation-service library's the checks of evaluators; the issues that call it add its members.
package kd.hrmp.bes.business.domain.checkservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class EvaluatorValHelper {
    /** The id of the internal person's contact (hrpi_percontact) that has the phone, else the id given. */
    public static Long existInnerPerson(String phone, Long empentrelId) {
        List<DynamicObject> contacts = MemoryStore.current().query("hrpi_percontact", new QFilter("phone", "=", phone));
        return contacts.isEmpty() ? empentrelId : Long.valueOf(Values.toLong(contacts.get(0).getPkValue()));
    }
}
