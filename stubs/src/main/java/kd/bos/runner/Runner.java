// Stand-in for the platform's web client: plays one scenario (data, the form opened, the user's steps)
// against the forms of this project and prints what the user would see, as JSON.
package kd.bos.runner;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDefinition;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.hrmp.hies.entry.core.EntryExporter;
import kd.hrmp.hies.entry.core.EntryImporter;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) {
        try {
            String scenario = new String(Files.readAllBytes(Path.of(args[0])), StandardCharsets.UTF_8);
            System.out.println(JSON.toJSONString(run(scenario), SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(2);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** Plays the scenario given as JSON text and returns the outcome. */
    public static JSONObject run(String scenario) {
        return run(JSON.parseObject(scenario, Feature.OrderedField));
    }

    public static JSONObject run(JSONObject scenario) {
        MemoryStore store = new MemoryStore();
        MemoryStore.reset(store);
        Session session = new Session();
        Session.reset(session);
        JSONObject user = scenario.getJSONObject("user");
        RequestContext.set(user == null ? new RequestContext(1L, "user")
                : new RequestContext(user.getLongValue("id"), user.getString("name"), user.getString("client")));
        if (user != null && user.get("deny") != null) {
            session.deny(user.getJSONArray("deny").toJavaList(String.class));
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    store.seed(entity, object(new DynamicObjectType(entity, false), (JSONObject) row));
                }
            }
        }
        JSONObject caches = scenario.getJSONObject("appCache");
        for (String name : caches == null ? new ArrayList<String>() : caches.keySet()) {
            JSONObject cache = caches.getJSONObject(name);
            cache.keySet().forEach(key -> session.appCache(name).put(key, value(cache.get(key))));
        }
        JSONArray print = scenario.getJSONArray("print");
        for (int i = 0; print != null && i < print.size(); i++) {
            session.addPrintTemplate(print.getJSONObject(i));
        }
        if (scenario.get("gpt") != null) {
            Map<String, String> answer = gpt(scenario.getJSONObject("gpt"));
            JSONObject out = output(session, store);
            out.put("gpt", answer);
            return out;
        }
        JSONObject open = scenario.getJSONObject("open");
        if (open == null) {
            for (int i = 0; print != null && i < print.size(); i++) {
                JSONObject template = print.getJSONObject(i);
                JSONArray pkIds = template.getJSONArray("pkIds");
                session.print(template.getString("template"), pkIds == null ? new ArrayList<>() : new ArrayList<>(pkIds), "pdf");
            }
            return output(session, store);
        }
        FormView opener = open.get("parent") == null ? null : opener(session, open.getJSONObject("parent"));
        FormShowParameter parameter = parameter(open);
        if (open.get("pkId") != null) {
            parameter.setPkId(open.getLong("pkId"));
        }
        if (open.get("status") != null) {
            parameter.setStatus(OperationStatus.valueOf(open.getString("status")));
        }
        if (open.get("callBackId") != null) {
            parameter.setCloseCallBack(new CloseCallBack(null, open.getString("callBackId")));
        }
        FormView view = session.create(parameter, opener);
        if (open.getBooleanValue("copy")) {
            view.copy();
        }
        view.start();
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            step(session, steps.getJSONObject(i));
        }
        return output(session, store);
    }

    /** The GPT host: creates the action class and hands it the action and its params as strings. */
    private static Map<String, String> gpt(JSONObject gpt) {
        Map<String, String> params = new LinkedHashMap<>();
        JSONObject given = gpt.getJSONObject("params");
        for (String key : given == null ? new LinkedHashSet<String>() : given.keySet()) {
            params.put(key, given.getString(key));
        }
        try {
            IGPTAction action = (IGPTAction) Class.forName(gpt.getString("class")).getDeclaredConstructor().newInstance();
            return action.invokeAction(gpt.getString("action"), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create GPT action " + gpt.getString("class"), e);
        }
    }

    private static FormShowParameter parameter(JSONObject form) {
        FormShowParameter parameter = FormDefinition.load(form.getString("form")).newShowParameter();
        parameter.setFormId(form.getString("form"));
        parameter.setAppId(form.getString("appId"));
        JSONObject params = form.getJSONObject("params");
        if (params != null) {
            for (String key : params.keySet()) {
                parameter.setCustomParam(key, param(params.get(key)));
            }
        }
        return parameter;
    }

    /** The opener: its model, page cache and params as given, its plugins created but not started. */
    private static FormView opener(Session session, JSONObject form) {
        FormView grandparent = form.get("parent") == null ? null : opener(session, form.getJSONObject("parent"));
        FormView view = session.create(parameter(form), grandparent);
        JSONObject model = form.getJSONObject("model");
        if (model != null) {
            fill(view.getModel().getDataEntity(), model);
        }
        JSONObject cache = form.getJSONObject("pageCache");
        if (cache != null) {
            for (String key : cache.keySet()) {
                view.getPageCache().put(key, cache.getString(key));
            }
        }
        return view;
    }

    private static void step(Session session, JSONObject step) {
        session.views().forEach(FormView::renewPlugins);
        FormView view = target(session, step.getString("form"));
        String key = step.getString("key");
        switch (step.getString("do")) {
            case "setValue":
                view.postBack(step.getString("field"), value(step.get("value")), row(step));
                break;
            case "selectRows":
                view.select(key, step.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray());
                break;
            case "click":
                view.click(key);
                break;
            case "operate":
                view.invokeOperation(key);
                break;
            case "confirm":
                session.answerConfirm(MessageBoxResult.valueOf(step.getString("result")));
                break;
            case "closeChild":
                FormView child = null;
                for (FormView one : session.views()) {
                    if (!one.isClosed() && one.getParentView() != null && !one.definition().isDefined()) {
                        child = one;
                    }
                }
                if (child == null) {
                    throw new IllegalStateException("no open form of another product to close");
                }
                child.returnDataToParent(child.getFormShowParameter() instanceof ListShowParameter
                        && step.get("returnData") instanceof JSONArray
                        && step.getJSONArray("returnData").stream().allMatch(id -> id instanceof Number)
                        ? selectedRows(step.getJSONArray("returnData")) : param(step.get("returnData")));
                child.close();
                break;
            case "itemClick":
                view.itemClick(key, step.getString("item"));
                break;
            case "treeNode":
                view.treeNode(key, step.getString("node"));
                break;
            case "tab":
                view.tab(key, step.getString("page"));
                break;
            case "f7":
                view.f7(step.getString("field"), row(step));
                break;
            case "rowClick":
                view.rowClick(key, step.getIntValue("row"));
                break;
            case "hyperlink":
                view.hyperlink(step.getString("field"), step.getIntValue("row"));
                break;
            case "listbox":
                ((Listbox) view.getControl(key)).click(step.getString("item"));
                break;
            case "close":
                view.close();
                break;
            case "importEntry":
                if (key == null || view.invokeOperation(key).isSuccess()) {
                    view.sheets().add(EntryImporter.run(view, step));
                }
                break;
            case "exportEntry":
                if (key == null || view.invokeOperation(key).isSuccess()) {
                    view.sheets().add(EntryExporter.run(view, step.getString("entry")));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static int row(JSONObject step) {
        return step.get("row") == null ? -1 : step.getIntValue("row");
    }

    /** The newest open view, or the newest open view of the form named. */
    private static FormView target(Session session, String formId) {
        FormView target = null;
        for (FormView view : session.views()) {
            if (!view.isClosed() && (formId == null || formId.equals(view.getFormShowParameter().getFormId()))) {
                target = view;
            }
        }
        if (target == null) {
            throw new IllegalStateException("no open view" + (formId == null ? "" : " of " + formId));
        }
        return target;
    }

    /**
     * A custom param: integers become Integer where they fit; {"$base64Set": [..]} the Base64 form of a Set;
     * {"$dynamicObject": {..}} a data entity;
     * {"$operationResult": {"success": .., "message": ..}} an operation result.
     */
    static Object param(Object json) {
        if (json instanceof Integer || json instanceof Long || json instanceof BigInteger) {
            long number = ((Number) json).longValue();
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object one : (JSONArray) json) {
                list.add(param(one));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.containsKey("$dynamicObject")) {
                return value(object.get("$dynamicObject"));
            }
            if (object.containsKey("$base64Set")) {
                return SerializationUtils.serializeToBase64(new LinkedHashSet<>((List<?>) param(object.get("$base64Set"))));
            }
            if (object.containsKey("$base64")) {
                return SerializationUtils.serializeToBase64(value(object.get("$base64")));
            }
            if (object.containsKey("$base64Map")) {
                Map<Object, Object> map = new LinkedHashMap<>();
                JSONObject entries = object.getJSONObject("$base64Map");
                for (String key : entries.keySet()) {
                    map.put(key.matches("-?\\d+") ? (Object) Long.valueOf(key)
                            : "true".equals(key) || "false".equals(key) ? (Object) Boolean.valueOf(key) : key, value(entries.get(key)));
                }
                return SerializationUtils.serializeToBase64(map);
            }
            if (object.containsKey("$operationResult")) {
                JSONObject given = object.getJSONObject("$operationResult");
                OperationResult result = new OperationResult();
                result.setSuccess(given.getBooleanValue("success"));
                result.setMessage(given.getString("message"));
                return result;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : object.keySet()) {
                map.put(key, param(object.get(key)));
            }
            return map;
        }
        return json;
    }

    /** What a list hands back: its selected rows, by the ids given. */
    private static ListSelectedRowCollection selectedRows(JSONArray ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            rows.add(new ListSelectedRow(Values.toLong(id)));
        }
        return rows;
    }

    /**
     * A data value: integers become Long, decimals BigDecimal, objects DynamicObjects, arrays of objects entry
     * rows, other arrays lists of their values.
     */
    static Object value(Object json) {
        if (json instanceof Integer || json instanceof Long || json instanceof BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof Number) {
            return new BigDecimal(json.toString());
        }
        if (json instanceof JSONObject) {
            return object(new DynamicObjectType(null, false), (JSONObject) json);
        }
        if (json instanceof JSONArray && ((JSONArray) json).stream().anyMatch(one -> !(one instanceof JSONObject))) {
            List<Object> list = new ArrayList<>();
            for (Object one : (JSONArray) json) {
                list.add(value(one));
            }
            return list;
        }
        if (json instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : (JSONArray) json) {
                rows.add(object(new DynamicObjectType(null, false), (JSONObject) row));
            }
            return rows;
        }
        return json;
    }

    private static DynamicObject object(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        fill(object, json);
        return object;
    }

    /** Sets the values on the object; an entry the type defines gets rows of its own row type. */
    private static void fill(DynamicObject target, JSONObject json) {
        for (String key : json.keySet()) {
            DynamicObjectType rowType = target.getDataEntityType().entryType(key);
            if (rowType != null) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                for (Object row : json.getJSONArray(key)) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                target.set(key, value(json.get(key)));
            }
        }
    }

    private static JSONObject output(Session session, MemoryStore store) {
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        JSONArray views = new JSONArray();
        for (FormView view : session.views()) {
            JSONObject one = new JSONObject(new LinkedHashMap<>());
            one.put("form", view.getFormShowParameter().getFormId());
            one.put("params", plain(view.getFormShowParameter().getCustomParams(), true));
            one.put("status", plain(view.getStatus(), true));
            if (view.getFormShowParameter().getCaption() != null) {
                one.put("caption", view.getFormShowParameter().getCaption());
            }
            one.put("model", plain(view.getModel().getDataEntity(), true));
            if (view instanceof ListView) {
                one.put("rows", plain(((ListView) view).shownRows(), true));
            }
            one.put("pageCache", plain(((PageCache) view.getPageCache()).all(), true));
            one.put("controls", plain(view.controlState(), true));
            one.put("messages", plain(view.messages(), true));
            one.put("shownForms", plain(view.shownForms(), true));
            if (!view.sheets().isEmpty()) {
                one.put("sheets", plain(view.sheets(), true));
            }
            if (view.hasReturned()) {
                one.put("returnData", plain(view.returnData(), true));
            }
            one.put("operations", plain(view.operations(), true));
            one.put("closed", view.isClosed());
            views.add(one);
        }
        out.put("views", views);
        JSONArray writes = new JSONArray();
        for (Object[] write : store.writes()) {
            JSONObject one = new JSONObject(new LinkedHashMap<>());
            one.put("entity", write[0]);
            one.put("action", write[1]);
            one.put("row", plain(write[2], true));
            writes.add(one);
        }
        out.put("writes", writes);
        if (!session.appCaches().isEmpty()) {
            out.put("appCaches", plain(session.appCaches(), true));
        }
        if (!session.prints().isEmpty()) {
            out.put("prints", session.prints());
        }
        return out;
    }

    /** A value as JSON: a referenced object shows only its id, number and name; entries show whole rows. */
    static Object plain(Object value, boolean whole) {
        if (value instanceof Date) {
            return Values.formatDate((Date) value);
        }
        if (value instanceof Enum || value instanceof Character) {
            return value.toString();
        }
        if (value instanceof ListSelectedRow) {
            return plain(((ListSelectedRow) value).getPrimaryKeyValue(), false);
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            JSONObject json = new JSONObject(new LinkedHashMap<>());
            Set<String> keys = new LinkedHashSet<>(object.values().keySet());
            if (whole) {
                keys.addAll(object.getDataEntityType().fields().keySet());
                keys.addAll(object.getDataEntityType().entries().keySet());
            }
            for (String key : keys) {
                if (whole || "id".equals(key) || "number".equals(key) || "name".equals(key)) {
                    Object one = object.get(key);
                    json.put(key, plain(one, one instanceof DynamicObjectCollection));
                }
            }
            return json;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(new LinkedHashMap<>());
            for (Map.Entry<?, ?> one : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(one.getKey()), plain(one.getValue(), true));
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object one : (Collection<?>) value) {
                json.add(plain(one, true));
            }
            return json;
        }
        return value;
    }
}
