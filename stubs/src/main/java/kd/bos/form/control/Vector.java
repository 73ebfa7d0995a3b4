// Stand-in for a vector icon: a control the user clicks.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.mvc.form.FormView;

public class Vector extends Control {
    public Vector(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }
}
