package kd.sihc.soeem.formplugin.mobile.evalonline;

/**
 * The task of the PC page's tests on the mobile page: two contents, the team leads Li Si (501)
 * and Wang Wu (502) with one group of indicators (the total among them), and the department Sales
 * (601); evaluator 1001 opens it on a phone.
 */
final class MobileEvalScenario {
    static final String PAGE = "soeem_evalonlinepc_mobile";
    static final String GROUP = "soeem_evalonlinemob_group";
    /** Li Si's answers on his group card: a score of 55 (below 60, so a reason is asked), Good (10) tapped, a comment. */
    static final String FILL = group("'do': 'setValue', 'field': 'score', 'value': 55, 'row': 0") + ","
            + group("'do': 'rowClick', 'key': 'entryentity', 'row': 1") + "," + group("'do': 'click', 'key': 'sin_selectbox0'") + ","
            + group("'do': 'setValue', 'field': 'text', 'value': 'Leads well', 'row': 2");

    private static final String TEMPLATE = """
        {'user': {'id': 1001, 'client': '%s'},
         'data': {'bes_evaltask': [{'id': 1, 'number': 'T-001', 'name': 'Review', 'realorcryptonym': '1',
            'responsemode': '%s', 'evaltaskstatus': '%s',
            'contententryentity': [
             {'id': 11, 'contentname': 'Team leads', 'evaledobjtype': '10', 'scoreaccuracy': 0, 'indicatorevaltype': '20',
              'discontent': [{'fbasedataid': {'number': 'pernumber'}}],
              'objinfopersubentry': [{'id': 501, 'pername': 'Li Si', 'pernumber': 'E501'}, {'id': 502, 'pername': 'Wang Wu', 'pernumber': 'E502'}],
              'groupsubentry': [{'id': 31, 'groupname': 'Ability', 'groupdescription': 'How they lead'}],
              'indicatorsubentry': [
               {'id': 41, 'group': 31, 'indicgroupseq': 1, 'indicatorname': 'Leadership', 'indicatortype': 'C', 'isrequired': '1',
                'minimum': 0, 'maximum': 100, 'needresscorebelow': 60},
               {'id': 42, 'group': 31, 'indicgroupseq': 2, 'indicatorname': 'Attitude', 'indicatortype': 'A', 'isrequired': '1',
                'moblayout': '20'},
               {'id': 43, 'group': 31, 'indicgroupseq': 3, 'indicatorname': 'Comment', 'indicatortype': 'D'},
               {'id': 49, 'group': 31, 'indicgroupseq': 9, 'indicatorname': 'Total', 'indicatortype': 'C', 'indicatorclassify': '2'}],
              'optsubentry': [{'id': 61, 'indicator': 42, 'optname': 'Good', 'optscore': 10, 'optsindicaseq': 1},
                              {'id': 62, 'indicator': 42, 'optname': 'Fair', 'optscore': 5, 'optsindicaseq': 2, 'isneedresopt': true}]},
             {'id': 12, 'contentname': 'Departments', 'evaledobjtype': '20', 'scoreaccuracy': 1, 'indicatorevaltype': '10',
              'objinfoorgsubentry': [{'id': 601, 'orgname': 'Sales', 'orgnumber': 'D601'}],
              'indicatorsubentry': [{'id': 44, 'indicatorname': 'Service', 'indicatortype': 'C', 'isrequired': '1', 'minimum': 0, 'maximum': 10}]}]}],
          'bes_evalsubtask': [
            {'id': 701, 'evaltask': 1, 'taskcontentid': 11, 'evalinternalper': 1001, 'evaluatorenum': '2', 'objinfoperentryid': 501, %s},
            {'id': 702, 'evaltask': 1, 'taskcontentid': 11, 'evalinternalper': 1001, 'evaluatorenum': '2', 'objinfoperentryid': 502, 'taskstatus': 'A'},
            {'id': 703, 'evaltask': 1, 'taskcontentid': 12, 'evalinternalper': 1001, 'evaluatorenum': '2', 'objinfoorgentryid': 601, 'taskstatus': 'A'}]},
         'open': {'form': 'soeem_evalonlinepc_mobile', 'params': {'taskId': '1', 'contentId': 11}},
         'steps': [%s]}
        """;

    private MobileEvalScenario() {
    }

    /** Li Si still to evaluate, the task in progress, scored object by object, on a phone. */
    static String scenario(String steps) {
        return scenario("mobile", "1", "C", "'taskstatus': 'A'", steps);
    }

    static String scenario(String client, String responseMode, String taskStatus, String liSiSubTask, String steps) {
        return String.format(TEMPLATE, client, responseMode, taskStatus, liSiSubTask, steps);
    }

    static String group(String step) {
        return "{'form': '" + GROUP + "', " + step + "}";
    }

    static String page(String step) {
        return "{'form': '" + PAGE + "', " + step + "}";
    }
}
