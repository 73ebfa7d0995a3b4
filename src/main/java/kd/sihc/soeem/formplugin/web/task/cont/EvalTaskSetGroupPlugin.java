/*
 * Lets users sort the indicators of one task content row into named groups, for either the
 * open-design area or the scorecard area picked by the "areacode" custom parameter. The form sits
 * two views below the evaluation task view, and that grandparent's content row, found by
 * "contententryentityid", holds the groups ("groupsubentry") and the indicators
 * ("indicatorsubentry"). beforeBindData fills the combo lists and grid rows. Toolbar operations
 * open modal dialogs to edit the group list or assign a group to the selected rows, and
 * closedCallBack and propertyChanged write the results back into the grandparent row and push them
 * with sendFormAction. groupSplit refills the two area-code lists, which consumers also clear
 * afterwards, and deleted group ids collect in the grandparent's page cache.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetGroupHelper;
import kd.sihc.soeem.business.domain.setindicator.EvalTaskSetIndicatorHelper;
import kd.sihc.soeem.common.constants.EvaluationConstants;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * The plugin is its own row-click listener, so one instance reacts to clicks on both indicator
 * grids, and the four instance lists are shared scratch buffers between the event methods below.
 */
public class EvalTaskSetGroupPlugin extends HRDynamicFormBasePlugin implements EvaluationConstants, RowClickEventListener {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(EvalTaskSetGroupPlugin.class);

    /**
     * 打开编辑存放集合
     */
    private List<DynamicObject> OPEN_DESIGN = new ArrayList<>(10);

    /**
     * 记分卡选择存放集合
     */
    private List<DynamicObject> SCORE_SELECT = new ArrayList<>(10);

// 分组设置
    /**
     * 打开编辑存放集合
     */
    private List<DynamicObject> OPEN_AREACODE_DESIGN = new ArrayList<>(10);

    /**
     * 记分卡选择存放集合
     */
    private List<DynamicObject> SCORE_AREACODE_SELECT = new ArrayList<>(10);
    /**
     * 字段
     */
    private static final String AREACODE = "areacode";
    /**
     * 记分卡分录明细
     */
    private static final String SCOREENTRYENTITY = "scoreentryentity";
    /**
     * 记分卡-分组维度
     */
    private static final String GROUPAREACODE = "groupareacode";
    /**
     * 当前序号
     */
    private static final String GROUPAREASEQ = "groupareaseq";
    /**
     * 分录指标名称
     */
    private static final String COMBOFIELD = "combofield";

    /**
     * Both grids must be registered here, because entryRowClick reads the selection of both,
     * whichever grid fired the click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final EntryGrid openGrid   = (EntryGrid) this.getControl("entryentity");
        openGrid.addRowClickListener(this);
        final EntryGrid scoreGrid = (EntryGrid) this.getControl("scoreentryentity");
        scoreGrid.addRowClickListener(this);
    }

    /**
     * Enables the "baritegroup" operation only while no row is selected in either grid; for
     * example, two rows selected in "entryentity" and none in the scorecard grid disables it.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Runs the interface's default handling before the selection check.
        RowClickEventListener.super.entryRowClick(evt);
        final EntryGrid openGrid   = (EntryGrid) this.getControl("entryentity");
        final int[] openRows = openGrid.getSelectRows();
        final EntryGrid scoreGrid = (EntryGrid) this.getControl("scoreentryentity");
        final int[] scoreRows = scoreGrid.getSelectRows();
        // Length zero in both arrays is the only case that enables the button; any selection in
        // either grid disables it.
        if (openRows.length <= 0 && scoreRows.length <= 0) {
            this.getView().setEnable(true, "baritegroup");
        } else {
            this.getView().setEnable(false, "baritegroup");
        }
    }

    /**
     * The order matters: the combo items are built first from the stored groups, then visibility
     * follows the form status and area, and only then are the grid rows loaded from the content
     * row.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 根据自定义参数变更分录树-显示隐藏字段值
        String area = (String) this.getView().getFormShowParameter().getCustomParam(AREACODE);
        // pullDownList reads the groups through groupSplit before any grid data exists, so the
        // group combos already hold their captions when the rows are bound.
        pullDownList(area);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In view status the "flex" panel is shown, the toolbar is hidden and both group combos
        // are locked; in any other status the reverse holds.
        if (status == OperationStatus.VIEW) { //查看状态
            this.getView().setVisible(Boolean.TRUE, "flex");
            this.getView().setVisible(Boolean.FALSE, "toolbarap");
            this.getView().setEnable(Boolean.FALSE, "combofield", "group");
        } else {
            this.getView().setVisible(Boolean.FALSE, "flex");
            this.getView().setVisible(Boolean.TRUE, "toolbarap");
            this.getView().setEnable(Boolean.TRUE, "combofield", "group");
        }

        // The area code is logged before the early return, so an empty parameter still shows up in
        // the log.
        LOG.info("EvalTaskSetGroupPlugin.beforeBindData area:{}", area);
        // showAndHide returns true only for an empty area, and binding then stops without loading
        // any indicator rows.
        if (showAndHide(area)) {
            return;
        }
        // 根据自定义参数，获取任务-内容-分录行实体值-页面获取ID
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        //获取任务-内容页面
        IFormView parentView = this.getView().getParentView();
        // The parent and grandparent views are each checked for null here, and a missing content
        // id also skips loading.
        if (parentView != null) {
            if (contentId != null) {
                //获取内容视图
                IFormView evalTaskView = parentView.getParentView();
                if (evalTaskView != null) {
                    // 获取任务-内容-分录行实体值
                    DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
                    if (entryRowEntity == null) {
                        return;
                    }
                    // 任务-内容
                    DynamicObjectCollection contentEntryEntity = evalTaskView.getModel().getEntryEntity("contententryentity");
                    // contentId is unboxed for the comparison, so the match is numeric; default
                    // groups are seeded only for the content row this form was opened for.
                    for (DynamicObject content : contentEntryEntity) {
                        if (content.getLong("id") == contentId) {
                            setDefaultMode(entryRowEntity);
                        }
                    }
                    // 任务-内容-指标
                    DynamicObjectCollection indicatorentryEntity = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");
                    // Logs how many indicators the content row carries before they are split by
                    // area.
                    LOG.info("EvalTaskSetGroupPlugin.beforeBindData entryEntity size:{} ", indicatorentryEntity.size());
                    // With no indicators, neither buffer is filled and the helper is never called,
                    // so the grids stay empty.
                    if (indicatorentryEntity != null && indicatorentryEntity.size() > 0) {
                        // 指标选择
                        selectIndicator(indicatorentryEntity);
                        // 设置显示分录值
                        showIndicator(area);
                    }
                }
            }
        }

    }

    /**
     * 打开初始设置
     *
     * @param entryRowEntity
     */
    private void setDefaultMode(DynamicObject entryRowEntity) {
        // 记分卡-分组维度
        DynamicObjectCollection groupEntryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        // Seeding happens only when the content row has no groups at all: one "其他" (other) group
        // with area code "0" and one with code "1" are added, each with sequence 1 and a fresh id
        // from ID.genLongId.
        if (groupEntryEntity.isEmpty()) {
            // Both new rows are built from the collection's own entry type, so they carry the same
            // fields as stored groups.
            DynamicObjectType groupType = groupEntryEntity.getDynamicObjectType();
            DynamicObject defaultOpen = new DynamicObject(groupType);
            defaultOpen.set("groupname", ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin"));
            defaultOpen.set("groupareacode", "0");
            defaultOpen.set("groupareaseq", 1);
            long openId = ID.genLongId();
            defaultOpen.set("id",openId);
            groupEntryEntity.add(defaultOpen);

            DynamicObject defaultScore = new DynamicObject(groupType);
            defaultScore.set("groupname", ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin"));
            defaultScore.set("groupareacode", "1");
            defaultScore.set("groupareaseq", 1);
            long scoreId = ID.genLongId();
            defaultScore.set("id",scoreId);
            groupEntryEntity.add(defaultScore);

            // The grandparent's entry cache is updated between two sendFormAction calls, so the
            // seeded groups reach both the cached model and the client.
            getView().sendFormAction(this.getView().getParentView().getParentView());
            this.getView().getParentView().getParentView().getModel().updateEntryCache(groupEntryEntity);
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }
    }

    /**
     * 根据编码，隐藏显示分录
     *
     * @param area
     */
    private boolean showAndHide(String area) {
        // An empty or null area tells the caller to stop binding.
        if (HRStringUtils.isEmpty(area)) {
            return true;

        }
        // The open-design area shows only "entryentity" and the scorecard area shows only the
        // scorecard grid; any other non-empty code leaves visibility unchanged and still returns
        // false.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            this.getView().setVisible(Boolean.TRUE, "entryentity");
            this.getView().setVisible(Boolean.FALSE, SCOREENTRYENTITY);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            this.getView().setVisible(Boolean.FALSE, "entryentity");
            this.getView().setVisible(Boolean.TRUE, SCOREENTRYENTITY);
        }
        return false;
    }

    /**
     * Builds the dropdown for the current area from the sorted groups. Item values are 1-based
     * positions in the sorted list, not the stored groupareaseq, so groups with sequences 1 and 3
     * get the values "1" and "2".
     */
    private void pullDownList(String area) {
        // With no area, no combo is touched and groupSplit is not called.
        if (HRStringUtils.isEmpty(area)) {
            return;
        }
        // groupSplit fills both area lists, and both branches clear them once the items are built.
        groupSplit();
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            final ComboEdit open = (ComboEdit) this.getControl("combofield");
            List<ComboItem> openItems = new ArrayList<>(10);
            int openIndex = 1;
            // When the area has no stored groups, the combo gets a single "其他" item with value
            // "1".
            if (OPEN_AREACODE_DESIGN.isEmpty()) {
                ComboItem openDef = new ComboItem();
                openDef.setValue("1");
                openDef.setCaption(new LocaleString(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin")));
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
            // The open branch pushes to the parent view, while the scorecard branch below pushes
            // to the grandparent.
            getView().sendFormAction(this.getView().getParentView());
            // Both buffers are cleared once the items are built.
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            final ComboEdit score = (ComboEdit) this.getControl("group");
            List<ComboItem> scoreItems = new ArrayList<>(10);
            int scoreIndex = 1;
            // The scorecard branch mirrors the open branch, filling the "group" combo from
            // SCORE_AREACODE_SELECT.
            if (SCORE_AREACODE_SELECT.isEmpty()) {
                ComboItem scoreDef = new ComboItem();
                scoreDef.setValue("1");
                scoreDef.setCaption(new LocaleString(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin")));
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
            getView().sendFormAction(this.getView().getParentView().getParentView());
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        }
    }

    /**
     * 获取任务-内容-指标分录值判断是否存在
     *
     * @param entryEntity
     */
    private void selectIndicator(DynamicObjectCollection entryEntity) {
        // Each indicator goes to one list by its own area code, and indicators with any other code
        // are dropped. The lists are appended and not cleared here, so this relies on being called
        // once per binding.
        for (DynamicObject entry : entryEntity) {
            // 分组维度
            String areaCode = entry.getString("areacode");
            if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), areaCode)) {
                OPEN_DESIGN.add(entry);
            } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), areaCode)) {
                SCORE_SELECT.add(entry);
            }
        }
        // The two sizes are logged so the split can be checked against the indicator count logged
        // in beforeBindData.
        LOG.info("EvalTaskSetGroupPlugin.private.selectIndicator OPEN_DESIGN size:{}", OPEN_DESIGN.size());
        LOG.info("EvalTaskSetGroupPlugin.private.selectIndicator SCORE_SELECT size:{}", SCORE_SELECT.size());
    }

    /**
     * 对象拼装录入分录
     *
     * @param area
     */
    private void showIndicator(String area) {
        // An empty area builds no rows; otherwise only the list for the shown area is handed to
        // the helper, together with this view.
        if (HRStringUtils.isEmpty(area)) {
            return;
        }
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            EvalTaskSetGroupHelper.createOPenDesignData(OPEN_DESIGN, this.getView());
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            EvalTaskSetGroupHelper.createScoreData(SCORE_SELECT, this.getView());
        }
    }

    /**
     * Both handlers run on every dialog close, and each one checks the action id itself.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        //打开：设置模式弹框的回调
        keepGroupClose(closedCallBackEvent, actionId);
        //打开：编辑分组弹框的回调
        updateGroupClose(closedCallBackEvent, actionId);
    }


    /**
     * 自定义新建标识：打开编辑
     *
     * @param closedCallBackEvent
     * @param actionId
     */
    private void updateGroupClose(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        // Handles the return of the assign-group dialog. Unlike the other handlers, the content id
        // is read from the parent view's show parameter here.
        if (actionId.equals("soeem_taskupdategroup")) {
            String area = (String) this.getView().getFormShowParameter().getCustomParam(AREACODE);
            Long contentId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
            IFormView evalTaskView = this.getView().getParentView().getParentView();
            DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
            assert entryRowEntity != null;
            DynamicObjectCollection groupEntryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
            DynamicObjectCollection parentEntryEntity = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");
            // The dialog returns one object whose "groupname" names the chosen group; a null
            // return, from closing without choosing, changes nothing.
            DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Object groupName = returnData.getString("groupname");
                String groupValue = "";
                Long groupId = 0L;
                // Looks for groups with that name in the current area. groupValue appends the
                // sequence of every match and groupId keeps the id of the last one; a single match
                // with sequence 2 gives "2", and no match leaves "" and 0.
                for (DynamicObject gee : groupEntryEntity) {
                    String name = gee.getString("groupname");
                    String groupCode = gee.getString("groupareacode");
                    if (groupName.equals(name) && groupCode.equals(area)) {
                        String grCode = String.valueOf(gee.getLong("groupareaseq"));
                        groupValue = groupValue.concat(grCode);
                        groupId = gee.getLong("id");
                    }
                }
                LOG.info("EvalTaskSetGroupPlugin.closedCallBack.updateGroupClose code:{}", groupValue);

                final EntryGrid openGrid = (EntryGrid) this.getControl("entryentity");
                final int[] openRows = openGrid.getSelectRows();
                // Every selected open-design row gets the sequence string in its "combofield",
                // written to the entity and the model and then redrawn, so the grid shows the new
                // group at once.
                if (openRows.length != 0) {
                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    for (final int openRow : openRows) {
                        DynamicObject dynamicObject = dynamicObjectCollection.get(openRow);
                        dynamicObject.set("combofield", groupValue);
                        this.getModel().setValue("combofield", groupValue, openRow);
                        this.getView().updateView("combofield", openRow);

                        // Indicators in the content row are matched to the grid row by name
                        // ("indicatorname" against the row's "pointername"), and each match takes
                        // the chosen group id.
                        for (DynamicObject parent : parentEntryEntity) {
                            String indicatorName = parent.getString("indicatorname");
                            if (HRStringUtils.isNotEmpty(indicatorName)) {

                                if (indicatorName.equals(dynamicObject.getString("pointername"))) {
                                    parent.set("group", groupId);
                                }
                            }
                        }
                    }
                    // Pushes the changed indicator groups of the grandparent content row to the
                    // client.
                    getView().sendFormAction(this.getView().getParentView().getParentView());
                }

                final EntryGrid scoreGrid = (EntryGrid) this.getControl("scoreentryentity");
                final int[] scoreRows = scoreGrid.getSelectRows();
                // The scorecard grid follows the same steps, writing into its "group" field and
                // matching indicators by "indicatorname" on both sides.
                if (scoreRows.length != 0) {
                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("scoreentryentity");
                    for (final int scoreRow : scoreRows) {
                        DynamicObject scoreDy = dynamicObjectCollection.get(scoreRow);
                        scoreDy.set("group", groupValue);
                        this.getModel().setValue("group", groupValue, scoreRow);
                        this.getView().updateView("group", scoreRow);

                        for (DynamicObject parent : parentEntryEntity) {
                            String indicatorName = parent.getString("indicatorname");
                            if (HRStringUtils.isNotEmpty(indicatorName)) {
                                if (indicatorName.equals(scoreDy.getString("indicatorname"))) {
                                    parent.set("group", groupId);
                                }
                            }
                        }
                    }
                    getView().sendFormAction(this.getView().getParentView().getParentView());
                }
            }
        }
    }

    /**
     * 打开：设置模式弹框的回调
     *
     * @param closedCallBackEvent
     * @param actionId
     */
    private void keepGroupClose(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        // 根据自定义参数变更分录树-显示隐藏字段值
        String area = (String) this.getView().getFormShowParameter().getCustomParam(AREACODE);
        // Without an area there is nothing to rebuild, so the callback is ignored.
        if (HRStringUtils.isEmpty(area)) {
            return;
        }
        // 根据自定义参数获取任务-内容-分录行实体值
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        IFormView parentView = this.getView().getParentView();
        // The same parent, content id and grandparent checks as in beforeBindData guard the lookup
        // of the content row.
        if (parentView != null) {
            if (contentId != null) {
                //获取内容视图
                IFormView evalTaskView = parentView.getParentView();
                if (evalTaskView != null) {
                    // 获取任务-内容-分录行实体值
                    DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
                    if (entryRowEntity == null) {
                        return;
                    }
                    // 任务-内容
                    DynamicObjectCollection contentEntryEntity = evalTaskView.getModel().getEntryEntity("contententryentity");
                    // Only the content row this form belongs to is processed. groupSplit fills the
                    // buffers first, because each set-mode method uses the other area's group
                    // count to size the local group entry.
                    for (DynamicObject content : contentEntryEntity) {
                        if (content.getLong("id") == contentId) {
                            groupSplit();

                            if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
                                // Only the group-list dialog ("soeem_taskkeepgroup") returns a
                                // list of maps with "groupname" and "groupdescription"; other
                                // action ids fall through here.
                                if (actionId.equals("soeem_taskkeepgroup")) {
                                    @SuppressWarnings("unchecked")
                                    List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
                                    openSetMode(returnData, area, entryRowEntity);
                                }
                            } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
                                // The scorecard area sends the same list to scoreSetMode.
                                if (actionId.equals("soeem_taskkeepgroup")) {
                                    @SuppressWarnings("unchecked")
                                    List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
                                    scoreSetMode(returnData, area, entryRowEntity);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 记分卡弹框事件处理
     *
     * @param returnData
     * @param area
     * @param entryRowEntity
     */
    private void scoreSetMode(List<Map<String, String>> returnData, String area, DynamicObject entryRowEntity) {
        // Rebuilds this area's groups from the dialog's list while keeping ids stable, then
        // recomputes the group shown on each scorecard row.
        DynamicObjectCollection entryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        // 存放编辑分录实体数据
        List<DynamicObject> oldGroup = new ArrayList<>(entryEntity);

        // An empty or null return skips the rebuild, but the group shown on each row is still
        // recomputed below.
        if (!HRObjectUtils.isEmpty(returnData)) {
            // The local group entry is cleared and recreated with one row per returned group plus
            // one per open-design group; for 3 returned and 2 open groups that is 5 rows, of which
            // rows 0 to 2 are filled here.
            getModel().deleteEntryData("groupentryentity");
            getModel().batchCreateNewEntryRow("groupentryentity", returnData.size() + OPEN_AREACODE_DESIGN.size());
            // 记分卡-分组维度
            DynamicObjectCollection groupEntryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
            // Only this area's groups are dropped from the content row, so groups of the other
            // area survive the rebuild.
            groupEntryEntity.removeIf(group -> area.equals(group.getString("groupareacode")));
            final ComboEdit score = (ComboEdit) this.getControl("group");
            List<ComboItem> scoreItems = new ArrayList<>(10);
            int scoreIndex = 0;
            // Each returned group becomes a combo item, a local entry row and a new content group,
            // all with the 1-based position as sequence: the third group gets value "3" and
            // groupareaseq 3.
            for (Map<String, String> returnDatum : returnData) {
                ComboItem scoreItem = new ComboItem();
                scoreItem.setValue(String.valueOf(scoreIndex + 1));
                scoreItem.setCaption(new LocaleString(returnDatum.get("groupname")));
                scoreItems.add(scoreItem);
                getModel().setValue("groupname", returnDatum.get("groupname"), scoreIndex);
                getModel().setValue("groupdescription", returnDatum.get("groupdescription"), scoreIndex);
                getModel().setValue("groupareaseq", String.valueOf(scoreIndex + 1), scoreIndex);
                getModel().setValue("areacode", area, scoreIndex);
                // 任务-内容维度
                DynamicObject subEntryObj = entryEntity.addNew();
                subEntryObj.set("groupname", returnDatum.get("groupname"));
                subEntryObj.set("groupdescription", returnDatum.get("groupdescription"));
                subEntryObj.set("groupareaseq", scoreIndex + 1);
                subEntryObj.set("groupareacode", area);
                // 生成分组ID
                long openId = ID.genLongId();
                // 根据编辑分录实编号和code找回原ID
                Optional<DynamicObject> first = oldGroup.stream().filter(group -> area.equals(group.getString("groupareacode")) && group.getString("groupname").equals(returnDatum.get("groupname"))).findFirst();
                if (first.isPresent()) {
                    openId = first.get().getLong("id");
                }
                subEntryObj.set("id", openId);
                scoreIndex++;
            }
            score.setComboItems(scoreItems);
            // The grandparent's group entry is refreshed before the changes are pushed to it.
            this.getView().getParentView().getParentView().updateView("groupsubentry");
            getView().sendFormAction(this.getView().getParentView().getParentView());
        }
        // Both buffers are cleared whether or not a rebuild happened, ready for the next
        // groupSplit.
        SCORE_AREACODE_SELECT.clear();
        OPEN_AREACODE_DESIGN.clear();

        // 弹窗新的分组集合
        DynamicObjectCollection paGroupDoc = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        // 指标
        DynamicObjectCollection indicatorDoc = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");
        // 设置模式
        DynamicObjectCollection scoreDoc = getView().getModel().getDataEntity(true).getDynamicObjectCollection("scoreentryentity");
        //判断是否有被删除的分组，如果有则将指标的组置为其他
        clearIndicatorGroup(oldGroup, paGroupDoc, indicatorDoc);
        // Each indicator's code is the sequence of its group, or "" when its group is gone; two
        // indicators in groups with sequences 1 and 2 give "1" and "2".
        for (DynamicObject indicator : indicatorDoc) {
            String paGroupCode = "";
            for (DynamicObject paGroupDot : paGroupDoc) {
                if (indicator.getLong("group") == paGroupDot.getLong("id")) {
                    String code = String.valueOf(paGroupDot.getLong("groupareaseq"));
                    paGroupCode = paGroupCode.concat(code);
                }
            }
            // Every scorecard row whose indicator name matches the indicator gets its code. Its
            // "seq" is 1-based, hence seq - 1 as the model row index.
            for (DynamicObject scoreDot : scoreDoc) {
                if (indicator.getString("indicatorname").equals(scoreDot.getString("indicatorname"))) {
                    scoreDot.set("group", paGroupCode);
                    int seq = scoreDot.getInt("seq");
                    getModel().setValue("group", paGroupCode, seq - 1);
                }
            }
        }
        // The local view is redrawn, then the grandparent caches for groups and indicators are
        // updated and pushed, so both forms show the same assignment.
        this.getView().updateView();
        this.getView().getParentView().getParentView().getModel().updateEntryCache(paGroupDoc);
        this.getView().getParentView().getParentView().getModel().updateEntryCache(indicatorDoc);
        getView().sendFormAction(this.getView().getParentView().getParentView());
    }

    /**
     * 判断旧的分组是否新的分组中存在
     * 不存在则将指标分组修改为其他，组号为0
     * @param oldGroup
     * @param newGroup
     * @param indicatorDoc
     */
    private void clearIndicatorGroup(List<DynamicObject> oldGroup, DynamicObjectCollection newGroup, DynamicObjectCollection indicatorDoc) {
        // 原始的分组数据ID集合
        List<Long> groupIdList = new ArrayList<>(oldGroup.size());
        // Ids of the groups as they were before the dialog.
        for (DynamicObject dynamicObject : oldGroup) {
            groupIdList.add(dynamicObject.getLong("id"));
        }
        // 弹窗的新分组数据ID集合
        List<Long> newGroupIdList = new ArrayList<>(newGroup.size());
        // Ids after the rebuild, including groups of the other area, which were not removed.
        for (DynamicObject dynamicObject : newGroup) {
            newGroupIdList.add(dynamicObject.getLong("id"));
        }

        List<Long> deleteGroupIdList = new ArrayList<>(16);
        // A group counts as deleted when its old id is missing from the new list; old {1,2,3} and
        // new {1,3} give {2}.
        for (Long groupId : groupIdList) {
            if (!newGroupIdList.contains(groupId)) {
                deleteGroupIdList.add(groupId);
            }
        }
        // The Long is unboxed for the comparison, and indicators in a deleted group are reset to
        // group 0.
        for (DynamicObject indicator : indicatorDoc) {
            for (Long groupId : deleteGroupIdList) {
                if (indicator.getLong("group")==groupId){
                    indicator.set("group", 0L);
                }
            }
        }

        // Deleted ids build up in the grandparent's page cache across dialogs, so propertyChanged
        // can still clean them up later.
        String deleteGroupIdListStr = getView().getParentView().getParentView().getPageCache().get("deleteGroupIdListCache");
        if (!HRStringUtils.isEmpty(deleteGroupIdListStr)){
            List<Long> deleteGroupIdListCache = SerializationUtils.fromJsonString(deleteGroupIdListStr, List.class);
            for (Long groupId : deleteGroupIdList) {
                // Ids already in the cache are skipped, so the cached list holds each deleted id
                // once.
                if (!deleteGroupIdListCache.contains(groupId)){
                    deleteGroupIdListCache.add(groupId);
                }
            }
            getView().getParentView().getParentView().getPageCache().put("deleteGroupIdListCache", SerializationUtils.toJsonString(deleteGroupIdListCache));
        }else {
            // With no cached list yet, the current deletions are stored as they are, even when the
            // list is empty.
            getView().getParentView().getParentView().getPageCache().put("deleteGroupIdListCache", SerializationUtils.toJsonString(deleteGroupIdList));
        }
    }

    /**
     * 打开编辑弹框事件处理
     *
     * @param returnData
     * @param area
     * @param entryRowEntity
     */
    private void openSetMode(List<Map<String, String>> returnData, String area, DynamicObject entryRowEntity) {
        // The open-design version of scoreSetMode: it rebuilds this area's groups from the dialog
        // list, keeps ids, and recomputes "combofield" on the open-design rows.
        DynamicObjectCollection paGroupEntry = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        // 存放编辑分录实体数据
        List<DynamicObject> oldGroup = new ArrayList<>(paGroupEntry);

        if (!HRObjectUtils.isEmpty(returnData)) {
            getModel().deleteEntryData("groupentryentity");
            // The local entry is sized as the returned groups plus the scorecard groups collected
            // by groupSplit.
            getModel().batchCreateNewEntryRow("groupentryentity", returnData.size() + SCORE_AREACODE_SELECT.size());

            // 分组竖向下拉
            Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
            // The content row is found again in the grandparent's data entity by id, and
            // findFirst().get() requires that row to exist.
            final DynamicObject conEntry = getView().getParentView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity")
                    .stream().filter(dy -> dy.getLong("id") == contentId).findFirst().get();
            // Only groups with this area code are removed from that content row.
            conEntry.getDynamicObjectCollection("groupsubentry").removeIf(group -> area.equals(group.getString("groupareacode")));
            final ComboEdit open = (ComboEdit) this.getControl(COMBOFIELD);
            List<ComboItem> openItems = new ArrayList<>(10);
            int index = 0;
            for (Map<String, String> returnDatum : returnData) {
                ComboItem openItem = new ComboItem();
                openItem.setValue(String.valueOf(index + 1));
                openItem.setCaption(new LocaleString(returnDatum.get("groupname")));
                openItems.add(openItem);

                getModel().setValue("groupname", returnDatum.get("groupname"), index);
                getModel().setValue("groupdescription", returnDatum.get("groupdescription"), index);
                // The sequence stored in the local row is the 1-based position as a string, the
                // same value used for the combo item.
                getModel().setValue(GROUPAREASEQ, String.valueOf(index + 1), index);
                getModel().setValue("areacode", area, index);

                // 任务-内容-分组
                final DynamicObject defaultOpen = ((DynamicObject) getView().getParentView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity")
                        .stream().filter(dy -> dy.getLong("id") == contentId).findFirst().get()).getDynamicObjectCollection("groupsubentry").addNew();
                defaultOpen.set("groupname", returnDatum.get("groupname"));
                defaultOpen.set("groupdescription", returnDatum.get("groupdescription"));
                defaultOpen.set(GROUPAREACODE, area);
                defaultOpen.set(GROUPAREASEQ, index + 1);
                // 生成分组ID
                long Id = ID.genLongId();
                // 根据编辑分录实编号和code找回原ID
                Optional<DynamicObject> first = oldGroup.stream().filter(group -> area.equals(group.getString("groupareacode")) && group.getString("groupname").equals(returnDatum.get("groupname"))).findFirst();
                if (first.isPresent()) {
                    Id = first.get().getLong("id");
                }
                defaultOpen.set("id", Id);

                index++;
            }
            open.setComboItems(openItems);
            this.getView().getParentView().getParentView().updateView("groupsubentry");
            getView().sendFormAction(this.getView().getParentView().getParentView());
        }
        // Both buffers are cleared even when the dialog returned nothing.
        SCORE_AREACODE_SELECT.clear();
        OPEN_AREACODE_DESIGN.clear();
        // 弹窗新的分组集合
        DynamicObjectCollection paGroupDoc = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        // 指标
        DynamicObjectCollection indicatorDoc = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");
        // 设置模式
        DynamicObjectCollection openDoc = getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        //判断是否有被删除的分组，如果有则将指标的组置为其他
        clearIndicatorGroup(oldGroup, paGroupDoc, indicatorDoc);

        // As in scoreSetMode, each indicator's code is the sequence of its group, for example "1"
        // and "2" for indicators in groups 1 and 2.
        for (DynamicObject indicator : indicatorDoc) {
            String paGroupCode = "";
            for (DynamicObject paGroupDot : paGroupDoc) {
                if (indicator.getLong("group") == paGroupDot.getLong("id")) {
                    String code = String.valueOf(paGroupDot.getLong(GROUPAREASEQ));
                    paGroupCode = paGroupCode.concat(code);
                }
            }
            // Open-design rows are matched by "pointername" against the indicator name, and the
            // seq - 1 index turns the row's 1-based seq into a model row.
            for (DynamicObject openDot : openDoc) {
                if (indicator.getString("indicatorname").equals(openDot.getString("pointername"))) {
                    openDot.set(COMBOFIELD, paGroupCode);
                    int seq = openDot.getInt("seq");
                    getModel().setValue(COMBOFIELD, paGroupCode, seq - 1);
                }
            }
        }
        // The local view is redrawn and the grandparent caches are updated before the final push.
        this.getView().updateView();
        this.getView().getParentView().getParentView().getModel().updateEntryCache(paGroupDoc);
        this.getView().getParentView().getParentView().getModel().updateEntryCache(indicatorDoc);
        getView().sendFormAction(this.getView().getParentView().getParentView());
    }

    /**
     * 将打开编辑与记分卡进行分组
     */
    private void groupSplit() {
        // Reads the grandparent's content row and collects its groups by area, sorted by sequence,
        // into the two instance buffers.
        List<DynamicObject> openList = new ArrayList<>(10);
        List<DynamicObject> scoreList = new ArrayList<>(10);
        // The grandparent view and the form's own content id are needed here, so this works only
        // when the form is opened under the task view.
        IFormView evalTaskView = getView().getParentView().getParentView();
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
        assert entryRowEntity != null;
        //分组集合
        DynamicObjectCollection modeGroup = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        // Groups with any other area code end up in neither list.
        for (DynamicObject modeGroupDoc : modeGroup) {
            String modeArea = modeGroupDoc.getString("groupareacode");
            if (modeArea.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode())) {
                openList.add(modeGroupDoc);
            } else if (modeArea.equals(EvaluationTplAreaEnum.SCORE.getCode())) {
                scoreList.add(modeGroupDoc);
            }
        }

        //进行编号排序
        List<DynamicObject> openSeq = openList.stream().sorted(Comparator.comparing(item -> item.getLong("groupareaseq"))).collect(Collectors.toList());
        List<DynamicObject> scoreSeq = scoreList.stream().sorted(Comparator.comparing(item -> item.getLong("groupareaseq"))).collect(Collectors.toList());

        // The buffers are emptied first, since not every path clears them after use.
        OPEN_AREACODE_DESIGN.clear();
        SCORE_AREACODE_SELECT.clear();
        OPEN_AREACODE_DESIGN.addAll(openSeq);
        SCORE_AREACODE_SELECT.addAll(scoreSeq);

        LOG.info("EvalTaskSetGroupPlugin.private.groupSplit OPEN_AREACODE_DESIGN size:{}", OPEN_AREACODE_DESIGN.size());
        LOG.info("EvalTaskSetGroupPlugin.private.groupSplit SCORE_AREACODE_SELECT size:{}", SCORE_AREACODE_SELECT.size());
    }

    /**
     * Every operation goes through both openers in turn, and each one reacts only to its own
     * operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The area read here decides which group list each dialog gets.
        IFormView view = this.getView();

        // 根据自定义参数变更分录树-显示隐藏字段值
        String area = (String) view.getFormShowParameter().getCustomParam(AREACODE);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 分页分组明细-打开编辑
        openKeepGroup(view, area, operateKey);

        openSetGroup(view, area, operateKey);
    }

    /**
     *  发布模式编辑明细界面-打开编辑
     *
     * @param view
     * @param area
     * @param operateKey
     */
    private void openSetGroup(IFormView view, String area, String operateKey) {
        // Collects both areas' groups before checking the operation, so the buffers are filled for
        // any operation key.
        groupSplit();

        // The selection of both grids is read up front, because the prompt below needs both to be
        // empty.
        final EntryGrid openGrid = (EntryGrid) this.getControl("entryentity");
        final int[] openRows = openGrid.getSelectRows();
        final EntryGrid scoreGrid = (EntryGrid) this.getControl("scoreentryentity");
        final int[] scoreRows = scoreGrid.getSelectRows();
        // "baritemap" in the open-design area with at least one selected row opens the modal
        // assign-group dialog. Its callback id equals the form id and is handled by
        // updateGroupClose.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area) && (operateKey.equals("baritemap")) && openRows.length > 0) {
            final FormShowParameter updateshowParameter = new FormShowParameter();
            updateshowParameter.setFormId("soeem_taskupdategroup");
            updateshowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskupdategroup"));
            updateshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String, String>> keepList = new ArrayList<>(10);
            // Only groups with a non-empty name are offered, each as a map of name and
            // description.
            for (DynamicObject openListDoc : OPEN_AREACODE_DESIGN) {
                Map<String, String> OpenMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(openListDoc.getString("groupname"))) {
                    OpenMap.put("groupname", openListDoc.getString("groupname"));
                    OpenMap.put("groupdescription", openListDoc.getString("groupdescription"));
                    keepList.add(OpenMap);
                }
            }
            updateshowParameter.setCustomParam("soeem_taskupdategroup", keepList);
            view.showForm(updateshowParameter);
            // Both buffers are cleared after the dialog is shown.
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area) && (operateKey.equals("baritemap")) && scoreRows.length > 0) {

            final FormShowParameter updateshowParameter = new FormShowParameter();
            updateshowParameter.setFormId("soeem_taskupdategroup");
            updateshowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskupdategroup"));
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
            updateshowParameter.setCustomParam("soeem_taskupdategroup", keepList);
            view.showForm(updateshowParameter);
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if ((operateKey.equals("baritemap")) && scoreRows.length == 0 && openRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvalSetGroupPlugin_1", "sihc-soeem-formplugin"));
        }

    }

    /**
     * 设置模式主页面事件-打开编辑
     *
     * @param view
     * @param area
     * @param operateKey
     */
    private void openKeepGroup(IFormView view, String area, String operateKey) {
        // 从子页面返回分录的数据
        if (operateKey.equals("baritegroup") && HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // 任务-内容-分组
            groupSplit();
            // In the open-design area, "baritegroup" opens the modal group-list dialog. groupSplit
            // runs just before it, so the dialog gets the current groups, and the dialog's return
            // goes to keepGroupClose.
            final FormShowParameter keepShowParameter = new FormShowParameter();
            keepShowParameter.setFormId("soeem_taskkeepgroup");
            keepShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskkeepgroup"));
            keepShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String, String>> keepList = new ArrayList<>(10);
            // Groups with an empty name are left out of the list sent to the dialog.
            for (DynamicObject openListDoc : OPEN_AREACODE_DESIGN) {
                Map<String, String> openMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(openListDoc.getString("groupname"))) {
                    openMap.put("groupname", openListDoc.getString("groupname"));
                    openMap.put("groupdescription", openListDoc.getString("groupdescription"));
                    keepList.add(openMap);
                }
            }
            // The list is passed under the dialog's own form id as its parameter key.
            keepShowParameter.setCustomParam("soeem_taskkeepgroup", keepList);
            view.showForm(keepShowParameter);
            // Both buffers are cleared after the dialog is shown.
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if (operateKey.equals("baritegroup") && HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {

            // The scorecard area opens the same dialog with the scorecard group list.
            groupSplit();
            final FormShowParameter keepShowParameter = new FormShowParameter();
            keepShowParameter.setFormId("soeem_taskkeepgroup");
            keepShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskkeepgroup"));
            keepShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String, String>> keepList = new ArrayList<>(10);
            for (DynamicObject scoreListDoc : SCORE_AREACODE_SELECT) {
                Map<String, String> scoreMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(scoreListDoc.getString("groupname"))) {
                    scoreMap.put("groupname", scoreListDoc.getString("groupname"));
                    scoreMap.put("groupdescription", scoreListDoc.getString("groupdescription"));
                    keepList.add(scoreMap);
                }
            }
            keepShowParameter.setCustomParam("soeem_taskkeepgroup", keepList);
            // The modal dialog's close comes back through closedCallBack with the
            // "soeem_taskkeepgroup" action id.
            view.showForm(keepShowParameter);
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        }
    }

    /**
     * 列表事件
     *
     * @param e the property changed args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every property change first finds the grandparent content row, then runs the two group
        // handlers and finally clears out deleted groups.
        super.propertyChanged(e);
        String propertykey = e.getProperty().getName();

        // 根据自定义参数获取任务-内容-分录行实体值
        Long contentId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
        IFormView evalTaskView = this.getView().getParentView().getParentView();

        DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
        assert entryRowEntity != null;
        DynamicObjectCollection parentGroupEntryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        DynamicObjectCollection parentEntryEntity = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");

        // openSetModel reacts only to "combofield" and scoreSetModel only to "group"; for any
        // other property both do nothing.
        openSetModel(propertykey, parentEntryEntity, parentGroupEntryEntity);

        scoreSetModel(propertykey, parentEntryEntity, parentGroupEntryEntity);

        // The cleanup runs after every property change, whether or not a handler acted.
        indicatorGroupClean(parentEntryEntity, parentGroupEntryEntity);
    }

    /**
     * 将删除掉的分组，清理掉指标上对应的分组
     * @param indicators
     * @param groups
     */
    private void indicatorGroupClean(DynamicObjectCollection indicators, DynamicObjectCollection groups) {
        // When the page cache holds deleted group ids, indicators pointing at them lose their
        // group (set to null) and the groups themselves are dropped.
        String deleteGroupIdListStr = getView().getParentView().getParentView().getPageCache().get("deleteGroupIdListCache");
        if (!HRStringUtils.isEmpty(deleteGroupIdListStr)){
            List<Long> deleteGroupIdList = SerializationUtils.fromJsonString(deleteGroupIdListStr, List.class);
            for (DynamicObject indicatorDoc : indicators) {
                if (deleteGroupIdList.contains(indicatorDoc.getLong("group"))){
                    indicatorDoc.set("group",null);
                }
            }
            // Groups to remove are collected first and removed afterwards, so the collection is
            // never changed while it is being iterated.
            List<DynamicObject> removeGroupList = new ArrayList<>(10);
            for (DynamicObject groupDoc : groups) {
                if (deleteGroupIdList.contains(groupDoc.getLong("id"))){
                    removeGroupList.add(groupDoc);
                }
            }
            for (DynamicObject removeGroupDoc : removeGroupList) {
                groups.remove(removeGroupDoc);
            }

            // The grandparent's content, indicator and group entries are redrawn so the cleanup
            // becomes visible there.
            getView().getParentView().getParentView().updateView("contententryentity");
            getView().getParentView().getParentView().updateView("indicatorsubentry");
            getView().getParentView().getParentView().updateView("groupsubentry");
        }
    }

    /**
     * 对各种数据类型变更指标分组信息，发布模式首页明细
     *
     * @param propertykey
     * @param parentEntryEntity
     * @param parentGroupEntryEntity
     */
    private void openSetModel(String propertykey, DynamicObjectCollection parentEntryEntity, DynamicObjectCollection parentGroupEntryEntity) {
        // 首页-打开编辑数据行选择
        final EntryGrid openGrid = (EntryGrid) this.getControl("entryentity");
        // Reacts only when "combofield" changed and a row is selected, and uses only the first
        // selected row.
        final int[] openRows = openGrid.getSelectRows();
        if (propertykey.equals("combofield") && openRows.length != 0) {
            Long openId = null;
            int openRow = openRows[0];
            String code = "";
            final DynamicObjectCollection openEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // The new value is a sequence string chosen from the combo.
            String combofield = openEntryEntity.get(openRow).getString("combofield");

            for (DynamicObject paGroupDoc : parentGroupEntryEntity) {
                // Matches groups whose sequence equals that value and whose area code is "1";
                // openId keeps the last match. With no match, code stays "" and openId stays null,
                // so the indicator loses its group.
                if (HRObjectUtils.equals(combofield, String.valueOf(paGroupDoc.getLong(GROUPAREASEQ))) && paGroupDoc.getString("groupareacode").equals("1")) {
                    openId = paGroupDoc.getLong("id");
                    code = code.concat(combofield);
                }
            }
            // Writes the matched code back into the row, or "" when nothing matched, and redraws
            // that cell.
            this.getModel().setValue(COMBOFIELD, code, openRow);
            this.getView().updateView(COMBOFIELD, openRow);

            // The indicator with the same name as the row's "pointername" takes the matched group
            // id.
            String pointername = openEntryEntity.get(openRow).getString("pointername");
            for (DynamicObject paDoc : parentEntryEntity) {
                if (pointername.equals(paDoc.getString("indicatorname"))) {
                    paDoc.set("group", openId);
                }
            }
            // Pushes the changed indicator to the grandparent view.
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }
    }

    /**
     * 对各种数据类型变更指标分组信息，发布模式首页明细
     *
     * @param propertykey
     * @param parentEntryEntity
     * @param parentGroupEntryEntity
     */
    private void scoreSetModel(String propertykey, DynamicObjectCollection parentEntryEntity, DynamicObjectCollection parentGroupEntryEntity) {
        // 首页-记分卡数据行选择
        final EntryGrid openGrid = (EntryGrid) this.getControl("scoreentryentity");
        // The scorecard counterpart reacts only to changes of "group" with a selected scorecard
        // row, again using only the first selection.
        final int[] scoreRows = openGrid.getSelectRows();
        if (propertykey.equals("group") && scoreRows.length != 0) {
            Long scoreId = null;
            int scoreRow = scoreRows[0];
            String code = "";
            final DynamicObjectCollection scoreEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(SCOREENTRYENTITY);
            final DynamicObject scoreDot = scoreEntryEntity.get(scoreRow);
            // The new value is the sequence string picked in the scorecard combo.
            String scoreCode = scoreDot.getString("group");

            for (DynamicObject paGroupDoc : parentGroupEntryEntity) {
                // Groups are matched by sequence and by area code "0"; a value of "2" with one
                // such group of sequence 2 gives code "2" and that group's id.
                if (HRObjectUtils.equals(scoreCode, String.valueOf(paGroupDoc.getLong(GROUPAREASEQ))) && paGroupDoc.getString("groupareacode").equals("0")) {
                    scoreId = paGroupDoc.getLong("id");
                    code = code.concat(scoreCode);
                }
            }
            // An unmatched value is replaced by "" in the row.
            this.getModel().setValue("group", code, scoreRow);
            this.getView().updateView("group", scoreRow);
            // The indicator name of the row links it to the indicator in the content row.
            String indicatorName = scoreEntryEntity.get(scoreRow).getString("indicatorname");
            //修改指标上的分组
            for (DynamicObject paDoc : parentEntryEntity) {
                // Every indicator with that name takes the matched group id, or null when nothing
                // matched.
                if (indicatorName.equals(paDoc.getString("indicatorname"))) {
                    paDoc.set("group", scoreId);
                }
            }
            // The updated indicator group is pushed to the grandparent view.
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }
    }
}
