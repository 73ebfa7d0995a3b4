/*
 * Drives the mobile evaluation form. When the form is created it may convert the link to the PC
 * page, and it opens the paper page for the selected evaluation content. Before data binding it
 * validates the task and evaluator, fills the content dropdown "concombo", caches each content's
 * evaluated or to-evaluate status and fills the first tab. The dropdown's items are cached as JSON
 * under the page-cache key "conItems", which click and confirmCallBack read back, so setConCombo
 * must run first. Changing the dropdown reloads the view and runs a must-fill check on the
 * previous content. Save, previous and next operations persist or rebuild the current tab's pages,
 * or move between the tabs listed in "cache_tabpageid".
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobEditFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.formplugin.web.common.OnlineEvalLinkAdaptHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 移动端评价页面表单插件
 */
public class EvalOnlineMobEditPlugin extends AbstractMobBillPlugIn implements EvalPreviewConstants, TabSelectListener {

    private static final Log LOG = LogFactory.getLog(EvalOnlineMobEditPlugin.class);

    /**
     * Static services are created once per class and shared by every form that uses this plugin;
     * the non-static fields below are created for each plugin instance.
     */
    private static final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();

    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();

    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();

    private final EvalOnlineMobFormService evalOnlineMobFormService = new EvalOnlineMobFormService();

    private final EvalOnlineButtonFormService evalOnlineButtonFormService = new EvalOnlineButtonFormService();

    private final EvalOnlineValidServiceImpl evalOnlineValidService = new EvalOnlineValidServiceImpl();

    private static final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_GET_DTO_SERVICE = new EvalOnlineViewDateModelService();
    private static final EvalOnlineButtonFormService EVAL_ONLINE_BUTTON_FORM_SERVICE = new EvalOnlineButtonFormService();

    private static final EvalOnlineMobEditFormService EVAL_ONLINE_MOBEDITFORM_SERVICE = new EvalOnlineMobEditFormService();

    /**
     * Listens for tab switches on "tabap" and for clicks on the close icon and the previous/next
     * vectors. click() dispatches on these same keys, so a key registered here also needs a branch
     * there.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Tab tab = (Tab)this.getControl("tabap");
        tab.addTabSelectListener(this);
        this.addClickListeners("closevectflex");
        Vector preVector = getView().getControl("prestep");
        preVector.addClickListener(this);
        Vector aftVector = getView().getControl("aftstep");
        aftVector.addClickListener(this);
    }

    /**
     * Returns true only when no opt-out parameter is present, a taskId parameter exists, the
     * loaded task's realorcryptonym is not "2", and OnlineEvalLinkAdaptHelper reports a PC device.
     */
    private boolean isNeedDoLinkChange() {
        // 若带有登录配置编号，不做处理
        Object loginConfigNumber = this.getView().getFormShowParameter().getCustomParam("loginConfigNumber");
        if (Objects.nonNull(loginConfigNumber)) {
            return false;
        }
        // 若是代录进来的，不做处理
        Object ispoxyrecord = this.getView().getFormShowParameter().getCustomParam("ispoxyrecord");
        // String.valueOf turns an absent parameter into the text "null", so a missing flag never
        // equals "1" and never blocks the conversion.
        if (HRStringUtils.equals(String.valueOf(ispoxyrecord), "1")) {
            return false;
        }
        //判断是否仿真模拟
        Object imitate = this.getView().getFormShowParameter().getCustomParam("imitate");
        if (HRStringUtils.equals(String.valueOf(imitate), "1")) {
            return false;
        }
        // 若是实名发起，不处理
        Object formevaltaskreal = this.getView().getFormShowParameter().getCustomParam("formevaltaskreal");
        if (HRStringUtils.equals(String.valueOf(formevaltaskreal), "true")) {
            return false;
        }
        Object taskIdObj = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (Objects.isNull(taskIdObj)) {
            return false;
        }
        DynamicObject evalTask = this.getView().getModel().getDataEntity(true).getDynamicObject("evaltask");
        // A null task falls through to false, so the link is never converted without a loaded
        // task.
        if (evalTask != null && !HRStringUtils.equals(evalTask.getString("realorcryptonym"), "2")) {
            // PC设备访问时需转换链接
            return OnlineEvalLinkAdaptHelper.isPCDevice();
        }
        return false;
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // 评价页面数据：评价任务、评价人的评价内容及已保存的评价结果
        EVAL_ONLINE_MOBEDITFORM_SERVICE.setPageData(this.getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 处理链接改造，若是pc端进来则转成pc评价页面
        if(isNeedDoLinkChange()) {
            OnlineEvalLinkAdaptHelper.convertLinkMob2Pc(this.getView());
        }
        //1.参数处理
        LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
        LOG.info("EvalOnlineMobEdit.beforeBindData.loginParam:{}", loginParam.toString());
        // The login id is only a lookup key; the id actually used below is the matched entry's
        // contentId field.
        Long evalContentId = loginParam.getEvalContentId();
        // 2.获取任务信息、根据状态动态获取指标组
        DynamicObject evalTask = this.getView().getModel().getDataEntity(true).getDynamicObject("evaltask");
        DynamicObjectCollection contentByTask = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        DynamicObject evalContent = EVAL_ONLINE_MOBEDITFORM_SERVICE.getContentById(contentByTask, evalContentId);
        // When no content entry matches, no paper page is opened.
        if (evalContent == null) {
            return;
        }
        evalContentId = evalContent.getLong("contentId");
        String responseMode = evalTask.getString("responsemode");
        // For responsemode "2", the first indicator in the content's indicatorinfo JSON is passed
        // as the starting indicator. indicator.get(0) therefore needs that JSON to hold at least
        // one item, because getEvalIndGroupByContent returns an empty list when it is blank.
        if ("2".equals(responseMode)) {
            List<EvalContentIndicatorDTO> indicator = getEvalIndGroupByContent(evalContent);
            PaperPageHelper.showPaperPageForOneMany(this.getView(), String.valueOf(evalContentId), "1",
                    String.valueOf(indicator.get(0).getIndicatorId()),
                    EVAL_ONLINE_FORM_SERVICE.getMobHeaderStatus(this.getView(), true));
        } else {
            // The two branches differ in the flag passed to getMobHeaderStatus: true for the
            // one-many paper page and false here.
            PaperPageHelper.showPaperPage(this.getView(), String.valueOf(evalContentId), "1",
                    EVAL_ONLINE_FORM_SERVICE.getMobHeaderStatus(this.getView(), false));
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // A page-cache "findDataFlag" of "0" skips all binding work for this pass.
        if (HRStringUtils.equals("0", this.getPageCache().get("findDataFlag"))) {
            return;
        }

        //仿真模拟标记
        Object imitate = this.getView().getFormShowParameter().getCustomParam("imitate");
        //仿真模拟不进行参数校验
        if (!HRStringUtils.equals(String.valueOf(imitate), "1")) {
            //1.参数校验
            boolean result = verifyParameter();
            //2.校验不通过，隐藏内容区域
            if (!result) {
                // The error page has already been shown inside "errorflex" by showErrorMsgFun, so
                // only the content area needs hiding.
                this.getView().setVisible(Boolean.FALSE, "contentflex");
                return;
            }
            //3.校验通过，隐藏错误消息
            this.getView().setVisible(Boolean.FALSE, "errorflex");
        }
        //1.参数处理
        LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
        LOG.info("EvalOnlineMobEdit.beforeBindData.loginParam:{}", loginParam.toString());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        // 2.获取任务信息、根据状态动态获取指标组
        DynamicObject evalTask = this.getView().getModel().getDataEntity(true).getDynamicObject("evaltask");
        DynamicObjectCollection contentByTask = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        DynamicObject evalContent = EVAL_ONLINE_MOBEDITFORM_SERVICE.getContentById(contentByTask, evalContentId);
        if (evalContent == null) {
            return;
        }
        // From here on, evalContentId is the entry's contentId, which is the value form the
        // dropdown items use.
        evalContentId = evalContent.getLong("contentId");
        // Values set before binding raise no propertyChanged, so no "isconcombo" flag is stored:
        // a flag left here would swallow the user's first switch of content.
        this.setConCombo(contentByTask, evalContentId, false);
        EVAL_ONLINE_MOBEDITFORM_SERVICE.setFormShowByEvalContent(this.getView(), evalTask, evalContent);
        // 3.获取评价对象和评价内容状态情况
        List<Long> contentIds = contentByTask.stream()
                .map(content -> content.getLong("id"))
                .collect(Collectors.toList());
        // The merge function keeps the first name when two entries share an id; otherwise
        // Collectors.toMap would throw IllegalStateException on the duplicate.
        Map<Long, String> contentInfo = contentByTask.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("contentname"), (key1, key2) -> key1));
        Map<Long, String> allEvalStatusByContent = EVAL_ONLINE_FORM_SERVICE.getAllEvalStatusByContent(this.getView(), evalTaskId, contentIds, evalTask.getString("realorcryptonym"), loginParam);
        Map<Long, Pair<String, String>> evalStatus = new HashMap<>(allEvalStatusByContent.size());
        // Statuses "B" and "C" both map to EVALED. Anything else, including a missing entry, maps
        // to TOEVAL. For example, {1:"B", 2:"A", 3:none} becomes 1→EVALED, 2→TOEVAL, 3→TOEVAL.
        for (Long contentId : contentIds) {
            if (HRStringUtils.equals(allEvalStatusByContent.get(contentId), "B")
                    || HRStringUtils.equals(allEvalStatusByContent.get(contentId), "C")) {
                evalStatus.put(contentId, Pair.of(contentInfo.get(contentId), EvalOnlineStatusEnum.EVALED.getCode()));
                continue;
            }
            evalStatus.put(contentId, Pair.of(contentInfo.get(contentId), EvalOnlineStatusEnum.TOEVAL.getCode()));
        }
        // The status map is keyed by each entry's id field, not by contentId.
        EVAL_VIEW_CACHE_SERVICE.updateCacheByEvalStatusMap(getView(), evalStatus);
        // 4.填充内容
        try {
            // The first tab is filled with the flag true, whereas tabSelected passes false. Any
            // exception is logged by message only and swallowed, so the evaluator cache below is
            // still written.
            EVAL_ONLINE_MOBEDITFORM_SERVICE.setTabContent(this.getView(), "tabpageap_0", true);
        } catch (Exception e) {
            LOG.error("EvalOnlineMobEdit.beforeBindData.error:{}", e.getMessage());
        }
        // 5.缓存评价人信息
        EVAL_ONLINE_MOBEDITFORM_SERVICE.setEvaluatorenumCache(getView(), evalTask, evalContent);
    }

    @Override
    public void onGetControl(OnGetControlArgs onGetControlArgs) {
        super.onGetControl(onGetControlArgs);
        // Keys starting with "evatabpage" belong to tab pages created at runtime. A fresh
        // TabPageAp with that key is built into a Container and bound to this view and model, so
        // lookups for these keys return a usable control.
        if (onGetControlArgs.getKey().startsWith("evatabpage")) {
            TabPageAp tabPageAp = new TabPageAp();
            String tabPageId = onGetControlArgs.getKey();
            tabPageAp.setKey(tabPageId);
            Container container = (Container) tabPageAp.buildRuntimeControl();
            container.setView(this.getView());
            container.setModel(this.getModel());
            onGetControlArgs.setControl(container);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        // 1.字段变化处理
        String fieldName = evt.getProperty().getName();
        // 1.1 切换评价内容，需要重新构建页面，并且用缓存的评价情况判定提交按钮是否需要校验，缓存的评价情况在A处更新
        if ("concombo".equals(fieldName)) {
            // 判断是否为createData进入，防止onCreateFrom也进入该步骤
            String isConCombo = this.getView().getPageCache().get("isconcombo");
            // One-shot flag: it is cleared as soon as it is seen, so only the change made by
            // setConCombo(…, true) is skipped and later user selections go through.
            if (isConCombo != null) {
                this.getView().getPageCache().put("isconcombo", null);
                return;
            }
            // A.校验前一个评价内容中的指标是否完整，
            DynamicObject evalTask = getView().getModel().getDataEntity().getDynamicObject("evaltask");
            String responseMode = evalTask.getString("responsemode");
            String lastContentIdString = null;
            String lastEvalobjIdString = null;
            // Only responsemode "1" reads the previously shown content and evaluated object from
            // the page cache; other modes leave both null.
            if ("1".equals(responseMode)) {
                lastContentIdString = this.getPageCache().get("cache_contentid");
                lastEvalobjIdString = this.getPageCache().get("cache_evalobjid");
            }
            // 清空前一个评价内容的必填校验缓存
            String preEvalContentId = (String) evt.getChangeSet()[0].getOldValue();
            if (StringUtils.isNotEmpty(preEvalContentId)) {
                EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), Long.valueOf(preEvalContentId), "");
            }
            // 获取切换后的评价内容ID，重构页面
            String conCombo = this.getView().getModel().getDataEntity().getString("concombo");
            // When no evaluated-object id is cached, lastContentIdString is overwritten with the
            // newly selected content id.
            if (StringUtils.isEmpty(lastEvalobjIdString)) {
                lastContentIdString = conCombo;
            }
            // The view is reloaded for the new content first; the check below then uses the
            // content and object ids captured before the switch.
            EVAL_ONLINE_MOBEDITFORM_SERVICE.reloadMobView(getView(), Long.parseLong(conCombo), false);
            if ("1".equals(responseMode)) {
                DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentById(this.getView(), Long.parseLong(lastContentIdString));
                // Its boolean result is not used here; the outcome survives only as the must-fill
                // message cached for that content. doSubmitAllMustFillValid parses
                // lastEvalobjIdString, so a numeric object id must be cached.
                this.doSubmitAllMustFillValid(evalTask, content, lastEvalobjIdString, lastContentIdString);
            }
        }
    }

    /**
     * Gathers the filled results for one evaluated object of one content and asks the valid
     * service which must-fill indicators are still empty. It orders the failures and builds a
     * message. That message, or "SUCCESS" when nothing is missing, is stored by content id through
     * updateCacheByMustFillInfo, and the return value matches it.
     */
    private boolean doSubmitAllMustFillValid(DynamicObject evalTask, DynamicObject content, String lastEvalobjIdString, String lastContentIdString) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(this.getView());
        String responseMode = evalTask.getString("responsemode");
        //1.获取被评对象信息
        List<Long> dyIdList = new ArrayList<>();
        // lastEvalobjIdString must be a numeric id; Long.parseLong throws NumberFormatException on
        // null or empty input.
        dyIdList.add(Long.valueOf(Long.parseLong(lastEvalobjIdString)));
        //2.获取表单所有填充数据dto
        Map<Long, List<ResultObjectDTO>> resultMap = evalOnlineButtonFormService.doSubmitAllValid(this.getView(), responseMode, dyIdList, loginParam, content);
        // indIdList starts as the object-id list. In mode "1" it is replaced by the indicator ids
        // of that object's cached results, so the cache must hold an entry for objId.
        List<Long> indIdList = dyIdList;
        // 按被评对象获取指标
        if (HRStringUtils.equals("1", responseMode)) {
            Long objId = Long.parseLong(lastEvalobjIdString);
            Map<Long, List<ResultObjectDTO>> cacheResultObjectDTOMap = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getCacheResultObjectDTOMap(getView(), Long.valueOf(content.getLong("id")), objId);
            indIdList = cacheResultObjectDTOMap.get(objId).stream().map(ResultObjectDTO::getIndicatorId).collect(Collectors.toList());
        }
        // Maps each indicator name to its 1-based position. For example, indicators named A, B, C
        // give A→1, B→2, C→3; a repeated name keeps its later position.
        Map<String, Integer> indicatorNameIndexMap = new HashMap<>(16);
        for (int indIndex = 0; indIndex < indIdList.size(); indIndex++) {
            Long indId = indIdList.get(indIndex);
            String indicatorName = evalOnlineValidService.getIndicatorNameByContent(indId, content);
            indicatorNameIndexMap.put(indicatorName, indIndex + 1);
        }
        //判断是否已评价或者已免评，免评或已评的对象不参与校验
        if (HRStringUtils.equals("1", responseMode)) {
            for (Long objId : dyIdList) {
                String objStatus = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(getView(), content.getLong("id"), objId);
                // A removed object contributes no message, so an object that is waived or already
                // evaluated leads to a "SUCCESS" result.
                if (EvalOnlineStatusEnum.WAIVER.getCode().equals(objStatus) || EvalOnlineStatusEnum.EVALED.getCode().equals(objStatus)) {
                    //移除该被评对象
                    resultMap.remove(objId);
                }
            }
        }
        // The result is keyed by evaluated-object name, with a list of missing indicator texts for
        // each name.
        Map<String, List<String>> stringListMap = evalOnlineValidService.mulPerIndicatorMustFillValid(this.getView(), resultMap, content);
        //顺序调整
        if (HRStringUtils.equals("1", responseMode)) {
            // Rebuilds the map as a LinkedHashMap so the message lists objects in dyIdList order;
            // ids without an entry in the cached object info for this content name are left out.
            Map<String, List<String>> sortStringListMap = new LinkedHashMap<>(stringListMap.size());
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(getView(), content.getString("contentname"));
            for (Long evalObjId : dyIdList) {
                if (evalObjListMap.get(evalObjId) == null) {
                    continue;
                }
                String evalObjName = evalObjListMap.get(evalObjId).getKey();
                if (stringListMap.get(evalObjName) != null) {
                    sortStringListMap.put(evalObjName, stringListMap.get(evalObjName));
                }
            }
            stringListMap = sortStringListMap;
        } else {
            // Other modes follow the iteration order of the cached object info. Names that are
            // absent from that cache are dropped from the message.
            Map<String, List<String>> sortStringListMap = new LinkedHashMap<>(stringListMap.size());
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(getView(), content.getString("contentname"));
            for (Map.Entry<Long, Pair<String, String>> evalObj : evalObjListMap.entrySet()) {
                if (stringListMap.get(evalObj.getValue().getKey()) != null) {
                    sortStringListMap.put(evalObj.getValue().getKey(), stringListMap.get(evalObj.getValue().getKey()));
                }
            }
            stringListMap = sortStringListMap;
        }
        // 5.弹窗提示信息
        Set<Map.Entry<String, List<String>>> tipStringEntries = stringListMap.entrySet();
        StringBuilder mulTipMes = new StringBuilder();
        for (Map.Entry<String, List<String>> tipStringEntry : tipStringEntries) {
            String indKey = tipStringEntry.getKey() + "：";
            List<String> indicatorNameList = new ArrayList<>();
            for (String indicatorName : tipStringEntry.getValue()) {
                // In mode "2", a quoted name such as “B” is replaced by the resource text
                // EvalOnlineButtonMobEditPlugin_3 formatted with its position, 2 for B. Other
                // modes keep the name exactly as the service returned it.
                if (HRStringUtils.equals("2", responseMode)) {
                    indicatorNameIndexMap.entrySet().stream().filter(entry -> HRStringUtils.equals("“" + entry.getKey() + "”", indicatorName))
                            .map(entry -> String.format(Locale.ROOT, ResManager.loadKDString("指标%s", "EvalOnlineButtonMobEditPlugin_3", "sihc-soeem-formplugin", new Object[0]), entry.getValue()))
                            .forEach(indicatorNameList::add);
                } else {
                    indicatorNameList.add(indicatorName);
                }
            }
            // Joining with an empty prefix and suffix turns ["a","b"] into "a、b".
            String objTipString = indicatorNameList.stream().collect(Collectors.joining("、", "", ""));
            //字符串拼接方式 评价内容：\r\n指标必填项，每行一个。
            if (HRStringUtils.isEmpty(mulTipMes.toString())) {
                mulTipMes.append(content.getString("contentname")).append(":").append("\r\n").append(indKey).append(objTipString).append(ResManager.
                        loadKDString("评价信息不完整。", "EvalOnlineButtonMobEditPlugin_4", "sihc-soeem-formplugin", new Object[0]));
            } else {
                mulTipMes.append("\r\n").append(indKey).append(objTipString).append(ResManager.
                        loadKDString("评价信息不完整。", "EvalOnlineButtonMobEditPlugin_4", "sihc-soeem-formplugin", new Object[0]));
            }
        }
        //对缓存情况和评价内容状态做更新修改，根据必填校验判断后续是否需要变更状态
        if (mulTipMes.length() > 0) {
            EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), content.getLong("id"), mulTipMes.toString());
            return false;
        }
        EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), content.getLong("id"), "SUCCESS");
        return true;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // "cache_defalttab" is a one-shot flag. When it is set, the next selection only clears it
        // and leaves the tab content untouched; otherwise the chosen tab is filled.
        if (this.getView().getPageCache().get("cache_defalttab") != null) {
            this.getView().getPageCache().put("cache_defalttab", null);
        } else {
            EVAL_ONLINE_MOBEDITFORM_SERVICE.setTabContent(this.getView(), tabSelectEvent.getTabKey(), false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("closevectflex".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "tipsflex");
        } else if ("prestep".equals(key)) {
            this.getView().setEnable(Boolean.TRUE, "aftstep");
            String conCombo = this.getView().getModel().getDataEntity().getString("concombo");
            String conItems = this.getView().getPageCache().get("conItems");
            List<ComboItem> personObject = JSON.parseArray(conItems,ComboItem.class);
            // comNum starts at 0. With items [a,b,c] and c selected, comNum becomes 1 and b is
            // chosen; with b selected, comNum stays 0, a is chosen and prestep is disabled.
            int comNum = 0;
            for (int num = 0; num < personObject.size(); num++) {
                if (personObject.get(num).getValue().equals(conCombo) && num != 0 ) {
                    comNum=num-1;
                }
            }
            if (comNum == 0) {
                this.getView().setEnable(Boolean.FALSE, "prestep");
            }
            this.getView().getModel().setValue("concombo", personObject.get(comNum).getValue());
        } else if ("aftstep".equals(key)) {
            this.getView().setEnable(Boolean.TRUE, "prestep");
            String conCombo = this.getView().getModel().getDataEntity().getString("concombo");
            String conItems = this.getView().getPageCache().get("conItems");
            List<ComboItem> personObject = JSON.parseArray(conItems,ComboItem.class);
            // With items [a,b,c] and b selected, comNum becomes 2, so c is chosen and aftstep is
            // disabled; with a selected, comNum becomes 1 and b is chosen.
            int comNum = 0;
            for (int num = 0; num < personObject.size(); num++) {
                if (personObject.get(num).getValue().equals(conCombo) && num != personObject.size() - 1) {
                    comNum=num+1;
                }
            }
            if (comNum == personObject.size() - 1) {
                this.getView().setEnable(Boolean.FALSE, "aftstep");
            }
            this.getView().getModel().setValue("concombo", personObject.get(comNum).getValue());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        Tab tabAp = (Tab) this.getView().getControl("tabap");
        String currentTab = tabAp.getCurrentTab();
        // Each branch acts only when its operation succeeded; failed operations leave the tabs
        // unchanged.
        if ("dosave".equals(operateKey) && operationResult.isSuccess()) {
            LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
            // "concombo" holds contentId values, so the entry is matched on contentId.
            // findFirst().get() throws NoSuchElementException when no entry has that id.
            Long evalContentId = Long.valueOf(this.getModel().getValue("concombo").toString());
            DynamicObject evalTask = getView().getModel().getDataEntity().getDynamicObject("evaltask");
            if (evalTask == null) {
                return;
            }
            DynamicObject evalContent = getView().getModel().getDataEntity().getDynamicObjectCollection("contententryentity").stream()
                    .filter(entry -> entry.getLong("contentId") == evalContentId.longValue()).findFirst().get();
            String evalObjType = evalContent.getString("evaledobjtype");
            String responseMode = evalTask.getString("responsemode");
            // 2.1保存数据 该评价内容所有数据
            List<String> pageIdAll = getPageIdAll();
            // getPageIdAll drops the first page id, so a save happens only when the current tab
            // holds at least two pages.
            if (pageIdAll.size() > 0) {
                LOG.info("EvalOnlineMobEdit.tabSelected.save:{}", pageIdAll);
                String evalObjIdStr = getView().getPageCache().get("cache_evalobjid");
                // A missing cached evaluated-object id is passed to saveData as 0.
                long evalObjId = StringUtils.isEmpty(evalObjIdStr) ? 0L : Long.parseLong(evalObjIdStr);
                EVAL_ONLINE_FORM_SERVICE.saveData(this.getView(), loginParam, Long.valueOf(evalObjId), evalContentId);
            }
            // 3.2重新填充指标信息
            String pageIdStr = getView().getPageCache().get(currentTab);
            if (pageIdStr != null) {
                Container tabConFlex = (Container) getView().getControl("groupflex");
                List<String> pageIds = SerializationUtils.fromJsonString(pageIdStr, List.class);
                for (int tabNum = 0; tabNum < pageIds.size(); tabNum++) {
                    tabConFlex.deleteControls(new String[]{"flexpan" + currentTab + tabNum});
                }
            }
            EVAL_ONLINE_MOBEDITFORM_SERVICE.loadCurTabPage(this.getView(), currentTab, evalContentId, evalTask, evalContent, evalObjType, responseMode, false);
        } else if ("doprevious".equals(operateKey) && operationResult.isSuccess()) {
            String tabPageIdStr = getView().getPageCache().get("cache_tabpageid");
            List<String> tabPageIds = SerializationUtils.fromJsonString(tabPageIdStr, List.class);
            // This branch indexes tabPageIds with curNum-2 and the next branch with curNum, which
            // moves one tab back or forward when getCurNum counts from 1. For example, curNum 3
            // gives index 1 for previous and index 3 for next.
            int curNum = EVAL_ONLINE_FORM_SERVICE.getCurNum(tabPageIds, currentTab);
            int posNum = curNum - 2;
            if (posNum >= 0) {
                tabAp.activeTab(tabPageIds.get(posNum));
            }
        } else if ("donext".equals(operateKey) && operationResult.isSuccess()) {
            String tabPageIdStr = getView().getPageCache().get("cache_tabpageid");
            List<String> tabPageIds = SerializationUtils.fromJsonString(tabPageIdStr, List.class);
            int curNum = EVAL_ONLINE_FORM_SERVICE.getCurNum(tabPageIds, currentTab);
            // On the last tab curNum equals the list size, so no tab is activated; in the same
            // way, posNum below 0 on the first tab activates nothing.
            if (curNum <= tabPageIds.size() - 1) {
                tabAp.activeTab(tabPageIds.get(curNum));
            }
        }
    }

    /**
     * Reads the current tab page id, then that key's JSON list of page ids, and returns every id
     * except the first. If either cache entry is empty, an empty list comes back. For example,
     * ["p0","p1","p2"] yields ["p1","p2"]; remove(Object) deletes only the first occurrence, and
     * the list must not be empty.
     */
    private List<String> getPageIdAll() {
        String curTabPageId = getView().getPageCache().get("cache_curtabpageid");
        if (HRStringUtils.isEmpty(curTabPageId)) {
            return new ArrayList<>(1);
        }
        String curPageIdStr = getView().getPageCache().get(curTabPageId);
        if (HRStringUtils.isEmpty(curPageIdStr)) {
            return new ArrayList<>(1);
        }
        List<String> pageIdAll = SerializationUtils.fromJsonString(curPageIdStr, List.class);
        String onePageId = pageIdAll.get(0);
        pageIdAll.remove(onePageId);
        return pageIdAll;
    }

    /**
     * The evaluator check runs only after the task-status check passes. Both checks report through
     * the same callback, so the last message shown comes from the check that ran last.
     */
    private boolean verifyParameter() {
        // 校验任务状态
        boolean result = LoginEvalInfoServiceHelper.handleTaskStatusValidate(getView(), showErrorMsgFun());
        if (!result) {
            return false;
        }
        // 校验评价人
        result = LoginEvalInfoServiceHelper.handleEvaluatorValidate(getView(), showErrorMsgFun());
        return result;
    }

    /**
     * A non-empty message opens soeem_loginerrorpage_m inside "errorflex" with the text as
     * errorMsg, then shows that area and hides "successflex". An empty message does the reverse.
     */
    private BiConsumer<IFormView, String> showErrorMsgFun() {
        return (IFormView formView, String errorMsg) -> {
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soeem_loginerrorpage_m");
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("errorflex");
                showParameter.setCustomParam("errorMsg", errorMsg);
                this.getView().showForm(showParameter);
                this.getView().setVisible(Boolean.TRUE, "errorflex");
                this.getView().setVisible(Boolean.FALSE, "successflex");
            } else {
                this.getView().setVisible(Boolean.FALSE, "errorflex");
                this.getView().setVisible(Boolean.TRUE, "successflex");
            }
        };
    }
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The evaluator-delete confirmation only rolls back and skips the next-content handling.
        if (HRStringUtils.equals(EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), callBackId)) {
            EVAL_ONLINE_BUTTON_FORM_SERVICE.evaluatorDelRollBack(getView());
            return;
        }

        // "nextcontent" reloads the task and its contents, then chooses which content the dropdown
        // should show next.
        if (HRStringUtils.equals("nextcontent", callBackId)) {
            LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
            Long evalTaskId = loginParam.getEvalTaskId();
            DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(evalTaskId);
            List<DynamicObject> contentByTask = EVAL_ONLINE_FORM_SERVICE.getEvalContentByTask(this.getView(), evalTask, loginParam);
            //续接评价的可能，原本旧的评价内容
            String oldContentId = this.getPageCache().get("oldContentId");
            LOG.info("confirmCallBack oldContentId: {}", oldContentId);
            if (!HRStringUtils.isEmpty(oldContentId)) {
                // The reloaded contents are compared by their id field against dropdown values
                // that setConCombo filled from contentId.
                List<String> contentIdList = contentByTask.stream().map(content -> content.getString("id")).collect(Collectors.toList());
                String conItems = this.getPageCache().get("conItems");
                List<ComboItem> personObject = JSON.parseArray(conItems,ComboItem.class);
                for (int index = 0; index < personObject.size(); index++) {
                    if (personObject.get(index).getValue().equals(oldContentId)) {
                        if (index != personObject.size() - 1) {
                            int comNum=index+1;
                            for (int num = comNum; num < personObject.size(); num++) {
                                String contentValue = personObject.get(num).getValue();
                                if (contentIdList.contains(contentValue)) {
                                    // Passing false sets no "isconcombo" flag, so this value
                                    // change reaches propertyChanged and reloads the view.
                                    // Returning here skips the cache update at the end.
                                    setConCombo(contentByTask, Long.parseLong(contentValue), false);
                                    return;
                                }
                            }
                        }
                        if (index != 0) {
                            int preNum=index-1;
                            for (int num = preNum; num >= 0; num--) {
                                String contentValue = personObject.get(num).getValue();
                                if (contentIdList.contains(contentValue)) {
                                    setConCombo(contentByTask, Long.parseLong(contentValue), false);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // If nothing is cached or nothing matches, the first reloaded content is used, which
            // requires the list to be non-empty. Only this path updates the content cache below.
            Long evalContentId = contentByTask.get(0).getLong("id");
            // 更新缓存情况中的评价内容和评价内容填充数据
            setConCombo(contentByTask, evalContentId, false);
            EVAL_VIEW_CACHE_SERVICE.updateCacheByContentTask(getView(), contentByTask);
        }

    }

    /**
     * Returns an empty list for a null content or an empty indicatorinfo; otherwise indicatorinfo
     * is parsed as a JSON array of EvalContentIndicatorDTO.
     */
    public List<EvalContentIndicatorDTO> getEvalIndGroupByContent(DynamicObject evalContent) {
        if (evalContent == null) {
            return new ArrayList<>(0);
        }
        String indicatorInfo = evalContent.getString("indicatorinfo");
        if (HRStringUtils.isEmpty(indicatorInfo)) {
            return new ArrayList<>(0);
        }
        return JSON.parseArray(indicatorInfo, EvalContentIndicatorDTO.class);
    }

    /**
     * Builds the items from contentname and contentId and caches them as JSON under "conItems" for
     * click and confirmCallBack, then selects evalContentId. With isCreateNewData, the
     * "isconcombo" flag makes propertyChanged ignore the resulting change once. With a single
     * content, the dropdown and both step buttons are hidden.
     */
    public void setConCombo(List<DynamicObject> evalContentList, Long evalContentId, boolean isCreateNewData) {
        // 设置评价内容下拉框的数据
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (DynamicObject content : evalContentList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(content.getString("contentname")));
            comboItem.setValue(content.getString("contentId"));
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getView().getControl("concombo");
        comboEdit.setComboItems(comboItems);
        String conItems = JSON.toJSONString(comboItems);
        this.getView().getPageCache().put("conItems",conItems);
        if (isCreateNewData) {
            this.getView().getPageCache().put("isconcombo", "1");
        }
        this.getView().getModel().setValue("concombo", evalContentId);
        if (evalContentList.size() == 1) {
            this.getView().setVisible(false, "concombo", "prestep", "aftstep");
        }
        // The item list must not be empty, because setComboPreAftButton reads its first and last
        // items.
        setComboPreAftButton(comboItems, evalContentId);
    }
    /**
     * Compares the id as a string with the first and last item values: matching the first disables
     * prestep, matching the last disables aftstep, and anything else enables both. With one item
     * the first test wins, leaving aftstep enabled but hidden by setConCombo.
     */
    public void setComboPreAftButton(List<ComboItem> comboItems, Long evalContentId) {
        if (HRStringUtils.equals(evalContentId.toString(), comboItems.get(0).getValue())) {
            this.getView().setEnable(Boolean.FALSE, "prestep");
            this.getView().setEnable(Boolean.TRUE, "aftstep");
        } else if (HRStringUtils.equals(evalContentId.toString(), comboItems.get(comboItems.size() - 1).getValue())) {
            this.getView().setEnable(Boolean.TRUE, "prestep");
            this.getView().setEnable(Boolean.FALSE, "aftstep");
        } else {
            this.getView().setEnable(Boolean.TRUE, "prestep", "aftstep");
        }
    }

}
