/*
 * Backs a dialog where the user sets the internal evaluators (employees picked through an F7 list)
 * and the external evaluators (grid rows of contact details) for one evaluation-content row held
 * in the grandparent form's contententryentity. That row is found from the contententryentityid
 * custom parameter through TaskAddevalIndicatorHelper.getContentDy, so the dialog needs both a
 * parent and a grandparent view. In edit mode it is prefilled from the row's stored outsider
 * subentry and evaluator subentry, picked by ids passed as custom parameters. On btnok,
 * beforeDoOperation checks the phone numbers and can cancel the operation; if it is not cancelled
 * and succeeds, afterDoOperation sends a list of maps back to the parent and closes.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import com.google.common.collect.Lists;

import java.util.ArrayList;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.checkservice.EvaluatorValHelper;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;

/**
 * @Description 设置内部和外部评价者表单插件
 */
public class SetInAndOutEvaluator extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final HRBaseServiceHelper HRPI_PERCONTACT = HRBaseServiceHelper.create("hrpi_percontact");

    private static final HRBaseServiceHelper HBSS_LABRELSTATUSCLS = HRBaseServiceHelper.create("hbss_labrelstatuscls");

    private static final Log log = LogFactory.getLog(SetInAndOutEvaluator.class);

    /**
     * Prefills the dialog only when it is opened in EDIT status; in any other status the grid and
     * the internal evaluator field are left as the model built them.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The content-row id must arrive as a Long custom parameter; it selects the row in the
        // grandparent's contententryentity that this dialog edits.
        Long contentId = (Long) formShowParameter.getCustomParam("contententryentityid");
        IDataModel dataModel = this.getView().getParentView().getParentView().getModel();
        DynamicObjectCollection contentCol = dataModel.getEntryEntity("contententryentity");
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentCol, contentId);
        DynamicObjectCollection realOutSiderSubentry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
        //状态为编辑
        if (formShowParameter.getStatus().equals(OperationStatus.EDIT)) {
            List<Long> outEvaluatorIds = Lists.newArrayListWithExpectedSize(10);
            // Comma-separated ids of the stored outsider rows being edited, such as "5,7"; each
            // part must parse as a long or Long.parseLong throws.
            String evaluatorRealIds = (String) formShowParameter.getCustomParam("outerIds");
            if (HRStringUtils.isNotEmpty(evaluatorRealIds)) {
                String[] outEvaluatorIdList = evaluatorRealIds.split(",");
                for (String outEvaluator : outEvaluatorIdList) {
                    outEvaluatorIds.add(Long.parseLong(outEvaluator));
                }
                int line = 0;
                // The grid is only cleared and rebuilt when the content row already has stored
                // outsiders; otherwise it keeps whatever rows it had.
                if (!realOutSiderSubentry.isEmpty()) {
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().batchCreateNewEntryRow("entryentity", outEvaluatorIds.size());
                    for (DynamicObject realOutSiderDy : realOutSiderSubentry) {
                        if (outEvaluatorIds.contains(realOutSiderDy.getLong("id"))) {
                            // Keeping the stored id in outerid lets validatorTeleEqual skip
                            // comparing a row with its own stored record.
                            this.getModel().setValue("outerid", realOutSiderDy.get("id"), line);
                            this.getModel().setValue("evaloroutname", realOutSiderDy.get("evaloroutname"), line);
                            this.getModel().setValue("evalorouttel", realOutSiderDy.get("evalorouttel"), line);
                            this.getModel().setValue("evaloroutemail", realOutSiderDy.get("evaloroutemail"), line);
                            this.getModel().setValue("evaloroutcompany", realOutSiderDy.get("evaloroutcompany"), line);
                            this.getModel().setValue("evaloroutadminorg", realOutSiderDy.get("evaloroutadminorg"), line);
                            this.getModel().setValue("evaloroutpos", realOutSiderDy.get("evaloroutpos"), line);
                            this.getModel().setValue("evaloroutstdpos", realOutSiderDy.get("evaloroutstdpos"), line);
                            this.getModel().setValue("evaloroutjob", realOutSiderDy.get("evaloroutjob"), line);
                            line++;
                        }
                    }
                    this.getView().updateView("entryentity");
                }
            }

            // realobjid must match a row in evaluatorrealsubentry; findAny().get() throws
            // NoSuchElementException when none does.
            Long realObjId = (Long) formShowParameter.getCustomParam("realobjid");
            DynamicObjectCollection realSubentry = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            DynamicObject realObjDy = realSubentry.stream().filter(realSubDy -> realObjId.equals(realSubDy.getLong("id"))).findAny().get();
            DynamicObjectCollection inEvaluatorCol = realObjDy.getDynamicObjectCollection("inevaluator");
            List<Long> employes = new ArrayList<Long>(inEvaluatorCol.size());
            // Each item of the multi-basedata collection holds the referenced employee under
            // fbasedataid, so fbasedataid.id yields its id.
            inEvaluatorCol.forEach(inEvaluator -> employes.add(inEvaluator.getLong("fbasedataid.id")));
            // Setting the array of ids replaces the whole selection of the multi-basedata field.
            this.getModel().setValue("inevaluator", employes.toArray());
        }
    }

    /**
     * 界面插件监听事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //内部评价者字段
        BasedataEdit basedataEdit = this.getControl("inevaluator");
        // Routes F7 opening of the internal evaluator field to beforeF7Select below.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The F7 of a basedata field opens a list, so the show parameter is cast to
        // ListShowParameter to change its form and filters.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.setShowApproved(false);
        String viewEntityFormId = "hrpi_employeetreelistf7";
        // The F7 is switched to the hrpi_employeetreelistf7 list form, with the name and number
        // property keys passed on as custom params.
        showParameter.setFormId(viewEntityFormId);
        showParameter.setShowUsed(true);
        showParameter.setCustomParam("nameKey", "person.name");
        showParameter.setCustomParam("numberKey", "person.number");
        // 业务状态
        QFilter businessstatusFilter = new QFilter("businessstatus", "=", "1");
        // 当前版本
        QFilter cFilter = new QFilter("iscurrentversion", "=", "1");
        // 人员不为空
        QFilter empIsNotNull = new QFilter("person.name", "!=", null);
        // The three conditions are ANDed into one filter and added to the list's existing
        // QFilters: business status 1, current version, and a non-null person name.
        showParameter.getListFilterParameter().getQFilters().
                add(businessstatusFilter.and(cFilter).and(empIsNotNull));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        //外部评价者
        DynamicObjectCollection outerObject = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Map<String, String>> returnList = new ArrayList<>(10);
        //点击确定按钮
        if (operateKey.equals("btnok")) {
            for (DynamicObject outer : outerObject) {
                Map<String, String> returnMap = new HashMap<>(16);
                // Rows with an empty phone are not sent back to the parent.
                if (HRStringUtils.isNotEmpty(outer.getString("evalorouttel"))) {
                    returnMap.put("outerid", outer.getString("outerid"));
                    returnMap.put("evaloroutname", outer.getString("evaloroutname"));
                    returnMap.put("evalorouttel", outer.getString("evalorouttel"));
                    returnMap.put("evaloroutemail", outer.getString("evaloroutemail"));
                    returnMap.put("evaloroutcompany", outer.getString("evaloroutcompany"));
                    returnMap.put("evaloroutadminorg", outer.getString("evaloroutadminorg"));
                    returnMap.put("evaloroutpos", outer.getString("evaloroutpos"));
                    returnMap.put("evaloroutstdpos", outer.getString("evaloroutstdpos"));
                    returnMap.put("evaloroutjob", outer.getString("evaloroutjob"));
                    returnList.add(returnMap);
                }
            }
            DynamicObjectCollection inevaluatorCol = this.getModel().getDataEntity().getDynamicObjectCollection("inevaluator");
            // Always appends the internal evaluator map last, after the outsider maps.
            getMulBaseIdsString(inevaluatorCol, returnList);
            OperationResult operationResult = args.getOperationResult();
            // Data is returned and the dialog closed only when the operation result reports
            // success.
            if (operationResult.isSuccess()) {
                this.getView().returnDataToParent(returnList);
                this.getView().close();
            }
        }
    }

    /**
     * Joins the employee ids with a trailing comma, e.g. ids 101 and 102 give "101,102,". An empty
     * collection gives "", but the map is still added, so the returned list always ends with
     * exactly one map keyed inevaluatorids.
     */
    private void getMulBaseIdsString(DynamicObjectCollection inevaluatorCol, List<Map<String, String>> returnList) {
        //内部评价者
        StringBuilder inEvaluatorIng = new StringBuilder();
        for (DynamicObject inevaluator : inevaluatorCol) {
            inEvaluatorIng.append(inevaluator.getLong("fbasedataid.id")).append(",");
        }
        Map<String, String> returnMap = new HashMap<>(16);
        returnMap.put("inevaluatorids", inEvaluatorIng.toString());
        returnList.add(returnMap);
    }

    /**
     * Validates the dialog before btnok runs and cancels it when a check fails, so
     * afterDoOperation never returns data from an invalid form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        //当前评价内容分录
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Same content-row lookup as beforeBindData, repeated because the stored outsiders are
        // needed for the phone comparison.
        Long contentId = (Long) formShowParameter.getCustomParam("contententryentityid");
        DynamicObjectCollection contentCol = this.getView().getParentView().getParentView().getModel().getEntryEntity("contententryentity");
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentCol, contentId);
        DynamicObjectCollection realOutSiderSubentry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
        DynamicObjectCollection subEvaluatorRealCol = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
        if (operateKey.equals("btnok")) {
            DynamicObjectCollection outPersonDoc = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DynamicObjectCollection inEvaluatorCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("inevaluator");
            // Cancels when neither an external row nor an internal evaluator is set.
            if (outPersonDoc.isEmpty() && inEvaluatorCol.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少设置1位评价者。", "SetInAndOutEvaluator_0", "sihc-soeem-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Messages are joined by CRLF so that their count can be taken later by splitting on
            // the same separator.
            StringJoiner stringJoiner = new StringJoiner("\r\n");
            // Phones already reported by validatorTeleEqual; shared by all rows of this pass so
            // each phone is reported at most once, and cleared at the end.
            List<String> telePhoneList = new ArrayList<>(10);
            HashSet<String> outPer = new HashSet<>(outPersonDoc.size());
            for (DynamicObject outPerson : outPersonDoc) {
                Long init_empentrelId = 0L;
                String telephone = outPerson.getString("evalorouttel");
                if (!telephone.isEmpty()) {
                    //校验手机号是否已存在于内部人员
                    init_empentrelId = EvaluatorValHelper.existInnerPerson(telephone, init_empentrelId);
                    if (init_empentrelId != 0L) {
                        String message = ResManager.loadKDString("手机号码“%s”在内部人员系统中已存在。", "EvalOuterObjectPlugin_0", "sihc-soeem-formplugin", new Object[]{telephone});
                        stringJoiner.add(message);
                    }
                }
                // HashSet.add returns false for a phone seen on an earlier row, so three rows with
                // the same phone add two messages.
                if (!telephone.isEmpty() && !outPer.add(telephone)) {
                    String message = ResManager.loadKDString("手机号码“%s”在外部评价者中已存在。", "EvaluatorSetOutPlugin_0", "sihc-soeem-formplugin", new Object[]{telephone});
                    stringJoiner.add(message);
                }
                // The content row's stored outsiders are passed as the collection compared
                // against; the evaluator subentry goes into the last-but-one parameter, which the
                // method never reads.
                this.validatorTeleEqual(telephone, outPerson, stringJoiner, realOutSiderSubentry, subEvaluatorRealCol, telePhoneList);
                outPerson.getString("evaloroutemail");
            }
            if (!stringJoiner.toString().isEmpty()) {
                // A single message is shown as a tip; several are shown together in a dialog
                // titled "操作失败". Either way the operation is cancelled.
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


    private void validatorEmailEqual(String email, DynamicObject outPerson, StringJoiner stringJoiner, DynamicObjectCollection realOutSiderSubentry) {
        if (email.isEmpty()) {
            return;
        }
        for (DynamicObject dynamicObject : realOutSiderSubentry) {
            if (!dynamicObject.get("id").equals(outPerson.get("outerid"))) {
                if (dynamicObject.getString("evaloroutemail").equals(email)) {
                    if (!outPerson.getString("evaloroutname").equals(dynamicObject.getString("evaloroutname")) ||
                            !outPerson.getString("evaloroutcompany").equals(dynamicObject.getString("evaloroutcompany")) ||
                            !outPerson.getString("evalorouttel").equals(dynamicObject.getString("evalorouttel")) ||
                            !outPerson.getString("evaloroutadminorg").equals(dynamicObject.getString("evaloroutadminorg")) ||
                            !outPerson.getString("evaloroutpos").equals(dynamicObject.getString("evaloroutpos")) ||
                            !outPerson.getString("evaloroutstdpos").equals(dynamicObject.getString("evaloroutstdpos")) ||
                            !outPerson.getString("evaloroutjob").equals(dynamicObject.getString("evaloroutjob"))) {
                        String message = ResManager.loadKDString("邮箱“%s”在外部评价者中已存在。", "EvaluatorSetOutPlugin_1", "sihc-soeem-formplugin", new Object[]{email});
                        stringJoiner.add(message);
                    }
                }
            }
        }
    }

    /**
     * Flags a phone that a different stored outsider already uses with other details.
     */
    private void validatorTeleEqual(String telephone, DynamicObject outPerson, StringJoiner stringJoiner, DynamicObjectCollection outSiderSubentry, DynamicObjectCollection realOutSiderSubentry, List<String> telePhoneList) {
        if (telephone.isEmpty()) {
            return;
        }
        // Selected row indexes of the parent's outsider or org grid.
        int[] selectData = this.isSelectData();


        //选择人数 不等于 已经存在人数
        if (outSiderSubentry.size() != selectData.length) {
            for (DynamicObject dynamicObject : outSiderSubentry) {
                // Skips the stored record this grid row was loaded from, matched through outerid.
                if (!dynamicObject.get("id").equals(outPerson.get("outerid"))) {
                    if (dynamicObject.getString("evalorouttel").equals(telephone)) {
                        // Same phone with identical name, company, email, org, position, standard
                        // position and job counts as the same person and adds no message; any
                        // single difference is a conflict.
                        if (!outPerson.getString("evaloroutname").equals(dynamicObject.getString("evaloroutname")) ||
                                !outPerson.getString("evaloroutcompany").equals(dynamicObject.getString("evaloroutcompany")) ||
                                !outPerson.getString("evaloroutemail").equals(dynamicObject.getString("evaloroutemail")) ||
                                !outPerson.getString("evaloroutadminorg").equals(dynamicObject.getString("evaloroutadminorg")) ||
                                !outPerson.getString("evaloroutpos").equals(dynamicObject.getString("evaloroutpos")) ||
                                !outPerson.getString("evaloroutstdpos").equals(dynamicObject.getString("evaloroutstdpos")) ||
                                !outPerson.getString("evaloroutjob").equals(dynamicObject.getString("evaloroutjob"))) {

                            //防止存在多条
                            if (telePhoneList.contains(telephone)) {
                                return;
                            }
                            telePhoneList.add(telephone);
                            String message = ResManager.loadKDString("手机号码“%s”在外部评价者中已存在。", "EvaluatorSetOutPlugin_0", "sihc-soeem-formplugin", new Object[]{telephone});


                            stringJoiner.add(message);
                        }
                    }
                }
            }
        }
    }


    //选择的行数
    private int[] isSelectData() {

        // The content row is found through getContentDy, which reads the id from the parent view's
        // show parameter.
        DynamicObject contentDy = getContentDy();
        String entryName = this.getEntryName(contentDy);
        // The grid is looked up on the parent view, under the name chosen by the content row's
        // evaledobjtype.
        EntryGrid entryGrid = (EntryGrid) this.getView().getParentView().getControl(entryName);
        int[] selectRows = entryGrid.getSelectRows();
        return selectRows;
    }

    //获取单据体行
    private DynamicObject getContentDy() {
        // Unlike beforeBindData, the content id comes from the parent view's FormShowParameter,
        // while the entry still comes from the grandparent's model.
        IFormView parentView = this.getView().getParentView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        FormShowParameter formShowParameter = this.getView().getParentView().getFormShowParameter();
        Long contentId = (Long) formShowParameter.getCustomParam("contententryentityid");
        DynamicObjectCollection contententryEntity = parentViewModel.getEntryEntity("contententryentity");
        DynamicObject contentDyList = TaskAddevalIndicatorHelper.getContentDy(contententryEntity, contentId);
        return contentDyList;

    }

    /**
     * evaledobjtype "10" maps to entryentity; every other value maps to entryentityorg.
     */
    private String getEntryName(DynamicObject contentDy) {
        String evaledObjType = contentDy.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            return "entryentity";
        } else {
            return "entryentityorg";
        }
    }
}
