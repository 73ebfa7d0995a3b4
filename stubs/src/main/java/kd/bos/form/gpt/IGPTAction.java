// Stand-in for the platform's GPT action: the GPT host calls it with the action's name and its params.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
