// Stand-in for the platform's style of a control built at run time: its margin and padding.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void setMargin(Margin margin) {
        values.put("margin", margin.values);
    }

    public void setPadding(Padding padding) {
        values.put("padding", padding.values);
    }
}
