/*
 * Fills a mobile detail card for one evaluated object from parameters passed in by the opening
 * form, before the model binds its data. The object-type parameter picks either the person panel
 * or the organization panel. Each branch hides the other panel, lets EvalViewFormService set the
 * status display, hides the score for status D, and builds the summary text from the parsed object
 * info and the field list decoded from discMapStr. The outer contentflex container is made visible
 * last, after the chosen panel is filled.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * @Description 评估在线填写被评估对象信息详情
 */
public class EvalOnlineObjectInfoMobPlugin extends AbstractMobFormPlugin implements EvalPreviewConstants {

    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String evalObjType = (String) this.getView().getFormShowParameter().getCustomParam("evaledobjtype");
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        String evalObjInfo = (String) this.getView().getFormShowParameter().getCustomParam("evalobjinfo");
        // discMapStr is a Base64-serialized map. Only the list under key true, the fields to show,
        // is read, and it is passed unchanged to the person or organization text builder.
        Map<Boolean, List<String>> discMap = (Map<Boolean, List<String>>) SerializationUtils
            .deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("discMapStr"));
        // 获取需展示的字段
        List<String> disField = discMap.get(true);
        // Only the exact type code "10" takes the person branch; every other value falls through
        // to the organization branch.
        if (HRStringUtils.equals("10", evalObjType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"perinfoflex"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"orginfoflex"});
            EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "per", status);
            EvalObjectPerDTO evalObjPerInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjPerInfo(evalObjInfo);
            String headSculpture = evalObjPerInfo.getPerHeadsculpture();
            Image avatar = (Image)getControl("headsculpture");
            // The avatar URL is set only when the stored head picture path is non-empty; otherwise
            // the image control keeps its default content.
            if (!HRStringUtils.isEmpty(headSculpture)) {
                String imageFullUrl = HRImageUrlUtil.getImageFullUrl(headSculpture);
                avatar.setUrl(imageFullUrl);
            }
            // 状态为D时不显示人员评分
            if (HRStringUtils.equals(status, "D")) {
                getView().setVisible(false, "perscore");
            }
            StringBuilder disCon = EVAL_VIEW_FORM_SERVICE.setPerInfoCon(evalObjPerInfo, disField);
            // The length check must come first, because deleteCharAt(-1) on an empty builder
            // throws; an empty result hides the perinfos field instead. For built text of length
            // 5, index 4 is dropped and four characters are written.
            if (disCon.length() > 0) {
                disCon.deleteCharAt(disCon.length() - 1);
                this.getView().getModel().setValue("perinfos", disCon.toString());
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"perinfos"});
            }
        } else {
            EvalObjectOrgDTO evalObjOrgInfo = EVAL_ONLINE_FORM_SERVICE.getEvalObjOrgInfo(evalObjInfo);
            this.getView().setVisible(Boolean.TRUE, new String[] {"orginfoflex"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"perinfoflex"});
            EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "org", status);
            if (HRStringUtils.equals(status, "D")) {
                getView().setVisible(false, "orgscore");
            }
            StringBuilder disCon = EVAL_VIEW_FORM_SERVICE.setOrgInfoCon(evalObjOrgInfo, disField);
            // Same guard as the person branch: the last character is removed only from non-empty
            // text, and empty text hides orginfos.
            if (disCon.length() > 0) {
                disCon.deleteCharAt(disCon.length() - 1);
                this.getView().getModel().setValue("orginfos", disCon.toString());
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"orginfos"});
            }
        }
        this.getView().setVisible(Boolean.TRUE, new String[] {"contentflex"});
    }
}
