// Stand-in for a control of a form: its key, the view it sits on, its click listeners and its definition.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected FormView view;
    /** The control's entry in the form definition: kind, and for buttons an operation or tips form. */
    protected final Map<String, Object> definition;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key, FormView view, Map<String, Object> definition) {
        this.key = key;
        this.view = view;
        this.definition = definition;
    }

    /** A control the plugin makes itself, bound later with setKey and setView. */
    public Control() {
        this(null, null, new java.util.HashMap<>());
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(kd.bos.form.IFormView view) {
        this.view = (FormView) view;
    }

    /** A control built at run time is bound to the model of its view; the view's model serves it. */
    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
    }

    public String getKey() {
        return key;
    }

    public Map<String, Object> definition() {
        return definition;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> clickListeners() {
        return clickListeners;
    }

    /** Puts the new listener in the old one's place in each listener list of the control. */
    @SuppressWarnings("unchecked")
    public void replaceListener(Object old, Object fresh) {
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType()) && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        List<Object> listeners = (List<Object>) field.get(this);
                        if (listeners != null) {
                            listeners.replaceAll(one -> one == old ? fresh : one);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
