// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void updateView();

    void updateView(String key);

    String getPageId();

    void showForm(FormShowParameter parameter);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();

    void showMessage(String message, String detail, MessageTypes type);

    void showErrMessage(String message, String detail);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String title);

    <T> T getService(Class<T> type);
}
