/*
 * Controls the "suspend" and "complete" actions on the evaluation task list. For either action it
 * first runs the selection-count check and stops there if the limit is exceeded. "Complete" runs
 * in two passes. The first pass reads task statuses, shows a confirmation and cancels the
 * operation. When the user answers Yes, confirmCallBack reissues the operation with the
 * do_complete variable set, so the second pass skips the prompt. "Suspend" is cancelled before it
 * runs when a message is required but no template matches. After a successful suspend, a message
 * is sent for the tasks that succeeded.
 */
package kd.sihc.soeem.formplugin.web.task.list;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.business.domain.servicehelper.SoeemServiceFactory;
import kd.sihc.soeem.formplugin.web.common.ListSelectCountCheck;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EvalTaskOperateList extends HRDataBaseList implements ListSelectCountCheck {

    /**
     * Name of the option variable that marks the confirmed second pass of "complete"; only its
     * presence is checked, not the value "1".
     */
    public static final String DO_COMPLETE = "do_complete";
    /**
     * Used only to load the status data that builds the completion confirmation text.
     */
    EvalTaskEntityService entityService = new EvalTaskEntityService();
    public static final String OP_SUSPEND = "suspend";
    public static final String OP_COMPLETE = "complete";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate ope = (AbstractOperate) args.getSource();
        String opKey = ope.getOperateKey();

        if (OP_SUSPEND.equals(opKey) || OP_COMPLETE.equals(opKey)) {
            // When the check reports too many selected rows, the whole method returns here, so
            // neither the completion prompt nor the suspend template check runs.
            boolean exceedMaxRow = listSelectCountCheck(this.getView(), args, this.getSelectedRows());
            if (exceedMaxRow) {
                return;
            }
        }

        // 完成：集合（>=1）校验， 并提示：
        if (OP_COMPLETE.equals(opKey)) {
            OperateOption option = ope.getOption();
            // The variable is present only when confirmCallBack reissued the operation, which
            // prevents the confirmation from looping on the second pass.
            if (!option.containsVariable(DO_COMPLETE)) {
                Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
                DynamicObject[] dos = entityService.queryStatusById(ids);

                // The boolean tells getConfirmMsg whether exactly one row is selected. An empty
                // message means no confirmation is needed, and the operation continues without
                // cancelling.
                String confirmMsg = EvalTaskOperate.getConfirmMsg(dos, this.getSelectedRows().size() == 1);
                if (StringUtils.isNotEmpty(confirmMsg)) {
                    this.getView().showConfirm(ResManager.loadKDString("%s，确定继续？", "EvalTaskOperateList_4", "sihc-soeem-formplugin", new Object[]{confirmMsg}), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(OP_COMPLETE, this));
                    // Cancelling here stops the first pass; the actual completion runs only if the
                    // user answers Yes and confirmCallBack invokes it again.
                    args.setCancel(true);
                }
            }
        }

        //  1操作前消息处理  暂停
        if (OP_SUSPEND.equals(opKey)) {
            List<Long> taskIds = Lists.newArrayListWithExpectedSize(10);
            Object[] pkValues = this.getSelectedRows().getPrimaryKeyValues();
            for (Object pkValue : pkValues) {
                // The cast requires every selected primary key to be a Long; any other key type
                // throws ClassCastException.
                taskIds.add((Long) pkValue);
            }
            EvalMsgSendDomainService evalMsgSendDomainService = (EvalMsgSendDomainService) SoeemServiceFactory.getService(EvalMsgSendDomainService.class);
            // 暂停：： 校验失败，不发送，提示文案：
            // 未找到符合条件的消息模板，请检查消息模板数据。
            if (evalMsgSendDomainService.isNeedSendMsg(taskIds, EvalMsgOpEnum.SUSPEND)) {
                Long msgTempId = evalMsgSendDomainService.mateMsgTemp(EvalMsgOpEnum.SUSPEND);
                // A missing template blocks the suspend only when isNeedSendMsg says a message is
                // needed; otherwise suspend runs even with no template.
                if (Objects.isNull(msgTempId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂停失败，未找到符合条件的消息模板，请检查消息模板数据。", "EvalTrackListButtonPlugin_10", "sihc-soeem-formplugin"));
                    args.setCancel(true);
                }
            }

        }



    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (OP_COMPLETE.equals(operateKey) || OP_SUSPEND.equals(operateKey)) {
            List<Object> successIds = args.getOperationResult().getSuccessPkIds();
            if (CollectionUtils.isNotEmpty(successIds)) {
                // The list is refreshed only if at least one row succeeded, so a fully failed
                // batch leaves the grid as it was.
                this.getView().invokeOperation("refresh");
            }
        }

        // 暂停消息如果有，则进行消息， 成功发送的才需要发送
        if (OP_SUSPEND.equals(operateKey)) {
            List<Object> successIds = args.getOperationResult().getSuccessPkIds();
            // Tasks that failed to suspend get no message; with no successes, nothing is sent.
            if (CollectionUtils.isEmpty(successIds)) {
                return;
            }
            List<Long> taskIds = Lists.newArrayListWithExpectedSize(10);
            for (Object successId : successIds) {
                taskIds.add((Long)successId);
            }
            EvalMsgSendDomainService evalMsgSendDomainService = (EvalMsgSendDomainService) SoeemServiceFactory.getService(EvalMsgSendDomainService.class);
            // The template is looked up again instead of reusing the one from beforeDoOperation.
            // If it is missing now, the suspend stays done and no message is sent.
            Long msgTempId = evalMsgSendDomainService.mateMsgTemp(EvalMsgOpEnum.SUSPEND);
            if (Objects.nonNull(msgTempId)) {
                evalMsgSendDomainService.send(taskIds,  msgTempId, EvalMsgOpEnum.SUSPEND);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (OP_COMPLETE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            // Setting this variable makes the reissued "complete" skip the confirmation branch in
            // beforeDoOperation.
            operateOption.setVariableValue(DO_COMPLETE, "1");
            this.getView().invokeOperation(OP_COMPLETE, operateOption);
        }
    }
}
