/*
 * Backs the priority type edit form: it fills fieldtype from the app id, keeps the fields of each
 * entry row consistent, and runs a field-picker dialog for the element field. On a new record with
 * a blank fieldtype, and after every copy, setAppIdParam maps the form's app id to a fieldtype
 * value. propertyChanged acts on the current entryentity row. A change of elementtype resets
 * prioritydefine. A change of elementobject clears the row's field selection and rejects objects
 * that lack number or name properties. Clearing elementfield also clears elementval. Clicking
 * elementfield opens a modal picker, and closedCallBack writes its result back into the current
 * row. Because of that, the row selected when the picker opens is the one expected to be current
 * when it closes.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.common.enums.ElementTypeEnum;

/**
 * 功能说明：优先级类型编辑插件
 */
public class MsplanPriorityTypeEditPlugin extends AbstractFormPlugin {

  public static final String ENTRYENTITY = "entryentity";

  public static final String FIELDTYPE = "fieldtype";
  /**
   * Action id that links the modal opened by click to the matching branch in closedCallBack.
   */
  private static final String SPSELECTDIMENSION_CALLBACK = "spselectdimension_callback";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Needed so that click() receives events from the elementfield control.
    this.addClickListeners(new String[] {"elementfield"});
  }
  /**
   * @see AbstractFormPlugin
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    String fieldType = "";
    if (null != getModel().getValue(FIELDTYPE)) {
      fieldType = (String) getModel().getValue(FIELDTYPE);
    }
    // A record that already has a fieldtype keeps it; only blank data gets the value derived from
    // the app id.
    if (StringUtils.isBlank(fieldType)) {

      setAppIdParam(getView().getFormShowParameter().getAppId());
    }
  }

  @Override
  public void afterCopyData(EventObject e) {
    // After a copy, fieldtype is always reset from the app id, whatever value the source record
    // had.
    setAppIdParam(getView().getFormShowParameter().getAppId());
  }

  /**
   * @see AbstractFormPlugin
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String fieldName = e.getProperty().getName();
    // Read once; every branch below reads and writes this same entry row.
    int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
    /**
     * 要素类型改变，重置优先级定义
     */
    if ("elementtype".equals(fieldName)) {
      String elementType = "";
      if (null != getModel().getValue("elementtype", rowIndex)) {
        elementType = (String) getModel().getValue("elementtype", rowIndex);
      }
      // An entity element type sets prioritydefine to "0"; any other value, including blank, sets
      // it to "1".
      if (StringUtils.isNotBlank(elementType)
          && ElementTypeEnum.ENTITY.getValue().equals(elementType)) {
        getModel().setValue("prioritydefine",
            "0", rowIndex);
      } else {
        getModel().setValue("prioritydefine",
            "1", rowIndex);
      }
    } else if ("elementobject".equals(fieldName)) {
      if (null
          != getModel().getValue("elementobject", rowIndex)) {
        DynamicObject elementObj = (DynamicObject) getModel().getValue(
            "elementobject", rowIndex);
        // The selected object's id is used as the entity key for the metadata lookup.
        String entityId = elementObj.getString("id");
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        // Any earlier field selection is cleared whenever the object changes, before the object is
        // validated.
        getModel().setValue("elementfield", null, rowIndex);
        getModel().setValue("elementval", "", rowIndex);
        // An object missing either the number or the name property is rejected. The tip shows a
        // 1-based row, so rowIndex 0 reads as row 1, and the object is then reset to null.
        if (mainEntityType.findProperty("number") == null || mainEntityType.findProperty("name") == null) {
          String message = String.format(
              ResManager.loadKDString("详细信息中%1$s行要素对象不包含编码(number)，名称(name)字段，请重新选择。\n", "MsplanPriorityTypeEditPlugin_1", "mpscmm-msplan-formplugin", new Object[0]),
              rowIndex + 1);
          this.getView().showTipNotification(message);
          getModel().setValue("elementobject", null, rowIndex);
        }
      }
    } else if ("elementfield".equals(fieldName)) {
      // When elementfield is null or blank, the stored keys in elementval are cleared as well, so
      // the two fields stay in step.
      if (null == getModel().getValue("elementfield", rowIndex)
          || StringUtils.isBlank(getModel().getValue("elementfield", rowIndex))) {
        getModel().setValue("elementval", "", rowIndex);
      }
    }
  }

  /**
   * @see AbstractFormPlugin
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control control = (Control) evt.getSource();
    String name = control.getKey();
    if ("elementfield".equals(name)) {
      int row = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
      // Without an object there is no entity to pick fields from, so a tip with the 1-based row
      // number is shown instead of opening the dialog.
      Object obj = getModel().getValue("elementobject");
      if (obj != null) {
        DynamicObject elementObject = (DynamicObject) obj;
        // The object's number, not its id, is what the picker receives as entityId.
        String billNumber = elementObject.getString("number");
        String selectField = "";
        if (null != getModel().getValue("elementval", row)) {
          selectField = (String) getModel().getValue("elementval", row);
        }
        openSelectDimensionView(billNumber, selectField, SPSELECTDIMENSION_CALLBACK);
      } else {
        final String message = String.format(ResManager.loadKDString("详细信息中%1$s行要素对象为空，请先维护要素对象数据。\n", "MsplanPriorityTypeEditPlugin_2", "mpscmm-msplan-formplugin", new Object[0]), row + 1);
        this.getView().showTipNotification(message);
      }
    }
  }

  /**
   * 弹出要素字段选择界面
   *
   * @param billNumber 要素对象编码
   * @param selectField 上次已选字段
   */
  private void openSelectDimensionView(final String billNumber, final String selectField,
      final String callBackActionId) {
    // Opens msplan_fielddimension as a modal dialog, passing the row's stored keys as
    // fieldKeyValues. Its result returns through closedCallBack under callBackActionId.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("msplan_fielddimension");
    showParameter.getCustomParams().put("entityId", billNumber);
    showParameter.getCustomParams().put("fieldKeyValues", selectField);
    showParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  /**
   * @see AbstractFormPlugin
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    Object returnData = closedCallBackEvent.getReturnData();
    // Return data that is blank or not a Map is ignored, so no row is touched.
    if (StringUtils.isBlank(returnData) || !(returnData instanceof Map)) {
      return;
    }
    String actionId = closedCallBackEvent.getActionId();
    if (SPSELECTDIMENSION_CALLBACK.equals(actionId)) {
      int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
      Map<String, String> data = (Map<String, String>) returnData;
      // Example: a returned map {a=X, b=Y} gives elementval "a,b" and elementfield "X；Y", joined
      // with a full-width semicolon, in the map's iteration order.
      String keys = String.join(",", data.keySet());
      String jsonData = String.join("；", data.values());
      getModel().setValue("elementval", keys, rowIndex);
      getModel().setValue("elementfield", jsonData, rowIndex);
    }
  }
  /**
   * 通过入参的appid来将字段类型给定值，
   *
   * @param param 入口参数
   */
  private void setAppIdParam(String param) {

    // mds maps to 'A', mrp to 'B', sfc to 'C', and msplan or msmpmm to 'D'; any other app id,
    // including null, is stored as it is.
    if ("mds".equals(param)) {
      getModel().setValue(FIELDTYPE, 'A');
    } else if ("sfc".equals(param)) {
      getModel().setValue(FIELDTYPE, 'C');
    } else if ("mrp".equals(param)) {
      getModel().setValue(FIELDTYPE, 'B');
    } else if ("msplan".equals(param) || "msmpmm".equals(param)) {
      getModel().setValue(FIELDTYPE, 'D');
    } else {
      getModel().setValue(FIELDTYPE, param);
    }
  }
}
