/*
 * Opens soeem_evalresultaidata from an inline data set of one task, one content and two
 * indicators. It checks largetextfield, which holds the task name, the content name, the
 * description type for indicatorevaltype 20, and the indicator names joined by 、, each on its own
 * line.
 */
package kd.sihc.soeem.formplugin.web.track.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalResultAiDataPluginTest {
    @Test
    void aiInputOfTheContentIsShown() {
        String text = Scenarios.play("{'data': {'bes_evaltask': [{'id': 3000000001, 'name': 'Review', 'contententryentity': ["
                + "  {'id': 3000000012, 'contentname': 'Staff', 'indicatorsubentry': [{'indicatorname': 'Delivery'}, {'indicatorname': 'Quality'}]}]}]},"
                + "'open': {'form': 'soeem_evalresultaidata', 'params': {'evalTaskId': 3000000001, 'evalContentId': 3000000012,"
                + "  'indicatorevaltype': '20'}}}", "soeem_evalresultaidata").getJSONObject("model").getString("largetextfield");
        assertEquals("评估任务：Review\n评估内容：Staff\n描述方式：分数\n指标：Delivery、Quality", text);
    }
}
