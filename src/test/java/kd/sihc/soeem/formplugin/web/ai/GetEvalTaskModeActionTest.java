/*
 * Tests the getMode action of GetEvalTaskModeAction through the runner's gpt call on one task with
 * two contents. It checks the mode and content text returned and the error answers for bad ids and
 * for other actions.
 */
package kd.sihc.soeem.formplugin.web.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;

class GetEvalTaskModeActionTest {
    /**
     * The two contents differ in indicatorevaltype, evalmainbody and needtotal, and the tests
     * expect a different mode for each.
     */
    static final String TASK = "'data': {'bes_evaltask': [{'id': 3000000001, 'name': 'Review', 'contententryentity': ["
            + "  {'id': 11, 'contentname': 'Leaders', 'indicatorevaltype': '10', 'evalmainbody': '10', 'needtotal': '1',"
            + "   'indicatorsubentry': [{'indicatorname': 'Integrity', 'group': 0}]},"
            + "  {'id': 12, 'contentname': 'Staff', 'indicatorevaltype': '20', 'evalmainbody': '20',"
            + "   'indicatorsubentry': [{'indicatorname': 'Delivery', 'group': 1}]}]}]},";

    private static JSONObject ask(String action, String params) {
        return Runner.run("{" + TASK + "'gpt': {'class': 'kd.sihc.soeem.formplugin.web.ai.GetEvalTaskModeAction',"
                + "'action': '" + action + "', 'params': {" + params + "}}}").getJSONObject("gpt");
    }

    @Test
    void modeContentAndObjectInfoOfTheTaskContent() {
        JSONObject grade = ask("getMode", "'evalTaskId': '3000000001', 'evalContentId': '11', 'selectEvalObjInfo': 'Li Si'");
        assertEquals("7", grade.getString("mode"));
        // The content text lists task, content, description style and indicator names, one per
        // line; the selected object text is passed back unchanged.
        assertEquals("评估任务：Review\n评估内容：Leaders\n描述方式：等级\n指标：Integrity", grade.getString("content"));
        assertEquals("Li Si", grade.getString("selectEvalObjInfo"));
        assertEquals("3", ask("getMode", "'evalTaskId': '3000000001', 'evalContentId': '12'").getString("mode"));
    }

    @Test
    void badParamsAndOtherActionsAnswerMinusOne() {
        // Without evalContentId, or with an id the task lacks, the mode is -1 with an error
        // message; an unknown action returns only mode -1.
        JSONObject missing = ask("getMode", "'evalTaskId': '3000000001'");
        assertEquals("-1", missing.getString("mode"));
        assertEquals("evalContentId is not a valid id", missing.getString("errorMsg"));
        assertEquals("evalContent is null", ask("getMode", "'evalTaskId': '3000000001', 'evalContentId': '99'").getString("errorMsg"));
        assertEquals("{\"mode\":\"-1\"}", ask("other", "").toJSONString());
    }
}
