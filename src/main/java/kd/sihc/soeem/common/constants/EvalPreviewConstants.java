package kd.sihc.soeem.common.constants;

import java.util.Arrays;
import java.util.List;

/**
 * Constants of the evaluation preview and online evaluation pages.
 */
public interface EvalPreviewConstants {
    /** Evaluator types of a general anonymous task: a finished object keeps its card and loses the waiver button. */
    List<String> GNETASKANONTYPE = Arrays.asList("4", "5", "6");
}
