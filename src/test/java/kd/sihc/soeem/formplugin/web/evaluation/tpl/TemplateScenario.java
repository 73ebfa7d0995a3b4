package kd.sihc.soeem.formplugin.web.evaluation.tpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.Runner;

/** Scenarios on the stored template 1 of evaltemp-data.json: weighted sum, score 100, three areas. */
public final class TemplateScenario {
    public static final String TPL = "soeem_evaltemp";
    /** Opened stored templates show in VIEW: modify, then the areas step. */
    public static final String EDIT_AREAS = "{'do': 'click', 'form': 'soeem_evaltemp', 'key': 'bar_modify'},"
            + "{'do': 'click', 'form': 'soeem_evaltemp', 'key': 'bar_next_btn'}";

    private TemplateScenario() {
    }

    public static JSONObject run(String steps) {
        return run(data -> { }, "{'form': 'soeem_evaltemp', 'pkId': 1, 'status': 'EDIT'}", steps);
    }

    /** Plays the steps on the form opened, with the template's data changed first. */
    public static JSONObject run(Consumer<JSONObject> template, String open, String steps) {
        JSONObject data;
        try (InputStream in = TemplateScenario.class.getResourceAsStream("/evaltemp-data.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        template.accept(data.getJSONArray(TPL).getJSONObject(0));
        JSONObject scenario = JSON.parseObject("{'open': " + open + ", 'steps': [" + steps + "]}", Feature.OrderedField);
        scenario.put("data", data);
        return Runner.run(scenario);
    }

    public static String step(String form, String step) {
        return "{'form': '" + form + "', " + step + "}";
    }
}
