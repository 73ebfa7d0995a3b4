/*
 * Lets the user assign the indicators of one template area (open design or score, chosen by the
 * "areacode" custom parameter) to named groups. The form works on a parent view that holds the
 * indicator rows ("indicatorentryentity") and the group rows ("groupentryentity"). Before binding,
 * it builds the group drop-down from the parent's groups, creates two default groups when the
 * parent has none, and splits the parent's indicators by area so EvalSetGroupHelper can fill the
 * visible grid. Toolbar operations open modal dialogs to edit the group list ("soeem_keepgroup")
 * or to assign selected rows to a group ("soeem_updategroup"). Their close callbacks rewrite the
 * parent's group rows, keep existing ids by matching name and area code, and re-point indicators;
 * editing a row's drop-down writes the matching group id back to the parent indicator. Four
 * instance lists hold the split rows between calls, and sendFormAction pushes each parent change
 * to the client.
 */
package kd.sihc.soeem.formplugin.web.evaluation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.evalindicator.EvalSetGroupHelper;
import kd.sihc.soeem.common.constants.EvaluationConstants;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * Implements RowClickEventListener so that the two grids registered in registerListener report row
 * clicks to entryRowClick.
 */
public class EvalSetGroupPlugin extends HRDynamicFormBasePlugin implements EvaluationConstants, RowClickEventListener {

    // 定义日志
    private static final Log LOG = LogFactory.getLog(EvalSetGroupPlugin.class);
    /**
     * Parent indicator rows whose areacode matches the open-design code, collected by
     * selectIndicator and handed to EvalSetGroupHelper.createOPenDesignData.
     */
    private List<DynamicObject> OPEN_DESIGN = new ArrayList<>(10);
    /**
     * Parent indicator rows whose areacode matches the score code, collected by selectIndicator
     * and handed to EvalSetGroupHelper.createScoreData.
     */
    private List<DynamicObject> SCORE_SELECT = new ArrayList<>(10);
    /**
     * Parent group rows whose groupareacode matches the open-design code, filled by groupSplit.
     * groupSplit clears this list before filling it, and callers also clear it after each use.
     */
    private List<DynamicObject> OPEN_AREACODE_DESIGN = new ArrayList<>(10);
    /**
     * Parent group rows whose groupareacode matches the score code; like the list above, it is
     * filled by groupSplit and cleared by its callers.
     */
    private List<DynamicObject> SCORE_AREACODE_SELECT = new ArrayList<>(10);
    /**
     * "areacode" serves both as the custom-parameter key that selects the area and as a field name
     * on indicator rows and on this form's group rows.
     */
    private static final String AREACODE = "areacode";
    private static final String INDICATORENTRYENTITY = "indicatorentryentity";
    private static final String SCOREENTRYENTITY = "scoreentryentity";
    /**
     * The parent's group rows carry their area in groupareacode and their 1-based position within
     * that area in groupareaseq; drop-down values are compared against groupareaseq.
     */
    private static final String GROUPAREACODE = "groupareacode";
    private static final String GROUPAREASEQ = "groupareaseq";
    private static final String COMBOFIELD = "combofield";
    private static final String TOOLBARAP = "toolbarap";
    private static final String FLEX = "flex";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 监听“打开设计”/“评分”分录的行点击
        EntryGrid openGrid = this.getControl("entryentity");
        openGrid.addRowClickListener(this);
        EntryGrid scoreGrid = this.getControl(SCOREENTRYENTITY);
        scoreGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);

        // 当有指标行被选中时，维护分组按钮不可用
        // 打开设计
        EntryGrid openGrid = (EntryGrid) this.getControl("entryentity");
        // 获取当前选中的行
        int[] openRows = openGrid.getSelectRows();

        // 评分
        EntryGrid scoreGrid = (EntryGrid) this.getControl(SCOREENTRYENTITY);
        // 获取当前选中的行
        int[] scoreRows = scoreGrid.getSelectRows();

        if (openRows.length > 0 || scoreRows.length > 0) {
            // 设置维护分组按钮不可用
            this.getView().setEnable(false, new String[]{"baritegroup"});
        } else {
            // 设置维护分组按钮可用
            this.getView().setEnable(true, new String[]{"baritegroup"});
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The parameter may be absent; pullDownList, showAndHide and showIndicator all treat an
        // empty area as nothing to do.
        Object customParam = this.getView().getFormShowParameter().getCustomParam(AREACODE);
        String area = (String) customParam;

        // 将打开设计/评分分组填充到下拉框选择器
        pullDownList(area);

        // 根据查看/编辑状态设置控件是否可见、可用
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // View mode shows the "flex" panel, hides the toolbar and disables both drop-downs; any
        // other status does the reverse.
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.TRUE, new String[]{FLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{TOOLBARAP});
            this.getView().setEnable(Boolean.FALSE, new String[]{COMBOFIELD, "group"});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEX});
            this.getView().setVisible(Boolean.TRUE, new String[]{TOOLBARAP});
            this.getView().setEnable(Boolean.TRUE, new String[]{COMBOFIELD, "group"});
        }

        LOG.info("EvalSetGroupPlugin.beforeBindData area:{}", area);

        // showAndHide returns true only for an empty area, so any non-empty area continues to
        // indicator loading.
        boolean isShow = showAndHide(area);
        if (isShow) {
            return;
        }

        // 查询指标
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity(INDICATORENTRYENTITY);

            // Seeding default groups happens before the indicators are shown, so the parent always
            // has group rows to reference once the grid is populated.
            setDefaultMode(parentView);

            LOG.info("EvalSetGroupPlugin.beforeBindData entryEntity size:{}", entryEntity.size());

            // With no parent indicator rows, the grid is left unfilled and the split lists stay
            // empty.
            if (entryEntity != null && entryEntity.size() > 0) {

                // 筛选指标(“打开设计”/“评分”)
                selectIndicator(entryEntity);

                // 根据状态的不同显示对应的指标
                showIndicator(area);
            }
        }

    }

    /**
     * When the parent has no group rows, creates two rows, both captioned with the localized "其他".
     * Row 0 gets area code "0" and row 1 gets "1", each with seq 1. Fresh ids from ID.genLongId
     * let indicators point at them. Because pullDownList ran earlier with no groups, its fallback
     * item "1" lines up with the seq 1 given here. The parent is then pushed to the client.
     */
    private void setDefaultMode(IFormView parentView) {

        DynamicObjectCollection GroupEntryEntity = parentView.getModel().getEntryEntity("groupentryentity");
        if (GroupEntryEntity.isEmpty()){
            parentView.getModel().batchCreateNewEntryRow("groupentryentity", 2);

            // 第一个“其他”表示评分分组
            parentView.getModel().setValue("groupname", ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]), 0);
            parentView.getModel().setValue(GROUPAREACODE, "0", 0);
            parentView.getModel().setValue(GROUPAREASEQ, 1, 0);

            // 第二个“其他”表示打开设计分组
            parentView.getModel().setValue("groupname", ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]), 1);
            parentView.getModel().setValue(GROUPAREACODE, "1", 1);
            parentView.getModel().setValue(GROUPAREASEQ, 1, 1);

            DynamicObjectCollection Group = parentView.getModel().getEntryEntity("groupentryentity");
            // The rows are read back from the parent model after creation so that ids can be set
            // on the stored objects.
            for (DynamicObject groupDoc : Group) {
                long id = ID.genLongId();
                groupDoc.set("id",id);
            }
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 判断显示的内容
     */
    private boolean showAndHide(String area) {
        if (HRStringUtils.isEmpty(area)) {
            return true;
        }

        // Only the grid for the current area is shown, so a row selection, and with it
        // updateGroupClose and the drop-down handlers, can only come from that grid.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // 打开设计区域
            this.getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
            this.getView().setVisible(Boolean.FALSE, new String[]{SCOREENTRYENTITY});
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // 评分区域
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
            this.getView().setVisible(Boolean.TRUE, new String[]{SCOREENTRYENTITY});
        }
        return false;
    }

    /**
     * 将打开设计/评分分组填充到下拉框选择器
     */
    private void pullDownList(String area) {

        if (HRStringUtils.isEmpty(area)) {
            return;
        }

        // 区分“打开设计”/“评分”状态的分组
        groupSplit();

        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // Open design uses the COMBOFIELD drop-down, score uses the "group" drop-down; each
            // grid row stores the chosen item value as a string.
            ComboEdit open = (ComboEdit) this.getControl(COMBOFIELD);
            List<ComboItem> openItems = new ArrayList<>(10);
            int openIndex = 1;
            if (OPEN_AREACODE_DESIGN.isEmpty()) {
                ComboItem openDef = new ComboItem();
                openDef.setValue("1");
                openDef.setCaption(new LocaleString(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0])));
                openItems.add(openDef);
            } else {
                for (DynamicObject openDoc : OPEN_AREACODE_DESIGN) {
                    ComboItem openItem = new ComboItem();
                    openItem.setValue(String.valueOf(openIndex));
                    openItem.setCaption(new LocaleString(openDoc.getString("groupname")));
                    openItems.add(openItem);
                    openIndex++;
                }
            }

            open.setComboItems(openItems);
            this.getView().sendFormAction(this.getView().getParentView());
            // Both lists are cleared, even the one not read here, because groupSplit filled both.
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            ComboEdit score = (ComboEdit) this.getControl("group");
            List<ComboItem> scoreItems = new ArrayList<>(10);
            int scoreIndex = 1;
            if (SCORE_AREACODE_SELECT.isEmpty()) {
                ComboItem scoreDef = new ComboItem();
                scoreDef.setValue("1");
                scoreDef.setCaption(new LocaleString(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0])));
                scoreItems.add(scoreDef);
            } else {
                for (DynamicObject scoreDoc : SCORE_AREACODE_SELECT) {
                    ComboItem scoreItem = new ComboItem();
                    scoreItem.setValue(String.valueOf(scoreIndex));
                    scoreItem.setCaption(new LocaleString(scoreDoc.getString("groupname")));
                    scoreItems.add(scoreItem);
                    scoreIndex++;
                }
            }

            score.setComboItems(scoreItems);
            this.getView().sendFormAction(this.getView().getParentView());
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        }
    }

    /**
     * 筛选指标(“打开设计”/“评分”)
     */
    private void selectIndicator(DynamicObjectCollection entryEntity) {
        // Appends to the instance lists, so they keep whatever an earlier call added; rows of any
        // other area code are ignored.
        for (DynamicObject entry : entryEntity) {
            String areaCode = entry.getString(AREACODE);
            if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), areaCode)) {
                // 打开设计
                OPEN_DESIGN.add(entry);
            } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), areaCode)) {
                // 评分
                SCORE_SELECT.add(entry);
            }
        }
        LOG.info("EvalSetGroupPlugin.private.selectIndicator OPEN_DESIGN:{}", OPEN_DESIGN);
        LOG.info("EvalSetGroupPlugin.private.selectIndicator SCORE_SELECT:{}", SCORE_SELECT);
    }

    /**
     * 根据状态显示对应的指标
     */
    private void showIndicator(String area) {

        if (HRStringUtils.isEmpty(area)) {
            return;
        }

        // The helper receives the whole view together with the filtered list and fills the
        // matching grid.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // 根据打开设计的数据填充分录信息
            EvalSetGroupHelper.createOPenDesignData(OPEN_DESIGN, this.getView());
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // 根据评分的数据填充分录信息
            EvalSetGroupHelper.createScoreData(SCORE_SELECT, this.getView());
        }
    }

    /**
     * 弹窗回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Every callback goes through both handlers, and each one checks the action id itself:
        // keepGroupClose for "soeem_keepgroup", updateGroupClose for "soeem_updategroup".
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        keepGroupClose(closedCallBackEvent, actionId);

        updateGroupClose(closedCallBackEvent, actionId);

    }

    /**
     * 维护分组弹窗回调处理
     */
    private void updateGroupClose(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        // The dialog returns one DynamicObject whose groupname names the chosen group. A null
        // return, for example a dialog closed without choosing, changes nothing.
        if (actionId.equals("soeem_updategroup")) {

            String area = (String) this.getView().getFormShowParameter().getCustomParam(AREACODE);
            DynamicObjectCollection parentEntryEntity = this.getView().getParentView().getModel().getEntryEntity(INDICATORENTRYENTITY);
            DynamicObjectCollection groupEntryEntity = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");

            DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Object groupName = returnData.getString("groupname");
                String groupValue = "";
                Long groupId = 0L;

                // 将对应的“打开设计/评分”分组填充到对应的下拉框中
                for (DynamicObject gee : groupEntryEntity) {
                    String name = gee.getString("groupname");
                    String groupCode = gee.getString(GROUPAREACODE);

                    // 将下拉框的值返回去对应的“打开设计/评分”分录的下拉框中
                    if (groupName.equals(name) && groupCode.equals(area)) {
                        // For example, a matching group with groupareaseq 2 yields the drop-down
                        // value "2".
                        String grCode = String.valueOf(gee.getLong(GROUPAREASEQ));
                        groupValue = groupValue.concat(grCode);
                        groupId = gee.getLong("id");
                    }
                }
                LOG.info("EvalSetGroupPlugin.closedCallBack.updateGroupClose code:{}", groupValue);

                // 打开设计表单
                EntryGrid openGrid = (EntryGrid) this.getControl("entryentity");
                // 获取当前选中的行
                int[] openRows = openGrid.getSelectRows();
                if (openRows.length != 0) {
                    // Each selected row is updated both on the data entity object and through the
                    // model, and then the cell is refreshed so the new value shows.
                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    for (int openRow : openRows) {
                        DynamicObject dynamicObject = dynamicObjectCollection.get(openRow);
                        dynamicObject.set(COMBOFIELD, groupValue);
                        this.getModel().setValue(COMBOFIELD, groupValue, openRow);
                        this.getView().updateView(COMBOFIELD, openRow);
                        // Parent indicators are linked to open-design rows by name, matching
                        // indicatorname against the row's pointername.
                        for (DynamicObject parent : parentEntryEntity) {
                            String indicatorName = parent.getString("indicatorname");
                            if (HRStringUtils.isNotEmpty(indicatorName) && indicatorName.equals(dynamicObject.getString("pointername"))) {
                                // The parent's seq is 1-based, so seq - 1 is the row index; seq 3
                                // writes to row 2.
                                int seq = parent.getInt("seq");
                                this.getView().getParentView().getModel().setValue("group", groupId, seq - 1);
                            }
                        }
                    }
                    // Pushes the changed parent indicator groups to the client.
                    this.getView().sendFormAction(this.getView().getParentView());
                }

                // 评分表单
                EntryGrid scoreGrid = (EntryGrid) this.getControl(SCOREENTRYENTITY);
                // 获取当前选中的行
                int[] scoreRows = scoreGrid.getSelectRows();
                if (scoreRows.length != 0) {
                    // The score grid is handled the same way, except that it writes the "group"
                    // field and matches parent indicators by indicatorname.
                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(SCOREENTRYENTITY);
                    for (int scoreRow : scoreRows) {
                        DynamicObject scoreDy = dynamicObjectCollection.get(scoreRow);
                        scoreDy.set("group", groupValue);
                        this.getModel().setValue("group", groupValue, scoreRow);
                        this.getView().updateView("group", scoreRow);
                        for (DynamicObject parent : parentEntryEntity) {
                            String indicatorName = parent.getString("indicatorname");
                            if (HRStringUtils.isNotEmpty(indicatorName) && indicatorName.equals(scoreDy.getString("indicatorname"))) {
                                int seq = parent.getInt("seq");
                                this.getView().getParentView().getModel().setValue("group", groupId, seq - 1);
                            }
                        }
                    }
                    this.getView().sendFormAction(this.getView().getParentView());
                }

            }
        }
    }

    /**
     * 保存分组弹窗回调处理
     */
    private void keepGroupClose(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        // Without an area there is no group list to rebuild.
        String area = (String) this.getView().getFormShowParameter().getCustomParam(AREACODE);
        if (HRStringUtils.isEmpty(area)) {
            return;
        }

        // 区分“打开设计”/“评分”状态的分组
        groupSplit();

        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area) && actionId.equals("soeem_keepgroup")) {

            // 获取弹窗数据
            List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();

            openSetMode(returnData, area);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area) && actionId.equals("soeem_keepgroup")) {
            List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();

            scoreSetMode(returnData, area);
        }
    }

    /**
     * 打开设计分组保存后的显示对应的分组信息
     */
    private void openSetMode(List<Map<String, String>> returnData, String area) {
        // Rebuilds the group rows on this form and on the parent. The returned groups come first
        // with seq 1..n and the current area code; the retained score groups follow with seq 1..m
        // and code "0". For example, returned [X, Y] plus score group [S] gives three rows:
        // X(area, 1), Y(area, 2), S("0", 1). Ids are then carried over by name and area code, and
        // indicators are re-pointed.
        DynamicObjectCollection paGroupEntry = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        // Copying into a new list keeps the previous rows available after the entry data is
        // deleted; they are used to restore ids and to find deleted groups.
        List<DynamicObject> oldGroup = new ArrayList<>(paGroupEntry);
        // An empty or null result skips the rebuild but still runs the clearing and re-sync steps
        // below.
        if (!HRObjectUtils.isEmpty(returnData)) {
            this.getModel().deleteEntryData("groupentryentity");
            // The row count is the returned groups plus the retained groups of the other area, so
            // both areas survive the delete.
            this.getModel().batchCreateNewEntryRow("groupentryentity", returnData.size()+SCORE_AREACODE_SELECT.size());

            IDataModel model = this.getView().getParentView().getModel();
            model.deleteEntryData("groupentryentity");
            model.batchCreateNewEntryRow("groupentryentity", returnData.size()+SCORE_AREACODE_SELECT.size());

            // 对获取到的返回数据进行处理，并填充到对应的分录信息中
            ComboEdit open = (ComboEdit) this.getControl(COMBOFIELD);
            List<ComboItem> openItems = new ArrayList<>(10);
            int index = 0;
            for (Map<String, String> returnDatum : returnData) {
                ComboItem openItem = new ComboItem();
                openItem.setValue(String.valueOf(index+1));
                openItem.setCaption(new LocaleString(returnDatum.get("groupname")));
                openItems.add(openItem);

                // 维护保存打开设计的分组
                this.getModel().setValue("groupname", returnDatum.get("groupname"), index);
                this.getModel().setValue("groupdescription", returnDatum.get("groupdescription"), index);
                // This form stores the seq as a string while the parent stores it as a number;
                // both hold index + 1.
                this.getModel().setValue(GROUPAREASEQ, String.valueOf(index + 1), index);
                this.getModel().setValue(AREACODE, area, index);

                // 同时维护父卡片的分组
                model.setValue("groupname", returnDatum.get("groupname"), index);
                model.setValue("groupdescription", returnDatum.get("groupdescription"), index);
                model.setValue(GROUPAREACODE, area, index);
                model.setValue(GROUPAREASEQ, index + 1, index);

                index++;
            }
            open.setComboItems(openItems);

            // The retained score groups are renumbered from 1 in their existing order, after all
            // open-design rows.
            if (!SCORE_AREACODE_SELECT.isEmpty()) {
                int score = 1;
                for (DynamicObject doc : SCORE_AREACODE_SELECT) {
                    this.getModel().setValue("groupname", doc.get("groupname"), index);
                    this.getModel().setValue("groupdescription", doc.get("groupdescription"), index);
                    this.getModel().setValue(GROUPAREASEQ, String.valueOf(score), index);
                    this.getModel().setValue(AREACODE, "0", index);

                    // 同时维护父卡片的原有评分分组
                    model.setValue("groupname", doc.get("groupname"), index);
                    model.setValue("groupdescription", doc.get("groupdescription"), index);
                    model.setValue(GROUPAREACODE, "0", index);
                    model.setValue(GROUPAREASEQ, score, index);
                    index++;
                    score++;
                }
            }

            DynamicObjectCollection parentGroup = model.getEntryEntity("groupentryentity");
            // A new row whose groupname and groupareacode equal an old row's takes that row's id,
            // so indicators that referenced it stay attached. Any row still at id 0 gets a fresh
            // id. Renaming a group therefore produces a new id.
            if (!CollectionUtils.isEmpty(oldGroup)){
                for (DynamicObject parentGroupDoc : parentGroup) {
                    for (DynamicObject object : oldGroup) {
                        if (parentGroupDoc.getString("groupname").equals(object.getString("groupname")) && parentGroupDoc.getString(GROUPAREACODE).equals(object.getString(GROUPAREACODE))) {
                            parentGroupDoc.set("id",object.getLong("id"));
                        }
                    }
                }
                for (DynamicObject parentGroupDoc : parentGroup) {
                    long id = parentGroupDoc.getLong("id");
                    if (id == 0L) {
                        long newId = ID.genLongId();
                        parentGroupDoc.set("id",newId);
                    }
                }
            }

            this.getView().sendFormAction(this.getView().getParentView());
        }
        // Cleared on every path, because keepGroupClose filled both lists before calling here.
        SCORE_AREACODE_SELECT.clear();
        OPEN_AREACODE_DESIGN.clear();

        DynamicObjectCollection paGroupDoc = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        DynamicObjectCollection indicatorDoc = this.getView().getParentView().getModel().getEntryEntity(INDICATORENTRYENTITY);
        DynamicObjectCollection openDoc = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        // 清空已删除的分组
        clearIndicatorGroup(oldGroup,paGroupDoc,indicatorDoc);

        // Each parent indicator is matched to its group row by id, whose seq is the indicator's
        // paGroupCode.
        for (DynamicObject indicator : indicatorDoc) {
            String paGroupCode = "";
            for (DynamicObject paGroupDot : paGroupDoc) {
                if (indicator.getLong("group") == paGroupDot.getLong("id")) {
                    String code = String.valueOf(paGroupDot.getLong(GROUPAREASEQ));
                    paGroupCode = paGroupCode.concat(code);
                }
            }
            // Open rows are linked to indicators by pointername; the row index comes from the open
            // row's own 1-based seq.
            for (DynamicObject openDot : openDoc) {
                if (indicator.getString("indicatorname").equals(openDot.getString("pointername"))) {
                    openDot.set(COMBOFIELD, paGroupCode);
                    int seq = openDot.getInt("seq");
                    this.getModel().setValue(COMBOFIELD, paGroupCode, seq - 1);
                }
            }
        }

        // Refreshes this view and then pushes the parent's rebuilt group rows and indicator
        // groups.
        this.getView().updateView();
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 评分分组保存后的显示对应的分组信息
     */
    private void scoreSetMode(List<Map<String, String>> returnData, String area) {
        // Mirror of openSetMode for the score area: the returned score groups come first with seq
        // 1..n, then the retained open-design groups with seq 1..m and code "1". Ids are carried
        // over by name and area code, and indicators in deleted groups are reset.
        DynamicObjectCollection entryEntity = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        // A copy of the old group rows, kept so ids can be restored and deleted groups detected
        // after the entry is recreated.
        List<DynamicObject> oldGroup = new ArrayList<>(entryEntity);
        if (!HRObjectUtils.isEmpty(returnData)) {
            this.getModel().deleteEntryData("groupentryentity");
            // Sized for the returned score groups plus the existing open-design groups, so
            // open-design groups survive a score edit.
            this.getModel().batchCreateNewEntryRow("groupentryentity", returnData.size()+OPEN_AREACODE_DESIGN.size());

            IDataModel model = this.getView().getParentView().getModel();
            model.deleteEntryData("groupentryentity");
            model.batchCreateNewEntryRow("groupentryentity", returnData.size()+OPEN_AREACODE_DESIGN.size());

            // 对获取到的返回数据进行处理，并填充到对应的分录信息中
            ComboEdit score = (ComboEdit) this.getControl("group");
            List<ComboItem> scoreItems = new ArrayList<>(10);
            int scoreIndex = 0;

            for (Map<String, String> returnDatum : returnData) {
                ComboItem scoreItem = new ComboItem();
                scoreItem.setValue(String.valueOf(scoreIndex+1));
                scoreItem.setCaption(new LocaleString(returnDatum.get("groupname")));
                scoreItems.add(scoreItem);

                // 维护保存评分的分组
                this.getModel().setValue("groupname", returnDatum.get("groupname"), scoreIndex);
                this.getModel().setValue("groupdescription", returnDatum.get("groupdescription"), scoreIndex);
                this.getModel().setValue(GROUPAREASEQ, String.valueOf(scoreIndex + 1), scoreIndex);
                this.getModel().setValue(AREACODE, area, scoreIndex);

                // 同时维护父卡片的分组
                model.setValue("groupname", returnDatum.get("groupname"), scoreIndex);
                model.setValue("groupdescription", returnDatum.get("groupdescription"), scoreIndex);
                model.setValue(GROUPAREACODE, area, scoreIndex);
                model.setValue(GROUPAREASEQ, scoreIndex + 1, scoreIndex);

                scoreIndex++;
            }

            score.setComboItems(scoreItems);
            // Open-design groups are renumbered from 1 in their current order and placed after the
            // score groups.
            if (!OPEN_AREACODE_DESIGN.isEmpty()){
                int openCode = 1;
                for (DynamicObject dynamicObject : OPEN_AREACODE_DESIGN) {
                    this.getModel().setValue("groupname", dynamicObject.get("groupname"), scoreIndex);
                    this.getModel().setValue("groupdescription", dynamicObject.get("groupdescription"), scoreIndex);
                    this.getModel().setValue(GROUPAREASEQ, String.valueOf(openCode), scoreIndex);
                    this.getModel().setValue(AREACODE, "1", scoreIndex);

                    // 同时维护父卡片的原有打开设计分组
                    model.setValue("groupname", dynamicObject.get("groupname"), scoreIndex);
                    model.setValue("groupdescription", dynamicObject.get("groupdescription"), scoreIndex);
                    model.setValue(GROUPAREACODE, "1", scoreIndex);
                    model.setValue(GROUPAREASEQ, openCode, scoreIndex);
                    scoreIndex++;
                    openCode ++;
                }

            }

            DynamicObjectCollection parentGroup = model.getEntryEntity("groupentryentity");
            // Restores ids by name and area code, then gives any row left at id 0 a new id; this
            // only runs when the parent already had groups.
            if (!CollectionUtils.isEmpty(oldGroup)){
                for (DynamicObject dynamicObject : parentGroup) {
                    for (DynamicObject object : oldGroup) {
                        if (dynamicObject.getString("groupname").equals(object.getString("groupname")) && (dynamicObject.getString(GROUPAREACODE)).equals(object.getString(GROUPAREACODE))) {
                            dynamicObject.set("id",object.getLong("id"));
                        }
                    }
                }
                for (DynamicObject dynamicObject : parentGroup) {
                    long id = dynamicObject.getLong("id");
                    if (id == 0L) {
                        long newId = ID.genLongId();
                        dynamicObject.set("id",newId);
                    }
                }
            }

            this.getView().sendFormAction(this.getView().getParentView());
        }
        // Both split lists are cleared whatever the result, ready for the next groupSplit.
        SCORE_AREACODE_SELECT.clear();
        OPEN_AREACODE_DESIGN.clear();
        DynamicObjectCollection paGroupDoc = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        DynamicObjectCollection indicatorDoc = this.getView().getParentView().getModel().getEntryEntity(INDICATORENTRYENTITY);
        DynamicObjectCollection scoreDoc = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(SCOREENTRYENTITY);

        // 清除已经删除的分组
        clearIndicatorGroup(oldGroup,paGroupDoc,indicatorDoc);

        for (DynamicObject indicator : indicatorDoc) {
            String paGroupCode = "";
            for (DynamicObject paGroupDot : paGroupDoc) {
                if (indicator.getLong("group") == paGroupDot.getLong("id")) {
                    String code = String.valueOf(paGroupDot.getLong(GROUPAREASEQ));
                    paGroupCode = paGroupCode.concat(code);
                }
            }

            // Score rows are linked to parent indicators by indicatorname and updated through their
            // 1-based seq.
            for (DynamicObject scoreDot : scoreDoc) {
                if (indicator.getString("indicatorname").equals(scoreDot.getString("indicatorname"))) {
                    scoreDot.set("group", paGroupCode);
                    int seq = scoreDot.getInt("seq");
                    this.getModel().setValue("group", paGroupCode, seq - 1);
                }
            }
        }

        this.getView().updateView();
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 清除指标上已经删除的分组
     */
    private void clearIndicatorGroup(List<DynamicObject> oldGroup, DynamicObjectCollection newGroup,DynamicObjectCollection indicatorDoc) {
        // Computes the ids present in oldGroup but not in newGroup and sets the "group" of every
        // indicator holding one of them to 0. With an empty oldGroup nothing is deleted. The id
        // lists use linear contains, which suits the small number of groups.
        List<Long> groupIdList = new ArrayList<>(oldGroup.size());
        for (DynamicObject dynamicObject : oldGroup) {
            groupIdList.add(dynamicObject.getLong("id"));
        }

        List<Long> newGroupIdList = new ArrayList<>(newGroup.size());
        for (DynamicObject dynamicObject : newGroup) {
            newGroupIdList.add(dynamicObject.getLong("id"));
        }
        List<Long> deleteGroupIdList = new ArrayList<>(16);

        for (Long groupId : groupIdList) {
            if (!newGroupIdList.contains(groupId)){
                deleteGroupIdList.add(groupId);
            }
        }
        for (DynamicObject indicator : indicatorDoc) {
            for (Long groupId : deleteGroupIdList) {
                // groupId unboxes here, so this is a numeric comparison with the indicator's long
                // value.
                if (indicator.getLong("group") == groupId){
                    indicator.set("group",0L);
                }
            }
        }
    }

    /**
     * 区分“打开设计”/“评分”状态的分组
     */
    private void groupSplit() {
        // Always reads the parent's current group rows. Each row goes to the open-design or score
        // list by groupareacode; other codes are skipped. Both lists are cleared first, so a
        // split never keeps rows from an earlier one.
        OPEN_AREACODE_DESIGN.clear();
        SCORE_AREACODE_SELECT.clear();
        DynamicObjectCollection modeGroup = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        for (DynamicObject modeGroupDoc : modeGroup) {
            String modeArea = modeGroupDoc.getString(GROUPAREACODE);
            if (modeArea.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode())) {
                OPEN_AREACODE_DESIGN.add(modeGroupDoc);
            } else if (modeArea.equals(EvaluationTplAreaEnum.SCORE.getCode())) {
                SCORE_AREACODE_SELECT.add(modeGroupDoc);
            }
        }
        LOG.info("EvalSetGroupPlugin.private.groupSplit OPEN_AREACODE_DESIGN:{}", OPEN_AREACODE_DESIGN);
        LOG.info("EvalSetGroupPlugin.private.groupSplit SCORE_AREACODE_SELECT:{}", SCORE_AREACODE_SELECT);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Both openers run for every operation and each checks the operate key: "baritegroup"
        // opens the keep-group dialog and "baritemap" opens the assign dialog.
        super.afterDoOperation(afterDoOperationEventArgs);

        IFormView view = this.getView();

        String area = (String) view.getFormShowParameter().getCustomParam(AREACODE);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 打开保存分组
        openKeepGroup(view, area, operateKey);

        // 打开维护分组弹窗
        openSetGroup(view, area, operateKey);

    }

    /**
     * 打开维护分组弹窗
     */
    private void openSetGroup(IFormView view, String area, String operateKey) {
        // Opens the "soeem_updategroup" modal when "baritemap" runs with rows selected in the
        // current area's grid. The dialog receives the area's groups (blank names skipped) as
        // name/description maps, under a custom parameter keyed by the form id. With no selection
        // in either grid, a tip is shown instead.
        groupSplit();
        // 维护前判断是否选中
        EntryGrid openGrid = (EntryGrid) this.getControl("entryentity");
        // 获取当前选中的行
        int[] openRows = openGrid.getSelectRows();

        EntryGrid scoreGrid = (EntryGrid) this.getControl(SCOREENTRYENTITY);
        // 获取当前选中的行
        int[] scoreRows = scoreGrid.getSelectRows();

        // 打开维护分组弹窗
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)
                && operateKey.equals("baritemap") && openRows.length > 0) {
            FormShowParameter updateshowParameter = new FormShowParameter();
            updateshowParameter.setFormId("soeem_updategroup");
            // The close callback is tagged with the same id that updateGroupClose checks.
            updateshowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_updategroup"));
            updateshowParameter.getOpenStyle().setShowType(ShowType.Modal);

            List<Map<String, String>> keepList = new ArrayList<>(10);
            for (DynamicObject openListDoc : OPEN_AREACODE_DESIGN) {
                Map<String, String> OpenMap = new HashMap<>(16);
                // Rows without a group name are left out of the list passed to the dialog.
                if (!HRObjectUtils.isEmpty(openListDoc.getString("groupname"))) {
                    OpenMap.put("groupname", openListDoc.getString("groupname"));
                    OpenMap.put("groupdescription", openListDoc.getString("groupdescription"));
                    keepList.add(OpenMap);
                }
            }
            updateshowParameter.setCustomParam("soeem_updategroup", keepList);
            view.showForm(updateshowParameter);

            // Both lists are cleared once the dialog parameters are built, since groupSplit filled
            // both.
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)
                && operateKey.equals("baritemap") && scoreRows.length > 0) {
            FormShowParameter updateshowParameter = new FormShowParameter();
            updateshowParameter.setFormId("soeem_updategroup");
            updateshowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_updategroup"));
            updateshowParameter.getOpenStyle().setShowType(ShowType.Modal);

            List<Map<String, String>> keepList = new ArrayList<>(10);
            for (DynamicObject scoreListDoc : SCORE_AREACODE_SELECT) {
                Map<String, String> scoreMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(scoreListDoc.getString("groupname"))) {
                    scoreMap.put("groupname", scoreListDoc.getString("groupname"));
                    scoreMap.put("groupdescription", scoreListDoc.getString("groupdescription"));
                    keepList.add(scoreMap);
                }
            }
            updateshowParameter.setCustomParam("soeem_updategroup", keepList);
            view.showForm(updateshowParameter);

            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if (operateKey.equals("baritemap") && scoreRows.length == 0 && openRows.length == 0){
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvalSetGroupPlugin_1", "sihc-soeem-formplugin", new Object[0]));
        }
    }

    /**
     * 打开保存分组弹窗
     */
    private void openKeepGroup(IFormView view, String area, String operateKey) {
        // Opens the "soeem_keepgroup" modal with the current area's existing groups as
        // name/description maps; its close is handled by keepGroupClose through the matching
        // callback id.
        if (operateKey.equals("baritegroup") && HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // 区分“打开设计”/“评分”状态的分组
            groupSplit();

            FormShowParameter keepShowParameter = new FormShowParameter();
            keepShowParameter.setFormId("soeem_keepgroup");
            // 设置弹窗回调
            keepShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_keepgroup"));
            keepShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            // 把原有分组展示到分组维护弹窗
            List<Map<String, String>> keepList = new ArrayList<>(10);
            // Blank-named groups are not offered to the dialog for editing.
            for (DynamicObject openListDoc : OPEN_AREACODE_DESIGN) {
                Map<String, String> openMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(openListDoc.getString("groupname"))) {

                    openMap.put("groupname", openListDoc.getString("groupname"));
                    openMap.put("groupdescription", openListDoc.getString("groupdescription"));
                    keepList.add(openMap);
                }
            }

            // The list is passed under a custom parameter keyed by the form id.
            keepShowParameter.setCustomParam("soeem_keepgroup", keepList);
            view.showForm(keepShowParameter);

            // Clearing here keeps the next groupSplit from appending to a stale list.
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if (operateKey.equals("baritegroup") && HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // 区分“打开设计”/“评分”状态的分组
            groupSplit();

            FormShowParameter keepShowParameter = new FormShowParameter();
            keepShowParameter.setFormId("soeem_keepgroup");
            // 设置弹窗回调
            keepShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_keepgroup"));
            keepShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            // 把原有分组展示到分组维护弹窗
            List<Map<String, String>> keepList = new ArrayList<>(10);
            for (DynamicObject scoreListDoc : SCORE_AREACODE_SELECT) {
                Map<String, String> scoreMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(scoreListDoc.getString("groupname"))) {

                    scoreMap.put("groupname", scoreListDoc.getString("groupname"));
                    scoreMap.put("groupdescription", scoreListDoc.getString("groupdescription"));
                    keepList.add(scoreMap);
                }
            }
            keepShowParameter.setCustomParam("soeem_keepgroup", keepList);
            view.showForm(keepShowParameter);

            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        }

    }

    /**
     * 实现手动改变下拉框数据后返回对应的流水号
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs for every property change; openSetModel reacts only to COMBOFIELD and scoreSetModel
        // only to "group", each using its own grid's selection.
        super.propertyChanged(e);

        String propertyKey = e.getProperty().getName();
        DynamicObjectCollection parentEntryEntity = this.getView().getParentView().getModel().getEntryEntity(INDICATORENTRYENTITY);
        DynamicObjectCollection parentGroupEntryEntity = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");

        // 打开设计指标的分组
        openSetModel(propertyKey, parentEntryEntity, parentGroupEntryEntity);

        // 评分指标的分组
        scoreSetModel(propertyKey, parentEntryEntity, parentGroupEntryEntity);

        // A group edit re-enables the maintenance button that entryRowClick disabled while rows
        // were selected.
        if (propertyKey.equals("group") || propertyKey.equals(COMBOFIELD)) {
            this.getView().setEnable(true, new String[]{"baritegroup"});
        }
    }

    /**
     * 打开设计指标的分组
     */
    private void openSetModel(String propertyKey, DynamicObjectCollection parentEntryEntity, DynamicObjectCollection parentGroupEntryEntity) {
        // 维护前判断是否选中
        EntryGrid openGrid = (EntryGrid) this.getControl("entryentity");
        // 获取当前选中的行
        int[] openRows = openGrid.getSelectRows();
        // 打开设计指标的分组
        if (propertyKey.equals(COMBOFIELD) && openRows.length != 0) {

            // Only the first selected row is used. Its new drop-down value is matched against the
            // groupareaseq of parent groups with code "1". For example, the value "2" finds the
            // open-design group with seq 2 and takes its id.
            Long openId = null;
            int openRow = openRows[0];
            String groupValue = "";
            DynamicObjectCollection openEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            String combofield = openEntryEntity.get(openRow).getString(COMBOFIELD);

            for (DynamicObject paGroupDoc : parentGroupEntryEntity) {
                // With no match, groupValue stays "" and openId stays null, so the cell is cleared
                // and the parent indicator's group is set to null.
                if (HRObjectUtils.equals(combofield, String.valueOf(paGroupDoc.getLong(GROUPAREASEQ))) && paGroupDoc.getString(GROUPAREACODE).equals("1")) {
                    openId = paGroupDoc.getLong("id");
                    groupValue = groupValue.concat(combofield);
                }
            }
            this.getModel().setValue(COMBOFIELD, groupValue, openRow);
            this.getView().updateView(COMBOFIELD, openRow);

            // The parent indicator is found by name and written at its seq - 1 row index.
            String pointername = openEntryEntity.get(openRow).getString("pointername");
            for (DynamicObject paDoc : parentEntryEntity) {
                if (pointername.equals(paDoc.getString("indicatorname"))) {
                    int seq = paDoc.getInt("seq");
                    this.getView().getParentView().getModel().setValue("group", openId, seq - 1);
                }
            }
            // Pushes the parent's updated group to the client, then refreshes this view.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().updateView();
        }
    }

    /**
     * 评分指标的分组
     */
    private void scoreSetModel(String propertyKey, DynamicObjectCollection parentEntryEntity, DynamicObjectCollection parentGroupEntryEntity) {
        // 维护前判断是否选中
        EntryGrid openGrid = (EntryGrid) this.getControl(SCOREENTRYENTITY);
        // 获取当前选中的行
        int[] scoreRows = openGrid.getSelectRows();
        // 评分指标的分组
        if (propertyKey.equals("group") && scoreRows.length != 0) {

            // Mirror of openSetModel for the score grid: only the first selected row is used, and
            // its "group" value must equal the seq of a parent group with code "0".
            Long scoreId = null;
            int scoreRow = scoreRows[0];
            String groupValue = "";
            DynamicObjectCollection scoreEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(SCOREENTRYENTITY);
            DynamicObject scoreDot = scoreEntryEntity.get(scoreRow);
            String scoreCode = scoreDot.getString("group");
            // A matching group sets scoreId to its id and keeps the value; with no match the cell
            // is set to "" and the parent indicator's group to null.
            for (DynamicObject paGroupDoc : parentGroupEntryEntity) {
                if (HRObjectUtils.equals(scoreCode, String.valueOf(paGroupDoc.getLong(GROUPAREASEQ))) && paGroupDoc.getString(GROUPAREACODE).equals("0")) {
                    scoreId = paGroupDoc.getLong("id");
                    groupValue = groupValue.concat(scoreCode);
                }
            }
            this.getModel().setValue("group", groupValue, scoreRow);
            this.getView().updateView("group", scoreRow);
            String indicatorName = scoreEntryEntity.get(scoreRow).getString("indicatorname");
            // The score row's indicatorname finds the parent indicator, whose 1-based seq gives
            // the row to update.
            for (DynamicObject paDoc : parentEntryEntity) {
                if (indicatorName.equals(paDoc.getString("indicatorname"))) {
                    int seq = paDoc.getInt("seq");
                    this.getView().getParentView().getModel().setValue("group", scoreId, seq - 1);
                }
            }
            // Sends the parent change to the client and refreshes this form.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().updateView();
        }
    }
}
