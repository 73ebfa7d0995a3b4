/*
 * Checks the preview page soeem_evaltemppreview, which the template form opens from its preview
 * button. Each list box item swaps what the page shows. key_two opens a grouped view form.
 * key_three prints the task made from the template and shows the file in an iframe, or shows an
 * empty panel when the template has no print template. The page reads its task from an application
 * cache that the template fills, so opening the page on its own lists nothing.
 */
package kd.sihc.soeem.formplugin.web.evaluation.printf;

import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.TPL;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.run;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalTempPreviewPluginTest {
    private static final String PREVIEW = "soeem_evaltemppreview";

    @Test
    void offlineTablePrintsTheTaskWithTheTemplatesPrintTemplate() {
        // Opens stored template 1 in EDIT with its data unchanged, presses preview, then picks
        // key_two and key_three in turn.
        JSONObject outcome = run(t -> { }, "{'form': 'soeem_evaltemp', 'pkId': 1, 'status': 'EDIT'}",
                step(TPL, "'do': 'click', 'key': 'preview'") + ", " + step(PREVIEW, "'do': 'listbox', 'key': 'listboxap', 'item': 'key_two'")
                        + ", " + step(PREVIEW, "'do': 'listbox', 'key': 'listboxap', 'item': 'key_three'"));
        JSONObject preview = Scenarios.view(outcome, PREVIEW);
        // Index 1 is the form key_two opened; index 0 is the view shown when the preview page
        // opens.
        assertEquals("soeem_evalpcview_groupm", preview.getJSONArray("shownForms").getJSONObject(1).getString("form"));
        JSONObject iframe = preview.getJSONObject("controls").getJSONObject("iframeap");
        assertTrue(iframe.getBooleanValue("visible"));
        // The iframe source points at the print download service and carries the print task id.
        assertTrue(iframe.getString("src").startsWith("http://localhost/ierp/api/print/download.do?taskId="));
        JSONObject printed = outcome.getJSONArray("prints").getJSONObject(0);
        assertEquals("tpl-answer", printed.getString("template"));
        // The printed primary key equals the id of the first row written during the scenario.
        assertEquals(outcome.getJSONArray("writes").getJSONObject(0).getJSONObject("row").get("id"), printed.getJSONArray("pkIds").get(0));
    }

    @Test
    void withoutAPrintTemplateTheEmptyPanelShows() {
        // Removing printtpl from the stored template leaves key_three nothing to print.
        JSONObject controls = Scenarios.view(run(t -> t.remove("printtpl"), "{'form': 'soeem_evaltemp', 'pkId': 1, 'status': 'EDIT'}",
                step(TPL, "'do': 'click', 'key': 'preview'") + ", " + step(PREVIEW, "'do': 'listbox', 'key': 'listboxap', 'item': 'key_three'")),
                PREVIEW).getJSONObject("controls");
        assertFalse(controls.getJSONObject("iframeap").getBooleanValue("visible"));
        assertTrue(controls.getJSONObject("flexpanelap").getBooleanValue("visible"));
    }

    @Test
    void withoutAPreviewInTheCacheNothingIsListed() {
        // No template ran first, so the cache the page reads holds nothing: there is no list box
        // control and no shown form.
        JSONObject preview = Scenarios.play("{'open': {'form': 'soeem_evaltemppreview'}}", PREVIEW);
        assertFalse(preview.getJSONObject("controls").containsKey("listboxap"));
        assertEquals(0, preview.getJSONArray("shownForms").size());
    }
}
