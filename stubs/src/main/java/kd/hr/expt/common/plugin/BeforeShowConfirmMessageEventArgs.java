// Stand-in for the event before an export of a list asks for confirmation: the list's page id and the params
// handed on to the writing.
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {
    private final String pageId;
    private String extParams;

    public BeforeShowConfirmMessageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
