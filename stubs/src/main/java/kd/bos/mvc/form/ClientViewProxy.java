// Stand-in for the platform's client proxy: each control method call shows in the view's control state.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invokeControlMethod(String key, String method, Object... args) {
        List<Object> calls = (List<Object>) view.controlState(key).computeIfAbsent("methods", k -> new ArrayList<>());
        List<Object> call = new ArrayList<>();
        call.add(method);
        call.addAll(Arrays.asList(args));
        calls.add(call);
    }

    /** A client action shows in the control state under "client"; showSlideBill opens the slide form it names. */
    @Override
    @SuppressWarnings("unchecked")
    public void addAction(String action, Object args) {
        List<Object> actions = (List<Object>) view.controlState("client").computeIfAbsent("actions", k -> new ArrayList<>());
        actions.add(Arrays.asList(action, args));
        if ("showSlideBill".equals(action)) {
            FormShowParameter slide = new FormShowParameter();
            slide.setFormId(String.valueOf(((Map<?, ?>) args).get("formId")));
            view.showForm(slide);
        }
    }
}
