// Stand-in for the platform's bill status of a form: where a bill stands in its submit/audit flow.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
