package kd.sihc.soeem.common.constants.task.info;

/**
 * Constants of the forms that implement it; none is read yet.
 */
public interface EvalTaskInfoConstants {
}
