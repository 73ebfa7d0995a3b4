/*
 * Runs the edit form for an evaluation indicator. Its options are held in one of two ways, chosen
 * by radiogroupfield: "1" copies them from a chosen option group into the quoteentry rows, and "2"
 * keeps hand-typed rows in manuallyentity. The load and bind hooks set the view status, which
 * panel is visible and which buttons work, based on the preset flag, indicator type, option source
 * and approval status. The field-change hooks switch panels. When a switch would discard options,
 * they first save the old state in the page cache and ask for confirmation, and confirmCallBack
 * either goes ahead or restores that state. The option-group picker returns through
 * closedCallBack, and save or submit rebuilds quoteentry and blocks option changes on an indicator
 * that a template already references.
 */
package kd.sihc.soeem.formplugin.web.indicators;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.bes.business.domain.evaltpl.EvalTplDomainServiceImpl;
import kd.hrmp.bes.business.domain.indicators.IndicatorsDomainServiceImpl;
import kd.hrmp.bes.business.util.FormBizChangeUtils;
import kd.sihc.soeem.common.constants.EvaluationConstants;
import kd.sihc.soeem.common.constants.indicators.IndicatorsConstants;

public class EvalIndicatorsPlugin extends HRDataBaseEdit implements IndicatorsConstants, EvaluationConstants {

    private static final Log Log = LogFactory.getLog(EvalIndicatorsPlugin.class); //logger
    /**
     * Shared by every instance of this plugin; beforeDoOperation and its helpers use these
     * services to read templates and the persisted indicator.
     */
    private static final EvalTplDomainServiceImpl TPLDOMAINSERVICE = new EvalTplDomainServiceImpl();
    private static final IndicatorsDomainServiceImpl INDICATORSDOMAINSERVICE = new IndicatorsDomainServiceImpl();
    /**
     * Boolean field that marks built-in data; afterLoadData makes such records read-only.
     */
    private static final String ISSYSPRESET = "issyspreset";

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Built-in records are forced to VIEW and lose the save button, whatever status the form
        // was opened with.
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        boolean issyspreset = dynamicObject.getBoolean(ISSYSPRESET);
        //内置数据只能查看，隐藏保存按钮
        if (issyspreset) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(false, new String[]{"bar_save"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The status comes from the show parameter, so ADDNEW means a record not yet saved; every
        // other status takes the edit/view branch below.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject indicatorsBill = this.getModel().getDataEntity().getDynamicObject("quotegroupid");
        String option = this.getModel().getDataEntity().getString("radiogroupfield");
        String indicatorType = this.getModel().getDataEntity().getString("indicatortype");

        if (status != OperationStatus.ADDNEW) {
            // 编辑，查看
            // 增加动态控制按钮的点击
            if (status != OperationStatus.EDIT) {
                // Skipped in EDIT, so approved-state locking by btnControl applies only to the
                // other non-new statuses, such as VIEW.
                btnControl();
            }
            // 选项组不为空，则根据选项组进行初始化评价分录，否则按照多字段进行展示
            if (indicatorsBill != null) {
                // The rows are rebuilt from the group's current options rather than shown as
                // stored, so the display follows the group if it has changed since the last save.
                refreshQuoteEntry(indicatorsBill);
                this.getView().setVisible(Boolean.TRUE, new String[]{"quoteflex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"manuallyentityfather"});
            } else {
                // With no group and option "1", neither panel is toggled here, so both keep the
                // visibility the form was designed with.
                if (option.equals("2")) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"quoteflex"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"manuallyentityfather"});
                }
            }
            // 为C或D类型时不显示评价选项框
            if (indicatorType.equals("C") || indicatorType.equals("D")) {
                // C and D indicators carry no evaluation options, so the whole options area is
                // hidden for them.
                this.getView().setVisible(Boolean.FALSE, new String[]{"evaluoptions"});
            }
            // 页面展示不能编辑
            this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"indicatortype"});
        } else {
            // On a new record the options area stays hidden until an indicator type is chosen;
            // propertyChanged reveals it for A or B.
            this.getView().setVisible(Boolean.FALSE, new String[]{"evaluoptions"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //按钮审核控制
        setButtonStatus();
    }

    /**
     * Applies only when approval is configured for this entity. Status B or C locks the options
     * and hides the editing buttons. B also sets the bill status to SUBMIT and C sets it to AUDIT.
     * This runs in afterBindData, after beforeBindData has applied its own rules.
     */
    private void setButtonStatus() {
        BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // 获取基础数据的id
        String formId = this.getView().getModel().getDataEntityType().getName();
        // 开启审批流和暂存   已提交、已审核状态不可修改
        if (HRBaseDataConfigUtil.getAudit(formId)) {
            String status = this.getModel().getDataEntity().getString("status");
            if ("B".equals(status) || "C".equals(status)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"evaluoptions"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "quote", "addbank", "deleteblank", "moveup", "movedown"});
            }
            if ("B".equals(status)) {
                formShowParameter.setBillStatus(BillOperationStatus.SUBMIT);
            }
            if ("C".equals(status)) {
                formShowParameter.setBillStatus(BillOperationStatus.AUDIT);
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on quote go to click(); items on the manual-rows toolbar go to beforeItemClick.
        this.addClickListeners(new String[]{"quote"});
        Toolbar manuallyToolBar = this.getView().getControl("manuallytoolbar");
        manuallyToolBar.addItemClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // 增行前判断当前行数是否>=20，如果是则不允许再增加
        if (HRObjectUtils.equals(itemKey, "addbank")) {
            // The cap is 20 manual rows. With 19 rows the add goes through and gives 20; with 20
            // or more the add is cancelled and a tip is shown.
            DynamicObjectCollection optiongroup = this.getModel().getDataEntity(true).getDynamicObjectCollection("manuallyentity");
            int size = optiongroup.size();
            if (size >= 20) {
                this.getView().showTipNotification(ResManager.loadKDString("最多支持20个选项。", "EvalIndicatorsPlugin_2", "sihc-soeem-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control key = (Control) evt.getSource();
        //选择预设选项
        if ("quote".equals(key.getKey())) {
            // 弹出选择从选项组来源的界面
            showOptGroupList();
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs arg) {
        super.beforePropertyChanged(arg);
        // Runs before every property change, so the cache always holds the indicator type as it
        // was just before the latest edit. confirmCallBack reads it back when the user cancels a
        // type switch.
        if (this.getModel().getValue("indicatortype") != null) {
            this.getView().getPageCache().put("indicatortypecache", this.getModel().getValue("indicatortype").toString());
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject indicatorsBill = this.getModel().getDataEntity().getDynamicObject("quotegroupid");
        // 如果选项组不为空，则分录选项要与选项组中评价选项一致
        switch (operateKey) {
            case "submit":
            case "save":
                if (indicatorsBill != null) {
                    refreshQuoteEntry(indicatorsBill);
                }
                break;
            default:
                break;
        }
        // 在新增状态时无需校验
        if ((operateKey.equals("submit") || operateKey.equals("save")) && !status.equals(OperationStatus.ADDNEW)) {

            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            List<Long> pkValueList = new ArrayList<>(1);
            pkValueList.add(pkValue);
            // Any template returned here references this indicator, and that makes its options
            // frozen.
            DynamicObject[] referencedTplList = TPLDOMAINSERVICE.queryByIndicatorIds(pkValueList);
            Boolean checkReference = this.indicatorIsReferenced(referencedTplList);
            // 保存或提交的指标是否被模板引用
            if (checkReference) {
                // This helper runs the same template query again, only to build the names for the
                // message.
                String tplNameList = referencedTplNameList(pkValue);
                // 评价选项模式是否改变
                Boolean checkRadioGroupField = changeRadioGroupField(pkValue);
                // 被引用的指标不允许修改评价选项模式
                if (checkRadioGroupField) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前测评指标已被测评模板“%s”引用，不允许修改指标的评价选项。", "EvalIndicatorsPlugin_3", "sihc-soeem-formplugin", new Object[0]), tplNameList));
                    args.setCancel(Boolean.TRUE);
                }
                // 判断当前选择多字段模式时，选项是否被新增、修改或删除
                if (HRStringUtils.equals(this.getModel().getValue("radiogroupfield").toString(), "2")) {
                    Boolean checkManuallyEntity = changeManuallyEntity(pkValue);
                    if (checkManuallyEntity) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前测评指标已被测评模板“%s”引用，不允许修改指标的评价选项。", "EvalIndicatorsPlugin_3", "sihc-soeem-formplugin", new Object[0]), tplNameList));
                        args.setCancel(Boolean.TRUE);
                    }
                }
            }
        }
    }

    /**
     * 判断指标是否被模板引用
     */
    private Boolean indicatorIsReferenced(DynamicObject[] referencedTplList) {
        // Returns true for any non-empty result; an empty array means no template uses the
        // indicator.
        return referencedTplList.length != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * 判断多字段中的评价选项
     */
    private Boolean changeManuallyEntity(Long pkValue) {
        // Reads the persisted indicator and compares its manual rows with the form's rows. A
        // different row count counts as changed. Otherwise rows are compared pairwise by index on
        // entityname and seq. Example: stored [X seq 1, Y seq 2] against form [Y seq 1, X seq 2]
        // differs at index 0 and returns true. entitydiscript is not compared, so editing only
        // descriptions passes.
        DynamicObject indicator = INDICATORSDOMAINSERVICE.queryById(pkValue);
        DynamicObjectCollection oldManuallyEntity = indicator.getDynamicObjectCollection("manuallyentity");
        DynamicObjectCollection newManuallyEntity = this.getModel().getEntryEntity("manuallyentity");
        if (oldManuallyEntity.size() != newManuallyEntity.size()) {
            return Boolean.TRUE;
        }
        for (int index = 0; index < oldManuallyEntity.size(); index++) {
            String oldName = oldManuallyEntity.get(index).getString("entityname");
            String newName = newManuallyEntity.get(index).getString("entityname");
            Integer oldSeq = oldManuallyEntity.get(index).getInt("seq");
            Integer newSeq = newManuallyEntity.get(index).getInt("seq");

            if (!HRStringUtils.equals(oldName, newName) || oldSeq.compareTo(newSeq) != 0) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 判断评价选项模式
     */
    private Boolean changeRadioGroupField(Long pkValue) {
        // Compares the current value and the persisted value as strings; any difference returns
        // true.
        DynamicObject indicator = INDICATORSDOMAINSERVICE.queryById(pkValue);
        return (this.getModel().getValue("radiogroupfield")).toString().equals(indicator.getString("radiogroupfield")) ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * 被引用的模板列表，用于提示错误信息
     */
    private String referencedTplNameList(Long pkValue) {
        List<Long> pkValueList = new ArrayList<>(1);
        pkValueList.add(pkValue);
        DynamicObject[] referencedTplList = TPLDOMAINSERVICE.queryByIndicatorIds(pkValueList);
        // Names are joined in query order; for example, two templates T1 and T2 give "T1、T2".
        StringJoiner referencedNameList = new StringJoiner("、");
        for (DynamicObject dynamicObject : referencedTplList) {
            referencedNameList.add(dynamicObject.getString("name"));
        }
        return referencedNameList.toString();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs arg) {
        super.propertyChanged(arg);
        String propName = arg.getProperty().getName();
        switch (propName) {
            case "radiogroupfield":
                // True when at least one manual row has a name, meaning switching away would
                // discard user input.
                Boolean flag = getaManullyEntityFlag();
                // Switching to "1" with no named manual rows only swaps the panels. Otherwise the
                // rows are saved to the cache first and the user must confirm.
                if (arg.getChangeSet()[0].getNewValue().equals("1")) {
                    if (!flag) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"quoteflex"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"manuallyentityfather"});
                    } else {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_emptyconfirm", this);
                        // 缓存多字段选项的名称和描述，取消切换时恢复
                        DynamicObjectCollection manuallyCache = (DynamicObjectCollection) this.getModel().getValue("manuallyentity");
                        // The list keeps every row, in order, with its name and description for
                        // the later restore.
                        List<String[]> manuallyCacheList = new ArrayList<>(manuallyCache.size());
                        for (DynamicObject dynamicObject : manuallyCache) {
                            manuallyCacheList.add(new String[]{dynamicObject.getString("entityname"), dynamicObject.getString("entitydiscript")});
                        }
                        this.getPageCache().put("manuall_entity_map", JSONObject.toJSONString(manuallyCacheList));
                        this.getView().showConfirm(ResManager.loadKDString("切换“选项来源”，将清空已维护的“选项”数据，确定切换？", "EvalIndicatorsPlugin_0", "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    }
                } else {
                    // Switching to "2" asks for no confirmation. It discards quote rows, manual
                    // rows and the chosen group, then seeds two blank manual rows.
                    this.getView().setVisible(Boolean.FALSE, new String[]{"quoteflex"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"manuallyentityfather"});
                    this.getModel().deleteEntryData("manuallyentity");
                    this.getModel().deleteEntryData("quoteentry");
                    this.getModel().setValue("quotegroupid", null);
                    this.getModel().batchCreateNewEntryRow("manuallyentity", 2);
                }
                break;
            case "indicatortype":
                Boolean manuallyEntityFlag = getaManullyEntityFlag();
                // An old value of null means the type is being set for the first time. A or B then
                // shows the options area with the option-group panel; C or D leave it hidden as
                // set in beforeBindData.
                if (arg.getChangeSet()[0].getOldValue() == null) {
                    if (arg.getChangeSet()[0].getNewValue().equals("A") || arg.getChangeSet()[0].getNewValue().equals("B")) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"evaluoptions"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"quoteflex"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"manuallyentityfather"});
                    }
                } else {
                    // Going from C/D to A/B shows the options area again, along with whichever
                    // panel matches the current option source. Manual mode with no rows gets two
                    // blank rows.
                    if (arg.getChangeSet()[0].getOldValue().equals("C") || arg.getChangeSet()[0].getOldValue().equals("D")) {
                        if (arg.getChangeSet()[0].getNewValue().equals("A") || arg.getChangeSet()[0].getNewValue().equals("B")) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"evaluoptions"});
                            if (HRStringUtils.equals(this.getView().getModel().getValue("radiogroupfield").toString(), "1")) {
                                this.getView().setVisible(Boolean.TRUE, new String[]{"quoteflex"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"manuallyentityfather"});
                            } else {
                                this.getView().setVisible(Boolean.TRUE, new String[]{"manuallyentityfather"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"quoteflex"});
                                if (this.getView().getModel().getDataEntity().getDynamicObjectCollection("manuallyentity").size() == 0) {
                                    this.getModel().batchCreateNewEntryRow("manuallyentity", 2);
                                }

                            }
                        }
                    }

                    // Going from A/B to C/D asks for confirmation only when there are named manual
                    // rows or quote rows; otherwise it just hides the options area. A↔B and C↔D
                    // changes do nothing here.
                    if (arg.getChangeSet()[0].getOldValue().equals("A") || arg.getChangeSet()[0].getOldValue().equals("B")) {
                        if (arg.getChangeSet()[0].getNewValue().equals("C") || arg.getChangeSet()[0].getNewValue().equals("D")) {
                            if (manuallyEntityFlag || this.getModel().getEntryEntity("quoteentry").size() > 0) {
                                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_emptyquotemanally", this);
                                this.getView().showConfirm(ResManager.loadKDString("切换“指标类型”，将清空已有的“评价选项”数据，确定切换？", "EvalIndicatorsPlugin_1", "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                            } else {
                                this.getView().setVisible(Boolean.FALSE, new String[]{"evaluoptions"});
                            }
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("close_emptyconfirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Confirmed switch to option-group mode: the manual rows are replaced by two blank
                // ones, and the quote panel is shown so a group can be picked.
                this.getModel().deleteEntryData("manuallyentity");
                this.getModel().batchCreateNewEntryRow("manuallyentity", 2);
                this.getView().setVisible(Boolean.TRUE, new String[]{"quoteflex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"manuallyentityfather"});
            } else {
                // Cancel puts the source back to "2" and rebuilds the manual rows from the cached
                // snapshot. The rows are deleted first so the rebuilt rows are exactly the
                // snapshot, whatever rows exist at this point.
                this.getModel().setValue("radiogroupfield", "2");
                this.getModel().deleteEntryData("manuallyentity");
                String nameAndDesc = this.getPageCache().get("manuall_entity_map");
                // With no snapshot the method returns early, leaving the panels as they are.
                if (HRStringUtils.isEmpty(nameAndDesc)) {
                    return;
                }
                List<String[]> manuallyRows = JSONObject.parseArray(nameAndDesc, String[].class);
                // New rows land at indexes 0 to n-1 because the entry was just emptied, so the
                // counter lines up with the list's order. Example: the snapshot [Good/d1, Poor/d2]
                // gives row 0 Good/d1 and row 1 Poor/d2.
                this.getModel().batchCreateNewEntryRow("manuallyentity", manuallyRows.size());
                int index = 0;
                for (String[] manuallyRow : manuallyRows) {
                    this.getModel().setValue("entityname", manuallyRow[0], index);
                    this.getModel().setValue("entitydiscript", manuallyRow[1], index);
                    index++;
                }
                this.getView().setVisible(Boolean.FALSE, new String[]{"quoteflex"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"manuallyentityfather"});
            }
        } else {

            if ("close_emptyquotemanally".equals(messageBoxClosedEvent.getCallBackId())) {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // Confirmed type switch to C/D clears every option source and seeds two blank
                    // manual rows. If the type later goes back to A/B, manual mode therefore
                    // already has rows.
                    this.getModel().deleteEntryData("manuallyentity");
                    this.getModel().deleteEntryData("quoteentry");
                    this.getModel().setValue("quotegroupid", null);
                    this.getModel().batchCreateNewEntryRow("manuallyentity", 2);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"evaluoptions"});
                } else {
                    // Cancel restores the type captured in beforePropertyChanged just before the
                    // change.
                    String indicatorTypeCache = this.getView().getPageCache().get("indicatortypecache");

                    this.getModel().setValue("indicatortype", indicatorTypeCache);
                }
            }

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //显示保存或不保存提示框
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), new String[]{"quotegroupid", "quotename", "quotediscription"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //选择预设评价项回调事件
        super.closedCallBack(closedCallBackEvent);
        // Only the first returned row is used. Setting quotegroupid by id and reading it back
        // gives the loaded group object, whose optiongroup collection feeds refreshQuoteEntry.
        if (closedCallBackEvent.getActionId().equals("close_addoptgroup") && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Long quoteGroupId = Long.valueOf(selectedRow.get(0).getPrimaryKeyValue().toString());
            Log.info("closedCallBack quoteGroupId:{}", quoteGroupId);
            this.getModel().setValue("quotegroupid", quoteGroupId);
            DynamicObject quoteGroupDO = (DynamicObject) this.getModel().getValue("quotegroupid");
            // 选择预设评价项
            refreshQuoteEntry(quoteGroupDO);
        }
    }

    /**
     * Stops at the first row with a non-null entityname; an empty entry returns false.
     */
    private Boolean getaManullyEntityFlag() {
        DynamicObjectCollection manuallyEntity = this.getModel().getEntryEntity("manuallyentity");
        Boolean flag = Boolean.FALSE;
        for (DynamicObject entry : manuallyEntity) {
            if (entry.getString("entityname") != null) {
                flag = Boolean.TRUE;
                break;
            }
        }

        return flag;
    }

    private void showOptGroupList() {
        // Opens the option-group list modally at 800 by 600, ordered by number ascending. Its
        // selection comes back through closedCallBack under close_addoptgroup.
        ListShowParameter optGroupList = ShowFormHelper.createShowListForm("soeem_evaloptgroup", false, 2, true);
        optGroupList.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("800");
        optGroupList.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        optGroupList.setCloseCallBack(new CloseCallBack(this, "close_addoptgroup"));
        optGroupList.getListFilterParameter().setOrderBy("number asc");
        this.getView().showForm(optGroupList);
    }

    /**
     * The caller must pass a group object that has an optiongroup collection. The entry is emptied
     * first, so the created row indexes run from 0 to n-1 and are reused to index the source
     * options. Example: a group of 3 options fills rows 0, 1 and 2 from options 0, 1 and 2. An
     * empty group leaves the entry empty.
     */
    private void refreshQuoteEntry(DynamicObject indicatorsBill) {
        // 清除原评价选项分录
        this.getModel().deleteEntryData("quoteentry");
        // 将选项数据初始化评价选项
        DynamicObjectCollection optionGroup = indicatorsBill.getDynamicObjectCollection("optiongroup");
        int[] newOptionEntryRow = getModel().batchCreateNewEntryRow("quoteentry", optionGroup.size());
        for (int index : newOptionEntryRow) {
            this.getModel().setValue("quotename", optionGroup.get(index).getString("evaname"), index);
            this.getModel().setValue("quotediscription", optionGroup.get(index).getString("evadescription"), index);
        }
        // Refreshes the grid so the rewritten rows show at once.
        this.getView().updateView("quoteentry");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Reverses what setButtonStatus locked for statuses B and C, once the record leaves those
        // states.
        if (("unaudit".equals(operateKey) || "unsubmit".equals(operateKey)) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"evaluoptions"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "quote", "addbank", "deleteblank", "moveup", "movedown"});
        }
        switch (operateKey) {
            case "quote":
                // 点击预设评价项时：修改页面状态
                BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
                // Caching the changed show parameter means later getStatus reads in this plugin
                // return EDIT instead of the status the form was opened with.
                formShowParameter.setStatus(OperationStatus.EDIT);
                getView().cacheFormShowParameter();
                break;
            case "unaudit":
                unAuditBtnControl();
                break;
            case "audit":
                auditBtnControl();
                break;
            default:
                break;
        }
    }

    /**
     * After a successful audit (status C, with approval configured), save is hidden and the option
     * editors are disabled.
     */
    private void auditBtnControl() {
        // 获取基础数据的id
        String formId = this.getModel().getDataEntityType().getName();
        // 开启审批流和暂存   审核时控制
        if (HRBaseDataConfigUtil.getAudit(formId)) {
            String status = this.getModel().getDataEntity().getString("status");
            if (HRStringUtils.equals(status, "C")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"quoteoptions", "addmanually", "manuallytoolbar", "quote"});
            }
        }
    }

    /**
     * Locks the same editors as auditBtnControl at bind time, but disables bar_save instead of
     * hiding it.
     */
    private void btnControl() {
        // 获取基础数据的id
        String formId = this.getModel().getDataEntityType().getName();

        // 开启审批流和暂存   审核时控制
        if (HRBaseDataConfigUtil.getAudit(formId)) {
            String status = this.getModel().getDataEntity().getString("status");
            if (HRStringUtils.equals(status, "C")) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"quoteoptions", "addmanually", "quote", "bar_save", "manuallytoolbar"});
            }
        }
    }

    /**
     * After unaudit, status A re-enables exactly the controls that btnControl disabled.
     */
    private void unAuditBtnControl() {
        // 获取基础数据的id
        String formId = this.getModel().getDataEntityType().getName();
        // 开启审批流和暂存   反审核时控制
        if (HRBaseDataConfigUtil.getAudit(formId)) {

            String status = this.getModel().getDataEntity().getString("status");
            if (HRStringUtils.equals(status, "A")) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"quoteoptions", "addmanually", "quote", "bar_save", "manuallytoolbar"});
            }
        }
    }
}
