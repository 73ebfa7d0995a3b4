/*
 * Drives the evaluation QR code page for the task named by the taskid parameter. After binding, it
 * loads the task from bes_evaltask and reads the task's anonymity flag, plus the first content
 * row's anonymous mode and no-login setting. From these it opens either the one-person-one-code
 * page or the general QR code page inside the flex_qrcode container. For print preview it rebuilds
 * its entry from the qrCodeInfo parameter and saves the model, and the refresh operation redraws
 * the view.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soeem.formplugin.web.track.qrcode.EvalQrCodeInfo;

/**
 * 测评二维码生成
 * 
 */
public class EvalQrCodePlugin extends HRDynamicFormBasePlugin implements RowClickEventListener {

    /**
     * 测评任务helper
     */
    private static final HRBaseServiceHelper BES_EVALTASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    // 根据匿名模式及免登录设置，在容器中打开对应的二维码页面
    private void doSelectCardEntrySetEvalObj(IFormView formView, DynamicObjectCollection contentEntry, DynamicObject taskDy) {
        // Only realorcryptonym "2" with anonmode "20" and nologinsetting "3" or "4" opens
        // soeem_oneperoneqrcode; every other combination, such as "2", "20" and "1", falls back to
        // soeem_qrcode.
        String anonymousFlag = taskDy.getString("realorcryptonym");
        FormShowParameter showParameter = new FormShowParameter();
        if (HRStringUtils.equals(anonymousFlag, "2")) {
            DynamicObjectCollection contentCol = taskDy.getDynamicObjectCollection("contententryentity");
            String nologinSetting = contentCol.get(0).getString("nologinsetting");
            String anonMode = contentCol.get(0).getString("anonmode");
            if ("20".equals(anonMode)) {
                if (HRStringUtils.equals(nologinSetting, "3") || HRStringUtils.equals(nologinSetting, "4")) {
                    showParameter.setFormId("soeem_oneperoneqrcode");
                    // The no-login setting is passed on as issavedeviceinfo, and only setting "3"
                    // shows the refresh button that afterBindData hid.
                    showParameter.setCustomParam("issavedeviceinfo", nologinSetting);
                    if (HRStringUtils.equals(nologinSetting, "3")) {
                        this.getView().setVisible(Boolean.TRUE, new String[] { "refresh" });
                    }
                } else {
                    showParameter.setFormId("soeem_qrcode");
                }
            } else {
                showParameter.setFormId("soeem_qrcode");
            }
        } else {
            showParameter.setFormId("soeem_qrcode");
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flex_qrcode");
        // The content id comes from the first row of the collection passed in, so a task with
        // several content rows is shown by its first row's code.
        showParameter.setCustomParam("contentid", contentEntry.get(0).getLong("id"));
        showParameter.setCustomParam("taskid", this.getView().getFormShowParameter().getCustomParam("taskid"));
        formView.showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The task is filled only while the field is empty, so a value already present on the new
        // data is kept.
        if (this.getModel().getValue("evaltask") == null) {
            this.getModel().setValue("evaltask", this.getView().getFormShowParameter().getCustomParam("taskid"));
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        // Refresh is hidden before the page is chosen, so it stays hidden unless the
        // one-person-one-code branch with setting "3" shows it again.
        this.getView().setVisible(Boolean.FALSE, new String[] { "refresh" });
        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        DynamicObject taskDy = getTaskDy(view);
        DynamicObjectCollection contentEntry = getContentCol(taskDy);
        // 按测评任务的设置展示二维码页面
        doSelectCardEntrySetEvalObj(view, contentEntry, taskDy);
    }

    private DynamicObjectCollection getContentCol(final DynamicObject taskDy) {
        return taskDy.getDynamicObjectCollection("contententryentity");
    }

    private DynamicObject getTaskDy(final IFormView view) {
        // The cast expects taskid to arrive as a Long; the task is loaded by that id from
        // bes_evaltask.
        Long taskId = (Long)view.getFormShowParameter().getCustomParam("taskid");
        return BES_EVALTASK_HELPER.loadDynamicObject(new QFilter("id", QCP.equals, taskId));
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        if (HRStringUtils.equals(operate.getOperateKey(), "printpreview")) {
            // Without a qrCodeInfo parameter the entry is left as it is and the preview goes on
            // with its current rows.
            if (HRObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("qrCodeInfo"))) {
                return;
            }
            JSONArray qrCodeInfoArray = (JSONArray)this.getView().getFormShowParameter().getCustomParam("qrCodeInfo");
            List<EvalQrCodeInfo> evalQrCodeInfoList = qrCodeInfoArray.toJavaList(EvalQrCodeInfo.class);
            TableValueSetter tableValueSetter = new TableValueSetter();
            int index = 1;
            for (EvalQrCodeInfo evalQrCodeInfo : evalQrCodeInfoList) {
                // Each QR code becomes one row holding its url and message, with seq counting from
                // 1 in list order; three codes give seq 1, 2 and 3.
                tableValueSetter.addField("seq", index++).addField("url", evalQrCodeInfo.getQrCodeUrl())
                    .addField("msg", evalQrCodeInfo.getQrCodeMsg());
            }
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Old rows are deleted and the entry cache updated before the batch insert, so the
            // entry ends up with exactly the new rows instead of adding them to an earlier
            // preview's rows.
            this.getModel().deleteEntryData("entryentity");
            this.getModel().updateEntryCache(this.getModel().getEntryEntity("entryentity"));
            model.batchCreateNewEntryRow("entryentity", tableValueSetter);
            getView().updateView("entryentity");
            // The data entity is saved through the save operation while still inside
            // beforeDoOperation, so the stored record holds the rows just built before the preview
            // runs.
            OperationServiceHelper.executeOperate("save", this.getView().getEntityId(),
                new DynamicObject[] { getModel().getDataEntity(true) }, OperateOption.create());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate)afterDoOperationEventArgs.getSource();
        String operateKey = op.getOperateKey();
        // The refresh operation only redraws this view.
        if (HRStringUtils.equals(operateKey, "refresh")) {
            this.getView().updateView();
        }
    }
}
