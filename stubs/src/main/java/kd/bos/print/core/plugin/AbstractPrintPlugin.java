// Stand-in for the platform's print plugin base: the events the print host fires, empty here.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;

public abstract class AbstractPrintPlugin {
    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
    }
}
