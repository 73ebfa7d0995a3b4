// Stand-in for the platform's helper that builds the show parameter of a list picker.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A modal lookup list of the entity; the picker is shown under the entity's own id. */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        parameter.setBillFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style) {
        return createShowListForm(entity, multiSelect);
    }

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style,
            boolean showApproved) {
        return createShowListForm(entity, multiSelect);
    }
}
