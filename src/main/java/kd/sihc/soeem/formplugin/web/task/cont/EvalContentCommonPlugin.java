/*
 * Shared by the form plugins that edit one content row of the task open in the parent view: the
 * row is the parent's "contententryentity" row whose id the form got as its custom parameter
 * "contententryentityid".
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;

public interface EvalContentCommonPlugin {

    /**
     * The parent's content row itself, so that changes made to it reach the task.
     */
    default DynamicObject getCurEvalContDynObj(IFormView view) {
        Object contentId = view.getFormShowParameter().getCustomParam("contententryentityid");
        return TaskAddevalIndicatorHelper.getContentDy(view.getParentView().getModel().getEntryEntity("contententryentity"),
                contentId == null ? null : Long.valueOf(contentId.toString()));
    }

    /**
     * Copies the form's value of the field into the content row.
     */
    default void updateContentModel(String field, IFormView view) {
        getCurEvalContDynObj(view).set(field, view.getModel().getValue(field));
    }
}
