package kd.sihc.soeem.common.constants.task;

/**
 * Constants of the forms that implement it; none is read yet.
 */
public interface EvalObjectSetConstants {
}
