// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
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

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    String getPageId();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void updateView(String key);

    void download(String url);

    void showLoading(LocaleString text);

    void hideLoading();

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void cacheFormShowParameter();

    void updateView();

    void updateView(String key, int row);

    void showErrMessage(String message, String detail);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String title);

    void showSuccessNotification(String message, Integer showTime);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    <T> T getService(Class<T> type);

    /** The number of the form's main entity. */
    String getEntityId();

    /** An open page by its id (with its plug-ins). */
    IFormView getView(String pageId);

    /** Brings the page to the front. */
    void activate();

    void sendFormAction(IFormView view);
}
