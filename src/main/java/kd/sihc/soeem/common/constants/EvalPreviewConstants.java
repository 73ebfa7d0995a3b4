package kd.sihc.soeem.common.constants;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Constants of the evaluation preview and online evaluation pages.
 */
public interface EvalPreviewConstants {
    /** Evaluator types of a general anonymous task: a finished object keeps its card and loses the waiver button. */
    List<String> GNETASKANONTYPE = Arrays.asList("4", "5", "6");

    /** The option boxes of a mobile card, one option a line: single choice, then multiple choice. */
    String[] SIN_SELECTS = IntStream.range(0, 20).mapToObj(o -> "sin_selectbox" + o).toArray(String[]::new);
    String[] MUL_SELECTS = IntStream.range(0, 20).mapToObj(o -> "mul_selectbox" + o).toArray(String[]::new);

    /** The option boxes of a mobile card, two options a line: single choice, then multiple choice. */
    String[] SELECT_BOX_MOB = IntStream.range(0, 20).mapToObj(o -> "mob_selectbox" + o).toArray(String[]::new);
    String[] SELECT_BOX_MUL = IntStream.range(0, 20).mapToObj(o -> "mobmul_selectbox" + o).toArray(String[]::new);

    /** Every field of an evaluated person or organization a preview card can show, in their order. */
    String[] PERALLINFO = {"pernumber", "pername", "gender", "birthday", "age", "percompany", "peradminorg", "perposition",
        "perstdpos", "perjob", "cadrecategory"};
    String[] ORGALLINFO = {"orgnumber", "orgname", "parmanageorg", "subcompany"};

    /** The fields joined into the one-line summary of a person or an organization. */
    String[] PERINFO = {"gender", "age", "peradminorg", "perposition"};
    String[] ORGINFO = {"parmanageorg", "subcompany"};

    /** The head of a card of one evaluated person or organization: its name, then its number. */
    String[] HEADPERINFO = {"pername", "pernumber"};
    String[] HEADORGINFO = {"orgname", "orgnumber"};
}
