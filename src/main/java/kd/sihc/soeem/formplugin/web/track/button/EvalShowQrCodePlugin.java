/*
 * Builds the QR codes shown for one evaluation task. beforeBindData loads the task named by the
 * taskid custom parameter and hides all eight panels. It then branches on the task's
 * real-or-anonymous flag and on the first content row's specificevaluator, and fills numbered
 * slots (flexpanelap, labelap, qrcodeap, url, textname) with links from EvalLinkService. Every
 * generated link is also pushed into a per-thread list, which is handed to the parent view as the
 * qrCodeInfo custom parameter and then cleared. A click on qrcodeclickN reads slot N's stored url
 * and textname to open an enlarged modal view.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.login.link.EvalLinkService;
import kd.hrmp.bes.business.domain.login.link.bo.AnonyEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.GenEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.RealEvalLinkParam;
import kd.hrmp.bes.common.enums.EvaluatorType;
import kd.sihc.soeem.formplugin.web.track.qrcode.EvalQrCodeInfo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 查看二维码动态表单插件 动态表单插件入口类
 */
public class EvalShowQrCodePlugin extends AbstractFormPlugin implements ClickListener {

    private static final String KEY_MYFIELDCONTAINER = "myfieldcontainer";

    /**
     * 测评任务 服务
     */
    private static final HRBaseServiceHelper BES_EVALTASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    /**
     * 测评登录服务
     */
    private static final EvalLinkService EVALLINKSERVICE = new EvalLinkService();

    private static Log LOG = LogFactory.getLog(EvalShowQrCodePlugin.class);

    /**
     * Collects an EvalQrCodeInfo for every link generated during one beforeBindData call. The
     * field is static and per-thread, so it is removed after the list is handed to the parent, and
     * the next form built on the same thread starts empty.
     */
    private static final ThreadLocal<List<EvalQrCodeInfo>> QRCODE_RECORDER = ThreadLocal.withInitial(Lists::newArrayList);


    /**
     * 匿名测评二维码
     *
     * @param contentCol
     * @param taskId
     */
    private void setAnonQrCode(DynamicObjectCollection contentCol, Long taskId) {
        // Expects at least one content row, and only the first row's specificevaluator is
        // consulted. Values other than 10 and 20 generate no code at all.
        String specificEvaluator = contentCol.get(0).getString("specificevaluator");
        DynamicObject contentDy = contentCol.get(0);
        /**
         * 测评对象定制化
         * 当测评对象定制化选项选择为是时，取主体数据
         */
        if (HRStringUtils.equals(specificEvaluator, "10")) {
            // 判断是否是真实测评  下面是匿名
            setAnonMainBody(contentDy, taskId);
        }

        /**
         * 当测评对象定制化选项选择非是（即为否）时，无具体评估者
         */
        if (HRStringUtils.equals(specificEvaluator, "20")) {
            // 如果不存在 具体评估者 只显示一个二维码
            this.getView().setVisible(true, "flexpanelap1");
            this.getView().setVisible(false, "labelap1");
            // The instance-initializer block on an anonymous subclass sets the link fields. taskId
            // is captured and toString is called on it, so it must be non-null.
            AnonyEvalLinkParam anonyEvalLinkParam = new AnonyEvalLinkParam() {
                {
                    setMobilePage("soeem_evalonlinepc_mobile");
                    setEvalTaskId(taskId.toString());
                    setLoginConfigNumber("soeem_eval");
                    setHasEvaluator(false);
                    setOpenFormType("2");
                    setUrlSource("1");
                }
            };
            // 测评二维码链接生成
            this.genSetUrl(anonyEvalLinkParam);
        }
    }

    /**
     * 获取匿名测评二维码
     *
     * @param contentDy
     * @param taskId
     */
    private void setAnonMainBody(DynamicObject contentDy, Long taskId) {
        // Each distinct evaluated-body name gets its own slot. With no names, a single uncaptioned
        // code is produced instead.
        List<String> anonMainBodyList = getAnonMainBodyList(contentDy);
        if (anonMainBodyList.isEmpty()) {
            setNoNeedMainBodyUrl(taskId, contentDy);
        } else {
            // Computed once, outside the loop, because every body's link shares the task's
            // anonymous mode.
            Boolean isNeedLogin = setIsNeedLogin(contentDy);
            // Slots are 1-based, so body i lands in flexpanelap i, labelap i, qrcodeap i, url i
            // and textname i. For example, three distinct names fill slots 1 to 3, and the rest
            // stay hidden; the form has eight slots, so bodies past the eighth get none.
            for (int i = 1; i <= Math.min(anonMainBodyList.size(), 8); i++) {
                this.getView().setVisible(true, "flexpanelap" + i);
            }
            for (int index = 1; index <= Math.min(anonMainBodyList.size(), 8); index++) {
                Label label = this.getView().getControl("labelap" + index);
                label.setText(anonMainBodyList.get(index - 1));
                this.getModel().setValue("textname" + index, anonMainBodyList.get(index - 1));
                // Copied to an effectively final local because the anonymous subclass below cannot
                // capture the changing loop variable.
                int finalIndex = index;
                AnonyEvalLinkParam anonyEvalLinkParam = new AnonyEvalLinkParam() {
                    {
                        setMobilePage("soeem_evalonlinepc_mobile");
                        setEvalTaskId(taskId.toString());
                        setLoginConfigNumber("soeem_eval");
                        // The body name itself is passed as the evaluated-body id of the link.
                        setEvalBodyId(anonMainBodyList.get(finalIndex - 1));
                        setHasEvaluator(true);
                        setOpenFormType("2");
                        setUrlSource("1");
                        setNeedLogin(isNeedLogin);
                        // The no-login setting is attached only when setIsNeedLogin returned
                        // false, that is when anonmode is 20.
                        if (isNeedLogin.equals(false)) {
                            setNoLoginSetting(contentDy.getString("nologinsetting"));
                        }
                    }
                };
                String annoUrl = EVALLINKSERVICE.genEvalLink(anonyEvalLinkParam);
                QRCode qrCodeAp = this.getView().getControl("qrcodeap" + index);
                qrCodeAp.setUrl(annoUrl);
                this.getModel().setValue("url" + index, annoUrl);
                // Recorded with the body name as its message, unlike genSetUrl, which records the
                // link alone.
                QRCODE_RECORDER.get().add(new EvalQrCodeInfo(annoUrl, anonMainBodyList.get(index - 1)));
            }
        }
    }

    /**
     * 获取匿名测评对象的集合
     *
     * @param contentDy
     * @return
     */
    private List<String> getAnonMainBodyList(DynamicObject contentDy) {
        // Keeps first-seen order and drops repeats with a contains check. For example, names A, B,
        // A give the list [A, B], so two codes.
        List<String> anonMainBodyList = Lists.newArrayListWithExpectedSize(10);
        DynamicObjectCollection anonEvalutorCol = contentDy.getDynamicObjectCollection("evaluatoranonsubentry");
        for (DynamicObject anonEvalutar : anonEvalutorCol) {
            String anonMainBody = anonEvalutar.getString("evalbodynameanon");
            if (!anonMainBodyList.contains(anonMainBody)) {
                anonMainBodyList.add(anonMainBody);
            }
        }
        return anonMainBodyList;
    }

    /**
     * 不存在匿名评估者 生成一个链接
     *
     * @param taskId
     * @param contentDy
     */
    private void setNoNeedMainBodyUrl(Long taskId, DynamicObject contentDy) {
        // A single code with no caption: show slot 1 and hide its label.
        this.getView().setVisible(true, "flexpanelap1");
        this.getView().setVisible(false, "labelap1");
        Boolean isNeedLogin = setIsNeedLogin(contentDy);
        AnonyEvalLinkParam anonyEvalLinkParam = new AnonyEvalLinkParam() {
            {
                setMobilePage("soeem_evalonlinepc_mobile");
                setEvalTaskId(taskId.toString());
                setHasEvaluator(true);
                setLoginConfigNumber("soeem_eval");
                setOpenFormType("2");
                setUrlSource("1");
                setNeedLogin(isNeedLogin);
                if (isNeedLogin.equals(false)) {
                    setNoLoginSetting(contentDy.getString("nologinsetting"));
                }
            }
        };
        // 测评二维码链接生成
        this.genSetUrl(anonyEvalLinkParam);
    }

    /**
     * Returns false only when anonmode equals 20; any other value means login is required.
     */
    private Boolean setIsNeedLogin(DynamicObject contentDy) {
        String anonmode = contentDy.getString("anonmode");
        if (HRStringUtils.equals("20", anonmode)) {
            return false;
        }
        return true;
    }

    /**
     * 生成二维码
     *
     * @param anonyEvalLinkParam
     */
    private void genSetUrl(GenEvalLinkParam anonyEvalLinkParam) {
        // 测评二维码链接生成
        String annoUrl = EVALLINKSERVICE.genEvalLink(anonyEvalLinkParam);
        // Always writes to slot 1. Its callers use it only where exactly one code is shown.
        QRCode qrCodeAp = this.getView().getControl("qrcodeap1");
        qrCodeAp.setUrl(annoUrl);
        this.getModel().setValue("url1", annoUrl);
        QRCODE_RECORDER.get().add(new EvalQrCodeInfo(annoUrl));
    }

    /**
     * 生成二维码
     *
     * @param anonyEvalLinkParam
     */
    private void genRealSetUrl(GenEvalLinkParam anonyEvalLinkParam, String qrCodeControlId, String index) {
        // 测评二维码链接生成
        String annoUrl = EVALLINKSERVICE.genEvalLink(anonyEvalLinkParam);
        QRCode qrCodeAp = this.getView().getControl(qrCodeControlId);
        qrCodeAp.setUrl(annoUrl);
        this.getModel().setValue("url" + index, annoUrl);
        // The message depends on the slot: 1 gets the internal-user text, 2 the external-user
        // text, and any other index leaves it empty.
        String qrCodeMsg = "";
        if (HRStringUtils.equals(index, "1")) {
            qrCodeMsg = ResManager.loadKDString("内部用户码", "EvalShowQrCodePlugin_0", "sihc-soeem-formplugin");
        }
        if (HRStringUtils.equals(index, "2")) {
            qrCodeMsg = ResManager.loadKDString("外部用户码", "EvalShowQrCodePlugin_1", "sihc-soeem-formplugin");
        }
        QRCODE_RECORDER.get().add(new EvalQrCodeInfo(annoUrl, qrCodeMsg));
    }

    /**
     * 是否有外部评估者
     *
     * @param contentCol
     */
    private boolean isHaveOuterEval(DynamicObjectCollection contentCol) {
        boolean isHaveOuterEval = false;
        for (DynamicObject contentDy : contentCol) {
            DynamicObjectCollection evalRealColl = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            // A real-evaluator entry counts as external when its outevaluator_tag is non-empty and
            // not 0. The flag is reassigned per content row, and the break keeps the first true
            // result.
            isHaveOuterEval = evalRealColl.stream().anyMatch(evalReal -> !HRStringUtils.isEmpty(evalReal.getString("outevaluator_tag")) && !HRStringUtils.equals("0", evalReal.getString("outevaluator_tag")));
            // 只要有一个是外部评估者 就显示对应的二维码
            if (isHaveOuterEval) {
                break;
            }
        }
        return isHaveOuterEval;
    }

    /**
     * 是否内部评估者
     *
     * @param contentCol
     */
    private boolean isHaveInnerEval(DynamicObjectCollection contentCol) {
        boolean isHaveInnerEval = false;
        for (DynamicObject contentDy : contentCol) {
            DynamicObjectCollection evalRealColl = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            // An entry counts as internal when its inevaluator collection has at least one
            // element. As in isHaveOuterEval, the loop stops at the first matching content row.
            isHaveInnerEval = evalRealColl.stream().anyMatch(evalReal -> !evalReal.getDynamicObjectCollection("inevaluator").isEmpty());
            // 只要有一个是内部评估者 就显示对应的二维码
            if (isHaveInnerEval) {
                break;
            }
        }
        return isHaveInnerEval;
    }

    /**
     * 真实测评二维码
     *
     * @param contentCol
     * @param taskId
     */
    private void setRealQrCode(DynamicObjectCollection contentCol, Long taskId) {
        // As in setAnonQrCode, only the first content row's specificevaluator decides the layout.
        String specificEvaluator = contentCol.get(0).getString("specificevaluator");
        /**
         * 测评对象定制化
         * 当测评对象定制化选项选择为是时，取主体数据
         */
        if (HRStringUtils.equals(specificEvaluator, "10")) {
            // 判断是否是真实测评 下面是真实测评  组织者在线测评、具体评估者在线测评
            setHaveEvaluator(contentCol, taskId);
        }

        /**
         * 当测评对象定制化选项选择非是（即为否）时，无具体评估者
         */
        if (HRStringUtils.equals(specificEvaluator, "20")) {
            // 如果不存在 具体评估者 只显示一个二维码
            this.getView().setVisible(true, "flexpanelap1");
            this.getView().setVisible(false, "labelap1");
            RealEvalLinkParam realEvalLinkParam = new RealEvalLinkParam() {
                {
                    setMobilePage("soeem_evalonlinepc_mobile");
                    setEvalTaskId(taskId.toString());
                    setLoginConfigNumber("soeem_eval");
                    setHasEvaluator(false);
                    setOpenFormType("2");
                    setUrlSource("1");
                }
            };
            // 测评二维码链接生成
            this.genSetUrl(realEvalLinkParam);
            // Sets the caption that the enlarged view will show for the single code in slot 1.
            this.getModel().setValue("textname1", ResManager.loadKDString("内部用户码", "EvalShowQrCodePlugin_0", "sihc-soeem-formplugin"));
        }
    }

    /**
     * 存在具体评估者
     *
     * @param contentCol
     * @param taskId
     */
    private void setHaveEvaluator(DynamicObjectCollection contentCol, Long taskId) {
        // Counts how many of the two fixed slots were filled: 1 is always internal and 2 is always
        // external, whichever exist.
        int flexNum = 0;
        boolean isHaveInnerEval = this.isHaveInnerEval(contentCol);
        boolean isHaveOuterEval = this.isHaveOuterEval(contentCol);
        // 有内部评估者
        if (isHaveInnerEval) {
            String index = "1";
            this.getView().setVisible(true, "flexpanelap" + index);
            // The link is generated and recorded before the caption is set, so the recorded order
            // is internal first, then external.
            this.setRealUrl(taskId, EvaluatorType.SYSTEM_IN, "qrcodeap" + index, index);
            // 内部
            this.getModel().setValue("textname" + index, ResManager.loadKDString("内部用户码", "EvalShowQrCodePlugin_0", "sihc-soeem-formplugin"));
            flexNum++;
        }
        // 有外部评估者
        if (isHaveOuterEval) {
            String index = "2";
            this.getView().setVisible(true, "flexpanelap" + index);
            this.setRealUrl(taskId, EvaluatorType.SYSTEM_OUT, "qrcodeap" + index, index);
            // 外部
            this.getModel().setValue("textname" + index, ResManager.loadKDString("外部用户码", "EvalShowQrCodePlugin_1", "sihc-soeem-formplugin"));
            flexNum++;
        }
        // With exactly one code, the captions are hidden and that code's recorded message is
        // cleared; it is entry 0 because only one was recorded on this path. With no evaluators,
        // flexNum stays 0 and nothing is shown.
        if (flexNum == 1) {
            this.getView().setVisible(false, "labelap1");
            this.getView().setVisible(false, "labelap2");
            QRCODE_RECORDER.get().get(0).setQrCodeMsg("");
        }
    }

    /**
     * 生成真实测评二维码
     *
     * @param taskId
     * @param evaluatorType
     * @param qrCodeControlId
     * @param index
     */
    private void setRealUrl(Long taskId, EvaluatorType evaluatorType, String qrCodeControlId, String index) {
        // Differs from the single real link only by carrying the evaluator type and marking that
        // evaluators exist.
        RealEvalLinkParam realEvalLinkParam = new RealEvalLinkParam() {
            {
                setMobilePage("soeem_evalonlinepc_mobile");
                setEvalTaskId(taskId.toString());
                // 评估者类型
                setEvaluatorType(evaluatorType);
                setLoginConfigNumber("soeem_eval");
                setHasEvaluator(true);
                setOpenFormType("2");
                setUrlSource("1");
            }
        };
        // 测评二维码链接生成
        this.genRealSetUrl(realEvalLinkParam, qrCodeControlId, index);
    }

    @Override
    public void beforeBindData(EventObject e) {
        QRCODE_RECORDER.remove();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The cast requires the caller to pass taskid as a Long.
        Long taskId = (Long) formShowParameter.getCustomParam("taskid");
        LOG.info("EvalShowQrCodePlugin beforeBindData:{}", taskId);
        DynamicObject taskDy = BES_EVALTASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskId));
        // 测评内容分录
        DynamicObjectCollection contentCol = taskDy.getDynamicObjectCollection("contententryentity");
        // 匿名标签
        String anonymousFlag = taskDy.getString("realorcryptonym");
        // Hides all eight panels first, so only the slots filled below become visible.
        this.hidePanels();
        // 1是真实测评
        if (HRStringUtils.equals(anonymousFlag, "1")) {
            this.setRealQrCode(contentCol, taskId);
        }
        // 2是匿名测评
        if (HRStringUtils.equals(anonymousFlag, "2")) {
            this.setAnonQrCode(contentCol, taskId);
        }

        // The recorded codes go to the parent's show parameter, and cacheFormShowParameter is
        // called so the added value is kept. The thread list is then removed so it doesn't carry
        // over.
        List<EvalQrCodeInfo> evalQrCodeInfoList = QRCODE_RECORDER.get();
        if (CollectionUtils.isNotEmpty(evalQrCodeInfoList)) {
            IFormView parentView = this.getView().getParentView();
            if (Objects.nonNull(parentView)) {
                parentView.getFormShowParameter().setCustomParam("qrCodeInfo", evalQrCodeInfoList);
                parentView.cacheFormShowParameter();
            }
            QRCODE_RECORDER.remove();
        }
    }

    private void hidePanels() {
        for (int index = 1; index <= 8; index++) {
            this.getView().setVisible(false, "flexpanelap" + index);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Keys qrcodeclick1 to qrcodeclick8 are registered in registerListener; the trailing
        // digits select the slot.
        if (key.contains("qrcodeclick")) {
            //创建一个Pattern对象，并将正则表达式编译成一个Pattern实例
            Pattern pattern = Pattern.compile("\\d+$");
            // 创建一个Matcher对象来将Pattern实例与要匹配的字符串相关联
            Matcher matcher = pattern.matcher(key);
            // 使用find方法来在字符串中查找下一个模式匹配项
            if (matcher.find()) {
                // 获取匹配到的数字部分
                String number = matcher.group();
                // For example, key qrcodeclick2 yields number 2, so url2 becomes the modal's
                // qrcodeurl and textname2 becomes its caption.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soeem_enlargeqrcode");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("qrcodeurl", this.getModel().getValue("url" + number).toString());
                showParameter.setCaption(this.getModel().getValue("textname" + number).toString());
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The eight listeners match the eight panels hidden in hidePanels.
        for (int index = 1; index <= 8; index++) {
            this.addClickListeners("qrcodeclick" + index);
        }
    }

}
