/*
 * Builds a pick list of approved plan orders with drop status C or D that have no downstream bill
 * in the bill tracker for any target bill type named in the enabled, approved drop configurations.
 * When the form opens, afterCreateNewData reads the custom parameters and collects the target bill
 * types from the drop configurations. It joins the tracker rows with each target bill's records,
 * left-joins the plan orders against that union and keeps only the unmatched ones, then fills the
 * entry grid through buildShowTable. On confirm, itemClick returns the selected rows to the parent
 * view as a map keyed by plan order id and closes the form.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @description 展示被执行计划订单与原单补偿的清单
 */
public class PlanOrderCompenEditPlugin extends AbstractFormPlugin {

  /**
   * Keys shared by the query aliases, the dataset rows and the intermediate JSON rows; the two
   * material keys keep their dotted form because the plan order query selects those fields without
   * an alias.
   */
  private static String ID = "id";
  private static String ORDERID = "orderid";
  private static String PLANORDERNO = "planorderno";
  private static String BILLNO = "billno";
  private static String PLANORDERSTATUS = "planorderstatus";
  private static String BILLSTATUS = "billstatus";
  private static String DROPSTATUS = "dropstatus";
  private static String BILLTYPE = "billtype";
  private static String MATERIALNUMBER = "material.number";
  private static String MATERIALNAME = "material.name";


	/**
	 * Runs the whole lookup when the form is created; the grid is only filled if at least one
	 * non-null target bill type was found.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
        String entityNumber = getEntityNumber();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Unchecked casts of the custom parameters; a null bizorg list falls back to the root org
		// in getDropConfigures, and a null or empty planorderid list means no id filter.
		List<Long> bizorgs = (List<Long>) formShowParameter.getCustomParam("bizorg");
        List<Long> planorderids = (List<Long>) formShowParameter.getCustomParam("planorderid");
        //查询掉落配置
        Map<Object, DynamicObject> dropConfigures = getDropConfigures(bizorgs);
        //获取掉落配置所关联的目标单据类型
        Set<String> billtypes = getBillTypes(dropConfigures);
        JSONArray planorders = new JSONArray();
        //查询botp中所有的原单
        DataSet botpAllDataSet = null;
        // Tracker rows whose source table is the plan order entity; opened once, copied on each
        // loop pass and closed in the finally block.
        DataSet ds = queryBotpDataSet(entityNumber);
        //查询各个原单内码与单据类型关联关系
        try{
            for(String billtype : billtypes){
                if(billtype == null){
                    continue;
                }
                // The target bill type's table id is needed because the tracker stores table ids,
                // not entity numbers, in FTTableId.
                Long billtypeTableId = getTableDefineId(billtype);
                // No filter is passed, so every record of the target bill type is read; the
                // biz-prefixed aliases keep these columns distinct from the plan order columns
                // after the later join.
                DataSet billDataSet = QueryServiceHelper.queryDataSet(PlanOrderCompenEditPlugin.class.getName(), billtype
                    ,"id bizorderid ,billno bizbillno, billstatus bizbillstatus",null,null);
                // The copy lets each bill type join against the same tracker rows without
                // consuming ds.
                DataSet dataSet = ds.copy();
                dataSet = dataSet.join(billDataSet, JoinType.INNER).on("FTBillId","bizorderid").select(dataSet.getRowMeta().getFieldNames(),
                    billDataSet.getRowMeta().getFieldNames()).finish();
                Map<String,Object> tableIdParam = new HashMap<String, Object>(16);
                tableIdParam.put("tableId", billtypeTableId);
                // Drops tracker rows that point at another bill type's table but happen to share a
                // bill id with a record of this type.
                dataSet = dataSet.filter("FTTableId = tableId",tableIdParam);
                // Stamps each row with its bill type number as a quoted string constant so the
                // union still shows which type a match came from.
                dataSet = dataSet.addField("'"+billtype+"'","botpbilltype");
                // The first pass seeds the union; later passes append to it.
                if (botpAllDataSet == null) {
                    botpAllDataSet = dataSet;
                }else{
                    botpAllDataSet = botpAllDataSet.union(dataSet);
                }
                billDataSet.close();
            }
        }finally {
            if( ds != null){
                ds.close();
            }
        }
        // Still null when billtypes was empty or held only nulls; the method then returns and the
        // grid stays empty.
        if (botpAllDataSet == null) {
            return;
        }
        DataSet planOrderDs = queryPlanOrder(entityNumber, planorderids);
        // Left join on plan order id against the tracker source bill id; a plan order with tracked
        // bills of two types yields two joined rows.
        DataSet ds1 = planOrderDs.join(botpAllDataSet, JoinType.LEFT).on("id","FSBillId").select(planOrderDs.getRowMeta().getFieldNames(),
            botpAllDataSet.getRowMeta().getFieldNames()).finish();
        // Keeps only plan orders with no tracked target bill, so the bill type, bill number, bill
        // status and order id columns come out empty for each kept row.
        DataSet dataSet = ds1.filter("bizorderid=null");
        try{
            while (dataSet.hasNext()) {
                Row obj = dataSet.next();
                JSONObject resObjLeft = new JSONObject();
                resObjLeft.put(PLANORDERNO, obj.getString(PLANORDERNO));
                resObjLeft.put(PLANORDERSTATUS, obj.getString(PLANORDERSTATUS));
                resObjLeft.put(DROPSTATUS, obj.getString(DROPSTATUS));
                resObjLeft.put(ID, obj.getString(ID));
                resObjLeft.put(BILLTYPE, obj.get("botpbilltype"));
                resObjLeft.put(BILLNO, obj.getString("bizbillno"));
                resObjLeft.put(BILLSTATUS, obj.getString("bizbillstatus"));
                resObjLeft.put(ORDERID, obj.getString("bizorderid"));
                resObjLeft.put(MATERIALNUMBER, obj.getString(MATERIALNUMBER));
                resObjLeft.put(MATERIALNAME, obj.getString(MATERIALNAME));
                planorders.add(resObjLeft);
            }
        }finally {
            if(dataSet != null){
                dataSet.close();
            }
        }
        // These datasets were only consumed through the filtered one, so they are closed after the
        // loop rather than in its finally block.
        planOrderDs.close();
        ds1.close();
        botpAllDataSet.close();
		buildShowTable(planorders);
	}


    /**
     * Reads the bill tracker directly over the basedata route, restricted to rows whose source
     * table is the plan order entity's table.
     */
    private DataSet queryBotpDataSet(String entityNumber) {
        Long planorderTableId = getTableDefineId(entityNumber);
        StringBuilder sBuilder = new StringBuilder();
        List<SqlParameter> params = new ArrayList<>();
        sBuilder.append("SELECT FTTableId, FTBillId,FSBillId,fcreatetime ");
        sBuilder.append("FROM T_BOTP_BillTracker ");
        sBuilder.append("WHERE FSTableId = ? ");
        params.add(new SqlParameter(":FSTableId", java.sql.Types.BIGINT, planorderTableId));
        DataSet botpBillDataSet = DB.queryDataSet(PlanOrderCompenEditPlugin.class.getName(),
            DBRoute.basedata, sBuilder.toString(), params.toArray(new SqlParameter[params.size()]));
        return botpBillDataSet;
    }

    private DataSet queryPlanOrder(String entityNumber, List<Long> planorderids) {
        // The aliases planorderno and planorderstatus match the keys read in afterCreateNewData.
        String selectFields = "id,billno planorderno,billstatus planorderstatus,ordertype,dropstatus,material.number,material.name";
        List<String> dropstatuses = new ArrayList<String>(2);
        dropstatuses.add("C");dropstatuses.add("D");
        // Requires billstatus C and dropstatus C or D; when ids are given, they narrow the result
        // further.
        QFilter qFilter = new QFilter("billstatus","=",BillStatus.C.name()).and(new QFilter("dropstatus", "in", dropstatuses));
        if(planorderids != null && !planorderids.isEmpty()){
            qFilter.and(new QFilter("id", "in", planorderids));
        }
        DataSet planorderDataSet = QueryServiceHelper.queryDataSet(PlanOrderCompenEditPlugin.class.getName(), entityNumber,
             selectFields, new QFilter[] { qFilter }, null);
    	return planorderDataSet;
    }

    /**
     * The set removes duplicate target bill numbers across configurations and entries; a null
     * number can be added, and the caller skips it.
     */
    private Set<String> getBillTypes(Map<Object, DynamicObject> dropConfigures) {
        Set<String> billTypeMap = new HashSet<String>(16);
        for(DynamicObject dropConfigure : dropConfigures.values()){
            DynamicObjectCollection entryentity = dropConfigure.getDynamicObjectCollection("entryentity");
            if(entryentity == null || entryentity.isEmpty()){
                continue;
            }
            for(DynamicObject entry :entryentity){
                String billType = entry.getString("targetbill.number");
                billTypeMap.add(billType);
            }
        }

        return billTypeMap;
    }

	@Override
	public void afterBindData(EventObject e) {
	}

	/**
	 * 根据组织获取掉落配置
	 * 
	 * @param orgIds
	 *            入参组织
	 * @return 掉落配置
	 */
	public static Map<Object, DynamicObject> getDropConfigures(List<Long> orgIds) {

		// With no orgs given, the lookup falls back to the root org alone.
		if (null == orgIds || orgIds.isEmpty()) {
            orgIds = new ArrayList<Long>();
            orgIds.add(OrgUnitServiceHelper.getRootOrgId());
		}

		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(
				"msplan_dropconfigure", orgIds, false);

		// 掉落配置
		Map<Object, DynamicObject> data = BusinessDataServiceHelper
				.loadFromCache("msplan_dropconfigure", new QFilter[] { qFilterStatus, qFilterOrg, qFilterEnable });
		return data;
	}
	
    /**
     * Passes the entity number as both arguments and returns the id of the main table, used to
     * match FSTableId and FTTableId.
     */
    private Long getTableDefineId(String entityNumber) {
    	ConvertDataService reader = new ConvertDataService();
	    TableDefine mainTableDefine = reader.loadTableDefine(entityNumber,entityNumber);
	    return mainTableDefine.getTableId();
	  }
	
	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Only the confirm item is handled; other toolbar items do nothing here.
		if(key.equals("confirm")) {
			EntryGrid list = (EntryGrid)this.getView().getControl("entryentity");
	    	int[] rows = list.getSelectRows();

			// Nothing is returned to the parent when no row is selected.
			if(rows.length <= 0)
			{
		    	this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "PlanOrderCompenEditPlugin_0", "mpscmm-msplan-formplugin",
					new Object[0]));
		    	return;
		    }

            // Keyed by plan order id with the value [billtype, orderid]; if two selected rows had
            // the same id, the later one would replace the earlier.
            Map<String, Object> params = new HashMap<String, Object>(rows.length);
	    	for(int n : rows)
	    	{
                String planorderbillid = (String) getModel().getValue("planorderid",n);
                String otherbillid = (String) getModel().getValue("orderid",n);
				String billtype = (String) getModel().getValue("billtype",n);
                params.put(planorderbillid, new String[]{billtype,otherbillid});
	    	}
	    	
	    	//把选中行返回到父界面上
			getView().returnDataToParent(params);
			
			//关闭当前弹出界面
			getView().close();
		}
	  }


	/**
	 * beginInit and endInit wrap the batch fill so that entry rows are created in one step;
	 * updateView then refreshes the grid on the client.
	 */
	private void buildShowTable(JSONArray sourceObj)
	{
		getModel().beginInit();
		TableValueSetter mftordervs = new TableValueSetter(new String[0]);

        // The row counter stays equal to n and serves as the TableValueSetter row index for each
        // JSON object.
        int row = 0;

		for(int n=0;n<sourceObj.size();n++)
		{
			JSONObject obj = sourceObj.getJSONObject(n);
            mftordervs.set("planorderno", obj.getString(PLANORDERNO), row);
            mftordervs.set("planorderstatus", obj.getString(PLANORDERSTATUS), row);
            mftordervs.set("dropstatus", obj.getString(DROPSTATUS), row);
            mftordervs.set("planorderid", obj.getString(ID), row);
            mftordervs.set("billtype", obj.getString(BILLTYPE), row);
            mftordervs.set("billno", obj.getString(BILLNO), row);
            mftordervs.set("billstatus", obj.getString(BILLSTATUS), row);
            mftordervs.set("orderid", obj.getString(ORDERID), row);
            mftordervs.set("materialnumber", obj.getString(MATERIALNUMBER), row);
            mftordervs.set("materialname", obj.getString(MATERIALNAME), row);
			row++;

		}

		((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("entryentity", mftordervs);

		getModel().endInit();

	    this.getView().updateView("entryentity");
	}

    /**
     * Defaults to mrp_planorder when the caller passes no entitynumber parameter or a blank one.
     */
    private String getEntityNumber(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String entitynumber = (String)formShowParameter.getCustomParam("entitynumber");
        if(StringUtils.isBlank(entitynumber)){
            entitynumber = "mrp_planorder";
        }
        return entitynumber;
    }

}
