/*
 * Handles the save operation of a batch-setting form for choice-type indicators; other operations
 * go only to the base class. On save it reads four optional settings: whether the rater's comment
 * is required, the PC layout, the mobile layout and the reason-required flag. If all four are
 * empty it shows a tip and stays open. Otherwise it returns only the filled settings to the parent
 * view, keyed by their field names, and closes.
 */
package kd.sihc.soeem.formplugin.web.task.cont.setindicators;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Desc 选择型批量设置插件
 */
public class TaskOpenSelectBatchSettingPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String isRequired = dataEntity.getString("isrequired");
            String layout = dataEntity.getString("pclayout");
            String mobLayout = dataEntity.getString("moblayout");
            String reasonRequired = dataEntity.getString("isresrequired");
            // The form is blocked only when every field is empty; for example, filling just
            // moblayout passes and returns a one-entry map.
            if (HRStringUtils.isEmpty(isRequired) && HRStringUtils.isEmpty(layout)
                    && HRStringUtils.isEmpty(reasonRequired) && HRStringUtils.isEmpty(mobLayout)) {
                String message = ResManager.loadKDString("未填写任何配置信息。", "TaskOpenSelectBatchSettingPlugin_0",
                        "sihc-soeem-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
                return;
            }
            // 返回数据到父页面
            Map<String, String> map = new HashMap<>(3);
            if (HRStringUtils.isNotEmpty(isRequired)) {
                // 评分人评语是否必填
                map.put("isrequired", isRequired);
            }
            if (HRStringUtils.isNotEmpty(layout)) {
                //指标排列方式：pc端
                map.put("pclayout", layout);
            }
            if (HRStringUtils.isNotEmpty(mobLayout)) {
                //指标排列方式：手机端
                map.put("moblayout", mobLayout);
            }
            if (HRStringUtils.isNotEmpty(reasonRequired)) {
                //评分人分数为%1%时，原因必填
                map.put("isresrequired", reasonRequired);
            }
            // The data is handed to the parent before the form closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
