/*
 * Holds the real-name scenario data and the helpers the relation tests use to run it and read the
 * outcome. run parses DATA again on each call, lets the caller change it, then wraps it with the
 * open instruction and the given steps. The main form opens in edit mode over the tracking list.
 * content and task read a content row from the final model or from stored data. values joins one
 * field across rows, and writes filters the runner's writes by entity.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

/**
 * A real-name task in progress, opened in the relation adjustment over its tracking page. Content 11
 * (persons): Li Si 101 (evaluated once; Qian 501 has a submitted sub-task, Zhou 502, outsider Zhao 301),
 * Wang Wu 102 (Qian) and the outer Out One 103 (Zhou, outsider Qin 302, who has evaluated). Content 12
 * (organizations): Sales 111 (Zhou, a sub-task to do) and Finance 112 (Qian).
 */
final class AdjustRelationScenario {
    /**
     * Form keys of the adjustment and of its object list.
     */
    static final String MAIN = "soeem_adjustrealevalrel";
    static final String OBJECTS = "soeem_evalobject";

    /**
     * Each relation row links a person (evaledobj) to body 901. Inner evaluators are given either
     * as a bare employee id or as a full employee object. Outsiders are listed in outevaluator_tag
     * as ids each followed by a comma. Tracking rows count completed and total evaluations per
     * object and per evaluator, and they agree with the relations; for example, 502 sits in
     * relations 201 and 203 of content 11, so its total is 2. Object 101 has 501, 502 and 301, so
     * its total is 3, and outsider 301's one completion gives 101 its one. Sub-task 431 has status
     * C and sub-task 432 has status A.
     */
    private static final String DATA = """
        {'bes_evaltask': [{'id': 3000000001, 'number': 'T-001', 'name': 'Review', 'realorcryptonym': '1', 'evaltaskstatus': 'C',
          'evalscen': 801, 'startdate': '2026-12-01', 'planenddate': '2026-12-31',
          'contententryentity': [
           {'id': 11, 'contentname': 'Leaders', 'evaledobjtype': '10', 'specificevaluator': '10', 'evalmainbody': '10',
            'setouterevaluator': '10', 'evalnoticemsg': '1',
            'objinfopersubentry': [{'id': 101, 'seq': 1, 'pername': 'Li Si', 'perdatasource': '1', 'depempid': 701},
             {'id': 102, 'seq': 2, 'pername': 'Wang Wu', 'perdatasource': '1', 'depempid': 702},
             {'id': 103, 'seq': 3, 'pername': 'Out One', 'perdatasource': '2', 'telephone': '13800000001'}],
            'evaluatorrealsubentry': [
             {'id': 201, 'evaledobj': 101, 'evalbody': 901, 'evalbodyweightreal': 60.5, 'outevaluator_tag': '301,',
              'inevaluator': [{'fbasedataid': {'id': 501, 'empnumber': 'E501', 'person': {'name': 'Qian'}}}, {'fbasedataid': 502}]},
             {'id': 202, 'evaledobj': 102, 'evalbody': 901, 'evalbodyweightreal': 60.5, 'outevaluator_tag': '', 'inevaluator': [{'fbasedataid': 501}]},
             {'id': 203, 'evaledobj': 103, 'evalbody': 901, 'evalbodyweightreal': 60.5, 'outevaluator_tag': '302,',
              'inevaluator': [{'fbasedataid': 502}]}],
            'realoutsidersubentry': [{'id': 301, 'evaloroutname': 'Zhao', 'evalorouttel': '13900000001'},
             {'id': 302, 'evaloroutname': 'Qin', 'evalorouttel': '13900000002'}]},
           {'id': 12, 'contentname': 'Departments', 'evaledobjtype': '20', 'specificevaluator': '10', 'evalmainbody': '10',
            'setouterevaluator': '20', 'evalnoticemsg': '1',
            'objinfoorgsubentry': [{'id': 111, 'seq': 1, 'orgname': 'Sales', 'orgnumber': 'O1', 'admorg': 1001},
             {'id': 112, 'seq': 2, 'orgname': 'Finance', 'orgnumber': 'O2', 'admorg': 1002}],
            'evaluatorrealsubentry': [{'id': 211, 'evaledobj': 111, 'evalbody': 901, 'outevaluator_tag': '', 'inevaluator': [{'fbasedataid': 502}]},
             {'id': 212, 'evaledobj': 112, 'evalbody': 901, 'outevaluator_tag': '', 'inevaluator': [{'fbasedataid': 501}]}]}]}],
         'soeem_evalscen': [{'id': 801, 'evalscencat': {'id': 811, 'name': 'Annual'}}],
         'bes_evalbody': [{'id': 901, 'name': 'Superior'}],
         'hrpi_employee': [{'id': 501, 'empnumber': 'E501', 'person': {'name': 'Qian'}}, {'id': 502, 'empnumber': 'E502', 'person': {'name': 'Zhou'}}],
         'haos_adminorghr': [{'id': 1001, 'number': 'O1', 'name': 'Sales', 'status': 'C'}, {'id': 1002, 'number': 'O2', 'name': 'Finance', 'status': 'C'},
          {'id': 1003, 'number': 'O3', 'name': 'Legal', 'parentorg': 1001, 'status': 'C'}],
         'bes_trackevalobjper': [{'id': 401, 'evaltask': 3000000001, 'taskcontentid': 11, 'objinfoperentryid': 101, 'completeevalnum': 1, 'totalevalnum': 3},
          {'id': 402, 'evaltask': 3000000001, 'taskcontentid': 11, 'objinfoperentryid': 102, 'completeevalnum': 0, 'totalevalnum': 1},
          {'id': 403, 'evaltask': 3000000001, 'taskcontentid': 11, 'objinfoperentryid': 103, 'completeevalnum': 0, 'totalevalnum': 2}],
         'bes_trackevalobjorg': [{'id': 411, 'evaltask': 3000000001, 'taskcontentid': 12, 'objinfoorgentryid': 111, 'completeevalnum': 0, 'totalevalnum': 1},
          {'id': 412, 'evaltask': 3000000001, 'taskcontentid': 12, 'objinfoorgentryid': 112, 'completeevalnum': 0, 'totalevalnum': 1}],
         'bes_trackevaluatorreal': [
          {'id': 421, 'evaltask': 3000000001, 'taskcontentid': 11, 'evalinternalper': 501, 'evaloroutname': 'Qian', 'completeevalnum': 0, 'totalevalnum': 2},
          {'id': 422, 'evaltask': 3000000001, 'taskcontentid': 11, 'evalinternalper': 502, 'evaloroutname': 'Zhou', 'completeevalnum': 0, 'totalevalnum': 2},
          {'id': 423, 'evaltask': 3000000001, 'taskcontentid': 11, 'evaloutsiderentryid': 301, 'evaloroutname': 'Zhao', 'completeevalnum': 1, 'totalevalnum': 1},
          {'id': 424, 'evaltask': 3000000001, 'taskcontentid': 11, 'evaloutsiderentryid': 302, 'evaloroutname': 'Qin', 'completeevalnum': 1, 'totalevalnum': 1},
          {'id': 425, 'evaltask': 3000000001, 'taskcontentid': 12, 'evalinternalper': 502, 'completeevalnum': 0, 'totalevalnum': 1},
          {'id': 426, 'evaltask': 3000000001, 'taskcontentid': 12, 'evalinternalper': 501, 'completeevalnum': 0, 'totalevalnum': 1}],
         'bes_evalsubtask': [{'id': 431, 'evaltask': 3000000001, 'taskcontentid': 11, 'evaldatasource': '10', 'evalinternalper': 501,
           'evaluatorrealentryid': 201, 'objinfoperentryid': 101, 'taskstatus': 'C'},
          {'id': 432, 'evaltask': 3000000001, 'taskcontentid': 12, 'evaldatasource': '10', 'evalinternalper': 502,
           'evaluatorrealentryid': 211, 'objinfoorgentryid': 111, 'taskstatus': 'A'}],
         'hrpi_depemp': [{'id': 703, 'sourcevid': 7031}],
         'hrpi_empposorgrel': [{'id': 7100, 'person': 603, 'depemp': 703, 'company': {'id': 1, 'name': 'ACME'}}],
         'hrpi_person': [{'id': 603, 'name': 'Sun Qi', 'number': 'P603'}],
         'hrpi_percontact': [{'id': 9603, 'person': 603, 'phone': '13700000003'}],
         'bes_msgtemplate': [{'id': 95001, 'msgscene': 'BEGIN', 'enable': '1'}]}
        """;

    private AdjustRelationScenario() {
    }

    /** Plays the steps on the adjustment of the task, its data changed first. */
    static JSONObject run(Consumer<JSONObject> change, String steps) {
        // Parsed on every call, so a change made in one run never reaches another.
        JSONObject data = JSON.parseObject(DATA);
        // The change runs before the data joins the scenario, so it can add, remove or edit any
        // row.
        change.accept(data);
        // The task id serves as the key, as taskid for the form, and as taskid for the parent
        // tracking list.
        JSONObject scenario = JSON.parseObject("{'open': {'form': '" + MAIN + "', 'pkId': 3000000001, 'status': 'EDIT',"
                + " 'params': {'taskid': 3000000001}, 'parent': {'form': 'soeem_evaltracklist', 'params': {'taskid': 3000000001}}},"
                + " 'steps': [" + steps + "]}");
        // Data is added as an object, so the caller's changes go in without being pasted as text.
        scenario.put("data", data);
        return Runner.run(scenario);
    }

    static JSONObject run(String steps) {
        return run(data -> { }, steps);
    }

    /** The content row of the adjustment's model. */
    static JSONObject content(JSONObject outcome, int index) {
        // Throws if the index is past the last content row.
        return Scenarios.view(outcome, MAIN).getJSONObject("model").getJSONArray("contententryentity").getJSONObject(index);
    }

    /** The first content row of the stored task. */
    static JSONObject task(JSONObject data) {
        return data.getJSONArray("bes_evaltask").getJSONObject(0).getJSONArray("contententryentity").getJSONObject(0);
    }

    /** The values of the field in the rows, joined with ",". */
    static String values(JSONArray rows, String field) {
        // A field missing from a row is appended as "null" by StringBuilder; rows with a, no value
        // and c give "a,null,c".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            // The separator goes before every value but the first, so one row gives just its value
            // and no rows give "".
            text.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString(field));
        }
        return text.toString();
    }

    /** The rows the run wrote to the entity. */
    static JSONArray writes(JSONObject outcome, String entity) {
        // Keeps the runner's write order. An entity with no writes gives an empty array, so size
        // checks also cover zero.
        JSONArray rows = new JSONArray();
        for (Object write : outcome.getJSONArray("writes")) {
            // The entity argument is compared against each write, so a write that has no entity
            // never matches.
            if (entity.equals(((JSONObject) write).getString("entity"))) {
                rows.add(((JSONObject) write).getJSONObject("row"));
            }
        }
        return rows;
    }
}
