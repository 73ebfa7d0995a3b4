// Stand-in for the HR base layer's place of a custom validator among an import's checks.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE
}
