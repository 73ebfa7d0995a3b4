/*
 * Runs the dialog that edits anonymous evaluation bodies: each body has a name, weight,
 * participant count and description. Before binding, it fills the entry grid from a JSON list
 * passed in the "setevaluatorbody" custom parameter. After binding, it hides the tip panel when
 * anonmode is "20". Once a save succeeds, it checks the grid in a fixed order: body count, unique
 * names, participant total and weight total. Only when every check passes, or the user accepts the
 * weight warning, does it return the entry rows to the parent and close.
 */
package kd.sihc.soeem.formplugin.web.task.setevaluator;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @ClassName: SetAnonEvaluatorBodyPlugin
 * @Description: 设置评估者（匿评）
 */
public class SetAnonEvaluatorBodyPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        String mode = (String)getView().getFormShowParameter().getCustomParam("anonmode");
        // Any anonmode other than "20", including a missing one, leaves the tip panel visible.
        if (HRStringUtils.isNotEmpty(mode) && HRStringUtils.equals("20",mode)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tipflexpanelap"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String body = (String) this.getView().getFormShowParameter().getCustomParam("setevaluatorbody");
        if (body != null) {
            // The JSON is read as a plain List, so its elements are maps rather than
            // DynamicObjects; setEvaluatorData reads them as maps for that reason.
            List<DynamicObject> list = SerializationUtils.fromJsonString(body, List.class);
            setEvaluatorData(list);
        }
    }

    private void setEvaluatorData(List<DynamicObject> list) {
        // An empty or missing list leaves the grid exactly as the model already had it.
        if (list == null || list.size() == 0) {
            return;
        }
        IDataModel model = this .getView().getModel();
        // The existing rows are cleared first, so the passed list replaces the grid rather than
        // adding to it.
        model.deleteEntryData("entryentity");
        // All rows are created up front, so row index i matches list element i in the loop below.
        model.batchCreateNewEntryRow("entryentity", list.size());
        for (int i=0; i<list.size(); i++) {
            Map<String, Object> dy = (Map<String, Object>) list.get(i);
            model.setValue("evalbodynameanon", dy.get("evalbodynameanon"), i);
            model.setValue("evalbodyweightanon", dy.get("evalbodyweightanon"), i);
            model.setValue("participantnumber", dy.get("participantnumber"), i);
            model.setValue("descriptionanon", dy.get("descriptionanon"), i);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Validation runs only after the save has already succeeded. Each failed check just
        // returns and keeps the dialog open, so no data reaches the parent.
        if (afterDoOperationEventArgs.getOperationResult() == null || afterDoOperationEventArgs.getOperationResult().isSuccess() == false ) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
            if (entryEntity != null && entryEntity.size() > 0) {
                //最多可设置8个评价主体
                if (entryEntity.size() > 8) {
                    String message = ResManager.loadKDString("最多可设置8个评价主体。", "SetAnonEvaluatorBodyPlugin_5", "sihc-soeem-formplugin");
                    this.getView().showTipNotification(message);
                    return;
                }

                //评估主体名称不可以重复
                Map<String, Long> collect = entryEntity.stream().collect(Collectors.groupingBy(entry -> entry.getString("evalbodynameanon"), Collectors.counting()));
                List<String> list = collect.entrySet().stream().filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                // A single duplicate name is shown as a short tip. Several duplicates are shown
                // together in one message box, one line per name.
                if (list.size() == 1) {
                    String message = ResManager.loadKDString("“评价主体名称”值“%s”已存在，请输入其他值。", "SetAnonEvaluatorBodyPlugin_2", "sihc-soeem-formplugin");
                    this.getView().showTipNotification(String.format(message, list.get(0)));
                    return;
                } else if (list.size() > 1) {
                    String title = ResManager.loadKDString("校验失败", "SetAnonEvaluatorBodyPlugin_3", "sihc-soeem-formplugin");
                    StringJoiner sj = new StringJoiner("\r\n");
                    String message = ResManager.loadKDString("“评价主体名称”值“%s”已存在，请输入其他值。", "SetAnonEvaluatorBodyPlugin_2", "sihc-soeem-formplugin");
                    for (String s : list) {
                        String tip = String.format(message, s);
                        sj.add(tip);
                    }
                    this.getView().showMessage(title, sj.toString(), MessageTypes.Default);
                    return;
                }

                // 参与人数之和应小于等于500。
                int participantNumber = entryEntity.stream().mapToInt(entry -> entry.getInt("participantnumber")).sum();
                if (participantNumber > 500) {
                    this.getView().showTipNotification(ResManager.loadKDString("参与人数之和应小于等于500。", "SetAnonEvaluatorBodyPlugin_1", "sihc-soeem-formplugin"));
                    return;
                }

                // 当前权重之和不等于100%时：确定继续， 取消不关闭。确定后按此权重计算测评结果。
                BigDecimal sum = entryEntity.stream().map(entry -> entry.getBigDecimal("evalbodyweightanon")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal targetValue = BigDecimal.valueOf(100);
                int caompareResult = sum.compareTo(targetValue);
                // compareTo ignores scale, so a total of 100.00 counts as equal to 100 and passes
                // without a prompt.
                if (caompareResult != 0) {
                    String tip = ResManager.loadKDString("当前权重之和为“%s%%”，不等于100%%，将按此权重计算测评结果，确定继续？", "SetAnonEvaluatorBodyPlugin_7", "sihc-soeem-formplugin", sum.toString());
                    // Returning here leaves the dialog open; only a Yes in confirmCallBack returns
                    // the rows and closes.
                    this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("weight_confirm", this));
                    return;
                }
                this.getView().returnDataToParent(entryEntity);
                this.getView().close();
            } else {
                // An empty grid gets this tip, and the dialog stays open.
                this.getView().showTipNotification(ResManager.loadKDString("请添加评价主体。", "SetAnonEvaluatorBodyPlugin_6", "sihc-soeem-formplugin"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Cancel or any other answer does nothing, so the user can still adjust the weights.
        if ("weight_confirm".equals(callBackId) && MessageBoxResult.Yes == result) {
            this.getView().returnDataToParent(this.getView().getModel().getEntryEntity("entryentity"));
            this.getView().close();
        }
    }
}
