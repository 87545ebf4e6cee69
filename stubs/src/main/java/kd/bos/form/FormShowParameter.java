// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

/**
 * Holds what opening a form needs: the form id, status, custom parameters and close callback, with
 * createFormShowParameter building one from a map.
 */
public class FormShowParameter {
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private String caption;
    private String formId;
    private String appId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    /** A show parameter from a map: formId, pkId (then a bill's), status; the other keys become custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = map.get("pkId") != null ? new BillShowParameter() : new FormShowParameter();
        p.setFormId((String) map.get("formId"));
        if (map.get("pkId") != null) {
            ((BillShowParameter) p).setPkId(map.get("pkId"));
        }
        if (map.get("status") instanceof OperationStatus) {
            p.setStatus((OperationStatus) map.get("status"));
        }
        map.forEach((k, v) -> {
            if (!"formId".equals(k) && !"pkId".equals(k) && !"status".equals(k)) {
                p.setCustomParam(k, v);
            }
        });
        return p;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /**
     * The title flag is ignored in this stub, while the platform's parameter stores whether the
     * form shows its title.
     */
    public void setShowTitle(boolean showTitle) {
    }

    /** The application whose services the form calls: a "ServiceAppId" parameter, else the form's app. */
    public String getServiceAppId() {
        Object s = customParams.get("ServiceAppId");
        return s != null ? s.toString() : appId;
    }

    /** The page of the main window the form belongs to (one main page in the stand-in). */
    public String getRootPageId() {
        return "root";
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
