/*
 * Fills a mobile card-entry form with one indicator group of an online evaluation, one entry row
 * per indicator, from Base64-serialized custom parameters supplied by the opening page.
 * afterCreateNewData deserializes the group name and indicator list, the per-indicator option map
 * and any saved sub-results. For each row it passes the card entry and row index to
 * EvalViewFormService to render the indicator by type, and to EvalOnlineMobFormService to restore
 * earlier answers. Later post-back, property-change and click events are forwarded to the same two
 * services, and property changes are also sent on to the parent view. The launch and retract
 * vectors show or hide the group content panel.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

public class EvalOnlineGroupMobEditPlugin extends AbstractMobBillPlugIn implements EvalPreviewConstants {

    private final static Log LOG = LogFactory.getLog(EvalOnlineGroupMobEditPlugin.class);

    /**
     * Both service objects are created once per plugin instance; the upper-case names do not make
     * them static.
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //展开
        Vector lauVector = this.getView().getControl("launchvect");
        lauVector.addClickListener(this);
        //收起
        Vector retVector = this.getView().getControl("retractvect");
        retVector.addClickListener(this);
        // Registering these constant control groups routes their clicks to click(), which passes
        // every clicked key on to setButtonClick.
        addClickListeners(SIN_SELECTS);
        addClickListeners(MUL_SELECTS);
        addClickListeners(SELECT_BOX_MOB);
        addClickListeners(SELECT_BOX_MUL);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // In view status the whole group content panel is disabled, but rows are still created and
        // filled below so that earlier answers can be shown.
        MobileBillShowParameter mobileBillShowParameter = (MobileBillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = mobileBillShowParameter.getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setEnable(false, "groupcontentflex");
        }
        // 指标组
        Pair<String, List<DynamicObject>> indicatorPair = (Pair<String, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("indicatorpair"));
        // The scoreaccuracy parameter must be present, because casting a null custom parameter to
        // int throws NullPointerException.
        Map<Long, List<DynamicObject>> optionMap = (Map<Long, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("optionmap"));
        int scoreAccuracy = (int) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        Long evnLonObjId = (Long) this.getView().getFormShowParameter().getCustomParam("evnlonobjid");
        // A blank group name hides the whole group header. Otherwise the name is shown, and the
        // description label is filled only when evalIndGroupDisc has a non-empty value for this
        // exact name; in every other case it is hidden.
        String groupName = indicatorPair.getKey();
        // 指标组描述
        if (!HRStringUtils.isBlank(groupName)) {
            Label group = this.getView().getControl("groupname");
            group.setText(groupName);
            if (this.getView().getFormShowParameter().getCustomParam("evalIndGroupDisc") != null) {
                // Descriptions are keyed by group name, so two groups with the same name share one
                // description.
                Map<String, String> evalIndGroupDisc = (Map<String, String>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("evalIndGroupDisc"));
                String groupDisc = evalIndGroupDisc.get(groupName);
                if (HRStringUtils.isNotEmpty(groupDisc)) {
                    Label groupDiscLabel = this.getView().getControl("groupdisc");
                    groupDiscLabel.setText(groupDisc);
                } else {
                    this.getView().setVisible(false, "groupdisc");
                }
            } else {
                this.getView().setVisible(false, "groupdisc");
            }
        } else {
            this.getView().setVisible(false, "groupflex");
        }
        // 隐藏展开控件
        this.getView().setVisible(false, "launchvect");
        // 展示指标容器
        this.getView().setVisible(true, "baseflex");
        List<DynamicObject> indicators = indicatorPair.getValue();
        // All rows are created in one batch before the loop, so row indexes 0 to n-1 already exist
        // when the services write values into them. An empty indicator list creates no rows and
        // skips the loop.
        this.getView().getModel().batchCreateNewEntryRow("entryentity", indicators.size());
        for (int index = 0; index < indicators.size(); index++) {
            DynamicObject indicator = indicators.get(index);
            // The services address a row by the same index that is used for the model row, so the
            // loop index and the entry row must stay aligned.
            CardEntry cardEntry = this.getView().getControl("entryentity");
            // 设置指标信息
            EVAL_VIEW_FORM_SERVICE.setGroupIndicatorInfo(cardEntry, getView(), indicator, scoreAccuracy, index);
            EVAL_VIEW_FORM_SERVICE.setIndicatorReason(cardEntry, indicator, scoreAccuracy, index);
            String indicatorType = indicator.getString("indicatortype");
            String mobLayout = indicator.getString("moblayout");
            // indicatortype chooses the renderer and the bracketed label written into the row's
            // type field: A for single choice, B for multiple choice, C for numeric and D for
            // short answer. Any other value leaves the row with no label and no renderer. A null
            // indicatortype throws NullPointerException in the switch.
            switch (indicatorType) {
                case "A":// 单选
                    this.getModel().setValue("type", ResManager.loadKDString("【单选】", "EvalTempViewMulPlugin_0", "sihc-soeem-formplugin", new Object[0]), index);
                    // A moblayout of "20" is passed to the service as "10", and any other value is
                    // passed as "layoutMob". The same mapping is repeated for multiple choice and
                    // for restoring saved values below.
                    if (HRStringUtils.equals(mobLayout, "20")) {
                        // Options are looked up by indicator id, so an indicator with no entry in
                        // optionMap hands null to the service.
                        EVAL_VIEW_FORM_SERVICE.handleSingleButton(this.getView(), "10", optionMap.get(indicator.getLong("id")), cardEntry, index);
                    } else {
                        EVAL_VIEW_FORM_SERVICE.handleSingleButton(this.getView(), "layoutMob", optionMap.get(indicator.getLong("id")), cardEntry, index);
                    }
                    break;
                case "B":// 多选
                    this.getModel().setValue("type", ResManager.loadKDString("【多选】", "EvalTempViewMulPlugin_1", "sihc-soeem-formplugin", new Object[0]), index);
                    if (HRStringUtils.equals(mobLayout, "20")) {
                        EVAL_VIEW_FORM_SERVICE.handleMultipleButton(this.getView(), "10", optionMap.get(indicator.getLong("id")), cardEntry, index);
                    } else {
                        EVAL_VIEW_FORM_SERVICE.handleMultipleButton(this.getView(), "layoutMob", optionMap.get(indicator.getLong("id")), cardEntry, index);
                    }
                    break;
                case "C":// 数值
                    this.getModel().setValue("type", ResManager.loadKDString("【数值】", "EvalTempViewMulPlugin_2", "sihc-soeem-formplugin", new Object[0]), index);
                    EVAL_VIEW_FORM_SERVICE.handleNum(this.getView(), indicator, cardEntry, scoreAccuracy, index);
                    break;
                case "D":
                    this.getModel().setValue("type", ResManager.loadKDString("【简答】", "EvalTempViewMulPlugin_3", "sihc-soeem-formplugin", new Object[0]), index);
                    EVAL_VIEW_FORM_SERVICE.handleText(cardEntry, index);
                    break;
                default:
                    break;
            }
            // Every row gets the same evnLonObjId, together with that indicator's own option list.
            List<DynamicObject> option = optionMap.get(indicator.getLong("id"));
            // 隐藏选项界面的数据
            EVAL_VIEW_FORM_SERVICE.setPageHideField(getView(), option, evnLonObjId, index,
                    indicator, indicatorType);
            // The saved sub-results are deserialized again for every row. They are applied only
            // when the map is non-empty, and an indicator with no saved result passes null to
            // setPageEntryLineValue.
            if (this.getView().getFormShowParameter().getCustomParam("evalSubResultEntry") != null) {
                Map<Long, ResultObjectDTO> evalSubResultEntry = (Map<Long, ResultObjectDTO>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("evalSubResultEntry"));
                if (evalSubResultEntry != null && evalSubResultEntry.size() > 0) {
                    if (HRStringUtils.equals(mobLayout, "20")) {
                        EVAL_ONLINE_FORM_SERVICE.setPageEntryLineValue(getView(), "10", evalSubResultEntry.get(indicator.getLong("id")), index);
                    } else {
                        EVAL_ONLINE_FORM_SERVICE.setPageEntryLineValue(getView(), "layoutMob", evalSubResultEntry.get(indicator.getLong("id")), index);
                    }
                }
            }

        }
        // 设置分值精度
        EVAL_VIEW_FORM_SERVICE.setScoreAccuracy(getView(), scoreAccuracy);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // scoreaccuracy is read again from the show parameters instead of being kept in a field,
        // so this also needs that parameter to be present.
        int scoreAccuracy = (int) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        EVAL_ONLINE_FORM_SERVICE.setAssignInfoVisible(getView(), scoreAccuracy);
    }

    /**
     * 计算自评总分
     * @param view 界面
     */
    private synchronized static void extracted(IFormView view) {
        // Counts calls in the parent page cache, where curPageIdNum becomes 1, then 2, and so on.
        // When the incremented value equals pageIdNum, both keys are cleared and the parent's
        // caltolscore operation runs. For example, with pageIdNum "3" the first call stores 1, the
        // second stores 2, and the third reaches 3 and triggers the total. Because the method is
        // static and synchronized, it locks on the class across all instances. A non-numeric
        // cached value throws NumberFormatException.
        String curPageIdNum = view.getParentView().getPageCache().get("curPageIdNum");
        if (HRStringUtils.isEmpty(curPageIdNum)) {
            view.getParentView().getPageCache().put("curPageIdNum", "1");
            view.getParentView().getPageCache().saveChanges();
        } else {
            int pageNum = Integer.parseInt(curPageIdNum) + 1;
            view.getParentView().getPageCache().put("curPageIdNum", String.valueOf(pageNum));
            view.getParentView().getPageCache().saveChanges();
            String pageIdNum = view.getParentView().getPageCache().get("pageIdNum");
            if (HRStringUtils.isNotEmpty(pageIdNum) && pageNum == Integer.parseInt(pageIdNum)) {
                // Clearing both keys means the next round starts again from an empty counter.
                view.getParentView().getPageCache().put("curPageIdNum", null);
                view.getParentView().getPageCache().put("pageIdNum", null);
                view.getParentView().getPageCache().saveChanges();
                view.getParentView().invokeOperation("caltolscore");
                // The parent view is passed to sendFormAction after its operation, so that the
                // parent's resulting changes go out as well.
                view.sendFormAction(view.getParentView());
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
        super.beforeFieldPostBack(beforeFieldPostBackEvent);
        // Every field post-back goes to setFiledMessage before the base handling of the new value
        // continues.
        EVAL_ONLINE_FORM_SERVICE.setFiledMessage(getView(), beforeFieldPostBackEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Visibility is updated first, then the changed value is sent to the parent view with the
        // "Mob" marker; the multi-object plugin does only the first of these steps.
        EVAL_ONLINE_FORM_SERVICE.setInfoVisible(getView(), args);
        EVAL_ONLINE_FORM_SERVICE.sendParentViewResultDto(args, getView(), "Mob");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Launch shows the content panel and the retract vector and hides itself, and retract does
        // the reverse, so only one of the two vectors is visible at a time.
        if ("launchvect".equals(key)) {
            this.getView().setVisible(true, "groupcontentflex", "retractvect");
            this.getView().setVisible(false, "launchvect");
        } else if ("retractvect".equals(key)) {
            this.getView().setVisible(false, "groupcontentflex", "retractvect");
            this.getView().setVisible(true, "launchvect");
        }
        // Every click key, including the two vectors, also reaches setButtonClick.
        EVAL_VIEW_FORM_SERVICE.setButtonClick(this.getView(), key);
    }
}
