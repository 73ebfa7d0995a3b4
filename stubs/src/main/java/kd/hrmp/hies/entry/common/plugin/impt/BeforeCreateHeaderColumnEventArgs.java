// Stand-in for the event before the template of an entry import is written: its columns, which a plugin
// edits in place.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;

public class BeforeCreateHeaderColumnEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<KeyValue> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(IFormView view, List<KeyValue> headerWriterFormats) {
        super(view);
        this.headerWriterFormats = headerWriterFormats;
    }

    public IFormView getFormView() {
        return (IFormView) getSource();
    }

    public List<KeyValue> getHeaderWriterFormats() {
        return headerWriterFormats;
    }
}
