package kd.sihc.soeem.common.constants;

/**
 * Constants of the forms that implement it; none is read yet.
 */
public interface EvaluationConstants {
}
