/*
 * Edits a single evaluation business-parameter configuration record. Before opening, it looks up
 * the stored configuration and opens it read-only, and the modify, save and cancel operations then
 * switch the view between edit and view. Letter and special-symbol fields are checked by
 * SetAnonEvaluatorHelper as they change and are cleared if they fail. On save, fields are either
 * overwritten or validated depending on the anonmode value. Two basedata fields, perdiscont and
 * orgdiscont, open a multi-select list limited to 10 rows and filtered by evaluated object type,
 * and the chosen ids are written back in a fixed sort order.
 */
package kd.sihc.soeem.formplugin.web.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.bes.business.domain.config.EvalParamConfigService;
import kd.sihc.soeem.business.domain.setanonevaluator.SetAnonEvaluatorHelper;

/**
 * @Description 业务参数表单插件
 */
public class EvalParamConfigEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter showParameter = (BaseShowParameter) e.getFormShowParameter();
        //查询业务参数配置表数据
        DynamicObject configDyn = EvalParamConfigService.getConfigDyn();
        // With no stored record, no pk, status or caption is set, and the show parameter passes
        // through as received.
        if (null != configDyn) {
            showParameter.setPkId(configDyn.getPkValue());
            // The existing record opens in VIEW status, so editing needs the modify operation
            // handled in afterDoOperation.
            showParameter.setStatus(OperationStatus.VIEW);
            // 显示标题 自定义表单标题
            showParameter.setCaption(ResManager.loadKDString("业务参数配置", "EvalParamConfigEdit_0", "sihc-soeem-formplugin", new Object[0]));

        }
    }

    /**
     * 操作成功后，需要调整单据状态
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Status is switched on the operate key, and save only switches to view when it succeeds;
        // cancel also invokes refresh so unsaved edits are reloaded from storage.
        if (HRStringUtils.equals("modify", operateKey)) {
            //点击编辑时
            getView().setStatus(OperationStatus.EDIT);
        } else if (HRStringUtils.equals("save", operateKey)) {
            //点击保存时
            if (afterDoOperationEventArgs.getOperationResult() != null
                    && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                getView().setStatus(OperationStatus.VIEW);
            }
        } else if (HRStringUtils.equals("cancel", operateKey)) {
            //点击取消时
            getView().setStatus(OperationStatus.VIEW);
            //重新刷新数据
            getView().invokeOperation("refresh");
        }
    }


    /**
     * 校验值变化事件
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 获取变化的属性标识
        String name = args.getProperty().getName();
        // A value that fails the check is silently replaced by null, with no message shown.
        if (Arrays.asList("accountletter","pwdletter").contains(name)) {
            // Reads the value already written to the data entity rather than taking it from the
            // change args.
            String letter = this.getView().getModel().getDataEntity().getString(name);
            if (!SetAnonEvaluatorHelper.isMatchLetter(letter)){
                getView().getModel().setValue(name,null);
            }
        }else if (HRStringUtils.equals("pwdspecialsymbol",name)) {
            String symbol = this.getView().getModel().getDataEntity().getString(name);
            if (!SetAnonEvaluatorHelper.isSpecialSymbol(symbol)){
                getView().getModel().setValue(name,null);
            }
        }
    }

    /**
     * 在按钮点击 之前事件
     * @param args 事件参数类
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //按考评者匿名方式（anonmode）处理保存
        if (HRStringUtils.equals("save",operateKey)){
            // anonmode picks the branch: "20" overwrites the account and password fields, "10"
            // validates the digit counts, and any other value saves unchanged.
            String mode = this.getView().getModel().getDataEntity().getString("anonmode");
            // In mode "20", values are overwritten rather than validated, so whatever the user
            // entered in these fields is replaced just before the save proceeds.
            if (HRStringUtils.equals("20",mode)){
                // 账号字母固定CPRW，数字位数6
                getView().getModel().setValue("accountletter","CPRW");
                getView().getModel().setValue("accountnumdigit",6);
                //清空其他无关字段的值
                getView().getModel().setValue("pwdletter",null);
                getView().getModel().setValue("pwdspecialsymbol",null);
                //密码数字生成个数为0
                getView().getModel().setValue("pwdnumdigit",0);
            }else if (HRStringUtils.equals("10",mode)){
                //设置非登录校验
                getView().getModel().setValue("nologinsetting","1");
                // Mode "10" sets nologinsetting before any check, so a cancelled save still leaves
                // that value in the model.
                Object accountNumDigit = getView().getModel().getValue("accountnumdigit");
                Object pwdNumDigit = getView().getModel().getValue("pwdnumdigit");
                //输入的随机数个数校验不通过，执行取消动作
                if (accountNumDigit == null || (Integer)accountNumDigit == 0 ){
                    getView().showTipNotification(ResManager.loadKDString( "请按要求填写账号生成方式的“随机数”。", "EvalParamConfigEdit_1", "sihc-soeem-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                //displayversion=1时，校验临时密码生成长度
                DynamicObject dataEntity = getView().getModel().getDataEntity();
                String version = dataEntity.getString("displayversion");
                // When displayversion is "1", only wordlength must be non-zero and the method
                // returns either way, so pwdnumdigit is never checked. For example, version "1"
                // with wordlength 8 and pwdnumdigit 0 lets the save proceed.
                if (HRStringUtils.equals("1",version)){
                    Object length = getView().getModel().getValue("wordlength");
                    if (length==null || (Integer)length == 0){
                        getView().showTipNotification(ResManager.loadKDString( "请按要求填写临时密码生成方式的“生成长度”。", "EvalParamConfigEdit_3", "sihc-soeem-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    return;
                }
                //否则密码随机数不能为空或0
                if (pwdNumDigit == null || (Integer)pwdNumDigit == 0){
                    getView().showTipNotification(ResManager.loadKDString( "请按要求填写临时密码生成方式的“随机数”。", "EvalParamConfigEdit_2", "sihc-soeem-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls share this listener, and beforeF7Select tells them apart by property name,
        // so these keys must match the names checked there.
        BasedataEdit perBasedataEdit = (BasedataEdit) getControl("perdiscont");
        perBasedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgBasedataEdit = (BasedataEdit) getControl("orgdiscont");
        orgBasedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("perdiscont".equals(name)){
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Replaces the default selector with soeem_listf7maxselect, passing maxSelectNumber
            // 10. The callback action id equals the field key, so closedCallBack writes back to
            // the same field.
            showParameter.setFormId("soeem_listf7maxselect");
            showParameter.setCustomParam("maxSelectNumber", "10");
            showParameter.setCloseCallBack(new CloseCallBack(this, "perdiscont"));
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // perdiscont only offers rows with evaledobjtype "10", while orgdiscont below offers
            // "20".
            qFilters.add(new QFilter("evaledobjtype", "=", "10"));
        }else if ("orgdiscont".equals(name)){
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setFormId("soeem_listf7maxselect");
            showParameter.setCustomParam("maxSelectNumber", "10");
            showParameter.setCloseCallBack(new CloseCallBack(this, "orgdiscont"));
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("evaledobjtype", "=", "20"));
        }
    }
    //回调
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id doubles as the field key written at the end.
        if (actionId.equals("perdiscont") || actionId.equals("orgdiscont")){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // A null or empty return leaves the field unchanged.
            if (!HRObjectUtils.isEmpty(returnData)){
                List<Long> ids = new ArrayList<>(returnData.size());
                for (ListSelectedRow returnDatum : returnData) {
                    // The cast expects the selected rows' primary keys to be Long.
                    ids.add((Long)returnDatum.getPrimaryKeyValue());
                }
                QFilter idQFilter = new QFilter("id", "in", ids);
                // The picked ids are re-queried so they can be ordered by issyspreset descending
                // and then createtime ascending, and ids not found in soeem_evaledobjdiscont drop
                // out. For example, picking id 5 (not preset) and id 3 (preset) writes [3, 5] to
                // the field.
                DynamicObject[] evaledObjs=new HRBaseServiceHelper("soeem_evaledobjdiscont").query(idQFilter.toArray(),"issyspreset desc,createtime asc");
                //重新排序
                List<Long> sortIds = Arrays.stream(evaledObjs).map(evaledObj -> evaledObj.getLong("id")).collect(Collectors.toList());
                //回写排序后的选中数据
                getModel().setValue(actionId,sortIds.toArray());
            }

        }
    }
}
