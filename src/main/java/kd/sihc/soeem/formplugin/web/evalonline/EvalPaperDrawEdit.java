/*
 * Draws an evaluation paper form dynamically by sending each form lifecycle event to the drawing
 * instance that EvalPaperDrawFactory returns for this form's show parameter.
 * loadCustomControlMetas first drops any cached instance and then builds the control metadata. The
 * later events, from getEntityType and onGetControl through data creation, binding and property
 * changes, all look up an instance by the same show parameter. The plugin also sets scrollTop on
 * the groupflex control and publishes its page id to the parent. It handles numeric fields that
 * the user clears by setting them to null and telling the drawing instance.
 */
package kd.sihc.soeem.formplugin.web.evalonline;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soeem.business.formservice.evalonline.draw.EvalPaperDrawFactory;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.EvalDyFieldKeys;

/**
 * 页面绘制编辑插件
 *
 */
public class EvalPaperDrawEdit extends HRDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(EvalPaperDrawEdit.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter)e.getSource();
        // The cache entry for this show parameter is removed before the instance is fetched, so
        // loading the metadata starts from a fresh instance. The handlers below then reuse
        // whatever this lookup stored.
        EvalPaperDrawFactory.removeCache(showParameter);
        EvalPaperDrawFactory.getEvalPaperDrawInstance(showParameter).handleLoadCustomControlMetas(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        EvalPaperDrawFactory.getEvalPaperDrawInstance(showParameter).handleOnGetControl(getView(), e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        EvalPaperDrawFactory.getEvalPaperDrawInstance(showParameter).handleGetEntityType(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        EvalPaperDrawFactory.getEvalPaperDrawInstance(showParameter).handleCreateNewData(getModel(), e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        EvalPaperDrawFactory.getEvalPaperDrawInstance(showParameter).handleAfterCreateNewData(getView());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        EvalPaperDrawFactory.getEvalPaperDrawInstance(showParameter).handleBeforeBindData(getView());
        Map<String, Object> map = new HashMap<>();
        map.put("scrollTop", true);
        // Sends scrollTop=true as runtime metadata for the groupflex container once the drawing
        // instance has prepared the view.
        getView().updateControlMetadata("groupflex", map);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Stores this view's page id in the parent page cache under paperPageId. Each time a paper
        // binds, it overwrites the previous entry, and the call needs a parent view.
        getView().getParentView().getPageCache().put("paperPageId", getView().getPageId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        EvalPaperDrawFactory.getEvalPaperDrawInstance(showParameter).handlePropertyChanged(getView(), e);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
        super.beforeFieldPostBack(beforeFieldPostBackEvent);
        String propKey = beforeFieldPostBackEvent.getKey();
        // Only fields that EvalDyFieldKeys reports as numeric are handled. Other fields post back
        // unchanged.
        if (EvalDyFieldKeys.isNumericKey(propKey)) {
            Object value = beforeFieldPostBackEvent.getValue();
            // Both null and an empty string count as the user clearing the field.
            if (value == null || "".equals(value)) {
                // Marks the clear in the page cache, so for a key such as "score1" the entry
                // "clear_score1" is set to "true".
                getView().getPageCache().put("clear_" + propKey, "true");
                IDataModel dataModel = getView().getModel();
                // The null is written between beginInit and endInit, so the model takes it as
                // initialization data rather than as a user edit.
                dataModel.beginInit();
                dataModel.setValue(propKey, null);
                dataModel.endInit();
                // Tells the drawing instance to update the reason editing for this field, passing
                // null as the new value.
                EvalPaperDrawFactory.getEvalPaperDrawInstance(getView().getFormShowParameter()).handleShowReasonEdit(getView(), propKey, null);
            }
        }
    }
}
