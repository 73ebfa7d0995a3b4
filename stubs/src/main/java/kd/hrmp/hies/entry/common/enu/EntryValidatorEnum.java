// Stand-in for the evaluation-service library's kinds of validator of an entry import.
package kd.hrmp.hies.entry.common.enu;

public enum EntryValidatorEnum {
    CUSTOM_VALIDATOR
}
