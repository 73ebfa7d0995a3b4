// Stand-in for the platform's session: the views opened during one scenario and the confirms waiting for an answer.
package kd.bos.runner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDefinition;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Session {
    private static Session current = new Session();
    private final List<FormView> views = new ArrayList<>();
    private final Deque<Object[]> confirms = new ArrayDeque<>();
    /** The permissions the scenario's user.deny takes away: permission item ids or entity/item. */
    private final Set<String> denied = new HashSet<>();
    /** The app caches of the run, by name. */
    private final Map<String, Map<String, Object>> appCaches = new LinkedHashMap<>();
    /** The scenario's print templates by id, and what the run printed. */
    private final Map<String, JSONObject> printTemplates = new HashMap<>();
    private final List<JSONObject> prints = new ArrayList<>();

    public static Session current() {
        return current;
    }

    static void reset(Session session) {
        current = session;
    }

    /** Opens a form as a child of the opener (or alone) and runs its open cycle. */
    public FormView open(FormShowParameter parameter, FormView opener) {
        FormView view = create(parameter, opener);
        view.start();
        return view;
    }

    /** Creates the view and its plugins without firing its opening events. */
    FormView create(FormShowParameter parameter, FormView opener) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + (views.size() + 1));
        }
        if (opener != null) {
            parameter.setParentFormId(opener.getFormShowParameter().getFormId());
            if (parameter.getAppId() == null) {
                parameter.setAppId(opener.getFormShowParameter().getAppId());
            }
        }
        FormDefinition definition = FormDefinition.load(parameter.getFormId());
        if (parameter instanceof ListShowParameter && definition.isDefined() && definition.listKey() == null) {
            // A list shown under the id of a form the project defines as an edit form is the platform's own list.
            definition = FormDefinition.bare(parameter.getFormId());
        }
        FormView view = definition.listKey() == null ? new FormView(definition, parameter, opener)
                : new ListView(definition, parameter, opener);
        views.add(view);
        return view;
    }

    void deny(Collection<String> permissions) {
        denied.addAll(permissions);
    }

    /** Whether the user lacks the permission item, on the entity or everywhere. */
    public boolean isDenied(String entity, String permItem) {
        return denied.contains(permItem) || denied.contains(entity + "/" + permItem);
    }

    public Map<String, Object> appCache(String name) {
        return appCaches.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    Map<String, Map<String, Object>> appCaches() {
        return appCaches;
    }

    void addPrintTemplate(JSONObject template) {
        printTemplates.put(template.getString("template"), template);
    }

    /** Prints the records through the print host with the scenario's template of that id. */
    public JSONObject print(String tplId, List<Object> pkIds, String expType) {
        JSONObject printed = PrintHost.print(tplId, printTemplates.get(tplId), pkIds, expType);
        prints.add(printed);
        return printed;
    }

    public List<JSONObject> prints() {
        return prints;
    }

    public List<FormView> views() {
        return views;
    }

    public void pushConfirm(FormView view, ConfirmCallBackListener listener) {
        confirms.push(new Object[]{view, listener});
    }

    /** Answers the newest confirm: its plugin hears confirmCallBack with the result. */
    void answerConfirm(MessageBoxResult result) {
        Object[] confirm = confirms.pop();
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[1];
        ((FormView) confirm[0]).currentPlugin(listener.getPlugin())
                .confirmCallBack(new MessageBoxClosedEvent(confirm[0], listener.getCallBackId(), result));
    }
}
