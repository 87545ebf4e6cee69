/*
 * Backs a form that ties a plan scope and a warehouse to a creating org. A new record takes its
 * creating org from the parent view's page cache. On binding, and on each change of the
 * effectuation type, it looks for a saved msplan_planscope_whs row with the same effectuation type
 * and creating org; if one exists, it copies that row's supply strategy and locks the field. The
 * plan scope's type decides whether a warehouse is required. beforeF7Select narrows both pickers,
 * and the warehouse picker needs the supply strategy and creating org to be filled.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划域关联仓库配置
 */
public class PlanscopWarhouDefPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 实效方式
     */
    private static final String EFFECTUATE_TYPE = "effectuate_type";

    /**
     * 创建组织
     */
    private static final String CREATEORG = "createorg";

    /**
     * 库存供应策略
     */
    private static final String INV_SUPPLY_STRATEGY = "inv_supply_strategy";

    /**
     * 计划域
     */
    private static final String PLANSCOPE = "planscope";

    /**
     * 是否计划内仓库
     */
    private static final String IS_ININV_WHS = "is_ininv_whs";

    /**
     * 计划仓库
     */
    private static final String WAREHOUSE = "warehouse";

    /**
     * 库存组织
     */
    private static final String INORG = "invorg";

    /**
     * 保存
     */
    private static final String SAVE = "save";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给仓库的基础资料控件注册F7选择监听
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl(WAREHOUSE);
        // One listener serves both pickers; beforeF7Select tells them apart by the event's
        // property name.
        fieldEdit.addBeforeF7SelectListener(this);
        // 给计划域的基础资料控件注册F7选择监听
        BasedataEdit fieldEdit1 = (BasedataEdit) this.getView().getControl(PLANSCOPE);
        fieldEdit1.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取父界面
        IFormView parentView = this.getView().getParentView();
        //获取父界面的单据缓存
        if (parentView != null) {
            // The parent view must have stored the creating org id as text under "createOrg"; when
            // it is blank or absent the field keeps the model's default.
            String createOrg = parentView.getPageCache().get("createOrg");
            if (StringUtils.isNotBlank(createOrg)) {
                // Long.parseLong throws NumberFormatException if the cached text is not a whole
                // number.
                this.getModel().setValue(CREATEORG, Long.parseLong(createOrg));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取实效方式和创建组织
        String effectuateType = (String)this.getModel().getValue(EFFECTUATE_TYPE);
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(CREATEORG);
        // The creating org is dereferenced directly, so it must already be set; its master id, not
        // its id, is the filter value here.
        Long createOrg = Long.valueOf(dynamicObject.getString("masterid"));
        //查询实效方式、创建组织为条件的数据
        DynamicObject invSupplyStrategy = QueryServiceHelper.queryOne("msplan_planscope_whs",
                "inv_supply_strategy name", new QFilter[] { new QFilter(EFFECTUATE_TYPE, "=", effectuateType)
                        .and(CREATEORG, "=", createOrg)});
        // queryOne yields one matching row or null. The select list aliases inv_supply_strategy as
        // "name", so getString("name") reads the strategy reference. With no earlier record for
        // this type and org, the strategy field stays editable.
        if (invSupplyStrategy != null){
            String value = invSupplyStrategy.getString("name");
            this.getModel().setValue(INV_SUPPLY_STRATEGY,value);
            // Once copied, the strategy is disabled so it cannot differ from the one already saved
            // for this org and effectuation type.
            this.getView().setEnable(Boolean.valueOf(false), new String[]{INV_SUPPLY_STRATEGY});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        //实效方式改变事件
        if (EFFECTUATE_TYPE.equals(name)) {
            //获取实效方式和创建组织
            String effectuateType = (String)this.getModel().getValue(EFFECTUATE_TYPE);
            // Same lookup as in beforeBindData. When no row matches, neither the strategy value
            // nor its disabled state is reset here.
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(CREATEORG);
            Long createOrg = Long.valueOf(dynamicObject.getString("masterid"));
            //查询实效方式、创建组织为条件的数据
            DynamicObject invSupplyStrategy = QueryServiceHelper.queryOne("msplan_planscope_whs",
                    "inv_supply_strategy name", new QFilter[] { new QFilter(EFFECTUATE_TYPE, "=", effectuateType)
                            .and(CREATEORG, "=", createOrg)});
            if (invSupplyStrategy != null){
                String value = invSupplyStrategy.getString("name");
                this.getModel().setValue(INV_SUPPLY_STRATEGY,value);
                this.getView().setEnable(Boolean.valueOf(false), new String[]{INV_SUPPLY_STRATEGY});
            }
        }
        //计划域改变事件
        if (PLANSCOPE.equals(name)) {
            //根据计划域类型判断是否是计划内仓库
            DynamicObject pSDynamicObject =  (DynamicObject) this.getModel().getValue(PLANSCOPE);
            if (pSDynamicObject != null) {
                // The scope's master id is matched against the id column of msplan_planscope to
                // read its type.
                Long planScope = Long.valueOf(pSDynamicObject.getString("masterid"));
                DynamicObject planscopeType = QueryServiceHelper.queryOne("msplan_planscope",
                        "type", new QFilter[] { new QFilter("id", "=", planScope)});
                //查询计划域的类型
                if ("A".equals(planscopeType.getString("type"))) {
                    // Type "A": the warehouse becomes optional, and warehouse, inventory org and
                    // the in-plan-warehouse flag are all cleared.
                    FieldEdit isIninvWhsMustInPut = (FieldEdit)this.getView().getControl(WAREHOUSE);
                    isIninvWhsMustInPut.setMustInput(false);
                    this.getModel().setValue(WAREHOUSE, null);
                    this.getModel().setValue(INORG, null);
                    this.getModel().setValue(IS_ININV_WHS, false);
                }
                if ("B".equals(planscopeType.getString("type"))) {
                    // Type "B" only makes the warehouse mandatory; values already entered stay.
                    // Other types change nothing.
                    FieldEdit isIninvWhsMustInPut = (FieldEdit)this.getView().getControl(WAREHOUSE);
                    isIninvWhsMustInPut.setMustInput(true);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 获取触发控件的标识
        String fieldKey = e.getProperty().getName();
        // 计划域F7选择
        if (StringUtils.equals(fieldKey, PLANSCOPE)) {
            // 获取创建组织id
            DynamicObject value = (DynamicObject)this.getModel().getValue(CREATEORG);
            // This branch filters by the creating org's id, unlike the masterid used in
            // beforeBindData.
            long id1 = value.getLong("id");
            QFilter qFilter1 = new QFilter(CREATEORG, "=", id1);
            QFilter qFilter2 = new QFilter("enable", "=", "1");
            QFilter qFilter3 = new QFilter("status", "=", "C");
            // 根据创建组织、有效、生效查询满足条件的计划域id
            DynamicObjectCollection planscopeId = QueryServiceHelper.query("msplan_planscope",
                    "id", new QFilter[] {qFilter1.and(qFilter2).and(qFilter3)});
            List<Long> id = new ArrayList<Long>();
            for (DynamicObject dynamicObject : planscopeId) {
                id.add(Long.valueOf(dynamicObject.getLong("id")));
            }
            //过滤只能选择当前创建组织下面这些有效生效的计划域
            QFilter qFilter = new QFilter("id", "in", id);
            // The picker may only offer plan scopes of this creating org with enable "1" and
            // status "C", passed as an id-in list.
            e.addCustomQFilter(qFilter);
        }
        // 仓库F7选择
        if (StringUtils.equals(fieldKey, WAREHOUSE)) {
            if (this.getModel().getValue(INORG) != null) {
                // Each time the warehouse picker opens, the inventory org is cleared first.
                this.getModel().setValue(INORG, (Object)null);
            }
            // 获取库存供应策略
            DynamicObject invSupplyStrategyValue = (DynamicObject)this.getModel().getValue(INV_SUPPLY_STRATEGY);
            // 获取创建组织
            DynamicObject createorg = (DynamicObject)this.getModel().getValue(CREATEORG);
            // Both values are required. Otherwise the else branch shows a tip and cancels the
            // picker.
            if (invSupplyStrategyValue != null && createorg != null) {
                // A set, so a warehouse set up under several storage orgs counts once.
                Set<Long> wareHouseSet = new HashSet(16);
                List<Long> invSupplyStrategyOrgList = new ArrayList(16);
                QFilter qFilter1 = new QFilter("initstatus", "=", "B");
                QFilter qFilter2 = new QFilter("startstatus", "=", "B");
                QFilter qFilter3 = new QFilter("enable", "=", "1");
                // The strategy id selects the storage org of each entry row in
                // mrp_stocksupply_policy.
                long invSupplyStrategy = invSupplyStrategyValue.getLong("id");
                // 通过库存供应策略查询分录中的库存组织
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                        "mrp_stocksupply_policy", "entryentity.storageorg storageorg",
                        new QFilter[] { new QFilter("id", "=", invSupplyStrategy) }, (String)null);
                // This try/catch/finally closes the DataSet like try-with-resources would. If
                // iteration throws, a failure from close is attached as suppressed and the first
                // error is rethrown.
                Throwable orgError = null;

                try {
                    for (Row row : dataSet) {
                        invSupplyStrategyOrgList.add(row.getLong("storageorg"));
                    }
                } catch (Throwable ex) {
                    orgError = ex;
                    throw ex;
                } finally {
                    if (dataSet != null) {
                        if (orgError != null) {
                            try {
                                dataSet.close();
                            } catch (Throwable closeError) {
                                orgError.addSuppressed(closeError);
                            }
                        } else {
                            dataSet.close();
                        }
                    }

                }
                // Candidate warehouses come from im_warehousesetup rows whose org is one of the
                // strategy's storage orgs and that have initstatus "B", startstatus "B" and enable
                // "1".
                QFilter qFilterOrg = new QFilter("org", "in", invSupplyStrategyOrgList);
                // 根据库存供应策略获取到的库存组织查询满足条件的仓库
                DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                        "im_warehousesetup", "warehouse", new QFilter[] { qFilter1, qFilter2, qFilter3,qFilterOrg }, (String)null);
                // Same close-and-suppress pattern as the storage-org query.
                Throwable warehouseError = null;
                try {
                    for (Row row : dataSet1) {
                        wareHouseSet.add(row.getLong("warehouse"));
                    }
                } catch (Throwable ex) {
                    warehouseError = ex;
                    throw ex;
                } finally {
                    if (dataSet1 != null) {
                        if (warehouseError != null) {
                            try {
                                dataSet1.close();
                            } catch (Throwable closeError) {
                                warehouseError.addSuppressed(closeError);
                            }
                        } else {
                            dataSet1.close();
                        }
                    }

                }
                //获取数据主键id
                long id = this.getModel().getDataEntity().getLong("id");
                // Removes warehouses already used by other records of this creating org. Example:
                // records 10 (W1) and 11 (W2); while editing 10 only W2 is removed, because 10 is
                // excluded by id.
                QFilter qFilterId = new QFilter(CREATEORG, "=", Long.valueOf(createorg.getLong("id")));
                // A new, unsaved record has id 0, so no self-exclusion is added.
                if (id > 0L) {
                    qFilterId.and(new QFilter("id", "!=", id));
                }
                // 过滤掉当前创建组织下其他记录已配置的仓库id
                DataSet dataSet2 = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                        "msplan_planscope_whs", "warehouse", new QFilter[] { qFilterId }, (String)null);
                // Same close-and-suppress pattern.
                Throwable usedError = null;
                try {
                    for (Row row : dataSet2) {
                        wareHouseSet.remove(row.getLong("warehouse"));
                    }
                } catch (Throwable ex) {
                    usedError = ex;
                    throw ex;
                } finally {
                    if (dataSet2 != null) {
                        if (usedError != null) {
                            try {
                                dataSet2.close();
                            } catch (Throwable closeError) {
                                usedError.addSuppressed(closeError);
                            }
                        } else {
                            dataSet2.close();
                        }
                    }
                }
                //获取选择的计划仓库
                DynamicObject warehouse = (DynamicObject)this.getModel().getValue(WAREHOUSE);
                if (warehouse != null) {
                    // The warehouse now on this record is also taken out of the offered set.
                    wareHouseSet.remove(warehouse.getLong("id"));
                }
                // 取出所有满足条件的仓库id
                QFilter qFilter4 = new QFilter("id", "in", wareHouseSet);
                new QFilter("enable", "=", "1");
                new QFilter("status", "=", "C");
                // 查询的仓库中过滤只能查询满足条件的仓库
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                // Any list filters already on the picker are dropped and replaced by the single
                // id-in filter built from wareHouseSet.
                showParameter.getListFilterParameter().getQFilters().clear();
                showParameter.getListFilterParameter().getQFilters().add(qFilter4);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“库存供应策略”。",
                        "PlanscopWarhouDefPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
                // Cancelling stops the picker from opening until a supply strategy is chosen.
                e.setCancel(true);
            }
        }
    }
}
