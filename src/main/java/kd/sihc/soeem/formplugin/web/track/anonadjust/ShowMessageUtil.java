/*
 * Shows messages on a form view: a one-item list becomes a tip notification, and a list of any
 * other size, empty included, becomes one message box with the items joined by CRLF.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import java.util.Collections;
import java.util.List;

import kd.bos.form.IFormView;

/**
 * 匿名调整 - 消息提示：一条以提示显示，多条逐行显示在消息框中
 */
public final class ShowMessageUtil {

    private ShowMessageUtil() {
    }

    public static void showMessage(String message, IFormView view) {
        showMessage(Collections.singletonList(message), view);
    }

    public static void showMessage(List<String> messageList, IFormView view) {
        if (messageList.size() == 1) {
            view.showTipNotification(messageList.get(0));
        } else {
            view.showMessage(String.join("\r\n", messageList));
        }
    }
}
