// Stand-in for the event before the accepted rows of an entry import are filled into the form's entry.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeBackFillDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<ImportBillData> rowData;

    public BeforeBackFillDataEventArgs(IFormView view, List<ImportBillData> rowData) {
        super(view);
        this.rowData = rowData;
    }

    public IFormView getFormView() {
        return (IFormView) getSource();
    }

    public List<ImportBillData> getRowData() {
        return rowData;
    }
}
