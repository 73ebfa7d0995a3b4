package kd.sihc.soeem.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;

/** Plays a scenario through the runner and reads the outcome of one view. */
public final class Scenarios {
    private Scenarios() {
    }

    /** The newest view of the form in the outcome of the scenario. */
    public static JSONObject play(String scenario, String formId) {
        return view(Runner.run(scenario), formId);
    }

    public static JSONObject view(JSONObject outcome, String formId) {
        JSONArray views = outcome.getJSONArray("views");
        for (int i = views.size() - 1; i >= 0; i--) {
            if (formId.equals(views.getJSONObject(i).getString("form"))) {
                return views.getJSONObject(i);
            }
        }
        throw new AssertionError("no view of " + formId + " in " + outcome);
    }

    /** The texts of the view's messages, in order. */
    public static String messages(JSONObject view) {
        StringBuilder texts = new StringBuilder();
        for (Object message : view.getJSONArray("messages")) {
            texts.append(((JSONObject) message).getString("text")).append('\n');
        }
        return texts.toString();
    }
}
