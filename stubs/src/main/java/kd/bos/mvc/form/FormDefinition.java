// Stand-in for the platform's form metadata: read from forms/<formId>.json on the class path.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;

public class FormDefinition {
    final String formId;
    /** The plugin classes bound to the form, in the order they run. */
    final List<String> plugins = new ArrayList<>();
    /** The store entity that save writes to and pkId loads from, or null. */
    final String entity;
    final DynamicObjectType type;
    /** Control key to its definition: kind, plus operation, tips or returns for buttons, entity for lists. */
    final Map<String, Map<String, Object>> controls = new LinkedHashMap<>();
    /** The values a new data entity starts with, by field. */
    final Map<String, Object> defaults = new LinkedHashMap<>();
    /** Operation key to the operation it runs as (for example "save"), when it is not its own. */
    private final Map<String, String> operations = new LinkedHashMap<>();
    /** Operation key to the class of the server work an operation of another product's library does with the data entity. */
    private final Map<String, String> services = new LinkedHashMap<>();
    /** The class of the show parameter the form is opened with when the runner opens it. */
    private final String parameter;
    /** The plugin classes of the form's entry imports and exports, under "entryImport" and "entryExport". */
    private final Map<String, List<String>> entryPlugins = new LinkedHashMap<>();

    private FormDefinition(String formId, JSONObject json) {
        this.formId = formId;
        this.entity = json == null ? null : json.getString("entity");
        this.type = new DynamicObjectType(entity == null ? formId : entity, json != null);
        this.parameter = json == null || json.getString("parameter") == null ? FormShowParameter.class.getName()
                : json.getString("parameter");
        if (json == null) {
            return;
        }
        if (json.getJSONArray("plugins") != null) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        for (String kind : new String[]{"entryImport", "entryExport"}) {
            if (json.getJSONArray(kind) != null) {
                entryPlugins.put(kind, json.getJSONArray(kind).toJavaList(String.class));
            }
        }
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                DynamicObjectType rowType = new DynamicObjectType(entry, true);
                addFields(rowType, entries.getJSONObject(entry));
                type.addEntry(entry, rowType);
            }
        }
        if (json.getJSONObject("defaults") != null) {
            // an entry's object holds the values its new rows start with
            json.getJSONObject("defaults").forEach((key, value) -> {
                if (type.entryType(key) != null && value instanceof JSONObject) {
                    type.entryType(key).starts().putAll((JSONObject) value);
                } else {
                    defaults.put(key, value);
                }
            });
        }
        if (json.getJSONObject("operations") != null) {
            json.getJSONObject("operations").forEach((key, kind) -> operations.put(key, kind.toString()));
        }
        if (json.getJSONObject("services") != null) {
            json.getJSONObject("services").forEach((key, service) -> services.put(key, service.toString()));
        }
        JSONObject controlJson = json.getJSONObject("controls");
        if (controlJson != null) {
            for (String key : controlJson.keySet()) {
                Object value = controlJson.get(key);
                Map<String, Object> control = new LinkedHashMap<>();
                if (value instanceof JSONObject) {
                    control.putAll((JSONObject) value);
                } else {
                    control.put("kind", value);
                }
                controls.put(key, control);
            }
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields != null) {
            for (String field : fields.keySet()) {
                if (fields.get(field) instanceof JSONObject) {
                    DynamicObjectType subType = new DynamicObjectType(field, true);
                    addFields(subType, fields.getJSONObject(field));
                    type.addEntry(field, subType);
                } else {
                    type.addField(field, fields.getString(field));
                }
            }
        }
    }

    /** The form's definition, or a bare one (no plugins, any field) for a form of another product. */
    public static FormDefinition load(String formId) {
        try (InputStream in = FormDefinition.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return bare(formId);
            }
            return new FormDefinition(formId, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the operation runs as: the kind the definition gives it, else its own key. */
    String operationKind(String operateKey) {
        return operations.getOrDefault(operateKey, operateKey);
    }

    /** The server work of the operation: a new instance of the class the definition names, or null. */
    @SuppressWarnings("unchecked")
    Consumer<DynamicObject> service(String operateKey) {
        try {
            return services.containsKey(operateKey)
                    ? (Consumer<DynamicObject>) Class.forName(services.get(operateKey)).getDeclaredConstructor().newInstance() : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + services.get(operateKey), e);
        }
    }

    /** The definition of a form of another product: no plugins, any field. */
    public static FormDefinition bare(String formId) {
        return new FormDefinition(formId, null);
    }

    /** Whether the project defines the form, rather than another product. */
    public boolean isDefined() {
        return type.fields().size() + type.entries().size() + plugins.size() + controls.size() > 0;
    }

    /** The store entity of the form's data: its entity, else the form id itself. */
    public String entityId() {
        return entity == null ? formId : entity;
    }

    /** The type of the form's data: its fields and entries. */
    public DynamicObjectType type() {
        return type;
    }

    /** The key of the form's list (its first BillList control), or null when it shows none. */
    public String listKey() {
        for (Map.Entry<String, Map<String, Object>> control : controls.entrySet()) {
            if ("BillList".equals(control.getValue().get("kind"))) {
                return control.getKey();
            }
        }
        return null;
    }

    /** New instances of the plugins of the form's entry imports or exports ("entryImport", "entryExport"). */
    @SuppressWarnings("unchecked")
    public <T> List<T> newEntryPlugins(String kind) {
        List<T> created = new ArrayList<>();
        for (String pluginClass : entryPlugins.getOrDefault(kind, new ArrayList<>())) {
            try {
                created.add((T) Class.forName(pluginClass).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + pluginClass, e);
            }
        }
        return created;
    }

    /** A new show parameter of the class the definition names (default FormShowParameter). */
    public FormShowParameter newShowParameter() {
        try {
            return (FormShowParameter) Class.forName(parameter).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create show parameter " + parameter, e);
        }
    }
}
