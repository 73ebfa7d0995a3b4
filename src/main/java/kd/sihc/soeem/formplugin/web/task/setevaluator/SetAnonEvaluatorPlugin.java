/*
 * Drives a dialog for configuring anonymous evaluators: it loads one evaluated-content row from
 * the parent view and then keeps the form's field visibility in step with four switches. Those
 * switches are specificevaluator, evalmainbody, anonmode and setouterevaluator. Any switch that
 * would discard existing evaluator rows first asks for confirmation, and confirmCallBack either
 * applies the switch or restores the previous value. Every relevant field change, row deletion and
 * generated account is pushed back to the parent page through SetAnonEvaluatorHelper. Account
 * generation and evaluator-body selection validate the generation parameters in afterDoOperation
 * before confirming or opening a modal form. That modal returns its rows to closedCallBack.
 */
package kd.sihc.soeem.formplugin.web.task.setevaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.application.external.BesHRMPService;
import kd.hrmp.bes.business.domain.config.EvalParamConfigService;
import kd.sihc.soeem.business.domain.setanonevaluator.SetAnonEvaluatorHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * @Description 匿名设置界面插件
 */
public class SetAnonEvaluatorPlugin extends HRDynamicFormBasePlugin {

    /**
     * Used only to trace the content ids passed in by the caller.
     */
    private static final Log LOG = LogFactory.getLog(SetAnonEvaluatorPlugin.class);
    //用来设置参数配置匿名模式的默认值
    private String CONFIG_ANON_MODE = "10";


    /**
     * Runs before the model is bound: it seeds the form from the parent's matching content row and
     * refreshes CONFIG_ANON_MODE from the evaluation parameter config.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The caller passes a list of content-entry ids, but only the first one is used. A null or
        // empty list skips initialisation and leaves the form with its default data.
        List<Long> contentIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("contententryentityids");
        LOG.info("beforeBindData contentIds : {}", contentIds);
        if (contentIds != null && contentIds.size() > 0) {
            // The content rows live on the parent page, so without a parent view nothing is copied
            // into this form.
            IFormView pageRowIFormView = this.getView().getParentView();
            if (pageRowIFormView != null) {
                DynamicObjectCollection entryobjs = pageRowIFormView.getModel().getEntryEntity("contententryentity");
                if (entryobjs != null && entryobjs.size() > 0) {
                    for (DynamicObject entry : entryobjs) {
                        // Comparing contentIds.get(0) with this long unboxes the list element, so
                        // the comparison is numeric. The loop stops at the first row with that id,
                        // which means duplicate ids never initialise the form twice.
                        long contentId = entry.getLong("id");
                        //初始化传递过来的被评价内容信息
                        if (contentIds.get(0) == contentId) {
                            // SetAnonEvaluatorHelper.initializeData copies the matched content row
                            // into this view, so afterBindData reads those copied values when it
                            // decides visibility.
                            SetAnonEvaluatorHelper.initializeData(entry, this.getView());
                            break;
                        }
                    }
                }
            }
        }
        //获取匿名评价配置参数
        DynamicObject configDyn = EvalParamConfigService.getConfigDyn();
        // If no config record exists, CONFIG_ANON_MODE keeps its initial value "10". The field
        // belongs to this instance, so the value read here applies only to this form.
        // setHasSpecificEvaluator later applies it as the default anonmode.
        if (configDyn != null) {
            CONFIG_ANON_MODE = configDyn.getString("anonmode");
        }
    }

    /**
     * Sets the initial layout from the bound values. The cases are the display version, whether a
     * specific evaluator exists (specificevaluator), whether an evaluation body is needed
     * (evalmainbody), the anonymous mode and the outer-evaluator switch.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //隐藏账号/临时密码版本公式参数
        String version = this.getView().getModel().getDataEntity().getString("displayversion");
        // Display version "1" shows the new password panel and hides the account example and old
        // password panels. Any other version hides only the new password panel, the same choice
        // that getPwdFieldSign makes.
        if (HRStringUtils.equals("1", version)) {
            this.getView().setVisible(Boolean.FALSE, "accountexampleflex", "oldpwdflex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "newpwdflex");
        }
        //隐藏不同情形的字段
        String specific = this.getView().getModel().getDataEntity().getString("specificevaluator");
        String mainBody = this.getView().getModel().getDataEntity().getString("evalmainbody");
        // The evaluator upper limit is mandatory only when a specific evaluator exists ("10") and
        // no evaluation body is needed ("20"). setNotNeedMainBody and setHasSpecificEvaluator
        // apply the same rule when these values change.
        if (HRStringUtils.equals("10", specific) && HRStringUtils.equals("20", mainBody)) {
            DecimalEdit decimalEdit =  (DecimalEdit) this.getView().getControl("evaluatornummax");
            decimalEdit.setMustInput(true);
        }
        // With specificevaluator "20" all evaluator settings are hidden and only the spacer panel
        // specblankflexpanelap is shown. anonmode and evalmainbody are then ignored for layout.
        if (HRStringUtils.equals("20", specific)) {
            //不存在指定评价者类型
            this.getView().setVisible(Boolean.FALSE, "evalmainbody", "anonymousset", "entryentity", "setevaluatorbody",
                    "export", "generateaccount", "blankflexpanelap", "evaluatorscope", "setouterevaluator");
            this.getView().setVisible(Boolean.TRUE, "specblankflexpanelap");
        } else {
            this.getView().setVisible(Boolean.FALSE, "specblankflexpanelap");
            //存在指定评价者类型
            String mode = this.getView().getModel().getDataEntity().getString("anonmode");
            // In anonmode "20" no accounts are generated, so the account and password controls are
            // hidden. The entry grid then shows only when an evaluation body is needed; otherwise
            // the blank spacer takes its place.
            if (HRStringUtils.equals("20", mode)) {
                //模式20
                this.getView().setVisible(Boolean.FALSE, "generateaccount", "export", "accountflex", getPwdFieldSign(), "accountanon", "passwordanon");
                if (HRStringUtils.equals("20", mainBody)) {
                    this.getView().setVisible(Boolean.TRUE, "blankflexpanelap");
                    this.getView().setVisible(Boolean.FALSE, "entryentity");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "blankflexpanelap");
                    this.getView().setVisible(Boolean.TRUE, "entryentity");
                }
            } else {
                // Any mode other than "20" hides the no-login settings and the spacer.
                this.getView().setVisible(Boolean.FALSE, "blankflexpanelap", "nologinflex");
            }
            // This runs after the mode branch, so for evalmainbody "10" it hides blankflexpanelap
            // and generateaccount even if the mode branch showed them.
            if (HRStringUtils.equals("20", mainBody)) {
                //不需要设置评价主体
                this.getView().setVisible(Boolean.FALSE, "evalbodynameanon", "evalbodyweightanon", "participantnumber", "descriptionanon", "setevaluatorbody");
            } else if (HRStringUtils.equals("10", mainBody)) {
                this.getView().setVisible(Boolean.FALSE, "evaluatornummax", "blankflexpanelap", "generateaccount");
            }
        }
        //校验是否启用外部评价者组件
        if (HRStringUtils.equals("20", this.getView().getModel().getDataEntity().getString("setouterevaluator"))) {
            // A setouterevaluator value of "20" keeps the outer evaluator panel hidden.
            // setOuterEvaluatorInfo toggles the panel when the value changes later.
            this.getView().setVisible(Boolean.FALSE, "outerevaluatorpanelap");
        }
    }


    /**
     * Guards only the export_entrydata_hr operation with permission checks and cancels it through
     * args.setCancel when a check fails.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Which check applies depends on the opening app id: ids containing "soeem" check against
        // soeem_evaltask, and all others check organisation permission against
        // soecadm_evaltracklist.
        if (HRStringUtils.equals("export_entrydata_hr", operateKey)) {
            //导出权限校验
            if (Objects.nonNull(this.getView().getFormShowParameter().getAppId()) &&
                    this.getView().getFormShowParameter().getAppId().contains("soeem")) {
                //在soeem应用中打开
                Object evalTaskId = this.getView().getFormShowParameter().getCustomParam("evalTaskId");
                // Without an evalTaskId custom param the organisation check is skipped and only
                // the permission item check below runs.
                if (evalTaskId != null) {
                    // The id goes through String.valueOf and then Long.parseLong, so it may arrive
                    // as a number or a numeric string. A non-numeric value throws
                    // NumberFormatException.
                    DynamicObject evalTaskDO = HRBaseServiceHelper.create("bes_evaltask").queryOne("org", Long.valueOf(Long.parseLong(String.valueOf(evalTaskId))));
                    BesHRMPService besHRMPService = new BesHRMPService();
                    // Checks whether the current user may act on the task's organisation under the
                    // given entity, app and fixed permission item id. The Boolean in the Pair is
                    // the result and the String is the message shown on failure.
                    Pair<Boolean, String> pair = besHRMPService.checkHavePermOrg("soeem_evaltask", "soeem",
                            evalTaskDO.getLong("org.id"),
                            "4R/453QZPYP5");
                    // A failed organisation check cancels the export and returns at once, so the
                    // permission item check is not reached.
                    if (!pair.getLeft()) {
                        this.getView().showErrorNotification(pair.getRight());
                        args.setCancel(true);
                        return;
                    }
                }
                //校验测评任务的权限项
                boolean isPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soeem", "soeem_evaltask", "47150e89000000ac");
                String permItemName = PermItemHelper.getPermItemNameById("47150e89000000ac");
                // The item name is looked up before the check result is known and is formatted
                // into the %s of the error message.
                if (!isPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“测评任务”的“%s”权限，请联系管理员。",
                            "SetAnonEvaluatorPlugin_19", "sihc-soeem-formplugin", new Object[]{permItemName}));
                    args.setCancel(true);
                }
                // Refreshes the entry grid on every export attempt in the soeem branch, including
                // one that has just been cancelled.
                this.getView().updateView("entryentity");
            } else {
                //在其他应用中打开，按soecadm校验组织权限
                Object evalTaskId = this.getView().getFormShowParameter().getCustomParam("evalTaskId");
                if (evalTaskId != null) {
                    DynamicObject evalTaskDO = HRBaseServiceHelper.create("bes_evaltask").queryOne("org", Long.valueOf(Long.parseLong(String.valueOf(evalTaskId))));
                    BesHRMPService besHRMPService = new BesHRMPService();
                    // Outside soeem only the organisation check is made. It uses the same task
                    // lookup against soecadm_evaltracklist, and a failure cancels the export.
                    Pair<Boolean, String> pair = besHRMPService.checkHavePermOrg("soecadm_evaltracklist", "soecadm",
                            evalTaskDO.getLong("org.id"),
                            "4R/453QZPYP5");
                    if (!pair.getLeft()) {
                        this.getView().showErrorNotification(pair.getRight());
                        args.setCancel(true);
                    }
                }
            }
        }
    }


    /**
     * Dispatches on the changed field. It first handles the switches or character rules, then
     * syncs tracked settings to the content entity and outer-evaluator fields to the parent page.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        //切换指定评价者类型
        if (HRStringUtils.equals("specificevaluator", name)) {
            // Reads the new value from the model. Values other than "10" and "20" change no layout
            // but are still synced below.
            String specific = this.getView().getModel().getDataEntity().getString(name);
            if (HRStringUtils.equals("10", specific)) {
                // Switching to "10" never asks for confirmation, because setHasSpecificEvaluator
                // resets the dependent fields directly.
                setHasSpecificEvaluator();
            } else if (HRStringUtils.equals("20", specific)) {
                setNotHasSpecificEvaluator();
            }
        } else if (HRStringUtils.equals("evalmainbody", name)) {
            //切换评价主体
            String mainBody = this.getView().getModel().getDataEntity().getString(name);
            // Switching the evaluation body can clear evaluator rows, so both branches may end in
            // a confirmation instead of a layout change.
            if (HRStringUtils.equals("10", mainBody)) {
                setNeedMainBody();
            } else if (HRStringUtils.equals("20", mainBody)) {
                setNotNeedMainBody();
            }
        } else if (HRStringUtils.equals("anonmode", name)) {
            // setAnonModeData reads the new mode itself and may defer to a confirmation.
            setAnonModeData();
        } else if (Arrays.asList("accountletter", "pwdletter").contains(name)) {
            //输入框，只允许录入字母
            String letter = this.getView().getModel().getDataEntity().getString(name);
            // A value rejected by SetAnonEvaluatorHelper.isMatchLetter is cleared. The early
            // return skips the sync below for the rejected value.
            if (!SetAnonEvaluatorHelper.isMatchLetter(letter)) {
                this.getView().getModel().setValue(name, null);
                return;
            }
        } else if (HRStringUtils.equals("pwdspecialsymbol", name)) {
            //输入框，只允许录入特殊字符
            String symbol = this.getView().getModel().getDataEntity().getString(name);
            // The same rule as the letter fields, applied to pwdspecialsymbol with
            // isSpecialSymbol.
            if (!SetAnonEvaluatorHelper.isSpecialSymbol(symbol)) {
                this.getView().getModel().setValue(name, null);
                return;
            }
        } else if (HRStringUtils.equals("setouterevaluator", name)) {
            //设置外部评价者范围
            setOuterEvaluatorInfo();
        }

        // Every setting listed here is copied into the matching content entry on the parent page
        // after each change, so the parent stays in step with this dialog.
        List<String> fieldList = Arrays.asList("specificevaluator", "evalmainbody", "evaluatornummax",
                "anonmode", "accountletter", "accountnumdigit", "pwdletter", "pwdspecialsymbol",
                "pwdnumdigit", "evaluatorscope", "setouterevaluator", "nologinsetting", "wordlength");
        //同步匿名设置字段到被评价内容分录
        if (fieldList.contains(name)) {
            // This also runs after a switch that only opened a confirmation, so the parent already
            // holds the new value. The Cancel path in confirmCallBack syncs again after restoring
            // the old value.
            SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(this.getView(), name);
        }
        //外部评价者信息变更，同步到父页面
        List<String> outerEvaluatorList = Arrays.asList("evaloroutnameanon", "evalorouttelanon",
                "evaloroutemailanon", "evaloroutcompanyanon", "evaloroutadminorganon", "evaloroutposanon",
                "evaloroutstdposanon", "evaloroutjobanon");
        if (outerEvaluatorList.contains(name)) {
            // Only the first change in the change set is forwarded, together with the field name,
            // for the parent to apply.
            ChangeData changeData = args.getChangeSet()[0];
            SetAnonEvaluatorHelper.syncOuterEvaluatorInfoToParent(this.getView(), name, changeData);
        }
    }

    /**
     * Shows the outer evaluator panel for "10". For any other value it asks before discarding
     * existing outer rows, with callback id setouterevaluator.
     */
    private void setOuterEvaluatorInfo() {
        String outerEvaluator = this.getView().getModel().getDataEntity().getString("setouterevaluator");
        if (HRStringUtils.equals("10", outerEvaluator)) {
            this.getView().setVisible(Boolean.TRUE, "outerevaluatorpanelap");
        } else {
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("outerentryentity");
            // With no outer rows there is nothing to lose, so the panel is hidden without a
            // prompt.
            if (entryEntity != null && entryEntity.size() > 0) {
                String message = ResManager.loadKDString("关闭后将清空外部评价者范围数据，确定继续？",
                        "SetAnonEvaluatorPlugin_3", "sihc-soeem-formplugin", new Object[]{});
                // The panel stays visible until confirmCallBack receives Yes, which deletes the
                // rows and hides it.
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setouterevaluator", this));
            } else {
                this.getView().setVisible(Boolean.FALSE, "outerevaluatorpanelap");
            }
        }
    }

    /**
     * Applies the layout for the new anonmode. When evaluator rows exist, the layout is deferred
     * to confirmCallBack under callback id anonmode.
     */
    private void setAnonModeData() {
        String mode = this.getView().getModel().getDataEntity().getString("anonmode");
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        // A mode change clears the evaluator rows whenever any exist, so the user is asked first
        // and nothing changes on screen yet.
        if (entryEntity != null && entryEntity.size() > 0) {
            this.getView().showConfirm(getClearDataMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("anonmode", this));
        } else {
            // Mode "10" shows the account and password controls and the grid. The generate button
            // is shown only when no evaluation body is needed (evalmainbody other than "10").
            if (HRStringUtils.equals("10", mode)) {
                String mainBody = this.getView().getModel().getDataEntity().getString("evalmainbody");
                if (HRStringUtils.equals("10", mainBody)) {
                    this.getView().setVisible(Boolean.TRUE, "export", "accountflex", getPwdFieldSign(), "accountanon", "passwordanon", "entryentity");
                } else {
                    this.getView().setVisible(Boolean.TRUE, "generateaccount", "export", "accountflex", getPwdFieldSign(), "accountanon", "passwordanon", "entryentity");
                }
                this.getView().setVisible(Boolean.FALSE, "blankflexpanelap", "nologinflex");
            } else if (HRStringUtils.equals("20", mode)) {
                // Mode "20" hides all account controls. Grid and spacer then swap on evalmainbody:
                // for "20" the spacer shows, and for any other value the grid shows. The no-login
                // panel shows in both cases.
                this.getView().setVisible(Boolean.FALSE, "generateaccount", "export", "accountflex", getPwdFieldSign(), "accountanon", "passwordanon");
                String mainBody = this.getView().getModel().getDataEntity().getString("evalmainbody");
                if (HRStringUtils.equals("20", mainBody)) {
                    this.getView().setVisible(Boolean.TRUE, "blankflexpanelap", "nologinflex");
                    this.getView().setVisible(Boolean.FALSE, "entryentity");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "blankflexpanelap");
                    this.getView().setVisible(Boolean.TRUE, "entryentity", "nologinflex");
                }
            }
        }
    }

    /**
     * Switches to needing an evaluation body ("10"). This resets evaluatornummax to 0 and makes it
     * optional, and shows the body columns, or asks first under evalmainbody10 when rows exist.
     */
    private void setNeedMainBody() {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            this.getView().showConfirm(getClearDataMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("evalmainbody10", this));
        } else {
            // The upper limit is zeroed because it is hidden in this layout. afterDoOperation
            // treats 0 as unset and blocks account generation.
            this.getView().getModel().setValue("evaluatornummax", 0);
            DecimalEdit decimalEdit =  (DecimalEdit) this.getView().getControl("evaluatornummax");
            decimalEdit.setMustInput(false);
            this.getView().setVisible(Boolean.TRUE, "evalbodynameanon", "evalbodyweightanon", "participantnumber", "descriptionanon", "setevaluatorbody", "entryentity");
            this.getView().setVisible(Boolean.FALSE, "evaluatornummax", "blankflexpanelap", "generateaccount");
        }
    }

    /**
     * Switches to no evaluation body ("20"). This makes evaluatornummax mandatory and visible and
     * hides the body columns, or asks first under evalmainbody20 when rows exist.
     */
    private void setNotNeedMainBody() {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            this.getView().showConfirm(getClearDataMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("evalmainbody20", this));
        } else {
            // Unlike setNeedMainBody, the existing evaluatornummax value is kept here.
            DecimalEdit decimalEdit =  (DecimalEdit) this.getView().getControl("evaluatornummax");
            decimalEdit.setMustInput(true);
            String mode = this.getView().getModel().getDataEntity().getString("anonmode");
            if (HRStringUtils.equals("20", mode)) {
                this.getView().setVisible(Boolean.TRUE, "blankflexpanelap");
                this.getView().setVisible(Boolean.FALSE, "entryentity");
            } else {
                this.getView().setVisible(Boolean.FALSE, "blankflexpanelap");
                this.getView().setVisible(Boolean.TRUE, "entryentity", "generateaccount");
            }
            this.getView().setVisible(Boolean.FALSE, "evalbodynameanon", "evalbodyweightanon", "participantnumber", "descriptionanon", "setevaluatorbody");
            this.getView().setVisible(Boolean.TRUE, "evaluatornummax");
        }
    }

    /**
     * Switches to having no specific evaluator. Because outer rows would be lost as well, it asks
     * when either the evaluator grid or the outer grid has rows.
     */
    private void setNotHasSpecificEvaluator() {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        DynamicObjectCollection outerEntryEntity = this.getView().getModel().getEntryEntity("outerentryentity");
        // Either collection alone being non-empty is enough to ask under callback id
        // specificevaluator.
        if ((entryEntity != null && entryEntity.size() > 0) || (outerEntryEntity != null && outerEntryEntity.size() > 0)) {
            this.getView().showConfirm(getClearDataMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("specificevaluator", this));
        } else {
            // Forces the dependent switches to their "none" values. These are no body, mode "20",
            // zero limit, no scope and outer evaluators off, matching the Yes branch for
            // specificevaluator in confirmCallBack.
            this.getView().getModel().setValue("evalmainbody", "20");
            this.getView().getModel().setValue("anonmode", "20");
            this.getView().getModel().setValue("evaluatornummax", 0);
            this.getView().getModel().setValue("evaluatorscope", null);
            this.getView().getModel().setValue("setouterevaluator", "20");
            DecimalEdit decimalEdit =  (DecimalEdit) this.getView().getControl("evaluatornummax");
            decimalEdit.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, "evalmainbody", "anonymousset", "entryentity", "setevaluatorbody",
                    "export", "generateaccount", "evaluatorscope", "setouterevaluator", "blankflexpanelap");
            this.getView().setVisible(Boolean.TRUE, "specblankflexpanelap");
        }
    }

    /**
     * The shared prompt for any switch that clears existing evaluator rows.
     */
    private String getClearDataMessage() {
        return ResManager.loadKDString("切换后将清空已有评价者数据，确定继续？",
                "SetAnonEvaluatorPlugin_0", "sihc-soeem-formplugin", new Object[]{});
    }

    /**
     * Completes or reverts the switches that asked for confirmation. The callback id names the
     * pending action, with evalmainbody10 and evalmainbody20 carrying the target value. Yes
     * applies it and Cancel restores the previous value.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only Yes and Cancel are handled, and any other result leaves the form unchanged.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Repeats the reset done by setNotHasSpecificEvaluator, after deleting both grids.
            // Each deletion is mirrored on the parent's matching sub-entry: evaluatoranonsubentry
            // or anonoutsidersubentry.
            if (HRStringUtils.equals("specificevaluator", callBackId)) {
                DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
                // Each grid is cleared and mirrored only if it has rows, because the prompt may
                // have been raised by just one of them.
                if (entryEntity != null && entryEntity.size() > 0) {
                    this.getView().getModel().deleteEntryData("entryentity");
                    SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(this.getView(), "evaluatoranonsubentry");
                }
                DynamicObjectCollection outerEntryEntity = this.getView().getModel().getEntryEntity("outerentryentity");
                if (outerEntryEntity != null && outerEntryEntity.size() > 0) {
                    this.getView().getModel().deleteEntryData("outerentryentity");
                    SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(this.getView(), "anonoutsidersubentry");
                }

                // These resets come after the deletions, so the parent already has no sub-entries
                // when the switch values change.
                this.getView().getModel().setValue("evalmainbody", "20");
                this.getView().getModel().setValue("anonmode", "20");
                this.getView().getModel().setValue("evaluatornummax", 0);
                this.getView().getModel().setValue("evaluatorscope", null);
                this.getView().getModel().setValue("setouterevaluator", "20");
                DecimalEdit decimalEdit =  (DecimalEdit) this.getView().getControl("evaluatornummax");
                decimalEdit.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, "evalmainbody", "anonymousset", "entryentity", "setevaluatorbody",
                        "export", "generateaccount", "evaluatorscope", "setouterevaluator", "blankflexpanelap");
                this.getView().setVisible(Boolean.TRUE, "specblankflexpanelap");
            } else if (HRStringUtils.equals("evalmainbody20", callBackId)) {
                // Here the grid was non-empty when the prompt opened, so it is deleted without a
                // recheck. The remaining steps follow setNotNeedMainBody.
                this.getView().getModel().deleteEntryData("entryentity");
                SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(this.getView(), "evaluatoranonsubentry");
                DecimalEdit decimalEdit =  (DecimalEdit) this.getView().getControl("evaluatornummax");
                decimalEdit.setMustInput(true);
                String mode = this.getView().getModel().getDataEntity().getString("anonmode");
                if (HRStringUtils.equals("20", mode)) {
                    this.getView().setVisible(Boolean.TRUE, "blankflexpanelap");
                    this.getView().setVisible(Boolean.FALSE, "entryentity");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "blankflexpanelap");
                    this.getView().setVisible(Boolean.TRUE, "entryentity", "generateaccount");
                }
                this.getView().setVisible(Boolean.FALSE, "evalbodynameanon", "evalbodyweightanon", "participantnumber", "descriptionanon", "setevaluatorbody");
                this.getView().setVisible(Boolean.TRUE, "evaluatornummax");
            } else if (HRStringUtils.equals("evalmainbody10", callBackId)) {
                // Same as the non-empty path of setNeedMainBody after the rows are removed. Here
                // too the upper limit drops to 0 and becomes optional.
                this.getView().getModel().deleteEntryData("entryentity");
                SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(this.getView(), "evaluatoranonsubentry");
                this.getView().getModel().setValue("evaluatornummax", 0);
                DecimalEdit decimalEdit =  (DecimalEdit) this.getView().getControl("evaluatornummax");
                decimalEdit.setMustInput(false);
                this.getView().setVisible(Boolean.TRUE, "evalbodynameanon", "evalbodyweightanon", "participantnumber", "descriptionanon", "setevaluatorbody", "entryentity");
                this.getView().setVisible(Boolean.FALSE, "evaluatornummax", "blankflexpanelap", "generateaccount");
            } else if (HRStringUtils.equals("anonmode", callBackId)) {
                // Rows are deleted before the layout is chosen, and the layout repeats the logic
                // of setAnonModeData for the mode already in the model.
                this.getView().getModel().deleteEntryData("entryentity");
                SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(this.getView(), "evaluatoranonsubentry");
                String mode = this.getView().getModel().getDataEntity().getString("anonmode");
                if (HRStringUtils.equals("10", mode)) {
                    String mainBody = this.getView().getModel().getDataEntity().getString("evalmainbody");
                    if (HRStringUtils.equals("10", mainBody)) {
                        this.getView().setVisible(Boolean.TRUE, "export", "accountflex", getPwdFieldSign(), "accountanon", "passwordanon", "entryentity");
                    } else {
                        this.getView().setVisible(Boolean.TRUE, "generateaccount", "export", "accountflex", getPwdFieldSign(), "accountanon", "passwordanon", "entryentity");
                    }
                    this.getView().setVisible(Boolean.FALSE, "blankflexpanelap", "nologinflex");
                } else if (HRStringUtils.equals("20", mode)) {
                    this.getView().setVisible(Boolean.FALSE, "generateaccount", "export", "accountflex", getPwdFieldSign(), "accountanon", "passwordanon");
                    String mainBody = this.getView().getModel().getDataEntity().getString("evalmainbody");
                    if (HRStringUtils.equals("20", mainBody)) {
                        this.getView().setVisible(Boolean.TRUE, "blankflexpanelap", "nologinflex");
                        this.getView().setVisible(Boolean.FALSE, "entryentity");
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "blankflexpanelap");
                        this.getView().setVisible(Boolean.TRUE, "entryentity", "nologinflex");
                    }
                }
            } else if (HRStringUtils.equals("generateaccount", callBackId)) {
                // Raised by afterDoOperation after validation. Accounts are generated into this
                // view first and then copied to the parent's sub-entries, so the parent always
                // receives the generated values.
                SetAnonEvaluatorHelper.generateAccount(this.getView());
                SetAnonEvaluatorHelper.syncEvaluatorSubEntryToParent(this.getView());
            } else if (HRStringUtils.equals("setouterevaluator", callBackId)) {
                // Clears the outer rows and the parent's matching sub-entry before hiding the
                // panel that showed them.
                this.getView().getModel().deleteEntryData("outerentryentity");
                SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(this.getView(), "anonoutsidersubentry");
                this.getView().setVisible(Boolean.FALSE, "outerevaluatorpanelap");
            }
        } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            // Reverts are written to the data entity directly instead of through model.setValue.
            // The helper sync and the final updateView then push the restored value out
            // explicitly.
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            if (HRStringUtils.equals("specificevaluator", callBackId)) {
                //还原成存在指定评价者
                dataEntity.set("specificevaluator", "10");
                // The model already holds "20" at this point, so writing "10" restores the value
                // the user had before switching.
                SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(this.getView(), "specificevaluator");
            } else if (HRStringUtils.equals("evalmainbody20", callBackId)) {
                //还原成需要设置评价主体
                dataEntity.set("evalmainbody", "10");
                SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(this.getView(), "evalmainbody");
            } else if (HRStringUtils.equals("evalmainbody10", callBackId)) {
                //还原成不需要设置评价主体
                dataEntity.set("evalmainbody", "20");
                SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(this.getView(), "evalmainbody");
            } else if (HRStringUtils.equals("anonmode", callBackId)) {
                // The mode read here is the new one, and the other value is written back. For
                // example, a switch from 10 to 20 reads "20" and restores "10".
                String mode = this.getView().getModel().getDataEntity().getString("anonmode");
                if (HRStringUtils.equals("20", mode)) {
                    dataEntity.set("anonmode", "10");
                } else if (HRStringUtils.equals("10", mode)) {
                    dataEntity.set("anonmode", "20");
                }
                SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(this.getView(), "anonmode");
            } else if(HRStringUtils.equals("setouterevaluator", callBackId)){
                // This value is read as a string code, and the opposite string code is then
                // written back.
                String outerEvaluator = this.getView().getModel().getDataEntity().getString("setouterevaluator");
                if (HRStringUtils.equals("10", outerEvaluator)) {
                    dataEntity.set("setouterevaluator", "20");
                } else {
                    dataEntity.set("setouterevaluator", "10");
                }
                SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(this.getView(), "setouterevaluator");
            }
            // Redraws the whole form so the restored values appear. Layout is not recomputed here,
            // because it never changed while the confirmation was pending.
            this.getView().updateView();
        }
    }

    /**
     * Switches to having a specific evaluator. It resets the dependent fields, takes anonmode from
     * the configured default CONFIG_ANON_MODE and makes the upper limit mandatory, because
     * evalmainbody becomes "20".
     */
    private void setHasSpecificEvaluator() {
        this.getView().getModel().setValue("evalmainbody", "20");
        // The default comes from the last config read in beforeBindData, or "10" if none has been
        // read.
        this.getView().getModel().setValue("anonmode", CONFIG_ANON_MODE);
        this.getView().getModel().setValue("evaluatornummax", 0);
        this.getView().getModel().setValue("evaluatorscope", null);
        this.getView().getModel().setValue("setouterevaluator", "20");
        DecimalEdit decimalEdit = (DecimalEdit) this.getView().getControl("evaluatornummax");
        decimalEdit.setMustInput(true);
        String mode = this.getView().getModel().getDataEntity().getString("anonmode");
        this.getView().setVisible(Boolean.FALSE, "specblankflexpanelap");
        // The mode is read back after it is set, so the layout matches the configured default.
        // Mode "10" shows the grid and account buttons, and any other mode shows the spacer.
        if (HRStringUtils.equals("10", mode)) {
            this.getView().setVisible(Boolean.TRUE, "evalmainbody", "anonymousset", "entryentity", "evaluatorscope", "setouterevaluator", "export", "generateaccount");
        } else {
            this.getView().setVisible(Boolean.TRUE, "evalmainbody", "anonymousset", "blankflexpanelap", "evaluatorscope", "setouterevaluator");
        }
    }


    /**
     * After the operation runs, this validates parameters for generateaccount and setevaluatorbody
     * and mirrors grid add/delete to the parent page. Validation failures show a tip and stop.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals("generateaccount", operateKey)) {
            //校验必填项
            int number = this.getView().getModel().getDataEntity().getInt("evaluatornummax");
            // getInt turns an empty limit into 0, so zero means the user left it unset.
            if (number == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“评价者人数上限”。",
                        "SetAnonEvaluatorPlugin_1", "sihc-soeem-formplugin", new Object[]{}));
                return;
            }
            String version = this.getView().getModel().getDataEntity().getString("displayversion");
            // Version "1" requires a generation length and an account digit count. Other versions
            // require account and password digit counts, with the checks made in that order and
            // stopping at the first zero.
            if (HRStringUtils.equals("1", version)) {
                int length = this.getView().getModel().getDataEntity().getInt("wordlength");
                if (length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写临时密码生成方式的“生成长度”。",
                            "SetAnonEvaluatorPlugin_18", "sihc-soeem-formplugin", new Object[]{}));
                    return;
                }
                int accountNumber = this.getView().getModel().getDataEntity().getInt("accountnumdigit");
                if (accountNumber == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写账号生成方式的“随机数”。",
                            "SetAnonEvaluatorPlugin_4", "sihc-soeem-formplugin", new Object[]{}));
                    return;
                }
            } else {
                int accountNumber = this.getView().getModel().getDataEntity().getInt("accountnumdigit");
                int pwdNumber = this.getView().getModel().getDataEntity().getInt("pwdnumdigit");
                if (accountNumber == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写账号生成方式的“随机数”。",
                            "SetAnonEvaluatorPlugin_4", "sihc-soeem-formplugin", new Object[]{}));
                    return;
                }
                if (pwdNumber == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写临时密码生成方式的“随机数”。",
                            "SetAnonEvaluatorPlugin_5", "sihc-soeem-formplugin", new Object[]{}));
                    return;
                }
            }

            String message = ResManager.loadKDString("将按照“账号/临时密码生成方式”进行数据生成，是否确定？",
                    "SetAnonEvaluatorPlugin_2", "sihc-soeem-formplugin", new Object[]{});
            // Generation waits for the user's Yes. The callback id is the operate key
            // "generateaccount", which confirmCallBack matches.
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
        } else if (HRStringUtils.equals("setevaluatorbody", operateKey)) {
            //校验是否需要输入生成参数
            String mode = this.getView().getModel().getDataEntity().getString("anonmode");
            // The parameters are needed only in mode "10", where accounts are generated; the upper
            // limit is not checked here. Mode "20" opens the body form straight away.
            if (HRStringUtils.equals("10", mode)) {
                String version = this.getView().getModel().getDataEntity().getString("displayversion");
                if (HRStringUtils.equals("1", version)) {
                    int length = this.getView().getModel().getDataEntity().getInt("wordlength");
                    if (length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写临时密码生成方式的“生成长度”。",
                                "SetAnonEvaluatorPlugin_18", "sihc-soeem-formplugin", new Object[]{}));
                        return;
                    }
                    int accountNumber = this.getView().getModel().getDataEntity().getInt("accountnumdigit");
                    if (accountNumber == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写账号生成方式的“随机数”。",
                                "SetAnonEvaluatorPlugin_4", "sihc-soeem-formplugin", new Object[]{}));
                        return;
                    }
                } else {
                    int accountNumber = this.getView().getModel().getDataEntity().getInt("accountnumdigit");
                    if (accountNumber == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写账号生成方式的“随机数”。",
                                "SetAnonEvaluatorPlugin_4", "sihc-soeem-formplugin", new Object[]{}));
                        return;
                    }
                    int pwdNumber = this.getView().getModel().getDataEntity().getInt("pwdnumdigit");
                    if (pwdNumber == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写临时密码生成方式的“随机数”。",
                                "SetAnonEvaluatorPlugin_5", "sihc-soeem-formplugin", new Object[]{}));
                        return;
                    }
                }
            }
            // Reached only when every required parameter is non-zero, or when no parameters are
            // needed.
            showSetEvaluatorBody();
        } else if (HRStringUtils.equals("newentry", operateKey)) {
            // Mirrors a newly added outer evaluator row to the parent page.
            SetAnonEvaluatorHelper.synAddOuterEvaluatorEntryToParent(this.getView());
        } else if (HRStringUtils.equals("deleteentry", operateKey)) {
            // Mirrors deleted evaluator rows to the parent page.
            SetAnonEvaluatorHelper.syncDeleteEvaluatorEntryToParent(this.getView());
        }
    }

    /**
     * Receives the rows chosen in the evaluation-body form opened by showSetEvaluatorBody. A null
     * return means the modal closed without data, and nothing changes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals("setevaluatorbody", actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The returned data must be a DynamicObjectCollection, and any other type fails
                // the cast.
                DynamicObjectCollection entryEntity = (DynamicObjectCollection) returnData;
                String mode = this.getView().getModel().getDataEntity().getString("anonmode");
                // Mode "10" fills the grid with accounts and mode "20" without. Any other mode
                // fills nothing but still syncs below.
                if (HRStringUtils.equals("10", mode)) {
                    SetAnonEvaluatorHelper.setEvaluatorBodyWithAccount(this.getView(), entryEntity);
                } else if (HRStringUtils.equals("20", mode)) {
                    SetAnonEvaluatorHelper.setEvaluatorBodyWithoutAccount(this.getView(), entryEntity);
                }
                // Copies the rebuilt evaluator rows to the parent's sub-entries.
                SetAnonEvaluatorHelper.syncEvaluatorSubEntryToParent(this.getView());
            }
        }
    }

    /**
     * Opens soeem_setevaluatorsubject as a modal dialog with callback id setevaluatorbody. It
     * passes the current anonmode, and when rows exist it also passes one representative row for
     * each distinct evaluation-body name.
     */
    private void showSetEvaluatorBody() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_setevaluatorsubject");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id must match the one closedCallBack checks, or the returned rows are
        // ignored.
        CloseCallBack closeCallBack = new CloseCallBack(this, "setevaluatorbody");
        formShowParameter.setCloseCallBack(closeCallBack);

        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            List<DynamicObject> entryList = new ArrayList<>(10);
            List<String> nameList = new ArrayList<>(10);
            // Deduplicates by evalbodynameanon and keeps the first row for each name. For example,
            // rows named A, B, A send A (first row) and B. A null name counts as one name.
            for (DynamicObject entry : entryEntity) {
                String name = entry.getString("evalbodynameanon");
                if (!nameList.contains(name)) {
                    entryList.add(entry);
                    nameList.add(name);
                }
            }
            if (entryList.size() > 0) {
                // The rows are sent as a JSON string under the custom param setevaluatorbody. The
                // param is omitted when the grid is empty.
                formShowParameter.setCustomParam("setevaluatorbody", SerializationUtils.toJsonString(entryList));
            }
        }
        String mode = this.getView().getModel().getDataEntity().getString("anonmode");
        // The mode is always passed, even when no rows are sent.
        formShowParameter.setCustomParam("anonmode", mode);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns the key of the password panel the current display version uses: newpwdflex for
     * version "1" and oldpwdflex otherwise. The visibility toggles therefore never show the other
     * version's panel.
     */
    private String getPwdFieldSign() {
        String version = this.getView().getModel().getDataEntity().getString("displayversion");
        if (HRStringUtils.equals("1", version)) {
            return "newpwdflex";
        }
        return "oldpwdflex";
    }
}
