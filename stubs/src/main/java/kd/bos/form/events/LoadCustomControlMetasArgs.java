// Stand-in for the event when a form's metadata loads: plugins add the metadata of controls made at run time.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<Map<String, Object>> items = new ArrayList<>();

    /** The source is the form's show parameter. */
    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
