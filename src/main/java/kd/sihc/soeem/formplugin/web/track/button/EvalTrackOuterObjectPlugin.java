/*
 * Edits the external evaluated persons of a tracking form. On bind, it copies the parent view's
 * personentryentity rows whose datasources is 2 into its own entryentity grid. On btnok,
 * beforeDoOperation checks phones and emails and cancels the operation with the collected messages
 * when any check fails. afterDoOperation returns every row that has a phone to the parent as a
 * string map, generating an id where none exists.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.sihc.soeem.common.constants.task.EvalObjectSetConstants;

/**
 * 跟踪监控外部测评对象数据处理
 */
public class EvalTrackOuterObjectPlugin extends HRDynamicFormBasePlugin implements EvalObjectSetConstants {
    private static final Log LOG = LogFactory.getLog(EvalTrackOuterObjectPlugin.class);


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Reads the parent view's person rows; the parent's model is only read here, not changed.
        DynamicObjectCollection personentryentity = getView().getParentView().getModel().getEntryEntity("personentryentity");
        if (!personentryentity.isEmpty()) {
            List<DynamicObject> outerObject = personentryentity.stream().filter(dynamicObject -> dynamicObject.getString("datasources").equals("2")).collect(Collectors.toList());
            if (!outerObject.isEmpty()) {
                // Clears the grid first, then creates exactly one row per external person, so the
                // grid holds only the copied rows.
                getModel().deleteEntryData("entryentity");
                getModel().batchCreateNewEntryRow("entryentity", outerObject.size());
                // Row index shared by every setValue call, so each person's fields land on the
                // same new row.
                int line = 0;
                for (DynamicObject outer : outerObject) {
                    getModel().setValue("name", outer.get("name"), line);
                    getModel().setValue("telephone", outer.get("telephone"), line);
                    getModel().setValue("email", outer.get("email"), line);
                    getModel().setValue("company", outer.get("company"), line);
                    getModel().setValue("adminorg", outer.get("adminorg"), line);
                    getModel().setValue("position", outer.get("position"), line);
                    getModel().setValue("stdposition", outer.get("stdposition"), line);
                    getModel().setValue("job", outer.get("job"), line);
                    // The id is carried over so afterDoOperation can keep it instead of generating
                    // a new one.
                    getModel().setValue("id", outer.get("id"), line);
                    line++;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObjectCollection outerObject = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The list is returned even when empty, so the parent always receives a result for btnok.
        List<Map<String, String>> returnList = new ArrayList<>(10);
        if (operateKey.equals("btnok")) {
            for (DynamicObject outer : outerObject) {
                Map<String, String> returnMap = new HashMap<>(16);
                // Rows without a telephone are left out of the returned list entirely.
                if (HRStringUtils.isNotEmpty(outer.getString("telephone"))) {
                    returnMap.put("name", outer.getString("name"));
                    returnMap.put("telephone", outer.getString("telephone"));
                    returnMap.put("email", outer.getString("email"));
                    returnMap.put("company", outer.getString("company"));
                    returnMap.put("adminorg", outer.getString("adminorg"));
                    returnMap.put("position", outer.getString("position"));
                    returnMap.put("stdposition", outer.getString("stdposition"));
                    returnMap.put("job", outer.getString("job"));
                    // An id of 0 or an empty id gets a freshly generated long id; any other id is
                    // returned unchanged. For example, id 0 becomes a new id, while id 123 stays
                    // 123.
                    if (HRObjectUtils.equals("0", outer.getString("id")) || HRStringUtils.isEmpty(outer.getString("id"))) {
                        long id = ID.genLongId();
                        returnMap.put("id", String.valueOf(id));
                    } else {
                        returnMap.put("id", outer.getString("id"));
                    }
                    returnList.add(returnMap);
                }
            }
            getView().returnDataToParent(returnList);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (operateKey.equals("btnok")) {
            //从实体对象获取外部测评对象分录集合
            DynamicObjectCollection outPersonDoc = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Each set reports duplicates through add, which returns false on a value's second
            // occurrence.
            HashSet<Object> outPer = new HashSet<>(10);
            HashSet<Object> outPerEmail = new HashSet<>(10);
            StringJoiner stringJoiner = new StringJoiner("\r\n");
            // 获取到外部测评对象分录的数据
            for (DynamicObject outPerson : outPersonDoc) {
                // 外部人员集合和数组集合中进行比较
                String telephone = outPerson.getString("telephone");
                // An empty phone skips both the internal-person lookup and the duplicate check.
                if (!(telephone.isEmpty())) {
                    // One phone can produce both an internal-person message and a duplicate
                    // message.
                    boolean result = EvalTaskSetObHelper.existInnerPerson(telephone);
                    if (result) {
                        String message = ResManager.loadKDString("手机号码“%s”在内部人员系统中已存在。", "EvalOuterObjectPlugin_0", "sihc-soeem-formplugin", telephone);
                        stringJoiner.add(message);
                    }
                    // 先判断集合中是否包含，将不包含的数据添加到集合中
                    boolean add = outPer.add(telephone);
                    // For example, the same phone on three rows yields two duplicate messages, one
                    // for each repeat after the first.
                    if (!add) {
                        // 如果已经包含，就意味着外部人员的手机号码重复
                        String message = ResManager.loadKDString("手机号码“%s”在外部人员中已存在。", "EvalOuterObjectPlugin_1", "sihc-soeem-formplugin", telephone);
                        stringJoiner.add(message);
                    }
                }
                String email = outPerson.getString("email");
                // Email duplicates are checked separately from phones. Emails are not looked up
                // among internal persons.
                if (!email.isEmpty()) {
                    // 先判断集合中是否包含，将不包含的数据添加到集合中
                    boolean emailAdd = outPerEmail.add(email);
                    if (!emailAdd) {
                        // 如果已经包含，就意味着外部人员的邮箱重复
                        String message = ResManager.loadKDString("邮箱“%s”在外部人员中已存在。", "EvalOuterObjectPlugin_3", "sihc-soeem-formplugin", email);
                        stringJoiner.add(message);
                    }
                }
            }
            // Messages are counted by splitting on the joiner's separator. One message is shown as
            // a tip and several as a dialog; either way, the operation is cancelled.
            if (!stringJoiner.toString().isEmpty()) {
                if (stringJoiner.toString().split("\r\n").length == 1) {
                    this.getView().showTipNotification(stringJoiner.toString());
                    args.setCancel(true);
                } else {
                    this.getView().showMessage(ResManager.loadKDString("操作失败", "EvalOuterObjectPlugin_4", "sihc-soeem-formplugin"), stringJoiner.toString(), MessageTypes.Default);
                    args.setCancel(true);
                }
            }
        }
    }
}
