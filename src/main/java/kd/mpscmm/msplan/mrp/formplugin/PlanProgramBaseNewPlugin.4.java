package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.log4j.Logger;

public class PlanProgramBaseNewPlugin extends AbstractFormPlugin implements ListboxClickListener,
    TreeNodeClickListener, TreeNodeCheckListener, HyperLinkClickListener {

  private static final Logger logger = Logger.getLogger(PlanProgramBaseNewPlugin.class);

  private int current = 0;

  public void reMoveIsNotExistValue(DynamicObject dyn, boolean isLoad) {
    MulBasedataDynamicObjectCollection plantags = null;
    if (isLoad) {
      plantags = (MulBasedataDynamicObjectCollection)dyn.get("plantags");
    } else {
      plantags = (MulBasedataDynamicObjectCollection)this.getModel().getValue("plantags");
    }
    List<Long> list = new ArrayList<>(plantags.size());
    for (DynamicObject dynamicObject : plantags) {
      list.add(Long.valueOf(dynamicObject.getLong("fbasedataid_id")));
    }
    DynamicObjectCollection query = QueryServiceHelper.query("mpdm_plantag", "id",
        new QFilter[]{new QFilter("id", "in", list)});
    list.clear();
    for (DynamicObject dynamicObject : query) {
      list.add(Long.valueOf(dynamicObject.getLong("id")));
    }
    // drop tags that no longer exist in the plan tag base data
    for (Iterator<DynamicObject> iterator = plantags.iterator(); iterator.hasNext();) {
      DynamicObject next = iterator.next();
      if (!list.contains(next.getLong("fbasedataid_id"))) {
        iterator.remove();
      }
    }
    this.getModel().setValue("plantags", plantags);
    this.getView().updateView("plantags");
  }

  public void checkDay(List<String> errorMessage, boolean isTip) {
  }

  public void saveStepThreeValue(DynamicObject dyn) {
    dyn.set("planoutlook", this.getModel().getValue("planoutlook"));
    dyn.set("plantags", this.getModel().getValue("plantags"));
    dyn.set("isreserve", this.getModel().getValue("isreserve"));
    dyn.set("isyield", this.getModel().getValue("isyield"));
    dyn.set("islossrate", this.getModel().getValue("islossrate"));
    dyn.set("isadjust", this.getModel().getValue("isadjust"));
    dyn.set("isreplace", this.getModel().getValue("isreplace"));
    dyn.set("iscenterwarehouse", this.getModel().getValue("iscenterwarehouse"));
    dyn.set("issafestock", this.getModel().getValue("issafestock"));
    dyn.set("safestockeffectset", this.getModel().getValue("safestockeffectset"));
    dyn.set("computemode", this.getModel().getValue("computemode"));
    dyn.set("appmode", this.getModel().getValue("appmode"));
    dyn.set("outofdate", this.getModel().getValue("outofdate"));
    dyn.set("scoutofdate", this.getModel().getValue("scoutofdate"));
    dyn.set("adjusteffectset", this.getModel().getValue("adjusteffectset"));
    dyn.set("day", this.getModel().getValue("day"));
    dyn.set("scday", this.getModel().getValue("scday"));
    dyn.set("allowleadtime", this.getModel().getValue("allowleadtime"));
    dyn.set("earlytoler", this.getModel().getValue("earlytoler"));
    dyn.set("allowdelaytime", this.getModel().getValue("allowdelaytime"));
    dyn.set("delaytoler", this.getModel().getValue("delaytoler"));
    dyn.set("considerbatchstr", this.getModel().getValue("considerbatchstr"));
    dyn.set("releasemode", this.getModel().getValue("releasemode"));
    dyn.set("ocpweakreserve", this.getModel().getValue("ocpweakreserve"));
    dyn.set("isautoauditplanbill", this.getModel().getValue("isautoauditplanbill"));
    dyn.set("auditordertype", this.getModel().getValue("auditordertype"));
    dyn.set("isautoacollaborativebill", this.getModel().getValue("isautoacollaborativebill"));
    dyn.set("isautodropplanbill", this.getModel().getValue("isautodropplanbill"));
    dyn.set("droptimerange", this.getModel().getValue("droptimerange"));
    dyn.set("dropordertype", this.getModel().getValue("dropordertype"));
    dyn.set("auditordertype", this.getModel().getValue("auditordertype"));
    dyn.set("senddropfailmsg", this.getModel().getValue("senddropfailmsg"));
    dyn.set("dropbatchcount", this.getModel().getValue("dropbatchcount"));
    savePentryentity(dyn);

    DynamicObjectCollection rearentryentity = dyn.getDynamicObjectCollection("rearentryentity");
    rearentryentity.clear();
    DynamicObjectCollection rearentryentity_s = this.getModel().getEntryEntity("rearentryentity");
    for (DynamicObject dynamicObject : rearentryentity_s) {
      DynamicObject dynamicObject1 = rearentryentity.addNew();
      dynamicObject1.set("entryentitytype", dynamicObject.get("entryentitytype"));
      dynamicObject1.set("adjuststrategy", dynamicObject.get("adjuststrategy"));
        dynamicObject1.set("resulttype", dynamicObject.get("resulttype"));
    }
  }

    private void savePentryentity(DynamicObject dyn) {
        DynamicObjectCollection pentryentity = dyn.getDynamicObjectCollection("pentryentity");
        pentryentity.clear();
        String supplyObject = this.getPageCache().get("supplyObject");
        if (supplyObject == null || supplyObject.isEmpty())
            return;
        DynamicObject entitySign = getEntitySign("demand");
        Object[] object = (Object[])SerializationUtils.deSerializeFromBase64(supplyObject);
        for (Object object1 : object) {
            DynamicObject dynamicObject = pentryentity.addNew();
            Map<String, Object> map = (Map<String, Object>)object1;
            if (map != null) {
                Object demandid = map.get("demandid");
                if (demandid == null && entitySign != null) demandid = entitySign.getPkValue();
                dynamicObject.set("pentrytypename", map.get("id"));
                dynamicObject.set("pentryelementname", map.get("pentryelementname"));
                dynamicObject.set("pentryelementtype", map.get("pentryelementtype"));
                dynamicObject.set("pentrydemandentity", demandid);
                dynamicObject.set("pentrydemandlogo", map.get("pentrydemandlogo"));
                dynamicObject.set("pentrydemandname", map.get("demand"));
            }
        }
    }

  private boolean checkAndSaveStepTwo(Boolean isNext, String isPre) {
    try {
      DynamicObject dyn = getSaveDynamicObject();
      List<String> errorMessage = new ArrayList<>(8);
      checkOrSaveDemandModel(errorMessage, isNext, dyn);
      checkOrSaveSupplyModel(errorMessage, isNext, dyn);
      checkOrSaveRelativetransfer(errorMessage, isNext, dyn);
      if (isNext) {
        checkSupplyAndDemandModel(errorMessage);
      }
        savePentryentity(dyn);
      StringBuilder stringBuilder = new StringBuilder();
      if (errorMessage.size() != 0) {
        for (String s : errorMessage) {
          stringBuilder.append(s).append("\n");
        }
        getView().showMessage(
            ResManager.loadKDString("保存失败。", "PlanProgramBaseNewPlugin_12",
                "mpscmm-msplan-formplugin", new Object[0]),
            stringBuilder.toString(), MessageTypes.Default);
        return false;
      }
      if (isNext) {
        dyn.set("step", (current + 1) + "");
      } else {
        dyn.set("step", current + "");
      }
      if (isPre != null) {
        dyn.set("step", (current - 1) + "");
      }
      otherMessage(dyn);
      SaveServiceHelper.save(new DynamicObject[] {dyn});
      getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
          "PlanProgramBaseNewPlugin_13", "mpscmm-msplan-formplugin", new Object[0]));
    } catch (Exception ex) {
      logger.error("checkStepTwo" + ex);
      throw new KDBizException(ex.getMessage());
    }
    return true;
  }

  private void otherMessage(DynamicObject dyn) {
    dyn.set("modifier", RequestContext.getOrCreate().getUid());
    dyn.set("modifytime", TimeServiceHelper.now());
  }

  public void checkSupplyAndDemandModel(List<String> errorMessage) {
    Set<Long> outToSupplyIds = new HashSet<>(8);
    String supply = this.getPageCache().get("supply");
    String demand = this.getPageCache().get("demand");
    if (supply == null || supply.isEmpty()) {
      return;
    }
    if (demand == null || demand.isEmpty()) {
      return;
    }
    Map<String, Object> supplyData =
        (Map)SerializationUtils.deSerializeFromBase64(supply);
    Map<String, Object> demandData =
        (Map)SerializationUtils.deSerializeFromBase64(demand);
    Object supplyId = supplyData.get("id");
    Object demandId = demandData.get("id");
    DynamicObject dynamicObject_supply =
        BusinessDataServiceHelper.loadSingle(supplyId, "mrp_resourceregister_cf");
    DynamicObject dynamicObject_demand =
        BusinessDataServiceHelper.loadSingle(demandId, "mrp_resourceregister_cf");

    if (dynamicObject_supply != null && dynamicObject_supply.get("outtosupply") != null) {
      DynamicObject outToSupply = (DynamicObject)dynamicObject_supply.get("outtosupply");
      outToSupplyIds.add(outToSupply.getLong("id"));
    }

    Map<Long, String> outToSupplyMaps = new HashMap<>(8);
    QFilter idFilter = new QFilter("id", "in", outToSupplyIds);
    DataSet dataSet = QueryServiceHelper.queryDataSet("PlanProgramSaveValidator",
        "mrp_billfieldtransfer", "id, srcbill.id", new QFilter[] {idFilter}, null);
    Throwable e = null;
    try {
      for (Row row : dataSet) {
        outToSupplyMaps.put(row.getLong("id"), row.getString("srcbill.id"));
      }
    } catch (Throwable e1) {
      e = e1;
      throw e1;
    } finally {
      if (dataSet != null) {
        if (e != null) {
          try {
            dataSet.close();
          } catch (Throwable e1) {
            e.addSuppressed(e1);
          }
        } else {
          dataSet.close();
        }
      }
    }
    String demandEntityId = "";
    String supplyEntityId = "";
    if (dynamicObject_demand != null && dynamicObject_demand.get("outputtype") != null) {
      DynamicObject outputType = dynamicObject_demand.getDynamicObject("outputtype");
      demandEntityId = outputType.getString("id");
    }
    if (dynamicObject_supply != null && dynamicObject_supply.get("outtosupply") != null) {
      DynamicObject outToSupply = (DynamicObject)dynamicObject_supply.get("outtosupply");
      if (outToSupply != null) {
        supplyEntityId = outToSupplyMaps.get(outToSupply.get("id"));
      }
    }
    if (!demandEntityId.equals(supplyEntityId)) {
      errorMessage.add(ResManager.loadKDString("需求模型输出类型的对象与供应模型“输出转供应映射”的源实体不匹配。",
          "PlanProgramBaseNewPlugin_15", "mpscmm-msplan-formplugin", new Object[0]));
    }
  }

  public void checkOrSaveRelativetransfer(List<String> errorMessage, boolean isSave,
      DynamicObject dyn) {
    String relativetransfer = this.getPageCache().get("relativetransfer");
    if (relativetransfer != null && !relativetransfer.isEmpty()) {
      dyn.set("relativetransfer", Long.parseLong(relativetransfer));
    } else if (isSave) {
      errorMessage.add(ResManager.loadKDString("请设置供需匹配维度。",
          "PlanProgramBaseNewPlugin_16", "mpscmm-msplan-formplugin", new Object[0]));
    }
  }

  public void checkOrSaveSupplyModel(List<String> errorMessage, boolean isSave,
      DynamicObject dyn) {
    String supply = this.getPageCache().get("supply");
    if (supply != null && !supply.isEmpty()) {
      saveSupply(supply, dyn);
    } else if (isSave) {
      errorMessage.add(ResManager.loadKDString("请设置供应模型。",
          "PlanProgramBaseNewPlugin_17", "mpscmm-msplan-formplugin", new Object[0]));
    }
  }

  public void saveSupply(String supply, DynamicObject dyn) {
    Map<String, Object> supplyData =
        (Map)SerializationUtils.deSerializeFromBase64(supply);
    Object demandmodelId = supplyData.get("id");
    dyn.set("supplymodel", demandmodelId);
    Object[] dataSource = (Object[])supplyData.get("dataSource");
    DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("scentryentity");
    entryentity.clear();
    for (Object object : dataSource) {
      DynamicObject dynamicObject = entryentity.addNew();
      Map<String, Object> dataMap = (Map)object;
      if (dataMap != null) {
        dynamicObject.set("entryisscmrpoperat", 0);
        if ((Boolean)dataMap.get("checked")) {
          dynamicObject.set("entryisscmrpoperat", 1);
        }
        dynamicObject.set("supplypriority", dataMap.get("priority"));
        dynamicObject.set("entrysupplyres", dataMap.get("srcbill"));
        dynamicObject.set("resourceregisters", dataMap.get("id"));
      }
    }
  }


  public void checkOrSaveDemandModel(List<String> errorMessage, boolean isSave,
      DynamicObject dyn) {
    String demand = this.getPageCache().get("demand");
    if (demand != null && !demand.isEmpty()) {
      saveDemand(demand, dyn);
    } else if (isSave) {
      errorMessage.add(ResManager.loadKDString("请设置需求模型。",
          "PlanProgramBaseNewPlugin_18", "mpscmm-msplan-formplugin", new Object[0]));
    }
  }

  public void saveDemand(String demand, DynamicObject dyn) {
    Map<String, Object> demandData =
        (Map)SerializationUtils.deSerializeFromBase64(demand);
    Object demandmodelId = demandData.get("id");
    dyn.set("demandmodel", demandmodelId);
    Object[] dataSource = (Object[])demandData.get("dataSource");
    DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
    entryentity.clear();
    for (Object object : dataSource) {
      DynamicObject dynamicObject = entryentity.addNew();
      Map<String, Object> dataMap = (Map)object;
      if (dataMap != null) {
        dynamicObject.set("entryismrpoperat", 0);
        if ((Boolean)dataMap.get("checked")) {
          dynamicObject.set("entryismrpoperat", 1);
        }
        dynamicObject.set("entrydemandsrc", dataMap.get("srcbill"));
        dynamicObject.set("resourceregister", dataMap.get("id"));
      }
    }
  }

  private void setRadiofieldValue(int row, boolean isSel) {
    DynamicObject entryRowEntity = getModel().getEntryRowEntity("muentryentity", row);
    if (entryRowEntity == null) {
      return;
    }
    if (isSel) {
      entryRowEntity.set("radiofield3", isSel);
      entryRowEntity.set("radiogroupfield2", "11");
    } else {
      entryRowEntity.set("radiofield3", null);
      entryRowEntity.set("radiogroupfield2", null);
    }
    getView().updateView("muentryentity", row);
  }

  private void saveStepOneMessage(boolean isNext, DynamicObject dyn) {
    try {
      Long selectMulId = getSelectMulId();
      List<Long> checkDemandOrg = getCheckDemandOrg();
      if (dyn != null) {
        dyn.set("mul", selectMulId);
        dyn.set("orgrangid_tag", SerializationUtils.serializeToBase64(checkDemandOrg));
        dyn.set("selorgrangid_tag", SerializationUtils.serializeToBase64(checkDemandOrg));
        if (isNext) {
          dyn.set("step", current + 1);
        } else {
          dyn.set("step", current);
        }
      }
      SaveServiceHelper.save(new DynamicObject[] {dyn});
    } catch (Exception ex) {
      logger.error("saveStepOneMessage" + ex);
      throw new KDBizException(ex.getMessage());
    }
  }

  public Long getSelectMulId() {
    int selectRow = getSelectRow();
    DynamicObject entryRowEntity = getModel().getEntryRowEntity("muentryentity", selectRow);
    Long mulId = entryRowEntity.getLong("muid");
    return mulId;
  }

  public List<Long> getCheckDemandOrg() {
    TreeView treeView = (TreeView)getControl("treeviewap");
    List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
    TreeNode treenode = (TreeNode)SerializationUtils
        .deSerializeFromBase64(this.getPageCache().get("treeviewap"));
    List<TreeNode> children = treenode.getChildren();
    List<String> demandOrgList = new ArrayList<>(8);
    for (TreeNode treeNode : children) {
      demandOrgList.add(treeNode.getId());
    }
    List<String> collect = demandOrgList.stream().filter(item -> checkedNodeIds.contains(item))
        .collect(Collectors.toList());
    List<Long> orgIdList =
        collect.stream().map(Long::parseLong).collect(Collectors.toList());
    return orgIdList;
  }

  public void savePosition() {
    CustomControl control = (CustomControl)this.getView().getControl("customcontrolap1");
    if (control == null) {
      return;
    }
    Map<String, Object> paramsMap = new HashMap<>();
    paramsMap.put("action", "save");
    paramsMap.put("time", TimeServiceHelper.now().toString());
    paramsMap.put("CQsave", true);
    control.setData(paramsMap);
  }

  private boolean checkStepOne(Boolean isNext) {
    EntryGrid muentryentity = (EntryGrid)getControl("muentryentity");
    int[] selectRows = muentryentity.getSelectRows();
    List<String> errorMessage = new ArrayList<>(8);
    if (isNext && (selectRows == null || selectRows.length == 0)) {
      errorMessage.add(ResManager.loadKDString("多组织供需关系为空，请新增或修改多组织供需关系。",
          "PlanProgramBaseNewPlugin_20", "mpscmm-msplan-formplugin", new Object[0]));
    } else {
      TreeView tree = (TreeView)getView().getControl("treeviewap");
      List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
      // only the root node ("-1") checked means no organization is selected
      if (checkedNodeIds.size() == 1 && checkedNodeIds.contains("-1")
          || checkedNodeIds.size() == 0) {
        if (isNext) {
          errorMessage.add(ResManager.loadKDString("多组织供需关系组织范围为空，请选择。",
              "PlanProgramBaseNewPlugin_21", "mpscmm-msplan-formplugin", new Object[0]));
        }
      } else if (chenckDemdandOrg(errorMessage, isNext)) {
        savePosition();
      }
    }
    StringBuilder stringBuilder = new StringBuilder();
    if (errorMessage.size() != 0) {
      for (String s : errorMessage) {
        stringBuilder.append(s).append("\n");
      }
      getView().showMessage(
          ResManager.loadKDString("保存失败。", "PlanProgramBaseNewPlugin_12",
              "mpscmm-msplan-formplugin", new Object[0]),
          stringBuilder.toString(), MessageTypes.Default);
      return false;
    }
    DynamicObject dyn = getSaveDynamicObject();
    otherMessage(dyn);
    saveStepOneMessage(isNext, dyn);
    getView().showSuccessNotification(ResManager.loadKDString("保存成功",
        "PlanProgramBaseNewPlugin_19", "mpscmm-msplan-formplugin", new Object[0]));
    return true;
  }

}
