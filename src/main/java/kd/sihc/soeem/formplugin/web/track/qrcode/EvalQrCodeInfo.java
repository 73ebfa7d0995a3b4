/*
 * Carries one QR code link and its optional tip message as a mutable bean. The setters pair with
 * the no-argument constructor, and the other constructors set either the link alone, leaving the
 * message null, or both fields.
 */
package kd.sihc.soeem.formplugin.web.track.qrcode;

/**
 * 测评二维码信息：链接和提示信息，由二维码页面交给父界面的打印预览
 */
public class EvalQrCodeInfo {

    private String qrCodeUrl;

    private String qrCodeMsg;

    /**
     * For fastjson, which rebuilds the list from the parent's qrCodeInfo parameter.
     */
    public EvalQrCodeInfo() {
    }

    public EvalQrCodeInfo(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public EvalQrCodeInfo(String qrCodeUrl, String qrCodeMsg) {
        this.qrCodeUrl = qrCodeUrl;
        this.qrCodeMsg = qrCodeMsg;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public String getQrCodeMsg() {
        return qrCodeMsg;
    }

    public void setQrCodeMsg(String qrCodeMsg) {
        this.qrCodeMsg = qrCodeMsg;
    }
}
