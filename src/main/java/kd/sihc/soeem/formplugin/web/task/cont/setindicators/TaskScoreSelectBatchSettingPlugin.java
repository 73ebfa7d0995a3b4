/*
 * Batch-setting form for choice-score indicators. After binding it hides weightss for calculation
 * methods "2" and "3". It then builds one entry row per option name passed in by the caller and
 * applies the score accuracy to the score column. On save it gathers the filled scalar settings
 * plus a map from option to score under "optscore". It returns that map to the parent and closes,
 * or shows a tip if nothing at all was filled.
 */
package kd.sihc.soeem.formplugin.web.task.cont.setindicators;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

import org.apache.commons.collections.MapUtils;

/**
 * @Desc 选择型批量设置插件
 */
public class TaskScoreSelectBatchSettingPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String method = (String) this.getView().getFormShowParameter().getCustomParam("calcmethod");
        if (HRStringUtils.equals("2", method) || HRStringUtils.equals("3", method)) {
            this.getView().setVisible(Boolean.FALSE, "weightss");
        }
        // Option rows are built here, after binding, so the bound data does not overwrite them.
        this.setOptionEntity();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            Map<String, Object> map = new HashMap<>(4);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The weight value is tested for null with get() before getBigDecimal is read, so a
            // blank weight is not sent.
            Object weight = dataEntity.get("weightss");
            if (weight != null) {
                map.put("weightss", dataEntity.getBigDecimal("weightss"));
            }
            String isRequired = dataEntity.getString("isrequiredss");
            if (HRStringUtils.isNotEmpty(isRequired)) {
                // 评分人评语是否必填
                map.put("isrequiredss", isRequired);
            }
            String layout = dataEntity.getString("pclayoutss");
            if (HRStringUtils.isNotEmpty(layout)) {
                //指标排列方式：pc端
                map.put("pclayoutss", layout);
            }
            String mobLayout = dataEntity.getString("moblayoutss");
            if (HRStringUtils.isNotEmpty(mobLayout)) {
                //指标排列方式：手机端
                map.put("moblayoutss", mobLayout);
            }
            String reasonRequired = dataEntity.getString("isresrequiredss");
            if (HRStringUtils.isNotEmpty(reasonRequired)) {
                //评分人分数为%1%时，原因必填
                map.put("isresrequiredss", reasonRequired);
            }
            // A row whose score is null is skipped; for example, options A=5 and B left blank give
            // {A=5}. If no row has a score, optscore is left out entirely.
            DynamicObjectCollection optionCollection = dataEntity.getDynamicObjectCollection("entryentity");
            Map<String, BigDecimal> optionMap = new HashMap<>(optionCollection.size());
            for (DynamicObject optionDyn : optionCollection) {
                if (optionDyn.getBigDecimal("score") != null) {
                    optionMap.put(optionDyn.getString("option"), optionDyn.getBigDecimal("score"));
                }
            }
            if (MapUtils.isNotEmpty(optionMap)) {
                map.put("optscore", optionMap);
            }
            // optscore counts toward this check, so entering option scores alone is enough to
            // return data.
            if (map.size() == 0) {
                String message = ResManager.loadKDString("未填写任何配置信息。", "TaskScoreSelectBatchSettingPlugin_0",
                        "sihc-soeem-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
                return;
            }
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * 设置选项分录
     */
    @SuppressWarnings("unchecked")
    private void setOptionEntity() {
        // optname arrives as a Base64 string that is deserialized into a set of option names; the
        // set's iteration order decides the row order.
        Set<String> optionName = (Set<String>) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("optname"));
        if (optionName.size() > 0) {
            // All rows are created first; the loop then writes each name into rows 0, 1, 2… in
            // iteration order, so row count and index always match the set size.
            this.getModel().batchCreateNewEntryRow("entryentity", optionName.size());
            int index = 0;
            for (String option : optionName) {
                this.getModel().setValue("option", option, index++);
            }
            // The entry grid is refreshed so the client shows the option values just set.
            this.getView().updateView("entryentity");
        }
        // This runs even when there are no options. It sets the "sc" editor property of the score
        // column on the client, so every row's score editor follows the accuracy passed by the
        // caller.
        int sc = (int) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"score", "sc", sc});
    }
}
