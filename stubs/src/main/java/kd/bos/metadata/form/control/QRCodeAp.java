// Stand-in for the platform's metadata of a QR code built at run time.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.QRCode;
import kd.bos.metadata.form.ControlAp;

public class QRCodeAp extends ControlAp {
    @Override
    public Control buildRuntimeControl() {
        QRCode qrCode = new QRCode();
        qrCode.setKey(getKey());
        return qrCode;
    }
}
