// Stand-in for the evaluation-service library's data service of tasks: the bes_evaltask rows of the store.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalTaskEntityService extends HRBaseServiceHelper {
    public EvalTaskEntityService() {
        super("bes_evaltask");
    }

    /** The id and status of the tasks with the ids. */
    public DynamicObject[] queryStatusById(Object[] ids) {
        return query("id,evaltaskstatus", new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject queryOneById(Object id) {
        return queryOne(id);
    }

    /** The task with only the content row of the id. */
    public DynamicObject queryContentByTaskIdAndContentId(Long taskId, Long contentId) {
        DynamicObject task = queryOne(taskId);
        task.getDynamicObjectCollection("contententryentity").removeIf(content -> content.getLong("id") != contentId);
        return task;
    }

    /**
     * Flat rows: each field ("path alias", all on the same entry path) under its alias, one row for each row of
     * the deepest entry the path crosses that passes the filters together with the rows above it.
     */
    public List<DynamicObject> queryOriginalList(String fields, QFilter[] filters) {
        List<DynamicObject> flat = new ArrayList<>();
        for (DynamicObject task : query(null, filters)) {
            flatten(task, task, fields.split(","), 0, filters, flat);
        }
        return flat;
    }

    private static void flatten(DynamicObject task, DynamicObject current, String[] fields, int depth, QFilter[] filters,
            List<DynamicObject> flat) {
        String[] path = fields[0].trim().split("\\s+")[0].split("\\.");
        Object next = current.get(path[depth]);
        if (depth < path.length - 1 && next instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) next;
            List<DynamicObject> all = new ArrayList<>(rows);
            for (DynamicObject row : all) {
                // The entry holds this row alone while the filters test the chain.
                rows.clear();
                rows.add(row);
                flatten(task, row, fields, depth + 1, filters, flat);
            }
            rows.clear();
            rows.addAll(all);
            return;
        }
        for (QFilter filter : filters) {
            if (!filter.test(task)) {
                return;
            }
        }
        DynamicObject row = new HRBaseServiceHelper("bes_evaltask").generateEmptyDynamicObject();
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            String[] names = parts[0].split("\\.");
            StringBuilder rest = new StringBuilder(names[depth]);
            for (int i = depth + 1; i < names.length; i++) {
                rest.append('.').append(names[i]);
            }
            row.set(parts[parts.length - 1], current.get(rest.toString()));
        }
        flat.add(row);
    }
}
