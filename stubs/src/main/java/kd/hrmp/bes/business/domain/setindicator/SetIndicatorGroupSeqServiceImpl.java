// Stand-in for the evaluation-service library's the service of indicator group order: the groups of each area
// of a task content, or of a template, are numbered 1, 2, ... in their present order.
package kd.hrmp.bes.business.domain.setindicator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class SetIndicatorGroupSeqServiceImpl implements ISetIndicatorGroupSeqService {
    @Override
    public void setEvalTaskIndicatorGroupSeq(IFormView view) {
        for (DynamicObject content : view.getModel().getEntryEntity("contententryentity")) {
            number(content.getDynamicObjectCollection("groupsubentry"));
        }
    }

    /** The groups of each area of a template, the same way. */
    public void setEvalTempIndicatorGroupSeq(IFormView view) {
        number(view.getModel().getEntryEntity("groupentryentity"));
    }

    private static void number(List<DynamicObject> groups) {
        Map<String, Integer> seqByArea = new HashMap<>();
        groups.stream()
                .sorted(Comparator.comparingInt(group -> group.getInt("groupareaseq")))
                .forEach(group -> group.set("groupareaseq", seqByArea.merge(group.getString("groupareacode"), 1, Integer::sum)));
    }
}
