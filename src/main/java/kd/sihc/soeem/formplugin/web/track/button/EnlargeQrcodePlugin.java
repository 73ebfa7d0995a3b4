/*
 * Shows an enlarged QR code by passing the qrcodeurl parameter the form was opened with to the
 * enlargeqrcode control before data binding.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.QRCode;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class EnlargeQrcodePlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(final EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String qrCodeUrl = (String)formShowParameter.getCustomParam("qrcodeurl");
        QRCode enLargeQrcode = this.getControl("enlargeqrcode");
        enLargeQrcode.setUrl(qrCodeUrl);
    }

}
