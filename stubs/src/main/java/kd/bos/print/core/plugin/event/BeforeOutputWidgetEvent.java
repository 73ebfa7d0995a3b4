// Stand-in for the print event before a widget of the template is output.
package kd.bos.print.core.plugin.event;

public class BeforeOutputWidgetEvent {
    private final String widgetKey;

    public BeforeOutputWidgetEvent(String widgetKey) {
        this.widgetKey = widgetKey;
    }

    public String getWidgetKey() {
        return widgetKey;
    }
}
