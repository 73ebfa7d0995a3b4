/*
 * Drives the PC online evaluation page. Before opening, it checks that an imitation (模拟体验) request
 * may see the task, and it retitles forms opened from the message center. When new data is
 * created, it validates the login, loads the task and its valid evaluation contents, fills the
 * content combo, and caches per-content status, evaluated objects and result maps in the page
 * cache. It then lays out the list for the chosen content. Combo changes, row clicks, the
 * prev/next buttons, confirm callbacks and operations all read the page-cache keys written there,
 * such as "subentry", "contentIds", "oldContentId" and "oldcontent", so afterCreateNewData has to
 * run before the others can work.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.online;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidService;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginBizParamDomainService;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.EvalOnlineObjDTO;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.utils.BesSerializationUtils;
import kd.sihc.soeem.formplugin.web.common.OnlineEvalLinkAdaptHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 在线测评PC端测评视点
 */
public class EvalOnlineViewPlugin extends AbstractFormPlugin implements RowClickEventListener, EvalPreviewConstants {
    // 在线测评Service类
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();
    // 在线测评Service类
    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();
    // 在线测评缓存Service类
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();
    //在线测评 是否可以测评service类
    private static final EvalOnlineValidService EVAL_ONLINE_VALID_SERVICE = new EvalOnlineValidServiceImpl();
    // 在线测评按钮Service类
    private static final EvalOnlineButtonFormService EVAL_ONLINE_BUTTON_FORM_SERVICE = new EvalOnlineButtonFormService();
    // 评价任务仓库
    private static final HRBaseServiceHelper EVAL_TASK_REPOSITORY = new HRBaseServiceHelper("bes_evaltask");

    /**
     * Shared, static domain service that every handler here uses to load the task with all its
     * contents, find a content by id, list evaluated objects and read indicator groups, options
     * and descriptions.
     */
    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();


    /**
     * 在打开插件前进行操作
     *
     * @param e 事件对象
     */
    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        // The permission check runs first and may mark the open as cancelled through the event;
        // the message-center branch below still runs afterwards.
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();

        //校验权限
        checkPrem(e);

        // Only forms opened from the "wf_msg_center" parent get this treatment. They always get
        // "listView" set to "true", and their caption comes from the tracking record when one is
        // found.
        if (HRStringUtils.equals(formShowParameter.getParentFormId(), "wf_msg_center")) {
            Object bizCustomParamId = formShowParameter.getCustomParam("bizCustomParam");
            // The custom param "bizCustomParam" holds the id of a login business-parameter record;
            // its task, content and evaluator ids pick out the tracking record below.
            DynamicObject bizCustom = LoginBizParamDomainService.getInstance().queryOne(bizCustomParamId);
            HRBaseServiceHelper trackService = new HRBaseServiceHelper("soeem_trackevaluatorrea");
            // Loads only the "name" field of the one tracking record whose task, content id and
            // internal evaluator all equal the values from the business-parameter record.
            DynamicObject track = trackService.queryOne("name",
                    new QFilter[]{new QFilter("evaltask", "=", bizCustom.getLong("evaltaskid")),
                    new QFilter("taskcontentid", "=", bizCustom.getLong("evalcontentid")),
                    new QFilter("evalinternalper.id", "=", bizCustom.getLong("evaluatorid"))});
            formShowParameter.setCustomParam("listView", "true");
            // When no tracking record matches, the caption is left unchanged, but "listView" has
            // already been set.
            if(track != null){
                formShowParameter.setCaption(track.getString("name"));
            }
        }
    }

    /**
     * Restricts imitation access only: the check applies only when a "taskId" param exists and
     * "imitate" equals "1". All other opens pass through untouched.
     */
    private static void checkPrem(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String imitate = (String) formShowParameter.getCustomParam("imitate");
        Object taskIdParam = formShowParameter.getCustomParam("taskId");

        if (taskIdParam != null) {
            // The param goes through String.valueOf, so both numeric and text params parse; a
            // value that is not a number throws NumberFormatException.
            Long taskId = Long.parseLong(String.valueOf(taskIdParam));
            if("1".equals(imitate)){
                // A current user id of -1 cancels at once, before any permission query is made.
                if(RequestContext.get().getCurrUserId() == -1L){
                    cancel(e);
                    return;
                }

                // The data rule, the org filter and the id filter are combined. The task must
                // satisfy all three in "bes_evaltask", or the open is cancelled with the
                // imitation-denied message.
                QFilter dataRule = getDataRule("soeem_evaltask", "47150e89000000ac", null);
                // When the user holds permission on every org, this returns null and no org filter
                // is built.
                QFilter permOrg = getUserHasPermOrg("soeem_evaltask", "org", "soeem");
                QFilter pkFilter = new QFilter("id", "in", Lists.newArrayList(taskId));
                QFilter[] dataFilter = {dataRule, permOrg, pkFilter};
                boolean exists = HRBaseServiceHelper.create("bes_evaltask").isExists(dataFilter);
                if (!exists) {
                    cancel(e);
                }
            }
        }
    }

    /**
     * 权限过滤
     */
    public static QFilter getDataRule(final String entityNum, final String permKey, final Map<String, Object> customParam) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Arguments are passed positionally to the remote service: the current user, the app
        // number "soeem", the entity number, the permission key and the optional custom map.
        Object[] param = {currUserId, "soeem", entityNum, permKey, customParam};
        // The service is called by name through HRMServiceHelper, and its Object result is cast to
        // QFilter.
        QFilter dataRule = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", param);
        return dataRule;
    }

    public static QFilter getUserHasPermOrg(String formId, String propKey, String appIdNum) {
        // The app number is turned into the app id that the permission service expects.
        String appId = AppMetadataCache.getAppInfo(appIdNum).getId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(),
                "25",
                appId,
                formId,
                "47150e89000000ac");
        // Full org permission means no restriction, which is signalled by returning null rather
        // than an empty filter.
        if (result.hasAllOrgPerm()) {
            return null;
        }
        // Otherwise the given property must be one of the permitted org ids.
        return new QFilter(propKey, "in", result.getHasPermOrgs());
    }

    private static void cancel(PreOpenFormEventArgs e) {
        // Sets the cancel flag and a localized message, so the user sees why imitation was
        // refused.
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("抱歉，您没有权限进行“模拟体验”。",
                "EvalOnlineViewPlugin_2", "sihc-soeem-formplugin"));
    }

    /**
     * 注册监听并绑定其控件
     *
     * @param eventObject 事件对象
     */
    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        // Row clicks on the person, org and indicator grids all go to entryRowClick, which tells
        // them apart by the source control key.
        EntryGrid perEntryGrid = this.getView().getControl("perinfoentity");
        perEntryGrid.addRowClickListener(this);
        EntryGrid orgEntryGrid = this.getView().getControl("orginfoentity");
        orgEntryGrid.addRowClickListener(this);
        EntryGrid indEntryGrid = this.getView().getControl("indinfoentity");
        indEntryGrid.addRowClickListener(this);
        Button preStepButton = this.getView().getControl("prestep");
        // The "prestep" and "aftstep" buttons route to click(), which steps the content combo
        // backward or forward.
        preStepButton.addClickListener(this);
        Button aftStepButton = this.getView().getControl("aftstep");
        aftStepButton.addClickListener(this);
    }

    //判断是否需要转换为移动端链接
    private boolean isNeedDoLinkChange() {
        // Returns true only when none of the bypass params is set, a "taskId" exists, the task has
        // "realorcryptonym" other than "2" and the client is a mobile device; every other path
        // returns false.
        Object loginConfigNumber = this.getView().getFormShowParameter().getCustomParam("loginConfigNumber");
        if (Objects.nonNull(loginConfigNumber)) {
            return false;
        }
        //代理记录参数
        Object ispoxyrecord = this.getView().getFormShowParameter().getCustomParam("ispoxyrecord");
        // String.valueOf turns a missing param into "null", so an absent param never equals "1"
        // and does not bypass.
        if (HRStringUtils.equals(String.valueOf(ispoxyrecord), "1")) {
            return false;
        }
        //模拟体验参数
        Object imitate = this.getView().getFormShowParameter().getCustomParam("imitate");
        if (HRStringUtils.equals(String.valueOf(imitate), "1")) {
            return false;
        }
        //特殊处理模拟体验链接不变判断
        Object formevaltaskreal = this.getView().getFormShowParameter().getCustomParam("formevaltaskreal");
        if (HRStringUtils.equals(String.valueOf(formevaltaskreal), "true")) {
            return false;
        }
        Object taskIdObj = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (Objects.isNull(taskIdObj)) {
            return false;
        }
        // Reads only the "realorcryptonym" field of the task by id; a task that is not found means
        // no link change.
        DynamicObject evalTaskDO = EVAL_TASK_REPOSITORY.queryOriginalOne("realorcryptonym", Long.parseLong(String.valueOf(taskIdObj)));
        if (evalTaskDO != null  && !HRStringUtils.equals(evalTaskDO.getString("realorcryptonym"), "2")) {
            return OnlineEvalLinkAdaptHelper.isMobileDevice();
        }
        return false;
    }

    /**
     * 初始化数据时处理事件
     *
     * @param eventObject 事件对象
     */
    @Override
    public void afterCreateNewData(final EventObject eventObject) {
        //兼容代理记录和模拟体验，这些情况下不做链接的改变
        if (this.isNeedDoLinkChange()) {
            // On a mobile client the page is converted to the mobile link and nothing else is
            // loaded or cached.
            OnlineEvalLinkAdaptHelper.convertLinkPc2Mob(getView());
            return;
        }

        //兼容pc模拟体验
        Object imitate = this.getView().getFormShowParameter().getCustomParam("imitate");
        // Real (non-imitation) opens must pass task-status and evaluator validation. Imitation
        // skips validation and just hides the error area.
        if (!HRStringUtils.equals(String.valueOf(imitate), "1")) {
            //非模拟体验
            boolean result = this.verifyParameter();
            // On failure the content area is hidden, leaving the error page that verifyParameter's
            // callback placed in "errorflex" visible.
            if (!result) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"contentflex"});
                return;
            }else{
                this.getView().setVisible(Boolean.FALSE, new String[] {"errorflex"});
            }
        } else {
            // 模拟体验
            this.getView().setVisible(Boolean.FALSE, new String[] {"errorflex"});
        }
        // The login parameters supply the task id and the requested content id for everything
        // below.
        LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        // 获取评价任务dy(终方案)
        DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(evalTaskId);
        // 获取所有有效的评价内容dy(终方案)
        List<DynamicObject> contentByTask = EVAL_ONLINE_FORM_SERVICE.getEvalContentByTask(this.getView(), evalTask, loginParam);
        // 判断如果没有评价内容,直接返回
        DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getContentById(contentByTask, evalContentId);
        // If the requested content is not among the valid contents, the method stops with no
        // combo, layout or caches set.
        if (evalContent == null) {
            return;
        }
        // The id is taken again from the content actually found, so the combo and layout use the
        // id of the record that is shown.
        evalContentId = evalContent.getLong("id");
        // 设置评价内容下拉框
        EVAL_VIEW_FORM_SERVICE.setConCombo(this.getView(), contentByTask, evalContentId, true);
        setFormShowByEvalContent(loginParam, evalTaskId, evalContentId, evalTask, evalContent);
        // 缓存评价内容ID
        List<Long> contentIds = contentByTask.stream().map(content -> content.getLong("id")).collect(Collectors.toList());
        // Content ids are cached as JSON. setLastLabelButtonVisible reads them to decide whether
        // the next-content button may show, which needs more than one id.
        this.getView().getPageCache().put("contentIds", SerializationUtils.toJsonString(contentIds));
        // Maps content id to content name; if ids repeat, the merge function keeps the first name.
        Map<Long, String> contentInfo = contentByTask.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("contentname"), (key1, key2) -> key1));
        // 根据评价内容和评价信息设置评价状态
        Map<Long, String> allEvalStatusByContent = EVAL_ONLINE_FORM_SERVICE.getAllEvalStatusByContent(this.getView(), evalTaskId, contentIds, evalTask.getString("realorcryptonym"),loginParam);
        Map<Long, Pair<String, String>> evalStatus = new HashMap<>(allEvalStatusByContent.size());
        for (Long contentId : contentIds) {
            // Maps every status other than "B" or "C", including a missing one, to TOEVAL.
            // Example: {1:"B", 2:null} gives content 1 EVALED and content 2 TOEVAL.
            if (!HRStringUtils.equals(allEvalStatusByContent.get(contentId), "B") && !HRStringUtils.equals(allEvalStatusByContent.get(contentId), "C")) {
                evalStatus.put(contentId, Pair.of(contentInfo.get(contentId), EvalOnlineStatusEnum.TOEVAL.getCode()));
            } else {
                evalStatus.put(contentId, Pair.of(contentInfo.get(contentId), EvalOnlineStatusEnum.EVALED.getCode()));
            }
        }
        // 缓存key为评价内容，value：Pair（评价内容名称和评价内容状态）
        EVAL_VIEW_CACHE_SERVICE.updateCacheByEvalStatusMap(this.getView(), evalStatus);
        String responseMode = evalTask.getString("responsemode");
        // 子任务调用中间表填充
        Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> evalSubResultEntryByTask = EVAL_ONLINE_FORM_SERVICE.getLongResultObjectDTOMapBySubTask(this.getView(), evalTaskId, contentByTask, responseMode);
        //评价任务所包含的评价内容
        for (DynamicObject content : contentByTask) {
            Long contentId = content.getLong("id");
            // 评价对象类型
            String evalObjType = content.getString("evaledobjtype");
            // 评价对象评价状态（资源回填）
            Map<Long, String> evalSubStatusMap = EVAL_ONLINE_FORM_SERVICE.getEvalSubStatusMap(this.getView(), evalTaskId, contentId, evalObjType, loginParam);
            // The evaluator type is read from the page cache and decides whether objects are
            // filtered by their evaluation status.
            String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
            List<DynamicObject> evalObjList;
            // 评价人类型为1、7、8时，不按评价状态过滤被测评对象
            if ("1".equals(evaluateType) || "7".equals(evaluateType) || "8".equals(evaluateType)) {
                // For types "1", "7" and "8" the status map is not passed, so every object of the
                // content is listed.
                evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(content, null);
            } else {
                evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(content, evalSubStatusMap);
            }
            // The existing object-list cache is read before updateCacheByObjInfo, so the emptiness
            // check further down sees the cache as it was when this content was reached.
            List<EvalOnlineObjDTO> evalOnlineObjListDTOPageCache = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjListDTOPageCache(this.getView(), contentId);
            // An empty object list skips only this content, so contents after this one in the loop
            // still get their cache entries.
            if (evalObjList == null || evalObjList.size() <= 0) {
                continue;
            }

            // 缓存被评方个人信息
            EVAL_VIEW_CACHE_SERVICE.updateCacheByObjInfo(this.getView(), evalObjList, evalObjType, contentId, content.getString("contentname"));

            // 缓存key为评价内容
            // value：List<EvalOnlineObjDTO>（被测评对象的实体类，里面有SUBID，SUBNAME，评价状态，原始顺序编号等信息）
            if (evalOnlineObjListDTOPageCache == null || evalOnlineObjListDTOPageCache.size() == 0) {
                // The status-map cache for a content is built only when no object list is cached
                // for it yet, so entries already in the cache are kept.
                EVAL_VIEW_CACHE_SERVICE.updateCacheByEvalSubStatusMap(this.getView(), evalSubStatusMap, contentId, content.getString("contentname"));
            }
            // 评价指标分组、评价指标信息
            List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(content);
            // 分制
            int scoreAccuracy = content.getInt("scoreaccuracy");
            // 缓存结果，优先走子任务调用的缓存
            if (evalSubResultEntryByTask.get(contentId) != null && evalSubResultEntryByTask.get(contentId).size() > 0) {
                String contentCacheMapStr = BesSerializationUtils.serialize(evalSubResultEntryByTask.get(contentId));
                this.getView().getPageCache().put(String.valueOf(contentId), contentCacheMapStr);
            } else {
                Map<Long, Map<Long, ResultObjectDTO>> longResultObjectDTOMapByTask = EVAL_ONLINE_FORM_SERVICE.getLongResultObjectDTOMapByTask(scoreAccuracy, indList, evalObjList, responseMode);
                // A null computed map writes no key, so no result cache exists for that content.
                if (longResultObjectDTOMapByTask != null) {
                    String contentCacheMapStr = BesSerializationUtils.serialize(longResultObjectDTOMapByTask);
                    this.getView().getPageCache().put(String.valueOf(contentId), contentCacheMapStr);
                }
            }
        }
    }

    /**
     * 填充数据后事件
     *
     * @param eventObject 事件对象
     */
    @Override
    public void afterBindData(final EventObject eventObject) {
        // "subentry" holds the key of the card entry laid out for the current content; selecting
        // row 0 makes the first object or indicator current.
        if (this.getView().getPageCache().get("subentry") != null) {
            CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
            cardEntry.selectRows(0);
        }

    }

    /**
     * 确认回调
     *
     * @param messageBoxClosedEvent 确认事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the two confirms raised by checkSelectContent: a lapsed task rolls back through
        // the button service, and "nextcontent" moves the combo to another valid content.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        //评价任务已失效时回滚
        if (HRStringUtils.equals(EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), callBackId)) {
            EVAL_ONLINE_BUTTON_FORM_SERVICE.evaluatorDelRollBack(this.getView());
        } else if (HRStringUtils.equals("nextcontent", callBackId)) {
            LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
            Long evalTaskId = loginParam.getEvalTaskId();
            // 获取评价任务dy(终方案)
            DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(evalTaskId);
            // 获取所有有效的评价内容dy(终方案)
            List<DynamicObject> contentByTask = EVAL_ONLINE_FORM_SERVICE.getEvalContentByTask(this.getView(), evalTask, loginParam);
            // "oldContentId" is the content the user tried to leave, stored just before the
            // "nextcontent" confirm was shown.
            String oldContentId = this.getPageCache().get("oldContentId");
            if (!HRStringUtils.isEmpty(oldContentId)) {
                // Ids are taken as strings so they compare directly with the combo item values.
                List<String> contentIdList = contentByTask.stream().map(content -> content.getString("id")).collect(Collectors.toList());
                String conItems = this.getPageCache().get("conItems");
                List<ComboItem> personObject = JSON.parseArray(conItems, ComboItem.class);
                // Finds the old content in the cached combo items, searches forward for the first
                // later item that is still valid, then backward for the nearest earlier one.
                // Example: items [a,b,c,d], old b, valid {a,d}: c is skipped and d is chosen.
                for (int index = 0; index < personObject.size(); index++) {
                    if (personObject.get(index).getValue().equals(oldContentId)) {
                        if (index != personObject.size() - 1) {
                            int comNum = index + 1;
                            for (int num = comNum; num < personObject.size(); num++) {
                                String contentValue = personObject.get(num).getValue();
                                if (contentIdList.contains(contentValue)) {
                                    EVAL_VIEW_FORM_SERVICE.setConCombo(this.getView(), contentByTask, Long.parseLong(contentValue), false);
                                    return;
                                }
                            }
                        }

                        if (index != 0) {
                            int preNum = index - 1;
                            for (int num = preNum; num >= 0; num--) {
                                String contentValue = personObject.get(num).getValue();
                                if (contentIdList.contains(contentValue)) {
                                    EVAL_VIEW_FORM_SERVICE.setConCombo(this.getView(), contentByTask, Long.parseLong(contentValue), false);
                                    return;
                                }
                            }
                        }
                        // If the old content has no valid neighbour on either side, the loop ends
                        // and the code falls through to the first valid content.
                        break;
                    }
                }
            }
            // Fallback: the first valid content becomes current. Only this path also refreshes the
            // "contentIds" cache and the content cache; the early returns above only reset the
            // combo.
            Long evalContentId = contentByTask.get(0).getLong("id");
            // 设置评价内容下拉框
            EVAL_VIEW_FORM_SERVICE.setConCombo(this.getView(), contentByTask, evalContentId, false);
            // 缓存评价内容ID
            List<Long> contentIds = contentByTask.stream().map(content -> content.getLong("id")).collect(Collectors.toList());
            this.getView().getPageCache().put("contentIds", SerializationUtils.toJsonString(contentIds));
            //更新评价内容缓存
            EVAL_VIEW_CACHE_SERVICE.updateCacheByContentTask(this.getView(), contentByTask);
        }
    }


    /**
     * 值变化处理
     *
     * @param evt 变更事件对象
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String fieldName = evt.getProperty().getName();
        // Only changes to the content combo are handled; other fields only get the base behaviour.
        if ("concombo".equals(fieldName)) {
            LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
            Long evalTaskId = loginParam.getEvalTaskId();
            // 获取评价任务dy(终方案)
            DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(evalTaskId);
            //下拉框当前值
            String conCombo = this.getView().getModel().getDataEntity().getString("concombo");
            // 获取所有有效的评价内容dy(终方案)
            List<DynamicObject> contentByTask = EVAL_ONLINE_FORM_SERVICE.getEvalContentByTask(this.getView(), evalTask, loginParam);
            //在切换内容时，校验所选内容是否仍有效
            if (this.checkSelectContent(evt, loginParam, evalTaskId, evalTask)) {
                return;
            }
            //切换内容，并判断该状态
            DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getContentById(contentByTask, Long.parseLong(conCombo));
            if (evalContent == null) {
                return;
            }
            Long evalContentId = evalContent.getLong("id");
            //判断上一套和下一套按钮显示
            String conItems = this.getView().getPageCache().get("conItems");
            List<ComboItem> comboItemList = JSON.parseArray(conItems, ComboItem.class);
            // Enables or disables the previous and next buttons from the position of the content
            // in the cached combo items.
            EVAL_VIEW_FORM_SERVICE.setComboPreAftButton(this.getView(), comboItemList, evalContentId);
            if (this.getView().getPageCache().get("subentry") != null) {
                //先删除原列表的数据
                this.getModel().deleteEntryData(this.getView().getPageCache().get("subentry"));
            }
            if (this.getView().getPageCache().get("subpagesindex") != null) {
                // "subpagesindex" counts the dynamic child panels; for a count of 3, "child0" to
                // "child2" are removed from "groupflex".
                int subIndex = Integer.parseInt(this.getView().getPageCache().get("subpagesindex"));
                Container parentFlexNode = this.getView().getControl("groupflex");
                for (int index = 0; index < subIndex; index++) {
                    parentFlexNode.deleteControls("child" + index);
                }
            }

            // 根据评价内容和评价信息设置表单
            setFormShowByEvalContent(loginParam, evalTaskId, evalContentId, evalTask, evalContent);

            // 设置状态列表或指标默认选择第一条
            if (this.getView().getPageCache().get("subentry") != null) {
                CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
                // Marks that a content switch just happened. entryRowClick sees "oldcontent" and
                // skips saving subpage data once, then clears the mark.
                this.getView().getPageCache().put("oldcontent", evt.getChangeSet()[0].getOldValue().toString());
                cardEntry.selectRows(0);
            }
            //控制一键提交按钮显示
            if (EVAL_VIEW_CACHE_SERVICE.funcJudgeSubmitAll(this.getView(), evalContentId)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"suballbutton"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"nextconbutton"});
            }

        }
    }

    /**
     * Fills the header from the task, then picks the list layout from the object type and response
     * mode: "10" with mode "1" uses perinfoentity ("A"), "10" otherwise uses indinfoentity ("B"),
     * "20" with "1" uses orginfoentity ("C"), and "20" otherwise uses indinfoentity ("D"). It also
     * records the chosen entry key in "subentry".
     */
    private void setFormShowByEvalContent(LoginParamDTO loginParam, Long evalTaskId, Long evalContentId, DynamicObject evalTask, DynamicObject evalContent) {
        //兼容pc模拟体验
        Object imitate = this.getView().getFormShowParameter().getCustomParam("imitate");
        // 设置评价任务名称
        String evalTaskName = evalTask.getString("name");
        this.getModel().setValue("content", evalTaskName);
        // 设置评价任务信息
        EVAL_VIEW_FORM_SERVICE.setEvalTaskInfo(this.getView(), evalTask);
        // 设置评价对象信息
        String evalObjType = evalContent.getString("evaledobjtype");
        // The object type of the current content is cached under "cache_evaledobjtype" for later
        // handlers.
        this.getView().getPageCache().put("cache_evaledobjtype", evalObjType);
        // 设置评价内容状态列表
        Map<Long, String> evalSubStatusMap = EVAL_ONLINE_FORM_SERVICE.getEvalSubStatusMap(this.getView(), evalTaskId, evalContentId, evalObjType, loginParam);
        // 设置评估缓存信息（SUBID，SUBNAME，评价状态，原始顺序编号）
        List<EvalOnlineObjDTO> evalOnlineObjListDTOPageCache = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjListDTOPageCache(this.getView(), evalContentId);
        String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
        List<DynamicObject> evalObjList;
        //评价人类型为1、7、8时，不按评价状态过滤被测评对象
        if ("1".equals(evaluateType) || "7".equals(evaluateType) || "8".equals(evaluateType)) {
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, null);
        } else {
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, evalSubStatusMap);
        }
        // With no evaluated objects, the header is already set but no list layout or "subentry"
        // change is made.
        if (evalObjList == null || evalObjList.size() <= 0) {
            return;
        }

        // 缓存被评方个人信息
        EVAL_VIEW_CACHE_SERVICE.updateCacheByObjInfo(this.getView(), evalObjList, evalObjType, evalContentId,
                evalContent.getString("contentname"));

        //缓存key为评价内容，value：List<EvalOnlineObjDTO>（被测评对象的实体类，里面有SUBID，SUBNAME，评价状态，原始顺序编号等信息）
        if (evalOnlineObjListDTOPageCache == null || evalOnlineObjListDTOPageCache.size() == 0) {
            EVAL_VIEW_CACHE_SERVICE.updateCacheByEvalSubStatusMap(this.getView(), evalSubStatusMap, evalContentId,
                    evalContent.getString("contentname"));
        }

        // 设置评价指标分组/指标和评价描述
        List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(evalContent);
        Map<Boolean, List<String>> discMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalDiscByContent(evalContent);

        //指标评价方式：个人AB表，机构CD表
        String responseMode = evalTask.getString("responsemode");
        // The indicator status panel is always hidden here before the layout for the content is
        // chosen.
        this.getView().setVisible(false, new String[] {"indstatusflex"});
        //分制
        int scoreAccuracy = evalContent.getInt("scoreaccuracy");
        // Any object type other than "10" or "20" falls to default, which lays out no list.
        switch (evalObjType) {
            case "10": {
                if (HRStringUtils.equals(responseMode, "1")) {
                    // 人人
                    // 设置被测评人员列表
                    this.getView().getPageCache().put("subentry", "perinfoentity");
                    // 设置被测评人员列表总分列是否显示
                    boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode, evalContent.getString("indicatorevaltype"));
                    // The row count passed to the shared setup is the number of evaluated persons.
                    EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(), "A", evalObjList.size());
                    EVAL_VIEW_FORM_SERVICE.setPerInfoEntity(this.getView(), "perinfoentity", evalObjList, discMap, evalSubStatusMap, isTotalShow);
                    if (isTotalShow) {
                        // 设置被测评人员列表总分默认数据,根据分值
                        EVAL_VIEW_FORM_SERVICE.setDefaultTotalByScoreAccuracy(this.getView(), "perinfoentity", scoreAccuracy);
                        // 设置被测评人员列表总分
                        if (imitate == null) {
                            Map<Long, String> perTotal = EVAL_VIEW_FORM_SERVICE.getPerTotal(this.getView(), evalTaskId, evalContentId, evalObjType, scoreAccuracy);
                            EVAL_VIEW_FORM_SERVICE.setAllPerTotal(this.getView(), "perinfoentity", perTotal);
                        }
                    }
                    break;
                }
                // 人指
                // 设置指标信息列表
                this.getView().getPageCache().put("subentry", "indinfoentity");
                // setIndInfoEntity returns the indicator row count, which the common setup uses in
                // place of an object count.
                int IndEntityIndex = EVAL_VIEW_FORM_SERVICE.setIndInfoEntity(this.getView(), indList);
                EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(), "B", IndEntityIndex);
                // 设置评价按钮
                if (evalSubStatusMap != null && evalSubStatusMap.size() > 0) {
                    EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "con", EVAL_VIEW_FORM_SERVICE.getMulStatus(evalSubStatusMap));
                } else {
                    EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "con", "");
                }
                break;
            }
            case "20": {
                if (HRStringUtils.equals(responseMode, "1")) {
                    // 机构人
                    // 设置被测评机构人员列表
                    this.getView().getPageCache().put("subentry", "orginfoentity");
                    EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(), "C", evalObjList.size());
                    // 设置被测评机构人员总分列是否显示
                    boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode, evalContent.getString("indicatorevaltype"));
                    EVAL_VIEW_FORM_SERVICE.setOrgInfoEntity(this.getView(), "orginfoentity", evalObjList, discMap, evalSubStatusMap, isTotalShow);
                    if (isTotalShow) {
                        // 设置被测评机构人员列表总分默认数据,根据分值
                        EVAL_VIEW_FORM_SERVICE.setDefaultTotalByScoreAccuracy(this.getView(), "orginfoentity", scoreAccuracy);
                        // 设置被测评人员列表总分
                        if (imitate == null) {
                            // Saved org totals are loaded only outside imitation, exactly as for
                            // persons.
                            Map<Long, String> perTotal = EVAL_VIEW_FORM_SERVICE.getPerTotal(this.getView(), evalTaskId, evalContentId, evalObjType, scoreAccuracy);
                            EVAL_VIEW_FORM_SERVICE.setAllPerTotal(this.getView(), "orginfoentity", perTotal);
                        }
                    }
                    break;
                }
                // 机构指
                // 设置指标信息列表
                this.getView().getPageCache().put("subentry", "indinfoentity");
                // Indicator layout for org objects, set up with mode "D".
                int IndEntityIndex = EVAL_VIEW_FORM_SERVICE.setIndInfoEntity(this.getView(), indList);
                EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(), "D", IndEntityIndex);
                // 设置评价按钮
                if (evalSubStatusMap != null && evalSubStatusMap.size() > 0) {
                    EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "con", EVAL_VIEW_FORM_SERVICE.getMulStatus(evalSubStatusMap));
                } else {
                    EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "con", "");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 是否可以选择本评价内容
     *
     * @return false 可以,继续执行其他逻辑；true 不可以，调用方直接return
     */
    private boolean checkSelectContent(PropertyChangedArgs evt, LoginParamDTO loginParam, Long evalTaskId, DynamicObject evalTask) {
        // 模拟体验
        Object imitate = this.getView().getFormShowParameter().getCustomParam("imitate");
        // Imitation never checks validity, so any combo choice goes ahead.
        if (imitate != null) {
            return false;
        }
        // Only the first change in the change set is used; its new value is the content id being
        // chosen.
        ChangeData changeSet = evt.getChangeSet()[0];
        String newValue = (String) changeSet.getNewValue();
        // A non-empty message from the validation service means the evaluator may no longer
        // evaluate the chosen content.
        String message = EVAL_ONLINE_VALID_SERVICE.validEvaluatorDel(evalTaskId, Long.parseLong(newValue), loginParam, evalTask, this.getView().getPageCache().get("cache_evaluatorenum"));
        if (!HRStringUtils.isEmpty(message)) {
            String oldValue = (String) changeSet.getOldValue();
            // 获取所有有效的评价内容dy(终方案)
            List<DynamicObject> contentByTask = EVAL_ONLINE_FORM_SERVICE.checkEvalContentByTask(this.getView(), evalTask, loginParam);
            // No valid content left: the lapsed-task confirm is shown with the EVALUATOR_DEL
            // callback id, which confirmCallBack answers with a rollback.
            if (contentByTask == null || contentByTask.size() == 0) {
                //没有有效的评价内容
                this.getView().showConfirm(ResManager.loadKDString("抱歉，您的评价任务已失效。",
                        "EvalOnlineViewPlugin_0", "sihc-soeem-formplugin"), MessageBoxOptions.OK,
                        new ConfirmCallBackListener(EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), this));

            } else {
                //要切换到下一套内容
                this.getPageCache().put("oldContentId", oldValue);
                this.getView().showConfirm(ResManager.loadKDString("抱歉，您当前的测评内容已失效，将进入下一套内容。",
                        "EvalOnlineViewPlugin_1", "sihc-soeem-formplugin"), MessageBoxOptions.OK,
                        new ConfirmCallBackListener("nextcontent", this));
            }

            // True tells propertyChanged to stop, because the confirm callback continues the flow.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 组件控件的行点击事件
     *
     * @param evt 行点击事件对象
     */
    @Override
    public void entryRowClick(final RowClickEvent evt) {
        // Resolves the clicked row to an indicator (indicator grid) or to a person or org (object
        // grids). It loads and caches result data and shows the detail sub-form in edit or view
        // state.
        int rowIndex = evt.getRow();
        Control source = (Control) evt.getSource();
        // "curnum" is 1-based: clicking row 0 sets it to 1. It is compared with "totalnum" to
        // detect the last row.
        this.getModel().setValue("curnum", rowIndex + 1);
        LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        // 获取评价任务dy(终方案)
        DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(evalTaskId);
        // 获取所有有效的评价内容dy(终方案)
        List<DynamicObject> contentByTask = EVAL_ONLINE_FORM_SERVICE.getEvalContentByTask(this.getView(), evalTask, loginParam);
        //获取下拉框，如果没有就是第一套
        if (contentByTask == null || contentByTask.size() == 0) {
            return;
        }
        if (this.getModel().getValue("concombo") == null) {
            this.getModel().setValue("concombo", contentByTask.get(0));
        }
        // The combo value is read back as a string and parsed, so it has to hold a numeric content
        // id.
        Long evalContentId = Long.valueOf(this.getModel().getValue("concombo").toString());
        //判断当前评价是否存在
        DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getContentById(contentByTask, evalContentId);
        if (evalContent == null) {
            return;
        }
        String evalObjType = evalContent.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        String allow = evalTask.getString("allow");
        // 设置按钮
        EVAL_VIEW_FORM_SERVICE.setInfoEntityButtonCommon(this.getView(), responseMode, this.getModel().getValue("curnum").toString(), this.getModel().getValue("totalnum").toString(), allow);
        //切换上下条的时候缓存数据
        String subPage = this.getView().getPageCache().get("subpages");
        // "subpages" is a JSON list of open sub-page ids. Their entered data is cached or saved
        // before another row is shown, except on the first click after a content switch.
        if (HRStringUtils.isNotEmpty(subPage)) {
            List<String> pageIdAll = (List<String>) SerializationUtils.fromJsonString(subPage, List.class);
            if (this.getView().getPageCache().get("oldcontent") == null) {
                EVAL_ONLINE_FORM_SERVICE.cacheDataOrSave(this.getView(), evalTask, evalContent, pageIdAll);
            } else {
                // Clears the switch mark so later row clicks save subpage data again.
                this.getView().getPageCache().put("oldcontent", null);
            }
        }
        //获取评价内容被评对象评价状态（资源填充）
        Map<Long, String> evalSubStatusMap = EVAL_ONLINE_FORM_SERVICE.getEvalSubStatusMap(this.getView(), evalTaskId, evalContentId, evalObjType, loginParam);

        //获取内容所有被评对象（资源填充）
        String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
        List<DynamicObject> evalObjList;
        //评价人类型为1、7、8时，不按评价状态过滤被测评对象
        if ("1".equals(evaluateType) || "7".equals(evaluateType) || "8".equals(evaluateType)) {
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, null);
        } else {
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, evalSubStatusMap);
        }
        // A content with no evaluated objects shows no detail.
        if (evalObjList == null || evalObjList.size() == 0) {
            return;
        }
        // 获得指标分组以及指标
        List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(evalContent);
        // 获得指标选项 key：指标ID，value：选项
        Map<Long, List<DynamicObject>> optionMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndOptionByContent(evalContent);
        // 获得深度评价描述的名称
        Map<Boolean, List<String>> discMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalDiscByContent(evalContent);
        //分制
        int scoreAccuracy = evalContent.getInt("scoreaccuracy");

        // The indicator grid is used in modes "B" and "D"; the object grids are used in modes "A"
        // and "C".
        if (HRStringUtils.equals(source.getKey(), "indinfoentity")) {
            // 人指或者机构指指标点击
            // 设置指标详情
            DynamicObject indEntity = (DynamicObject) this.getModel().getEntryEntity("indinfoentity").get(rowIndex);
            DynamicObject indicator = null;
            String groupName = "";
            // Searches every group for the indicator whose id matches the row's "indicatorid"; the
            // last match sets both the indicator and its group name.
            for (Pair<String, List<DynamicObject>> pairInd : indList) {
                for (DynamicObject pair : pairInd.getValue()) {
                    if (pair.getLong("id") == indEntity.getLong("indicatorid")) {
                        indicator = pair;
                        groupName = pairInd.getKey();
                    }
                }
            }
            // A row whose indicator is not in the current content shows nothing.
            if (indicator == null) {
                return;
            }
            String num = indEntity.getString("num");
            OperationStatus operationStatus = OperationStatus.EDIT;
            // 缓存数据：指标填值结果
            // 首先取得资源回填的数据
            String status = EVAL_VIEW_FORM_SERVICE.getMulStatus(evalSubStatusMap);
            Map<Long, ResultObjectDTO> evalSubResultEntry = EVAL_ONLINE_FORM_SERVICE.getResultObjectDTOMap(this.getView(), status, evalTaskId, evalContentId, evalObjType, responseMode, indicator);
            // 根据资源填的值，获取评价状态
            status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineDTOStatus(this.getView(), evalContentId);
            EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "con", status);
            // 点击最后一条时设置下一套和一键提交按钮
            setLastLabelButtonVisible(evalContent);
            // Status "C" or "D" opens the detail read-only and hides one-click submit.
            if (HRStringUtils.equals(status, "C") || HRStringUtils.equals(status, "D")) {
                operationStatus = OperationStatus.VIEW;
                //如果是提交状态需要隐藏一键提交
                this.getView().setVisible(false, new String[] {"suballbutton"});
            }
            //指标方式并且是纵向评价的时候需要缓存总分
            mulPerPutScoreCache(responseMode, rowIndex, evalContent);
            // 设置指标详情
            if (evalSubResultEntry != null && evalSubResultEntry.size() > 0) {
                // 有数据
                EVAL_VIEW_FORM_SERVICE.handleMulEntryRowClick(this.getView(), "soeem_evalonlinepc_mul", operationStatus, num, groupName,
                        evalObjList, evalObjType, indicator, optionMap.get(indicator.getLong("id")), discMap, scoreAccuracy,
                        evalSubResultEntry);
            } else {
                // 没数据
                EVAL_VIEW_FORM_SERVICE.handleMulEntryRowClick(this.getView(), "soeem_evalonlinepc_mul", operationStatus, num, groupName,
                        evalObjList, evalObjType, indicator, optionMap.get(indicator.getLong("id")), discMap, scoreAccuracy);
            }

        } else {
            // 人人或者机构人点击
            // 设置人人或者机构人详情
            String entityName = "perinfoentity";
            long objId;
            // Object type "10" reads the person id from the person grid; any other type reads the
            // org id from the org grid and switches the entity name used for status.
            if (HRStringUtils.equals(evalObjType, "10")) {
                // 人人
                DynamicObject objEntity = (DynamicObject) this.getModel().getEntryEntity("perinfoentity").get(rowIndex);
                objId = objEntity.getLong("perid");
            } else {
                // 机构人
                DynamicObject objEntity = (DynamicObject) this.getModel().getEntryEntity("orginfoentity").get(rowIndex);
                objId = objEntity.getLong("orgid");
                entityName = "orginfoentity";
            }
            DynamicObject objectDyn = null;
            // Finds the evaluated object whose id equals the row's person or org id; the last
            // match wins.
            for (DynamicObject evaObj : evalObjList) {
                if (evaObj.getLong("id") == objId) {
                    objectDyn = evaObj;
                }
            }
            if (objectDyn == null) {
                return;
            }
            OperationStatus operationStatus = OperationStatus.EDIT;
            // 缓存数据：机构或者人填值结果
            // 首先取得资源回填的数据
            String status = evalSubStatusMap.get(objId);
            Map<Long, ResultObjectDTO> evalSubResultEntry = EVAL_ONLINE_FORM_SERVICE.getResultObjectDTOMap(this.getView(), status, evalTaskId, evalContentId, evalObjType, responseMode, objectDyn);
            // 直接算总分
            List<ResultObjectDTO> indicatorResultObjectDTOList = new ArrayList<>(evalSubResultEntry.values());
            // Wraps this object's indicator results in a one-entry map so the total can be
            // computed for it alone.
            Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(1);
            resultMap.put(objId, indicatorResultObjectDTOList);
            //算总分
            Map<Long, ResultObjectDTO> resultObjectDTOMap = new EvalOnlineButtonFormService().calCulTotalScore(evalContent, resultMap, objId);

            // The computed total is stored in the result map under its own indicator id, replacing
            // any entry with the same key.
            if (Objects.nonNull(resultObjectDTOMap)) {
                ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                evalSubResultEntry.put(resultObjectDTO.getIndicatorId(), resultObjectDTO);
            }

            // 根据资源填的值，获取评价状态
            String cordScoreString = evalContent.getString("indicatorevaltype");
            // An "indicatorevaltype" of "10" turns off the cross-score (纵向评价) handling below; any
            // other value turns it on.
            boolean isCordScore = !HRStringUtils.equals("10", cordScoreString);
            status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), evalContentId, objectDyn.getLong("id"));

            //纵向评价
            if (isCordScore) {
                // In status "D" every result loses its numerical value, so no score is shown.
                if (HRStringUtils.equals(status, "D")) {
                    //总分设置为空
                    for (Map.Entry<Long, ResultObjectDTO> resultObjectDTOEntry : evalSubResultEntry.entrySet()) {
                        Long indicatorId = resultObjectDTOEntry.getKey();
                        ResultObjectDTO resultObjectDTO = resultObjectDTOEntry.getValue();
                        resultObjectDTO.setNumerical(null);
                        evalSubResultEntry.put(indicatorId, resultObjectDTO);
                    }
                } else {
                    //更新人人或机构人上的总分
                    CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
                    // Otherwise the row's score cell is made visible and refreshed: "perscore" for
                    // persons and "orgscore" for orgs.
                    if (HRStringUtils.equals("10", evalObjType)) {
                        if (!HRStringUtils.equals(status, "D")) {
                            cardEntry.setChildVisible(true, rowIndex, "perscore");
                        }
                        this.getView().updateView("perscore", rowIndex);
                    } else if (HRStringUtils.equals(evalObjType, "20")) {
                        cardEntry.setChildVisible(true, rowIndex, "orgscore");
                        this.getView().updateView("orgscore", rowIndex);
                    }
                }

            }

            // Writes this object's status onto its own row of the current list.
            EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), entityName, status, rowIndex);

            // Status "C" or "D" opens the detail read-only. Evaluator types in GNETASKANONTYPE
            // hide the abstain button and, unless one-click submit applies, the submit-all button;
            // other types hide "sinflex".
            if (HRStringUtils.equals(status, "C") || HRStringUtils.equals(status, "D")) {
                operationStatus = OperationStatus.VIEW;
                if (GNETASKANONTYPE.contains(evaluateType)) {
                    this.getView().setVisible(false, new String[] {"annoabsbutton"});
                    //已提交（或未参与）状态，如果不满足一键提交条件，则隐藏一键提交按钮
                    if (!EVAL_VIEW_CACHE_SERVICE.funcJudgeSubmitAll(this.getView(), evalContentId)) {
                        this.getView().setVisible(false, new String[] {"suballbutton"});
                    }
                } else {

                    this.getView().setVisible(false, new String[] {"sinflex"});
                }
            }
            //下一套按钮判断
            setLastLabelButtonVisible(evalContent);

            // 设置人人或者机构人总分列是否显示
            boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode, evalContent.getString("indicatorevaltype"));
            Object imitate = this.getView().getFormShowParameter().getCustomParam("imitate");
            // Row totals are written only when the total column shows and the page is not in
            // imitation.
            if (isTotalShow && imitate == null) {
                // 设置人人或者机构人列表总分
                Map<Long, String> perTotal = EVAL_VIEW_FORM_SERVICE.getPerTotal(this.getView(), evalTaskId, evalContentId, evalObjType, scoreAccuracy);
                if (perTotal != null && perTotal.size() > 0) {
                    // Only objects with a saved total get their cell written; the text is the
                    // number followed by the localized unit, e.g. 85 becomes "85分".
                    String total = perTotal.get(objId);
                    if (total != null) {
                        String totalStr = ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin");
                        //优先取上面算好的总分
                        if (Objects.nonNull(resultObjectDTOMap)) {
                            ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                            if (HRStringUtils.equals(evalObjType, "10")) {
                                this.getView().getModel().setValue("perscore", resultObjectDTO.getNumerical() + totalStr, rowIndex);
                            } else {
                                this.getView().getModel().setValue("orgscore", resultObjectDTO.getNumerical() + totalStr, rowIndex);
                            }
                        } else if (HRStringUtils.equals(evalObjType, "10")) {
                            this.getView().getModel().setValue("perscore", total + totalStr, rowIndex);
                        } else {
                            this.getView().getModel().setValue("orgscore", total + totalStr, rowIndex);
                        }
                    }
                }
            }

            //获取深度评价使用还是指标使用
            Map<String, String> evalIndGroupDisc = EVAL_VIEW_FORM_SERVICE.getEvalIndGroupDisc(evalContent);
            // 设置指标详情
            if (evalSubResultEntry.size() > 0) {
                // 有数据
                EVAL_VIEW_FORM_SERVICE.handleSinEntryRowClick(this.getView(), "soeem_evalonlinepc_group", operationStatus, indList, optionMap,
                        evalIndGroupDisc, objectDyn.getLong("id"), scoreAccuracy, evalSubResultEntry);
            } else {
                // 没数据
                EVAL_VIEW_FORM_SERVICE.handleSinEntryRowClick(this.getView(), "soeem_evalonlinepc_group", operationStatus, indList, optionMap,
                        evalIndGroupDisc, objectDyn.getLong("id"), scoreAccuracy);
            }

        }
    }

    /**
     * 点击处理
     *
     * @param evt 事件对象
     */
    @Override
    public void click(final EventObject evt) {
        // Steps the content combo one item back or forward in the cached "conItems". Setting the
        // combo then triggers propertyChanged, which lays out the new content.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("prestep".equals(key)) {
            // 上一套按钮
            this.getView().setEnable(Boolean.TRUE, new String[] {"aftstep"});
            String conCombo = this.getView().getModel().getDataEntity().getString("concombo");
            String conItems = this.getView().getPageCache().get("conItems");
            List<ComboItem> personObject = JSON.parseArray(conItems, ComboItem.class);
            int comNum = 0;
            // Example for items [a,b,c] with current b: comNum becomes 0, so "prestep" is disabled
            // and a is chosen. If the current value is not found, comNum stays 0 and the first
            // item is chosen.
            for (int num = 0; num < personObject.size(); num++) {
                if (personObject.get(num).getValue().equals(conCombo) && num != 0) {
                    comNum = num - 1;
                }
            }
            if (comNum == 0) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"prestep"});
            }
            this.getView().getModel().setValue("concombo", personObject.get(comNum).getValue());

        } else if ("aftstep".equals(key)) {
            // 下一套按钮
            this.getView().setEnable(Boolean.TRUE, new String[] {"prestep"});
            String conCombo = this.getView().getModel().getDataEntity().getString("concombo");
            String conItems = this.getView().getPageCache().get("conItems");
            List<ComboItem> personObject = JSON.parseArray(conItems, ComboItem.class);
            int comNum = 0;
            // Example for items [a,b,c] with current b: comNum becomes 2, which is the last index,
            // so "aftstep" is disabled and c is chosen.
            for (int num = 0; num < personObject.size(); num++) {
                if (personObject.get(num).getValue().equals(conCombo) && num != personObject.size() - 1) {
                    comNum = num + 1;
                }
            }
            if (comNum == personObject.size() - 1) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"aftstep"});
            }
            this.getView().getModel().setValue("concombo", personObject.get(comNum).getValue());
        }
    }

    /**
     * 操作处理完成后处理
     *
     * @param afterDoOperationEventArgs 事件对象
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Reacts only to successful operations: "dosave" caches or saves subpage data, and
        // "doprevious" or "donext" move the card selection by one row.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("dosave".equals(operateKey) && operationResult.isSuccess()) {
            // 暂存按钮
            LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
            Long evalTaskId = loginParam.getEvalTaskId();
            Long evalContentId = Long.valueOf(this.getModel().getValue("concombo").toString());
            // 获取评价任务DY
            DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskById(evalTaskId, evalContentId);
            if (evalTask == null) {
                return;
            }
            // 获取评价内容DY
            DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
            if (evalContent == null) {
                return;
            }
            //暂存的时候缓存数据
            String subPage = this.getView().getPageCache().get("subpages");
            if (HRStringUtils.isNotEmpty(subPage)) {
                // Subpage ids are cached as JSON; without them there is nothing to save.
                List<String> pageIdAll = (List<String>) SerializationUtils.fromJsonString(subPage, List.class);
                EVAL_ONLINE_FORM_SERVICE.cacheDataOrSave(this.getView(), evalTask, evalContent, pageIdAll);
            }

        } else if ("doprevious".equals(operateKey) && operationResult.isSuccess()) {
            if (this.getView().getPageCache().get("subentry") != null) {
                CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
                int[] selectRows = cardEntry.getSelectRows();
                // Selection moves one row up from the first selected row; "donext" below moves it
                // one row down.
                int row = selectRows[0] - 1;
                cardEntry.selectRows(row);
            }

        } else if ("donext".equals(operateKey) && operationResult.isSuccess()) {
            if (this.getView().getPageCache().get("subentry") != null) {
                CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
                int[] selectRows = cardEntry.getSelectRows();
                int row = selectRows[0] + 1;
                cardEntry.selectRows(row);
            }

        }
    }

    /**
     * @return 校验是否有效
     */
    private boolean verifyParameter() {
        // Task status is checked first, and the evaluator is checked only if that passes. Each
        // check reports through showErrorMsgFun.
        boolean result = LoginEvalInfoServiceHelper.handleTaskStatusValidate(this.getView(), this.showErrorMsgFun());
        if (!result) {
            return false;
        }
        result = LoginEvalInfoServiceHelper.handleEvaluatorValidate(this.getView(), this.showErrorMsgFun());
        return result;
    }


    /**
     * @return 更新错误信息提示前端
     */
    private BiConsumer<IFormView, String> showErrorMsgFun() {
        // A non-empty message opens "soeem_loginerrorpage_pc" inside "errorflex", passes the
        // message as "errorMsg" and hides the content. An empty message hides the error area and
        // shows the content.
        return (formView, errorMsg) -> {
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soeem_loginerrorpage_pc");
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("errorflex");
                showParameter.setCustomParam("errorMsg", errorMsg);
                this.getView().showForm(showParameter);
                this.getView().setVisible(Boolean.TRUE, new String[] {"errorflex"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"contentflex"});
            }else{
                this.getView().setVisible(Boolean.FALSE, new String[] {"errorflex"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"contentflex"});
            }
        };
    }

    //指标方式下纵向评价时保存一次总分缓存
    private void mulPerPutScoreCache(String responseMode, int rowIndex, DynamicObject evalContent) {
        // Only response mode "2" with a template evaluation type other than "10" fills the cache.
        // The indicator ids are taken from the rows of the indicator list.
        String cordScoreString = evalContent.getString("evaltemp.indicatorevaltype");
        Boolean isCordScore = !HRStringUtils.equals("10", cordScoreString);
        if (HRStringUtils.equals("2", responseMode) && isCordScore) {
            DynamicObjectCollection indInfoDynamicObjectCollection = getView().getModel().getEntryEntity("indinfoentity");
            List<Long> indicatorIds = indInfoDynamicObjectCollection.stream().map(indInfoDy -> indInfoDy.getLong("indicatorid")).collect(Collectors.toList());
            DynamicObjectCollection indicatorSubEntry = evalContent.getDynamicObjectCollection("indicatorsubentry");
            for (DynamicObject indDynamicObject : indicatorSubEntry) {
                // For each indicator sub-entry with classify "2" and type "C", the total-score
                // cache is written for the listed indicator ids.
                if (HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify")) && HRStringUtils.equals(indDynamicObject.get("indicatortype").toString(), "C")) {
                    new EvalViewFormService().putTotalScoreCache(getView(), indicatorIds, evalContent);
                }
            }
        }
    }

    /**
     * Row clicks write "curnum" into the model. Its business-changed flag is cleared so the field
     * counts as unchanged, and the close-time data-change check is turned off.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
        for (IDataEntityProperty iDataEntityProperty : bizChangedProperties) {
            final String proName = iDataEntityProperty.getName();
            if (HRStringUtils.equals("curnum", proName)) {
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        beforeClosedEvent.setCheckDataChange(false);

    }

    private void setLastLabelButtonVisible(DynamicObject evalContent) {

        // Both values are compared as strings, e.g. "5" and "5" on the last of five rows. On any
        // other row the next-content button is hidden.
        if (HRStringUtils.equals(this.getModel().getValue("curnum").toString(), this.getModel().getValue("totalnum").toString())) {
            String contentIdStr = this.getView().getPageCache().get("contentIds");
            List<Long> contentIds = (List<Long>) SerializationUtils.fromJsonString(contentIdStr, List.class);
            // The next-content button shows only when more than one content id is cached.
            if (Objects.nonNull(contentIds) && contentIds.size() > 1) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"nextconbutton"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"nextconbutton"});
            }
            // One-click submit is shown when the cache service allows it for this content; this
            // method never hides that button.
            if (EVAL_VIEW_CACHE_SERVICE.funcJudgeSubmitAll(this.getView(), evalContent.getLong("id"))) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"suballbutton"});
            } else if (Objects.nonNull(contentIds) && contentIds.size() > 1) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"nextconbutton"});
            } else {
                //再判断一次
                if (EVAL_VIEW_CACHE_SERVICE.funcJudgeSubmitAll(this.getView(), evalContent.getLong("id"))) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"suballbutton"});
                }
                this.getView().setVisible(Boolean.FALSE, new String[] {"nextconbutton"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"nextconbutton"});
        }
    }

}
