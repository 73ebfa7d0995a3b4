// Stand-in for the platform's padding of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Padding {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void setRight(String right) {
        values.put("right", right);
    }
}
