/*
 * Gives the anonymous-adjustment pages shared lookups on the evaluation task: an implementor
 * supplies only getCurView, and every other method builds on it. Content rows are read from the
 * parent view's task model, and the current tab's content is picked by the evalContentId show
 * parameter. The object type of that content then decides whether person or organization object
 * rows apply. The methods without arguments therefore need the page to be opened from the
 * adjustment popup with evalContentId set.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 匿名调整 - 公共方法。调整弹窗（soeem_adjustevalrelation）的模型是测评任务，
 * 其子页面（被测评对象、评价者）经参数 evalContentId 指向任务中的一个评价内容。
 */
public interface IAnonAdjustCommon {

    /**
     * 当前页面
     */
    IFormView getCurView();

    default IFormView getParentView() {
        return getCurView().getParentView();
    }

    /**
     * 页面中测评任务的评价内容
     */
    default DynamicObjectCollection getEvalContentCollByCurView(IFormView view) {
        return view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
    }

    /**
     * 当前页面所属调整弹窗（父页面）中测评任务的评价内容
     */
    default DynamicObjectCollection getEvalContentCollByCurView() {
        return getEvalContentCollByCurView(getParentView());
    }

    /**
     * 当前页签的评价内容
     */
    default DynamicObject getEvalContentByView() {
        // Returns null when no content row of the parent task has the tab's id.
        long evalContentId = getEvalContentIdCurTab();
        return getEvalContentCollByCurView().stream().filter(content -> content.getLong("id") == evalContentId)
                .findFirst().orElse(null);
    }

    default long getEvalContentIdCurTab() {
        // A missing parameter becomes the text "null" through String.valueOf, and parseLong then
        // throws NumberFormatException.
        return Long.parseLong(String.valueOf(getCurView().getFormShowParameter().getCustomParam("evalContentId")));
    }

    default long getEvalTaskId(IFormView view) {
        return view.getModel().getDataEntity().getLong("id");
    }

    /**
     * 被测评对象为人员（10）时取人员分录，否则取组织分录
     */
    default String getEvalObjTypeKey(DynamicObject evalContent) {
        return isEvalObjPer(evalContent) ? "objinfopersubentry" : "objinfoorgsubentry";
    }

    default String getEvalObjTypeKey() {
        return getEvalObjTypeKey(getEvalContentByView());
    }

    default boolean isEvalObjPer(DynamicObject evalContent) {
        return "10".equals(evalContent.getString("evaledobjtype"));
    }

    default boolean isEvalObjPer() {
        return isEvalObjPer(getEvalContentByView());
    }

    /**
     * 是否自定义被测评对象来源
     */
    default boolean isCustomEvalObj() {
        return getCurView().getFormShowParameter().getCustomParam("custom_evalobj_source") != null;
    }
}
