// Stand-in for the platform's show parameter of a list: the entity listed, its filters and the rows preselected.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private Object[] selectedRows = new Object[0];

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** Which rows a picker offers by their state: the stand-in's list shows the rows the filters pass. */
    public void setShowUsed(boolean showUsed) {
    }

    public void setShowApproved(boolean showApproved) {
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
