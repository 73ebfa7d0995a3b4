// Stand-in for the event before an export of a list writes its rows: the column captions, the rows' cells by
// column and the params handed on from the confirmation.
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeWriteDataEventArgs {
    private final List<KeyValue> fieldCaptions;
    private final List<List<Object>> listDataRows;
    private final String extParams;

    public BeforeWriteDataEventArgs(List<KeyValue> fieldCaptions, List<List<Object>> listDataRows, String extParams) {
        this.fieldCaptions = fieldCaptions;
        this.listDataRows = listDataRows;
        this.extParams = extParams;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public List<List<Object>> getListDataRows() {
        return listDataRows;
    }

    public String getExtParams() {
        return extParams;
    }
}
