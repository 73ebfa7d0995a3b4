// Stand-in for the event before the header of an entry export is written: its column captions, which a
// plugin edits in place.
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeCreateHeaderColumnEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<KeyValue> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(Object source, List<KeyValue> fieldCaptions) {
        super(source);
        this.fieldCaptions = fieldCaptions;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }
}
