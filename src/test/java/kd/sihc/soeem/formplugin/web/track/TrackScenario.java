/*
 * Builds the single-quoted, JSON-like scenario documents that the tracking-page tests run. Each
 * document has a fixed user, a seeded data store, and the same opening: the soeem_evaltasklist
 * form, then a click on the number link of row 0, then a node of the treeview tree on
 * soeem_evaltracklist, followed by the caller's own steps. The real, anon and results methods each
 * pick one built-in dataset, and each dataset holds one task. The anon and results datasets are
 * filled in through String.format. The on, select, click and item methods build single step
 * objects that callers join with commas into the steps argument.
 */
package kd.sihc.soeem.formplugin.web.track;

/**
 * Tasks on the tracking page, reached as a user does: the task list's link, then a node of the tree.
 * Task 1 (in progress) has named evaluators Wang (301, inner, 1 of 2 done) and Zhao (302, outer, sub-tasks 711, 712);
 * task 3 anonymous evaluators N01 (401) and N02 (402) with accounts; task 5 (completed) the results
 * of a vote content 11 and a score content 12.
 */
public final class TrackScenario {
    /**
     * Message-template rows for the URGING and RETURN scenes, both enabled. It is a bare "key:
     * [rows]" fragment with no braces, so it can be passed as extraData and spliced into the data
     * object after a comma.
     */
    public static final String URGE_RETURN = "'bes_msgtemplate': [{'id': 503, 'msgscene': 'URGING', 'enable': '1'},"
            + " {'id': 504, 'msgscene': 'RETURN', 'enable': '1'}]";

    /**
     * Named-evaluator data for task 1. Wang's sub-tasks are 701 (status C) and 702 (status A),
     * which matches his completeevalnum of 1 out of 2. Zhao's sub-tasks 711 and 712 point to
     * outsider entry 82. Indicators 62 and 61 sit in group 51 with indicgroupseq 1 and 2, so
     * storage order is the reverse of sequence order, and 63 has no group. The text has no format
     * placeholders and is used without String.format.
     */
    private static final String REAL = """
        'bes_evaltask': [{'id': 1, 'number': 'T-001', 'name': 'Leaders', 'evaltaskstatus': 'C', 'tasksource': '1',
          'planenddate': '2099-12-31', 'realorcryptonym': '1', 'responsemode': '1',
          'contententryentity': [{'id': 11, 'contentname': 'Lead', 'evaledobjtype': '10', 'evalnoticemsg': '1',
            'evalmainbody': '10', 'specificevaluator': '10', 'scoreaccuracy': 1, 'evaltemp': {'id': 5},
            'objinfopersubentry': [{'id': 41}, {'id': 42}],
            'realoutsidersubentry': [{'id': 81, 'evalorouttel': '13800000001'}, {'id': 82, 'evalorouttel': '13800000002'}],
            'areasubentry': [{'id': 21, 'acode': '0'}, {'id': 22, 'acode': '2'}],
            'groupsubentry': [{'id': 51, 'groupname': 'Ability', 'groupareacode': '0'}],
            'indicatorsubentry': [{'id': 61, 'group': 51, 'area': 21, 'areacode': '0', 'indicgroupseq': 2},
              {'id': 62, 'group': 51, 'area': 21, 'areacode': '0', 'indicgroupseq': 1},
              {'id': 63, 'area': 22, 'areacode': '2', 'indicgroupseq': 1}]}]}],
        'bes_trackevaluatorreal': [
          {'id': 301, 'evaltask': 1, 'taskcontentid': 11, 'evaloroutnumber': 'E01', 'evaloroutname': 'Wang',
           'evaluatorsource': '1', 'evalinternalper': {'id': 901, 'person': {'id': 951}}, 'evalbody': {'id': 71},
           'evaluatorrealentryid': 611, 'completeevalnum': 1, 'totalevalnum': 2},
          {'id': 302, 'evaltask': 1, 'taskcontentid': 11, 'evaloroutname': 'Zhao', 'evaluatorsource': '2',
           'evaloutsiderentryid': 82, 'evalbody': {'id': 71}, 'completeevalnum': 0, 'totalevalnum': 2}],
        'bes_trackevalobjper': [
          {'id': 101, 'evaltask': 1, 'taskcontentid': 11, 'objinfoperentryid': 41, 'pername': 'Li', 'totalscore': 0},
          {'id': 102, 'evaltask': 1, 'taskcontentid': 11, 'objinfoperentryid': 42, 'pername': 'Zhou', 'totalscore': 0}],
        'bes_evalsubtask': [
          {'id': 701, 'evaltask': {'id': 1}, 'taskcontentid': 11, 'evalinternalper': 901, 'perdatasource': '1',
           'objinfoperentryid': 41, 'taskstatus': 'C', 'evaldatasource': '10', 'endtime': '2026-12-01'},
          {'id': 702, 'evaltask': {'id': 1}, 'taskcontentid': 11, 'evalinternalper': 901, 'perdatasource': '1',
           'objinfoperentryid': 42, 'taskstatus': 'A', 'evaldatasource': '10'},
          {'id': 711, 'evaltask': {'id': 1}, 'taskcontentid': 11, 'evaloutsiderentryid': 82,
           'objinfoperentryid': 41, 'taskstatus': 'A', 'evaldatasource': '11', 'evaluatorenum': '2'},
          {'id': 712, 'evaltask': {'id': 1}, 'taskcontentid': 11, 'evaloutsiderentryid': 82,
           'objinfoperentryid': 42, 'taskstatus': 'A', 'evaldatasource': '11', 'evaluatorenum': '2'}],
        'hrpi_person': [{'id': 951, 'headsculpture': 'photo/951.png'}],
        'bes_evaluatorgroupscore': [{'id': 1, 'evaluator': 301, 'realorcryptonym': '1', 'groupentryid': 51, 'groupscore': 85.44}],
        'soeem_parameterconfig': [{'id': 1010, 'aianalysis': true}]
        """;

    /**
     * Anonymous-evaluator data for task 3, with two %s placeholders filled in order by anon():
     * evaltaskstatus, then the content's anonmode. The evaluated objects are organisations 45 and
     * 46, held in objinfoorgsubentry with evaledobjtype '20'. Both seeded sub-tasks belong to
     * anonymous entry 91 (N01). N02 has 0 of 2 done and no sub-tasks.
     */
    private static final String ANON = """
        'bes_evaltask': [{'id': 3, 'number': 'T-003', 'name': 'Depts', 'evaltaskstatus': '%s', 'tasksource': '1',
          'planenddate': '2099-06-30', 'realorcryptonym': '2', 'responsemode': '1',
          'contententryentity': [{'id': 31, 'contentname': 'Delivery', 'evaledobjtype': '20', 'anonmode': '%s',
            'specificevaluator': '10', 'evalmainbody': '10', 'scoreaccuracy': 0,
            'evaluatoranonsubentry': [{'id': 91, 'accountanon': 'A001', 'passwordanon': 'pw-1', 'generatetime': '2026-11-01'},
              {'id': 92, 'accountanon': 'A002', 'passwordanon': 'pw-2', 'generatetime': '2026-11-02'}],
            'objinfoorgsubentry': [{'id': 45}, {'id': 46}],
            'areasubentry': [{'id': 23, 'acode': '0'}, {'id': 24, 'acode': '1'}],
            'indicatorsubentry': [{'id': 66, 'area': 23, 'areacode': '1', 'indicgroupseq': 1},
              {'id': 67, 'area': 23, 'areacode': '0', 'indicgroupseq': 2}]}]}],
        'bes_trackevaluatoranon': [
          {'id': 401, 'evaltask': 3, 'taskcontentid': 31, 'evaluatornumber': 'N01', 'accountanon': 'A001',
           'evaluatoranonentryid': 91, 'evalmainbodyseq': 1, 'completeevalnum': 2, 'totalevalnum': 2},
          {'id': 402, 'evaltask': 3, 'taskcontentid': 31, 'evaluatornumber': 'N02', 'accountanon': 'A002',
           'evaluatoranonentryid': 92, 'evalmainbodyseq': 1, 'completeevalnum': 0, 'totalevalnum': 2}],
        'bes_trackevalobjorg': [
          {'id': 111, 'evaltask': 3, 'taskcontentid': 31, 'objinfoorgentryid': 45, 'orgname': 'Sales', 'totalscore': 0},
          {'id': 112, 'evaltask': 3, 'taskcontentid': 31, 'objinfoorgentryid': 46, 'orgname': 'Service', 'totalscore': 0}],
        'bes_evalsubtask': [
          {'id': 711, 'evaltask': {'id': 3}, 'taskcontentid': 31, 'evaluatoranonentryid': 91, 'perdatasource': '3',
           'objinfoorgentryid': 45, 'taskstatus': 'C', 'evaldatasource': '20'},
          {'id': 712, 'evaltask': {'id': 3}, 'taskcontentid': 31, 'evaluatoranonentryid': 91, 'perdatasource': '3',
           'objinfoorgentryid': 46, 'taskstatus': 'A', 'evaldatasource': '20'}]
        """;

    /**
     * Result data for task 5, with three %s placeholders filled in order by results():
     * evaltaskstatus, aianalysis and the genstatus of report 803. The vote options are stored with
     * optsindicaseq 2 before 1. The vote ratios follow from the vote counts: Li has 3 and 1 votes
     * out of 4, giving 0.75 and 0.25, and Zhou has 2 out of 2, giving 1. Li has reports under both
     * print templates 501 and 502, while Zhou has only template 501.
     */
    private static final String RESULTS = """
        'bes_evaltask': [{'id': 5, 'number': 'T-005', 'name': 'Annual', 'evaltaskstatus': '%s', 'tasksource': '1',
          'planenddate': '2099-12-31', 'enddate': '2026-12-10', 'realorcryptonym': '1', 'org': {'id': 3},
          'contententryentity': [
            {'id': 11, 'contentname': 'Vote', 'evaledobjtype': '10', 'scoreaccuracy': 2,
             'evaltemp': {'id': 5, 'indicatorevaltype': '10'}, 'indicatorsubentry': [{'id': 63, 'indicatorname': '总体评价'}],
             'optsubentry': [{'id': 82, 'indicator': 63, 'optname': 'Good', 'optsindicaseq': 2},
                             {'id': 81, 'indicator': 63, 'optname': 'Excellent', 'optsindicaseq': 1}]},
            {'id': 12, 'contentname': 'Score', 'evaledobjtype': '10', 'scoreaccuracy': 1, 'evaltemp': {'id': 6}},
            {'id': 13, 'contentname': 'Depts', 'evaledobjtype': '20', 'scoreaccuracy': 0, 'evaltemp': {'id': 6}}]}],
        'bes_trackevalobjper': [
          {'id': 101, 'evaltask': 5, 'taskcontentid': 11, 'objinfoperentryid': 41, 'pername': 'Li', 'evalstatus': 'B',
           'noscoreentry': [{'indicator': 63, 'evalindicatorentryid': 81, 'optvotes': 3, 'optratio': 0.75},
                            {'indicator': 63, 'evalindicatorentryid': 82, 'optvotes': 1, 'optratio': 0.25}]},
          {'id': 102, 'evaltask': 5, 'taskcontentid': 11, 'objinfoperentryid': 42, 'pername': 'Zhou', 'evalstatus': 'A',
           'noscoreentry': [{'indicator': 63, 'evalindicatorentryid': 82, 'optvotes': 2, 'optratio': 1}]},
          {'id': 103, 'evaltask': 5, 'taskcontentid': 12, 'pername': 'Wu', 'evalstatus': 'B', 'totalscore': 88.46},
          {'id': 104, 'evaltask': 5, 'taskcontentid': 12, 'pername': 'Sun', 'evalstatus': 'B', 'totalscore': 70.04}],
        'bes_trackevalobjorg': [{'id': 121, 'evaltask': 5, 'taskcontentid': 13, 'objinfoorgentryid': 47, 'orgname': 'Sales',
          'evalstatus': 'B', 'totalscore': 91.5}],
        'soeem_parameterconfig': [{'id': 1010, 'aianalysis': %s}],
        'bos_manageprinttpl': [{'id': 501, 'name': 'Brief', 'modifytime': '2026-10-01'},
                               {'id': 502, 'name': 'Full', 'modifytime': '2026-11-01'}],
        'soeem_personreport': [
          {'id': 801, 'evaltask': 5, 'taskcontentid': 11, 'evalobj': 101, 'reporttemplate': {'id': 501}, 'genstatus': '2', 'fileurl': '/Li-Brief.pdf'},
          {'id': 802, 'evaltask': 5, 'taskcontentid': 11, 'evalobj': 101, 'reporttemplate': {'id': 502}, 'genstatus': '2', 'fileurl': '/Li-Full.pdf'},
          {'id': 803, 'evaltask': 5, 'taskcontentid': 11, 'evalobj': 102, 'reporttemplate': {'id': 501}, 'genstatus': '%s', 'fileurl': '/Zhou-Brief.pdf'}]
        """;

    /**
     * Only static helpers, so no instances.
     */
    private TrackScenario() {
    }

    /** Task 1's node (e.g. "evaluator11"), with extra store rows, then the steps. */
    public static String real(String extraData, String node, String steps) {
        // The comma goes in only for a non-empty fragment; otherwise a trailing comma would be
        // left inside the data object. extraData must not be null, because isEmpty is called on
        // it. For example, real(URGE_RETURN, "evaluator11", "") seeds REAL plus the message
        // templates.
        return scenario(REAL + (extraData.isEmpty() ? "" : "," + extraData), node, steps);
    }

    /** Task 3 in the status, its content's anonymous mode, extra store rows; node "evaluator31". */
    public static String anon(String status, String anonMode, String extraData, String steps) {
        // String.format fills status first and anonMode second. The node is fixed to the tree key
        // of content 31, the only content of task 3.
        return scenario(String.format(ANON, status, anonMode) + (extraData.isEmpty() ? "" : "," + extraData), "evaluator31", steps);
    }

    /** Task 5 in the status, the AI analysis switch, the generation status of Zhou's report; node "resultdata<content>". */
    public static String results(String status, boolean aiAnalysis, String zhouReport, String node, String steps) {
        // %s writes aiAnalysis as a bare true or false, so it lands as a JSON boolean. zhouReport
        // lands inside the quoted genstatus. This variant takes no extra data.
        return scenario(String.format(RESULTS, status, aiAnalysis, zhouReport), node, steps);
    }

    /**
     * Assembles the whole document. Every value is inserted as is, without escaping, so node, data
     * and steps must not break the single-quoted syntax.
     */
    private static String scenario(String data, String node, String steps) {
        // The tree step names soeem_evaltracklist, so it follows the link step that leads there
        // from the list. Caller steps are appended after a comma only when non-empty, so an empty
        // steps argument ends the array after the tree click.
        return "{'user': {'id': 1001}, 'data': {" + data + "}, 'open': {'form': 'soeem_evaltasklist', 'appId': 'soeem'},"
                + "'steps': [{'do': 'hyperlink', 'field': 'number', 'row': 0},"
                + " {'do': 'treeNode', 'key': 'treeview', 'form': 'soeem_evaltracklist', 'node': '" + node + "'}"
                + (steps.isEmpty() ? "" : "," + steps) + "]}";
    }

    /** A step on the newest view of the form. */
    public static String on(String form, String step) {
        // step is a list of key-value pairs without braces. For example, on("x", "'do': 'click',
        // 'key': 'k'") gives {'form': 'x', 'do': 'click', 'key': 'k'}.
        return "{'form': '" + form + "', " + step + "}";
    }

    public static String select(String form, String key, String rows) {
        // rows is a comma-separated list of row indices placed inside the brackets, so "0, 2"
        // becomes 'rows': [0, 2].
        return on(form, "'do': 'selectRows', 'key': '" + key + "', 'rows': [" + rows + "]");
    }

    public static String click(String form, String key) {
        // A plain button click on the named control of the form.
        return on(form, "'do': 'click', 'key': '" + key + "'");
    }

    public static String item(String form, String toolbar, String item) {
        // toolbar is the toolbar control's key and item is the key of the entry clicked inside it.
        return on(form, "'do': 'itemClick', 'key': '" + toolbar + "', 'item': '" + item + "'");
    }
}
