package kd.sihc.soeem.formplugin.web.common;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Sends an evaluation link opened on the wrong kind of device to the page of the right kind.
 */
public final class OnlineEvalLinkAdaptHelper {
    private OnlineEvalLinkAdaptHelper() {
    }

    public static boolean isMobileDevice() {
        return "mobile".equals(RequestContext.get().getClient());
    }

    /** Opens the mobile evaluation page with the same params in place of this one. */
    public static void convertLinkPc2Mob(IFormView view) {
        FormShowParameter mobile = new FormShowParameter();
        mobile.setFormId("soeem_evalonlinepc_mobile");
        view.getFormShowParameter().getCustomParams().forEach(mobile::setCustomParam);
        mobile.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(mobile);
        view.close();
    }
}
