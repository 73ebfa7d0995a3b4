// Stand-in for the platform's margin of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void setTop(String top) {
        values.put("top", top);
    }

    public void setBottom(String bottom) {
        values.put("bottom", bottom);
    }
}
