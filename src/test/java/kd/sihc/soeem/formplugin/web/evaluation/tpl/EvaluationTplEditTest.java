/*
 * Exercises the template edit form soeem_evaltemp through its wizard: choosing the evaluation
 * type, the areas step, saving, submitting, copying and previewing. Tests either start a new
 * template with NEW or replay stored template 1. In the replay, the consumer passed to
 * TemplateScenario.run adjusts the data before the form opens. Confirm steps answer the dialogs
 * the form raises. Results are read from the view's model, messages and shown forms, and from the
 * rows the run wrote.
 */
package kd.sihc.soeem.formplugin.web.evaluation.tpl;

import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.EDIT_AREAS;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.TPL;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.run;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvaluationTplEditTest {
    /**
     * A new template with no primary key, so the steps set the type and score themselves.
     */
    private static final String NEW = "{'form': 'soeem_evaltemp', 'status': 'ADDNEW'}";

    /**
     * Joins one field of every row with spaces; a missing value appears as null, since getString
     * returns null and StringBuilder appends it as text.
     */
    private static String codes(JSONArray rows, String field) {
        StringBuilder codes = new StringBuilder();
        rows.forEach(row -> codes.append(((JSONObject) row).getString(field)).append(' '));
        return codes.toString().trim();
    }

    @Test
    void newScoreTemplateGetsItsAreasAndTotalScoreOnTheAreasStep() {
        // Type 20 with a score of 100; the next button moves to the areas step, which fills in the
        // areas and their preset indicators.
        JSONObject view = Scenarios.view(run(t -> { }, NEW, "{'do': 'setValue', 'field': 'indicatorevaltype', 'value': '20'},"
                + "{'do': 'setValue', 'field': 'score', 'value': 100},"
                + "{'do': 'click', 'key': 'bar_next_btn'}"), TPL);
        JSONObject model = view.getJSONObject("model");
        // Three areas with guide codes 0 to 2, and the total area on by default.
        assertEquals("0 1 2", codes(model.getJSONArray("entryentity"), "guidecode"));
        assertEquals("1", model.getString("needtotal"));
        JSONArray indicators = model.getJSONArray("indicatorentryentity");
        assertEquals("C D", codes(indicators, "indicatortype"));
        // The first indicator's maximum takes the score of 100 set above.
        assertEquals(100, indicators.getJSONObject(0).getIntValue("maximum"));
        // The second indicator belongs to the third area row.
        assertEquals(model.getJSONArray("areaentryentity").getJSONObject(2).get("id"), indicators.getJSONObject(1).get("area"));
        // The wizard sits on index 2 with the areas tab active, and the first shown form is for
        // area code 0.
        assertEquals("2", view.getJSONObject("pageCache").getString("wizardTabIndex"));
        assertEquals("areapageap", view.getJSONObject("controls").getJSONObject("tabap").getString("activeTab"));
        assertEquals("0", view.getJSONArray("shownForms").getJSONObject(0).getJSONObject("params").getString("areacode"));
    }

    @Test
    void totalAreaTurnedOffTakesItsPresetsAndLeavesNothingToSave() {
        // Type 10, total area switched on and then off with the warning answered Yes, followed by
        // next and save.
        JSONObject view = Scenarios.view(run(t -> { }, NEW, "{'do': 'setValue', 'field': 'indicatorevaltype', 'value': '10'},"
                + "{'do': 'setValue', 'field': 'needtotal', 'value': '1'},"
                + "{'do': 'setValue', 'field': 'needtotal', 'value': '0'}, {'do': 'confirm', 'result': 'Yes'},"
                + "{'do': 'click', 'key': 'bar_next_btn'}, " + step(TPL, "'do': 'click', 'key': 'bar_save'")), TPL);
        // The warning says that switching the total area off clears it and its indicators; save
        // then stops with "please add indicators first".
        assertEquals("切换“总评区”为不需要，则会清除“总评区”及该区域指标，确定继续？\n请先添加指标。\n", Scenarios.messages(view));
        // Only the area with code 1 is left and no options remain, so there is nothing to save.
        assertEquals("1", codes(view.getJSONObject("model").getJSONArray("areaentryentity"), "acode"));
        assertEquals(0, view.getJSONObject("model").getJSONArray("optentryentity").size());
    }

    @Test
    void overallEvaluationOfAnOptionTemplateComesWithFourOptions() {
        // Switching the total area on for type 10 adds the 总体评价 indicator with four options.
        JSONObject model = Scenarios.view(run(t -> { }, NEW, "{'do': 'setValue', 'field': 'indicatorevaltype', 'value': '10'},"
                + "{'do': 'setValue', 'field': 'needtotal', 'value': '1'}"), TPL).getJSONObject("model");
        JSONObject overall = model.getJSONArray("indicatorentryentity").getJSONObject(0);
        assertEquals("总体评价", overall.getString("indicatorname"));
        assertEquals("优秀 称职 基本称职 不称职", codes(model.getJSONArray("optentryentity"), "optname"));
        // The last option links back to the overall indicator by its id.
        assertEquals(overall.get("id"), model.getJSONArray("optentryentity").getJSONObject(3).get("indicator"));
    }

    @Test
    void saveRefusesWeightsThatDoNotMakeAHundred() {
        // Setting indicator row 1's weight to 30 brings the score-area total to 90%, as the
        // refusal detail reports.
        JSONObject outcome = run(t -> t.getJSONArray("indicatorentryentity").getJSONObject(1).put("weight", 30),
                "{'form': 'soeem_evaltemp', 'pkId': 1, 'status': 'EDIT'}", EDIT_AREAS + ", {'do': 'click', 'form': 'soeem_evaltemp', 'key': 'bar_save'}");
        JSONObject message = Scenarios.view(outcome, TPL).getJSONArray("messages").getJSONObject(0);
        assertEquals("保存失败", message.getString("text"));
        assertEquals("加权求和时，评分区指标的权重合计须为100%，当前为90%。", message.getString("detail"));
        // A refused save writes no rows.
        assertEquals(0, outcome.getJSONArray("writes").size());
    }

    @Test
    void saveAnywayTakesTheFullScoreAndSubmitMarksItSubmitted() {
        // The score of 90 differs from the indicators' full-score total of 100.00, so submit asks
        // whether to use 100.00; answering Yes saves with it.
        JSONObject outcome = run(t -> t.put("score", 90), "{'form': 'soeem_evaltemp', 'pkId': 1, 'status': 'EDIT'}",
                EDIT_AREAS + ", {'do': 'click', 'form': 'soeem_evaltemp', 'key': 'bar_submit'}, {'do': 'confirm', 'result': 'Yes'}");
        JSONObject view = Scenarios.view(outcome, TPL);
        assertEquals("评分区指标的满分合计为100.00，与模板分值90不一致，确定以100.00作为模板分值并保存？\n提交成功。\n", Scenarios.messages(view));
        // The question carries its own callback id, and the confirm step answers that callback.
        assertEquals("scoreindicatorsetsavecheckconfrimsubmit", view.getJSONArray("messages").getJSONObject(0).getString("callBackId"));
        JSONObject saved = outcome.getJSONArray("writes").getJSONObject(0).getJSONObject("row");
        // compareTo ignores scale, so the saved score passes as 100 whatever its decimal places.
        assertEquals(0, new BigDecimal("100").compareTo(saved.getBigDecimal("score")));
        assertEquals("B", saved.getString("status"));
    }

    @Test
    void plainSubmitStoresTheTemplateAsSubmittedAndTheRefreshShowsItInView() {
        // Without a score mismatch, submit needs no confirm; the form then reloads in VIEW with
        // status B in its model.
        JSONObject outcome = run(EDIT_AREAS + ", {'do': 'click', 'form': 'soeem_evaltemp', 'key': 'bar_submit'}");
        JSONObject view = Scenarios.view(outcome, TPL);
        assertEquals("B", outcome.getJSONArray("writes").getJSONObject(0).getJSONObject("row").getString("status"));
        assertEquals("VIEW", view.getString("status"));
        assertEquals("B", view.getJSONObject("model").getString("status"));
    }

    @Test
    void calcMethodCancelRestoresAndOkClearsTheWeights() {
        // Changing calcmethod from 1 to 2 asks first; Cancel brings back method 1 and indicator
        // row 0's weight of 60.
        JSONObject model = Scenarios.view(run("{'do': 'click', 'key': 'bar_modify'},"
                + "{'do': 'setValue', 'field': 'calcmethod', 'value': '2'}, {'do': 'confirm', 'result': 'Cancel'}"), TPL).getJSONObject("model");
        assertEquals("1", model.getString("calcmethod"));
        assertEquals(60, model.getJSONArray("indicatorentryentity").getJSONObject(0).getIntValue("weight"));
        // Yes keeps method 2 and clears the weight.
        model = Scenarios.view(run("{'do': 'click', 'key': 'bar_modify'},"
                + "{'do': 'setValue', 'field': 'calcmethod', 'value': '2'}, {'do': 'confirm', 'result': 'Yes'}"), TPL).getJSONObject("model");
        assertEquals("2", model.getString("calcmethod"));
        assertNull(model.getJSONArray("indicatorentryentity").getJSONObject(0).get("weight"));
    }

    @Test
    void copyGetsNewIdsAndKeepsItsLinks() {
        // Opens template 1 as a copy with iscopy set, then goes to the next step and saves.
        JSONObject outcome = run(t -> { }, "{'form': 'soeem_evaltemp', 'pkId': 1, 'status': 'ADDNEW', 'copy': true, 'params': {'iscopy': true}}",
                "{'do': 'click', 'key': 'bar_next_btn'}, " + step(TPL, "'do': 'click', 'key': 'bar_save'"));
        JSONObject saved = outcome.getJSONArray("writes").getJSONObject(0).getJSONObject("row");
        // The saved template, indicator row 1 and group row 0 all get ids other than 1, 22 and 31.
        // The links follow the new ids: the first option points at the new indicator, and that
        // indicator points at the new group. The default flag is reset to 0.
        assertNotEquals(1, saved.getIntValue("id"));
        assertEquals("0", saved.getString("default"));
        JSONObject indicator = saved.getJSONArray("indicatorentryentity").getJSONObject(1);
        assertNotEquals(22, indicator.getIntValue("id"));
        assertEquals(indicator.get("id"), saved.getJSONArray("optentryentity").getJSONObject(0).get("indicator"));
        JSONObject group = saved.getJSONArray("groupentryentity").getJSONObject(0);
        assertNotEquals(31, group.getIntValue("id"));
        assertEquals(group.get("id"), indicator.get("group"));
    }

    @Test
    void typeSwitchOnACopyAsksFirstAndCancelKeepsTheDesign() {
        // On a copy, changing the type from 20 to 10 asks first; Cancel leaves type 20 and all
        // five indicators.
        JSONObject model = Scenarios.view(run(t -> { }, "{'form': 'soeem_evaltemp', 'pkId': 1, 'status': 'ADDNEW', 'copy': true, 'params': {'iscopy': true}}",
                "{'do': 'setValue', 'field': 'indicatorevaltype', 'value': '10'}, {'do': 'confirm', 'result': 'Cancel'}"), TPL).getJSONObject("model");
        assertEquals("20", model.getString("indicatorevaltype"));
        assertEquals(5, model.getJSONArray("indicatorentryentity").size());
    }

    @Test
    void cardsAndStepTabsOpenTheirFormsInTheirContainers() {
        // Each area row click opens the indicator list for that area, row 2 in the total-area
        // panel and row 1 in the indicator tab; the group tab then opens the group form for area
        // 1.
        JSONArray shown = Scenarios.view(run(EDIT_AREAS + ", {'do': 'rowClick', 'form': 'soeem_evaltemp', 'key': 'entryentity', 'row': 2},"
                + "{'do': 'rowClick', 'form': 'soeem_evaltemp', 'key': 'entryentity', 'row': 1},"
                + "{'do': 'tab', 'form': 'soeem_evaltemp', 'key': 'steptabap', 'page': 'setgrouptabpageap'}"), TPL).getJSONArray("shownForms");
        // Index 0 holds the form the areas step itself opened.
        assertEquals("soeem_addindicatorlist 2 totalevalflexpanelap", shown(shown.getJSONObject(1)));
        assertEquals("soeem_addindicatorlist 1 addindtabpageap", shown(shown.getJSONObject(2)));
        assertEquals("soeem_setgroup 1 setgrouptabpageap", shown(shown.getJSONObject(3)));
    }

    /**
     * Formats a shown form as its key, area code and target container.
     */
    private static String shown(JSONObject form) {
        return form.getString("form") + " " + form.getJSONObject("params").getString("areacode") + " " + form.getString("targetKey");
    }

    @Test
    void printTemplatePickerListsEnabledTaskTemplates() {
        // The F7 on printtpl opens a list F7 holding only row 501.
        JSONObject shown = Scenarios.view(run("{'do': 'f7', 'field': 'printtpl'}"), TPL).getJSONArray("shownForms").getJSONObject(0);
        assertEquals("bos_listf7", shown.getString("form"));
        assertEquals("[501]", shown.getJSONArray("rows").toString());
    }

    @Test
    void previewSavesAnywayThenShowsTheTaskMadeFromTheTemplate() {
        // The score of 90 raises the full-score question before the preview; Yes saves the
        // template, and a task is then written from it.
        JSONObject outcome = run(t -> t.put("score", 90), "{'form': 'soeem_evaltemp', 'pkId': 1, 'status': 'EDIT'}",
                EDIT_AREAS + ", " + step(TPL, "'do': 'click', 'key': 'preview'") + ", {'do': 'confirm', 'result': 'Yes'}");
        JSONArray writes = outcome.getJSONArray("writes");
        assertEquals("soeem_evaltemp bes_evaltask", writes.getJSONObject(0).getString("entity") + " " + writes.getJSONObject(1).getString("entity"));
        JSONObject cache = outcome.getJSONObject("appCaches").getJSONObject("soeem_evaltemppreview");
        // The new task's id goes into the preview app cache under a session-prefixed key, which is
        // where the preview page finds its task.
        assertEquals(writes.getJSONObject(1).getJSONObject("row").get("id"), cache.get("session-1taskid"));
        JSONObject content = writes.getJSONObject(1).getJSONObject("row").getJSONArray("contententryentity").getJSONObject(0);
        // The task's content refers back to template 1, and its indicator sub-rows link to the
        // area and group sub-rows written with them.
        assertEquals(1, content.getJSONObject("evaltemp").getIntValue("id"));
        JSONObject indicator = content.getJSONArray("indicatorsubentry").getJSONObject(0);
        assertEquals(content.getJSONArray("areasubentry").getJSONObject(0).get("id"), indicator.get("area"));
        assertEquals(content.getJSONArray("groupsubentry").getJSONObject(0).get("id"), indicator.get("group"));
        JSONObject preview = Scenarios.view(outcome, "soeem_evaltemppreview");
        // The preview opens on soeem_evalpcview_group.
        assertEquals("soeem_evalpcview_group", preview.getJSONArray("shownForms").getJSONObject(0).getString("form"));
    }
}
