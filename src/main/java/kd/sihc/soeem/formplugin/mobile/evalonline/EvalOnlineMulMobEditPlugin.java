/*
 * Renders one indicator for several evaluated objects on a mobile card entry, one row per object,
 * from Base64-serialized custom parameters. afterCreateNewData fills each row's header with person
 * or organization details, chosen by the evaluated-object type that the parent page cached. It
 * then renders the indicator's input through EvalViewFormService and restores saved results and
 * cached total scores through EvalOnlineMobFormService. Post-back, property-change and click
 * events go to the same services; unlike the group plugin, property changes are not sent to the
 * parent view here.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * 多评价对象单指标评价插件
 */
public class EvalOnlineMulMobEditPlugin extends AbstractMobBillPlugIn implements EvalPreviewConstants {

    private final static Log LOG = LogFactory.getLog(EvalOnlineMulMobEditPlugin.class);

    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners(SIN_SELECTS);
        addClickListeners(MUL_SELECTS);
        addClickListeners(SELECT_BOX_MOB);
        addClickListeners(SELECT_BOX_MUL);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        MobileBillShowParameter mobileBillShowParameter = (MobileBillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = mobileBillShowParameter.getStatus();
        // In view status the content panel is disabled, but rows are still built so that saved
        // results can be displayed.
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setEnable(false, "contentflex");
        }
        // paramdyn supplies the list of evaluated objects and indicator supplies the single
        // indicator. optionmap is optional and is deserialized as one plain list shared by every
        // row, staying null when absent.
        List<DynamicObject> evalObjList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("paramdyn"));
        DynamicObject indicator = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("indicator"));
        List<DynamicObject> optionList = null;
        if (this.getView().getFormShowParameter().getCustomParam("optionmap") != null) {
            optionList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("optionmap"));
        }
        // discMapStr must be present. Only the list under key true is read and handed to the
        // header builders, and a map without that key gives null.
        Map<Boolean, List<String>> discMap = (Map<Boolean, List<String>>) SerializationUtils.deSerializeFromBase64((String)  getView().getFormShowParameter().getCustomParam("discMapStr"));
        List<String> disField = discMap.get(true);
        int scoreAccuracy = (int) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        // The object type comes from the parent page cache, so a missing cache_evaledobjtype makes
        // the switch in setEntityHeadInfo throw NullPointerException.
        String evalObjType = getView().getParentView().getPageCache().get("cache_evaledobjtype");
        // One row is created per evaluated object before the loop, so every index exists when the
        // header and service calls write into it.
        this.getView().getModel().batchCreateNewEntryRow("entryentity", evalObjList.size());
        // There is only one indicator, so moblayout is read once: "20" is passed on as "10" and
        // any other value as "layoutMob".
        String mobLayout = indicator.getString("moblayout");
        for (int index = 0; index < evalObjList.size(); index++) {
            CardEntry cardEntry = this.getView().getControl("entryentity");
            DynamicObject paramDyn = evalObjList.get(index);
            setEntityHeadInfo(disField, evalObjType, index, cardEntry, paramDyn);
            EVAL_VIEW_FORM_SERVICE.setIndicatorReason(cardEntry, indicator, scoreAccuracy, index);
            // Unlike the group plugin, no type label is written here. A null indicatortype throws
            // NullPointerException in the switch, and an unknown type renders nothing.
            String indicatorType = indicator.getString("indicatortype");
            switch (indicatorType) {
                case "A":// 单选
                    if (HRStringUtils.equals(mobLayout, "20")) {
                        EVAL_VIEW_FORM_SERVICE.handleSingleButton(this.getView(), "10", optionList, cardEntry, index);
                    } else {
                        EVAL_VIEW_FORM_SERVICE.handleSingleButton(this.getView(), "layoutMob", optionList, cardEntry, index);
                    }
                    break;
                case "B":// 多选
                    if (HRStringUtils.equals(mobLayout, "20")) {
                        EVAL_VIEW_FORM_SERVICE.handleMultipleButton(this.getView(), "10", optionList, cardEntry, index);
                    } else {
                        EVAL_VIEW_FORM_SERVICE.handleMultipleButton(this.getView(), "layoutMob", optionList, cardEntry, index);
                    }
                    break;
                case "C":// 数值
                    EVAL_VIEW_FORM_SERVICE.handleNum(this.getView(), indicator, cardEntry, scoreAccuracy, index);
                    break;
                case "D":
                    EVAL_VIEW_FORM_SERVICE.handleText(cardEntry, index);
                    break;
                default:
                    break;
            }
            // Hidden fields are keyed by each row's own object id, whereas the group plugin passes
            // one fixed object id for all rows.
            EVAL_VIEW_FORM_SERVICE.setPageHideField(getView(), optionList, evalObjList.get(index).getLong("id"), index, indicator, indicatorType);
        }
        // 设置分值精度
        EVAL_VIEW_FORM_SERVICE.setScoreAccuracy(getView(), scoreAccuracy);
        // Saved results are applied once for all rows after the loop, matched through the
        // evnlonobjid field name, and only after score accuracy has been set.
        if (this.getView().getFormShowParameter().getCustomParam("evalSubResultEntry") != null) {
            Map<Long, ResultObjectDTO> evalSubResultEntry = (Map<Long, ResultObjectDTO>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("evalSubResultEntry"));
            if (HRStringUtils.equals(mobLayout, "20")) {
                EVAL_ONLINE_FORM_SERVICE.setPageEntryValue(getView(), "10", evalSubResultEntry, "evnlonobjid");
            } else {
                EVAL_ONLINE_FORM_SERVICE.setPageEntryValue(getView(), "layoutMob", evalSubResultEntry, "evnlonobjid");
            }
        }
        // 父页面已缓存总分时，设置各对象的总分
        if (this.getView().getParentView().getPageCache().get("totalscore") != null) {
            // This runs last, so the cached total scores are written after any saved results have
            // been restored.
            EVAL_ONLINE_FORM_SERVICE.mulPerTotalScoreSetValue(getView());
        }
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // This needs the same scoreaccuracy parameter as afterCreateNewData, because a null value
        // fails the int cast.
        int scoreAccuracy = (int) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        EVAL_ONLINE_FORM_SERVICE.setAssignInfoVisible(getView(), scoreAccuracy);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
        super.beforeFieldPostBack(beforeFieldPostBackEvent);
        EVAL_ONLINE_FORM_SERVICE.setFiledMessage(getView(), beforeFieldPostBackEvent);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Only visibility is updated here; changed values are not sent on to the parent view.
        EVAL_ONLINE_FORM_SERVICE.setInfoVisible(getView(), args);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Every registered control's key is passed on, since this page has no launch or retract
        // vectors of its own.
        EVAL_VIEW_FORM_SERVICE.setButtonClick(this.getView(), key);
    }

    private void setEntityHeadInfo(List<String> disField, String evalObjType, int index, CardEntry cardEntry, DynamicObject paramDyn) {
        // Type "10" shows the person panel and hides the organization panel, and "20" does the
        // reverse. Any other type leaves both panels and the row header as they are.
        switch (evalObjType) {
            case "10":
                cardEntry.setChildVisible(true, index, "perinfoflex");
                cardEntry.setChildVisible(false, index, "orginfoflex");
                // 获取人员头像
                String personHeadImage = paramDyn.getString("headsculpture");
                // Only a non-empty stored image path is turned into a full URL and written to the
                // row. Otherwise the headsculpture field keeps its default.
                if( HRStringUtils.isNotEmpty(personHeadImage)){
                    personHeadImage = HRImageUrlUtil.getImageFullUrl(personHeadImage);
                    this.getView().getModel().setValue("headsculpture", personHeadImage, index);
                }
                // 业务属性和预设属性
                EVAL_VIEW_FORM_SERVICE.setHeadInfo(getView(), HEADPERINFO, paramDyn, disField, index, cardEntry);
                // The last character of the returned builder is dropped before display; for
                // example, a builder of length 6 has the character at index 5 removed. An empty
                // builder hides the perinfos field instead of writing an empty value.
                StringBuilder disCon = EVAL_VIEW_FORM_SERVICE.setPerInfoCon(paramDyn, disField);
                if (disCon.length() > 0) {
                    disCon.deleteCharAt(disCon.length() - 1);
                    this.getView().getModel().setValue("perinfos", disCon.toString(), index);
                }else{
                    cardEntry.setChildVisible(false, index, "perinfos");
                }
                break;
            case "20":
                cardEntry.setChildVisible(true, index, "orginfoflex");
                cardEntry.setChildVisible(false, index, "perinfoflex");
                // 业务属性和预设属性
                EVAL_VIEW_FORM_SERVICE.setHeadInfo(getView(), HEADORGINFO, paramDyn, disField, index, cardEntry);
                // The organization text is trimmed the same way, dropping its last character, and
                // an empty builder hides orginfos.
                StringBuilder disOrgCon = EVAL_VIEW_FORM_SERVICE.setOrgInfoCon(paramDyn, disField);
                if (disOrgCon.length() > 0) {
                    disOrgCon.deleteCharAt(disOrgCon.length() - 1);
                    this.getView().getModel().setValue("orginfos", disOrgCon.toString(), index);
                }else{
                    cardEntry.setChildVisible(false, index, "orginfos");
                }
                break;
            default:
        }
    }
}
