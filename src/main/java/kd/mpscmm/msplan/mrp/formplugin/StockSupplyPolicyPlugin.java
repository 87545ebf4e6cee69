/*
 * Drives a stock supply policy bill form. It keeps a stock setup entry and a material setup entry
 * consistent with the storage organizations listed in the organization entry, narrows F7 pickers
 * for organizations, warehouses and locations, and fills derived address text. Form events
 * (afterCreateNewData, afterBindData, afterDoOperation, beforeF7Select, propertyChanged) dispatch
 * to private helpers. These helpers read and write the shared data model by entry row index,
 * converting a row's 1-based seq to that index by subtracting one. The stocksetup value decides
 * whether stock setup org and warehouse fields are editable and mandatory: "2" or "3" versus
 * anything else. Warehouse candidates come from warehouse setup records matching three status
 * conditions, location candidates come from the chosen warehouse's own location rows, and address
 * text comes from bd_admindivision.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StockSupplyPolicyPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    // 存放人组织
    private static final String STORAGEORG = "storageorg";
    // 库存组织
    private static final String STOCKORG = "stockorg";
    // 存放人分录
    private static final String ENTRYENTITY = "entryentity";
    // 库存设置分录
    private static final String STOCKSETUPENTRY = "stocksetupentry";
    // 库存设置
    private static final String STOCKSETUP = "stocksetup";
    // 仓库编码
    private static final String STOCKNUMBER = "stocknumber";
    // 仓库索引位置
    private static final String STOCKINDEX = "stockindex";
    // 库存设置分录新增行
    private static final String NEWSTOCKSETUP = "newstocksetup";
    //物料分录新增行
    private static final String NEWMATERIAL = "newmaterial";
    // 物料设置分录
    private static final String MATERIALSETUP = "materialsetup";
    // 物料
    private static final String MATERIEL = "materiel";
    // 物料库存组织
    private static final String MATERIELORG = "materialorg";
    // 物料仓库索引位置
    private static final String STOCKINDEXS = "stockindexs";
    // 物料仓库
    private static final String STOCK = "stock";

    private static final String PRIORITY = "priority";

    private static final String[] Materialname ={"materiel","materialorg","stock" ,"stockindexs","prioritylevel"};

    private static final String STOCKRATIO = "stockratio";

    private static final String[] Stockname = {"stockorg","stocknumber","stockindex","supplypriority"};

    private static final String TITLE = "title";
    // 表单名称
    private static final String FORMID = "msplan_verify_tips";

    private static final String ERRORMESSAGE = "errorMsg";

    // 库存类型基础资料
    private static final String INVTYPE = "bd_invtype";

    // 库存状态基础资料
    private static final String INVSTATUS = "bd_invstatus";

    // 库存类型单据体
    private static final String TYPEENTITY = "stockstypeentity";

    // 库存状态单据体
    private static final String STATUSENTITY = "entryentity2";

    // 库存类型字段
    private static final String STOCKTYPE = "stocktype";

    // 库存状态字段
    private static final String STATUSTYPE = "stocktype1";

    /**
     * Warehouse setup entity, whose records pair a warehouse with an org and carry the initstatus,
     * enable and startstatus conditions used in every warehouse query here.
     */
    private static final String WAREHOUSE_SETUP = "im_warehousesetup";

    /**
     * Primary key property name, used both in query filters and to read ids off base data objects.
     */
    private static final String ID = "id";

    // 库存供货策略实体标识
    private static final String SELEFENTITY = "mrp_stocksupply_policy";

    // 序号
    private static final String SEQ = "seq";

    // 存放地点文本
    private static final String WAREHOUSE = "warehousetext";

    // 存放地点接受文本框
    private static final String STOADDRESS_TEXT = "stoaddresstext";

    // 行政区域
    private static final String ADDRESS = "fullname";

    /**
     * Custom parameter passed as true to the stock org list when that picker opens.
     */
    private static final String INCLUDCHILD = "isIncludeAllSub";

    /**
     * Only adjusts the row just added, because NewEntry appends it at the end. Any DeleteEntry
     * operation prunes stock setup rows, whichever entry it ran on.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        if(e.getSource() instanceof NewEntry) {

            NewEntry es = (NewEntry)e.getSource();
            String actionkey = es.getOperateKey();
            if(NEWSTOCKSETUP.equals(actionkey)) {
                EntryGrid grid = this.getControl(STOCKSETUPENTRY);
                IFormView view = grid.getView();

                // With three rows after the add, rowindex is 2.
                int rowindex = this.getModel().getEntryRowCount(STOCKSETUPENTRY) - 1;

                String value = (String)this.getModel().getValue(STOCKSETUP);

                // Warehouse number is editable on a new stock setup row only when stocksetup is
                // "2" or "3".
                if(!"2".equals(value) && !"3".equals(value)) {

                    view.setEnable(Boolean.FALSE, rowindex, new String[] { STOCKNUMBER });

                } else {

                    view.setEnable(Boolean.TRUE, rowindex, new String[] { STOCKNUMBER });

                    // The previous row's stock org is copied only in the editable case, so
                    // consecutive rows default to the same org.
                    this.setORGbyPre(rowindex);

                }

                // Location stays locked until a warehouse is chosen; the STOCKNUMBER branch of the
                // private propertyChanged unlocks it.
                view.setEnable(Boolean.FALSE, rowindex, new String[] { STOCKINDEX });

            } else if(NEWMATERIAL.equals(actionkey)) {

                EntryGrid grid = this.getControl(MATERIALSETUP);
                IFormView view = grid.getView();
                int rowindex = this.getModel().getEntryRowCount(MATERIALSETUP) - 1;
                view.setEnable(Boolean.FALSE, rowindex, new String[] { STOCKINDEXS });

            }

        } else if(e.getSource() instanceof DeleteEntry) {

            // Also runs after deleting material rows, so stock setup rows are re-checked then too.
            this.afterdeleteOrgEntry();

        }

    }

    /**
     * 根据上一行填写标识默认填写库存组织
     * @param rowIndex
     */
    private void setORGbyPre(int rowIndex) {

        // The first row has no previous row to copy from.
        if(rowIndex == 0) {

            return;

        }

        // An empty previous org leaves the new row untouched instead of writing null into it.
        if(this.getModel().getValue(STOCKORG, rowIndex - 1) == null) {

            return;

        }

        this.getModel().setValue(STOCKORG, this.getModel().getValue(STOCKORG, rowIndex - 1), rowIndex);

    }

    /**
     * 往存放人分录做了删除行动作之后过滤掉不存在的库存设置
     */
    public void afterdeleteOrgEntry() {

        // When no storage org remains, every stock setup row that has an org is removed; otherwise
        // only rows whose org is no longer listed. Rows with an empty org survive either way.
        // Example: storage orgs {A}, stock rows A, B, empty: only the B row (index 1) is deleted.
        Set<Long> set = getOrgSet();

        Set<Integer> seqset;

        if(set.size() > 0) {

            seqset = getSeqSet(set);

        } else {

            seqset = getNoSeqSet(set);

        }

        if(seqset.size() > 0) {

            // The indices come from a HashSet, so deleteEntryRows receives them in no defined
            // order.
            int[] deleterows = getArraysBySet(seqset);

            this.getModel().deleteEntryRows(STOCKSETUPENTRY, deleterows);

        }

    }

    /**
     * 获取存放人分录不存在的库存组织的集合
     * @param set
     * @return
     */
    private Set<Integer> getSeqSet(Set<Long> set) {

        DynamicObjectCollection setcoll = this.getModel().getEntryEntity(STOCKSETUPENTRY);
        Iterator<DynamicObject> sits = setcoll.iterator();
        Set<Integer> seqset = new HashSet<>();

        while(sits.hasNext()) {

            DynamicObject sit = sits.next();

            if(sit.get(STOCKORG) == null) {

                continue;

            }

            // Stock orgs are compared by id; seq is 1-based, so seq 3 becomes row index 2.
            if(!set.contains(((DynamicObject)sit.get(STOCKORG)).getLong(ID))) {

                seqset.add(sit.getInt(SEQ) - 1);

            }

        }

        return seqset;

    }

    /**
     * 获取所有已填写库存组织的库存设置行
     * @param set
     * @return
     */
    private Set<Integer> getNoSeqSet(Set<Long> set) {

        // Collects every row that has an org, whatever the set holds; afterdeleteOrgEntry calls it
        // only when no storage org remains.
        DynamicObjectCollection setcoll = this.getModel().getEntryEntity(STOCKSETUPENTRY);
        Iterator<DynamicObject> sits = setcoll.iterator();
        Set<Integer> seqset = new HashSet<>();

        while(sits.hasNext()) {

            DynamicObject sit = sits.next();

            if(sit.get(STOCKORG) == null) {

                continue;

            }

            seqset.add(sit.getInt(SEQ) - 1);

        }

        return seqset;

    }

    /**
     * 获取存放人组织的集合
     * @return
     */
    private Set<Long> getOrgSet() {

        // A set, so an org entered on several rows counts once; empty org cells are skipped. An
        // empty result means no storage org is left.
        Set<Long> set = new HashSet<>();
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
        for(DynamicObject it : coll) {

            if(it.get(STORAGEORG) == null) {

                continue;

            }

            set.add(((DynamicObject)it.get(STORAGEORG)).getLong(ID));

        }

        return set;

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Every stock setup row starts with warehouse and location locked whatever stocksetup
        // holds, and material rows lock their location. Address text is then filled from
        // warehouses already on the new bill.
        this.initStockEnable();

        this.initControlEnable();

        this.initWareText();

        this.initStockText();
    }

    /**
     * 初始化设置库存分录仓库编码与仓库索引位置不可用
     */
    private void initStockEnable() {

        EntryGrid grid = this.getControl(STOCKSETUPENTRY);
        int rowcount = this.getModel().getEntryRowCount(STOCKSETUPENTRY);
        IFormView view = grid.getView();
        for(int i = 0;i < rowcount;i++)	{

            view.setEnable(Boolean.FALSE, i, new String[] { STOCKNUMBER });
            view.setEnable(Boolean.FALSE, i, new String[] { STOCKINDEX });

        }

    }

    /**
     * 初始化控制仓库索引位置字段可录入性
     */
    private void initControlEnable() {

        EntryGrid materialgrid = this.getControl(MATERIALSETUP);
        int materialcount = this.getModel().getEntryRowCount(MATERIALSETUP);
        IFormView sview = materialgrid.getView();
        for(int i = 0;i < materialcount;i++){

            sview.setEnable(Boolean.FALSE, i, new String[] { STOCKINDEXS });

        }

    }

    /**
     * 初始化库存类型与库存状态
     */
    private void initInvBase() {

        // 判断是否是新建单据
        if(this.getModel().getValue(ID) == null || 0L == (Long)this.getModel().getValue(ID)) {

            // Runs only for a bill without a saved id (null or 0). Both base data lists are read
            // whole and sorted by number, so entry rows are filled in number order.
            DynamicObjectCollection stockstype = QueryServiceHelper.query(INVTYPE, "id,number", new QFilter[] { null }, "number asc");
            DynamicObjectCollection statustype = QueryServiceHelper.query(INVSTATUS, "id,number", new QFilter[] { null }, "number asc");

            EntryGrid statusgrid = this.getView().getControl(STATUSENTITY);
            EntryGrid typegrid = this.getView().getControl(TYPEENTITY);

            // setEntryValue writes by row index, so the rows must exist first.
            this.batchCreateEntryRows(statusgrid, typegrid, stockstype, statustype);

            this.setEntryValue(statusgrid, typegrid, stockstype, statustype);

        }

    }

    /**
     * 批量创建分录行
     * @param statusgrid
     * @param typegrid
     * @param stockstype
     * @param statustype
     */
    private void batchCreateEntryRows(EntryGrid statusgrid, EntryGrid typegrid, DynamicObjectCollection stockstype, DynamicObjectCollection statustype) {

        // Only the shortfall is created: an entry with 2 rows and 5 records gets 3 new rows, and
        // surplus rows are never removed.
        int statussize = this.getModel().getEntryRowCount(STATUSENTITY);
        int typesize = this.getModel().getEntryRowCount(TYPEENTITY);
        if(statussize < statustype.size()) {

            statusgrid.getModel().batchCreateNewEntryRow(STATUSENTITY, statustype.size() - statussize);

        }

        if(typesize < stockstype.size()) {

            typegrid.getModel().batchCreateNewEntryRow(TYPEENTITY, stockstype.size() - typesize);

        }

    }

    /**
     * 库存类型与状态初始化赋值
     * @param statusgrid
     * @param typegrid
     * @param stockstype
     * @param statustype
     */
    private void setEntryValue(EntryGrid statusgrid, EntryGrid typegrid, DynamicObjectCollection stockstype, DynamicObjectCollection statustype) {

        this.setEntryGridValue(statusgrid, STOCKTYPE, stockstype);
        this.setEntryGridValue(typegrid, STATUSTYPE, statustype);
        // Returns both grids to their first page after the bulk writes.
        statusgrid.setPageIndex(1);
        typegrid.setPageIndex(1);

    }

    /**
     * 设置分录基础资料值
     * @param grid
     * @param dyncolumn
     * @param collection
     */
    private void setEntryGridValue(EntryGrid grid, String dyncolumn, DynamicObjectCollection collection) {

        // Writes each record's id into consecutive rows starting at 0, in query order. It needs
        // the entry to already have at least as many rows as the collection, which
        // batchCreateEntryRows provides.
        Iterator<DynamicObject> its = collection.iterator();
        int row = 0;
        while(its.hasNext()) {

            Object id = its.next().get(ID);
            grid.getModel().setValue(dyncolumn, id, row++);

        }

    }

    /**
     * 根据选择库存设置控制单据体库存组织与仓库编码字段是否显示以及可录入性
     */
    public void setStockEnable() {
        // Every change of stocksetup empties the stock setup entry, dropping orgs and warehouses
        // already entered. For "2" or "3" one blank row is added, with its location locked at row
        // 0; otherwise the entry stays empty and both columns are optional.
        EntryGrid grid = this.getControl(STOCKSETUPENTRY);
        String value = (String)this.getModel().getValue(STOCKSETUP);
        if(!"2".equals(value) && !"3".equals(value)) {
            this.setStockIsMust(grid, STOCKSETUPENTRY, STOCKNUMBER, false);
            this.setStockIsMust(grid, STOCKSETUPENTRY, STOCKORG, false);
            this.getModel().deleteEntryData(STOCKSETUPENTRY);
        } else {
            this.setStockIsMust(grid, STOCKSETUPENTRY, STOCKNUMBER, true);
            this.setStockIsMust(grid, STOCKSETUPENTRY, STOCKORG, true);
            this.getModel().deleteEntryData(STOCKSETUPENTRY);
            this.getModel().createNewEntryRow(STOCKSETUPENTRY);
            this.getView().setEnable(Boolean.FALSE, 0, new String[] { STOCKINDEX });
        }
    }

    /**
     * 根据库存设置控制单据体库存组织与仓库编码是否必录
     */
    public void initStockMust() {
        // Applies the same rule as setStockEnable but keeps existing rows, so a loaded bill keeps
        // its stock setup data.
        EntryGrid grid = this.getControl(STOCKSETUPENTRY);
        String value = (String)this.getModel().getValue(STOCKSETUP);
        if(!"2".equals(value) && !"3".equals(value)) {
            this.setStockIsMust(grid, STOCKSETUPENTRY, STOCKNUMBER, false);
            this.setStockIsMust(grid, STOCKSETUPENTRY, STOCKORG, false);
        } else {
            this.setStockIsMust(grid, STOCKSETUPENTRY, STOCKNUMBER, true);
            this.setStockIsMust(grid, STOCKSETUPENTRY, STOCKORG, true);
        }
    }

    /**
     * 控制库存组织与仓库是否必录
     * @param grid
     * @param entityname
     * @param fieldname
     * @param flag
     */
    private void setStockIsMust(EntryGrid grid, String entityname, String fieldname, boolean flag) {
        // Sets per-row editability of fieldname on the rows present now and marks the column
        // mandatory or optional, so editable and mandatory always move together here.
        IFormView view = grid.getView();
        int rowcount = this.getModel().getEntryRowCount(entityname);
        for(int i = 0; i < rowcount; i++) {
            view.setEnable(flag, i, new String[] { fieldname });
        }
        grid.setMustInput(fieldname, flag);
    }

    /**
     * 切换回到单据后初始化地址与库存类型、状态分录
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // initInvBase acts only on unsaved bills. For a saved bill (id > 0), the changed flag is
        // cleared after the init calls have written display text, so those writes alone do not
        // mark it as modified.
        super.afterBindData(e);
        this.initInvBase();
        this.initWareText();
        this.initStockText();
        this.initStockMust();
        if(this.getModel().getDataEntity().getLong(ID) > 0L) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener instance serves all seven fields; beforeF7Select tells them apart by
        // property name.
        BasedataEdit org = this.getView().getControl(STORAGEORG);
        BasedataEdit stockorg = this.getView().getControl(STOCKORG);
        BasedataEdit stockindex = this.getView().getControl(STOCKINDEX);
        BasedataEdit stockindexs = this.getView().getControl(STOCKINDEXS);
        BasedataEdit materialsetup = this.getView().getControl(MATERIELORG);
        BasedataEdit stocknumber = this.getView().getControl(STOCKNUMBER);
        BasedataEdit stock = this.getView().getControl(STOCK);
        org.addBeforeF7SelectListener(this);
        stockorg.addBeforeF7SelectListener(this);
        stockindex.addBeforeF7SelectListener(this);
        stockindexs.addBeforeF7SelectListener(this);
        materialsetup.addBeforeF7SelectListener(this);
        stocknumber.addBeforeF7SelectListener(this);
        stock.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Both current row indices and the storage org list are read on every picker open,
        // whichever field triggered it. Stock org and warehouse pickers are refused with a
        // notification when no storage org is entered.
        String key = e.getProperty().getName();
        int index = this.getModel().getEntryCurrentRowIndex(STOCKSETUPENTRY);
        int materialindex = this.getModel().getEntryCurrentRowIndex(MATERIALSETUP);
        List<Long> orglist = this.getOrgidlists();
        switch(key) {
            case STOCKORG:
                if(orglist.size() == 0) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先维护组织设置中库存组织的数据。", "StockSupplyPolicyPlugin_13", "mpscmm-msplan-formplugin", new Object[0]));
                    e.setCancel(true);
                } else {
                    // Stock orgs are limited to the ids entered in the organization entry, with
                    // single selection.
                    QFilter orgfilter = new QFilter(ID, "in", orglist);
                    ListShowParameter orgParameter = (ListShowParameter)e.getFormShowParameter();
                    orgParameter.setMultiSelect(false);
                    orgParameter.setCustomParam(INCLUDCHILD, true);
                    orgParameter.getListFilterParameter().setFilter(orgfilter);
                }
                break;
            case STOCKINDEX:
                DynamicObject stock = this.getModel().getEntryRowEntity(STOCKSETUPENTRY, index);
                // A row without a warehouse gets no filter, so its location picker opens
                // unrestricted. A warehouse without locations gives an in filter over an empty
                // list.
                if(stock != null && stock.get(STOCKNUMBER + "." + ID) != null) {
                    List<Long> idlists = this.getLocationId4WareHouse(stock.getLong(STOCKNUMBER + "." + ID));
                    QFilter indexfilter = new QFilter(ID, "in", idlists);
                    ListShowParameter indexParameter = (ListShowParameter)e.getFormShowParameter();
                    indexParameter.getListFilterParameter().setFilter(indexfilter);
                }
                break;
            case STOCKINDEXS:
                DynamicObject materialstock = this.getModel().getEntryRowEntity(MATERIALSETUP, materialindex);
                // Same as STOCKINDEX, but reads the warehouse of the current material row.
                if(materialstock != null && materialstock.get(STOCK + "." + ID) != null) {
                    List<Long> idlists = this.getLocationId4WareHouse(materialstock.getLong(STOCK + "." + ID));
                    QFilter indexfilter = new QFilter(ID, "in", idlists);
                    ListShowParameter indexParameter = (ListShowParameter)e.getFormShowParameter();
                    indexParameter.getListFilterParameter().setFilter(indexfilter);
                }
                break;
            case STOCKNUMBER:
                if(orglist.size() == 0) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先维护组织设置中库存组织的数据。", "StockSupplyPolicyPlugin_13", "mpscmm-msplan-formplugin", new Object[0]));
                    e.setCancel(true);
                } else {
                    // Warehouses come from the row's stock org, or from all storage orgs when the
                    // row has none (see getQfilterByOrg).
                    this.setWareHouseFilter(e, STOCKORG, index);
                }
                break;
            case STOCK:
                // Unlike STOCKNUMBER, there is no storage org check here, and a row without a
                // material org is not narrowed to storage orgs (see getStockQfilter).
                this.setWareStockFilter(e, MATERIELORG, materialindex);
                break;
            // The storageorg and materialorg pickers, also registered, land here and open without
            // a custom filter.
            default:
                break;
        }

    }

    /**
     * 获取仓库下面的所有仓位
     * @param warehouseId
     * @return
     */
    private List<Long> getLocationId4WareHouse(Long warehouseId) {

        // Each returned row carries one location id of that warehouse; rows without a location are
        // skipped. A warehouse with no locations yields an empty list.
        QFilter stockfilter = new QFilter(ID, "=", warehouseId);
        DynamicObjectCollection stocks = QueryServiceHelper.query("bd_warehouse", ENTRYENTITY + ".location", new QFilter[] { stockfilter });
        List<Long> idlists = new ArrayList<>(stocks.size());
        for(DynamicObject object : stocks) {

            if(object.get(ENTRYENTITY + ".location") == null) {

                continue;

            }

            idlists.add((Long)object.get(ENTRYENTITY + ".location"));

        }

        return idlists;

    }

    /**
     * 获取存放人的组织id的集合集合
     * @return
     */
    private List<Long> getOrgidlists() {

        // Unlike getOrgSet, this returns a list, so an org entered on two rows appears twice;
        // empty org cells are skipped.
        DynamicObjectCollection orgcoll = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Long> orglist = new ArrayList<>(orgcoll.size());
        for(DynamicObject org : orgcoll) {

            if(org.get(STORAGEORG + ".id") == null) {

                continue;

            }

            long orgid = (Long)org.get(STORAGEORG + ".id");
            orglist.add(orgid);

        }

        return orglist;

    }

    /**
     * 通过仓库设置过滤出的仓库汇入到仓库过滤条件
     * @param e
     * @param orgname
     * @param index
     */
    private void setWareHouseFilter(BeforeF7SelectEvent e, String orgname, int index) {

        // The warehouse ids found in warehouse setup become the only selectable warehouses in the
        // picker.
        List<Long> list = this.getwareidlist(orgname, index);
        QFilter qfilter = new QFilter(ID, "in", list.toArray());
        ListShowParameter indexParameter = (ListShowParameter)e.getFormShowParameter();
        indexParameter.getListFilterParameter().setFilter(qfilter);

    }

    private void setWareStockFilter(BeforeF7SelectEvent e, String orgname, int index) {
        // Same shape as setWareHouseFilter but built on getStockQfilter, so an empty material org
        // allows warehouses of every org that meet the status conditions.
        DynamicObjectCollection coll = QueryServiceHelper.query(WAREHOUSE_SETUP, "warehouse", this.getStockQfilter(index, orgname));
        List<Object> list = new ArrayList<>(coll.size());
        for(DynamicObject obj : coll) {
            list.add(obj.get("warehouse"));
        }
        QFilter qfilter = new QFilter(ID, "in", list.toArray());
        ListShowParameter indexParameter = (ListShowParameter)e.getFormShowParameter();
        indexParameter.getListFilterParameter().setFilter(qfilter);
    }

    /**
     * 仓库设置过滤新过滤条件
     * @param index
     * @param orgname
     * @return
     */
    public QFilter[] getQfilterByOrg(int index, String orgname) {
        // Restricts warehouse setup records to the three status values and to one org choice: the
        // row's org when set, otherwise any storage org from the organization entry. With both
        // empty, the org condition is an in over an empty array.
        QFilter isinit = new QFilter("initstatus", "=", "B");
        isinit.and(new QFilter("enable", "=", "1"));
        isinit.and(new QFilter("startstatus", "=", "B"));
        if(this.getModel().getValue(orgname, index) != null) {

            Object storageid = ((DynamicObject)this.getModel().getValue(orgname, index)).get(ID);
            QFilter storageflt = new QFilter("org", "=", storageid);
            return new QFilter[] { storageflt,isinit };

        } else {

            List<Long> idList = this.getOrgidlists();
            QFilter storageflt = new QFilter("org", "in", idList.toArray());
            return new QFilter[] { storageflt,isinit };

        }

    }

    /**
     * Same status conditions as getQfilterByOrg, but an empty org field drops the org condition
     * entirely instead of falling back to storage orgs.
     */
    private QFilter[] getStockQfilter(int index, String orgname) {
        QFilter isinit = new QFilter("initstatus", "=", "B");
        isinit.and(new QFilter("enable", "=", "1"));
        isinit.and(new QFilter("startstatus", "=", "B"));
        if(this.getModel().getValue(orgname, index) != null) {
            Object storageid = ((DynamicObject)this.getModel().getValue(orgname, index)).get(ID);
            QFilter storageflt = new QFilter("org", "=", storageid);
            return new QFilter[] { storageflt,isinit };
        }
        return new QFilter[] { isinit };
    }

    /**
     * 字段值发生变化触发事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // One event can carry several changed rows, so each ChangeData is handled with its own row
        // index.
        String key = e.getProperty().getName();
        for(ChangeData change : e.getChangeSet()) {
            this.propertyChanged(change, key);
        }


    }

    /**
     * Dispatches by changed field name; index is the row within whichever entry owns that field.
     */
    private void propertyChanged(ChangeData changeData, String key) {

        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        int index = changeData.getRowIndex();
        switch(key) {
            case STOCKSETUP:
                this.setStockEnable();
                break;
            case STOCKNUMBER:
                EntryGrid cgrid = this.getControl(STOCKSETUPENTRY);
                IFormView cview = cgrid.getView();
                // A warehouse change invalidates the chosen location, so it is cleared first.
                // Location becomes editable only if the row now holds a warehouse.
                this.getModel().setValue(STOCKINDEX, null, index);
                DynamicObject stockmodel = this.getModel().getEntryRowEntity(STOCKSETUPENTRY, index);
                if(stockmodel == null || stockmodel.get(STOCKNUMBER + "." + ID) == null) {
                    cview.setEnable(Boolean.FALSE, index, new String[] { STOCKINDEX });
                } else {
                    cview.setEnable(Boolean.TRUE, index, new String[] { STOCKINDEX });
                }
                DynamicObject stock = (DynamicObject)this.getModel().getValue(STOCKNUMBER, index);
                // Refreshes the address text and, only if the row's stock org is empty, fills it
                // from warehouse setup.
                this.setWareText(stock, WAREHOUSE, index);
                this.setStockOrg4WareHouse(stock, STOCKORG, index);
                break;
            case STOCK:
                EntryGrid materialgrid = this.getControl(MATERIALSETUP);
                IFormView materialview = materialgrid.getView();
                // Mirrors the STOCKNUMBER branch for material rows, writing the address to
                // stoaddresstext and filling materialorg.
                this.getModel().setValue(STOCKINDEXS, null, index);
                DynamicObject smodel = this.getModel().getEntryRowEntity(MATERIALSETUP, index);
                DynamicObject stomodel = (DynamicObject)this.getModel().getValue(STOCK, index);
                if(smodel == null || smodel.get(STOCK + "." + ID) == null) {
                    materialview.setEnable(Boolean.FALSE, index, new String[] { STOCKINDEXS });
                } else {
                    materialview.setEnable(Boolean.TRUE, index, new String[] { STOCKINDEXS });
                }
                this.setWareText(stomodel, STOADDRESS_TEXT, index);
                this.setStockOrg4WareHouse(stomodel, MATERIELORG, index);
                break;
            case STOCKORG:
                // A new stock org clears the row's warehouse if that warehouse is not set up under
                // the org.
                this.setStockOrgFieldsNull(index, STOCKORG);
                break;
            case MATERIELORG:
                this.setMaterialFieldsNull(index, MATERIELORG);
                break;
            case STORAGEORG:
                // A first-time fill has no old org to carry over to stock setup rows.
                if(oldValue == null) {
                    return;
                }

                Set<Integer> set = new HashSet<>();
                long orgid = ((DynamicObject)oldValue).getLong(ID);
                long newid = newValue == null ? 0 : ((DynamicObject)newValue).getLong(ID);

                // If another organization row still holds the old org, stock setup rows using it
                // stay valid and are left alone. Example: org rows A, A; changing the second to B
                // keeps every A stock row.
                if(this.isExistComplict(index, orgid)) {

                    return;

                }

                // Collects 0-based indices of stock setup rows that point at the old org.
                DynamicObjectCollection orgsetup = this.getModel().getEntryEntity(STOCKSETUPENTRY);

                for(DynamicObject it : orgsetup) {

                    if(it.get(STOCKORG) == null) {

                        continue;

                    }

                    long sorgid = ((DynamicObject)it.get(STOCKORG)).getLong(ID);
                    if(orgid == sorgid) {

                        set.add(it.getInt(SEQ) - 1);

                    }

                }

                if(set.size() > 0) {

                    // Clearing the storage org (newid 0) deletes those rows; replacing it moves
                    // them to the new org.
                    this.excuteSynData(set, newid);

                }

            default:
                break;
        }

    }

    /**
     * 判断是否存在重复的单据体行
     * @param changerow
     * @param orgid
     * @return
     */
    private boolean isExistComplict(int changerow, long orgid) {

        // seq is 1-based, so the changed row (index 2, seq 3) is skipped, and rows with an empty
        // org are ignored. Returns true on the first other row holding orgid.
        int rows = changerow + 1;
        DynamicObjectCollection setup = this.getModel().getEntryEntity(ENTRYENTITY);
        for(DynamicObject setit : setup) {

            if(setit.getInt(SEQ) == rows || setit.get(STORAGEORG) == null) {

                continue;

            }

            long nowsid = ((DynamicObject)setit.get(STORAGEORG)).getLong(ID);

            if(nowsid == orgid) {

                return true;

            }

        }

        return false;

    }

    /**
     * 同步分录数据
     */
    public void excuteSynData(Set<Integer> set, long newid) {
        // With a new org, the warehouse, location and address text are cleared, since they were
        // chosen under the old org.
        int[] array = this.getArraysBySet(set);
        if(newid == 0L) {
            this.getModel().deleteEntryRows(STOCKSETUPENTRY, array);
        } else {
            for(int line: array) {
                this.getModel().setValue(STOCKORG, newid, line);
                this.getModel().setValue(STOCKNUMBER, null, line);
                this.getModel().setValue(STOCKINDEX, null, line);
                this.getModel().setValue(WAREHOUSE, null, line);
            }
        }
    }

    /**
     * 获取set集合的数组形式
     * @param set
     * @return
     */
    private int[] getArraysBySet(Set<Integer> set) {

        // Array order follows the set's iteration order, which HashSet does not define.
        int[] number = new int[set.size()];
        int i = 0;
        for(Integer integer : set) {

            number[i++] = integer;

        }

        return number;

    }

    /**
     * 通过仓库设置过滤新过滤条件
     * @param orgname
     * @param index
     * @return
     */
    private List<Long> getwareidlist(String orgname, int index) {
        // Returns warehouse ids from warehouse setup records matching getQfilterByOrg, so it
        // inherits the fallback to all storage orgs when the row has no org.
        DynamicObjectCollection coll = QueryServiceHelper.query("im_warehousesetup", "warehouse", getQfilterByOrg(index, orgname));
        List<Long> list = new ArrayList<>(coll.size());
        for(DynamicObject obj : coll) {

            list.add(obj.getLong("warehouse"));

        }

        return list;

    }

    /**
     * 当仓库编码与库存组织跟仓库设置不匹配时设置库存组织和仓库编码为空
     * @param index
     * @param orgname
     */
    private void setStockOrgFieldsNull(int index, String orgname) {
        // Acts only when both stock org and warehouse are filled. Only the warehouse is cleared;
        // the org just chosen is kept.
        if(this.getModel().getValue(STOCKORG, index) == null || this.getModel().getValue(STOCKNUMBER, index) == null) {
            return;
        }
        List<Long> idlist = this.getwareidlist(orgname, index);
        Long id = ((DynamicObject)this.getModel().getValue(STOCKNUMBER, index)).getLong(ID);
        if(!idlist.contains(id)) {
            this.getModel().setValue(STOCKNUMBER, null, index);
        }

    }

    /**
     * 当物料仓库与物料库存组织跟仓库设置不匹配时清空物料仓库
     * @param index
     * @param orgname
     */
    private void setMaterialFieldsNull(int index, String orgname) {
        // Same check for material rows: a warehouse not set up under the chosen material org is
        // cleared.
        if(this.getModel().getValue(MATERIELORG, index) == null || this.getModel().getValue(STOCK, index) == null) {
            return;
        }
        List<Long> idlist = this.getwareidlist(orgname, index);
        Long id = ((DynamicObject)this.getModel().getValue(STOCK, index)).getLong(ID);
        if(!idlist.contains(id)) {
            this.getModel().setValue(STOCK, null, index);
        }
    }

    /**
     * 初始化存放地点及地址
     * */
    private void initWareText() {
        // Stock setup address text is filled only when stocksetup is "2" or "3"; each row's index
        // is its seq minus one.
        String value = (String)this.getModel().getValue(STOCKSETUP);
        if(!"2".equals(value) && !"3".equals(value)) {
            return;
        } else {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(STOCKSETUPENTRY);
            for(DynamicObject ware : coll) {
                DynamicObject stock = ware.getDynamicObject(STOCKNUMBER);
                this.setWareText(stock, WAREHOUSE, ware.getInt(SEQ) - 1);
            }
        }

    }

    /**
     * 初始化物料下仓库地址
     */
    private void initStockText() {
        // Material rows get their address text whatever stocksetup holds.
        DynamicObjectCollection coll = this.getModel().getEntryEntity(MATERIALSETUP);
        for(DynamicObject ware : coll) {
            DynamicObject stock = ware.getDynamicObject(STOCK);
            this.setWareText(stock, STOADDRESS_TEXT, ware.getInt(SEQ) - 1);
        }
    }

    /**
     * 根据仓库地址设置行政区域全称文本
     */
    private void setWareText(DynamicObject ware, String fieldname, int index) {
        // A missing warehouse or address clears the text. If the address id matches no
        // administrative division, the field keeps its previous text.
        if(ware == null || ware.get("address") == null) {
            this.getModel().setValue(fieldname, null, index);
            return;
        }
        QFilter filter = new QFilter(ID, "=", ware.getLong("address"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_admindivision", "fullname", new QFilter[]{filter});
        if(!dynamicObjects.isEmpty()){
            DynamicObject dynamicObject = dynamicObjects.get(0);
            String adminName = dynamicObject.getString("fullname");
            this.getModel().setValue(fieldname, adminName, index);
        }
    }

    private void setStockOrg4WareHouse(DynamicObject ware,String fieldname,int index){
        // An org already chosen is never overwritten by the warehouse's org.
        if(ware==null||this.getModel().getValue(fieldname,index)!=null){
            return;
        }
        //已启用+已初始化+非停用的仓库
        QFilter isinit = new QFilter("initstatus", "=", "B");
        isinit.and(new QFilter("enable", "=", "1"));
        isinit.and(new QFilter("startstatus", "=", "B"));
        QFilter wareFilter = new QFilter("warehouse","=",ware.getLong("id"));
        // At most one row is fetched, with no ordering, so when several orgs set up the same
        // warehouse, which org is filled is not determined. The DataSet is closed by
        // try-with-resources.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "im_warehousesetup",
                "org", new QFilter[]{isinit,wareFilter}, null, 1)){
            if(dataSet.hasNext()){
                Long orgId = dataSet.next().getLong(0);
                this.getModel().setValue(fieldname,orgId,index);
            }
        }

    }
}
