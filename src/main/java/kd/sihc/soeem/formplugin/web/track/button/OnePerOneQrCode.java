/*
 * Builds a page of QR codes, one per anonymous evaluator row of an evaluation task's content, and
 * hands the resulting links and captions to the parent form. loadCustomControlMetas builds the
 * control metadata for each evaluator. beforeBindData then rebuilds the same layout as runtime
 * controls, sets each QR code's link, caches the evaluator rows in the page cache and passes the
 * link/caption pairs to the parent view. Controls are keyed by a prefix plus the row's list index,
 * and onGetControl, registerListener and click all use that index to get back to the row. click
 * either resets a row's QR status across all contents or opens a modal showing an enlarged QR
 * code.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.QRCodeAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;
import kd.hrmp.bes.business.domain.login.link.EvalLinkService;
import kd.hrmp.bes.business.domain.login.link.bo.AnonyEvalLinkParam;
import kd.sihc.soeem.formplugin.web.track.qrcode.EvalQrCodeInfo;

public class OnePerOneQrCode extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(OnePerOneQrCode.class);

    /**
     * Used only by click to persist qrcodestatus resets.
     */
    private static final TrackEvaluatorAnonEntityService TRACK_EVALUATOR_ANON_ENTITY_SERVICE = new TrackEvaluatorAnonEntityService();

    private static final IEvalTaskDomainService evalTaskDomainService = new EvalTaskDomainServiceImpl();

    /**
     * Both list queries read this entity, so both return rows with the same field names and
     * ordering rules.
     */
    private static final HRBaseServiceHelper PAGE_BES_TRACK_EVALUATOR_ANON =
        new HRBaseServiceHelper("bes_trackevaluatoranon");

    private static final EvalLinkService EVALLINKSERVICE = new EvalLinkService();

    /**
     * Written in loadCustomControlMetas and read in beforeBindData only to log the elapsed
     * milliseconds between the two events.
     */
    private static long startTime;

    /**
     * 按索引记录二维码链接和提示信息，处理完后传给父界面
     */
    private static final ThreadLocal<Map<Integer, String>> QRCODE_URL_RECORDER =
        ThreadLocal.withInitial(HashMap::new);
    /**
     * Filled with each row's caption by getEvalNameLabelAp, keyed by list index, while the layout
     * is built; beforeBindData reads it after building the layout and then removes it.
     */
    private static final ThreadLocal<Map<Integer, String>> QRCODE_MSG_RECORDER =
        ThreadLocal.withInitial(HashMap::new);

    /**
     * This and the next four constants are fixed values that getQRCodeURL copies into every
     * AnonyEvalLinkParam.
     */
    private static final String mobilePage = "soeem_evalonlinepc_mobile";

    private static final String loginConfigNumber = "soeem_eval";

    private static final String openFormType = "2";

    private static final String urlSource = "1";

    private static final boolean needLogin = false;

    /**
     * Request context captured while a user is present, so it can be put back on threads where
     * RequestContext.get() has no user before localized text is loaded.
     */
    private RequestContext requestContextAll;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The context is kept only when it carries a user id, so a context without a user never
        // replaces one captured earlier.
        RequestContext requestContext = RequestContext.get();
        if (null != requestContext && null != requestContext.getUserId()) {
            requestContextAll = requestContext;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String noLoginSetting = (String)formShowParameter.getCustomParam("issavedeviceinfo");

        Long contentid = (Long)formShowParameter.getCustomParam("contentid");

        // 获取匿名评价子任务列表
        List<DynamicObject> evalSubTaskList = getAnonEvalSubTaskList(formShowParameter, contentid);

        Long evalTaskId = (Long)formShowParameter.getCustomParam("taskid");

        // 查询取有配置的评价任务配置信息
        DynamicObject evalTaskOriginObj = evalTaskDomainService.getEvalTaskOriginByContentId(contentid);
        // The row list is cached as Base64 so that onGetControl, registerListener and click can
        // rebuild it on later requests in the same list order used for the control indices.
        this.getPageCache().put("anonevaluatorcol", SerializationUtils.serializeToBase64(evalSubTaskList));

        // 容器
        Container container = (Container)this.getView().getControl("myfieldcontainer");

        // Rebuilds the same layout as loadCustomControlMetas, in the same query order, so the
        // runtime controls get the same index-based keys as the metadata; building it also refills
        // QRCODE_MSG_RECORDER.
        try {
            List<FlexPanelAp> contentApps =
                IntStream.range(0, evalSubTaskList.size()).mapToObj((index) -> {
                    DynamicObject evalSubTask = evalSubTaskList.get(index);

                    return getQrFlexPanelAp(evalSubTask, index, noLoginSetting, evalTaskOriginObj);

                }).collect(Collectors.toList());

            // 将生成的运行时控件加入容器
            contentApps
                .forEach(contentAp -> container.getItems().addAll(((Container)(contentAp.buildRuntimeControl())).getItems()));
            // Registers the newly added controls with the view; without this, getControl("qrcode" +
            // index) below cannot find them.
            this.getView().createControlIndex(container.getItems());
            // 为每个二维码设置链接
            for (int index = 0; index < evalSubTaskList.size(); index++) {
                // Index i of evalSubTaskList matches the key "qrcode" + i given by getQRCodeAp.
                QRCode qrCode = this.getControl("qrcode" + index);
                String annoUrl = getQRCodeURL(evalSubTaskList,index);
                qrCode.setUrl(annoUrl);
                // Recorded so that the URL and caption for the same index can be paired below.
                QRCODE_URL_RECORDER.get().put(index, annoUrl);
            }

            // 记录结束时间
            long endTime = System.currentTimeMillis();
            // startTime comes from loadCustomControlMetas, so this value is the time between the two
            // events.
            long duration = endTime - startTime;
            logger.info("OnePerOneQrCode.beforeBindData.endTime F==>{}", endTime);
            logger.info("OnePerOneQrCode.beforeBindData.durationTime F==>{}", duration);

            // 处理结果给到父界面一起用
            List<EvalQrCodeInfo> evalQrCodeInfoList = new ArrayList<>(evalSubTaskList.size());
            // Pairs the URL and caption for each index; for example, index 0 gets the "qrcode0" link
            // and the "label0" caption.
            for (int index = 0; index < evalSubTaskList.size(); index++) {
                evalQrCodeInfoList.add(new EvalQrCodeInfo(
                    QRCODE_URL_RECORDER.get().get(index),
                    QRCODE_MSG_RECORDER.get().get(index)));
            }
            // 只有一个二维码时，提示信息置为空
            if (evalQrCodeInfoList.size() == 1) {
                // With a single QR code, the caption that identifies the evaluator is dropped and only
                // the link is passed on.
                evalQrCodeInfoList.get(0).setQrCodeMsg("");
            }
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                // The parent form reads the list from its own show parameter; cacheFormShowParameter
                // stores the change.
                parentView.getFormShowParameter().setCustomParam("qrCodeInfo", evalQrCodeInfoList);
                parentView.cacheFormShowParameter();
            }
        } finally {
            // 用完清除
            QRCODE_URL_RECORDER.remove();
            QRCODE_MSG_RECORDER.remove();
        }
    }

    /**
     * 加载自定义控件元数据，用于二维码加载
     * 
     * @param e 事件参数
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // 记录开始时间
        startTime = System.currentTimeMillis();
        // This event runs before beforeBindData, so the timestamp taken here starts the duration
        // logged there.
        logger.info("OnePerOneQrCode.beforeBindData.startTime F==>{}", startTime);

        RequestContext requestContext = RequestContext.get();
        if (null != requestContext && null != requestContext.getUserId()) {
            requestContextAll = requestContext;
        }
        // The event source is the form's show parameter, which provides the same custom parameters
        // that beforeBindData reads from the view.
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();

        // 获取设定的免登录保存设备信息设置
        String isSaveDeviceInfo = (String)formShowParameter.getCustomParam("issavedeviceinfo");

        Long contentid = (Long)formShowParameter.getCustomParam("contentid");

        Long evalTaskId = (Long)formShowParameter.getCustomParam("taskid");

        // 查询取有配置的评价任务配置信息
        DynamicObject evalTaskOriginObj = evalTaskDomainService.getEvalTaskOriginByContentId(contentid);

        // The same query beforeBindData runs, so both events see the rows in the same order and
        // produce the same index-based keys.
        List<DynamicObject> evalSubTaskList = getAnonEvalSubTaskList(formShowParameter, contentid);

        // 处理id、key、name
        List<Map<String, Object>> items = IntStream.range(0, evalSubTaskList.size()).mapToObj((index) -> {
            DynamicObject evalSubTask = evalSubTaskList.get(index);

            FlexPanelAp contentAp = getQrFlexPanelAp(evalSubTask, index, isSaveDeviceInfo, evalTaskOriginObj);

            // createControl turns each panel's metadata into a map that is added under the
            // top-level container.
            return contentAp.createControl();

        }).collect(Collectors.toList());
        QRCODE_MSG_RECORDER.remove();

        // 最上级容器
        Map<String, Object> mapHead = new HashMap<>();
        // This id must equal the key beforeBindData passes to getControl, because that is where
        // the runtime controls are added.
        mapHead.put("id", "myfieldcontainer");
        mapHead.put("items", items);

        // 添加行容器到最上级容器
        e.getItems().add(mapHead);
    }

    /**
     * 获取匿名评价子任务列表
     * @param formShowParameter 打开页面参数
     * @param contentId 评价任务内容id
     * @return 匿名评价子任务列表
     */
    private List<DynamicObject> getAnonEvalSubTaskList(FormShowParameter formShowParameter, Long contentId) {
        // Rows are filtered by task, by removemark "0" and by the given content id.
        Long evalTaskId = (Long)formShowParameter.getCustomParam("taskid");
        QFilter taskIdFilter = new QFilter("evaltask", "=", evalTaskId);
        QFilter removedFilter = new QFilter("removemark", "=", "0");
        QFilter contentIdFilter = new QFilter("taskcontentid", "=", contentId);
        // Rows are sorted by evalmainbodyseq, then by evaluatornumber; the list position of each
        // row becomes the index in every control key.
        return Arrays.asList(PAGE_BES_TRACK_EVALUATOR_ANON.query("evaluatornumber,evalbodynameanon,id,qrcodestatus",
            new QFilter[] {taskIdFilter, removedFilter, contentIdFilter}, "evalmainbodyseq asc,evaluatornumber asc"));
    }

    /**
     * 获取匿名评价子任务列表
     * @param formShowParameter 打开页面参数
     * @return 匿名评价子任务列表
     */
    private List<DynamicObject> getAnonEvalSubTaskList(FormShowParameter formShowParameter) {
        Long evalTaskId = (Long)formShowParameter.getCustomParam("taskid");
        QFilter taskIdFilter = new QFilter("evaltask", "=", evalTaskId);
        QFilter removedFilter = new QFilter("removemark", "=", "0");
        // Same filters and order without the content filter, so it returns the rows of all
        // contents, and taskcontentid is selected so that click can group them.
        return Arrays.asList(PAGE_BES_TRACK_EVALUATOR_ANON.query("evaluatornumber,evalbodynameanon,id,qrcodestatus,taskcontentid",
            new QFilter[] {taskIdFilter, removedFilter}, "evalmainbodyseq asc,evaluatornumber asc"));
    }

    /**
     * 获取二维码flexp布局ap对象
     * @param evalSubTask 评价子任务实体
     * @param index 索引
     * @param isSaveDeviceInfo 免登录免登录设备设置信息
     * @param evalTaskOriginObj 评价初始化任务
     * @return FlexPanelAp 二维码flexp布局ap对象
     */
    private FlexPanelAp getQrFlexPanelAp(DynamicObject evalSubTask, int index, String isSaveDeviceInfo,
        DynamicObject evalTaskOriginObj) {
        // The outer column panel for one row holds the QR panel, the caption label and,
        // optionally, the status panel, in that order.
        FlexPanelAp contentAp = new FlexPanelAp();
        contentAp.setDirection("column");
        contentAp.setAlignItems("center");
        contentAp.setGrow(0);
        // The Base64 custom style string is passed unchanged to the panel.
        contentAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbnNwYW4uXzJxbzQ5djk2e1xuICBtYXgtd2lkdGg6MTgwcHghaW1wb3J0YW50O1xufSJ9");
        contentAp.setShrink(0);
        Style flexStyle = new Style();
        Padding flexPadding = new Padding();
        flexPadding.setRight("50px");
        flexStyle.setPadding(flexPadding);
        // 设置边距
        Margin flexMargin = new Margin();
        flexMargin.setBottom("20px");
        flexStyle.setMargin(flexMargin);
        contentAp.setStyle(flexStyle);
        // Keys follow the pattern prefix plus index, for example "container3" for index 3.
        String containerTabPageId = "container" + index;
        contentAp.setKey(containerTabPageId);
        contentAp.setName(new LocaleString("container_" + index));

        getQRFlexAp(contentAp, index);

        LabelAp evalNameLabelAp = getEvalNameLabelAp(evalSubTask, index, evalTaskOriginObj);
        contentAp.getItems().add(evalNameLabelAp);

        // 如果选择评价邀请结果临时记录显示（二维码免登录设备信息），设置提示信息
        setQrcodeStatusAp(contentAp, isSaveDeviceInfo, index, evalSubTask);

        return contentAp;
    }

    /**
     * 获取二维码ap对象
     * @param contentAp 父容器
     * @param index 索引
     */
    private void getQRFlexAp(FlexPanelAp contentAp, int index) {
        FlexPanelAp qRFlexAp = new FlexPanelAp();
        String qRFlexApId = "qrflexap" + index;
        qRFlexAp.setKey(qRFlexApId);
        qRFlexAp.setName(new LocaleString("qrflexap_" + index));
        qRFlexAp.setClickable(true);
        // 二维码
        QRCodeAp qrCodeAp = getQRCodeAp(index);
        qRFlexAp.getItems().add(qrCodeAp);
        contentAp.getItems().add(qRFlexAp);
    }

    /**
     * 设置提示信息，如果选择评价邀请结果临时记录显示（二维码免登录设备信息）选项
     * @param contentAp 父容器
     * @param isSaveDeviceInfo 免登录免登录设备设置信息
     * @param index 索引
     * @param evalSubTask 评价子任务实体
     */
    private void setQrcodeStatusAp(FlexPanelAp contentAp, String isSaveDeviceInfo, int index,
        DynamicObject evalSubTask) {
        // A status panel is added only when the device-info setting equals "3"; otherwise the row
        // shows just the QR code and the caption.
        if (HRStringUtils.equals(isSaveDeviceInfo, "3")) {
            FlexPanelAp statusAp = new FlexPanelAp();
            statusAp.setDirection("row");
            statusAp.setAlignItems("center");
            String statusApId = "statusap" + index;
            statusAp.setKey(statusApId);
            statusAp.setId(statusApId);
            statusAp.setName(new LocaleString("statusap_" + index));
            LabelAp statusLabelAp = new LabelAp();
            String statusLabelId = "statuslabelap" + index;
            statusLabelAp.setKey(statusLabelId);
            // If this thread has no user context, the captured context is installed before
            // ResManager loads text.
            RequestContext rc = RequestContext.get();
            if (null == rc || null == rc.getUserId()) {
                RequestContext.set(requestContextAll);
            }
            // qrcodestatus "B" shows as used; any other value, including the "A" that click
            // writes, shows as pending.
            if (HRStringUtils.equals(evalSubTask.getString("qrcodestatus"), "B")) {
                statusLabelAp
                    .setName(new LocaleString(ResManager.loadKDString("已使用", "OnePerOneQrCode_1", "sihc-soeem-formplugin")));
                statusAp.getItems().add(statusLabelAp);
            } else {
                statusLabelAp
                    .setName(new LocaleString(ResManager.loadKDString("待使用", "OnePerOneQrCode_0", "sihc-soeem-formplugin")));
                statusAp.getItems().add(statusLabelAp);
            }
            contentAp.getItems().add(statusAp);
        }
    }

    /**
     * 获取重新生成二维码按钮
     * @param index 索引
     * @return 重新生成二维码按钮
     */
    private LabelAp getReGenerQrAp(int index) {
        // The key uses the "regenerqrlabelap" prefix that onGetControl, registerListener and click
        // look for.
        LabelAp reGenerQrAp = new LabelAp();
        reGenerQrAp.setForeColor("themeColor");
        String reGenerQrLabelId = "regenerqrlabelap" + index;
        reGenerQrAp.setKey(reGenerQrLabelId);
        reGenerQrAp.setClickable(true);
        RequestContext rc = RequestContext.get();
        if (null == rc || null == rc.getUserId()) {
            RequestContext.set(requestContextAll);
        }
        reGenerQrAp.setName(
            new LocaleString(ResManager.loadKDString("重新生成", "OnePerOneQrCode_2", "sihc-soeem-formplugin")));
        return reGenerQrAp;
    }

    /**
     * 获取二维码
     * @param index  索引
     * @return 二维码
     */
    private QRCodeAp getQRCodeAp(int index) {
        // 二维码
        QRCodeAp qrCodeAp = new QRCodeAp();
        // The key and the id are both "qrcode" + index, and beforeBindData looks the control up by
        // this key to set its URL.
        String qrCodeTabPageId = "qrcode" + index;
        qrCodeAp.setKey(qrCodeTabPageId);
        qrCodeAp.setName(new LocaleString("qrcode_" + index));
        qrCodeAp.setId(qrCodeTabPageId);
        return qrCodeAp;
    }

    /**
     * 获取评价子任务名称标签对象
     * @param evalSubTask 评价子任务
     * @param index 索引
     * @param evalTaskOriginObj 评价初始化任务
     * @return 评价子任务名称标签对象
     */
    private LabelAp getEvalNameLabelAp(DynamicObject evalSubTask, int index, DynamicObject evalTaskOriginObj) {
        // 标签内容
        LabelAp evalNameLabelAp = new LabelAp();
        // The fixed 128px width and centered text keep captions aligned under each QR code.
        evalNameLabelAp.setWidth(new LocaleString("128px"));
        evalNameLabelAp.setTextAlign("center");
        Style flexStyle = new Style();
        // 设置边距
        Margin flexMargin = new Margin();
        flexMargin.setTop("5px");
        flexStyle.setMargin(flexMargin);
        evalNameLabelAp.setStyle(flexStyle);
        String labelTabPageId = "label" + index;
        evalNameLabelAp.setKey(labelTabPageId);
        evalNameLabelAp.setId(labelTabPageId);

        RequestContext rc = RequestContext.get();
        if (null == rc || null == rc.getUserId()) {
            RequestContext.set(requestContextAll);
        }

        StringBuilder evalName = getEvalNameString(evalSubTask, evalTaskOriginObj);

        String labelName = evalName.toString();
        evalNameLabelAp.setName(new LocaleString(labelName));

        // Records the caption for this index; beforeBindData pairs it with the link of the same
        // index.
        QRCODE_MSG_RECORDER.get().put(index, labelName);
        return evalNameLabelAp;
    }

    /**
     * 获取评价子任务名称字符串
     * @param evalSubTask 评价子任务
     * @param evalTaskOriginObj 评价初始化任务
     * @return 评价子任务名称字符串
     */
    private StringBuilder getEvalNameString(DynamicObject evalSubTask, DynamicObject evalTaskOriginObj) {

        // 获取评价任务免登录设置参数
        String noLoginSettingParam = evalTaskDomainService.getNoLoginSettingParam(evalTaskOriginObj);

        // When the setting is "3", only the anonymous body name is used; otherwise the result is
        // name, "-", then the localized evaluator text. For example, name "A" and evaluator number
        // "2" give "A-" followed by that text; with an empty name only the evaluator text remains.
        StringBuilder evalName = new StringBuilder();
        if (HRStringUtils.isNotEmpty(evalSubTask.getString("evalbodynameanon"))) {
            evalName.append(evalSubTask.getString("evalbodynameanon"));
            if (!"3".equals(noLoginSettingParam)) // 免登录模式设备信息临时记录不需要加分隔符
            {
                evalName.append("-");
            }
        }

        // 评价者
        String evaluatorName = ResManager.loadKDString("评价者%s", "OnePerOneQrCode_3", "sihc-soeem-formplugin",
            new Object[] {evalSubTask.getString("evaluatornumber")});
        if (!"3".equals(noLoginSettingParam)) // 免登录模式设备信息临时记录不需要加评价者信息
        {
            evalName.append(evaluatorName);
        }
        return evalName;
    }

    /**
     * 获取二维码链接
     * @param anonEvalSubTaskList 匿名题评价子任务
     * @param index 索引
     * @return 二维码链接
     */
    private String getQRCodeURL(List<DynamicObject> anonEvalSubTaskList, int index) {

        // The index is the same list position used in the control keys.
        DynamicObject anonEvalSubTask = anonEvalSubTaskList.get(index);

        AnonyEvalLinkParam anonyEvalLinkParam = new AnonyEvalLinkParam();
        anonyEvalLinkParam.setEvalNum(anonEvalSubTask.getString("evaluatornumber"));
        anonyEvalLinkParam.setMobilePage(mobilePage);
        // The task id and no-login setting are read from this view's show parameter.
        anonyEvalLinkParam.setEvalTaskId(this.getView().getFormShowParameter().getCustomParam("taskid").toString());
        anonyEvalLinkParam.setLoginConfigNumber(loginConfigNumber);
        // The anonymous body name field is passed as the body id.
        anonyEvalLinkParam.setEvalBodyId(anonEvalSubTask.getString("evalbodynameanon"));
        anonyEvalLinkParam.setHasEvaluator(true);
        anonyEvalLinkParam.setOpenFormType(openFormType);
        anonyEvalLinkParam.setUrlSource(urlSource);
        anonyEvalLinkParam.setNeedLogin(needLogin);
        anonyEvalLinkParam.setNoLoginSetting((String)this.getView().getFormShowParameter().getCustomParam("issavedeviceinfo"));
        return EVALLINKSERVICE.genEvalLink(anonyEvalLinkParam);
    }

    /**
     * 动态加载controller
     *
     * @param e 加载控件参数
     */
    public void onGetControl(OnGetControlArgs e) {
        // Keys are matched with contains against every index; for example, "label10" also matches
        // "label1", but both matches create the same kind of Label for e.getKey(), so the result
        // is the same.
        String key = e.getKey();
        List<DynamicObject> anonEvalSubTaskList =
            (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("anonevaluatorcol"));
        // The list size from the page cache limits which indices are checked.
        for (int index = 0; index < anonEvalSubTaskList.size(); index++) {
            // 重新生成二维码标签
            if (key.contains("regenerqrlabelap" + index)) {
                Label label = new Label();
                label.setKey(e.getKey());
                label.setView(this.getView());
                label.addClickListener(this);

                e.setControl(label);
            }

            // 大图
            if (key.contains("qrflexap" + index)) {
                Container qrFlexAp = new Container();
                qrFlexAp.setKey(e.getKey());
                qrFlexAp.setView(this.getView());
                qrFlexAp.addClickListener(this);

                e.setControl(qrFlexAp);
            }

            // 任务名称
            if (key.contains("label" + index)) {
                Label label = new Label();
                label.setKey(e.getKey());
                label.setView(this.getView());
                label.addClickListener(this);

                e.setControl(label);
            }

            // 使用状态
            if (key.contains("statuslabelap" + index)) {
                Label statusLabel = new Label();
                statusLabel.setKey(e.getKey());
                statusLabel.setView(this.getView());
                statusLabel.addClickListener(this);

                e.setControl(statusLabel);
            }
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // On the first request the cache has not been filled yet by beforeBindData, so there are
        // no index-keyed labels to wire up.
        if (Objects.isNull(getPageCache().get("anonevaluatorcol"))) {
            return;
        }
        // 获取加载的二维码信息
        List<DynamicObject> anonEvalSubTaskList =
            (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("anonevaluatorcol"));

        // 给每个重新生成标签添加监听事件
        for (int index = 0; index < anonEvalSubTaskList.size(); index++) {
            // Wires clicks for each "regenerqrlabelap" + index key, one per cached row.
            Label label = getControl("regenerqrlabelap" + index);
            label.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        try {
            String qrCodeURL;
            // Takes the trailing digits of the key as the row index; for example, "qrflexap12"
            // gives "12".
            Pattern pattern = Pattern.compile("\\d+$"); // 添加 $ 确保匹配的是末尾的数字
            Matcher matcher = pattern.matcher(key);

            // Rows are queried again for all contents rather than read from the cache, so the
            // reset below applies to every content.
            List<DynamicObject> anonEvalSubTaskList = getAnonEvalSubTaskList(this.getView().getFormShowParameter());
            // 根据taskcontentid字段进行分组
            Map<Long, List<DynamicObject>> groupedByTaskContentId = anonEvalSubTaskList.stream()
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("taskcontentid")));
            // Each group keeps the evalmainbodyseq and evaluatornumber order, so the same position
            // refers to the matching evaluator in each content.
            List<List<DynamicObject>> anonEvalSubTaskLists = new ArrayList<>(groupedByTaskContentId.values());
            // 重新生成
            if (key.contains("regenerqrlabelap") && matcher.find()) {
                String number = matcher.group(); // 获取匹配到的数字
                List<DynamicObject> anonEvaluatorByContent = Lists.newArrayListWithExpectedSize(10);
                for (List<DynamicObject> evalSubTaskList : anonEvalSubTaskLists) {
                   // Takes the row at the clicked index from each content group; every group must
                   // have more than that many rows, or get throws IndexOutOfBoundsException.
                   DynamicObject anonEvaluator = evalSubTaskList.get(Integer.parseInt(number));
                   // "A" is the status that setQrcodeStatusAp shows as pending.
                   anonEvaluator.set("qrcodestatus", "A");
                   anonEvaluatorByContent.add(anonEvaluator);
                }
                // Writes all the reset rows in one call.
                TRACK_EVALUATOR_ANON_ENTITY_SERVICE.updateAonQrStatus(anonEvaluatorByContent.toArray(new DynamicObject[anonEvalSubTaskLists.size()]));
                // The clicked label is hidden once the reset has been saved.
                this.getView().setVisible(false, key);
                // Only the label text changes, to match the status just written, without
                // rebuilding the layout.
                Label statusLabel = getControl("statuslabelap" + number);
                statusLabel.setText(ResManager.loadKDString("待使用", "OnePerOneQrCode_0", "sihc-soeem-formplugin"));
            }

            // 放大二维码
            if (key.contains("qrflexap") && matcher.find()) {
                // The enlarged view uses the cached rows of the current content, whose order
                // matches the clicked key's index.
                List<DynamicObject> anonEvalSubTaskPageCache =
                    (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("anonevaluatorcol"));

                String number = matcher.group(); // 获取匹配到的数字
                DynamicObject anonEvaluator = anonEvalSubTaskPageCache.get(Integer.parseInt(number));

                FormShowParameter formShowParameter = this.getView().getFormShowParameter();

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soeem_enlargeqrcode");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The link is generated again with the same parameters as the QR code on the page.
                qrCodeURL = getQRCodeURL(anonEvalSubTaskPageCache, Integer.parseInt(number));
                showParameter.setCustomParam("qrcodeurl", qrCodeURL);

                // 查询取有配置的评价任务配置信息
                Long evalTaskId = (Long)formShowParameter.getCustomParam("taskid");
                DynamicObject evalTaskOriginObj = evalTaskDomainService.getEvalTaskOriginByContentId(
                    (Long)formShowParameter.getCustomParam("contentid"));
                // The modal caption uses the same name rules as the label under the QR code, but
                // it is not blanked when there is only one code.
                showParameter.setCaption(getEvalNameString(anonEvaluator, evalTaskOriginObj).toString());
                this.getView().showForm(showParameter);
            }
        } catch (Exception exception) {
            throw exception;
        }

    }
}
