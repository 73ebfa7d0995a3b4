// Stand-in for the event before the rows of an entry export are written: the form's data model and the
// rows (column key to value), which a plugin edits in place.
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class BeforeWriteDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient IDataModel dataModel;
    private final transient List<Map<String, Object>> rows;

    public BeforeWriteDataEventArgs(Object source, IDataModel dataModel, List<Map<String, Object>> rows) {
        super(source);
        this.dataModel = dataModel;
        this.rows = rows;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
