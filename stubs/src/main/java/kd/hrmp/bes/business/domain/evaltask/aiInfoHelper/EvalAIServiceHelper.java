// Stand-in for the evaluation-service library's AI data helper: the AI input text of task contents, read from the store.
package kd.hrmp.bes.business.domain.evaltask.aiInfoHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalAIDataInputDTO;

public class EvalAIServiceHelper {
    /** One input per content of the task named in the maps (content id to score flag); unknown ones are left out. */
    public List<EvalAIDataInputDTO> evalResultDataForAI(Long evalTaskId, List<Map<Long, Boolean>> contents) {
        List<EvalAIDataInputDTO> inputs = new ArrayList<>();
        DynamicObject task = evalTaskId == null ? null : MemoryStore.current().find("bes_evaltask", evalTaskId);
        if (task == null) {
            return inputs;
        }
        for (Map<Long, Boolean> one : contents) {
            for (Map.Entry<Long, Boolean> wanted : one.entrySet()) {
                for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
                    if (wanted.getKey() != null && content.getLong("id") == wanted.getKey()) {
                        StringJoiner indicators = new StringJoiner("、");
                        for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
                            indicators.add(String.valueOf(indicator.getString("indicatorname")));
                        }
                        inputs.add(new EvalAIDataInputDTO("评估任务：" + task.getString("name") + "\n评估内容："
                                + content.getString("contentname") + "\n描述方式：" + (wanted.getValue() ? "分数" : "等级")
                                + "\n指标：" + indicators));
                    }
                }
            }
        }
        return inputs;
    }
}
