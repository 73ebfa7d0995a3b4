// Stand-in for the evaluation-service library's format of one column of an entry import template: must it be
// filled, the base data it names, its dropdown values and its comment.
package kd.hrmp.hies.entry.common.dto;

import java.util.List;

public class FieldHeaderWriterFormat {
    private boolean mustInput;
    private String bdEntityName;
    private List<String> dropdownValues;
    private String comment;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getBdEntityName() {
        return bdEntityName;
    }

    public void setBdEntityName(String bdEntityName) {
        this.bdEntityName = bdEntityName;
    }

    public List<String> getDropdownValues() {
        return dropdownValues;
    }

    public void setDropdownValues(List<String> dropdownValues) {
        this.dropdownValues = dropdownValues;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
