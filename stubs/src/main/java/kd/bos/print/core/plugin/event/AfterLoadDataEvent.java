// Stand-in for the print event after the data rows are loaded.
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class AfterLoadDataEvent {
    private final List<DataRowSet> dataRowSets;

    public AfterLoadDataEvent(List<DataRowSet> dataRowSets) {
        this.dataRowSets = dataRowSets;
    }

    public List<DataRowSet> getDataRowSets() {
        return dataRowSets;
    }
}
