package kd.sihc.soeem.common.constants.indicators;

/**
 * Constants of the forms that implement it; none is read yet.
 */
public interface IndicatorsConstants {
}
