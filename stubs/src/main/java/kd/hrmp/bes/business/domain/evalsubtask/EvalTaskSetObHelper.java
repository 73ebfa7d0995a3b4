// Stand-in for the evaluation-service library's the helper that sets the objects of a task: every content
// needs evaluated persons or organisations, and the task counts them; inner persons are read from the store.
package kd.hrmp.bes.business.domain.evalsubtask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskSetObHelper {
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
}
