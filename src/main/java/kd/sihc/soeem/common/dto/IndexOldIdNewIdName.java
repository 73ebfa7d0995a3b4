/*
 * Holds one indicator row's group mapping while a template is copied: the row index, the old group
 * id, the group name, the group area code and the new group id.
 */
package kd.sihc.soeem.common.dto;

/**
 * 复制模板时指标行的分组对照：行号、旧分组id、分组名称、分组区域编码与新分组id
 */
public class IndexOldIdNewIdName {
    private int index;
    private long oldId;
    private String name;
    private String groupAreaCode;
    /**
     * newId is a boxed Long, so it is null until setNewId is called, unlike the primitive oldId,
     * which defaults to 0.
     */
    private Long newId;

    public void setIndex(int index) {
        this.index = index;
    }

    public long getOldId() {
        return oldId;
    }

    public void setOldId(long oldId) {
        this.oldId = oldId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupAreaCode() {
        return groupAreaCode;
    }

    public void setGroupAreaCode(String groupAreaCode) {
        this.groupAreaCode = groupAreaCode;
    }

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }
}
