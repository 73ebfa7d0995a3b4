package kd.sihc.soeem.formplugin.web.evalpreview.online;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A task in progress with two contents, the team leads Li Si (501) and Wang Wu (502) scored one by
 * one and the department Sales (601), and the sub-tasks of evaluator 1001, who opens the PC page.
 */
public final class OnlineEvalScenario {
    public static final String PAGE = "soeem_evalonlinepc";
    public static final String PAPER = "soeem_evalonlinepc_group";
    /** Li Si's answers on his paper: a score of 85, the option Good (10) and a comment. */
    public static final String FILL = paper("num_41", "85") + "," + paper("radio_42", "'1'") + "," + paper("text_43", "'Leads well'");

    private static final String TEMPLATE = """
        {'user': {'id': 1001, 'deny': [%s]},
         'data': {'bes_evaltask': [{'id': 1, 'number': 'T-001', 'name': 'Review', 'realorcryptonym': '1', 'allow': '1',
            'responsemode': '%s', 'evaltaskstatus': '%s',
            'contententryentity': [
             {'id': 11, 'contentname': 'Team leads', 'evaledobjtype': '10', 'scoreaccuracy': 0, 'indicatorevaltype': '20',
              'discontent': [{'fbasedataid': {'number': 'pernumber'}}],
              'objinfopersubentry': [{'id': 501, 'pername': 'Li Si', 'pernumber': 'E501'}, {'id': 502, 'pername': 'Wang Wu', 'pernumber': 'E502'}],
              'groupsubentry': [{'id': 31, 'groupname': 'Ability'}],
              'indicatorsubentry': [
               {'id': 41, 'group': 31, 'indicgroupseq': 1, 'indicatorname': 'Leadership', 'indicatortype': 'C', 'isrequired': '1',
                'needresscorebelow': 60},
               {'id': 42, 'group': 31, 'indicgroupseq': 2, 'indicatorname': 'Attitude', 'indicatortype': 'A', 'isrequired': '1'},
               {'id': 43, 'group': 31, 'indicgroupseq': 3, 'indicatorname': 'Comment', 'indicatortype': 'D'},
               {'id': 49, 'indicgroupseq': 9, 'indicatorname': 'Total', 'indicatortype': 'C', 'indicatorclassify': '2'}],
              'optsubentry': [{'id': 61, 'indicator': 42, 'optname': 'Good', 'optscore': 10, 'optsindicaseq': 1},
                              {'id': 62, 'indicator': 42, 'optname': 'Fair', 'optscore': 5, 'optsindicaseq': 2}]},
             {'id': 12, 'contentname': 'Departments', 'evaledobjtype': '20', 'scoreaccuracy': 1, 'indicatorevaltype': '10',
              'nologinsetting': '1', 'objinfoorgsubentry': [{'id': 601, 'orgname': 'Sales', 'orgnumber': 'D601'}],
              'indicatorsubentry': [{'id': 44, 'indicatorname': 'Service', 'indicatortype': 'C', 'isrequired': '1'}]}]}],
          'bes_evalsubtask': [
            {'id': 701, 'evaltask': 1, 'taskcontentid': 11, 'evalinternalper': 1001, 'evaluatorenum': '2', 'objinfoperentryid': 501, %s},
            {'id': 702, 'evaltask': 1, 'taskcontentid': 11, 'evalinternalper': 1001, 'evaluatorenum': '2', 'objinfoperentryid': 502, 'taskstatus': 'A'},
            {'id': 703, 'evaltask': 1, 'taskcontentid': 12, 'evalinternalper': 1001, 'evaluatorenum': '2', 'objinfoorgentryid': 601, 'taskstatus': 'A'}]},
         'open': {'form': 'soeem_evalonlinepc', 'params': {%s}},
         'steps': [%s]}
        """;

    private OnlineEvalScenario() {
    }

    /** Li Si's sub-task still to evaluate, the task in progress, scored object by object. */
    public static String scenario(String steps) {
        return scenario("1", "C", "'taskstatus': 'A'", "'taskId': '1', 'contentId': 11", "", steps);
    }

    public static String scenario(String responseMode, String taskStatus, String liSiSubTask, String params, String deny, String steps) {
        return String.format(TEMPLATE, deny, responseMode, taskStatus, liSiSubTask, params, steps);
    }

    /** A value typed on the open paper. */
    public static String paper(String field, String value) {
        return "{'do': 'setValue', 'form': '" + PAPER + "', 'field': '" + field + "', 'value': " + value + "}";
    }

    /** A step on the evaluation page. */
    public static String page(String step) {
        return "{'form': '" + PAGE + "', " + step + "}";
    }

    /** The rows written to the store for the sub-task. */
    public static JSONArray writes(JSONObject outcome, long subTaskId) {
        JSONArray writes = new JSONArray();
        for (Object write : outcome.getJSONArray("writes")) {
            JSONObject row = ((JSONObject) write).getJSONObject("row");
            if (row.getLongValue("id") == subTaskId) {
                writes.add(row);
            }
        }
        return writes;
    }
}
