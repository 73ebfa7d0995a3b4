// Stand-in for a button, with the listeners of its tips.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TipsListener;
import kd.bos.mvc.form.FormView;

/**
 * Holds a button's tips listeners in the order added; unlike the other controls' add methods,
 * adding one listener twice keeps both.
 */
public class Button extends Control {
    private final List<TipsListener> tipsListeners = new ArrayList<>();

    public Button(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void addTipsListener(TipsListener listener) {
        tipsListeners.add(listener);
    }

    public List<TipsListener> tipsListeners() {
        return tipsListeners;
    }
}
