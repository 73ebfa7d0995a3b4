/*
 * Adjusts the anonymous evaluator export, working on one header list and one set of rows at a
 * time. Before the header is built, it filters the column captions and renumbers their seq values.
 * Before the data is written, it builds an account-to-password map from the form's "entryentity"
 * rows. It then copies each matching password into that row's passwordanon cell.
 */
package kd.sihc.soeem.formplugin.web.task.setevaluator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.KeyValue;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

/**
 * @ClassName: AnonEvaluatorInfoExportPlugin
 * @Description: 单据选择的匿名评估者导出
 */
public class AnonEvaluatorInfoExportPlugin implements HREntryExportPlugin {

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs event) {
        List<KeyValue> fieldCaptions = event.getFieldCaptions();
        //去掉id列
        if (fieldCaptions != null && fieldCaptions.size() > 0) {
            fieldCaptions.removeIf(keyValue -> "entryentity_id".equals(keyValue.key));
        }
        //重置索引
        if (fieldCaptions != null && fieldCaptions.size() > 0) {
            // After filtering, seq is reset to the list position, so three remaining captions get
            // 0, 1 and 2 with no gaps.
            for (int i = 0; i < fieldCaptions.size(); i++) {
                KeyValue kv = fieldCaptions.get(i);
                kv.seq = i;
            }
        }
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs event) {
        List<Map<String, Object>> rows = event.getRows();
        DynamicObjectCollection entryEntity = event.getDataModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        // Account names are the map keys. If two entry rows share an account, the merge function
        // keeps the first row's password.
        Map<String, String> accountPwdMap = entryEntity.stream().collect(Collectors.toMap(dy -> dy.getString("accountanon"), dy -> dy.getString("passwordanon"), (k1, k2) -> k1));
        rows.forEach(item -> {
            // Each row's "cells" map holds one map per field, and the value sits under "val"; both
            // accountanon and passwordanon cells are expected to exist.
            Map<String, Object> map = (Map<String, Object>) item.get("cells");
            Map<String, Object> accountVal = (Map<String, Object>) map.get("accountanon");
            Map<String, Object> pwdVal = (Map<String, Object>) map.get("passwordanon");
            String account = (String) accountVal.get("val");
            String pwd = accountPwdMap.get(account);
            // Rows whose account has no match in the form entries keep whatever passwordanon value
            // they already had.
            if (pwd != null) {
                pwdVal.put("val", pwd);
            }
        });
    }
}
