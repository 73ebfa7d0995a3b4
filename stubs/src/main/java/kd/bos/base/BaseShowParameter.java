// Stand-in for the platform's show parameter of a base data form.
package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private BillOperationStatus billStatus;

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
