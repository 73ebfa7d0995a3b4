// Stand-in for the platform's form view, as the plugins see it.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares the view calls that plugins make on a form: reading its show parameter, model, parent,
 * controls and page cache, showing messages, confirms and child forms, running operations, and
 * changing the visibility, enabling and metadata of controls.
 */
public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void close();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables the fields in one row of their entry. */
    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    void showFieldTip(FieldTip fieldTip);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String operateName);

    void updateView();

    String getPageId();

    /** The open view with that page id, or null. */
    IFormView getView(String pageId);

    String getEntityId();

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void cacheFormShowParameter();

    /** Registers controls built at run time, so that getControl finds them by key. */
    void createControlIndex(List<Control> controls);
}
