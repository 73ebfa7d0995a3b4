/*
 * Tests the two result lists, PER and ORG. Vote contents add a votes column and a ratio column for
 * each option. Score contents show and export total scores with the content's precision. AI
 * analysis accepts only completed objects and opens either an assistant or a data page, and
 * progress detail opens the object's result. Each test plays results(...) with a data set such as
 * resultdata11, 12 or 13, passes a comma-joined step string, and reads the list view back.
 */
package kd.sihc.soeem.formplugin.web.track.obj;

import static kd.sihc.soeem.formplugin.web.track.TrackScenario.item;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.results;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalResultListTest {
    private static final String PER = "soeem_evalresultper";
    private static final String ORG = "soeem_evalresultorg";

    /**
     * Selects the rows, then runs a toolbarap1 item rather than a clicked button.
     */
    private static String onRows(String form, String rows, String item) {
        return select(form, "billlistap", rows) + "," + item(form, "toolbarap1", item);
    }

    @Test
    void aVoteContentShowsVotesAndRatiosOfEachOptionOfTheOverallIndicator() {
        JSONObject list = Scenarios.play(results("E", true, "2", "resultdata11", ""), PER);
        // Column keys are compared in order. The fixed columns come first, then optvotesN and
        // optratioN for each option id N (81, then 82), and the operation column comes last.
        assertEquals("[pernumber, pername, evalstatus, optvotes81, optratio81, optvotes82, optratio82, listoperationcolumnap]",
                list.getJSONObject("controls").getJSONObject("billlistap").getJSONObject("columns").keySet().toString());
        assertEquals("{\"optvotes81\":\"Excellent票数\",\"optratio81\":\"Excellent占比\",\"optvotes82\":\"Good票数\","
                + "\"optratio82\":\"Good占比\"}", list.getJSONObject("controls").getJSONObject("billlistap").getString("columns"));
        JSONArray rows = list.getJSONArray("rows");
        // Row 0 has 3 votes for option 81 and 1 for option 82, so its ratios are 3/4 = 75% and 1/4
        // = 25%. Row 1 has 2 votes, both for option 82, which makes 100%.
        assertEquals("3 75% 1 25%", rows.getJSONObject(0).getString("optvotes81") + " " + rows.getJSONObject(0).getString("optratio81")
                + " " + rows.getJSONObject(0).getString("optvotes82") + " " + rows.getJSONObject(0).getString("optratio82"));
        assertEquals("2 100%", rows.getJSONObject(1).getString("optvotes82") + " " + rows.getJSONObject(1).getString("optratio82"));
        assertEquals("Vote", list.getJSONObject("model").getString("title"));
    }

    @Test
    void aScoreContentShowsAndExportsTotalScoresWithItsPrecision() {
        JSONObject list = Scenarios.play(results("E", true, "2", "resultdata12", item(PER, "toolbarap1", "export")), PER);
        // Scores keep one decimal, so a whole score still shows as 70.0. The export below carries
        // the same text.
        assertEquals("88.5 70.0", list.getJSONArray("rows").getJSONObject(0).getString("totalscore") + " "
                + list.getJSONArray("rows").getJSONObject(1).getString("totalscore"));
        assertEquals("[[null,\"Wu\",\"B\",\"88.5\",null],[null,\"Sun\",\"B\",\"70.0\",null]]",
                list.getJSONObject("controls").getJSONObject("billlistap").getString("export"));
    }

    @Test
    void aiAnalysisIsForCompletedObjectsAndItsDataPageForTheContent() {
        // Runs three steps. AI analysis on rows 0 and 1 is expected to give the only message,
        // which says only objects of completed tasks may be analysed, and to open nothing. AI
        // analysis on row 0 alone then opens gai_assistant for object 101. The aianalysisdata item
        // then opens the data page of content 11.
        JSONObject list = Scenarios.play(results("E", true, "2", "resultdata11", onRows(PER, "0, 1", "aianalysis") + ","
                + onRows(PER, "0", "aianalysis") + "," + item(PER, "toolbarap1", "aianalysisdata")), PER);
        assertEquals("请选择评价任务状态为“已完成”的被测评对象进行分析。\n", Scenarios.messages(list));
        JSONArray shown = list.getJSONArray("shownForms");
        assertEquals("gai_assistant {\"evalTaskId\":5,\"evalContentId\":11,\"evalObjIds\":[101]}",
                shown.getJSONObject(0).getString("form") + " " + shown.getJSONObject(0).getString("params"));
        // The data page receives the content's indicatorevaltype, which is 10 for resultdata11.
        assertEquals("soeem_evalresultaidata {\"evalTaskId\":5,\"evalContentId\":11,\"indicatorevaltype\":\"10\"}",
                shown.getJSONObject(1).getString("form") + " " + shown.getJSONObject(1).getString("params"));
        // With false as the second argument, the aianalysis item is expected to be hidden.
        JSONObject off = Scenarios.play(results("E", false, "2", "resultdata11", ""), PER);
        assertEquals("{\"visible\":false}", off.getJSONObject("controls").getString("aianalysis"));
    }

    @Test
    void progressDetailOpensTheResultOfTheObject() {
        // On the ORG list, the detail params carry object type 20, content 13, organization entry
        // 47 and source evalresult. The score of row 0 shows as 92 with no decimals, unlike the
        // one-decimal scores of resultdata12.
        JSONObject list = Scenarios.play(results("E", true, "2", "resultdata13", onRows(ORG, "0", "progressdetail")), ORG);
        JSONObject detail = list.getJSONArray("shownForms").getJSONObject(0);
        assertEquals("soeem_evalobjprodetail {\"evaledobjtype\":\"20\",\"taskId\":5,\"contentId\":13,\"objinfoorgentryid\":47,"
                + "\"source\":\"evalresult\",\"id\":121}", detail.getString("form") + " " + detail.getString("params"));
        assertEquals("92", list.getJSONArray("rows").getJSONObject(0).getString("totalscore"));
    }
}
