// Stand-in for the platform's metadata of a control built at run time: its key, id, name and properties,
// turned into the metadata a view shows (createControl) or into the control itself (buildRuntimeControl).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {
    private String key;
    private String id;
    private LocaleString name;
    /** The other properties, in the order they were set. */
    protected final Map<String, Object> properties = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setClickable(boolean clickable) {
        properties.put("clickable", clickable);
    }

    public void setStyle(Style style) {
        properties.put("style", style.values);
    }

    /** The metadata of the control: its kind, key, id, name and properties. */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("type", getClass().getSimpleName());
        meta.put("key", key);
        meta.put("id", id);
        meta.put("name", name == null ? null : name.getLocaleValue());
        meta.putAll(properties);
        return meta;
    }

    /** The control, not yet bound to a view. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
