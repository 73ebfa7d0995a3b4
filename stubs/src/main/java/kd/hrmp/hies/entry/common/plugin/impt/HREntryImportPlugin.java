// Stand-in for the evaluation-service library's plugin of an entry import: the events an import plugin hears,
// from the template it writes to the rows it fills back into the form.
package kd.hrmp.hies.entry.common.plugin.impt;

public interface HREntryImportPlugin {
    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeBackFillData(BeforeBackFillDataEventArgs args) {
    }

    default void afterBackFillData(AfterBackFillDataEventArgs args) {
    }
}
