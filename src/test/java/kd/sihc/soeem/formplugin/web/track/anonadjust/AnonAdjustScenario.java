/*
 * Builds the anonymous task data and runs it through the form runner, opening the relation
 * adjustment as a child of the tracking list. data parses the fixed task and adds one tracking row
 * per evaluator and one per evaluated person, each with the given completion count. run joins
 * data, parameters and steps into one scenario text. content reads the first content row back from
 * the main view of an outcome.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;

/**
 * An anonymous task in progress (content 11) with three persons to evaluate (111 and 112 inner, 113
 * outer) and three evaluators with accounts in two main bodies (001, 002 Superior; 003 Peer), all tracked,
 * opened in the relation adjustment over the tracking list.
 */
final class AnonAdjustScenario {
    /**
     * Form keys of the adjustment and of the two views the tests read from the outcome.
     */
    static final String MAIN = "soeem_adjustevalrelation";
    static final String OBJECTS = "soeem_evaladjustaono";
    static final String EVALUATORS = "soeem_valuadjustaono";

    /**
     * The content defines account prefix PJ with four digits, and a password of ab, # and four
     * digits. Each evaluator row's participant number equals the size of its body: two Superior
     * rows, one Peer row.
     */
    private static final String TASK = "{'id': 1500000000001, 'number': 'T-001', 'realorcryptonym': '2', 'evaltaskstatus': 'C', 'planenddate': '2027-01-31',"
            + " 'evalscen': {'id': 5, 'evalscencat': {'id': 6, 'name': 'Annual'}},"
            + " 'contententryentity': [{'id': 11, 'contentname': 'Leaders', 'evaledobjtype': '10', 'specificevaluator': '10',"
            + "  'evalmainbody': '10', 'anonmode': '10', 'accountletter': 'PJ', 'accountnumdigit': 4, 'pwdletter': 'ab',"
            + "  'pwdspecialsymbol': '#', 'pwdnumdigit': 4, 'evaluatornummax': 0, 'evaluatorscope': [], 'anonoutsidersubentry': [],"
            + "  'objinfopersubentry': ["
            + "   {'id': 111, 'seq': 1, 'pername': 'Li Lei', 'perdatasource': '1', 'depempid': 501, 'depempfid': 601},"
            + "   {'id': 112, 'seq': 2, 'pername': 'Han Mei', 'perdatasource': '1', 'depempid': 502, 'depempfid': 602},"
            + "   {'id': 113, 'seq': 3, 'pername': 'Wang Wu', 'perdatasource': '2', 'telephone': '13900000003'}],"
            + "  'objinfoorgsubentry': [],"
            + "  'evaluatoranonsubentry': ["
            + "   {'id': 121, 'accountanon': 'PJ0001', 'evalbodynameanon': 'Superior', 'evalbodyweightanon': 60, 'participantnumber': 2, 'evalmainbodyseq': 1},"
            + "   {'id': 122, 'accountanon': 'PJ0002', 'evalbodynameanon': 'Superior', 'evalbodyweightanon': 60, 'participantnumber': 2, 'evalmainbodyseq': 1},"
            + "   {'id': 123, 'accountanon': 'PJ0003', 'evalbodynameanon': 'Peer', 'evalbodyweightanon': 40, 'participantnumber': 1, 'evalmainbodyseq': 2}]}]}";

    private AnonAdjustScenario() {
    }

    /** The task data with the given completeevalnum of evaluators 001-003 and objects 111-113. */
    static JSONObject data(int[] evaluatorsDone, int[] objectsDone) {
        // Both tracking tables start empty and are filled by the loop below.
        JSONObject data = JSON.parseObject("{'bes_evaltask': [" + TASK + "], 'bes_trackevaluatoranon': [], 'bes_trackevalobjper': []}");
        // Both arrays need at least three entries, since index i reads them. Index i gives
        // evaluator 00(i+1) with id 201+i and person 111+i with tracking id 301+i; for example, i
        // = 2 gives evaluator 003, Peer, account PJ0003, and person 113.
        for (int i = 0; i < 3; i++) {
            // The number is built as "00" plus i + 1, so it has three digits only while i + 1
            // stays below 10.
            data.getJSONArray("bes_trackevaluatoranon").add(JSON.parseObject("{'id': " + (201 + i)
                    + ", 'evaltask': 1500000000001, 'taskcontentid': 11, 'evaluatornumber': '00" + (i + 1) + "', 'evalbodynameanon': '"
                    + (i < 2 ? "Superior" : "Peer") + "', 'accountanon': 'PJ000" + (i + 1) + "', 'completeevalnum': " + evaluatorsDone[i] + "}"));
            data.getJSONArray("bes_trackevalobjper").add(JSON.parseObject("{'id': " + (301 + i)
                    + ", 'evaltask': 1500000000001, 'taskcontentid': 11, 'objinfoperentryid': " + (111 + i) + ", 'pername': '"
                    + new String[]{"Li Lei", "Han Mei", "Wang Wu"}[i] + "', 'completeevalnum': " + objectsDone[i] + "}"));
        }
        return data;
    }

    static JSONObject run(JSONObject data, String params, String steps) {
        // The key is the task's own id, and the parent list gets the same id as taskid. params is
        // pasted between braces, so it must be empty or comma-separated pairs; steps must be a
        // comma-separated step list.
        return Runner.run("{'data': " + data + ", 'open': {'form': '" + MAIN + "', 'pkId': " + data.getJSONArray("bes_evaltask")
                .getJSONObject(0).get("id") + ", 'appId': 'soeem', 'params': {" + params + "},"
                + " 'parent': {'form': 'soeem_evaltracklist', 'params': {'taskid': 1500000000001}}}, 'steps': [" + steps + "]}");
    }

    static JSONObject run(String steps) {
        // Defaults to no completed evaluations and no extra parameters.
        return run(data(new int[3], new int[3]), "", steps);
    }

    /** The content row of the adjustment's task. */
    static JSONObject content(JSONObject outcome) {
        // Reads the main form's model at the end of the run, not the input data.
        return kd.sihc.soeem.formplugin.Scenarios.view(outcome, MAIN).getJSONObject("model")
                .getJSONArray("contententryentity").getJSONObject(0);
    }
}
