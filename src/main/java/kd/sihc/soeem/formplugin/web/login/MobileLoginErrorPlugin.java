/*
 * After new data is created, shows the errorMsg custom parameter passed by the opening view in the
 * labelap label.
 */
package kd.sihc.soeem.formplugin.web.login;

import java.util.EventObject;

import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class MobileLoginErrorPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String errorMsg = (String) this.getView().getFormShowParameter().getCustomParam("errorMsg");
        Label labelap = getView().getControl("labelap");
        labelap.setText(errorMsg);

    }

}
