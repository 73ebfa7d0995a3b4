// Stand-in for the evaluation-service library's group helper of a template: the grouping grids of an area from
// the template's indicators and groups, and the groups of indicators mended before save, as for a task content.
package kd.hrmp.bes.business.domain.evalindicator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetGroupHelper;

public final class EvalSetGroupHelper {
    private EvalSetGroupHelper() {
    }

    public static void refreshField(IFormView view) {
        EvalTaskSetGroupHelper.refreshGroups(view.getModel().getEntryEntity("groupentryentity"),
                view.getModel().getEntryEntity("indicatorentryentity"));
    }

    public static void createOPenDesignData(List<DynamicObject> indicators, IFormView view) {
        EvalTaskSetGroupHelper.fillRows(indicators, view.getParentView().getModel().getEntryEntity("groupentryentity"), view,
                "entryentity", "pointername", "combofield");
    }

    public static void createScoreData(List<DynamicObject> indicators, IFormView view) {
        EvalTaskSetGroupHelper.fillRows(indicators, view.getParentView().getModel().getEntryEntity("groupentryentity"), view,
                "scoreentryentity", "indicatorname", "group");
    }
}
