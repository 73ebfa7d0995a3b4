package kd.sihc.soeem.common.constants.tpl;

/**
 * Constants of the forms that implement it; none is read yet.
 */
public interface EvaluationTplConstants {
}
