// Stand-in for the evaluation-service library's plugin of an entry export: the events an export plugin hears.
package kd.hrmp.hies.entry.common.plugin.expt;

public interface HREntryExportPlugin {
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
