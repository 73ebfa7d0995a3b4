// Stand-in for the platform's print task: the template and the primary keys of the records to print.
package kd.bos.print.api;

import java.util.List;

public class PrintTask {
    private String tplId;
    private List<Object> pkIds;

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }
}
