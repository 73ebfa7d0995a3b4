// Stand-in for the platform's metadata of a container built at run time: its child controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ContainerAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        meta.put("items", children);
        return meta;
    }

    /** A container whose items are the built child controls. */
    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (ControlAp item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}
