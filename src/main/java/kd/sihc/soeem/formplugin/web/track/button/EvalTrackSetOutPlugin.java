/*
 * Validates and returns the outer evaluator rows entered in this dialog's "entryentity" grid.
 * Before "btnok" runs, each row's phone and email are checked against the inner person system,
 * against the other rows in the dialog, and against the "realoutsidersubentry" rows of the
 * matching content row in the grandparent view. Messages from these checks are gathered without
 * duplicates in one StringJoiner, and any message cancels the operation. After a successful
 * "btnok", the rows that have a phone are sent to the parent view as string maps and the dialog
 * closes.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.checkservice.EvaluatorValHelper;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.formplugin.web.task.evolor.SetInAndOutEvaluator;

/**
 * @Description :过程跟踪外部对象设置插件
 */
public class EvalTrackSetOutPlugin extends HRDynamicFormBasePlugin {
    private static Log LOG = LogFactory.getLog(EvalTrackSetOutPlugin.class);
    private static final HRBaseServiceHelper HBSS_LABRELSTATUSCLS = HRBaseServiceHelper.create("hbss_labrelstatuscls");
    private static final Log log = LogFactory.getLog(SetInAndOutEvaluator.class);
    @Override

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().getParentView();
        // The "tip" control is hidden only when the dialog is opened in ADDNEW status; in any
        // other status it keeps its designed visibility.
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW )){
            this.getView().setVisible(false,"tip");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Reads the rows as they stand after the operation, so values edited in the grid are the
        // ones returned.
        DynamicObjectCollection outerObject = this.getModel().getDataEntity(true).
                getDynamicObjectCollection("entryentity");
        List<Map<String,String>> returnList = new ArrayList<>(10);
        //返回数据处理
        if (operateKey.equals("btnok")){
            //返回数据处理
            for (DynamicObject outer : outerObject) {
                Map<String,String> returnMap = new HashMap<>(16);
                // Rows whose phone is empty are dropped from the result, so the parent receives
                // only rows with a phone, in grid order.
                if (HRStringUtils.isNotEmpty(outer.getString("evalorouttel"))){
                    // Map keys match the field names, and "outerid" is passed through unchanged
                    // with the other fields.
                    returnMap.put("outerid",outer.getString("outerid"));
                    returnMap.put("evaloroutname",outer.getString("evaloroutname"));
                    returnMap.put("evalorouttel",outer.getString("evalorouttel"));
                    returnMap.put("evaloroutemail",outer.getString("evaloroutemail"));
                    returnMap.put("evaloroutcompany",outer.getString("evaloroutcompany"));
                    returnMap.put("evaloroutadminorg",outer.getString("evaloroutadminorg"));
                    returnMap.put("evaloroutpos",outer.getString("evaloroutpos"));
                    returnMap.put("evaloroutstdpos",outer.getString("evaloroutstdpos"));
                    returnMap.put("evaloroutjob",outer.getString("evaloroutjob"));
                    returnList.add(returnMap);
                }
            }
            OperationResult operationResult = args.getOperationResult();
            // Data is returned and the dialog closed only when the operation succeeded; otherwise
            // the dialog stays open with its rows intact.
            if (operationResult.isSuccess()) {
                this.getView().returnDataToParent(returnList);
                this.getView().close();
            }
        }
    }

    /**
     * 操作事件接口
     * 在单据操作开始前触发此事件，如提交、审核、保存、删除等操作
     *
     * @param args 操作事件参数
     */

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The custom parameter must be a Long or null, because this cast fails for any other type.
        Long contentId = (Long)formShowParameter.getCustomParam("contententryentityid");

        // This needs the dialog to be opened two levels below a form that has
        // "contententryentity". It is resolved before the operation key is checked, so it runs for
        // every operation on this form.
        DynamicObjectCollection contentCol = this.getView().getParentView().getParentView().
                getModel().getEntryEntity("contententryentity");
        //形式内容分录数据行
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentCol, contentId);
        DynamicObjectCollection realOutSiderSubentry = contentDy.
                getDynamicObjectCollection("realoutsidersubentry");

        if (operateKey.equals("btnok")) {
            DynamicObjectCollection outPersonDoc = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Holds the phones already seen in this dialog; an empty phone is added too, so two
            // rows with empty phones also report a duplicate.
            HashSet<Object> outPer = new HashSet<>(10);
            // The "\r\n" separator must match the split in handleTip and the line count below,
            // which both rely on it.
            StringJoiner stringJoiner = new StringJoiner("\r\n");
            // Shared across all rows so that each conflicting phone is reported at most once by
            // validatorTeleEqual.
            List<String> telePhoneList = new ArrayList<>(10);
            for (DynamicObject outPerson : outPersonDoc) {
                //提示外部人员是否已存在于内部人员系统
                Long initEmpentrelId = 0L;
                String telephone = outPerson.getString("evalorouttel");
                if (!telephone.isEmpty()){
                    initEmpentrelId = EvaluatorValHelper.existInnerPerson(telephone, initEmpentrelId);
                    if (initEmpentrelId != 0) {
                        String message = ResManager.loadKDString("手机号码“%s”在内部人员系统中已存在。", "EvalOuterObjectPlugin_0", "sihc-soeem-formplugin", telephone);
                        handleTip(stringJoiner, message);
                    }
                }
                //外部评价者重复校验
                boolean add = outPer.add(telephone);
                if (!add) {
                    String message = ResManager.loadKDString("手机号码“%s”在外部评价者中已存在。", "EvaluatorSetOutPlugin_0", "sihc-soeem-formplugin", telephone);
                    handleTip(stringJoiner, message);
                }
                validatorTeleEqual(telephone, outPerson, stringJoiner, realOutSiderSubentry, telePhoneList);
                String email = outPerson.getString("evaloroutemail");
                validatorEmailEqual(email, outPerson, stringJoiner, realOutSiderSubentry);
            }
            if (!stringJoiner.toString().isEmpty()) {
                // One message is shown as a tip notification, and two or more are shown together
                // in a message box titled "操作失败". In both cases the operation is cancelled.
                if (stringJoiner.toString().split("\r\n").length == 1) {
                    this.getView().showTipNotification(stringJoiner.toString());
                    args.setCancel(true);
                } else {
                    this.getView().showMessage(ResManager.loadKDString("操作失败", "EvalOuterObjectPlugin_4", "sihc-soeem-formplugin", new Object[0]), stringJoiner.toString(), MessageTypes.Default);
                    args.setCancel(true);
                }
            }
            telePhoneList.clear();
        }
    }

    /***
     * @description 防止提示信息重复
     * @param stringJoiner
     * @param message
     * @return void
     */
    private void handleTip(StringJoiner stringJoiner, String message) {
        // An empty joiner splits to a single empty string, so the first message is always added. A
        // later message is added only if it differs from every line already present; for example,
        // a phone repeated in three rows still yields a single line.
        String[] tipMessageSet = stringJoiner.toString().split("\r\n");
        List<String> tipMessageList = Arrays.asList(tipMessageSet);
        if (!tipMessageList.contains(message)) {
            stringJoiner.add(message);
        }

    }

    /**
     * @Description : 邮箱相同信息不同提示
     * @Param : email
     * @Param : outPerson
     * @Param : stringJoiner
     * @Param : realOutSiderSubentry
     * @return : void
     */

    private void validatorEmailEqual(String email, DynamicObject outPerson, StringJoiner stringJoiner, DynamicObjectCollection realOutSiderSubentry) {
        // An empty email is never compared, so rows without an email cannot conflict.
        if (email.isEmpty()) {
            return;
        } else {
            for (DynamicObject dynamicObject : realOutSiderSubentry) {
                // Skips the saved row whose id equals this dialog row's "outerid", so a row is
                // never compared with itself.
                if (!dynamicObject.get("id").equals(outPerson.get("outerid"))){
                    // A conflict is a saved row with the same email where any other field (name,
                    // company, phone, org, position, standard position or job) differs. If all of
                    // them match, the rows are treated as the same person and no message is added.
                    if (dynamicObject.getString("evaloroutemail").equals(email) &&
                            (!outPerson.getString("evaloroutname").equals(dynamicObject.getString("evaloroutname"))
                                    || !outPerson.getString("evaloroutcompany").equals(dynamicObject.getString("evaloroutcompany"))
                                    || !outPerson.getString("evalorouttel").equals(dynamicObject.getString("evalorouttel"))
                                    || !outPerson.getString("evaloroutadminorg").equals(dynamicObject.getString("evaloroutadminorg"))
                                    || !outPerson.getString("evaloroutpos").equals(dynamicObject.getString("evaloroutpos"))
                                    || !outPerson.getString("evaloroutstdpos").equals(dynamicObject.getString("evaloroutstdpos"))
                                    || !outPerson.getString("evaloroutjob").equals(dynamicObject.getString("evaloroutjob")))) {
                        String message = ResManager.loadKDString("邮箱“%s”在外部评价者中已存在。", "EvaluatorSetOutPlugin_1", "sihc-soeem-formplugin", email);
                        handleTip(stringJoiner, message);
                    }
                }

            }
        }


    }

    /**
     * @Description : 电话重复信息不同提示
     * @Param : telephone
     * @Param : outPerson
     * @Param : stringJoiner
     * @Param : realOutSiderSubentry
     * @Param : telePhoneList
     * @return : void
     */

    private void validatorTeleEqual(String telephone, DynamicObject outPerson, StringJoiner stringJoiner, DynamicObjectCollection realOutSiderSubentry, List<String> telePhoneList) {
        // Unlike the email check, an empty phone is still compared, so saved rows with an empty
        // phone and different details also conflict.
        for (DynamicObject dynamicObject : realOutSiderSubentry) {
            if (!dynamicObject.get("id").equals(outPerson.get("outerid"))){
                // The same all-fields rule as the email check applies, with email compared in
                // place of phone.
                if (dynamicObject.getString("evalorouttel").equals(telephone) &&
                        (!outPerson.getString("evaloroutname").equals(dynamicObject.getString("evaloroutname"))
                                || !outPerson.getString("evaloroutcompany").equals(dynamicObject.getString("evaloroutcompany"))
                                || !outPerson.getString("evaloroutemail").equals(dynamicObject.getString("evaloroutemail"))
                                || !outPerson.getString("evaloroutadminorg").equals(dynamicObject.getString("evaloroutadminorg"))
                                || !outPerson.getString("evaloroutpos").equals(dynamicObject.getString("evaloroutpos"))
                                || !outPerson.getString("evaloroutstdpos").equals(dynamicObject.getString("evaloroutstdpos"))
                                || !outPerson.getString("evaloroutjob").equals(dynamicObject.getString("evaloroutjob")))) {
                    // A phone that was already reported ends the scan for this row at once.
                    // Because the list lasts for the whole validation, a later dialog row with the
                    // same phone adds nothing here.
                    if (telePhoneList.contains(telephone)) {
                        return;
                    } else {
                        telePhoneList.add(telephone);
                        String message = ResManager.loadKDString("手机号“%s”在外部评价者中已存在。", "EvaluatorSetOutPlugin_0", "sihc-soeem-formplugin", telephone);
                        handleTip(stringJoiner, message);
                    }
                }
            }
        }
    }

}
