// Stand-in for the platform's form plugin base: the view, the model, controls, and empty events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Keeps the view handed to setView and reaches the model, page cache and controls through it, so
 * these getters throw NullPointerException if called before setView. addClickListeners skips keys
 * with no control, and addItemClickListeners registers only controls that are Toolbars. Every
 * event handler has an empty body for subclasses to override.
 */
public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Makes this plugin hear beforeClick and click of each control. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    /** Makes this plugin hear beforeItemClick and itemClick of each toolbar. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof Toolbar) {
                ((Toolbar) control).addItemClickListener(this);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
    }

    @Override
    public void afterCopyData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
    }
}
