package kd.sihc.soeem.common.constants.track;

/**
 * Constants of the forms that implement it; none is read yet.
 */
public interface EvaluatorDetailConstant {
}
