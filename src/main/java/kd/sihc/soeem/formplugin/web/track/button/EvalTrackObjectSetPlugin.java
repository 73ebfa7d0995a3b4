/*
 * Maintains the evaluated-object dialog for one content row of a parent evaluation-task form, and
 * keeps its person grid or organization grid in step with that row's sub-entries in the parent
 * model. Before binding, it copies the row's people or organizations into the grid and shows
 * progress as completed evaluations over assigned evaluators. Picker and dialog callbacks add
 * people or organizations by rebuilding the grid and appending parent sub-entries. Deletion needs
 * a confirmation and is refused when sub-tasks or evaluator records already show work; otherwise
 * it removes the rows and prunes the parent's evaluator relations.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.business.domain.setindicator.EvalTaskSetIndicatorHelper;
import kd.sihc.soeem.common.constants.task.EvalObjectSetConstants;
import kd.sihc.soeem.formplugin.web.task.cont.EvalContentCommonPlugin;

/**
 * Apart from the two buffer lists below, everything the handlers read or write lives in the parent
 * view's model and page cache. Each handler therefore assumes getParentView() returns the task
 * form that owns the content entry, and finds its row again from the custom parameter
 * "contententryentityid".
 */
public class EvalTrackObjectSetPlugin extends HRDynamicFormBasePlugin implements EvalContentCommonPlugin, EvalObjectSetConstants {
    /**
     * Domain service used only while binding, to fetch a progress string per evaluated-object
     * sub-entry id for persons or for organizations.
     */
    private static final TrackDomainServiceImpl TRACK_DOMAIN_SERVICE = new TrackDomainServiceImpl();
    /**
     * Query helper on the appointment/removal relation entity. The internal-person picker uses it
     * to narrow the pickable employees for two scenario categories.
     */
    private static final HRBaseServiceHelper APPOINTREMOVERL_HELPER = new HRBaseServiceHelper("hrpi_appointremoverel");
    /**
     * Helper on the evaluation sub-task entity. Delete confirmation looks up sub-tasks by person
     * or organization sub-entry id, and any sub-task whose taskstatus is not "B" blocks the
     * deletion.
     */
    private static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("bes_evalsubtask");
    /**
     * Helper on the per-evaluator tracking entity. During delete confirmation, records for this
     * content whose completeevalnum is non-zero mark evaluators who have already evaluated, and
     * they block the deletion.
     */
    private static final HRBaseServiceHelper HR_BASE_TRACKEVALUATORREA = new HRBaseServiceHelper("bes_trackevaluatorreal");
    /**
     * Per-instance buffer for the person grid's existing rows. depempSetMode and outerSetMode fill
     * it before wiping the grid, replay it into the rebuilt grid, and clear it only inside the
     * branch where the content row was found.
     */
    private List<DynamicObject> EVALOBJ_INFOS = new ArrayList<>(10);
    /**
     * Per-instance buffer for the organization grid's existing rows, used the same way by
     * orgSetMode: filled before the grid is wiped, replayed, then cleared inside the content-row
     * branch.
     */
    private List<DynamicObject> ADMINORG_INFOS = new ArrayList<>(10);
    /**
     * Progress column of the organization grid. Bind and add fill it with "0" or a
     * "completed/total" string, and the org delete check reads it back.
     */
    private static final String EVALORGPROGRESS = "evalorgprogress";
    private static final String EVALPROGRESS = "evalprogress";
    /**
     * Container keys switched in beforeBindData. advconap1 is shown for person-type content,
     * advconap2 for organization-type content, and nospecificevaluatorflex replaces both (with
     * flexpanelap hidden) for directed evaluation.
     */
    private static final String FLEXPANELAP = "flexpanelap";
    private static final String SPECIFICEVALUATOR = "specificevaluator";
    private static final String ADVCONAP_2 = "advconap2";
    private static final String ADVCONAP_1 = "advconap1";
    private static final String NOSPECIFICEVALUATORFLEX = "nospecificevaluatorflex";
    private static final Log LOG = LogFactory.getLog(EvalTrackObjectSetPlugin.class);


    @Override
    public void beforeBindData(EventObject e) {
        // The parameter holds the id of the content row this dialog edits. When it is absent, the
        // grids keep whatever the model already had, and no visibility is changed.
        super.beforeBindData(e);
        Object customParam = getView().getFormShowParameter().getCustomParam("contententryentityid");
        if (!HRObjectUtils.isEmpty(customParam)) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // In VIEW status both grid toolbars are hidden, so none of the add or delete
            // operations handled below can start from this form.
            if (status == OperationStatus.VIEW) {
                getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarap1", "advcontoolbarap2"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"advcontoolbarap1", "advcontoolbarap2"});
            }
            long contentId = Long.parseLong(customParam.toString());
            IFormView parentView = getView().getParentView();
            // The content rows are scanned so that the matching row supplies the flags
            // (specificevaluator, evaledobjtype) and discontent. The sub-entry collections are
            // read from entryRowEntity, which the helper resolves for the same content id.
            DynamicObjectCollection content = parentView.getModel().getEntryEntity("contententryentity");
            DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
            assert entryRowEntity != null;
            for (DynamicObject conDot : content) {
                if (conDot.getLong("id") == contentId) {
                    DynamicObjectCollection discontent = conDot.getDynamicObjectCollection("discontent");
                    LOG.info("EvalTrackObjectSetPlugin.beforeBindData discontent:{}", discontent);
                    DynamicObjectCollection objinfoperpanel = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");
                    DynamicObjectCollection objinfoorgpanel = entryRowEntity.getDynamicObjectCollection("objinfoorgsubentry");
                    //判断是不是定向测评
                    String specificevaluator = conDot.getString(SPECIFICEVALUATOR);
                    // Directed evaluation ("20" per the comment above) shows only the notice panel
                    // and returns before either grid is touched, so no progress query runs.
                    if (HRObjectUtils.equals(specificevaluator, "20")) {
                        //定向评价状态，不显示任何被评人员和评价组织
                        getView().setVisible(false, new String[]{FLEXPANELAP});
                        getView().setVisible(false, new String[]{ADVCONAP_2});
                        getView().setVisible(false, new String[]{ADVCONAP_1});
                        getView().setVisible(true, new String[]{NOSPECIFICEVALUATORFLEX});
                        return;
                    }
                    //被评对象类型：人员
                    if (conDot.getString("evaledobjtype").equals("10")) {
                        getView().setVisible(false, new String[]{NOSPECIFICEVALUATORFLEX});
                        getView().setVisible(false, new String[]{ADVCONAP_2});
                        getView().setVisible(true, new String[]{ADVCONAP_1});
                        // With no person sub-entries the grid is neither cleared nor refreshed; it
                        // keeps the rows the model already had.
                        if (!objinfoperpanel.isEmpty()) {
                            //对模型的被评人员（评价对象信息(人员) ）子单据体序号值进行排序
                            List<DynamicObject> objinfoperList = objinfoperpanel.stream().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getLong("seq"))).collect(Collectors.toList());
                            //行号
                            int index = 0;
                            //清除被评对象页面信息
                            getModel().deleteEntryData("personentryentity");
                            //添加空行：通过评价任务内容再重复生成模型中的评价对象信息(人员)数据
                            getModel().batchCreateNewEntryRow("personentryentity", objinfoperpanel.size());
                            //被评人员id集合
                            List<Long> foperIdsList = objinfoperpanel.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                            //查询被评人评价进度
                            Map<Long, String> evalProgressMap = TRACK_DOMAIN_SERVICE.queryEvalProgressPer(foperIdsList);
                            for (DynamicObject foperDot : objinfoperList) {
                                getModel().setValue("headsculpture", foperDot.getString("headsculpture"), index);
                                getModel().setValue("number", foperDot.getString("pernumber"), index);
                                getModel().setValue("name", foperDot.getString("pername"), index);
                                getModel().setValue("telephone", foperDot.getString("telephone"), index);
                                getModel().setValue("email", foperDot.getString("email"), index);
                                getModel().setValue("gender", foperDot.getString("gender"), index);
                                getModel().setValue("birthday", foperDot.getDate("birthday"), index);
                                getModel().setValue("age", foperDot.getString("age"), index);
                                getModel().setValue("company", foperDot.getString("percompany"), index);
                                getModel().setValue("adminorg", foperDot.getString("peradminorg"), index);
                                getModel().setValue("position", foperDot.getString("perposition"), index);
                                getModel().setValue("stdposition", foperDot.getString("perstdpos"), index);
                                getModel().setValue("job", foperDot.getString("perjob"), index);
                                getModel().setValue("datasources", foperDot.getString("perdatasource"), index);
                                getModel().setValue("cadrecategory", foperDot.getString("cadrecategory"), index);
                                getModel().setValue("depempid", foperDot.get("depempid"), index);
                                getModel().setValue("depempfid", foperDot.get("depempfid"), index);
                                // The grid's "id" column keeps the parent sub-entry id. Delete
                                // confirmation and the later rebuild use it to find sub-tasks,
                                // relations and the original sub-entry again.
                                getModel().setValue("id", foperDot.get("id"), index);
                                String evalprogress = evalProgressMap.get(foperDot.getLong("id"));
                                // Relations are matched to this person through evaledobj, which
                                // holds the sub-entry id, so several relation rows (one per
                                // evaluation body) can add to the same person.
                                DynamicObjectCollection evaluatorrealsubentry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                                int result = 0;
                                String completed = "0";
                                // completed defaults to "0" and is replaced by the text before "/"
                                // only when the stored progress is non-empty and not "0". For
                                // example, "3/4" gives "3".
                                if (!HRObjectUtils.equals("0", evalprogress) && HRStringUtils.isNotEmpty(evalprogress)) {
                                    String[] split = evalprogress.split("/");
                                    completed = split[0];
                                }
                                int evaluatorNowCount = 0;
                                // Each matching relation adds its inner evaluator count plus the
                                // number of comma-separated ids in outevaluator_tag. For example,
                                // two inner evaluators and tag "11,12,13" give 5. result and
                                // evaluatorNowCount always grow by the same amounts.
                                for (DynamicObject evaluatorReal : evaluatorrealsubentry) {
                                    if (foperDot.getLong("id") == evaluatorReal.getLong("evaledobj")) {
                                        DynamicObjectCollection innerEvaluatorCol = evaluatorReal.getDynamicObjectCollection("inevaluator");
                                        evaluatorNowCount += innerEvaluatorCol.size();
                                        String evaluatorRealString = evaluatorReal.getString("outevaluator_tag");
                                        result += innerEvaluatorCol.size();
                                        if (!HRStringUtils.isEmpty(evaluatorRealString)) {
                                            String[] outerIds = evaluatorRealString.split(",");
                                            result += outerIds.length;
                                            evaluatorNowCount += outerIds.length;
                                        }
                                    }
                                }
                                // With no evaluators the column shows "0". Otherwise the stored
                                // completed count is paired with the current evaluator total, so
                                // stored "3/4" and five evaluators now display "3/5".
                                if (evaluatorNowCount == 0) {
                                    getModel().setValue(EVALPROGRESS, "0", index);
                                } else if (result != 0) {
                                    String evalSchedule = completed + "/" + result;
                                    getModel().setValue(EVALPROGRESS, evalSchedule, index);
                                } else {
                                    if (HRObjectUtils.equals(evalprogress, "0") || HRStringUtils.isEmpty(evalprogress)) {
                                        getModel().setValue(EVALPROGRESS, "0", index);
                                    } else {
                                        getModel().setValue(EVALPROGRESS, evalprogress, index);
                                    }
                                }
                                index++;
                            }
                            //更新view层的数据
                            getView().updateView("personentryentity");
                        }
                        //被评对象类型：组织
                    } else if (conDot.getString("evaledobjtype").equals("20")) {
                        getView().setVisible(false, new String[]{NOSPECIFICEVALUATORFLEX});
                        getView().setVisible(true, new String[]{ADVCONAP_2});
                        getView().setVisible(false, new String[]{ADVCONAP_1});
                        if (!objinfoorgpanel.isEmpty()) {
                            //清除被评对象页面信息
                            getModel().deleteEntryData("orgentryentity");
                            //添加空行：通过评价任务内容再重复生成模型中的评价对象信息(行政组织)数据
                            getModel().batchCreateNewEntryRow("orgentryentity", objinfoorgpanel.size());
                            //被评行政组织顺序号
                            int index = 0;
                            //被评行政组织id集合
                            List<Long> foorgIdsList = objinfoorgpanel.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                            //查询被评组织评价进度
                            Map<Long, String> evalOrgProgressMap = TRACK_DOMAIN_SERVICE.queryEvalProgressOrg(foorgIdsList);
                            for (DynamicObject foorgDot : objinfoorgpanel) {
                                getModel().setValue("orgnumber", foorgDot.getString("orgnumber"), index);
                                getModel().setValue("orgname", foorgDot.getString("orgname"), index);
                                getModel().setValue("institutionaltype", foorgDot.getString("institutionaltype"), index);
                                getModel().setValue("parmanageorg", foorgDot.getString("parmanageorg"), index);
                                getModel().setValue("registerdate", foorgDot.getDate("registerdate"), index);
                                getModel().setValue("subcompany", foorgDot.getString("subcompany"), index);
                                // The organization reference is reduced to its id through
                                // "admorg.id", whereas the rebuild after deletion passes the whole
                                // "admorg" value back.
                                getModel().setValue("admorg", foorgDot.get("admorg.id"), index);
                                getModel().setValue("admorgfid", foorgDot.get("admorgfid"), index);
                                getModel().setValue("orgid", foorgDot.get("id"), index);
                                // Progress and evaluator totals are derived exactly as for
                                // persons: the completed part of the stored string over the inner
                                // plus outer evaluators of relations whose evaledobj is this
                                // sub-entry id.
                                String evalprogress = evalOrgProgressMap.get(foorgDot.getLong("id"));
                                DynamicObjectCollection evaluatorrealsubentry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                                int result = 0;
                                String completed = "0";
                                if (!HRObjectUtils.equals("0", evalprogress) && HRStringUtils.isNotEmpty(evalprogress)) {
                                    String[] split = evalprogress.split("/");
                                    completed = split[0];
                                }
                                int evaluatorNowCount = 0;
                                for (DynamicObject evaluatorReal : evaluatorrealsubentry) {
                                    if (foorgDot.getLong("id") == evaluatorReal.getLong("evaledobj")) {
                                        DynamicObjectCollection innerEvaluatorCol = evaluatorReal.getDynamicObjectCollection("inevaluator");
                                        evaluatorNowCount += innerEvaluatorCol.size();
                                        String evaluatorRealString = evaluatorReal.getString("outevaluator_tag");
                                        result += innerEvaluatorCol.size();
                                        if (!HRStringUtils.isEmpty(evaluatorRealString)) {
                                            String[] outerIds = evaluatorRealString.split(",");
                                            result += outerIds.length;
                                            evaluatorNowCount += outerIds.length;
                                        }
                                    }
                                }
                                // Same display rule as for persons: "0" without evaluators,
                                // otherwise completed/total, for example "0/2" for a fresh
                                // organization with two assigned evaluators.
                                if (evaluatorNowCount == 0) {
                                    getModel().setValue(EVALORGPROGRESS, "0", index);
                                } else if (result != 0) {
                                    String evalSchedule = completed + "/" + result;
                                    getModel().setValue(EVALORGPROGRESS, evalSchedule, index);
                                } else {
                                    if (HRObjectUtils.equals(evalprogress, "0") || HRStringUtils.isEmpty(evalprogress)) {
                                        getModel().setValue(EVALORGPROGRESS, "0", index);
                                    } else {
                                        getModel().setValue(EVALORGPROGRESS, evalprogress, index);
                                    }
                                }
                                index++;
                            }
                            //更新view层的数据
                            getView().updateView("orgentryentity");
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除前校验所选被评对象的评价进度，进度为0时弹出确认框
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Neither delete runs directly. Each outcome cancels the operation and either shows the
        // refusal tip or opens a confirmation, and the actual removal happens in confirmCallBack
        // under the matching callback id.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the first selected row with a non-empty progress decides, because every branch
        // returns. Selected rows with empty progress are skipped, and if all of them are empty the
        // operation is left uncancelled.
        if (operateKey.equals("deleteentry")) {
            DynamicObjectCollection personentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
            EntryGrid entryGrid = (EntryGrid) this.getControl("personentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                DynamicObject person = personentryentity.get(selectRow);
                String evalprogress = person.getString(EVALPROGRESS);
                if (HRStringUtils.isNotEmpty(evalprogress)) {
                    // Values of two or more characters are split on "/", and only a leading "0"
                    // passes: "0/3" asks for confirmation, "2/3" or "10" is refused.
                    // Single-character values pass only when they equal "0".
                    if (evalprogress.length() >= 2) {
                        String[] split = evalprogress.split("/");
                        if (!split[0].equals("0")) {
                            getView().showTipNotification(ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTrackObjectSetPlugin_0", "sihc-soeem-formplugin"));
                            args.setCancel(true);
                            return;
                        } else {
                            // The callback id "close_deleteentryShowForm" is what confirmCallBack
                            // uses to route a Yes to person deletion.
                            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_deleteentryShowForm", this);
                            getView().showConfirm(ResManager.loadKDString("删除后该被测评对象将不再参与测评，并不可恢复，确定继续？", "EvalTrackObjectSetPlugin_1", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel,
                                    confirmCallBackListener);
                            args.setCancel(true);
                            return;
                        }
                    } else {
                        if (!evalprogress.equals("0")) {
                            getView().showTipNotification(ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTrackObjectSetPlugin_0", "sihc-soeem-formplugin"));
                            args.setCancel(true);
                            return;
                        } else {
                            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_deleteentryShowForm", this);
                            getView().showConfirm(ResManager.loadKDString("删除后该被测评对象将不再参与测评，并不可恢复，确定继续？", "EvalTrackObjectSetPlugin_1", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel,
                                    confirmCallBackListener);
                            args.setCancel(true);
                            return;
                        }
                    }

                }
            }
        }
        // Organization deletion repeats the same check on the organization progress column and the
        // org grid selection, and confirms under "close_deleteShowForm".
        if (operateKey.equals("delete")) {
            DynamicObjectCollection personentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
            EntryGrid entryGrid = (EntryGrid) this.getControl("orgentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                DynamicObject person = personentryentity.get(selectRow);
                String evalorgprogress = person.getString(EVALORGPROGRESS);
                if (HRStringUtils.isNotEmpty(evalorgprogress)) {
                    if (evalorgprogress.length() >= 2) {
                        String[] split = evalorgprogress.split("/");
                        if (!split[0].equals("0")) {
                            getView().showTipNotification(ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTrackObjectSetPlugin_0", "sihc-soeem-formplugin"));
                            args.setCancel(true);
                            return;
                        } else {
                            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_deleteShowForm", this);
                            getView().showConfirm(ResManager.loadKDString("删除后该被测评对象将不再参与测评，并不可恢复，确定继续？", "EvalTrackObjectSetPlugin_1", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel,
                                    confirmCallBackListener);
                            args.setCancel(true);
                            return;
                        }
                    } else {
                        if (!evalorgprogress.equals("0")) {
                            getView().showTipNotification(ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTrackObjectSetPlugin_0", "sihc-soeem-formplugin"));
                            args.setCancel(true);
                            return;
                        } else {
                            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_deleteShowForm", this);
                            getView().showConfirm(ResManager.loadKDString("删除后该被测评对象将不再参与测评，并不可恢复，确定继续？", "EvalTrackObjectSetPlugin_1", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel,
                                    confirmCallBackListener);
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Both branches act only on a Yes result and read the grid selection again, so they assume
        // the selection has not changed since the confirmation opened. Nothing is removed until
        // every blocking check has passed.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        Object customParam = getView().getFormShowParameter().getCustomParam("contententryentityid");
        if (!HRObjectUtils.isEmpty(customParam)) {
            long contentId = Long.parseLong(customParam.toString());
            IFormView parentView = getView().getParentView();
            DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
            assert entryRowEntity != null;
            // The parent sub-entries of the content row are read once up front. They are used for
            // the duplicate-name messages, and later cloned and rebuilt after a successful
            // removal.
            DynamicObjectCollection objinfoperpanel = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");
            DynamicObjectCollection objinfoorgpanel = entryRowEntity.getDynamicObjectCollection("objinfoorgsubentry");
            if ("close_deleteentryShowForm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
                DynamicObjectCollection personentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
                EntryGrid entryGrid = (EntryGrid) this.getControl("personentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                List<DynamicObject> removeObj = new ArrayList<>(selectRows.length);
                for (int selectRow : selectRows) {
                    DynamicObject selectDo = personentryentity.get(selectRow);
                    removeObj.add(selectDo);
                }
                // Despite the variable name, these are the parent sub-entry ids held in the grid's
                // "id" column; sub-tasks and relations both refer to people by this id.
                List<Long> depempfids = removeObj.stream().map(dot -> dot.getLong("id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("objinfoperentryid", "in", depempfids);
                DynamicObject[] evalsubtask = HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(qFilter.toArray());
                // Any sub-task for a selected person whose taskstatus is not "B" blocks the whole
                // deletion. Only those blocking sub-tasks' entry ids are used to build the
                // message.
                if (evalsubtask.length != 0) {
                    List<DynamicObject> tasks = new ArrayList<>(10);
                    for (DynamicObject object : evalsubtask) {
                        Object taskstatus = object.get("taskstatus");
                        if (!HRObjectUtils.equals(taskstatus, "B")) {
                            tasks.add(object);
                        }
                    }
                    if (!tasks.isEmpty()) {
                        HashSet<Long> erentryidSet = new HashSet<>(10);
                        for (DynamicObject task : tasks) {
                            long objinfoperentryid = task.getLong("objinfoperentryid");
                            erentryidSet.add(objinfoperentryid);
                        }
                        // The first pass finds names that occur more than once among the blocked
                        // people. The second pass adds the telephone after those names so that two
                        // people with the same name can be told apart in the tip.
                        Set<String> fopers = new HashSet<>(10);
                        Set<String> samefopers = new HashSet<>(10);
                        for (DynamicObject object : objinfoperpanel) {
                            if (erentryidSet.contains(object.getLong("id"))) {
                                String pername = object.getString("pername");
                                if (!fopers.add(pername)) {
                                    samefopers.add(pername);
                                }
                            }
                        }
                        StringJoiner evalObjString = new StringJoiner("，");
                        for (DynamicObject object : objinfoperpanel) {
                            if (erentryidSet.contains(object.getLong("id"))) {
                                String pername = object.getString("pername");
                                String telephone = object.getString("telephone");
                                if (samefopers.contains(pername)) {
                                    evalObjString.add("“" + pername).add("(" + telephone + ")”");
                                } else {
                                    evalObjString.add("“" + pername + "”");
                                }
                            }
                        }
                        // Refusal shows the names and returns before anything is removed. The full
                        // view refresh redraws the grid as it was.
                        getView().showTipNotification(ResManager.loadKDString("被测评对象%s已被评价，不允许删除。",
                                "EvalTrackObjectSetPlugin_3", "sihc-soeem-formplugin", new Object[]{evalObjString.toString()}));
                        getView().updateView();
                        return;
                    }
                }
                // Only relation rows whose evaledobj is one of the selected sub-entry ids are
                // checked for existing evaluations.
                DynamicObjectCollection evaluatorreal = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                List<DynamicObject> evaluators = new ArrayList<>(10);
                for (DynamicObject evaluator : evaluatorreal) {
                    long evaledobj = evaluator.getLong("evaledobj");
                    if (depempfids.contains(evaledobj)) {
                        evaluators.add(evaluator);
                    }
                }
                // Inner evaluators are gathered by their base-data id. Outer evaluators come from
                // the comma-separated outevaluator_tag and are parsed as long, so a non-numeric
                // piece there throws NumberFormatException.
                HashSet<Long> innerEvalIds = new HashSet<>(10);
                HashSet<Long> outerList = new HashSet<>(10);
                for (DynamicObject evaluator : evaluators) {
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    if (!innerEvaluatorCol.isEmpty()) {
                        innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
                    }
                    if (!HRStringUtils.isEmpty(evaluatorRealString)) {
                        String[] outerIds = evaluatorRealString.split(",");
                        if (!HRStringUtils.equals(outerIds[0].trim(), " ")) {
                            for (String outerId : outerIds) {
                                outerList.add(Long.parseLong(outerId.trim()));
                            }
                        }
                    }
                }
                // Both tracking queries are narrowed to this content through taskcontentid, so
                // work done under other content rows never blocks this deletion.
                QFilter innerQFilter = new QFilter("evalinternalper", "in", innerEvalIds);
                QFilter contentQFilter = new QFilter("taskcontentid", "=", customParam);
                DynamicObject[] innerEvalDots = HR_BASE_TRACKEVALUATORREA.loadDynamicObjectArray(innerQFilter.and(contentQFilter).toArray());
                List<DynamicObject> finishEvaluator = new ArrayList<>(10);
                List<DynamicObject> finishOutor = new ArrayList<>(10);
                // A tracking record counts as finished when completeevalnum is non-zero; records
                // with zero completed evaluations do not block.
                if (innerEvalDots.length != 0) {
                    for (DynamicObject innerEvalDot : innerEvalDots) {
                        long completeevalnum = innerEvalDot.getLong("completeevalnum");
                        if (completeevalnum != 0L) {
                            finishEvaluator.add(innerEvalDot);
                        }
                    }
                }
                QFilter outorQFilter = new QFilter("evaloutsiderentryid", "in", outerList);
                DynamicObject[] outorDots = HR_BASE_TRACKEVALUATORREA.loadDynamicObjectArray(outorQFilter.and(contentQFilter).toArray());
                if (outorDots.length != 0) {
                    for (DynamicObject outorDot : outorDots) {
                        long completeevalnum = outorDot.getLong("completeevalnum");
                        if (completeevalnum != 0L) {
                            finishOutor.add(outorDot);
                        }
                    }
                }
                // toMap keys the selected rows by sub-entry id, so two selected rows with the same
                // id would make it throw IllegalStateException.
                Map<Long, DynamicObject> evaledObjMap = removeObj.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
                // nameMap maps each evaluated person's display name to the joined names of
                // evaluators who already evaluated them. Any entry in it blocks the deletion.
                Map<String, String> nameMap = new HashMap<>(10);
                for (DynamicObject evaluator : evaluators) {
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    // Inner and outer evaluator names for one relation share this "、" joiner, so
                    // one line of the message lists both kinds.
                    StringJoiner nameAndNumList = new StringJoiner("、");
                    if (!innerEvaluatorCol.isEmpty()) {
                        HashSet<String> evalorSet = new HashSet<>(10);
                        HashSet<String> evalorSameSet = new HashSet<>(10);
                        // As with the sub-task check, a first pass collects names that repeat
                        // among finished inner evaluators. The second pass adds evaloroutnumber to
                        // those names, for example “Li(001)”、“Li(002)”、“Wang”.
                        for (DynamicObject innerEvaluator : innerEvaluatorCol) {
                            long fbasedataid = innerEvaluator.getDynamicObject("fbasedataid").getLong("id");
                            for (DynamicObject finishEvaluatorDot : finishEvaluator) {
                                long use = finishEvaluatorDot.getDynamicObject("evalinternalper").getLong("id");
                                if (use == fbasedataid) {
                                    String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                    if (!evalorSet.add(evaloroutname)) {
                                        evalorSameSet.add(evaloroutname);
                                    }
                                }
                            }
                        }
                        for (DynamicObject innerEvaluator : innerEvaluatorCol) {
                            long fbasedataid = innerEvaluator.getDynamicObject("fbasedataid").getLong("id");
                            for (DynamicObject finishEvaluatorDot : finishEvaluator) {
                                long use = finishEvaluatorDot.getDynamicObject("evalinternalper").getLong("id");
                                if (use == fbasedataid) {
                                    String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                    if (evalorSameSet.contains(evaloroutname)) {
                                        nameAndNumList.add("“" + evaloroutname + "(" + finishEvaluatorDot.getString("evaloroutnumber") + ")”");
                                    } else {
                                        nameAndNumList.add("“" + evaloroutname + "”");
                                    }
                                }
                            }
                        }
                    }
                    if (!HRStringUtils.isEmpty(evaluatorRealString)) {
                        String[] outerIds = evaluatorRealString.split(",");
                        HashSet<String> evalorSet = new HashSet<>(10);
                        HashSet<String> evalorSameSet = new HashSet<>(10);
                        // Outer evaluators are matched on evaloutsiderentryid against each id in
                        // the tag. Duplicate names get the evalorouttel value instead of a number.
                        if (!HRStringUtils.equals(outerIds[0].trim(), " ")) {
                            for (String outerId : outerIds) {
                                for (DynamicObject finishEvaluatorDot : finishOutor) {
                                    long evaloutsider = finishEvaluatorDot.getLong("evaloutsiderentryid");
                                    if (evaloutsider == Long.parseLong(outerId.trim())) {
                                        String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                        if (!evalorSet.add(evaloroutname)) {
                                            evalorSameSet.add(evaloroutname);
                                        }
                                    }
                                }
                            }
                            for (String outerId : outerIds) {
                                for (DynamicObject finishEvaluatorDot : finishOutor) {
                                    long evaloutsider = finishEvaluatorDot.getLong("evaloutsiderentryid");
                                    if (evaloutsider == Long.parseLong(outerId.trim())) {
                                        String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                        if (evalorSameSet.contains(evaloroutname)) {
                                            nameAndNumList.add("“" + evaloroutname + "(" + finishEvaluatorDot.getString("evalorouttel") + ")”");
                                        } else {
                                            nameAndNumList.add("“" + evaloroutname + "”");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An empty joiner means that no evaluator of this relation has finished, so
                    // the person adds nothing to the message.
                    if (HRStringUtils.isNotEmpty(nameAndNumList.toString())) {
                        String perName = evaledObjMap.get(evaluator.getLong("evaledobj")).getString("name");
                        if (nameMap.containsKey(perName)) {
                            String evaledObj = nameMap.get(perName);
                            nameMap.put(perName, nameAndNumList.add(evaledObj).toString());
                        } else {
                            nameMap.put(perName, nameAndNumList.toString());
                        }
                    }
                }
                // A single blocked person is reported with a tip. Several are reported in a
                // message box, one formatted line per person joined by CRLF; both return without
                // removing anything.
                if (!nameMap.isEmpty()) {
                    if (nameMap.size() == 1) {
                        String evaledObj = "";
                        String evaluatorNames = "";
                        Set<Map.Entry<String, String>> entries = nameMap.entrySet();
                        for (Map.Entry<String, String> entry : entries) {
                            evaledObj = entry.getKey();
                            evaluatorNames = entry.getValue();
                        }
                        getView().showTipNotification(ResManager.loadKDString("%1$s：评价者%2$s已有评价信息，不允许删除。", "EvalTrackObjectSetPlugin_4", "sihc-soeem-formplugin", evaledObj, evaluatorNames));
                        return;
                    }
                    StringJoiner tips = new StringJoiner("\r\n");
                    Set<Map.Entry<String, String>> entries = nameMap.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String evalTip = ResManager.loadKDString("%1$s：评价者%2$s已有评价信息，不允许删除。", "EvalTrackObjectSetPlugin_4", "sihc-soeem-formplugin", entry.getKey(), entry.getValue());
                        tips.add(evalTip);
                    }
                    getView().showMessage(tips.toString());
                    return;
                }
                // Removing from the data entity collection is what deletes the grid rows; the
                // refresh only redraws them.
                personentryentity.removeAll(removeObj);
                getView().updateView("personentryentity");
                DynamicObjectCollection personDon = getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
                // When no person remains, the parent sub-entry is nulled. The current
                // evaluation-body weights are cached first, so initEvalRelationEntry can recreate
                // relations when people are added again.
                if (personDon.isEmpty()) {
                    entryRowEntity.set("objinfopersubentry", null);
                    recordEvalBodyCache(entryRowEntity);
                    getView().sendFormAction(getView().getParentView());
                } else {
                    // The old sub-entries are copied with their ids before the collection is
                    // cleared. The rebuild can then give each remaining grid row back its original
                    // id, which relations and sub-tasks refer to.
                    DynamicObjectCollection foPerClone = new DynamicObjectCollection();
                    for (DynamicObject foper : objinfoperpanel) {
                        DynamicObject foperObj = new DynamicObject(objinfoperpanel.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(foper, foperObj);
                        foperObj.set("id", foper.get("id"));
                        foPerClone.add(foperObj);
                    }
                    objinfoperpanel.clear();
                    int seq = 0;
                    // Sub-entries are rebuilt from the remaining grid rows in grid order, with seq
                    // renumbered from 0. Removing the second of three people, for example, leaves
                    // seq 0 and 1.
                    for (DynamicObject info : personDon) {
                        DynamicObjectType foperType = objinfoperpanel.getDynamicObjectType();
                        DynamicObject foperDot = new DynamicObject(foperType);
                        foperDot.set("headsculpture", info.get("headsculpture"));
                        foperDot.set("pernumber", info.get("number"));
                        foperDot.set("pername", info.get("name"));
                        foperDot.set("telephone", info.get("telephone"));
                        foperDot.set("email", info.get("email"));
                        foperDot.set("gender", info.get("gender"));
                        foperDot.set("birthday", info.getDate("birthday"));
                        foperDot.set("age", info.get("age"));
                        foperDot.set("percompany", info.get("company"));
                        foperDot.set("peradminorg", info.get("adminorg"));
                        foperDot.set("perposition", info.get("position"));
                        foperDot.set("perstdpos", info.get("stdposition"));
                        foperDot.set("perjob", info.get("job"));
                        foperDot.set("perdatasource", info.get("datasources"));
                        foperDot.set("cadrecategory", info.get("cadrecategory"));
                        // An internal person (datasources "1", as written by the person picker)
                        // gets its old id back by matching depempid. An outer person ("2", as
                        // written by the outer dialog) gets it back by matching telephone.
                        for (DynamicObject cloneDot : foPerClone) {
                            if (HRObjectUtils.equals(info.get("datasources"), "1") && HRObjectUtils.equals(info.get("depempid"), cloneDot.get("depempid"))) {
                                foperDot.set("id", cloneDot.get("id"));
                            }
                            if (HRObjectUtils.equals(info.get("datasources"), "2") && HRObjectUtils.equals(info.get("telephone"), cloneDot.get("telephone"))) {
                                foperDot.set("id", cloneDot.get("id"));
                            }
                        }
                        foperDot.set("depempid", info.get("depempid"));
                        foperDot.set("depempfid", info.get("depempfid"));
                        foperDot.set("seq", seq);
                        objinfoperpanel.add(foperDot);
                        seq++;
                    }
                    getView().getParentView().updateView("objinfopersubentry");
                    getView().sendFormAction(getView().getParentView());
                    // deleteIds are the old sub-entry ids missing after the rebuild. For example,
                    // old ids [101,102,103] and rebuilt [101,103] give [102].
                    DynamicObjectCollection objinfoperpanelnow = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");
                    List<Long> cloneIds = foPerClone.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                    List<Long> foperIds = objinfoperpanelnow.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                    List<Long> deleteIds = cloneIds.stream().filter(id -> !foperIds.contains(id)).collect(Collectors.toList());
                    DynamicObjectCollection evaluatorrealsubentry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                    if (!evaluatorrealsubentry.isEmpty()) {
                        List<Integer> indexs = Lists.newArrayListWithExpectedSize(10);
                        for (int index = 0; index < evaluatorrealsubentry.size(); index++) {
                            long evaledobjid = evaluatorrealsubentry.get(index).getLong("evaledobj");
                            if (deleteIds.contains(evaledobjid)) {
                                indexs.add(index);
                            }
                        }
                        if (!indexs.isEmpty()) {
                            int[] indexArray = indexs.stream().mapToInt(i -> i).toArray();
                            // The parent's current content row is set to this content before the
                            // sub-entry rows are deleted by index, because the evaluator relation
                            // rows are addressed under the content row that is current.
                            getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity",
                                    TaskAddevalIndicatorHelper.getContentIndex(entryRowEntity, getView()));
                            String needEvalBody = entryRowEntity.getString("evalmainbody");
                            // When every relation is about to go and evalmainbody is "10", the
                            // body weights are cached first; after the deletion they could no
                            // longer be read from the relations.
                            if (indexs.size() == evaluatorrealsubentry.size() && HRStringUtils.equals(needEvalBody, "10")) {
                                this.recordEvalBodyCache(entryRowEntity);
                            }
                            getView().getParentView().getModel().deleteEntryRows("evaluatorrealsubentry", indexArray);
                        }
                        getView().getParentView().updateView("evaluatorrealsubentry");
                        getView().sendFormAction(getView().getParentView());
                        DynamicObjectCollection evaluatorRealSubEntry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                        // Outer evaluator ids still named by any remaining relation are gathered,
                        // trimmed, so that outsider sub-entries that are no longer referenced can
                        // be found.
                        Set<String> evaluatorOuterSet = Sets.newHashSetWithExpectedSize(16);
                        for (DynamicObject evaluatorReal : evaluatorRealSubEntry) {
                            String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
                            if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                                String[] evaluatorOuters = evaluatorOuter.split(",");
                                for (String evaluatorOuterId : evaluatorOuters) {
                                    if (HRStringUtils.isNotEmpty(evaluatorOuterId)) {
                                        evaluatorOuterSet.add(evaluatorOuterId.trim());
                                    }
                                }
                            }
                        }
                        List<Integer> indexOutObj = Lists.newArrayListWithExpectedSize(10);
                        DynamicObjectCollection realOutsiderSubEntry = entryRowEntity.getDynamicObjectCollection("realoutsidersubentry");
                        if (!realOutsiderSubEntry.isEmpty()) {
                            // An outsider row whose id is not in the referenced set is recorded by
                            // position.
                            for (int index = 0; index < realOutsiderSubEntry.size(); index++) {
                                String entryId = realOutsiderSubEntry.get(index).getString("id");
                                if (!evaluatorOuterSet.contains(entryId)) {
                                    indexOutObj.add(index);
                                }
                            }
                            if (!indexOutObj.isEmpty()) {
                                int[] indexOutObjArray = indexOutObj.stream().mapToInt(i -> i).toArray();
                                getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity",
                                        TaskAddevalIndicatorHelper.getContentIndex(entryRowEntity, getView()));
                                getView().getParentView().getModel().deleteEntryRows("realoutsidersubentry", indexOutObjArray);
                            }
                        }
                        getView().getParentView().updateView("realoutsidersubentry");
                        getView().sendFormAction(getView().getParentView());
                    }
                }
                // Reached only when no sub-task or finished evaluator blocked the removal.
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EvalTrackObjectSetPlugin_2", "sihc-soeem-formplugin"));
            }

            // Organization deletion follows the person flow step for step. It uses "orgid" as the
            // sub-entry id, objinfoorgentryid on sub-tasks, and orgname with orgnumber to tell
            // duplicate names apart.
            if ("close_deleteShowForm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
                DynamicObjectCollection personentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
                EntryGrid entryGrid = (EntryGrid) this.getControl("orgentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                List<DynamicObject> removeObj = new ArrayList<>(selectRows.length);
                for (int selectRow : selectRows) {
                    DynamicObject selectDo = personentryentity.get(selectRow);
                    removeObj.add(selectDo);
                }
                // The organization grid keeps the parent sub-entry id in "orgid". Sub-tasks and
                // relations are matched on that value, not on the organization id in "admorg".
                List<Long> orgEntryIds = removeObj.stream().map(dot -> dot.getLong("orgid")).collect(Collectors.toList());
                QFilter orgQFilter = new QFilter("objinfoorgentryid", "in", orgEntryIds);
                DynamicObject[] evalsubtask = HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(orgQFilter.toArray());
                if (evalsubtask.length != 0) {
                    List<DynamicObject> taskSus = new ArrayList<>(10);
                    for (DynamicObject object : evalsubtask) {
                        Object taskstatus = object.get("taskstatus");
                        if (!HRObjectUtils.equals(taskstatus, "B")) {
                            taskSus.add(object);
                        }
                    }
                    // Any sub-task for a selected organization whose status is not "B" blocks the
                    // removal. The message names each blocked organization, with its number added
                    // when names repeat.
                    if (!taskSus.isEmpty()) {
                        HashSet<Long> erentryidSet = new HashSet<>(10);
                        for (DynamicObject task : taskSus) {
                            long objinfoperentryid = task.getLong("objinfoorgentryid");
                            erentryidSet.add(objinfoperentryid);
                        }
                        Set<String> foorgs = new HashSet<>(10);
                        Set<String> samefoorgs = new HashSet<>(10);
                        for (DynamicObject object : objinfoorgpanel) {
                            if (erentryidSet.contains(object.getLong("id"))) {
                                String orgName = object.getString("orgname");
                                if (!foorgs.add(orgName)) {
                                    samefoorgs.add(orgName);
                                }
                            }
                        }
                        StringJoiner evalObjString = new StringJoiner("，");
                        for (DynamicObject objinfoorg : objinfoorgpanel) {
                            if (erentryidSet.contains(objinfoorg.getLong("id"))) {
                                if (samefoorgs.contains(objinfoorg.getString("orgname"))) {
                                    evalObjString.add("“" + objinfoorg.getString("orgname")).add("(" + objinfoorg.getString("orgnumber") + ")”");
                                } else {
                                    evalObjString.add("“" + objinfoorg.getString("orgname") + "”");
                                }
                            }
                        }
                        getView().showTipNotification(ResManager.loadKDString("被测评对象%s已被评价，不允许删除。",
                                "EvalTrackObjectSetPlugin_3", "sihc-soeem-formplugin", new Object[]{evalObjString.toString()}));
                        getView().updateView();
                        return;
                    }
                }
                // As for persons, only relations for the selected organizations are checked, and
                // their finished inner and outer evaluators are collected from the tracking entity
                // for this content only.
                DynamicObjectCollection evaluatorreal = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                List<DynamicObject> evaluators = new ArrayList<>(10);
                for (DynamicObject evaluator : evaluatorreal) {
                    long evaledobj = evaluator.getLong("evaledobj");
                    if (orgEntryIds.contains(evaledobj)) {
                        evaluators.add(evaluator);
                    }
                }
                HashSet<Long> innerEvalIds = new HashSet<>(10);
                HashSet<Long> outerList = new HashSet<>(10);
                for (DynamicObject evaluator : evaluators) {
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    if (!innerEvaluatorCol.isEmpty()) {
                        innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
                    }
                    if (!HRStringUtils.isEmpty(evaluatorRealString)) {
                        String[] outerIds = evaluatorRealString.split(",");
                        if (!HRStringUtils.equals(outerIds[0].trim(), " ")) {
                            for (String outerId : outerIds) {
                                outerList.add(Long.parseLong(outerId.trim()));
                            }
                        }
                    }
                }
                QFilter innerQFilter = new QFilter("evalinternalper", "in", innerEvalIds);
                QFilter contentQFilter = new QFilter("taskcontentid", "=", customParam);
                DynamicObject[] innerEvalDots = HR_BASE_TRACKEVALUATORREA.loadDynamicObjectArray(innerQFilter.and(contentQFilter).toArray());
                List<DynamicObject> finishEvaluator = new ArrayList<>(10);
                List<DynamicObject> finishOutor = new ArrayList<>(10);
                if (innerEvalDots.length != 0) {
                    for (DynamicObject innerEvalDot : innerEvalDots) {
                        long completeevalnum = innerEvalDot.getLong("completeevalnum");
                        if (completeevalnum != 0L) {
                            finishEvaluator.add(innerEvalDot);
                        }
                    }
                }
                QFilter outorQFilter = new QFilter("evaloutsiderentryid", "in", outerList);
                DynamicObject[] outorDots = HR_BASE_TRACKEVALUATORREA.loadDynamicObjectArray(outorQFilter.and(contentQFilter).toArray());
                if (outorDots.length != 0) {
                    for (DynamicObject outorDot : outorDots) {
                        long completeevalnum = outorDot.getLong("completeevalnum");
                        if (completeevalnum != 0L) {
                            finishOutor.add(outorDot);
                        }
                    }
                }
                // Rows are keyed by "orgid" so that each relation's evaledobj finds the
                // organization name for the message. Duplicate orgid values among the selected
                // rows would make toMap throw.
                Map<Long, DynamicObject> evaledObjMap = removeObj.stream().collect(Collectors.toMap(obj -> obj.getLong("orgid"), Function.identity()));
                Map<String, String> nameMap = new HashMap<>(10);
                for (DynamicObject evaluator : evaluators) {
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    StringJoiner nameAndNumList = new StringJoiner("、");
                    if (!innerEvaluatorCol.isEmpty()) {
                        HashSet<String> evalorSet = new HashSet<>(10);
                        HashSet<String> evalorSameSet = new HashSet<>(10);
                        for (DynamicObject innerEvaluator : innerEvaluatorCol) {
                            long fbasedataid = innerEvaluator.getDynamicObject("fbasedataid").getLong("id");
                            for (DynamicObject finishEvaluatorDot : finishEvaluator) {
                                long use = finishEvaluatorDot.getDynamicObject("evalinternalper").getLong("id");
                                if (use == fbasedataid) {
                                    String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                    if (!evalorSet.add(evaloroutname)) {
                                        evalorSameSet.add(evaloroutname);
                                    }
                                }
                            }
                        }
                        for (DynamicObject innerEvaluator : innerEvaluatorCol) {
                            long fbasedataid = innerEvaluator.getDynamicObject("fbasedataid").getLong("id");
                            for (DynamicObject finishEvaluatorDot : finishEvaluator) {
                                long use = finishEvaluatorDot.getDynamicObject("evalinternalper").getLong("id");
                                if (use == fbasedataid) {
                                    String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                    if (evalorSameSet.contains(evaloroutname)) {
                                        nameAndNumList.add("“" + evaloroutname + "(" + finishEvaluatorDot.getString("evaloroutnumber") + ")”");
                                    } else {
                                        nameAndNumList.add("“" + evaloroutname + "”");
                                    }
                                }
                            }
                        }
                    }
                    if (!HRStringUtils.isEmpty(evaluatorRealString)) {
                        String[] outerIds = evaluatorRealString.split(",");
                        HashSet<String> evalorSet = new HashSet<>(10);
                        HashSet<String> evalorSameSet = new HashSet<>(10);
                        if (!HRStringUtils.equals(outerIds[0].trim(), " ")) {
                            for (String outerId : outerIds) {
                                for (DynamicObject finishEvaluatorDot : finishOutor) {
                                    long evaloutsider = finishEvaluatorDot.getLong("evaloutsiderentryid");
                                    if (evaloutsider == Long.parseLong(outerId.trim())) {
                                        String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                        if (!evalorSet.add(evaloroutname)) {
                                            evalorSameSet.add(evaloroutname);
                                        }
                                    }
                                }
                            }
                            for (String outerId : outerIds) {
                                for (DynamicObject finishEvaluatorDot : finishOutor) {
                                    long evaloutsider = finishEvaluatorDot.getLong("evaloutsiderentryid");
                                    if (evaloutsider == Long.parseLong(outerId.trim())) {
                                        String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                        if (evalorSameSet.contains(evaloroutname)) {
                                            nameAndNumList.add("“" + evaloroutname + "(" + finishEvaluatorDot.getString("evalorouttel") + ")”");
                                        } else {
                                            nameAndNumList.add("“" + evaloroutname + "”");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Blocked organizations are collected by orgname, and the result is shown the
                    // same way as for persons: one tip or a multi-line message.
                    if (HRStringUtils.isNotEmpty(nameAndNumList.toString())) {
                        String perName = evaledObjMap.get(evaluator.getLong("evaledobj")).getString("orgname");
                        if (nameMap.containsKey(perName)) {
                            String evaledObj = nameMap.get(perName);
                            nameMap.put(perName, nameAndNumList.add(evaledObj).toString());
                        } else {
                            nameMap.put(perName, nameAndNumList.toString());
                        }
                    }
                }
                if (!nameMap.isEmpty()) {
                    if (nameMap.size() == 1) {
                        String evaledObj = "";
                        String evaluatorNames = "";
                        Set<Map.Entry<String, String>> entries = nameMap.entrySet();
                        for (Map.Entry<String, String> entry : entries) {
                            evaledObj = entry.getKey();
                            evaluatorNames = entry.getValue();
                        }
                        getView().showTipNotification(ResManager.loadKDString("%1$s：评价者%2$s已有评价信息，不允许删除。", "EvalTrackObjectSetPlugin_4", "sihc-soeem-formplugin", evaledObj, evaluatorNames));
                        return;
                    }
                    StringJoiner tips = new StringJoiner("\r\n");
                    Set<Map.Entry<String, String>> entries = nameMap.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String evalTip = ResManager.loadKDString("%1$s：评价者%2$s已有评价信息，不允许删除。", "EvalTrackObjectSetPlugin_4", "sihc-soeem-formplugin", entry.getKey(), entry.getValue());
                        tips.add(evalTip);
                    }
                    getView().showMessage(tips.toString());
                    return;
                }

                personentryentity.removeAll(removeObj);
                getView().updateView("orgentryentity");
                DynamicObjectCollection orgDon = getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
                // With no organization left, the parent sub-entry is nulled and the body weights
                // are cached, as in the person flow.
                if (orgDon.isEmpty()) {
                    entryRowEntity.set("objinfoorgsubentry", null);
                    recordEvalBodyCache(entryRowEntity);
                    getView().sendFormAction(getView().getParentView());
                } else {
                    // Old organization sub-entries are copied so their ids survive the rebuild.
                    // Rebuilt rows take seq in grid order and get their id back by equal
                    // orgnumber.
                    DynamicObjectCollection foorgClone = new DynamicObjectCollection();
                    for (DynamicObject foorg : objinfoorgpanel) {
                        DynamicObject foorgObj = new DynamicObject(objinfoorgpanel.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(foorg, foorgObj);
                        foorgObj.set("id", foorg.get("id"));
                        foorgClone.add(foorgObj);
                    }
                    objinfoorgpanel.clear();
                    int seq = 0;
                    for (DynamicObject adminorgInfo : orgDon) {
                        DynamicObjectType foorType = objinfoorgpanel.getDynamicObjectType();
                        DynamicObject foorDot = new DynamicObject(foorType);
                        foorDot.set("orgnumber", adminorgInfo.get("orgnumber"));
                        foorDot.set("orgname", adminorgInfo.get("orgname"));
                        foorDot.set("institutionaltype", adminorgInfo.get("institutionaltype"));
                        foorDot.set("parmanageorg", adminorgInfo.get("parmanageorg"));
                        foorDot.set("registerdate", adminorgInfo.getDate("registerdate"));
                        foorDot.set("subcompany", adminorgInfo.get("subcompany"));
                        foorDot.set("admorg", adminorgInfo.get("admorg"));
                        foorDot.set("admorgfid", adminorgInfo.get("admorgfid"));
                        foorDot.set("seq", seq);
                        for (DynamicObject foorg : foorgClone) {
                            if (HRObjectUtils.equals(adminorgInfo.get("orgnumber"), foorg.get("orgnumber"))) {
                                foorDot.set("id", foorg.get("id"));
                            }
                        }
                        objinfoorgpanel.add(foorDot);
                        seq++;
                    }
                    getView().getParentView().updateView("objinfoorgsubentry");
                    getView().sendFormAction(getView().getParentView());
                    DynamicObjectCollection objinfoorgpanelnow = entryRowEntity.getDynamicObjectCollection("objinfoorgsubentry");
                    List<Long> cloneIds = foorgClone.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                    List<Long> foorgIds = objinfoorgpanelnow.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                    // Old ids absent from the rebuilt organization list mark relation rows to
                    // delete, exactly as computed for persons.
                    List<Long> deleteIds = cloneIds.stream().filter(id -> !foorgIds.contains(id)).collect(Collectors.toList());
                    DynamicObjectCollection evaluatorrealsubentry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                    if (!evaluatorrealsubentry.isEmpty()) {
                        List<Integer> indexs = Lists.newArrayListWithExpectedSize(10);
                        for (int index = 0; index < evaluatorrealsubentry.size(); index++) {
                            long evaledobjid = evaluatorrealsubentry.get(index).getLong("evaledobj");
                            if (deleteIds.contains(evaledobjid)) {
                                indexs.add(index);
                            }
                        }
                        if (!indexs.isEmpty()) {
                            String needEvalBody = entryRowEntity.getString("evalmainbody");
                            // Here the weights are cached (when every relation goes and
                            // evalmainbody is "10") before the index array is built; the outcome
                            // is the same as in the person flow.
                            if (indexs.size() == evaluatorrealsubentry.size() && HRStringUtils.equals(needEvalBody, "10")) {
                                this.recordEvalBodyCache(entryRowEntity);
                            }
                            int[] indexArray = indexs.stream().mapToInt(i -> i).toArray();
                            getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity",
                                    TaskAddevalIndicatorHelper.getContentIndex(entryRowEntity, getView()));
                            getView().getParentView().getModel().deleteEntryRows("evaluatorrealsubentry", indexArray);
                        }
                        getView().getParentView().updateView("evaluatorrealsubentry");
                        getView().sendFormAction(getView().getParentView());
                        DynamicObjectCollection evaluatorRealSubEntry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                        Set<String> evaluatorOuterSet = Sets.newHashSetWithExpectedSize(16);
                        for (DynamicObject evaluatorReal : evaluatorRealSubEntry) {
                            String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
                            if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                                String[] evaluatorOuters = evaluatorOuter.split(",");
                                for (String evaluatorOuterId : evaluatorOuters) {
                                    if (HRStringUtils.isNotEmpty(evaluatorOuterId)) {
                                        evaluatorOuterSet.add(evaluatorOuterId.trim());
                                    }
                                }
                            }
                        }
                        List<Integer> indexOutObj = Lists.newArrayListWithExpectedSize(10);
                        DynamicObjectCollection realOutsiderSubEntry = entryRowEntity.getDynamicObjectCollection("realoutsidersubentry");
                        if (!realOutsiderSubEntry.isEmpty()) {
                            for (int index = 0; index < realOutsiderSubEntry.size(); index++) {
                                String entryId = realOutsiderSubEntry.get(index).getString("id");
                                if (!evaluatorOuterSet.contains(entryId)) {
                                    indexOutObj.add(index);
                                }
                            }
                            // Outsider sub-entry rows that no remaining relation references are
                            // deleted under the current content row.
                            if (!indexOutObj.isEmpty()) {
                                int[] indexOutObjArray = indexOutObj.stream().mapToInt(i -> i).toArray();
                                getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity",
                                        TaskAddevalIndicatorHelper.getContentIndex(entryRowEntity, getView()));
                                getView().getParentView().getModel().deleteEntryRows("realoutsidersubentry", indexOutObjArray);
                            }
                        }
                        getView().getParentView().updateView("realoutsidersubentry");
                        getView().sendFormAction(getView().getParentView());
                    }
                }
                // Reported only after the organization rows, the sub-entries and the matching
                // relations have all been updated.
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EvalTrackObjectSetPlugin_2", "sihc-soeem-formplugin"));

            }
        }
    }

    /**
     * Builds a map from evaluation body id to its weight out of the relation rows; if several rows
     * share a body, the last weight read wins. It is stored as JSON under "evalBodyInfo" in the
     * parent page cache only when the map is not empty, for initEvalRelationEntry to consume.
     */
    private void recordEvalBodyCache(DynamicObject entryRowEntity) {
        DynamicObjectCollection evalRelationEntry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
        final Map<Long, BigDecimal> evalBodyInfo = new HashMap<>(16);
        for (DynamicObject evalRelaDO : evalRelationEntry) {
            long evalBodyId = evalRelaDO.getLong("evalbody.id");
            BigDecimal weight = evalRelaDO.getBigDecimal("evalbodyweightreal");
            evalBodyInfo.put(evalBodyId, weight);
        }
        if (!CollectionUtils.isEmpty(evalBodyInfo)) {
            getView().getParentView().getPageCache().put("evalBodyInfo", SerializationUtils.toJsonString(evalBodyInfo));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Each operation opens a form with its own close-callback id: "soeem_tracksetouterperson"
        // for the outer dialog, "addinnerperson" for the person picker, and "orgentryentity" for
        // the organization picker. closedCallBack routes on those ids.
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = getView();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("setouterperson")) {
            FormShowParameter setOuterPerson = new FormShowParameter();
            setOuterPerson.setFormId("soeem_tracksetouterperson");
            // The modal dialog's return data is read by outerSetMode as a list of maps carrying
            // id, name, telephone and other fields.
            setOuterPerson.setCloseCallBack(new CloseCallBack(this, "soeem_tracksetouterperson"));
            setOuterPerson.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(setOuterPerson);
        }
        if (operateKey.equals("addinnerperson")) {
            showDepempF7();
        }
        if (operateKey.equals("add")) {
            showOrgGroupF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes each closed child form to its handler through the action id given when it was
        // opened; any other action id is ignored.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("addinnerperson")) {
            depempSetMode(closedCallBackEvent);
        }
        if (actionId.equals("soeem_tracksetouterperson")) {
            outerSetMode(closedCallBackEvent);
        }
        if (actionId.equals("orgentryentity")) {
            orgSetMode(closedCallBackEvent);
        }
    }

    private void outerSetMode(ClosedCallBackEvent closedCallBackEvent) {
        // The returned list is treated as the complete set of outer evaluated people. Outer rows
        // missing from it are dropped, matching ones are refreshed, and unseen ones are appended.
        List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
        if (!HRObjectUtils.isEmpty(returnData)) {
            List<Object> outIds = new ArrayList<>(returnData.size());
            List<Object> newOutIds = new ArrayList<>(10);
            List<String> oldOutIds = new ArrayList<>(10);
            for (Map<String, String> returnDatum : returnData) {
                outIds.add(returnDatum.get("id"));
            }
            // Existing grid rows are buffered before the grid is wiped, then blank rows for the old
            // inner rows plus the returned entries are created and refilled by position.
            DynamicObjectCollection personentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
            for (DynamicObject personentry : personentryentity) {
                EVALOBJ_INFOS.add(personentry);
            }
            getModel().deleteEntryData("personentryentity");
            getModel().batchCreateNewEntryRow("personentryentity", (int) EVALOBJ_INFOS.stream().filter(info -> !HRObjectUtils.equals(info.get("datasources"), "2")).count() + returnData.size());
            Object customParam = getView().getFormShowParameter().getCustomParam("contententryentityid");
            if (!HRObjectUtils.isEmpty(customParam)) {
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = getView().getParentView();
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                DynamicObjectCollection fopersubentry = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");
                // The ids of the current outer sub-entries ("2") are recorded before the parent
                // sub-entry is cleared; the append loop below uses them to skip people already
                // rewritten.
                for (DynamicObject foper : fopersubentry) {
                    if (foper.get("perdatasource").equals("2")) {
                        oldOutIds.add(foper.getString("id"));
                    }
                }
                fopersubentry.clear();
                int line = 0;
                if (!EVALOBJ_INFOS.isEmpty()) {
                    for (DynamicObject info : EVALOBJ_INFOS) {
                        if (HRObjectUtils.equals(info.get("datasources"), "2")) {
                            // An outer row whose id the dialog no longer returns is collected in
                            // newOutIds and not written back to the grid or to the sub-entry.
                            if (!outIds.contains(info.get("id"))) {
                                newOutIds.add(info.get("id"));
                                continue;
                            }
                            // A kept outer row is refreshed from the returned values, gets
                            // progress "0", and becomes a new sub-entry with seq equal to its grid
                            // line.
                            for (Map<String, String> returnDatum : returnData) {
                                if (returnDatum.get("id").equals(info.get("id"))) {
                                    getModel().setValue("name", returnDatum.get("name"), line);
                                    getModel().setValue("telephone", returnDatum.get("telephone"), line);
                                    getModel().setValue("email", returnDatum.get("email"), line);
                                    getModel().setValue("company", returnDatum.get("company"), line);
                                    getModel().setValue("adminorg", returnDatum.get("adminorg"), line);
                                    getModel().setValue("position", returnDatum.get("position"), line);
                                    getModel().setValue("stdposition", returnDatum.get("stdposition"), line);
                                    getModel().setValue("job", returnDatum.get("job"), line);
                                    getModel().setValue("datasources", "2", line);
                                    getModel().setValue(EVALPROGRESS, "0", line);
                                    getModel().setValue("id", returnDatum.get("id"), line);
                                    DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                                    DynamicObject foperDot = new DynamicObject(foperType);
                                    foperDot.set("pername", returnDatum.get("name"));
                                    foperDot.set("telephone", returnDatum.get("telephone"));
                                    foperDot.set("email", returnDatum.get("email"));
                                    foperDot.set("percompany", returnDatum.get("company"));
                                    foperDot.set("peradminorg", returnDatum.get("adminorg"));
                                    foperDot.set("perposition", returnDatum.get("position"));
                                    foperDot.set("perstdpos", returnDatum.get("stdposition"));
                                    foperDot.set("perjob", returnDatum.get("job"));
                                    foperDot.set("perdatasource", "2");
                                    foperDot.set("id", returnDatum.get("id"));
                                    foperDot.set("seq", line);
                                    fopersubentry.add(foperDot);
                                    line++;
                                }
                            }
                        } else {
                            // Internal rows are copied unchanged into the grid, including their
                            // progress and id, and re-added to the parent sub-entry with seq equal
                            // to the line.
                            getModel().setValue("headsculpture", info.get("headsculpture"), line);
                            getModel().setValue("name", info.get("name"), line);
                            getModel().setValue("number", info.get("number"), line);
                            getModel().setValue("telephone", info.get("telephone"), line);
                            getModel().setValue("email", info.get("email"), line);
                            getModel().setValue("gender", info.get("gender"), line);
                            getModel().setValue("birthday", info.get("birthday"), line);
                            getModel().setValue("age", info.get("age"), line);
                            getModel().setValue("company", info.get("company"), line);
                            getModel().setValue("adminorg", info.get("adminorg"), line);
                            getModel().setValue("position", info.get("position"), line);
                            getModel().setValue("stdposition", info.get("stdposition"), line);
                            getModel().setValue("job", info.get("job"), line);
                            getModel().setValue("datasources", info.get("datasources"), line);
                            getModel().setValue("cadrecategory", info.get("cadrecategory"), line);
                            getModel().setValue("depempid", info.get("depempid"), line);
                            getModel().setValue("depempfid", info.get("depempfid"), line);
                            getModel().setValue(EVALPROGRESS, info.get(EVALPROGRESS), line);
                            getModel().setValue("id", info.get("id"), line);
                            DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                            DynamicObject foperDot = new DynamicObject(foperType);
                            foperDot.set("headsculpture", info.get("headsculpture"));
                            foperDot.set("pernumber", info.get("number"));
                            foperDot.set("pername", info.get("name"));
                            foperDot.set("telephone", info.get("telephone"));
                            foperDot.set("email", info.get("email"));
                            foperDot.set("gender", info.get("gender"));
                            foperDot.set("birthday", info.get("birthday"));
                            foperDot.set("age", info.get("age"));
                            foperDot.set("percompany", info.get("company"));
                            foperDot.set("peradminorg", info.get("adminorg"));
                            foperDot.set("perposition", info.get("position"));
                            foperDot.set("perstdpos", info.get("stdposition"));
                            foperDot.set("perjob", info.get("job"));
                            foperDot.set("perdatasource", info.get("datasources"));
                            foperDot.set("cadrecategory", info.get("cadrecategory"));
                            foperDot.set("depempid", info.get("depempid"));
                            foperDot.set("depempfid", info.get("depempfid"));
                            foperDot.set("id", info.get("id"));
                            foperDot.set("seq", line);
                            fopersubentry.add(foperDot);
                            line++;
                        }
                    }
                }
                // Returned entries are appended unless they were outer sub-entries before and were
                // not dropped. For example, old outer ids {a,b} and returned {b,c}: a is dropped,
                // b is refreshed above, and c is appended here.
                for (Map<String, String> returnDatum : returnData) {
                    if (!newOutIds.contains(returnDatum.get("id"))) {
                        if (oldOutIds.contains(returnDatum.get("id"))) {
                            continue;
                        }
                    }
                    getModel().setValue("name", returnDatum.get("name"), line);
                    getModel().setValue("telephone", returnDatum.get("telephone"), line);
                    getModel().setValue("email", returnDatum.get("email"), line);
                    getModel().setValue("company", returnDatum.get("company"), line);
                    getModel().setValue("adminorg", returnDatum.get("adminorg"), line);
                    getModel().setValue("position", returnDatum.get("position"), line);
                    getModel().setValue("stdposition", returnDatum.get("stdposition"), line);
                    getModel().setValue("job", returnDatum.get("job"), line);
                    getModel().setValue("datasources", "2", line);
                    getModel().setValue(EVALPROGRESS, "0", line);
                    getModel().setValue("id", returnDatum.get("id"), line);
                    DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                    DynamicObject foperDot = new DynamicObject(foperType);
                    foperDot.set("pername", returnDatum.get("name"));
                    foperDot.set("telephone", returnDatum.get("telephone"));
                    foperDot.set("email", returnDatum.get("email"));
                    foperDot.set("percompany", returnDatum.get("company"));
                    foperDot.set("peradminorg", returnDatum.get("adminorg"));
                    foperDot.set("perposition", returnDatum.get("position"));
                    foperDot.set("perstdpos", returnDatum.get("stdposition"));
                    foperDot.set("perjob", returnDatum.get("job"));
                    foperDot.set("perdatasource", "2");
                    foperDot.set("id", returnDatum.get("id"));
                    foperDot.set("seq", line);
                    fopersubentry.add(foperDot);
                    line++;
                }
                // The parent sub-entry is reordered by seq by clearing and re-adding the sorted
                // rows, so it matches the grid order.
                List<DynamicObject> objinfoperList = fopersubentry.stream().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getLong("seq"))).collect(Collectors.toList());
                fopersubentry.clear();
                for (DynamicObject objinfoper : objinfoperList) {
                    fopersubentry.add(objinfoper);
                }

                // The whole rebuilt list is passed on, so cached body weights, if present, produce
                // relations for every current person, not only the new ones.
                this.initEvalRelationEntry(objinfoperList);

                getView().getParentView().updateView("objinfopersubentry");
                getView().sendFormAction(getView().getParentView());
                // Clearing the buffer here means the next callback starts from the grid alone.
                EVALOBJ_INFOS.clear();
            }
            getView().updateView();
        }
    }

    /**
     * 新增人员初始化评价关系信息
     */
    private void initEvalRelationEntry(List<DynamicObject> depempInfos) {
        // This does nothing unless recordEvalBodyCache has left weights in the parent page cache,
        // which the deletion flows do when all relations were removed.
        if (CollectionUtils.isEmpty(depempInfos)) {
            return;
        }
        String evalBodyInfoStr = getView().getParentView().getPageCache().get("evalBodyInfo");
        if (HRStringUtils.isNotEmpty(evalBodyInfoStr)) {
            Map<String, BigDecimal> evalBodyInfo = SerializationUtils.fromJsonString(evalBodyInfoStr, Map.class);
            if (!CollectionUtils.isEmpty(evalBodyInfo)) {
                // JSON map keys come back as strings and are converted to long ids, so that the
                // body objects can be loaded in one call.
                Object[] ids = evalBodyInfo.keySet().stream().map(Long::valueOf).toArray();
                DynamicObject[] evalBodyArr = HRBaseServiceHelper.create("bes_evalbody").loadDynamicObjectArray(ids);
                // All existing relation rows of the parent's current content row are wiped before
                // the new set is created.
                getView().getParentView().getModel().deleteEntryData("evaluatorrealsubentry");
                final TableValueSetter tableValueSetter = new TableValueSetter();
                // One relation row is created for each pair of cached body and object, with
                // evaledobjtypereal "10" and the cached weight. For example, two bodies and three
                // people give six rows. A body id missing from the loaded array is written as 0.
                evalBodyInfo.forEach((evalBodyId, weight) -> {
                    for (DynamicObject evalObj : depempInfos) {
                        tableValueSetter.addField("evaledobj", evalObj.getLong("id"))
                                .addField("evaledobjtypereal", "10")
                                .addField("evalbody", Arrays.stream(evalBodyArr).filter(dy -> HRStringUtils.equals(String.valueOf(evalBodyId), dy.getString("id"))).map(dy -> dy.getLong("id")).findFirst().orElseGet(() -> 0L))
                                .addField("evalbodyweightreal", weight);
                    }
                });
                AbstractFormDataModel model = (AbstractFormDataModel) getView().getParentView().getModel();
                model.batchCreateNewEntryRow("evaluatorrealsubentry", tableValueSetter);
                getView().getParentView().updateView("evaluatorrealsubentry");
                // The cache entry is removed once it is used, so later additions leave relations
                // as they are.
                getView().getParentView().getPageCache().remove("evalBodyInfo");
            }
        }
    }

    private void depempSetMode(ClosedCallBackEvent closedCallBackEvent) {
        // The picker returns depemp primary keys. The helper lookups then supply the value stored
        // as depempfid per depemp id, the position-relation records with person and organization
        // names, personal info, contacts, and cadre category per record id.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!HRObjectUtils.isEmpty(returnData)) {
            List<Long> depempIds = new ArrayList<>(returnData.size());
            for (ListSelectedRow returnDatum : returnData) {
                Long depempId = (Long) returnDatum.getPrimaryKeyValue();
                depempIds.add(depempId);
            }
            Map<Long, Object> sourcevids = EvalTaskSetObHelper.getSourcevids(depempIds);
            List<DynamicObject> depempInfos = EvalTaskSetObHelper.getEmpposorgrelsByDepId(depempIds);
            List<Long> personIdList = new ArrayList<>(depempInfos.size());
            List<Long> empposorgrelsIdList = new ArrayList<>(depempInfos.size());
            depempInfos.forEach(dynamicObject -> personIdList.add(dynamicObject.getLong("person.id")));
            depempInfos.forEach(dynamicObject -> empposorgrelsIdList.add(dynamicObject.getLong("id")));
            Map<Long, Map<String, Object>> personInfos = EvalTaskSetObHelper.getPersonInfos(personIdList);
            Map<Long, DynamicObject> contactMap = EvalTaskSetObHelper.getPerContact(personIdList);
            Map<Long, Object> relDyn = EvalTaskSetObHelper.getAppointRemoveRelDyn(empposorgrelsIdList);
            // Existing grid rows are buffered and the grid is rebuilt with room for old plus newly
            // picked rows. Unlike outerSetMode, the parent sub-entry is not cleared here, so
            // existing sub-entries stay and only new ones are appended.
            DynamicObjectCollection personentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
            for (DynamicObject personentry : personentryentity) {
                EVALOBJ_INFOS.add(personentry);
            }
            getModel().deleteEntryData("personentryentity");
            getModel().batchCreateNewEntryRow("personentryentity", depempInfos.size() + EVALOBJ_INFOS.size());
            Object customParam = getView().getFormShowParameter().getCustomParam("contententryentityid");
            if (!HRObjectUtils.isEmpty(customParam)) {
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = getView().getParentView();
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                DynamicObjectCollection fopersubentry = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");
                int line = 0;
                if (!EVALOBJ_INFOS.isEmpty()) {
                    for (DynamicObject info : EVALOBJ_INFOS) {
                        getModel().setValue("headsculpture", info.get("headsculpture"), line);
                        getModel().setValue("name", info.get("name"), line);
                        getModel().setValue("number", info.get("number"), line);
                        getModel().setValue("telephone", info.get("telephone"), line);
                        getModel().setValue("email", info.get("email"), line);
                        getModel().setValue("gender", info.get("gender"), line);
                        getModel().setValue("birthday", info.getDate("birthday"), line);
                        getModel().setValue("age", info.get("age"), line);
                        // Age is blanked when there is no birthday, so a row without a birthday
                        // never shows a copied age.
                        if (info.getDate("birthday") == null) {
                            getModel().setValue("age", null, line);
                        }
                        getModel().setValue("company", info.get("company"), line);
                        getModel().setValue("adminorg", info.get("adminorg"), line);
                        getModel().setValue("position", info.get("position"), line);
                        getModel().setValue("stdposition", info.get("stdposition"), line);
                        getModel().setValue("job", info.get("job"), line);
                        getModel().setValue("datasources", info.get("datasources"), line);
                        getModel().setValue("cadrecategory", info.get("cadrecategory"), line);
                        getModel().setValue("depempid", info.get("depempid"), line);
                        getModel().setValue("depempfid", info.get("depempfid"), line);
                        getModel().setValue(EVALPROGRESS, info.get(EVALPROGRESS), line);
                        getModel().setValue("id", info.get("id"), line);
                        line++;
                    }
                }
                // Each picked record becomes a grid row and a new parent sub-entry with datasource
                // "1", progress "0", seq equal to its grid line, and a freshly generated id.
                for (DynamicObject depempInfo : depempInfos) {
                    getModel().setValue("company", depempInfo.get("company.name"), line);
                    getModel().setValue("adminorg", depempInfo.get("adminorg.name"), line);
                    getModel().setValue("position", depempInfo.get("position.name"), line);
                    getModel().setValue("stdposition", depempInfo.get("stdposition.name"), line);
                    getModel().setValue("job", depempInfo.get("job.name"), line);
                    getModel().setValue("depempid", depempInfo.get("depemp.id"), line);
                    getModel().setValue("depempfid", sourcevids.get(depempInfo.get("depemp.id")), line);
                    long personId = depempInfo.getLong("person.id");
                    Map<String, Object> personInfo = personInfos.get(personId);
                    getModel().setValue("headsculpture", personInfo.get("headsculpture"), line);
                    getModel().setValue("name", personInfo.get("name"), line);
                    getModel().setValue("number", personInfo.get("number"), line);
                    getModel().setValue("gender", personInfo.get("gender"), line);
                    getModel().setValue("birthday", personInfo.get("birthday"), line);
                    getModel().setValue("age", personInfo.get("age"), line);
                    if (personInfo.get("birthday") == null) {
                        getModel().setValue("age", null, line);
                    }
                    getModel().setValue("datasources", "1", line);
                    getModel().setValue(EVALPROGRESS, "0", line);
                    DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                    DynamicObject foperDot = new DynamicObject(foperType);
                    DynamicObject perContact = contactMap.get(personId);
                    // Contact data is optional: without a contact record, telephone and email stay
                    // empty in both the grid and the sub-entry.
                    if (!HRObjectUtils.isEmpty(perContact)) {
                        getModel().setValue("telephone", perContact.get("phone"), line);
                        getModel().setValue("email", perContact.get("busemail"), line);
                        foperDot.set("telephone", perContact.get("phone"));
                        foperDot.set("email", perContact.get("busemail"));
                    }
                    foperDot.set("headsculpture", personInfo.get("headsculpture"));
                    foperDot.set("pername", personInfo.get("name"));
                    foperDot.set("pernumber", personInfo.get("number"));
                    foperDot.set("gender", personInfo.get("gender"));
                    foperDot.set("birthday", personInfo.get("birthday"));
                    foperDot.set("age", personInfo.get("age"));
                    if (personInfo.get("birthday") == null) {
                        foperDot.set("age", null);
                    }
                    foperDot.set("percompany", depempInfo.get("company.name"));
                    foperDot.set("peradminorg", depempInfo.get("adminorg.name"));
                    foperDot.set("perposition", depempInfo.get("position.name"));
                    foperDot.set("perstdpos", depempInfo.get("stdposition.name"));
                    foperDot.set("perjob", depempInfo.get("job.name"));
                    foperDot.set("perdatasource", "1");
                    foperDot.set("depempid", depempInfo.get("depemp.id"));
                    foperDot.set("depempfid", sourcevids.get(depempInfo.get("depemp.id")));
                    long id = depempInfo.getLong("id");
                    // The cadre category comes from the appointment/removal lookup keyed by the
                    // position-relation record id, not by person or depemp id.
                    Object cadrecategory = relDyn.get(id);
                    getModel().setValue("cadrecategory", cadrecategory, line);
                    foperDot.set("cadrecategory", cadrecategory);
                    long foperDotId = ID.genLongId();
                    foperDot.set("id", foperDotId);
                    getModel().setValue("id", foperDotId, line);
                    foperDot.set("seq", line);
                    fopersubentry.add(foperDot);
                    line++;
                }
                List<DynamicObject> objinfoperList = fopersubentry.stream().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getLong("seq"))).collect(Collectors.toList());
                fopersubentry.clear();
                for (DynamicObject objinfoper : objinfoperList) {
                    fopersubentry.add(objinfoper);
                }
                // As after the outer dialog, relations are created for the rebuilt sub-entries,
                // whose "id" becomes evaledobj on each relation row.
                this.initEvalRelationEntry(objinfoperList);

                getView().getParentView().updateView("objinfopersubentry");
                getView().sendFormAction(getView().getParentView());
                EVALOBJ_INFOS.clear();
            }
            getView().updateView();
        }
    }

    private void showDepempF7() {
        // A multi-select list picker on the depemp query list with its form id replaced. Its close
        // callback "addinnerperson" leads to depempSetMode.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrpi_depempf7querylist", true);
        showListForm.setFormId("hrpi_depemptreelistf7");
        showListForm.setShowApproved(false);
        showListForm.setCustomParam("showeffect", "0");
        showListForm.setShowUsed(true);
        showListForm.setCustomParam("nameKey", "person.name");
        showListForm.setCustomParam("numberKey", "person.number");
        showListForm.setCloseCallBack(new CloseCallBack(this, "addinnerperson"));


        DynamicObjectCollection personEntryEntity = getModel().getEntryEntity("personentryentity");
        if (!personEntryEntity.isEmpty()) {
            // Internal rows (datasource "1") already in the grid are excluded by depemp id; when
            // there are none, no exclusion filter is added.
            List<DynamicObject> insiders = personEntryEntity.stream().filter(dynamicObject -> dynamicObject.get("datasources").equals("1")).collect(Collectors.toList());
            List<Long> depempIds = new ArrayList<>(personEntryEntity.size());
            insiders.forEach(entity -> depempIds.add(entity.getLong("depempid")));
            LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 depempIds:{}", depempIds);
            if (depempIds.size() != 0) {
                QFilter existDepempId = new QFilter("id", "not in", depempIds);
                showListForm.getListFilterParameter().getQFilters().add(existDepempId);
            }
        }
        // A data-permission filter on adminorg is applied only when the helper returns one.
        QFilter matchDataRule = EvalTaskSetObHelper.matchDataRule("adminorg");
        LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 matchDataRule:{}", matchDataRule);
        if (matchDataRule != null) {
            showListForm.getListFilterParameter().getQFilters().add(matchDataRule);
        }
        QFilter businessstatusFilter = new QFilter("businessstatus", "=", "1");
        showListForm.getListFilterParameter().getQFilters().add(businessstatusFilter);
        // The parent's evalscen value must be set; its category name decides whether the extra
        // employee restriction below applies.
        DynamicObject evalscen = (DynamicObject) getView().getParentView().getModel().getValue("evalscen");
        String catName = evalscen.getString("evalscencat.name");
        LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 catName:{}", catName);
        // The category name is compared with two localized resource strings, so the restriction
        // applies only when the names match in the current language.
        if (HRStringUtils.isNotEmpty(catName) &&
                (catName.equals(ResManager.loadKDString("干部监督", "EvalObjectSetPlugin_9", "sihc-soeem-formplugin"))
                        || catName.equals(ResManager.loadKDString("干部考核", "EvalObjectSetPlugin_10", "sihc-soeem-formplugin")))) {
            // Only employees in current, active appointment/removal relations (datastatus "0" or
            // "1") can be picked; the person picker is filtered on their employee ids.
            QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"0", "1"});
            QFilter[] filters = new QFilter[]{currentFilter, businessstatusFilter, datastatusFilter};
            DynamicObject[] people = APPOINTREMOVERL_HELPER.query("person.id,employee.id", filters);
            List<Long> personList = new ArrayList<>(people.length);
            for (DynamicObject personDot : people) {
                if (!HRObjectUtils.isEmpty(personDot.get("employee.id"))) {
                    personList.add(personDot.getLong("employee.id"));
                }
            }
            QFilter appoinPersonFilter = new QFilter("employee", "in", personList);
            LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 appoinPersonFilter:{}", appoinPersonFilter);
            showListForm.getListFilterParameter().getQFilters().add(appoinPersonFilter);
        }
        getView().showForm(showListForm);
    }

    private void showOrgGroupF7() {
        // A modal multi-select list of administrative organizations with status "C". Its close
        // callback "orgentryentity" leads to orgSetMode.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("haos_adminorghr", true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "orgentryentity"));
        listShowParameter.setShowUsed(true);
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "C"));
        DynamicObjectCollection admorgEntity = getModel().getEntryEntity("orgentryentity");
        List<Long> excludeParam = new ArrayList<>(admorgEntity.size());
        // Organizations already in the grid are excluded by their admorg id; with an empty grid
        // the "not in" list is empty.
        admorgEntity.forEach(entity -> excludeParam.add(entity.getLong("admorg")));
        LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showOrgGroupF7 excludeParam:{}", excludeParam);
        QFilter qFilter = new QFilter("id", "not in", excludeParam);
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        // The data-permission filter is applied to the organization id itself when the helper
        // returns one.
        QFilter matchDataRule = EvalTaskSetObHelper.matchDataRule("id");
        LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 matchDataRule:{}", matchDataRule);
        if (matchDataRule != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(matchDataRule);
        }
        getView().showForm(listShowParameter);
    }

    private void orgSetMode(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        LOG.info("EvalTrackObjectSetPlugin.closedCallBack.orgSetMode returnData:{}", returnData);
        if (!HRObjectUtils.isEmpty(returnData)) {
            List<Long> adminorgIds = new ArrayList<>(returnData.size());
            for (ListSelectedRow returnDatum : returnData) {
                Long adminorgId = (Long) returnDatum.getPrimaryKeyValue();
                adminorgIds.add(adminorgId);
            }
            Date date = new Date();
            // The batch organization service returns info keyed by the organization id as a
            // string, valid at the date taken here. The same date is reused for the parent lookup
            // below, so both reads refer to one moment.
            Map<String, Map<String, Object>> adminorgInfos = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{adminorgIds, date});
            DynamicObjectCollection orgentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
            for (DynamicObject adminorg : orgentryentity) {
                ADMINORG_INFOS.add(adminorg);
            }
            getModel().deleteEntryData("orgentryentity");
            // Blank rows are created for existing plus returned organizations. Existing rows are
            // replayed into the grid only; the parent sub-entry keeps its rows, and only new ones
            // are appended.
            getModel().batchCreateNewEntryRow("orgentryentity", adminorgInfos.size() + ADMINORG_INFOS.size());
            Object customParam = getView().getFormShowParameter().getCustomParam("contententryentityid");
            if (!HRObjectUtils.isEmpty(customParam)) {
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = getView().getParentView();
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                DynamicObjectCollection foorgsubentry = entryRowEntity.getDynamicObjectCollection("objinfoorgsubentry");
                int line = 0;
                if (!ADMINORG_INFOS.isEmpty()) {
                    for (DynamicObject adminorgInfo : ADMINORG_INFOS) {
                        getModel().setValue("orgnumber", adminorgInfo.get("orgnumber"), line);
                        getModel().setValue("orgname", adminorgInfo.get("orgname"), line);
                        getModel().setValue("institutionaltype", adminorgInfo.get("institutionaltype"), line);
                        getModel().setValue("parmanageorg", adminorgInfo.get("parmanageorg"), line);
                        getModel().setValue("registerdate", adminorgInfo.getDate("registerdate"), line);
                        getModel().setValue("subcompany", adminorgInfo.get("subcompany"), line);
                        getModel().setValue("admorg", adminorgInfo.get("admorg"), line);
                        getModel().setValue(EVALORGPROGRESS, adminorgInfo.get(EVALORGPROGRESS), line);
                        getModel().setValue("orgid", adminorgInfo.get("orgid"), line);
                        line++;
                    }
                }
                for (Long adminorgId : adminorgIds) {
                    DynamicObjectType foorType = foorgsubentry.getDynamicObjectType();
                    Map<String, Object> adminorgInfo = adminorgInfos.get(adminorgId.toString());
                    LOG.info("EvalTrackObjectSetPlugin.closedCallBack.orgSetMode adminorgInfo:{}", adminorgInfo);
                    // Picked organizations for which the service returned nothing are skipped and
                    // get no row or sub-entry.
                    if (!HRObjectUtils.isEmpty(adminorgInfos.get(adminorgId.toString()))) {
                        DynamicObject foorDot = new DynamicObject(foorType);
                        getModel().setValue("orgnumber", adminorgInfo.get("number"), line);
                        getModel().setValue("orgname", adminorgInfo.get("name"), line);
                        getModel().setValue("institutionaltype", adminorgInfo.get("adminorgtypename"), line);
                        foorDot.set("orgnumber", adminorgInfo.get("number"));
                        foorDot.set("orgname", adminorgInfo.get("name"));
                        foorDot.set("institutionaltype", adminorgInfo.get("adminorgtypename"));
                        Object parentorg = adminorgInfo.get("parentorg");
                        // The parent organization's name costs one extra service call per picked
                        // organization, and is set only when that call returns a non-empty map.
                        if (!HRObjectUtils.isEmpty(parentorg)) {
                            List<Long> parentorgList = new ArrayList<>();
                            parentorgList.add((Long) parentorg);
                            Map<String, Map<String, Object>> parentorgMap = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                                    "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{parentorgList, date});
                            if (parentorgMap.size() != 0) {
                                Object name = parentorgMap.get(parentorg.toString()).get("name");
                                getModel().setValue("parmanageorg", name, line);
                                foorDot.set("parmanageorg", name);
                            }
                        }
                        getModel().setValue("registerdate", adminorgInfo.get("establishmentdate"), line);
                        getModel().setValue("subcompany", adminorgInfo.get("companyname"), line);
                        getModel().setValue("admorg", adminorgInfo.get("id"), line);
                        getModel().setValue(EVALORGPROGRESS, "0", line);
                        foorDot.set("registerdate", adminorgInfo.get("establishmentdate"));
                        foorDot.set("subcompany", adminorgInfo.get("companyname"));
                        // The sub-entry's organization reference is an empty object carrying only
                        // the id, instead of a loaded record.
                        foorDot.set("admorg", getDObyTypeAndId("haos_adminorghr", (Long) adminorgInfo.get("id")));
                        getModel().setValue("admorgfid", adminorgInfo.get("vid"), line);
                        foorDot.set("admorgfid", adminorgInfo.get("vid"));
                        // A new sub-entry id is generated, and seq follows the grid line, so new
                        // organizations come after the replayed ones.
                        long id = ID.genLongId();
                        foorDot.set("id", id);
                        getModel().setValue("orgid", id, line);
                        foorDot.set("seq", line);
                        foorgsubentry.add(foorDot);
                        line++;
                    }
                }
                getView().getParentView().updateView("objinfoorgsubentry");
                getView().sendFormAction(getView().getParentView());
                ADMINORG_INFOS.clear();
            }
            getView().updateView();
        }
    }

    /**
     * Creates an empty object of the given entity type with only its id set, without loading it
     * from the database; it serves as a reference value for a base-data field.
     */
    private static DynamicObject getDObyTypeAndId(String type, Long id) {
        DynamicObject typeDO = HRBaseServiceHelper.create(type).generateEmptyDynamicObject();
        typeDO.set("id", id);
        return typeDO;
    }


}
