// Stand-in for the platform's inline style of a form shown in a dialog: its height and width.
package kd.bos.form;

public class StyleCss {
    private String height;
    private String width;

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
