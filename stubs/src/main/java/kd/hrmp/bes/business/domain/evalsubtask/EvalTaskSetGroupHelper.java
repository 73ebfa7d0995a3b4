// Stand-in for the evaluation-service library's group helper of a task content: fills the group grids and mends indicator groups.
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class EvalTaskSetGroupHelper {
    private EvalTaskSetGroupHelper() {
    }

    public static void refreshField(IFormView view) {
        for (DynamicObject content : view.getModel().getEntryEntity("contententryentity")) {
            refreshGroups(content.getDynamicObjectCollection("groupsubentry"), content.getDynamicObjectCollection("indicatorsubentry"));
        }
    }

    /** An indicator whose group is gone (0 or an unknown id) goes to the "其他" group of its area. */
    public static void refreshGroups(List<DynamicObject> groups, List<DynamicObject> indicators) {
        String other = ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin");
        for (DynamicObject indicator : indicators) {
            if (groups.stream().anyMatch(group -> group.getLong("id") == indicator.getLong("group"))) {
                continue;
            }
            groups.stream().filter(group -> other.equals(group.getString("groupname"))
                    && String.valueOf(group.getString("groupareacode")).equals(indicator.getString("areacode")))
                    .findFirst().ifPresent(group -> indicator.set("group", group.getLong("id")));
        }
    }

    public static void createOPenDesignData(List<DynamicObject> indicators, IFormView view) {
        createRows(indicators, view, "entryentity", "pointername", "combofield");
    }

    public static void createScoreData(List<DynamicObject> indicators, IFormView view) {
        createRows(indicators, view, "scoreentryentity", "indicatorname", "group");
    }

    /** One row per indicator: its name and the sequence of its group in the content row two views up. */
    private static void createRows(List<DynamicObject> indicators, IFormView view, String entry, String nameField, String groupField) {
        Object contentId = view.getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObjectCollection groups = new DynamicObjectCollection();
        for (DynamicObject content : view.getParentView().getParentView().getModel().getEntryEntity("contententryentity")) {
            if (String.valueOf(content.get("id")).equals(String.valueOf(contentId))) {
                groups = content.getDynamicObjectCollection("groupsubentry");
            }
        }
        fillRows(indicators, groups, view, entry, nameField, groupField);
    }

    /** The grid anew, one row per indicator: its name and the sequence of its group among the groups. */
    public static void fillRows(List<DynamicObject> indicators, List<DynamicObject> groups, IFormView view, String entry,
            String nameField, String groupField) {
        view.getModel().deleteEntryData(entry);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (DynamicObject indicator : indicators) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            row.set(nameField, indicator.getString("indicatorname"));
            for (DynamicObject group : groups) {
                if (group.getLong("id") == indicator.getLong("group")) {
                    row.set(groupField, String.valueOf(group.getLong("groupareaseq")));
                }
            }
        }
    }
}
