/*
 * Tests the group result page soeem_evalresultgroup. SCENARIO is a format template filled with
 * groupId and overAll; shown plays it and returns the group title followed by
 * indicatorId@targetKey for each embedded indicator form in shown order, so one string checks
 * title, order and placement at once.
 */
package kd.sihc.soeem.formplugin.web.track.evalobj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalResultGroupPluginTest {
    /** The ids are beyond int so that the params keep the type of the stored ids, as an opener passes them. */
    private static final String SCENARIO = """
        {'data': {'bes_evaltask': [{'id': 5000000001,
           'contententryentity': [{'id': 5000000011, 'carrytype': '1',
             'areasubentry': [{'id': 5000000021, 'acode': '1'}, {'id': 5000000022, 'acode': '0'}],
             'groupsubentry': [{'id': 5000000051, 'groupname': 'Ability'}, {'id': 5000000052, 'groupname': 'Views'}],
             'indicatorsubentry': [{'id': 61, 'group': 5000000051, 'area': 5000000022, 'areacode': '0', 'indicgroupseq': 2},
               {'id': 62, 'group': 5000000051, 'area': 5000000022, 'areacode': '0', 'indicgroupseq': 1},
               {'id': 64, 'group': 5000000052, 'area': 5000000021, 'areacode': '1', 'indicgroupseq': 1}]}]}]},
         'open': {'form': 'soeem_evalresultgroup', 'params': {'taskId': 5000000001, 'contentId': 5000000011,
           'groupId': %s, 'overAll': '%s', 'id': 101, 'realAnonymous': '1', 'evalObjType': '10', 'groupscore': 90.5}}}
        """;

    private static String shown(String groupId, String overAll) {
        // groupId is substituted unquoted, so "null" yields a JSON null.
        JSONObject page = Scenarios.play(String.format(SCENARIO, groupId, overAll), "soeem_evalresultgroup");
        StringBuilder text = new StringBuilder(page.getJSONObject("controls").getJSONObject("groupname").getString("text"));
        JSONArray indicators = page.getJSONArray("shownForms");
        for (int i = 0; i < indicators.size(); i++) {
            JSONObject params = indicators.getJSONObject(i).getJSONObject("params");
            text.append(' ').append(params.getString("indicatorId")).append('@').append(indicators.getJSONObject(i).getString("targetKey"));
        }
        return text.toString();
    }

    @Test
    void aGroupShowsItsIndicatorsInOrderAndItsScoreOnlyInAScoredArea() {
        // Ability lies in area 5000000022 (acode 0) and shows its score in the title, its
        // indicators coming by indicgroupseq, 62 then 61; Views, in the acode 1 area, shows no
        // score. With overAll 3 and no group the title is a fixed heading and every indicator is
        // shown, 64 first.
        assertEquals("Ability（分组得分：90.5） 62@indicatorflex62 61@indicatorflex61", shown("5000000051", "0"));
        assertEquals("Views 64@indicatorflex64", shown("5000000052", "0"));
        assertEquals("分项指标结果信息 64@indicatorflex64 62@indicatorflex62 61@indicatorflex61", shown("null", "3"));
    }
}
