/*
 * Tests the evaluator-scope dialog of the anonymous adjustment. The dialog edits the inner scope
 * and the outsider rows, and on OK writes them to the task's contents. The shared run adds a
 * second content and an employee to the scenario data and gives the first content one outsider. It
 * then opens the dialog from the evaluator view and picks employee 1801, after which each test's
 * own steps play.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class AnonAdjustPopEvaluatorScopePluginTest {
    /**
     * Form key of the scope dialog, whose messages the phone test reads.
     */
    private static final String SCOPE = "soeem_anonevalscope";

    private static JSONObject run(String steps) {
        JSONObject data = AnonAdjustScenario.data(new int[3], new int[3]);
        JSONArray contents = data.getJSONArray("bes_evaltask").getJSONObject(0).getJSONArray("contententryentity");
        // The outsider has a name, a phone and a company but no email, so a test can fill or clear
        // single fields of that row.
        contents.getJSONObject(0).put("anonoutsidersubentry", JSON.parseArray("[{'evaloroutnameanon': 'Zhou Jiu',"
                + " 'evalorouttelanon': '13700000001', 'evaloroutcompanyanon': 'Partner Ltd'}]"));
        // Provides the employee that the scope step picks by id.
        data.put("hrpi_employee", JSON.parseArray("[{'id': 1801, 'name': 'Zhao Liu'}]"));
        // A second content with an empty scope and no outsiders shows whether OK writes to every
        // content, not just the first one.
        contents.add(JSON.parseObject("{'id': 12, 'contentname': 'Staff', 'evaledobjtype': '10', 'evaluatorscope': [],"
                + " 'anonoutsidersubentry': [], 'objinfopersubentry': [{'id': 131}]}"));
        // The fixed steps end with a comma, so callers pass only the rest of the step list.
        return AnonAdjustScenario.run(data, "", "{'do': 'rowClick', 'form': 'soeem_adjustevalrelation', 'key': 'naventry', 'row': 1},"
                + "{'do': 'click', 'key': 'adjustevalscope'},"
                + "{'do': 'setValue', 'field': 'evaluatorscope', 'value': [1801]}," + steps);
    }

    @Test
    void okWritesTheScopeAndTheOutsidersToEveryContent() {
        JSONObject outcome = run("{'do': 'setValue', 'field': 'evaloroutemailanon', 'row': 0, 'value': 'zj@partner.com'},"
                + "{'do': 'click', 'key': 'btnok'}");
        JSONArray contents = Scenarios.view(outcome, AnonAdjustScenario.MAIN).getJSONObject("model").getJSONArray("contententryentity");
        // Both contents receive the outer-evaluator flag 10, the picked employee and the outsider
        // with the email set in the dialog.
        for (int i = 0; i < 2; i++) {
            JSONObject content = contents.getJSONObject(i);
            assertEquals("10 1801 zj@partner.com", String.join(" ", content.getString("setouterevaluator"),
                    content.getJSONArray("evaluatorscope").getJSONObject(0).getJSONObject("fbasedataid").getString("id"),
                    content.getJSONArray("anonoutsidersubentry").getJSONObject(0).getString("evaloroutemailanon")));
        }
    }

    @Test
    void outsidersNeedAPhoneInTheRightForm() {
        // An empty phone fails the required-field check, and a seven-digit number fails the format
        // check. Each OK is refused with its own message.
        JSONObject outcome = run("{'do': 'setValue', 'field': 'evalorouttelanon', 'row': 0, 'value': ''},"
                + "{'do': 'click', 'key': 'btnok'},"
                + "{'do': 'setValue', 'field': 'evalorouttelanon', 'row': 0, 'value': '1370000'},"
                + "{'do': 'click', 'key': 'btnok'}");
        assertEquals("请按要求填写“姓名”、“手机号码”、“公司”。\n手机号码“1370000”格式不正确。\n",
                Scenarios.messages(Scenarios.view(outcome, SCOPE)));
        // Since neither OK went through, the content still holds the outsider's original phone.
        assertEquals("13700000001", AnonAdjustScenario.content(outcome).getJSONArray("anonoutsidersubentry").getJSONObject(0)
                .getString("evalorouttelanon"));
    }
}
