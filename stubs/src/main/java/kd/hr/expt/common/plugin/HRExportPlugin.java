// Stand-in for the HR base layer's export plugin of a list: the export events a list plugin hears.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
}
