// Stand-in for the evaluation-service library's the helper that sets the objects of a task: every content
// needs evaluated persons or organisations, and the task counts them; inner persons and their positions,
// contacts and appointments are read from the store (hrpi_depemp, hrpi_empposorgrel, hrpi_person,
// hrpi_percontact, hrpi_appointremoverel).
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Session;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskSetObHelper {
    private static final String POSITION_FIELDS = "id,person.id,depemp.id,company.name,adminorg.name,position.name,"
            + "stdposition.name,job.name";

    private EvalTaskSetObHelper() {
    }

    public static CheckValidateMsg setObInfoIsEmpty(DynamicObject task) {
        CheckValidateMsg msg = new CheckValidateMsg();
        for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
            if (content.getDynamicObjectCollection("objinfopersubentry").isEmpty()
                    && content.getDynamicObjectCollection("objinfoorgsubentry").isEmpty()) {
                msg.setPass(false);
                msg.getMsgList().add(String.format(ResManager.loadKDString("请为测评内容“%s”设置被评价对象。",
                        "EvalTaskSetObHelper_0", "hrmp-bes-business"), content.getString("contentname")));
                return msg;
            }
        }
        return msg;
    }

    /** evalobjnum: the evaluated persons and organisations of all contents. */
    public static void setEvalObjNum(IFormView view) {
        int number = 0;
        for (DynamicObject content : view.getModel().getEntryEntity("contententryentity")) {
            number += content.getDynamicObjectCollection("objinfopersubentry").size()
                    + content.getDynamicObjectCollection("objinfoorgsubentry").size();
        }
        view.getModel().setValue("evalobjnum", number);
    }

    /** Whether an inner person's contact (hrpi_percontact) has the phone number. */
    public static boolean existInnerPerson(String phone) {
        return !MemoryStore.current().query("hrpi_percontact", new QFilter("phone", "=", phone)).isEmpty();
    }

    /** The source version id (sourcevid) of each tenure found, by tenure id. */
    public static Map<Long, Object> getSourcevids(List<Long> depEmpIds) {
        Map<Long, Object> result = new LinkedHashMap<>();
        for (DynamicObject depEmp : MemoryStore.current().query("hrpi_depemp", new QFilter("id", "in", depEmpIds))) {
            result.put(depEmp.getLong("id"), depEmp.get("sourcevid"));
        }
        return result;
    }

    /** The position relations of the tenures, with their dotted fields and the tenure id as depemp_id. */
    public static List<DynamicObject> getEmpposorgrelsByDepId(List<Long> depEmpIds) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject rel : new HRBaseServiceHelper("hrpi_empposorgrel").query(POSITION_FIELDS,
                new QFilter[]{new QFilter("depemp", "in", depEmpIds)}, "id")) {
            rel.values().put("depemp_id", rel.get("depemp.id"));
            result.add(rel);
        }
        return result;
    }

    /** Each person's headsculpture, name, number, gender, birthday and age, by person id. */
    public static Map<Long, Map<String, Object>> getPersonInfos(List<Long> personIds) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject person : MemoryStore.current().query("hrpi_person", new QFilter("id", "in", personIds))) {
            Map<String, Object> info = new LinkedHashMap<>();
            for (String field : new String[]{"headsculpture", "name", "number", "gender", "birthday", "age"}) {
                info.put(field, person.get(field));
            }
            result.put(person.getLong("id"), info);
        }
        return result;
    }

    /** Each person's contact (phone, busemail), by person id. */
    public static Map<Long, DynamicObject> getPerContact(List<Long> personIds) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject contact : new HRBaseServiceHelper("hrpi_percontact").query("person.id,phone,busemail",
                new QFilter[]{new QFilter("person", "in", personIds)})) {
            result.put(contact.getLong("person.id"), contact);
        }
        return result;
    }

    /** The cadre category of each position relation with an appointment, by position relation id. */
    public static Map<Long, Object> getAppointRemoveRelDyn(List<Long> empPosOrgRelIds) {
        Map<Long, Object> result = new LinkedHashMap<>();
        for (DynamicObject rel : MemoryStore.current().query("hrpi_appointremoverel",
                new QFilter("empposorgrel", "in", empPosOrgRelIds))) {
            result.put(rel.getLong("empposorgrel.id"), rel.get("cadrecategory"));
        }
        return result;
    }

    /** The user's data rule on the field: none (null) with the view permission, else one that no row passes. */
    public static QFilter matchDataRule(String field) {
        return Session.current().isDenied("soeem_evaltask", "47150e89000000ac")
                ? new QFilter(field, "in", Collections.emptyList()) : null;
    }
}
