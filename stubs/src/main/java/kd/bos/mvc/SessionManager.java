// Stand-in for the platform's session manager: the views open in the run, by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Session;

public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view with the page id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        for (FormView view : Session.current().views()) {
            if (!view.isClosed() && pageId.equals(view.getPageId())) {
                return view;
            }
        }
        return null;
    }
}
