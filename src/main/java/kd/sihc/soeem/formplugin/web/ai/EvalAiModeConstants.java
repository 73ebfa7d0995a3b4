/*
 * Marker for the classes of the evaluation AI mode: the mode table and the GPT actions that read it.
 */
package kd.sihc.soeem.formplugin.web.ai;

public interface EvalAiModeConstants {
}
