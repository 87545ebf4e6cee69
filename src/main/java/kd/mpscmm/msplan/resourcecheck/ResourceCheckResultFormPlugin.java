/*
 * Backs a resource check result form that shows four list controls: a business summary list, a
 * business detail list, a result summary list and a result detail list. After data loads, every
 * list is filled through queryBillListData, with filters built from the current result record's
 * tagid, its resourcecheck reference and that reference's mainentity. Clicking a row in either
 * summary list reloads the detail list paired with it. The page cache remembers the last list and
 * row handled, so clicking that same row again does nothing. The showallbizdata operation puts the
 * full business filter back on the business detail list.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class ResourceCheckResultFormPlugin extends AbstractBillPlugIn implements ListRowClickListener {

    /**
     * Page cache key whose value has the form "<entry key>_<row>" and names the last summary row
     * whose detail was loaded.
     */
    public static final String PC_LASTINDEX = "lastindex";
    public static final String PROP_DETIALBIZBILLLISTAP = "bizresultdetialbilllistap";
    public static final String PROP_SUMBIZBILLLISTAP = "bizresultsumbilllistap";
    public static final String PROP_DETIALRESULTBILLLISTAP = "resultdetialistgridviewap";
    public static final String PROP_SUMRESULTBILLLISTAP = "resultsumbilllistap";
    private static final String OP_SHOWALLBIZDATA = "showallbizdata";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the two summary lists get the row-click listener, so the detail lists change only
        // when this plugin reloads them.
        BillList sumBizBillListAp = (BillList) getControl(PROP_SUMBIZBILLLISTAP);
        sumBizBillListAp.addListRowClickListener(this);

        BillList sumResultBillListAp = (BillList) getControl(PROP_SUMRESULTBILLLISTAP);
        sumResultBillListAp.addListRowClickListener(this);

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        BillList billList = (BillList) evt.getSource();
        IPageCache pc = this.getPageCache();
        // Clicks from any other list are ignored.
        if (StringUtils.equals(PROP_SUMBIZBILLLISTAP, billList.getEntryKey()) ||
                StringUtils.equals(PROP_SUMRESULTBILLLISTAP, billList.getEntryKey()) ){
            int index = evt.getRow();
            // Stays empty on the first click, so it never equals currentIndex then.
            String lastindex = "";
            if (StringUtils.isNotEmpty(pc.get(PC_LASTINDEX))) {
                lastindex = pc.get(PC_LASTINDEX);
            }
            // For example, row 2 of the business summary gives "bizresultsumbilllistap_2"; the
            // list key is included so that the same row number in the other summary list does not
            // count as a repeat.
            String currentIndex =  billList.getEntryKey() + "_" + index;

            // 未选中有效行，或与上次点击的行相同时不刷新明细
            if (index < 0 || currentIndex.equals(lastindex)) {
                return;
            }

            // The business branch puts all selected keys into an "in" filter, while the result
            // branch uses only the first key, so it needs at least one selected row whose key is a
            // Long.
            Object[] selectIds = billList.getSelectedRows().getPrimaryKeyValues();
            if(StringUtils.equals(PROP_SUMBIZBILLLISTAP, billList.getEntryKey())) {
                QFilter qfilter = new QFilter("id", QCP.in, selectIds);
                queryBillListData(qfilter, PROP_DETIALBIZBILLLISTAP);
            }
            else if (StringUtils.equals(PROP_SUMRESULTBILLLISTAP,billList.getEntryKey())){
                // The key is a sumentry row id, which buildResultDetialQueryFilter turns into a
                // tagid and resourcecheck filter.
                queryBillListData(buildResultDetialQueryFilter((Long)selectIds[0]),PROP_DETIALRESULTBILLLISTAP);

            }
            // Written only after a reload, so returning early leaves the previous value in place.
            pc.put(PC_LASTINDEX, currentIndex);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 初始化加载为空明细页签
        queryBillListData(null,PROP_DETIALBIZBILLLISTAP);
        // Business rows are matched on the header's tagid, the mainentity number and the source
        // resource check.
        queryBillListData(buildBizQueryFilter(), PROP_SUMBIZBILLLISTAP);
        // In a group check the result summary holds the rows and its detail stays empty until a
        // row is clicked; otherwise the summary is empty and the detail shows this record.
        if(isGroupCheck()) {
            queryBillListData(null,PROP_DETIALRESULTBILLLISTAP);
            queryBillListData(buildResultAllQueryFilter(), PROP_SUMRESULTBILLLISTAP);
        }
        else{
            queryBillListData(null,PROP_SUMRESULTBILLLISTAP);
            // A null id takes the branch that filters on this record's own primary key.
            queryBillListData(buildResultDetialQueryFilter(null),PROP_DETIALRESULTBILLLISTAP);
        }

    }

    public boolean isGroupCheck(){
        DynamicObject resultObj = this.getModel().getDataEntity();
        DynamicObject resourceCheck = resultObj.getDynamicObject("resourcecheck");
        // Returns true only for checkrange "B"; the resourcecheck reference must be set, because
        // its field is read directly.
        return "B".equals(resourceCheck.getString("checkrange"));
    }

    public QFilter buildResultAllQueryFilter(){
        DynamicObject resultObj = this.getModel().getDataEntity();
        // Selects rows whose headid is this result's primary key.
        return new QFilter("headid","=",resultObj.getPkValue());
    }

    public QFilter buildResultDetialQueryFilter(Long groupEntryId){
        // Called with true, unlike the other builders, and this method then reads the sumentry
        // rows.
        DynamicObject resultObj = this.getModel().getDataEntity(true);
        DynamicObject resourceCheck = resultObj.getDynamicObject("resourcecheck");
        // Null or 0 means no summary row was chosen. For a row id such as 1001, the sumentry row
        // whose key equals 1001 supplies its detialitem; if no row matches, the header's
        // resourcecheck is used instead.
        if(groupEntryId != null && !groupEntryId.equals(0L)){
            DynamicObjectCollection groupEntryColl = resultObj.getDynamicObjectCollection("sumentry");
            for(DynamicObject groupEntry : groupEntryColl){
                // Object equality, so a row matches only when its key is a Long with the same
                // value.
                if(groupEntry.getPkValue().equals(groupEntryId)){
                    resourceCheck = groupEntry.getDynamicObject("detialitem");
                    break;
                }
            }

            Long resourceCheckId = resourceCheck.getLong("id");
            Long tagId = resultObj.getLong("tagid");
            QFilter qfilter = new QFilter("tagid","=",tagId);
            qfilter.and(new QFilter("resourcecheck","=",resourceCheckId));
            return qfilter;
        }
        else{
           return new QFilter("id","=",resultObj.getPkValue());
        }
    }

    public QFilter buildBizQueryFilter() {
        DynamicObject resultObj = this.getModel().getDataEntity();
        DynamicObject resourceCheck = resultObj.getDynamicObject("resourcecheck");
        DynamicObject entityObject = resourceCheck.getDynamicObject("mainentity");
        // The mainentity key is used as the entity number and must be a String.
        String entityNumber = (String) entityObject.getPkValue();
        QFilter qfilter = new QFilter("tagid", QCP.equals, resultObj.getLong("tagid"));
        qfilter.and(new QFilter("bizentity", QCP.equals, entityNumber));
        qfilter.and(new QFilter("srcresourcecheck", QCP.equals, resourceCheck.getPkValue()));
        return qfilter;
    }

    public void queryBillListData(QFilter qFilter,String listApName) {
        BillList billList = (BillList) getControl(listApName);

        // 清空分页缓存
        PageRowCacheUtils.clearPageRowcache(getView().getPageId(), listApName);
        // A null filter becomes "id = 0", which is how the empty lists are requested at load.
        if (qFilter == null) {
            billList.setFilter(new QFilter("id", QCP.equals, 0L));
            qFilter = new QFilter("id", QCP.equals, 0L);
        } else {
            billList.setFilter(qFilter);
        }
        // The same filter goes into both setFilter and the filter parameter before refreshData
        // runs.
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(qFilter);
        billList.setFilterParameter(filterParameter);


        billList.refreshData();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if (OP_SHOWALLBIZDATA.equals(key)) {
            // Drops the row restriction so the business detail lists every business row for this
            // check.
            queryBillListData(buildBizQueryFilter(),PROP_DETIALBIZBILLLISTAP);
        }
    }
}
