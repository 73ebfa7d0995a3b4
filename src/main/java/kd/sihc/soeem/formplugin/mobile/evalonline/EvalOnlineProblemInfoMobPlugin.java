/*
 * Renders the header of one question on the mobile online evaluation form: its position number,
 * type tag, name, description, required mark and group name. The question comes from the
 * indicatorinfo parameter, while the position is derived from two entries in the parent view's
 * page cache. The form must therefore be opened under a parent view whose cache already holds the
 * tab page list and the current tab page id. Controls with nothing to show are hidden, and
 * contentflex is revealed only at the end.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * @Description 评估在线填写问题描述
 */
public class EvalOnlineProblemInfoMobPlugin extends AbstractMobFormPlugin implements EvalPreviewConstants {
    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String indicator = (String) this.getView().getFormShowParameter().getCustomParam("indicatorinfo");
        EvalContentIndicatorDTO evalIndicatorInfo = EVAL_ONLINE_FORM_SERVICE.getEvalIndicatorInfo(indicator);
        String curTabPageId = this.getView().getParentView().getPageCache().get("cache_curtabpageid");
        String tabPageIdStr = this.getView().getParentView().getPageCache().get("cache_tabpageid");
        // The tab page list is stored as a JSON array string. getCurNum locates the current tab
        // page in it, and the label adds a trailing dot, so a result of 3 shows as "3.".
        List<String> tabPageIds = (List<String>) SerializationUtils.fromJsonString(tabPageIdStr, List.class);
        int curNum = EVAL_ONLINE_FORM_SERVICE.getCurNum(tabPageIds, curTabPageId);
        Label numLabel = (Label)this.getControl("num");
        numLabel.setText(curNum +".");

        //根据题目类型展示信息
        Label numValue = (Label)this.getControl("numvalue");
        Label type = (Label)this.getControl("indicatortype");
        String indicatorType = evalIndicatorInfo.getIndicatortype();
        // Switching on a String throws NullPointerException when the type is null. A code other
        // than A to D matches no case, so the type label is left as is and numvalue stays visible.
        switch (indicatorType) {
            case "A":
                type.setText(ResManager.loadKDString("【单选】", "EvalTempViewMulPlugin_0", "sihc-soeem-formplugin"));
                this.getView().setVisible(false, new String[] {"numvalue"});
                break;
            case "B":
                type.setText(ResManager.loadKDString("【多选】", "EvalTempViewMulPlugin_1", "sihc-soeem-formplugin"));
                this.getView().setVisible(false, new String[] {"numvalue"});
                break;
            case "C":
                type.setText(ResManager.loadKDString("【数值】", "EvalTempViewMulPlugin_2", "sihc-soeem-formplugin"));
                // Only numeric questions keep numvalue visible, showing the allowed range in
                // full-width parentheses; a minimum of 0 and a maximum of 100 gives （0 - 100）.
                String text = "（" + evalIndicatorInfo.getMinimum() + " - " + evalIndicatorInfo.getMaximum() + "）";
                numValue.setText(text);
                break;
            case "D":
                type.setText(ResManager.loadKDString("【简答】", "EvalTempViewMulPlugin_3", "sihc-soeem-formplugin"));
                this.getView().setVisible(false, new String[] {"numvalue"});
                break;
        }
        Label name = (Label)this.getControl("name");
        name.setText(evalIndicatorInfo.getIndicatorName());
        if (!HRStringUtils.isBlank(evalIndicatorInfo.getIndicatorDesc())) {
            this.getView().getModel().setValue("desc",evalIndicatorInfo.getIndicatorDesc());
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"desc"});
        }
        // 是否必填
        boolean isRequired = "1".equals(evalIndicatorInfo.getIsRequired());
        // Only the string "1" counts as required; null or any other value hides the must marker.
        if(isRequired) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"must"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"must"});
        }
        // 评估指标分组
        String groupName = (String) this.getView().getFormShowParameter().getCustomParam("cache_groupname");
        // The group label is hidden when the parameter is absent or empty, rather than showing
        // blank text.
        if (HRStringUtils.isEmpty(groupName)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"groupname"});
        } else {
            Label groupNameLab = (Label) this.getControl("groupname");
            groupNameLab.setText(groupName);
        }
        this.getView().setVisible(Boolean.TRUE, new String[] {"contentflex"});
    }
}
