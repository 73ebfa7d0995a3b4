// Stand-in for the evaluation-service library's checks of a task's contents: each content needs a template,
// and the weights of its score indicators must add up to 100 when it sums by weight ("1").
package kd.hrmp.bes.business.domain.checkservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskContCheckHelper {
    private EvalTaskContCheckHelper() {
    }

    /** A missing template stops with a tip (type 0); weights off 100 list every content in a message (type 1). */
    public static CheckValidateMsg scoreIndicatorSetSaveCheck(DynamicObject task) {
        CheckValidateMsg msg = new CheckValidateMsg();
        List<String> weightMsgs = new ArrayList<>();
        for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
            if (content.getLong("evaltemp") == 0L) {
                msg.setPass(false);
                msg.setNoteType(0);
                msg.getMsgList().add(String.format(ResManager.loadKDString("请为测评内容“%s”选择测评模板。",
                        "EvalTaskContCheckHelper_0", "hrmp-bes-business"), content.getString("contentname")));
                return msg;
            }
            BigDecimal weight = content.getDynamicObjectCollection("indicatorsubentry").stream()
                    .filter(indicator -> "0".equals(indicator.getString("areacode")) && indicator.getBigDecimal("weight") != null)
                    .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if ("1".equals(content.getString("calcmethod")) && weight.compareTo(BigDecimal.valueOf(100)) != 0) {
                weightMsgs.add(String.format(ResManager.loadKDString("测评内容“%1$s”的指标权重之和为%2$s%%，应为100%%。",
                        "EvalTaskContCheckHelper_1", "hrmp-bes-business"), content.getString("contentname"), weight.stripTrailingZeros().toPlainString()));
            }
        }
        if (!weightMsgs.isEmpty()) {
            msg.setPass(false);
            msg.setNoteType(1);
            msg.setMsgList(weightMsgs);
        }
        return msg;
    }

    /** Marks the template field of the content page when its content has none. */
    public static void showContPageFieldTip(IFormView view, IFormView contentView, String formId) {
        if (contentView == null || !formId.equals(contentView.getFormShowParameter().getFormId())) {
            return;
        }
        Object contentId = contentView.getFormShowParameter().getCustomParam("contententryentityid");
        for (DynamicObject content : view.getModel().getEntryEntity("contententryentity")) {
            if (String.valueOf(content.get("id")).equals(String.valueOf(contentId)) && content.getLong("evaltemp") == 0L) {
                FieldTip tip = new FieldTip();
                tip.setFieldKey("evaltemp");
                tip.setTip(ResManager.loadKDString("值不能为空", "EvalTaskContCheckHelper_2", "hrmp-bes-business"));
                contentView.showFieldTip(tip);
            }
        }
    }
}
