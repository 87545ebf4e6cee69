package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.business.helper.PlanProgramHelper;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

public class PlanProgramBaseNewPlugin extends AbstractFormPlugin implements ListboxClickListener, TreeNodeClickListener, TreeNodeCheckListener, HyperLinkClickListener {

    private int current = 0;
    private int selectRow = 1;

    private List<Long> saveidList = new ArrayList<>();

    private void setStepThreeValue(DynamicObject dynamicObject) {
        getModel().setValue("planoutlook", dynamicObject.get("planoutlook"));
        reMoveIsNotExistValue(dynamicObject, true);
        getModel().setValue("plantags", dynamicObject.get("plantags"));
        getModel().setValue("isreserve", dynamicObject.get("isreserve"));
        getModel().setValue("isyield", dynamicObject.get("isyield"));
        getModel().setValue("islossrate", dynamicObject.get("islossrate"));
        getModel().setValue("isadjust", dynamicObject.get("isadjust"));
        getModel().setValue("isreplace", dynamicObject.get("isreplace"));
        getModel().setValue("iscenterwarehouse", dynamicObject.get("iscenterwarehouse"));
        getModel().setValue("issafestock", dynamicObject.get("issafestock"));
        getModel().setValue("releasemode", dynamicObject.get("releasemode"));
        getModel().setValue("ocpweakreserve", dynamicObject.get("ocpweakreserve"));
        getModel().setValue("isautoauditplanbill", dynamicObject.get("isautoauditplanbill"));
        getModel().setValue("auditordertype", dynamicObject.get("auditordertype"));
        getModel().setValue("isautoacollaborativebill", dynamicObject.get("isautoacollaborativebill"));
        getModel().setValue("isautodropplanbill", dynamicObject.get("isautodropplanbill"));
        getModel().setValue("droptimerange", dynamicObject.get("droptimerange"));
        getModel().setValue("dropordertype", dynamicObject.get("dropordertype"));
        getModel().setValue("auditordertype", dynamicObject.get("auditordertype"));
        getModel().setValue("senddropfailmsg", dynamicObject.get("senddropfailmsg"));
        getModel().setValue("dropbatchcount", dynamicObject.get("dropbatchcount"));
        if (dynamicObject.get("safestockeffectset") != null && !dynamicObject.getString("safestockeffectset").isEmpty())
            getModel().setValue("safestockeffectset", dynamicObject.get("safestockeffectset"));

        if (!(dynamicObject.get("computemode") == null || dynamicObject.getString("computemode").isEmpty()))
            getModel().setValue("computemode", dynamicObject.get("computemode"));

        if (!(dynamicObject.get("appmode") == null || dynamicObject.getString("appmode").isEmpty()))
            getModel().setValue("appmode", dynamicObject.get("appmode"));
        if (!(dynamicObject.get("outofdate") == null || dynamicObject.getString("outofdate").isEmpty())) {
            getModel().setValue("outofdate", dynamicObject.get("outofdate"));
            if (!"2".equals(dynamicObject.getString("outofdate"))) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"day"});
            }
        }
        if (!(dynamicObject.get("scoutofdate") == null || dynamicObject.getString("scoutofdate").isEmpty())) {
            getModel().setValue("scoutofdate", dynamicObject.get("scoutofdate"));
            if (!"2".equals(dynamicObject.getString("scoutofdate"))) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"scday"});
            }
        }
        if (dynamicObject.get("adjusteffectset") != null && !dynamicObject.getString("adjusteffectset").isEmpty()) {
            getModel().setValue("adjusteffectset", dynamicObject.get("adjusteffectset"));
        }
        getModel().setValue("day", dynamicObject.get("day"));
        getModel().setValue("scday", dynamicObject.get("scday"));
        getModel().setValue("allowleadtime", dynamicObject.get("allowleadtime"));
        getModel().setValue("earlytoler", dynamicObject.get("earlytoler"));
        getModel().setValue("allowdelaytime", dynamicObject.get("allowdelaytime"));
        getModel().setValue("delaytoler", dynamicObject.get("delaytoler"));
        getModel().setValue("considerbatchstr", dynamicObject.get("considerbatchstr"));
        DynamicObjectCollection rearentryentity_s = dynamicObject.getDynamicObjectCollection("rearentryentity");
        if (rearentryentity_s != null && rearentryentity_s.size() != 0) {
            DynamicObjectCollection rearentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("rearentryentity");
            rearentryentity.clear();
            for (DynamicObject dynamicObjects : rearentryentity_s) {
                DynamicObject dynamicObject1 = ((DynamicObjectCollection) rearentryentity).addNew();
                dynamicObject1.set("entryentitytype", dynamicObjects.get("entryentitytype"));
                dynamicObject1.set("adjuststrategy", dynamicObjects.get("adjuststrategy"));
                dynamicObject1.set("resulttype", dynamicObjects.get("resulttype"));
            }
        }
    }

    private void initRelationalQfilter() {
        if (this.saveidList.size() == 0) {
            initRelationalView(this.selectRow, new QFilter("1", "=", Integer.valueOf(1)), Boolean.valueOf(false));
        } else {
            initRelationalView(this.selectRow, new QFilter("demandorg.id", "in", this.saveidList), Boolean.valueOf(false));
        }
    }

    private void billListqFilter() {
        if (this.saveidList.size() == 0) {
            setBillListQf(this.selectRow, null);
        } else {
            setBillListQf(this.selectRow, new QFilter("demandorg.id", "in", this.saveidList));
        }
    }

    private void getMulRow(Long dynId) {
        if (dynId == null || dynId.longValue() == 0L) {
            this.selectRow = 0;
            return;
        }
        // select the row whose muid matches dynId; keep the current row if none does
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("muentryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            String muid = dynamicObject.getString("muid");
            if (!muid.equals(dynId.toString())) {
                continue;
            }
            this.selectRow = dynamicObject.getInt("seq") - 1;
            break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap4"});
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap2"});
        setVisButton(false, this.current);
        initListBox();
        EntryGrid entryGrid = (EntryGrid) getControl("muentryentity");
        setRadiofieldValue(this.selectRow, true);
        entryGrid.selectRows(this.selectRow, true);
        getPageCache().put("row", this.selectRow + "");
        setEntityStyle(this.selectRow, false);
        setStepFlexVis(this.current);
        setInitEnable();
        setMutex();
        getModel().setDataChanged(false);
    }

    private void setMutex() {
        if (getView().getFormShowParameter().getCustomParam("isNeedMu") != null) {
            MutexHelper.require("mrp_planprogram", getView().getFormShowParameter().getCustomParam("isNeedMu"), "modify", new StringBuilder());
        }
    }

    private void setInitEnable() {
        if (getModel().getValue("outofdate") != null && !getModel().getValue("outofdate").toString().isEmpty()) {
            if (!"2".equals(getModel().getValue("outofdate"))) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"day"});
            } else {
                getView().setEnable(Boolean.valueOf(true), new String[]{"day"});
                setMus("day", true);
            }
        }
        if (getModel().getValue("scoutofdate") != null && !getModel().getValue("scoutofdate").toString().isEmpty()) {
            if (!"2".equals(getModel().getValue("scoutofdate"))) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"scday"});
            } else {
                getView().setEnable(Boolean.valueOf(true), new String[]{"scday"});
                setMus("scday", true);
            }
        }
    }

    public Map<String, Object> getEditBomData(DynamicObject dynamicObjects) {
        if (dynamicObjects != null) {
            DynamicObject dynamicObject = dynamicObjects.getDynamicObject("demandmodel");
            if (dynamicObject != null) {
                DynamicObject relativeresource = dynamicObject.getDynamicObject("relativeresource");
                DynamicObject relativetransfer = dynamicObject.getDynamicObject("relativetransfer");
                if (relativetransfer != null) {
                    getPageCache().put("relativetransfer_bom", relativetransfer.getString("id"));
                }
                if (relativeresource != null) {
                    relativeresource = BusinessDataServiceHelper.loadSingle(relativeresource.getPkValue(), "mrp_resourceregister_cf");
                }
                Map<String, Object> bomData = getModelData(relativeresource);
                getPageCache().put("bom", SerializationUtils.serializeToBase64(bomData));
                return bomData;
            }
        }
        return null;
    }

    public Map<String, Object> getEditModelData(DynamicObject dynamicObject, String sign, Map<Object, DynamicObject> map) {
        DynamicObject supplymodel = dynamicObject.getDynamicObject(sign);
        DynamicObjectCollection scentryentity = null;
        if ("supplymodel".equals(sign)) {
            scentryentity = dynamicObject.getDynamicObjectCollection("scentryentity");
        } else {
            scentryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObject relativetransfer = dynamicObject.getDynamicObject("relativetransfer");
            if (relativetransfer != null) {
                getPageCache().put("relativetransfer", relativetransfer.getString("id"));
            }
        }
        Map<String, Object> data = new HashMap<>(8);
        Object[] object = new Object[scentryentity.size()];
        if (supplymodel != null) {
            String name = supplymodel.getString("name");
            String number = supplymodel.getString("number");
            DynamicObject businessentity = supplymodel.getDynamicObject("businessentity");
            String busName = null;
            if (businessentity != null) {
                busName = businessentity.getString("name");
            }
            data.put("title", name);
            data.put("code", number);
            data.put("id", supplymodel.getLong("id"));
            data.put("targetEntity", busName);
        }
        if (supplymodel != null && scentryentity != null) {
            StringBuilder stringBuilder = new StringBuilder();
            int i = 0;
            for (DynamicObject dynamicObject_res : scentryentity) {
                stringBuilder.setLength(0);
                Map<String, Object> dataSource = new HashMap<>(8);
                DynamicObject resourceregisters = null;
                DynamicObject entrysupplyres = null;
                boolean check = false;
                String id_pro = "0";
                String srcbill_res = "";

                if ("supplymodel".equals(sign)) {
                    if (dynamicObject_res.get("resourceregisters") instanceof DynamicObject) {
                        resourceregisters = dynamicObject_res.getDynamicObject("resourceregisters");
                        id_pro = dynamicObject_res.getString("supplypriority");
                    } else {
                        resourceregisters = (DynamicObject) map.get(dynamicObject_res.getString("resourceregisters"));
                    }

                    if (dynamicObject_res.get("entrysupplyres") instanceof DynamicObject) {
                        entrysupplyres = dynamicObject_res.getDynamicObject("entrysupplyres");
                        srcbill_res = entrysupplyres.getString("id");
                    } else {
                        srcbill_res = dynamicObject_res.getString("entrysupplyres");
                    }
                    check = dynamicObject_res.getBoolean("entryisscmrpoperat");
                } else {
                    if (dynamicObject_res.get("resourceregister") instanceof DynamicObject) {
                        resourceregisters = dynamicObject_res.getDynamicObject("resourceregister");
                    } else {
                        resourceregisters = (DynamicObject) map.get(Long.valueOf(dynamicObject_res.getLong("resourceregister")));
                    }

                    if (dynamicObject_res.get("entrydemandsrc") instanceof DynamicObject) {
                        entrysupplyres = dynamicObject_res.getDynamicObject("entrydemandsrc");
                        srcbill_res = entrysupplyres.getString("id");
                    } else {
                        srcbill_res = dynamicObject_res.getString("entrydemandsrc");
                    }
                    check = dynamicObject_res.getBoolean("entryismrpoperat");
                }

                if (resourceregisters == null) {
                    continue;
                }
                String name_res = resourceregisters.getString("name");
                String number_res = resourceregisters.getString("number");
                String id_res = resourceregisters.getString("id");
                stringBuilder.append(number_res).append(' ').append(name_res);
                dataSource.put("name", stringBuilder.toString());
                dataSource.put("checked", check);
                dataSource.put("id", id_res);
                dataSource.put("srcbill", srcbill_res);
                dataSource.put("priority", id_pro);
                object[i] = dataSource;
                i++;
            }
            Object[] objects = removeNullValue(object);
            data.put("dataSource", objects);
            if ("supplymodel".equals(sign)) {
                getPageCache().put("supply", SerializationUtils.serializeToBase64(data));
                setRearentryentityValue(data.get("dataSource"));
            } else {
                getPageCache().put("demand", SerializationUtils.serializeToBase64(data));
            }
            return data;
        }
        return null;
    }

    private Object[] removeNullValue(Object[] object) {
        List<Object> objects = new ArrayList<>(object.length);
        for (Object ob : object) {
            if (ob != null) {
                objects.add(ob);
            }
        }
        return objects.toArray();
    }

    private void setlableStyle(boolean isEdit, String sign) {
        if (isEdit) {
            HashMap<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("fc", "#212121");
            getView().updateControlMetadata(sign, fieldMap);
        } else {
            HashMap<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("fc", "#B2B2B2");
            getView().updateControlMetadata(sign, fieldMap);
        }
    }

    private void setEntityStyle(int row, boolean isper) {
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        Object[] objects = new Object[2];
        Map<String, Map<String, String>> mapEntry = new HashMap<>();
        Map<String, String> map = new HashMap<>(8);
        Map<String, String> map1 = new HashMap<>(8);
        objects[0] = Integer.valueOf(row);
        if (!isper) {
            map1.put("bc", "White");
            map.put("fc", "#5582F3");
            mapEntry.put("cardentryflexpanelap", map1);
            mapEntry.put("muname", map);
            mapEntry.put("munumber", map);
            objects[1] = mapEntry;
        } else {
            map.put("fc", "Black");
            mapEntry.put("cardentryflexpanelap", map1);
            mapEntry.put("muentryentity", map);
            objects[1] = mapEntry;
        }
        proxy.invokeControlMethod("muentryentity", "setCustomProperties", objects);
    }

    public void initMoldeFrontData(Map<String, Object> supplyData, Map<String, Object> demandData, Map<String, Object> modelData) {
        CustomControl control = (CustomControl) getView().getControl("customcontrolap3");
        if (control == null) {
            return;
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("action", "init");
        paramsMap.put("isEnglish", Boolean.valueOf(false));
        if ("en-US".equals(Lang.get().getLangTag())) {
            paramsMap.put("isEnglish", Boolean.valueOf(true));
        }
        paramsMap.put("isMatchingOne", Boolean.FALSE);
        if (getPageCache().get("relativetransfer") != null) {
            paramsMap.put("isMatchingOne", Boolean.TRUE);
        }
        paramsMap.put("isMatchingTwo", Boolean.FALSE);
        if (supplyData == null) {
            supplyData = new HashMap<>(8);
        }
        if (demandData == null) {
            demandData = new HashMap<>(8);
        }
        if (modelData == null) {
            modelData = new HashMap<>(8);
        } else {
            paramsMap.put("isMatchingTwo", Boolean.TRUE);
        }
        paramsMap.put("isSubmit", Boolean.FALSE);
        if (!hasEdit()) {
            paramsMap.put("isSubmit", Boolean.TRUE);
        }
        paramsMap.put("supplyModel", supplyData);
        paramsMap.put("demandModel", demandData);
        paramsMap.put("BOMModel", modelData);
        control.setData(paramsMap);
    }

    private void initCatchFrontData() {
        CustomControl control = (CustomControl) getView().getControl("customcontrolap3");
        if (control == null) {
            return;
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("action", "changeMatching");
        paramsMap.put("isMatchingTwo", Boolean.TRUE);
        paramsMap.put("isMatchingOne", Boolean.TRUE);
        control.setData(paramsMap);
    }


    private void createPlanPriorityEntry(boolean isEdit, DynamicObject dynamicObject) {
        if (getPageCache().get("org") == null || (!isEdit)) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("pentryentity");
            if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
                return;
            }
            Object[] supplyObject = getEditSupplyObject(dynamicObjectCollection);
            initSupplyData(supplyObject);
        } else {
            String orgid = getPageCache().get("org");
            DynamicObjectCollection priorityTypeCol = PlanProgramHelper.getPriorityType(orgid);
            if (priorityTypeCol == null || priorityTypeCol.isEmpty()) {
                priorityTypeCol = new DynamicObjectCollection();
            }
            String demand = getPageCache().get("demand");
            Object primaryKeyValue = null;
            if (demand != null) {
                Map<String, Object> object = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(demand);
                primaryKeyValue = object.get("id");
            }
            DynamicObject resRegistConfig = null;
            if (primaryKeyValue != null) {
                resRegistConfig = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "mrp_resourceregister_cf");
            }
            DynamicObject businessentity = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(resRegistConfig, "businessentity");
            Object[] supplyObject = getSupplyObject(priorityTypeCol, businessentity);
            initSupplyData(supplyObject);
        }
    }


    private Object[] getEditSupplyObject(DynamicObjectCollection priorityTypeCol) {
        Object[] objects = new Object[priorityTypeCol.size()];
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        DynamicObject entitySign = getEntitySign("demand");
        String type = "";
        for (DynamicObject priorityType : priorityTypeCol) {
            stringBuilder.setLength(0);
            Map<String, Object> map = new HashMap<>(8);
            type = "";
            String elementtype = priorityType.getString("pentryelementtype");
            if ("0".equals(elementtype)) {
                type = ResManager.loadKDString("\u6570\u503c", "PlanProgramBaseNewPlugin_2", "mpscmm-msplan-formplugin", new Object[0]);
            } else if ("1".equals(elementtype)) {
                type = ResManager.loadKDString("\u65e5\u671f", "PlanProgramBaseNewPlugin_3", "mpscmm-msplan-formplugin", new Object[0]);
            } else {
                type = ResManager.loadKDString("\u5b9e\u4f53", "PlanProgramBaseNewPlugin_4", "mpscmm-msplan-formplugin", new Object[0]);
            }
            DynamicObject dynamicObject = priorityType.getDynamicObject("pentrytypename");
            if (dynamicObject == null) {
                continue;
            }
            stringBuilder.append(priorityType.getString("pentryelementname")).append('(').append(type).append(')');
            map.put("id", dynamicObject.getString("id"));
            DynamicObject dynamicObject_pen = priorityType.getDynamicObject("pentrydemandentity");
            Object pkid = null;
            if (dynamicObject_pen == null) {
                if (entitySign != null) {
                    pkid = entitySign.getPkValue();
                }
            } else {
                pkid = dynamicObject_pen.getPkValue();
            }
            map.put("priority", stringBuilder.toString());
            map.put("demandid", pkid);
            map.put("pentryelementtype", priorityType.getString("pentryelementtype"));
            map.put("pentryelementname", priorityType.getString("pentryelementname"));
            map.put("pentrydemandlogo", priorityType.getString("pentrydemandlogo"));
            map.put("demand", priorityType.get("pentrydemandname"));
            map.put("row", Integer.valueOf(i));
            objects[i] = map;
            i++;
        }
        getPageCache().put("supplyObject", SerializationUtils.serializeToBase64(objects));
        return objects;
    }

    private DynamicObject getEntitySign(String sign) {
        String demand = getPageCache().get(sign);
        if (demand != null && !demand.isEmpty()) {
            Map<String, Object> o = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(demand);
            Object primaryKeyValue = o.get("id");
            if (primaryKeyValue != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "mrp_resourceregister_cf");
                DynamicObject businessentity = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dynamicObject, "businessentity");
                return businessentity;
            }
        }
        return null;
    }

    private void initSupplyData(Object[] supplyObject) {
        CustomControl control = (CustomControl) getView().getControl("customcontrolap2");
        if (control == null) {
            return;
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("action", "init");
        paramsMap.put("isEnglish", Boolean.valueOf(false));
        if ("en-US".equals(Lang.get().getLangTag())) {
            paramsMap.put("isEnglish", Boolean.valueOf(true));
        }
        paramsMap.put("rowData", supplyObject);
        paramsMap.put("isSubmit", Boolean.FALSE);
        control.setData(paramsMap);
    }
}
