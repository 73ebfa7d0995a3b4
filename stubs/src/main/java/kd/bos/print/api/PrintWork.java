// Stand-in for the platform's print work: its tasks, language, export type and the page that asks.
package kd.bos.print.api;

import java.util.List;

public class PrintWork {
    private List<PrintTask> taskList;
    private String expType;
    private String pageId;

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }

    /** The language printed in; the print host prints the data as it is. */
    public void setPrintLang(String printLang) {
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
