/*
 * Backs a popup that edits the evaluator scope and the list of anonymous outside evaluators for
 * the evaluation content rows held by the grandparent view. When the popup binds, it copies the
 * scope and the outsider rows from the first content row into its own model. When OK is pressed,
 * every outsider row must first have a phone number, and the rows then go to EvaluatorValHelper
 * for phone and email checks. Once they pass, the scope and the outsider list are written back
 * into every content row and the grandparent's outsider sub-entry is refreshed. The evaluator
 * scope picker only lists current-version employee records with business status 1 and a person
 * name.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.checkservice.EvaluatorValHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Description 保密化调整测评人范围弹窗
 */
public class AnonAdjustPopEvaluatorScopePlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, IAnonAdjustCommon {

    private static final Log log = LogFactory.getLog(AnonAdjustPopEvaluatorScopePlugin.class);

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(final EventObject e) {
        // The listener is added here so that beforeF7Select runs whenever the evaluatorscope
        // picker opens; without it the employee filters below are never applied.
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("evaluatorscope");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 表单数据绑定前执行的操作
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // getCurView returns the parent view, so its parent is the grandparent that owns the
        // content rows; only the first row is read, so when rows differ the popup shows the first
        // one's values.
        DynamicObjectCollection evalContentColl = this.getEvalContentCollByCurView(this.getCurView().getParentView());
        DynamicObject evalContent = evalContentColl.get(0);
        Object evaluatorScope = evalContent.get("evaluatorscope");
        DynamicObjectCollection anonOuterEvalColl = evalContent.getDynamicObjectCollection("anonoutsidersubentry");
        // The scope is set before the early return, so it is filled even when there are no
        // outsider rows.
        this.getModel().setValue("evaluatorscope", evaluatorScope);
        if (anonOuterEvalColl.size() == 0) {
            return;
        }
        // Rows are created in one batch and then filled by index, so the popup entry keeps the
        // order of anonoutsidersubentry; for three outsiders, indexes 0, 1 and 2 receive them in
        // turn.
        this.getModel().batchCreateNewEntryRow("entryentity", anonOuterEvalColl.size());
        int index = 0;
        for (DynamicObject outsiderSubEntry : anonOuterEvalColl) {
            this.getModel().setValue("evaloroutnameanon", outsiderSubEntry.get("evaloroutnameanon"), index);
            this.getModel().setValue("evalorouttelanon", outsiderSubEntry.get("evalorouttelanon"), index);
            this.getModel().setValue("evaloroutemailanon", outsiderSubEntry.get("evaloroutemailanon"), index);
            this.getModel().setValue("evaloroutcompanyanon", outsiderSubEntry.get("evaloroutcompanyanon"), index);
            this.getModel().setValue("evaloroutadminorganon", outsiderSubEntry.get("evaloroutadminorganon"), index);
            this.getModel().setValue("evaloroutposanon", outsiderSubEntry.get("evaloroutposanon"), index);
            this.getModel().setValue("evaloroutstdposanon", outsiderSubEntry.get("evaloroutstdposanon"), index);
            this.getModel().setValue("evaloroutjobanon", outsiderSubEntry.get("evaloroutjobanon"), index);
            index++;
        }
    }

    /**
     * F7字段BeforeF7Select事件
     * 
     * @param beforeF7SelectEvent F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.setShowApproved(false);
        // The picker is switched to the employee tree list form, and the nameKey and numberKey
        // params point it at the person's name and number fields.
        showParameter.setFormId("hrpi_employeetreelistf7");
        showParameter.setShowUsed(true);
        showParameter.setCustomParam("nameKey", "person.name");
        showParameter.setCustomParam("numberKey", "person.number");
        // F7搜索条增加业务状态、最新版本的过滤条件
        QFilter businessstatusFilter = new QFilter("businessstatus", QCP.equals, "1");
        QFilter cFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        // Person name must also be non-null; the three conditions are joined with and, and the
        // result is added to the list's existing filters rather than replacing them.
        QFilter employNameFilter = new QFilter("person.name", QCP.not_equals, null);
        showParameter.getListFilterParameter().getQFilters().add(businessstatusFilter.and(cFilter).and(employNameFilter));
    }

    /**
     * 表单操作之前的操作
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("btnok".equals(operateKey)) {
            DynamicObjectCollection entryentity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Only the phone field is checked here; the first row without one shows the message,
            // cancels the operation and returns, so later rows are not examined.
            for (DynamicObject entry : entryentity) {
                String telPhone = entry.getString("evalorouttelanon");
                if (StringUtils.isEmpty(telPhone)) {
                    String message = ResManager.loadKDString("请按要求填写“姓名”、“手机号码”、“公司”。", "AnonAdjustPopEvaluatorScopePlugin_0",
                        "hrmp-bes-business", new Object[] {});
                    ShowMessageUtil.showMessage(message, this.getView());
                    args.setCancel(true);
                    return;
                }
            }

            List<String> validateMessage = Lists.newArrayList();
            // validTeleAndEmail appends its messages to validateMessage; any message in the list
            // cancels the operation, so afterDoOperation does not write these rows back.
            EvaluatorValHelper.validTeleAndEmail(
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"), validateMessage);
            if (!validateMessage.isEmpty()) {
                ShowMessageUtil.showMessage(validateMessage, this.getView());
                args.setCancel(true);
            }
        }
    }

    /**
     * 表单操作之后的操作
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("btnok".equals(operateKey)) {
            // Unlike beforeBindData, which reads only the first content row, this loop gives every
            // content row the same scope and the same outsider list.
            DynamicObjectCollection evalContentColl = this.getEvalContentCollByCurView(this.getCurView().getParentView());
            Object evaluatorScope = this.getModel().getValue("evaluatorscope");
            DynamicObjectCollection outsiderEntry =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // setouterevaluator is written as "20" when the popup has no outsider rows and as "10"
            // when it has at least one.
            boolean needOuterEvaluator = outsiderEntry.isEmpty();
            for (DynamicObject evalContent : evalContentColl) {
                evalContent.set("evaluatorscope", evaluatorScope);
                evalContent.set("setouterevaluator", needOuterEvaluator ? "20" : "10");
                DynamicObjectCollection modelAnonOuterEvalColl =
                    evalContent.getDynamicObjectCollection("anonoutsidersubentry");
                // Clearing first makes the popup the whole source of the outsider list: confirming
                // two rows where four existed leaves exactly two, not six.
                modelAnonOuterEvalColl.clear();
                int seq = 1;
                for (DynamicObject outsiderEntryObj : outsiderEntry) {
                    DynamicObject tempOutsiderObj = modelAnonOuterEvalColl.addNew();
                    tempOutsiderObj.set("evaloroutnameanon", outsiderEntryObj.getString("evaloroutnameanon"));
                    tempOutsiderObj.set("evalorouttelanon", outsiderEntryObj.getString("evalorouttelanon"));
                    tempOutsiderObj.set("evaloroutemailanon", outsiderEntryObj.getString("evaloroutemailanon"));
                    tempOutsiderObj.set("evaloroutcompanyanon", outsiderEntryObj.getString("evaloroutcompanyanon"));
                    tempOutsiderObj.set("evaloroutadminorganon", outsiderEntryObj.getString("evaloroutadminorganon"));
                    tempOutsiderObj.set("evaloroutposanon", outsiderEntryObj.getString("evaloroutposanon"));
                    tempOutsiderObj.set("evaloroutstdposanon", outsiderEntryObj.getString("evaloroutstdposanon"));
                    tempOutsiderObj.set("evaloroutjobanon", outsiderEntryObj.getString("evaloroutjobanon"));
                    // seq restarts at 1 for each content row, so two outsiders get seq 1 and 2 in
                    // every row.
                    tempOutsiderObj.set("seq", seq++);
                }
            }
            // Only the outsider sub-entry of the grandparent is redrawn, and the grandparent's
            // actions are then sent through this popup's view.
            this.getCurView().getParentView().updateView("anonoutsidersubentry");
            this.getView().sendFormAction(this.getCurView().getParentView());
        }
    }

    /**
     * Returns the parent of this popup; the methods above call getParentView on it to reach the
     * grandparent.
     */
    @Override
    public IFormView getCurView() {
        return getView().getParentView();
    }
}
