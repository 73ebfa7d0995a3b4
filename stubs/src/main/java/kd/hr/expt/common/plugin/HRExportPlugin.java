// Stand-in for the HR base layer's export plugin of a list: the export events a list plugin hears.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    /** Before the export asks the user to confirm; the plugin may hand extra params on to the writing. */
    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    /** Before the rows are written; the plugin may change the cells. */
    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
