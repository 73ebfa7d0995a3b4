/*
 * Drives one tab of an anonymous-scoring adjustment popup that lists the evaluated objects (people
 * or administrative organisations) of the current evaluation content, each with a completed/total
 * evaluator progress. Rows are read from the evaluation content object and filtered through a
 * delete cache owned by the parent view. Deleting only records ids in that cache after a confirm
 * dialog. Adding opens a selection list and, when it closes, writes new rows into the content
 * object's sub-entry, takes re-selected rows back out of the delete cache, renumbers seq, pushes
 * the change to the parent view and refreshes both views, so the next beforeBindData shows the new
 * state.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.application.external.AdminOrgInfoQueryService;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalRelationConvert;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectDto;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectInfo;
import kd.sihc.soeem.common.constants.task.EvalObjectSetConstants;
import kd.sihc.soeem.formplugin.web.task.cont.EvalContentCommonPlugin;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 匿名评分调整弹框 - 被测对象tab页
 */
public class AnonAdjustPopEvalObjPlugin extends HRDynamicFormBasePlugin implements EvalContentCommonPlugin, EvalObjectSetConstants,
        IAnonAdjustCommon {

    /**
     * Shared stateless instance used by orgSetMode to load the selected administrative
     * organisations and their parents.
     */
    private static final AdminOrgInfoQueryService adminQueryService = new AdminOrgInfoQueryService();

    /**
     * Shared instance that supplies per-object progress rows, keyed by evaluated object id, for
     * the person and org grids.
     */
    private static final TrackDomainServiceImpl TRACK_DOMAIN_SERVICE = new TrackDomainServiceImpl();

    /**
     * Query helper over the appoint/remove relation entity, used only when the person F7 is
     * limited to people who have such a relation.
     */
    private static final HRBaseServiceHelper APPOINTREMOVERL_HELPER = new HRBaseServiceHelper("hrpi_appointremoverel");

    /**
     * Progress field keys of the person grid and the org grid; beforeDoOperation picks one of them
     * by the evaluated object type.
     */
    private static final String EVALPROGRESS = "evalprogress";
    private static final String EVALORGPROGRESS = "evalorgprogress";
    private static final String EVAL_OBJ_PER_CON = "evalobjpercon";
    private static final String EVAL_OBJ_ORG_CON = "evalobjorgcon";
    private static final String NOSPECIFICEVALUATORFLEX = "nospecificevaluatorflex";
    private static final Log log = LogFactory.getLog(AnonAdjustPopEvalObjPlugin.class);

    /**
     * Gives the shared interface methods (getEvalContentByView, isEvalObjPer and others) the
     * popup's own view to work on.
     */
    @Override
    public IFormView getCurView() {
        return this.getView();
    }

    /**
     * Builds a new helper on every call, bound to the parent view, so the delete-id cache is held
     * there and not in this plugin; calls from different methods therefore see the same data.
     */
    private AnonAdjustCacheHelper getCacheHelper() {
        return new AnonAdjustCacheHelper(this.getView().getParentView());
    }

    /**
     * Also built per call, over this popup's view; it holds the add and delete caches used only in
     * custom evaluated-object mode.
     */
    private AnonAdjustCustomEvalObjHelper getCustomEvalObjHelper() {
        return new AnonAdjustCustomEvalObjHelper(this.getView());
    }

    /**
     * Rebuilds the grid on every bind, so updateView after a delete or add always redraws from the
     * content object and the delete cache.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 控制显示
        controlVisible();
        // The collection read depends on getEvalObjTypeKey, so the person or org sub-entry of the
        // same content object is shown by this one path.
        DynamicObject evalContentObj = getEvalContentByView();
        String evalObjTypeKey = getEvalObjTypeKey();
        DynamicObjectCollection evalObjPerDyObjColl = evalContentObj.getDynamicObjectCollection(evalObjTypeKey);
        // evalContentId arrives as a String custom parameter; a missing or non-numeric value makes
        // Long.parseLong throw before any row is shown.
        String evalContentIdStr = (String) getView().getFormShowParameter().getCustomParam("evalContentId");
        List<Long> delEvalObjIdSet = getCacheHelper().getDeleteEvalObjId(Long.parseLong(evalContentIdStr));
        // Rows whose id is in the delete cache stay in the content object but are hidden; the rest
        // are shown in ascending seq order.
        List<DynamicObject> showEvalObjList = evalObjPerDyObjColl.stream()
                .filter(contentObj -> !delEvalObjIdSet.contains(contentObj.getLong("id")))
                .sorted(Comparator.comparing(obj -> obj.getInt("seq")))
                .collect(Collectors.toList());
        // 测评人总数
        int totalEvaluatorNum = getAdjustEvaluatorTotalNum();
        // The evaluator total comes from the anonymous evaluator rows minus deleted ones, so every
        // row has the same denominator.
        if (isEvalObjPer()) {
            setPerValue(showEvalObjList, totalEvaluatorNum);
        } else {
            setOrgValue(showEvalObjList, totalEvaluatorNum);
        }
        customEvalObjBtn();
    }

    /**
     * 自定义被测对象按钮显示
     */
    private void customEvalObjBtn() {
        // Custom mode shows only the generic add button and hides the inner and outer person
        // buttons; otherwise only the generic button is hidden and the others keep their form
        // state.
        if (isCustomEvalObj()) {
            getView().setVisible(Boolean.TRUE, "addevalobj");
            getView().setVisible(Boolean.FALSE, "addinnerperson", "setouterperson");
        } else {
            getView().setVisible(Boolean.FALSE, "addevalobj");
        }
    }

    /**
     * 测评人总数
     */
    private int getAdjustEvaluatorTotalNum() {
        // The count is the number of map entries, so duplicate keys in the underlying rows are
        // counted once.
        Map<String, AnonEntryRow> anonEvaluatorRowMap = getCacheHelper().getAnonEvaluatorRowMapExcludedDelete();
        return anonEvaluatorRowMap.size();
    }

    /**
     * Clears and refills the person grid; grid row index equals the position in showEvalObjList,
     * which the delete handlers rely on when mapping selected rows back.
     */
    private void setPerValue(List<DynamicObject> showEvalObjList, int totalEvaluatorNum) {
        // Clearing first also handles the empty case: with no rows to show, the grid stays empty
        // and no progress query is made.
        getModel().deleteEntryData("personentryentity");
        if (CollectionUtils.isEmpty(showEvalObjList)) {
            return;
        }
        // Progress is looked up once for the whole content and then read per row from the map, not
        // queried row by row.
        long evalTaskId = getEvalTaskId(this.getView().getParentView());
        long evalContentId = getEvalContentIdCurTab();
        Map<Long, DynamicObject> evalPerProgressMap = TRACK_DOMAIN_SERVICE.queryPerEvalProgressByEvalContent(evalTaskId, evalContentId);
        // All rows are created in one batch so the loop below can address them by index 0 to
        // size-1.
        getModel().batchCreateNewEntryRow("personentryentity", showEvalObjList.size());
        for (int index = 0; index < showEvalObjList.size(); index++) {
            DynamicObject curEvalObj = showEvalObjList.get(index);
            getModel().setValue("headsculpture", curEvalObj.getString("headsculpture"), index);
            getModel().setValue("number", curEvalObj.getString("pernumber"), index);
            getModel().setValue("name", curEvalObj.getString("pername"), index);
            getModel().setValue("telephone", curEvalObj.getString("telephone"), index);
            getModel().setValue("email", curEvalObj.getString("email"), index);
            getModel().setValue("gender", curEvalObj.getString("gender"), index);
            getModel().setValue("birthday", curEvalObj.getDate("birthday"), index);
            getModel().setValue("age", curEvalObj.getString("age"), index);
            getModel().setValue("company", curEvalObj.getString("percompany"), index);
            getModel().setValue("adminorg", curEvalObj.getString("peradminorg"), index);
            getModel().setValue("position", curEvalObj.getString("perposition"), index);
            getModel().setValue("stdposition", curEvalObj.getString("perstdpos"), index);
            getModel().setValue("job", curEvalObj.getString("perjob"), index);
            getModel().setValue("datasources", curEvalObj.getString("perdatasource"), index);
            getModel().setValue("cadrecategory", curEvalObj.getString("cadrecategory"), index);
            getModel().setValue("depempid", curEvalObj.get("depempid"), index);
            getModel().setValue("depempfid", curEvalObj.get("depempfid"), index);
            // The content row id is copied into the grid row; confirmCallBack reads it back to
            // know which content row a selected grid row stands for.
            getModel().setValue("id", curEvalObj.get("id"), index);
            getModel().setValue("evalobjid", curEvalObj.get("evalobjid"), index);
            // The progress map is keyed by this id, so a content row without a progress record
            // counts as zero completions.
            long curEvalObjId = curEvalObj.getLong("id");
            DynamicObject dbEvalObj = evalPerProgressMap.get(curEvalObjId);
            String evalObjProgress;
            // For example, completeevalnum 3 with 10 evaluators gives "3/10"; no record gives
            // "0/10". beforeDoOperation reads the first character of this text.
            if (dbEvalObj == null) {
                evalObjProgress = "0/" + totalEvaluatorNum;
            } else {
                int completeNum = dbEvalObj.getInt("completeevalnum");
                evalObjProgress = completeNum + "/" + totalEvaluatorNum;
            }
            getModel().setValue(EVALPROGRESS, evalObjProgress, index);
        }
    }

    /**
     * Same flow as setPerValue for organisations, filling orgentryentity and the org progress
     * field.
     */
    private void setOrgValue(List<DynamicObject> showEvalObjList, int totalEvaluatorNum) {
        getModel().deleteEntryData("orgentryentity");
        if (CollectionUtils.isEmpty(showEvalObjList)) {
            return;
        }
        long evalTaskId = getEvalTaskId(this.getView().getParentView());
        long evalContentId = getEvalContentIdCurTab();
        Map<Long, DynamicObject> evalObjProgressMap = TRACK_DOMAIN_SERVICE.queryOrgEvalProgressByEvalContent(evalTaskId, evalContentId);
        getModel().batchCreateNewEntryRow("orgentryentity", showEvalObjList.size());
        for (int index = 0; index < showEvalObjList.size(); index++) {
            DynamicObject curEvalObj = showEvalObjList.get(index);
            getModel().setValue("orgnumber", curEvalObj.getString("orgnumber"), index);
            getModel().setValue("orgname", curEvalObj.getString("orgname"), index);
            getModel().setValue("institutionaltype", curEvalObj.getString("institutionaltype"), index);
            getModel().setValue("parmanageorg", curEvalObj.getString("parmanageorg"), index);
            getModel().setValue("registerdate", curEvalObj.getDate("registerdate"), index);
            getModel().setValue("subcompany", curEvalObj.getString("subcompany"), index);
            getModel().setValue("admorg", curEvalObj.get("admorg.id"), index);
            getModel().setValue("admorgfid", curEvalObj.get("admorgfid"), index);
            // The content row id is stored as orgid here, which confirmCallBack reads for org
            // deletions.
            getModel().setValue("orgid", curEvalObj.get("id"), index);
            long curEvalObjId = curEvalObj.getLong("id");
            DynamicObject dbEvalObj = evalObjProgressMap.get(curEvalObjId);
            String evalObjProgress;
            if (dbEvalObj == null) {
                evalObjProgress = "0/" + totalEvaluatorNum;
            } else {
                int completeNum = dbEvalObj.getInt("completeevalnum");
                evalObjProgress = completeNum + "/" + totalEvaluatorNum;
            }
            getModel().setValue(EVALORGPROGRESS, evalObjProgress, index);
        }
    }

    /**
     * Hides the person and org containers when specificevaluator is "20"; otherwise it hides the
     * unspecific-evaluator flex and whichever container does not match the evaluated object type
     * ("10" keeps the person one).
     */
    private void controlVisible() {
        DynamicObject evalContentObj = getEvalContentByView();
        String evalObjType = evalContentObj.getString("evaledobjtype");
        String specificEvaluator = evalContentObj.getString("specificevaluator");
        if ("20".equals(specificEvaluator)) {
            this.getView().setVisible(Boolean.FALSE, EVAL_OBJ_PER_CON, EVAL_OBJ_ORG_CON);
        } else if ("10".equals(evalObjType)) {
            this.getView().setVisible(Boolean.FALSE, NOSPECIFICEVALUATORFLEX, EVAL_OBJ_ORG_CON);
        } else {
            this.getView().setVisible(Boolean.FALSE, NOSPECIFICEVALUATORFLEX, EVAL_OBJ_PER_CON);
        }
    }

    /**
     * Intercepts delete operations so that nothing is deleted by the operation itself; the actual
     * delete happens in confirmCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        boolean evalObjPer = isEvalObjPer();
        String evalObjTypeKey = evalObjPer ? "personentryentity" : "orgentryentity";
        String evalProgressKey = evalObjPer ? EVALPROGRESS : EVALORGPROGRESS;
        // Both the entry-delete and the plain delete key go through the same check and confirm.
        if ("deleteentry".equals(operateKey) || "delete".equals(operateKey)) {
            // Selected indices from the grid are used directly as positions in the model's entry
            // collection, which matches the order setPerValue and setOrgValue created them in.
            DynamicObjectCollection evalObjColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(evalObjTypeKey);
            EntryGrid entryGrid = this.getControl(evalObjTypeKey);
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                DynamicObject person = evalObjColl.get(selectRow);
                String evalProgress = person.getString(evalProgressKey);
                // Only the first character of the "completed/total" text is checked, so "0/10"
                // passes, while "3/10" or "12/10" blocks the whole delete with a tip.
                String progress = evalProgress.substring(0, 1);
                if (!"0".equals(progress)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTrackObjectSetPlugin_0", "sihc-soeem-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // The callback id links the dialog to confirmCallBack; the selected rows are read
            // again there, so the selection must not change in between.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_deleteShowForm", this);
            this.getView().showConfirm(ResManager.loadKDString("删除后该被测评对象将不再参与测评，并不可恢复，确定继续？", "EvalTrackObjectSetPlugin_1", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            // Cancelled in both outcomes: when progress is non-zero, and after showing the
            // confirm, since the removal is done only by adding ids to the delete cache.
            args.setCancel(true);
        }
    }


    /**
     * Runs only for the delete confirm answered with Yes; other callbacks and answers leave the
     * data untouched.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 点击确定删除
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("close_deleteShowForm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            if (isEvalObjPer()) {
                EntryGrid entryGrid = this.getControl("personentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection pageDyObjColl = getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
                // Rows whose id reads as 0 are skipped so only ids that stand for content rows are
                // put into the delete cache.
                List<Long> delIdList = Lists.newArrayListWithExpectedSize(selectRows.length);
                for (int index : selectRows) {
                    DynamicObject rowDyObj = pageDyObjColl.get(index);
                    long id = rowDyObj.getLong("id");
                    if (id != 0) {
                        delIdList.add(id);
                    }
                }
                // Deleted rows are only marked in the parent view's cache; the content object
                // keeps them, and beforeBindData filters them out.
                getCacheHelper().addDeleteEvalObjId(delIdList, this.getView());

                // 被测对象自定义：删掉的数据记入删除缓存，并从新增缓存中移除
                if (isCustomEvalObj()) {
                    // In custom mode the deleted rows are also stored as objects in the delete
                    // cache and taken out of the add cache, so an object added and then deleted in
                    // the same session is not kept as an addition.
                    List<DynamicObject> evalObjRowList = getSelectRowDynamicObjList(selectRows);
                    getCustomEvalObjHelper().addDynamicObjCollCache("del_eval_obj_info", evalObjRowList);
                    getCustomEvalObjHelper().removeCacheIfNeed("add_eval_obj_info", evalObjRowList);
                }

                // Triggers a new bind, which filters the grid through the updated delete cache.
                this.getView().updateView();
            } else {
                EntryGrid entryGrid = this.getControl("orgentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection pageDyObjColl = getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
                List<Long> delIdList = Lists.newArrayListWithExpectedSize(selectRows.length);
                for (int index : selectRows) {
                    DynamicObject rowDyObj = pageDyObjColl.get(index);
                    // Org grid rows carry the content row id in orgid, not in id.
                    long orgId = rowDyObj.getLong("orgid");
                    if (orgId != 0) {
                        delIdList.add(orgId);
                    }
                }
                getCacheHelper().addDeleteEvalObjId(delIdList, this.getView());
                this.getView().updateView();
            }
        }
    }

    /**
     * Maps selected grid indices to person grid rows; it always reads the person grid, which only
     * the person branch of confirmCallBack calls it for.
     */
    private List<DynamicObject> getSelectRowDynamicObjList(int[] selectRows) {
        DynamicObjectCollection pageDyObjColl = getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
        List<DynamicObject> objList = Lists.newArrayListWithExpectedSize(pageDyObjColl.size());

        for (int index : selectRows) {
            DynamicObject rowDyObj = pageDyObjColl.get(index);
            objList.add(rowDyObj);
        }
        return objList;
    }

    /**
     * Opens the matching selection form after an add-style operation; each form's close callback
     * id is what closedCallBack dispatches on.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = this.getView();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The outer-person form is modal; its result is handled by outerSetMode through the
        // "soeem_tracksetouterperson" callback id.
        if (operateKey.equals("setouterperson")) {
            FormShowParameter setOuterPerson = new FormShowParameter();
            setOuterPerson.setFormId("soeem_tracksetouterperson");
            setOuterPerson.setCloseCallBack(new CloseCallBack(this, "soeem_tracksetouterperson"));
            setOuterPerson.getOpenStyle().setShowType(ShowType.Modal);
            DynamicObjectCollection personEntry = getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
            // Collects the ids of the outer rows ("2" in datasources) currently shown, that is,
            // not marked deleted, as Strings.
            List<String> existOuter = personEntry.stream().filter(obj -> "2".equals(obj.getString("datasources"))).map(obj -> obj.getString("id")).collect(Collectors.toList());
            // Stored in the page cache before the form opens; outerSetMode reads it back to tell
            // visible rows apart from hidden deleted ones.
            this.getView().getPageCache().put("existOuter", SerializationUtils.toJsonString(existOuter));
            view.showForm(setOuterPerson);
        }

        if (operateKey.equals("addinnerperson")) {
            showDepempF7();
        }
        if (operateKey.equals("add")) {
            showOrgGroupF7();
        }
        // The source form id is required; without it the operation fails with a KDBizException
        // instead of opening an empty list.
        if (operateKey.equals("addevalobj")) {
            String formId = (String) this.getView().getFormShowParameter().getCustomParam("custom_evalobj_source_form_id");
            if (formId == null) {
                throw new KDBizException("custom_evalobj_source_form_id is null");
            }

            // 配置了F7表单时，以F7列表方式打开自定义被测对象来源
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object f7FormId = customParams.get("custom_evalobj_source_f7form_id");
            // All custom params of this popup are passed on to the list. The form id is replaced
            // by the source form id in both branches, and that id is also the close callback id
            // customEvalObjSetMode compares against.
            if (f7FormId != null) {
                String f7FormIdStr = (String) f7FormId;
                ListShowParameter showListForm = ShowFormHelper.createShowListForm(f7FormIdStr, true, 2);
                showListForm.getCustomParams().putAll(customParams);
                showListForm.setFormId(formId);
                showListForm.setCloseCallBack(new CloseCallBack(this, formId));
                view.showForm(showListForm);
            } else {
                // 未配置F7表单时，直接以模态列表打开自定义被测对象来源
                ListShowParameter customEvalObjF7Form = new ListShowParameter();
                // Without an F7 form the source form id is used as both form and bill form of a
                // modal list.
                customEvalObjF7Form.getCustomParams().putAll(customParams);
                customEvalObjF7Form.setFormId(formId);
                customEvalObjF7Form.setBillFormId(formId);
                customEvalObjF7Form.setCloseCallBack(new CloseCallBack(this, formId));
                customEvalObjF7Form.getOpenStyle().setShowType(ShowType.Modal);
                view.showForm(customEvalObjF7Form);
            }
        }
    }

    /**
     * Returns early when the child form closed with no return data, so a cancelled selection
     * changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only this null check guards the handlers below; each of them casts the return data to
        // the type its own form returns.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("addinnerperson")) {
            depEmpSetMode(closedCallBackEvent);
        }
        if (actionId.equals("soeem_tracksetouterperson")) {
            outerSetMode(closedCallBackEvent);
        }
        if (actionId.equals("orgentryentity")) {
            orgSetMode(closedCallBackEvent);
        }

        // Called for every callback; it acts only in custom mode and only when the action id
        // equals the configured source form id.
        customEvalObjSetMode(closedCallBackEvent, actionId);
    }

    private void customEvalObjSetMode(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        if (isCustomEvalObj()) {
            String formId = (String) this.getView().getFormShowParameter().getCustomParam("custom_evalobj_source_form_id");
            // The configured form id is compared with the callback id because the addevalobj
            // branch uses that form id as the action id.
            if (formId != null && formId.equals(actionId)) {
                customEvalObjSetData(closedCallBackEvent);
            }
        }
    }

    /**
     * Adds the objects returned by the custom source form to the person sub-entry, updating the
     * add and delete caches first.
     */
    @SuppressWarnings("unchecked")
    private void customEvalObjSetData(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        List<Map<String, Object>> evalObjectList = (List<Map<String, Object>>) returnData;
        // The returned data is treated as a list of maps; the conversion into evaluated-object
        // DTOs is done by EvalRelationConvert.
        List<EvalObjectDto> evalObjectDtoList = EvalRelationConvert.convertEvalObjMapToDto(evalObjectList);
        DynamicObject evalContentObj = getEvalContentByView();
        // Custom mode always writes into the person sub-entry, whatever getEvalObjTypeKey returns.
        DynamicObjectCollection evalObjPerDyObjColl = evalContentObj.getDynamicObjectCollection("objinfopersubentry");

        // 缓存 新增被测评人
        getCustomEvalObjHelper().addEvalObjDtoListCache("add_eval_obj_info", evalObjectDtoList);

        // 将新选中的被测对象从删除缓存中移除
        getCustomEvalObjHelper().removeEvalObjDtoCacheIfNeed("del_eval_obj_info", evalObjectDtoList);

        // 重新选中的被测评人要排在数据最底部
        int seqInit = evalObjPerDyObjColl.size() + evalObjectDtoList.size();

        // seqInit starts past every current and incoming row, so re-selected rows and new rows get
        // seqs above all existing ones.
        Set<String> newAddEvalObjKeySet = getCustomEvalObjHelper().getEvalObjUniqueKeyByDtoList(evalObjectDtoList);
        List<Long> removeFromCacheEvalObjIdList = Lists.newArrayList();
        // Existing rows that match a returned object by the helper's unique key built from
        // perdatasource and pername are not duplicated; they get a new seq and are taken out of
        // the delete cache. For example, 3 rows and 2 returned objects give seqInit 5, so a
        // re-selected row gets 5 and the next new row 6.
        for (DynamicObject evalObjEntryRow : evalObjPerDyObjColl) {
            String key = getCustomEvalObjHelper().getUniqueKeyByDynObj(evalObjEntryRow, "perdatasource", "pername");
            if (newAddEvalObjKeySet.contains(key)) {
                // 如果包含
                removeFromCacheEvalObjIdList.add(evalObjEntryRow.getLong("id"));

                // 重新设置seq
                evalObjEntryRow.set("seq", seqInit++);
            }
        }

        // 已添加的被测评人要排除 并从删除缓存中移除
        Set<String> curEntryEvalObjUniqueSet = getCustomEvalObjHelper().getEvalObjUniqueKeyByDynColl(evalObjPerDyObjColl, "perdatasource", "pername");
        // Re-selected rows become visible again because their ids leave the delete cache of this
        // content.
        getCacheHelper().removeDeleteEvalObjIdIfExist(removeFromCacheEvalObjIdList, evalContentObj.getLong("id"));

        // Rows whose key is already in the entry are skipped, and the rest are appended starting
        // from the seq left after the loop above.
        addNewData(evalObjectDtoList, evalObjPerDyObjColl, seqInit, curEntryEvalObjUniqueSet);
        // Renumbers all rows from 0 in seq order, closing the gaps left by the high seq values
        // above.
        refreshSeq(evalObjPerDyObjColl);
        // Pushes the changed content object to the parent view before both views refresh, so the
        // parent's sub-entry shows the new rows too.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().getParentView().updateView("objinfopersubentry");
        this.getView().updateView();
    }

    /**
     * Appends one content row per DTO not already present, each with a newly generated id and an
     * increasing seq.
     */
    private void addNewData(List<EvalObjectDto> evalObjectDtoList, DynamicObjectCollection evalObjPerDyObjColl, int seqInit, Set<String> curEntryEvalObjUniqueSet) {
        for (EvalObjectDto evalObjectDto : evalObjectDtoList) {
            // 跳过当前分录中已存在的被测对象
            String uniqueKeyByDto = getCustomEvalObjHelper().getUniqueKeyByDto(evalObjectDto);
            // The key is built from the DTO with the same helper as the keys of the existing rows,
            // so the two can be compared.
            if (curEntryEvalObjUniqueSet.contains(uniqueKeyByDto)) {
                continue;
            }

            String evalObjType = evalObjectDto.getEvalObjType();
            // 新增数据
            DynamicObject evalDynObjRow = evalObjPerDyObjColl.addNew();
            // 被测评人信息
            EvalObjectInfo evalObjectInfo = evalObjectDto.getEvalObjectInfo();
            // Type "1" DTOs are filled as inner persons, with the tenure ids; any other type is
            // filled as an outer person and keeps its evalobjid.
            if ("1".equals(evalObjType)) {
                // 内部人员单独处理
                setCustomInRowVal(evalObjectDto, evalDynObjRow, evalObjectInfo);
            } else {
                // 外部人员单独处理
                setCustomOuterRowVal(evalDynObjRow, evalObjectInfo);
                evalDynObjRow.set("evalobjid", evalObjectDto.getEvalObjId());
            }
            // The id is generated here rather than taken from the DTO, so a later delete of this
            // row uses the generated id.
            evalDynObjRow.set("id", ID.genLongId());
            evalDynObjRow.set("seq", seqInit++);
        }
    }

    /**
     * Assigns seq 0, 1, 2… following the current seq order; rows with equal seq keep their order
     * in the collection because the sorted stream is stable.
     */
    private void refreshSeq(DynamicObjectCollection evalObjPerDyObjColl) {
        // 重新设置seq顺序
        AtomicInteger atomicInteger = new AtomicInteger();
        // Only the seq field changes; the order of rows inside the collection stays the same.
        evalObjPerDyObjColl.stream().sorted(Comparator.comparing(obj -> obj.getInt("seq"))).forEach(obj -> {
            int andIncrement = atomicInteger.getAndIncrement();
            obj.set("seq", andIncrement);
        });
    }

    /**
     * Copies an inner person's details from the DTO into a content row; perdatasource takes the
     * DTO's object type, and depempid takes the DTO's object id.
     */
    private void setCustomInRowVal(EvalObjectDto evalObjectDto, DynamicObject objInfoDO, EvalObjectInfo evalObjectInfo) {
        objInfoDO.set("telephone", evalObjectInfo.getPhone());
        objInfoDO.set("email", evalObjectInfo.getEmail());
        objInfoDO.set("headsculpture", evalObjectInfo.getHeadPicture());
        objInfoDO.set("pernumber", evalObjectInfo.getNumber());
        objInfoDO.set("pername", evalObjectInfo.getName());
        objInfoDO.set("gender", evalObjectInfo.getGender());
        objInfoDO.set("birthday", evalObjectInfo.getBirthday());
        // Age is cleared when no birthday is given, so an age without a birthday never gets
        // stored.
        if (evalObjectInfo.getBirthday() == null) {
            objInfoDO.set("age", null);
        } else {
            objInfoDO.set("age", evalObjectInfo.getAge());
        }
        objInfoDO.set("percompany", evalObjectInfo.getCompany());
        objInfoDO.set("peradminorg", evalObjectInfo.getDepartment());
        objInfoDO.set("perposition", evalObjectInfo.getPosition());
        objInfoDO.set("perstdpos", evalObjectInfo.getStdPosition());
        objInfoDO.set("perjob", evalObjectInfo.getJob());
        objInfoDO.set("perdatasource", evalObjectDto.getEvalObjType());
        objInfoDO.set("depempid", evalObjectDto.getEvalObjId());
        objInfoDO.set("depempfid", evalObjectDto.getDepEmpFid());
        objInfoDO.set("cadrecategory", evalObjectInfo.getCadreCategory());
    }

    /**
     * Fills an outer row from the DTO info, with no age, birthday or tenure fields, and marks its
     * source "2".
     */
    private void setCustomOuterRowVal(DynamicObject newEvalObj, EvalObjectInfo evalObjectInfo) {
        newEvalObj.set("pername", evalObjectInfo.getName());
        newEvalObj.set("telephone", evalObjectInfo.getPhone());
        newEvalObj.set("email", evalObjectInfo.getEmail());
        newEvalObj.set("percompany", evalObjectInfo.getCompany());
        newEvalObj.set("peradminorg", evalObjectInfo.getDepartment());
        newEvalObj.set("perposition", evalObjectInfo.getPosition());
        newEvalObj.set("perstdpos", evalObjectInfo.getStdPosition());
        newEvalObj.set("perjob", evalObjectInfo.getJob());
        // 被测对象来源:外部
        newEvalObj.set("perdatasource", "2");
    }

    /**
     * Handles the inner-person F7: matches selected tenure ids with existing rows, takes matches
     * out of the delete cache, and appends the rest with person, contact, position and cadre
     * details.
     */
    private void depEmpSetMode(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // 任职人员的id列表
        List<Long> depEmpIdList = (List<Long>) returnData.stream()
                .map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        // Each of these lookups is done in one call for all selected tenure ids, not once per
        // person.
        Map<Long, Object> sourceVidMap = EvalTaskSetObHelper.getSourcevids(depEmpIdList);
        // Each relation row carries the person, tenure and organisation names used below; a
        // selected tenure with no relation row gets no new row.
        List<DynamicObject> empPosOrgRelList = EvalTaskSetObHelper.getEmpposorgrelsByDepId(depEmpIdList);

        List<Long> personIdList = new ArrayList<>(empPosOrgRelList.size());
        List<Long> empposorgrelsIdList = new ArrayList<>(empPosOrgRelList.size());
        empPosOrgRelList.forEach(dynamicObject -> {
            personIdList.add(dynamicObject.getLong("person.id"));
        });
        empPosOrgRelList.forEach(dynamicObject -> {
            empposorgrelsIdList.add(dynamicObject.getLong("id"));
        });

        // key 人员id value 人员信息
        Map<Long, Map<String, Object>> personInfos = EvalTaskSetObHelper.getPersonInfos(personIdList);

        // key 人员id value 人员联系方式信息
        Map<Long, DynamicObject> contactMap = EvalTaskSetObHelper.getPerContact(personIdList);

        // key empposorgrels id value 干部类别
        Map<Long, Object> relDyn = EvalTaskSetObHelper.getAppointRemoveRelDyn(empposorgrelsIdList);

        // Inner persons are always written into the person sub-entry of the content object.
        DynamicObject evalContentObj = getEvalContentByView();
        DynamicObjectCollection evalObjPerDyObjColl = evalContentObj.getDynamicObjectCollection("objinfopersubentry");

        List<Long> removeFromCacheEvalObjIdList = Lists.newArrayList();
        List<Long> noRepeatAddEvalObjId = Lists.newArrayList();
        // An existing row matches when its depempid is among the selected tenure ids; such tenures
        // are not added again, and the row is taken out of the delete cache.
        for (DynamicObject evalObjRowObj : evalObjPerDyObjColl) {
            long adminOrgId = evalObjRowObj.getLong("depempid");
            long evalObjId = evalObjRowObj.getLong("id");
            if (depEmpIdList.contains(adminOrgId)) {
                // 如果包含
                removeFromCacheEvalObjIdList.add(evalObjId);
                noRepeatAddEvalObjId.add(adminOrgId);
            }
        }
        String evalContentIdStr = (String) getView().getFormShowParameter().getCustomParam("evalContentId");
        // This is how a person deleted earlier in the popup and then selected again becomes
        // visible, with no new row.
        getCacheHelper().removeDeleteEvalObjIdIfExist(removeFromCacheEvalObjIdList, Long.parseLong(evalContentIdStr));

        // Moves the revived rows behind the others and renumbers the whole collection from 1.
        refreshSeq(removeFromCacheEvalObjIdList);

        // New rows are numbered after the current size; seqInit is incremented before use, so with
        // 4 rows the first new row gets seq 5.
        int seqInit = evalObjPerDyObjColl.size();
        for (DynamicObject empPosOrgRel : empPosOrgRelList) {
            // 任职对象的id
            long depEmpId = empPosOrgRel.getLong("depemp_id");
            // The check uses the tenure id of the relation row against the tenure ids of matched
            // existing rows.
            if (noRepeatAddEvalObjId.contains(depEmpId)) {
                // 被测对象去重
                continue;
            }
            // 人员id
            long personId = empPosOrgRel.getLong("person.id");
            // 新增数据
            DynamicObject newEvalObj = evalObjPerDyObjColl.addNew();

            // Contact and person info are optional per person; missing maps leave those fields
            // unset instead of failing.
            DynamicObject perContact = contactMap.get(personId);
            if (!HRObjectUtils.isEmpty(perContact)) {
                newEvalObj.set("telephone", perContact.get("phone"));
                newEvalObj.set("email", perContact.get("busemail"));
            }
            Map<String, Object> personInfo = personInfos.get(personId);
            if (MapUtils.isNotEmpty(personInfo)) {
                newEvalObj.set("headsculpture", personInfo.get("headsculpture"));
                newEvalObj.set("pername", personInfo.get("name"));
                newEvalObj.set("pernumber", personInfo.get("number"));
                newEvalObj.set("gender", personInfo.get("gender"));
                Object birthday = personInfo.get("birthday");
                // 没有出生日期时年龄置空
                newEvalObj.set("birthday", birthday);
                // No birthday means no age, the same rule setCustomInRowVal applies.
                if (birthday == null) {
                    newEvalObj.set("age", null);
                } else {
                    newEvalObj.set("age", personInfo.get("age"));
                }

            }
            newEvalObj.set("percompany", empPosOrgRel.get("company.name"));
            newEvalObj.set("peradminorg", empPosOrgRel.get("adminorg.name"));
            newEvalObj.set("perposition", empPosOrgRel.get("position.name"));
            newEvalObj.set("perstdpos", empPosOrgRel.get("stdposition.name"));
            newEvalObj.set("perjob", empPosOrgRel.get("job.name"));
            newEvalObj.set("perdatasource", "1");
            newEvalObj.set("depempid", empPosOrgRel.get("depemp.id"));
            // depempfid comes from the source-vid lookup keyed by tenure id and stays null when
            // that lookup has no entry.
            newEvalObj.set("depempfid", sourceVidMap.get(depEmpId));
            long id = empPosOrgRel.getLong("id");
            Object cadreCategory = relDyn.get(id);
            newEvalObj.set("cadrecategory", cadreCategory);
            long evalObjId = ID.genLongId();
            newEvalObj.set("id", evalObjId);
            // Cadre category is looked up by the relation row's own id, the same key
            // getAppointRemoveRelDyn was called with.
            seqInit += 1;
            newEvalObj.set("seq", seqInit);
        }
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().getParentView().updateView("objinfopersubentry");
        this.getView().updateView();
    }

    /**
     * Handles the outer-person form's result, a list of maps keyed by field name, where "id"
     * equals the content row id of an existing outer row or becomes the id of a new one.
     */
    @SuppressWarnings("unchecked")
    private void outerSetMode(ClosedCallBackEvent closedCallBackEvent) {
        // Duplicate ids in the result keep the first map, so each id updates or adds at most one
        // row.
        List<Map<String, String>> outerData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
        // 以id为key 创建map
        Map<String, Map<String, String>> outDataTelephoneMap = outerData.stream().collect(Collectors.toMap(outer -> outer.get("id"), Function.identity(), (k1, k2) -> k1));
        DynamicObject evalContentObj = getEvalContentByView();
        DynamicObjectCollection evalObjPerDyObjColl = evalContentObj.getDynamicObjectCollection("objinfopersubentry");
        // Ids of the outer rows that were visible when the form opened, stored by
        // afterDoOperation.
        List<String> outerList = getOuterExistList();
        List<Long> removeFromCacheEvalObjIdList = Lists.newArrayList();
        List<String> noRepeatAddEvalObjId = Lists.newArrayList();
        // Matching is by content row id, compared as Strings with the map keys.
        for (DynamicObject curEvalObjRow : evalObjPerDyObjColl) {
            // 分录行的主键和map中的id是相同的
            String curEvalObjIdStr = curEvalObjRow.getString("id");
            Map<String, String> newOuterRowMap = outDataTelephoneMap.get(curEvalObjIdStr);
            if (newOuterRowMap != null) {
                // A matched row that was not visible when the form opened was a deleted row, so
                // its id leaves the delete cache; visible rows are only updated.
                if (!outerList.contains(curEvalObjIdStr)) {
                    removeFromCacheEvalObjIdList.add(curEvalObjRow.getLong("id"));
                }
                noRepeatAddEvalObjId.add(curEvalObjIdStr);
                setOuterRowVal(curEvalObjRow, newOuterRowMap);
            }
        }
        String evalContentIdStr = (String) getView().getFormShowParameter().getCustomParam("evalContentId");
        getCacheHelper().removeDeleteEvalObjIdIfExist(removeFromCacheEvalObjIdList, Long.parseLong(evalContentIdStr));

        // Moves the revived rows to the end and renumbers from 1.
        refreshSeq(removeFromCacheEvalObjIdList);

        int seqInit = evalObjPerDyObjColl.size();
        for (Map<String, String> outDataRow : outerData) {
            // 如果已经更新过数据那么跳过添加数据
            String outerEntryId = outDataRow.get("id");
            if (noRepeatAddEvalObjId.contains(outerEntryId)) {
                continue;
            }
            // 新增数据
            DynamicObject newEvalObj = evalObjPerDyObjColl.addNew();
            setOuterRowVal(newEvalObj, outDataRow);
            // New outer rows take the id from the returned map, so a non-numeric id makes
            // Long.parseLong throw part way through the loop.
            newEvalObj.set("id", Long.parseLong(outDataRow.get("id")));
            // Pre-increment, so with 5 rows the first new outer row gets seq 6.
            seqInit += 1;
            newEvalObj.set("seq", seqInit);
        }
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().getParentView().updateView("objinfopersubentry");
        this.getView().updateView();
    }

    /**
     * Returns the outer ids from the page cache, or an empty list when nothing was stored or the
     * text is blank.
     */
    private List<String> getOuterExistList() {
        String outerStr = getView().getPageCache().get("existOuter");
        if (StringUtils.isNotBlank(outerStr)) {
            return (List) SerializationUtils.fromJsonString(outerStr, List.class);
        }
        return Collections.emptyList();
    }

    /**
     * Handles the org F7: loads the selected organisations and their parents, revives rows already
     * present, and appends the others to the org sub-entry.
     */
    @SuppressWarnings("unchecked")
    private void orgSetMode(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        //被选择的行政组织id的集合
        List<Long> selAdminOrgIdList = (List<Long>) returnData.stream()
                .map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        // The result is keyed by the organisation id as a String; the appending loop below parses
        // it back into a long.
        Map<String, Map<String, Object>> adminOrgMap = adminQueryService.adminOrgInfoQuery(selAdminOrgIdList);
        DynamicObject evalContentObj = getEvalContentByView();
        Map<String, Map<String, Object>> parentAdminOrgInfo = adminQueryService.adminOrgParentInfoQuery(adminOrgMap);
        // Parent names are keyed by parent id so every new row can read its parent's name.
        Map<Long, Object> parentAdminOrgNameMap = getParentAdminOrgNameMap(parentAdminOrgInfo);
        DynamicObjectCollection evalObjPerDyObjColl = evalContentObj.getDynamicObjectCollection("objinfoorgsubentry");

        List<Long> removeFromCacheEvalObjIdList = Lists.newArrayList();
        List<Long> noRepeatAddEvalObjId = Lists.newArrayList();
        // An existing row matches when its admorg_id is among the selected organisation ids.
        for (DynamicObject evalObjContent : evalObjPerDyObjColl) {
            long adminOrgId = evalObjContent.getLong("admorg_id");
            long evalObjId = evalObjContent.getLong("id");
            // Matched orgs are skipped later, so selecting an org that is already a row only
            // revives it and never adds a second row.
            if (selAdminOrgIdList.contains(adminOrgId)) {
                // 如果包含
                removeFromCacheEvalObjIdList.add(evalObjId);
                noRepeatAddEvalObjId.add(adminOrgId);
            }
        }
        String evalContentIdStr = (String) getView().getFormShowParameter().getCustomParam("evalContentId");
        getCacheHelper().removeDeleteEvalObjIdIfExist(removeFromCacheEvalObjIdList, Long.parseLong(evalContentIdStr));
        // Revived rows are moved to the end and the collection is renumbered from 1 before new
        // rows are appended.
        refreshSeq(removeFromCacheEvalObjIdList);
        int seqInit = evalObjPerDyObjColl.size();
        // New rows follow the iteration order of adminOrgMap, which decides their relative seq.
        for (Map.Entry<String, Map<String, Object>> adminOrgEntry : adminOrgMap.entrySet()) {
            long adminOrgId = Long.parseLong(adminOrgEntry.getKey());
            if (noRepeatAddEvalObjId.contains(adminOrgId)) {
                // 被测对象去重
                continue;
            }
            Map<String, Object> adminOrgInfo = adminOrgEntry.getValue();
            // 新增数据
            DynamicObject newEvalObj = evalObjPerDyObjColl.addNew();
            newEvalObj.set("orgnumber", adminOrgInfo.get("number"));
            newEvalObj.set("orgname", adminOrgInfo.get("name"));
            newEvalObj.set("institutionaltype", adminOrgInfo.get("adminorgtypename"));
            // A parent id missing from the name map leaves the parent field null; a parent found
            // with no name shows as an empty string.
            newEvalObj.set("parmanageorg", parentAdminOrgNameMap.get((Long) adminOrgInfo.get("parentorg")));
            newEvalObj.set("registerdate", adminOrgInfo.get("establishmentdate"));
            newEvalObj.set("subcompany", adminOrgInfo.get("companyname"));
            // The organisation is set as a reference object that holds only the id, built by
            // getDObyTypeAndId.
            newEvalObj.set("admorg", getDObyTypeAndId("haos_adminorghr", (Long) adminOrgInfo.get("id")));
            newEvalObj.set("admorgfid", adminOrgInfo.get("vid"));
            newEvalObj.set("id", ID.genLongId());
            // Pre-increment here, so with 5 rows the first new org gets seq 6.
            newEvalObj.set("seq", ++seqInit);
        }
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().getParentView().updateView("objinfoorgsubentry");
        this.getView().updateView();
    }

    /**
     * Copies an outer person's fields from a map with fixed keys into a content row; entries
     * missing from the map leave the matching fields null.
     */
    private void setOuterRowVal(DynamicObject newEvalObj, Map<String, String> outDataRow) {
        newEvalObj.set("pername", outDataRow.get("name"));
        newEvalObj.set("telephone", outDataRow.get("telephone"));
        newEvalObj.set("email", outDataRow.get("email"));
        newEvalObj.set("percompany", outDataRow.get("company"));
        newEvalObj.set("peradminorg", outDataRow.get("adminorg"));
        newEvalObj.set("perposition", outDataRow.get("position"));
        newEvalObj.set("perstdpos", outDataRow.get("stdposition"));
        newEvalObj.set("perjob", outDataRow.get("job"));
        // 来源:外部
        newEvalObj.set("perdatasource", "2");
    }

    /**
     * Opens a multi-select tenure list with callback id "addinnerperson"; filters exclude tenures
     * already listed and apply the adminorg data rule, active status and, for some scene
     * categories, the appoint/remove relation.
     */
    private void showDepempF7() {
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrpi_depempf7querylist", true);
        showListForm.setFormId("hrpi_depemptreelistf7");
        showListForm.setShowApproved(false);
        showListForm.setCustomParam("showeffect", "0");
        showListForm.setShowUsed(true);
        showListForm.setCustomParam("nameKey", "person.name");
        showListForm.setCustomParam("numberKey", "person.number");
        showListForm.setCloseCallBack(new CloseCallBack(this, "addinnerperson"));
        // 过滤掉已选择的数据
        DynamicObjectCollection personEntryEntity = this.getModel().getEntryEntity("personentryentity");
        // The exclusion list is built only from rows whose datasources is "1", and the filter is
        // added only when that list is not empty.
        if (!personEntryEntity.isEmpty()) {
            List<DynamicObject> insiders = (List) personEntryEntity.stream()
                    .filter(dynamicObject -> dynamicObject.get("datasources").equals("1"))//找到从内部添加的人员列表
                    .collect(Collectors.toList());
            //获取这部分人员的任职id列表
            List<Long> depempIds = new ArrayList<>(personEntryEntity.size());
            // Each collected id is read from the row by its tenure id field depempid.
            insiders.forEach(entity -> {
                depempIds.add(entity.getLong("depempid"));
            });
            log.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 depempIds:{}", depempIds);
            if (depempIds.size() != 0) {
                // Tenure ids already in the grid are left out of the list.
                QFilter existDepempId = new QFilter("id", "not in", depempIds);
                showListForm.getListFilterParameter().getQFilters().add(existDepempId);
            }
        }

        //按adminorg做数据规则过滤
        QFilter matchDataRule = EvalTaskSetObHelper.matchDataRule("adminorg");
        log.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 matchDataRule:{}", matchDataRule);
        // No data-rule filter is added when the helper returns null, so the list is then limited
        // only by the other filters.
        if (matchDataRule != null) {
            showListForm.getListFilterParameter().getQFilters().add(matchDataRule);
        }

        // 筛选“任职状态=有效”的岗位任职人员
        QFilter businessstatusFilter = new QFilter("businessstatus", "=", "1");
        // This filter object is also reused in the appoint/remove query below.
        showListForm.getListFilterParameter().getQFilters().add(businessstatusFilter);
        // 如果模板分类是“干部监督”或“干部考核”
        DynamicObject evalscen = (DynamicObject) this.getView().getParentView().getModel().getValue("evalscen");
        //取到模板分类
        String catName = evalscen.getString("evalscencat.name");
        log.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 catName:{}", catName);
        // The category name is compared with the localized texts, so the restriction applies only
        // when the scene's category name equals one of them in the current language; evalscen must
        // be set in the parent model or getString fails.
        if (HRStringUtils.isNotEmpty(catName) && (catName.equals(ResManager.loadKDString("干部监督", "EvalObjectSetPlugin_9", "sihc-soeem-formplugin")) || catName.equals(ResManager.loadKDString("干部考核", "EvalObjectSetPlugin_10", "sihc-soeem-formplugin")))) {
            //查询当前版本、有效的任免关系数据
            QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
            // Only relations that are the current version, have business status "1" and data
            // status "0" or "1" are taken into account.
            QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"0", "1"});
            QFilter[] filters = new QFilter[]{
                    currentFilter, businessstatusFilter, datastatusFilter
            };
            // Rows without an employee id are left out, and the remaining employee ids limit the
            // tenure list.
            DynamicObject[] people = APPOINTREMOVERL_HELPER.query("person.id,employee.id", filters);
            List<Long> personList = new ArrayList<>(people.length);
            for (DynamicObject personDot : people) {
                if (!HRObjectUtils.isEmpty(personDot.get("employee.id"))) {
                    personList.add(personDot.getLong("employee.id"));
                }
            }
            //只显示有任免关系的人员
            QFilter appoinPersonFilter = new QFilter("employee", "in", personList);
            log.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 appoinPersonFilter:{}", appoinPersonFilter);
            // With no matching relation the employee list is empty, and the filter is still added.
            showListForm.getListFilterParameter().getQFilters().add(appoinPersonFilter);
        }

        // The tenure filters are complete here; closedCallBack receives the selection under
        // "addinnerperson".
        this.getView().showForm(showListForm);
    }

    /**
     * Opens a modal multi-select organisation list with callback id "orgentryentity", limited to
     * status "C" organisations not yet in the grid and to the id data rule.
     */
    private void showOrgGroupF7() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("haos_adminorghr", true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "orgentryentity"));
        listShowParameter.setShowUsed(true);
        // 筛选“行政组织状态”=已启用的行政组织
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "C"));
        // 过滤已选择的行政组织
        DynamicObjectCollection admorgEntity = this.getModel().getEntryEntity("orgentryentity");
        // Existing grid rows are read through their admorg field as long ids.
        List<Long> excludeParam = new ArrayList<>(admorgEntity.size());
        admorgEntity.forEach(entity -> {
            excludeParam.add(entity.getLong("admorg"));
        });
        log.info("EvalTrackObjectSetPlugin.afterDoOperation.showOrgGroupF7 excludeParam:{}", excludeParam);
        // Unlike the tenure list, this filter is added even when no organisations are listed yet.
        QFilter qFilter = new QFilter("id", "not in", excludeParam);
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        //数据规则
        QFilter matchDataRule = EvalTaskSetObHelper.matchDataRule("id");
        log.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 matchDataRule:{}", matchDataRule);
        // As in showDepempF7, a null data rule adds no filter.
        if (matchDataRule != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(matchDataRule);
        }

        this.getView().showForm(listShowParameter);
    }

    /**
     * Moves the given rows to the end: they get seqs past the collection size, then the
     * whole collection is renumbered 1 to n in seq order. An empty match list returns without
     * touching any seq.
     */
    private void refreshSeq(List<Long> removeFromCacheEvalObjIdList) {
        DynamicObject evalContentByView = getEvalContentByView();
        DynamicObjectCollection evalObjOrgColl = evalContentByView.getDynamicObjectCollection(getEvalObjTypeKey());
        // Rows are found by content row id in the sub-entry chosen by getEvalObjTypeKey.
        List<DynamicObject> reAddEvalObjList = evalObjOrgColl.stream().filter(obj -> removeFromCacheEvalObjIdList.contains(obj.getLong("id"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reAddEvalObjList)) {
            return;
        }

        // 重新调整新增数据的顺序
        int initSeq = evalObjOrgColl.size() + 1;
        // Only the listed rows get new seqs here; the others keep theirs until the renumbering
        // below.
        for (DynamicObject reAddEvalObj : reAddEvalObjList) {
            reAddEvalObj.set("seq", initSeq++);
        }

        // Sorting by the new seqs puts the revived rows after the rest before renumbering.
        List<DynamicObject> reSortEvalObjList = evalObjOrgColl.stream().sorted(Comparator.comparing(obj -> obj.getInt("seq")))
                .collect(Collectors.toList());

        // The renumbering starts at 1, while the other refreshSeq starts at 0.
        for (int newSeq = 0; newSeq < reSortEvalObjList.size(); newSeq++) {
            reSortEvalObjList.get(newSeq).set("seq", newSeq + 1);
        }
    }

    /**
     * Maps each parent organisation id to its name, with a null name turned into an empty string;
     * for a duplicate id the first entry wins.
     */
    private static Map<Long, Object> getParentAdminOrgNameMap(Map<String, Map<String, Object>> parentAdminOrgInfo) {
        return parentAdminOrgInfo.values().stream().collect(Collectors.toMap(adminOrgInfo -> (Long) adminOrgInfo.get("id"), adminOrgInfo -> {
                    Object name = adminOrgInfo.get("name");
                    if (name == null) {
                        name = "";
                    }
                    return name;
                }
                , (k1, k2) -> k1));
    }

    /**
     * 根据入参type构建指定类型的dynamic
     *
     * @param type 业务类型
     * @param id   目标id
     * @return 构建出来的dynamic
     */
    private static DynamicObject getDObyTypeAndId(String type, Long id) {
        // Creates an empty object of the given entity type and sets only its id, so it can be
        // assigned to a reference field such as admorg without loading the record.
        DynamicObject typeDO = HRBaseServiceHelper.create(type).generateEmptyDynamicObject();
        typeDO.set("id", id);

        return typeDO;
    }

}
