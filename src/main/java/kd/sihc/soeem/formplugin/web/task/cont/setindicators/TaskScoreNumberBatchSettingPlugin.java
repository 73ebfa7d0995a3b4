/*
 * Batch-setting form for numeric-score indicators. After binding it reads two show parameters: it
 * pushes the score accuracy into the metadata of five numeric controls, and it hides the weight
 * field for calculation methods "2" and "3". On save it collects every field the user filled into
 * a map and returns it to the parent view. Numeric fields are sent as BigDecimal and the two
 * required flags as strings. If nothing was filled, it shows a tip and keeps the form open.
 */
package kd.sihc.soeem.formplugin.web.task.cont.setindicators;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Desc 数值型批量设置插件
 */
public class TaskScoreNumberBatchSettingPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The caller must pass scoreaccuracy as an integer custom parameter; the cast unboxes it.
        int sc = (int) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        // One nested map {item={sc=accuracy}} is built and reused for all five controls; for
        // example, accuracy 2 gives {item={sc=2}} on maximum, minimum, defaultmum and both reason
        // thresholds.
        Map<String, Object> fieldMap = new HashMap<>();
        Map<String, Object> itemMap = new HashMap<>();
        itemMap.put("sc", sc);
        fieldMap.put("item", itemMap);
        this.getView().updateControlMetadata("maximum", fieldMap);
        this.getView().updateControlMetadata("minimum", fieldMap);
        this.getView().updateControlMetadata("defaultmum", fieldMap);
        this.getView().updateControlMetadata("needresscorebelow", fieldMap);
        this.getView().updateControlMetadata("needresscorehigh", fieldMap);
        // calcmethod is compared as a string, and any other value, including an absent one, leaves
        // weight visible.
        String method = (String) this.getView().getFormShowParameter().getCustomParam("calcmethod");
        if (HRStringUtils.equals("2", method) || HRStringUtils.equals("3", method)) {
            this.getView().setVisible(Boolean.FALSE, "weight");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            // Each numeric field is tested with get() for null before getBigDecimal is read, so
            // blank numbers are left out of the map rather than sent.
            Map<String, Object> map = new HashMap<>(8);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Object weight = dataEntity.get("weight");
            if (weight != null) {
                map.put("weight", dataEntity.getBigDecimal("weight"));
            }
            Object maximum = dataEntity.get("maximum");
            if (maximum != null) {
                map.put("maximum", dataEntity.getBigDecimal("maximum"));
            }
            Object minimum = dataEntity.get("minimum");
            if (minimum != null) {
                map.put("minimum", dataEntity.getBigDecimal("minimum"));
            }
            Object defaultMum = dataEntity.get("defaultmum");
            if (defaultMum != null) {
                map.put("defaultmum", dataEntity.getBigDecimal("defaultmum"));
            }
            // Flag fields are strings, so they are tested for emptiness instead of null.
            String isRequired = dataEntity.getString("isrequiredsn");
            if (HRStringUtils.isNotEmpty(isRequired)) {
                map.put("isrequiredsn", isRequired);
            }
            Object needReasonBelow = dataEntity.get("needresscorebelow");
            if (needReasonBelow != null) {
                map.put("needresscorebelow", dataEntity.getBigDecimal("needresscorebelow"));
            }
            Object needReasonHigh = dataEntity.get("needresscorehigh");
            if (needReasonHigh != null) {
                map.put("needresscorehigh", dataEntity.getBigDecimal("needresscorehigh"));
            }
            String reasonRequired = dataEntity.getString("isresrequiredsn");
            if (HRStringUtils.isNotEmpty(reasonRequired)) {
                map.put("isresrequiredsn", reasonRequired);
            }
            // The empty check runs after collection, so any single filled field, such as only
            // needresscorehigh, is enough to return data.
            if (map.size() == 0) {
                String message = ResManager.loadKDString("未填写任何配置信息。", "TaskScoreNumberBatchSettingPlugin_0",
                        "sihc-soeem-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
                return;
            }
            // The parent receives the map before this form closes.
            this.getView().returnDataToParent(map);
            this.getView().close();

        }
    }
}
