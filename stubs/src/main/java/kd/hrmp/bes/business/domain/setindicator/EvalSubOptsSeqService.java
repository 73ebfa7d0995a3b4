// Stand-in for the evaluation-service library's the service of option order: the options of each indicator
// of a task content, or of a template, are numbered 1, 2, ... in their present order.
package kd.hrmp.bes.business.domain.setindicator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class EvalSubOptsSeqService {
    public void refreshEvalContentOptsSeq(IFormView view) {
        for (DynamicObject content : view.getModel().getEntryEntity("contententryentity")) {
            number(content.getDynamicObjectCollection("optsubentry"));
        }
    }

    /** The options of each indicator of a template, the same way. */
    public void refreshEvalTempOptsSeq(IFormView view) {
        number(view.getModel().getEntryEntity("optentryentity"));
    }

    private static void number(List<DynamicObject> options) {
        Map<Long, Integer> seqByIndicator = new HashMap<>();
        options.stream()
                .sorted(Comparator.comparingInt(option -> option.getInt("optsindicaseq")))
                .forEach(option -> option.set("optsindicaseq", seqByIndicator.merge(option.getLong("indicator"), 1, Integer::sum)));
    }
}
