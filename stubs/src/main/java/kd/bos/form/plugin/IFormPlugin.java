// Stand-in for the platform's form plugin: the events the view fires on the plugins of its form.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Declares setView and the form events a plugin receives, each taking its event's argument object;
 * AbstractFormPlugin implements every event with an empty body.
 */
public interface IFormPlugin {
    void setView(IFormView view);

    void preOpenForm(PreOpenFormEventArgs e);

    void loadCustomControlMetas(LoadCustomControlMetasArgs e);

    void onGetControl(OnGetControlArgs e);

    void getEntityType(GetEntityTypeEventArgs e);

    void registerListener(EventObject e);

    void createNewData(BizDataEventArgs e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void afterCopyData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void beforePropertyChanged(PropertyChangedArgs e);

    void propertyChanged(PropertyChangedArgs e);

    void beforeFieldPostBack(BeforeFieldPostBackEvent e);

    void beforeDoOperation(BeforeDoOperationEventArgs args);

    void afterDoOperation(AfterDoOperationEventArgs args);

    void closedCallBack(ClosedCallBackEvent closedCallBackEvent);

    void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent);

    void beforeClosed(BeforeClosedEvent e);
}
