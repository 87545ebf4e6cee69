/*
 * Lists priority model records, renames the list and the bills opened from it when started in
 * "mps" mode, and resyncs each model's entry rows from its priority type after a successful
 * unsubmit. The caption change reads the custom parameter showMode from two places: the event
 * source before the list opens, and the list view's own show parameter when a bill is opened. The
 * sync loads the unsubmitted models and then their referenced priority types, each in one batch.
 * It then aligns each model's entryentity with its type's entryentity by matching the model row's
 * elementid to the type row's id. Finally every loaded model is saved in one call.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MsplanPriorityModelListPlugin extends AbstractListPlugin {

    /**
     * Custom parameter key read in both preOpenForm and beforeShowBill; only the value held in
     * KEY_MPS changes any caption.
     */
    private final static String KEY_SHOW_MODE = "showMode";
    private static final String KEY_MPS = "mps";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The list view is not yet available here, so the show parameter is taken from the event
        // source instead of getView().
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String showMode = (String) formShowParameter.getCustomParam(KEY_SHOW_MODE);
        if (KEY_MPS.equals(showMode)) {
            formShowParameter.setCaption(ResManager.loadKDString("优先级模型", "MsplanPriorityModelListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Here the list's own show parameter is read and the caption goes on the bill being
        // opened, so a list opened with showMode "mps" gives every bill it opens the same
        // localized caption.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String showMode = (String) formShowParameter.getCustomParam(KEY_SHOW_MODE);
        if (KEY_MPS.equals(showMode)) {
            e.getParameter().setCaption(ResManager.loadKDString("优先级模型", "MsplanPriorityModelListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
        }
    }

    /**
     *  撤销提交成功后，按优先级类型的要素分录同步优先级模型的要素分录：
     *  更新已有要素，移除类型中已不存在的要素，补充类型中新增的要素。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only a successful unsubmit starts the sync; other operations and failed results leave
        // the models untouched.
        if ("unsubmit".equals(operateKey)
                && e.getOperationResult().isSuccess()) {

            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();

            // 1.加载优先级模型
            List<String> idList = new ArrayList<>(8);
            for (Object o : successPkIds) {
                // Primary keys are turned into strings before the batch load from cache.
                idList.add(o.toString());
            }
            Map<Object, DynamicObject> msplan_priority_model = BusinessDataServiceHelper.loadFromCache(idList.toArray(), "msplan_priority_model");
            // 2.加载优先级类型
            List<Object> typeList = new ArrayList<>(8);
            for (DynamicObject priority_model : msplan_priority_model.values()) {
                // A model without a priority type is skipped here and in the sync loop, so it is
                // saved unchanged.
                Object prioritytype = priority_model.get("prioritytype");
                if (prioritytype != null) {
                    typeList.add(((DynamicObject) prioritytype).getPkValue());
                }
            }
            // 待移除的分录
            List<DynamicObject> removeIds = new ArrayList<>(16);
            // All referenced types are loaded in one batch and then looked up per model by the
            // type's primary key.
            Map<Object, DynamicObject> msplan_priority_type = BusinessDataServiceHelper.loadFromCache(typeList.toArray(), "mrp_priority_type");
            for (DynamicObject priority_model : msplan_priority_model.values()) {
                Object prioritytype = priority_model.get("prioritytype");
                if (prioritytype != null) {
                    Map<Long, DynamicObject> exsitEntry = new HashMap<>(16);
                    DynamicObject mrp_priority_type = msplan_priority_type.get(((DynamicObject) prioritytype).getPkValue());
                    DynamicObjectCollection entryentity = mrp_priority_type.getDynamicObjectCollection("entryentity");
                    // 优先级类型中的要素，按id索引
                    for (DynamicObject dynamicObject : entryentity) {
                        // Keyed by the type row's own id, which is the value model rows keep in
                        // elementid.
                        exsitEntry.put(dynamicObject.getLong("id"), dynamicObject);
                    }

                    DynamicObjectCollection entryentity1 = priority_model.getDynamicObjectCollection("entryentity");
                    // 模型要素在类型中存在则更新，不存在则移除；剩余的类型要素新增到模型
                    for (DynamicObject dynamicObject : entryentity1) {
                        Long elementid = dynamicObject.getLong("elementid");
                        // Example: type rows with ids 1, 2 and 3, and model rows with elementid 2
                        // and 4. Row 2 gets its name, type, object and sort refreshed, row 4 is
                        // queued for removal, and type rows 1 and 3 are left in the map to be
                        // appended.
                        if (exsitEntry.containsKey(elementid)) {
                            DynamicObject dynamicObject1 = exsitEntry.get(elementid);
                            dynamicObject.set("elementname", dynamicObject1.get("elementname"));
                            dynamicObject.set("elementtype", dynamicObject1.get("elementtype"));
                            dynamicObject.set("elementobject", dynamicObject1.get("elementobject"));
                            dynamicObject.set("sort", dynamicObject1.get("sort"));
                        } else {
                            removeIds.add(dynamicObject);
                        }
                        // Removing the matched id leaves in the map only the type rows the model
                        // lacks. If two model rows share an elementid, the first is updated and
                        // the second no longer finds the key, so it is queued for removal.
                        exsitEntry.remove(elementid);
                    }
                    // Rows are removed only after the loop above finishes, so the collection is
                    // not changed while it is being walked.
                    for (DynamicObject remove : removeIds) {
                        entryentity1.remove(remove);
                    }
                    for (Map.Entry<Long, DynamicObject> mapEntry : exsitEntry.entrySet()) {
                        DynamicObject dynamicObject1 = mapEntry.getValue();
                        // The new row's elementid is set from the type row's id, which links it to
                        // that type row on the next sync.
                        DynamicObject dynamicObject = entryentity1.addNew();
                        dynamicObject.set("elementname", dynamicObject1.get("elementname"));
                        dynamicObject.set("elementtype", dynamicObject1.get("elementtype"));
                        dynamicObject.set("elementobject", dynamicObject1.get("elementobject"));
                        dynamicObject.set("elementid", dynamicObject1.get("id"));
                        dynamicObject.set("sort", dynamicObject1.get("sort"));
                    }
                }
            }

            // Saves every loaded model, including models that have no type and were not changed.
            SaveServiceHelper.save(msplan_priority_model.values().toArray(new DynamicObject[0]));
        }
    }
}
