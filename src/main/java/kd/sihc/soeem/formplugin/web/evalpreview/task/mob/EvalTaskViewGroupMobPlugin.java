/*
 * Fills a mobile preview form for one indicator group from custom parameters: a group name, an
 * optional map from group name to standard text, a serialized indicator list, an option map keyed
 * by indicator id and a score accuracy. afterCreateNewData first sets or hides the group header.
 * It then appends one card-entry row per indicator and picks a handler by the indicator's
 * indicatortype; the handler writes a type label and shows one card section while hiding the
 * others. The handlers decode the same parameters again and look up the indicator by row index, so
 * row i must stay aligned with list index i. Every row is finally passed to
 * EvalViewFormService.setIndicatorReasonShow.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task.mob;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * description: 评估任务移动端-预览查看，部分复用评估模板预览查看
 */

public class EvalTaskViewGroupMobPlugin extends AbstractFormPlugin implements EvalPreviewConstants {
    /**
     * One service instance per plugin, used for every row's reason display and for the option
     * layout whenever moblayout is not "20".
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    @Override
    public void afterCreateNewData(EventObject evt) {
        String groupName = (String) getView().getFormShowParameter().getCustomParam("groupname");
        // The list arrives as a Base64 string from SerializationUtils; it is decoded here to drive
        // the rows, and each handler decodes its own copy again.
        List<DynamicObject> indicatorList = (List<DynamicObject>) SerializationUtils
            .deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("indicatorlist"));
        // 指标分组名
        if (!HRStringUtils.isBlank(groupName)) {
            getModel().setValue("groupname", groupName);
            // 当指标评估标准为分组类型设置指标分组对应评估标准
            if(getView().getFormShowParameter().getCustomParam("evalIndGroupDisc") != null) {
                Map<String, String> evalIndGroupDisc = (Map<String, String>)SerializationUtils.
                        deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("evalIndGroupDisc"));
                // The standard text is looked up by group name; if the parameter is absent or
                // holds no non-empty text for this group, groupdisc is hidden rather than shown
                // blank.
                String groupDisc = evalIndGroupDisc.get(groupName);
                if (HRStringUtils.isNotEmpty(groupDisc)) {
                    getView().getModel().setValue("groupdisc", groupDisc);
                } else {
                    getView().setVisible(Boolean.FALSE, "groupdisc");
                }
            } else {
                getView().setVisible(Boolean.FALSE, "groupdisc");
            }
        } else {
            // A blank group name hides the whole group header panel, so groupdisc needs no
            // separate handling in this branch.
            getView().setVisible(false, "flexgroup");
        }
        // 为分录赋值
        for (int i = 0; i < indicatorList.size(); i++) {
            DynamicObject indicator = indicatorList.get(i);
            // The new row is appended at the end, so it sits at index i only because the entry
            // starts empty and rows are added in list order; every setValue and setChildVisible
            // below addresses it by i, and the row number written below is i + 1, so the first row
            // reads "1.".
            getModel().createNewEntryRow("entryentity");
            CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
            // 指标类型
            String indicatorType = indicator.getString("indicatortype");
            // 指标序号
            getModel().setValue("num", (i + 1) + ".", i);
            // 指标名称
            getModel().setValue("name", indicator.getString("indicatorname"), i);
            // 指标描述
            if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
                getModel().setValue("desc", indicator.getString("indicatordescription"), i);
            } else {
                cardEntry.setChildVisible(false, i, new String[] {"desc"});
            }
            // 是否必填
            boolean isRequired = indicator.getBoolean("isrequired");
            // The "must" marker is set in both branches, so each row's marker follows its own
            // indicator's isrequired flag.
            if (isRequired) {
                cardEntry.setChildVisible(true, i, new String[] {"must"});
            } else {
                cardEntry.setChildVisible(false, i, new String[] {"must"});
            }
            // 分数精度
            int scoreAccuracy = (int) getView().getFormShowParameter().getCustomParam("scoreaccuracy");
            // 根据指标类型调整默认设置
            switch (indicatorType) {
                // Each handler writes the type label and hides the sections of the other types,
                // including cardentrymob_row.
                case "A":
                    handleSingle(cardEntry, i);
                    break;
                case "B":
                    handleMultiple(cardEntry, i);
                    break;
                case "C":
                    handleNum(cardEntry, i);
                    break;
                case "D":
                    handleText(cardEntry, i);
                    break;
                // An unrecognised type keeps the number, name, description and required marker,
                // but no handler adjusts the row's sections.
                default:
                    break;
            }
            // 设置理由显示
            EVAL_VIEW_FORM_SERVICE.setIndicatorReasonShow(cardEntry, indicator, scoreAccuracy, i);
        }
    }

    /**
     * 处理指标为单选的
     */
    private void handleSingle(CardEntry cardEntry, int i) {
        // cardentryreason starts hidden here and is re-shown below only when some option needs a
        // reason.
        getModel().setValue("type", ResManager.loadKDString("【单选】", "EvalTempViewMulPlugin_0", "sihc-soeem-formplugin"), i);
        cardEntry.setChildVisible(true, i, new String[] {"cardentrysingle"});
        cardEntry.setChildVisible(false, i, new String[] {"cardentrymultiple", "cardentrynum", "cardentryreason", "cardentrytext", "cardentrymob_row"});
        // optionMap and indicatorList are decoded again on each call; the indicator is taken at
        // index i, which matches the row being filled, and its options are found by its id.
        Map<Long, List<DynamicObject>> optionMap = (Map<Long, List<DynamicObject>>)SerializationUtils
                .deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("optionmap"));
        List<DynamicObject> indicatorList = (List<DynamicObject>)SerializationUtils
                .deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("indicatorlist"));
        DynamicObject indicator = indicatorList.get(i);
        List<DynamicObject> option = optionMap.get(indicator.getLong("id"));
        // 将选项隐藏
        cardEntry.setChildVisible(false, i, SIN_SELECTS);
        cardEntry.setChildVisible(false, i, new String[] {"numvalue"});
        if (option == null) {
            return;
        }
        // 移动端布局
        String mobLayout = indicator.getString("moblayout");
        // 布局为一行一个
        if (HRStringUtils.equals(mobLayout, "20")) {
            // At most 20 options are placed, in slots sin_selectbox0/sin_text0 upward; an
            // indicator with 25 options shows only indices 0 to 19.
            for (int o = 0; o < Math.min(option.size(), 20); o++) {
                StringBuilder select = new StringBuilder("sin_text");
                // 显示选项o
                cardEntry.setChildVisible(true, i, new String[]{"sin_selectbox" + o});
                select.append(o);
                getModel().setValue(select.toString(), option.get(o).getString("optname"), i);
                // 是否需要填写理由
                if (option.get(o).getBoolean("isneedresopt")) {
                    // One option that needs a reason is enough to show the reason area for the
                    // whole row.
                    cardEntry.setChildVisible(true, i, new String[] {"cardentryreason"});
                }
            }
        } else {
            // 布局为一行两个
            EVAL_VIEW_FORM_SERVICE.handleMobRow(getView(), option, cardEntry, i, "preview");
        }
    }

    /**
     * 处理指标为多选的
     */
    private void handleMultiple(CardEntry cardEntry, int i) {
        // Same flow as handleSingle, using the multiple-choice section, the MUL_SELECTS slots and
        // the mul_selectbox/mul_text field names.
        getModel().setValue("type", ResManager.loadKDString("【多选】", "EvalTempViewMulPlugin_1", "sihc-soeem-formplugin"), i);
        cardEntry.setChildVisible(true, i, new String[] {"cardentrymultiple"});
        cardEntry.setChildVisible(false, i, new String[] {"cardentrysingle", "cardentrynum", "cardentryreason", "cardentrytext", "cardentrymob_row"});
        Map<Long, List<DynamicObject>> optionMap = (Map<Long, List<DynamicObject>>)SerializationUtils
                .deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("optionmap"));
        List<DynamicObject> indicatorList = (List<DynamicObject>)SerializationUtils
                .deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("indicatorlist"));
        DynamicObject indicator = indicatorList.get(i);
        List<DynamicObject> option = optionMap.get(indicator.getLong("id"));
        // 将选项隐藏
        cardEntry.setChildVisible(false, i, MUL_SELECTS);
        cardEntry.setChildVisible(false, i, new String[] {"numvalue"});
        if (option == null) {
            return;
        }
        // 移动端布局
        String mobLayout = indicator.getString("moblayout");
        // 布局为一行一个
        if (HRStringUtils.equals(mobLayout, "20")) {
            // The same 20-slot cap applies; options past index 19 are not shown.
            for (int o = 0; o < Math.min(option.size(), 20); o++) {
                // 显示选项o
                cardEntry.setChildVisible(true, i, new String[]{"mul_selectbox" + o});
                getModel().setValue("mul_text" + o, option.get(o).getString("optname"), i);
                // 是否需要填写理由
                if(option.get(o).getBoolean("isneedresopt")) {
                    cardEntry.setChildVisible(true, i, new String[] {"cardentryreason"});
                }
            }
        } else {
            // 布局为一行两个
            EVAL_VIEW_FORM_SERVICE.handleMobRow(getView(), option, cardEntry, i, "preview");
        }
    }

    /**
     * 处理指标为数值的
     */
    private void handleNum(CardEntry cardEntry, int i) {
        // Shows the number section and hides the others; numvalue stays visible here because it
        // carries the range text.
        getModel().setValue("type", ResManager.loadKDString("【数值】", "EvalTempViewMulPlugin_2", "sihc-soeem-formplugin"), i);
        cardEntry.setChildVisible(true, i, new String[] {"cardentrynum"});
        cardEntry.setChildVisible(false, i, new String[] {"cardentrysingle", "cardentrymultiple", "cardentryreason", "cardentrytext", "cardentrymob_row"});
        List<DynamicObject> indicatorList = (List<DynamicObject>)SerializationUtils
                .deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("indicatorlist"));
        DynamicObject indicator = indicatorList.get(i);
        int scoreAccuracy = (int) getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        // When indicatorclassify equals "2" the score field is disabled for this row, though a
        // default is still written into it below.
        if (indicator.getString("indicatorclassify").equals("2")) {
            cardEntry.setChildEnable(false, i, new String[] {"score"});
        }
        // 数值类型将最大值、最小值、默认值按照设置的分数精度展示，超出位数直接舍去
        BigDecimal minimum = indicator.getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
        // RoundingMode.DOWN truncates toward zero: with scoreaccuracy 2, a minimum of 3.789
        // becomes 3.78 and a maximum of 10 becomes 10.00, so the row shows "（3.78 - 10.00）".
        BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);
        String text = "（" + minimum + " - " + maximum + "）";
        getModel().setValue("numvalue", text, i);
        // With no defaultmum the score is left unset; otherwise it is truncated to the same
        // accuracy as the range.
        if (indicator.getBigDecimal("defaultmum") != null) {
            BigDecimal defaultMum = indicator.getBigDecimal("defaultmum").setScale(scoreAccuracy, RoundingMode.DOWN);
            getModel().setValue("score", defaultMum, i);
        }
    }

    /**
     * Shows only the text-answer section and hides numvalue; apart from the type label nothing is
     * written to the row.
     */
    private void handleText(CardEntry cardEntry, int i) {
        getModel().setValue("type", ResManager.loadKDString("【简答】", "EvalTempViewMulPlugin_3", "sihc-soeem-formplugin"), i);
        cardEntry.setChildVisible(true, i, new String[] {"cardentrytext"});
        cardEntry.setChildVisible(false, i, new String[] {"cardentrynum", "cardentrysingle", "cardentryreason", "cardentrymultiple", "cardentrymob_row"});
        cardEntry.setChildVisible(false, i, new String[] {"numvalue"});
    }
}
