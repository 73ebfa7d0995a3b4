/*
 * Finds a task's content row ("contententryentity") by its id, and its index in the content rows
 * of a view or of a child view's parent.
 */
package kd.sihc.soeem.business.domain.evalindicator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class TaskAddevalIndicatorHelper {

    /**
     * The content row with the id, or null when none has it.
     */
    public static DynamicObject getContentDy(DynamicObjectCollection contentCol, Long contentId) {
        if (contentCol == null || contentId == null) {
            return null;
        }
        for (DynamicObject content : contentCol) {
            if (contentId == content.getLong("id")) {
                return content;
            }
        }
        return null;
    }

    /**
     * The index of the content row among the content rows of the child view's parent, or -1.
     */
    public static int getContentIndex(DynamicObject contentDy, IFormView childView) {
        return getTrackContentIndex(contentDy, childView.getParentView());
    }

    /**
     * The index of the content row among the view's own content rows, or -1.
     */
    public static int getTrackContentIndex(DynamicObject contentDy, IFormView view) {
        DynamicObjectCollection contentCol = view.getModel().getEntryEntity("contententryentity");
        for (int index = 0; index < contentCol.size(); index++) {
            if (contentCol.get(index).getLong("id") == contentDy.getLong("id")) {
                return index;
            }
        }
        return -1;
    }
}
