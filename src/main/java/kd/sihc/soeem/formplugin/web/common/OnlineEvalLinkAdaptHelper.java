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

    public static boolean isPCDevice() {
        return !isMobileDevice();
    }

    /** Opens the mobile evaluation page with the same params in place of this one. */
    public static void convertLinkPc2Mob(IFormView view) {
        convertLink(view, "soeem_evalonlinepc_mobile");
    }

    /** Opens the PC evaluation page with the same params in place of this one. */
    public static void convertLinkMob2Pc(IFormView view) {
        convertLink(view, "soeem_evalonlinepc");
    }

    private static void convertLink(IFormView view, String formId) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId(formId);
        view.getFormShowParameter().getCustomParams().forEach(page::setCustomParam);
        page.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(page);
        view.close();
    }
}
