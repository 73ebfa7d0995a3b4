// Stand-in for the evaluation-service library's form service of detail pages: a flex panel added to a container
// at run time, a form shown inside it, and the platform's operation result form.
package kd.hrmp.bes.business.formservice;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.container.FlexPanelAp;

public class EvalDetailFormService {
    /** The panel, keyed by the container's key and the suffix, is added to the container and to the view. */
    public void buildContainer(String containerKey, IFormView view, String suffix, FlexPanelAp flexPanelAp) {
        flexPanelAp.setKey(containerKey + suffix);
        Container container = view.getControl(containerKey);
        container.addControls(Collections.singletonList(flexPanelAp.createControl()));
        view.createControlIndex(Collections.singletonList(flexPanelAp.buildRuntimeControl()));
    }

    /** Shows the form inside the panel with the params. */
    public void showResAnalyForm(String formId, IFormView view, FlexPanelAp flexPanelAp, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexPanelAp.getKey());
        params.forEach(parameter::setCustomParam);
        view.showForm(parameter);
    }

    /** The operation result form (bos_operationresult) with its title and the messages of the rows. */
    public FormShowParameter generateBosOperationResultFormShowParam(String title, List<String> messages, boolean success) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages);
        parameter.setCustomParam("success", success);
        return parameter;
    }
}
