/*
 * Lets the user pick one multi-organization supply-and-demand relation from a list narrowed by a
 * chosen set of organizations, and hands the choice back to the calling form. When opened with a
 * "message" parameter, afterCreateNewData fills the "mul" organization field from a Base64 list of
 * org ids. loadMulData then finds enabled node details whose demand or stock-demand org is in that
 * set, and fills muentryentity with their parent relations. The selected row drives two bill lists
 * of node details, a name/number label and a relation graph built from OrgNode objects. The page
 * cache keys "row" (highlighted row index) and "orgidList" (serialized org range) are shared by
 * the selection, filter and check methods. The field i holds a 1-based selected seq that
 * loadMulData sets before afterBindData turns it into a row index.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.common.multiorgsupdem.OrgNode;

/**
 * 计划方案选择多组织供需关系
 *
 */
public class PlanProgramSelectOrgPlugin extends AbstractFormPlugin implements RowClickEventListener, ListboxClickListener, TreeNodeClickListener, HyperLinkClickListener {

    /*
     * 下拉框
     */
    private static final String LISTBOXAP = "listboxap";

    /**
     * Listbox item id that switches to the relation graph view, showing flexpanelap4 and hiding
     * flexpanelap2.
     */
    private static final String RELATIONID = "relationid";

    /**
     * Listbox item id for the table view; afterBindData also shows this view first.
     */
    private static final String FROMID = "formid";

    /**
     * 多组织模型实体CardEntry
     */
    private static final String CARDENTRYFLEXPANELAP = "cardentryflexpanelap";

    /**
     * 多组织模型实体EntryGrid
     */
    private static final String MUENTRYENTITY = "muentryentity";

    /**
     * 计划方案实体
     */
    private static final String MRP_PLANPROGRAM = "mrp_planprogram";

    /**
     * 多组织供需关系实体
     */
    private static final String MRP_MULTIORGSUPDEM = "mrp_multiorgsupdem";

    /**
     * 被指向的组织Id
     */
    private static final String BEDIRECTEDID = "beDirectedId";

    /**
     * 多组织供需关系名细实体
     */
    private static final String NODEDETAILS = "mrp_nodedetails";

    /**
     * Entry fields holding the relation name and number that are shown in the step-two labels.
     */
    private static final String MUNAME = "muname";
    private static final String MUNUMBER = "munumber";

    /**
     * Entry field holding the relation id; getParentId reads it to filter node details by
     * parentdnyid.
     */
    private static final String MUID = "muid";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String ORG = "org";
    private static final String NAME = "name";

    /**
     * Node-detail fields: the owning relation id, and the two org fields that the bill lists and
     * checkOrg filter on.
     */
    private static final String PARENTDNYID = "parentdnyid";
    private static final String DEMANDORG = "demandorg";
    private static final String STOCKDEMANDORG = "stockdemandorg";

    /**
     * BILLLISTAP is filtered on demandorg and BILLLISTAPS on stockdemandorg in setBillListFilter.
     */
    private static final String BILLLISTAP = "billlistap";
    private static final String BILLLISTAPS = "billlistap1";

    /**
     * Enable flag; rows are kept only when it equals "1".
     */
    private static final String ENABLE = "enable";

    /**
     * 默认选择前景 前景字体颜色
     */
    private static final String FC = "fc";
    /**
     * 默认选择背景 cardentry 背景色
     */
    private static final String BC = "bc";
    /**
     * 选择的哪行 pageCache 标识
     */
    private static final String ROW = "row";
    /**
     * 显示名称 标识
     */
    private static final String SHOWNAME = "showname";
    /**
     * 显示编码 标识
     */
    private static final String SHOWNUMBER = "shownumber";
    /**
     * 供应网络  标记
     */
    private static final String SUPPLY = "supply";
    /**
     * 需求网络  标记
     */
    private static final String DEMAND = "demand";

    /*
     * 选中行 默认是第一行
     */
    private int i = 1;

    /**
     * Routes card-panel and btnok clicks to click(), grid row clicks to entryRowClick, listbox
     * choices to listboxClick, and hyperlinks in both bill lists to hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The card panel must be registered here, because click() holds the logic for changing the
        // selected relation.
        addClickListeners(CARDENTRYFLEXPANELAP, "btnok");
        //多组织模型分录
        EntryGrid entryGrid = this.getView().getControl(MUENTRYENTITY);
        //分录事件
        entryGrid.addRowClickListener(this);
        Listbox box = this.getControl(LISTBOXAP);
        //下拉事件
        box.addListboxClickListener(this);
        //单据列表控件
        BillList billList = this.getControl(BILLLISTAP);
        BillList billLists = this.getControl(BILLLISTAPS);
        //列表点击事件
        billList.addHyperClickListener(this);
        billLists.addHyperClickListener(this);
    }

    /**
     * Starts in table view and marks row i-1 as selected with its radio, style, grid selection and
     * cached "row". If loadMulData matched an incoming mulid at seq 3, i is 3 and row 2 is
     * selected. Otherwise row 0 is selected. On an empty grid, setRadiofieldValue returns early.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //默认表格视图模式
        getView().setVisible(Boolean.FALSE, "flexpanelap4");
        getView().setVisible(Boolean.TRUE, "flexpanelap2");
        initListBox();
        //默认选中第一行
        int row = i - 1;
        //见面默认控制
        setRadiofieldValue(row, true);
        //默认第一行前景色
        setEntityStyle(row, false);
        // The grid selection must match the cached row, because click() and the listbox read
        // getSelectRows.
        EntryGrid entryGrid = this.getControl(MUENTRYENTITY);
        entryGrid.selectRows(row);
        getPageCache().put(ROW, row + "");
    }

    /**
     * With a "message" parameter, the field is preloaded and the relations are loaded with the
     * map, so a passed mulid can preselect a row. Without it, the empty-state panel is shown and
     * the labels, bill lists and graph are cleared.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> map = new HashMap<>(8);
        if (getParMessage(map)) {
            setMulData(map);
            Object mul = this.getModel().getValue("mul");
            if (mul != null) {
                loadMulData(mul, map);
            }
        } else {
            setFlexVis(false);
            //清空步骤二 步骤数据显示标签
            setStepOneLable(0);
            // A condition no record meets, so both bill lists stay empty until organizations are
            // chosen.
            QFilter qFilter = new QFilter("1", "!=", 1);
            setBillListFilter(BILLLISTAPS, qFilter, 0);
            setBillListFilter(BILLLISTAP, qFilter, 0);
            initJsonData(new OrgNode[0]);
        }
    }

    /**
     * Shows exactly one of two panels: flexpanelap114 when relations were loaded, flexpanelap3
     * otherwise.
     */
    private void setFlexVis(boolean hasData) {
        if (hasData) {
            getView().setVisible(true, "flexpanelap114");
            getView().setVisible(false, "flexpanelap3");
        } else {
            getView().setVisible(false, "flexpanelap114");
            getView().setVisible(true, "flexpanelap3");
        }
    }

    /**
     * 设置选择的行
     *
     * @param map
     */
    private void setSelectRow(Map<String, Object> map) {
        // A missing mulid becomes "", which no muid equals, so i keeps its previous value.
        Object object = map.get("mulid");
        String mulId = "";
        if (object != null) {
            mulId = object.toString();
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MUENTRYENTITY);
        // Takes the seq of the first row whose muid matches; seq is 1-based, and afterBindData and
        // loadMulData subtract one.
        for (DynamicObject dynamicObject : entryEntity) {
            String muid = dynamicObject.getString(MUID);
            if (muid.equals(mulId)) {
                i = dynamicObject.getInt("seq");
                break;
            }
        }
    }


    /**
     * Decodes a Base64 list of Long org ids, loads those orgs from cache, and appends one
     * multi-basedata row per org to "mul". The view is refreshed even when nothing was added.
     */
    private void setMulData(Map<String, Object> map) {
        Object object = map.get("orgidList");
        if (object != null && !object.toString().isEmpty()) {
            List<Long> idList = (List<Long>) SerializationUtils.deSerializeFromBase64(object.toString());
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{new QFilter("id", "in", idList)});
            MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity(true).get("mul");
            // One new global id per loaded org. Ids absent from the cache get no row, because the
            // count follows orgMap.size().
            long[] longs = DB.genGlobalLongIds(orgMap.size());
            // This local i shadows the selected-row field i and only indexes the generated ids.
            int i = 0;
            for (Map.Entry<Object, DynamicObject> basedataDynamicObject : orgMap.entrySet()) {
                DynamicObject dynamicObject = dynamicObjects.addNew();
                dynamicObject.set("pkid", longs[i]);
                dynamicObject.set("fbasedataid", basedataDynamicObject.getValue());
                dynamicObject.set("fbasedataid_id", basedataDynamicObject.getKey());
                i++;
            }
        }
        this.getView().updateView("mul");
    }

    /**
     * Copies the parent's "message" map into the given map and returns whether it existed. The
     * parameter is cast to a Map without a type check.
     */
    private boolean getParMessage(Map<String, Object> map) {
        Object message = this.getView().getFormShowParameter().getCustomParam("message");
        if (message != null) {
            map.putAll((Map<String, Object>) message);
            return true;
        }
        return false;
    }

    /**
     * Table view only swaps panels; relation view also rebuilds the graph for the first selected
     * grid row. It does nothing more when no row is selected.
     */
    public void listboxClick(ListboxEvent listboxEvent) {
        String itemId = listboxEvent.getItemId();

        if (FROMID.equals(itemId)) {
            getView().setVisible(Boolean.FALSE, "flexpanelap4");
            getView().setVisible(Boolean.TRUE, "flexpanelap2");
        } else if (RELATIONID.equals(itemId)) {
            getView().setVisible(Boolean.FALSE, "flexpanelap2");
            getView().setVisible(Boolean.TRUE, "flexpanelap4");
            EntryGrid control = this.getControl(MUENTRYENTITY);
            int[] selectRows = control.getSelectRows();
            if (selectRows.length > 0) {
                initRelationalView(selectRows[0]);
            }
        }
    }

    /**
     * Adds the two view choices, with labels loaded as localized strings.
     */
    private void initListBox() {
        Listbox listboxap = this.getControl(LISTBOXAP);
        List<ListboxItem> items = new ArrayList<>(8);
        ListboxItem listboxItem = new ListboxItem(FROMID, ResManager.loadKDString("表格视图", "PlanProgramSelectOrgPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
        ListboxItem listboxItem1 = new ListboxItem(RELATIONID, ResManager.loadKDString("关系视图", "PlanProgramSelectOrgPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
        items.add(listboxItem);
        items.add(listboxItem1);
        listboxap.addItems(items);
    }

    //设置步骤二数据显示
    private void setStepOneLable(int row) {
        // When no row entity is returned, for example row 0 of an empty grid, both labels are
        // blanked and labelap1 is hidden.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MUENTRYENTITY, row);
        if (entryRowEntity != null) {
            getView().setVisible(true, "labelap1");
            String muname = entryRowEntity.getString(MUNAME);
            Label label_name = this.getControl(SHOWNAME);
            label_name.setText(muname);
            String munumber = entryRowEntity.getString(MUNUMBER);
            Label label_number = this.getControl(SHOWNUMBER);
            label_number.setText(munumber);
        } else {
            Label label_name = this.getControl(SHOWNAME);
            label_name.setText("");
            Label label_number = this.getControl(SHOWNUMBER);
            label_number.setText("");
            getView().setVisible(false, "labelap1");
        }
    }

    /**
     * A change to "mul" resets the grid, graph, bill lists and labels before reloading. It uses
     * only the first change entry's new value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        if ("mul".equals(name)) {
            this.getModel().deleteEntryData(MUENTRYENTITY);
            initJsonData(new OrgNode[0]);
            // The same never-true condition as at startup, so the lists empty out while the grid
            // is rebuilt.
            QFilter qFilter = new QFilter("1", "!=", 1);
            setBillListFilter(BILLLISTAPS, qFilter, 0);
            setBillListFilter(BILLLISTAP, qFilter, 0);
            setStepOneLable(0);
            if (newValue != null) {
                // Passing null for the map makes loadMulData reset i to 1 instead of looking for a
                // mulid.
                loadMulData(newValue, null);
                // After a reload, row 0 is highlighted and cached as "row", so the next card click
                // compares against it.
                setRadiofieldValue(0, true);
                setEntityStyle(0, false);
                EntryGrid entryGrid = this.getControl(MUENTRYENTITY);
                entryGrid.selectRows(0);
                getPageCache().put(ROW, "0");
            }
        }
    }

    /**
     * Collects org ids from the "mul" rows and finds enabled node details whose demand or
     * stock-demand org is among them. It rebuilds the grid from their distinct parent relations.
     * If no parent is found, the grid is left as it was. On success it chooses the row, caches the
     * org range, and refreshes the label, the bill lists and the graph for that row.
     */
    private void loadMulData(Object newValue, Map<String, Object> map) {
        //初始化参数
        List<Long> idList = new ArrayList<>(8);
        MulBasedataDynamicObjectCollection orgrangs = (MulBasedataDynamicObjectCollection) newValue;
        if (orgrangs != null && orgrangs.size() != 0) {
            for (DynamicObject orgrang : orgrangs) {
                idList.add(orgrang.getLong("fbasedataid_id"));
            }
        }
        QFilter qFilter_enable = new QFilter(ENABLE, "=", "1");
        QFilter qFilter_org = new QFilter("demandorg.id", "in", idList).or("stockdemandorg.id", "in", idList);
        DynamicObject[] load = BusinessDataServiceHelper.load(NODEDETAILS, "id,parentdnyid,demandorg,stockdemandorg", new QFilter[]{qFilter_enable, qFilter_org});
        // A set removes duplicates: three detail rows under two relations give two parent ids.
        Set<Long> mulidList = new HashSet<>(8);
        for (DynamicObject dynamicObject : load) {
            mulidList.add(dynamicObject.getLong("parentdnyid"));
        }
        if (mulidList.size() != 0) {
            // The grid is cleared before initMultiorgsupdem, so new row indexes start at 0 and
            // match query positions.
            this.getModel().deleteEntryData(MUENTRYENTITY);
            QFilter qFilter = new QFilter(ID, "in", mulidList);
            if (initMultiorgsupdem(qFilter, map)) {
                if (map != null) {
                    setSelectRow(map);
                } else {
                    i = 1;
                }
                // The org range is written to the cache only when at least one id was collected.
                if (idList.size() != 0) {
                    this.getPageCache().put("orgidList", SerializationUtils.serializeToBase64(idList));
                }
                //显示布局 flex
                getView().setVisible(true, "flexpanelap");
                // Converts the 1-based seq into a 0-based row index, e.g. seq 1 gives row 0.
                int j = i - 1;
                //步骤二标签显示默认为第一条数据
                setStepOneLable(j);
                //默认第一条供应网络数据
                setBillListQf(j);
                //默认显示关系网络
                initRelationalView(j);
            }
        }
    }

    //供应网络显示数据设置
    public void setBillListQf(int row) {
        String muid = getParentId(row);
        QFilter qFilter = new QFilter(PARENTDNYID, "=", muid);
        setBillListFilter(BILLLISTAPS, qFilter, row);
        setBillListFilter(BILLLISTAP, qFilter, row);
    }

    //设置点击前景色
    private void setClickEntiryStyle(int row) {
        // The previous row comes from the cache and defaults to 0. Its style is reset and the new
        // row gets the selected style; nothing happens when both are the same row.
        String befRow = getPageCache().get(ROW);
        int berRow = 0;
        if (befRow != null) {
            berRow = Integer.parseInt(befRow);
        }
        //说明当前点击行与之前选择行相等 不执行
        if (berRow != row) {
            setEntityStyle(berRow, true);
            setEntityStyle(row, false);
        }
    }

    /**
     * A card click changes the selection: it unmarks the cached row, caches and marks the new one,
     * and refreshes the lists, label and graph. btnok checks the chosen relation with checkOrg,
     * returns its id, name and org lists to the parent, and closes.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (CARDENTRYFLEXPANELAP.equals(key)) {
            EntryGrid control = this.getControl(MUENTRYENTITY);
            int[] selectRows = control.getSelectRows();
            // This assumes the grid reports at least one selected row when the card is clicked.
            int row = selectRows[0];
            //当前点击行与之前选择行相等 不执行
            if (!isNodeChange(row)) return;
            //设置当前点击的前景色
            setClickEntiryStyle(row);
            //去掉之前选中
            String befRow = getPageCache().get(ROW);
            // The old row must be read from the cache before it is overwritten two lines below, or
            // the wrong radio would be cleared.
            setRadiofieldValue(Integer.parseInt(befRow), false);
            //设置新点击的
            getPageCache().put(ROW, row + "");
            setRadiofieldValue(row, true);
            control.selectRows(row);
            //显示当前选中组织供应网络数据
            setBillListQf(row);
            //显示选中的组织名和编码
            setStepOneLable(row);
            //默认显示关系网络
            initRelationalView(row);
        } else if ("btnok".equals(key)) {
            EntryGrid control = this.getControl(MUENTRYENTITY);
            int[] selectRows = control.getSelectRows();
            if (selectRows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择多组织供需关系。", "PlanProgramSelectOrgPlugin_2", "mpscmm-msplan-formplugin", new Object[0]));
            }
            int row = selectRows[0];
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MUENTRYENTITY, row);
            Long aLong = entryRowEntity.getLong(MUID);
            String name = entryRowEntity.getString(MUNAME);
            String orgidList = this.getPageCache().get("orgidList");
            List<Long> list = new ArrayList<>(8);
            // checkOrg also fills list with the demand org ids of the matching details, which are
            // returned below.
            if (!checkOrg(aLong, orgidList, list)) {
                throw new KDBizException(ResManager.loadKDString("供应网络不能为空，请先到“多组织供需关系”维护供应网络。", "PlanProgramSelectOrgPlugin_3", "mpscmm-msplan-formplugin", new Object[0]));
            }
            Map<String, Object> map = new HashMap<>();
            map.put(ID, aLong);
            map.put(NAME, name);
            // "orgidList" carries the checked org ids, re-serialized; "orgidList_s" carries the
            // cached range string unchanged, which may be null.
            map.put("orgidList", SerializationUtils.serializeToBase64(list));
            map.put("orgidList_s", orgidList);
            getView().returnDataToParent(map);
            getView().close();
        }
    }

    /**
     * 设置默认选中
     *
     * @param row   行
     * @param isSel 是否选中
     */
    private void setRadiofieldValue(int row, boolean isSel) {
        // Selecting sets radiofield true and radiogroupfield "1"; deselecting clears both to null.
        // Only that row is refreshed, and a missing row is ignored.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(MUENTRYENTITY, row);
        if (entryRowEntity == null) return;
        if (isSel) {
            entryRowEntity.set("radiofield", isSel);
            entryRowEntity.set("radiogroupfield", "1");
        } else {
            entryRowEntity.set("radiofield", null);
            entryRowEntity.set("radiogroupfield", null);
        }
        getView().updateView(MUENTRYENTITY, row);
    }

    /**
     * 该多组织模型的节点是否均为自供应
     *
     * @param aLong     编辑当前的多组织
     * @param orgidList 供需网络范围
     * @param list      返回自供应的组织
     * @return
     */
    private boolean checkOrg(Long aLong, String orgidList, List<Long> list) {
        // Builds the range from the cached ids and queries node details of relation aLong where
        // the demand or stock-demand org is in range. It fails at the first detail whose two org
        // ids differ. Example: details (A,A),(B,B) return true with list [A,B]; a detail (A,B)
        // returns false. No matching detail returns true with an empty list.
        if (orgidList != null) {
            list.addAll((List<Long>) SerializationUtils.deSerializeFromBase64(orgidList));
        }
        QFilter qFilter = new QFilter("demandorg.id", "in", list).or("stockdemandorg.id", "in", list);
        DynamicObjectCollection query = QueryServiceHelper.query(NODEDETAILS, "demandorg.id,stockdemandorg.id", new QFilter[]{new QFilter(PARENTDNYID, "=", aLong.toString()).and(qFilter)});
        // list is cleared only after the query has used it as the range, and is then reused as the
        // output.
        list.clear();
        for (DynamicObject dynamicObject : query) {
            if (!dynamicObject.getString("demandorg.id").equals(dynamicObject.getString("stockdemandorg.id")))
                return false;
            list.add(dynamicObject.getLong("demandorg.id"));
        }
        return true;
    }

    /*
     * 行是否改变: true: 改变 反之
     */
    public boolean isNodeChange(int row) {
        String befRow = getPageCache().get(ROW);
        int berRow = 0;
        if (befRow != null) {
            berRow = Integer.parseInt(befRow);
        }
        if (berRow != row) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * 设置默认背景:选择状态|获取焦点状态  fc ：字体颜色   bc : 背景色
     */
    private void setEntityStyle(int row, boolean isper) {
        /*
        获得iclientview代理
         */
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The client call takes [row, styles keyed by control]. The selected state sets the card
        // panel background to White. The reset state sends an empty card-panel map plus font color
        // Black for the grid.
        Object[] objects = new Object[2];
        //背景色
        Map<String, Map<String, String>> mapEntry = new HashMap<>();
        //前景色
        Map<String, String> map = new HashMap<>(8);
        Map<String, String> map1 = new HashMap<>(8);
        objects[0] = row;
        if (!isper) {
            map1.put(BC, "White");
            mapEntry.put(CARDENTRYFLEXPANELAP, map1);
            objects[1] = mapEntry;
        } else {
            map.put(FC, "Black");
            mapEntry.put(CARDENTRYFLEXPANELAP, map1);
            mapEntry.put(MUENTRYENTITY, map);
            objects[1] = mapEntry;
        }
        // Sends the style change to the client grid through setCustomProperties.
        proxy.invokeControlMethod(MUENTRYENTITY, "setCustomProperties", objects);
    }

    /**
     * Returns "" for a missing row; filters built from it then compare parentdnyid with "".
     */
    public String getParentId(int row) {
        //获取实体分录
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MUENTRYENTITY, row);
        if (entryRowEntity != null) {
            return entryRowEntity.getString(MUID);
        }
        return "";
    }

    /**
     * ANDs the given filter with the row's relation, enable = 1, a non-zero org, and the org being
     * in the cached range. BILLLISTAPS tests stockdemandorg and any other key tests demandorg. The
     * list drops its selection and refreshes.
     */
    private void setBillListFilter(String sign, QFilter qFilter, int row) {
        List<QFilter> qFlist = new ArrayList<>(8);
        BillList billList = this.getControl(sign);
        //传入的过滤条件
        qFlist.add(qFilter);
        String muid = getParentId(row);
        QFilter qFilter_p = new QFilter(PARENTDNYID, "=", muid);
        qFlist.add(qFilter_p);
        qFlist.add(new QFilter(ENABLE, "=", "1"));
        QFilter qFilter_org = null;
        List<Long> idList = getQfOrgList();
        if (BILLLISTAPS.equals(sign)) {
            qFlist.add(new QFilter(STOCKDEMANDORG, "!=", 0));
            qFilter_org = new QFilter(STOCKDEMANDORG, "in", idList);
        } else {
            qFlist.add(new QFilter(DEMANDORG, "!=", 0));
            qFilter_org = new QFilter(DEMANDORG, "in", idList);
        }
        qFlist.add(qFilter_org);
        //设置过滤条件
        billList.setDataPermQFilters(qFlist);
        billList.setClearSelection(true);
        billList.refresh();
    }

    //缓存中的供需关系范围
    private List<Long> getQfOrgList() {
        String org = this.getPageCache().get("orgidList");
        List<Long> idList = new ArrayList<>(8);
        if (org != null) {
            idList = (List<Long>) SerializationUtils.deSerializeFromBase64(org);
        }
        return idList;
    }

    /**
     * 计划方案实体初始化多组织模型实体
     *
     * @param qFilter 过滤年列
     */
    private Boolean initMultiorgsupdem(QFilter qFilter, Map<String, Object> map) {
        // Matches the given relation ids that are also enabled and in status "C". A passed mulid
        // is ORed in, so that relation is listed even without those conditions. On any result, the
        // data panel is shown and one row per result gets its name, number and id. With no result
        // it returns false and changes nothing.
        QFilter qFilter_enable = new QFilter("enable", "=", "1");
        QFilter qFilter_statc = new QFilter("status", "=", "C");
        QFilter qFilter_all = qFilter.and(qFilter_enable).and(qFilter_statc);
        //存在from Id
        if (map != null) {
            Object object = map.get("mulid");
            if (object != null) {
                qFilter_all = qFilter_all.or(new QFilter("id", "=", object));
            }
        }
        DynamicObjectCollection query = QueryServiceHelper.query(MRP_MULTIORGSUPDEM, "id,name,number", new QFilter[]{qFilter_all});
        if (query != null && query.size() != 0) {
            setFlexVis(true);
            // All rows are created in one batch; each returned index is used both as the grid row
            // and as the query position.
            int[] rows = this.getModel().batchCreateNewEntryRow(MUENTRYENTITY, query.size());
            for (int row : rows) {
                this.getModel().setValue(MUNAME, query.get(row).get(NAME), row);
                this.getModel().setValue(MUNUMBER, query.get(row).get(NUMBER), row);
                this.getModel().setValue(MUID, query.get(row).get(ID), row);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both registered lists are bill lists, so the event is cast to the bill-list type. A click
     * with a current row opens that node detail.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) e;
        ListSelectedRow currentRow = evt.getCurrentRow();
        evt.getFieldName();
        if (currentRow != null) {
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            openNodeDetailPage(primaryKeyValue);
        }
    }

    /**
     * Caches the clicked grid row under "row", the key that click() and setClickEntiryStyle read
     * as the previously selected row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        String key = ((CardEntry) evt.getSource()).getKey();
        if (MUENTRYENTITY.equals(key)) {
            getPageCache().put(ROW, row + "");
        }
    }

    /**
     * 打开多组织供需关系细单据的查看页面
     *
     * @param id 主键ID
     */
    private void openNodeDetailPage(Object id) {
        // Opens the clicked node detail as a bill in view status in a modal window, with custom
        // parameter "status" set to false.
        FormShowParameter formShowParameter = null;
        formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(NODEDETAILS);
        ((BillShowParameter) formShowParameter).setPkId(id);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("status", Boolean.FALSE);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 供应网络和需求网络
     *
     * @param row 当前选择行id
     */
    private void initRelationalView(int row) {
        // Maps each demand org (in range, under this relation) to its default supply orgs and
        // makes demand nodes from it. It inverts the map into supply nodes, reconciles orgs
        // present in both, and sends the combined array to the graph. Example: details A←S and B←S
        // give demand nodes A and B, plus supply node S pointing to A and B.
        Map<String, String> idAndName = new HashMap<>(8);
        List<Long> idList = getQfOrgList();
        QFilter Qfilter = new QFilter(DEMANDORG, "in", idList);
        Map<String, Set<String>> map = getSupplyAndDemandOrg(idAndName, Qfilter, row);
        Map<String, OrgNode> orgDemandNodeMap = initOrgNode(map, idAndName, DEMAND);
        //获取供应网络组织数据
        Map<String, Set<String>> nodePointMap = initOrgNodePointId(map);
        Map<String, OrgNode> orgSupplyNodeMap = initOrgNode(nodePointMap, idAndName, SUPPLY);
        //N指One则去除
        pointMine(orgDemandNodeMap, orgSupplyNodeMap);
        OrgNode[] change = changeTpoArray(orgDemandNodeMap, orgSupplyNodeMap);
        initJsonData(change);
    }

    /**
     * Sends an "init" payload to customcontrolap1 with the nodes and display flags; nothing is
     * sent when the control is absent.
     */
    private void initJsonData(OrgNode[] orgNode) {
        CustomControl control = (CustomControl) this.getView().getControl("customcontrolap1");
        if (control == null) return;
        Map<String, Object> paramsMap = new HashMap<>();
        //初始化
        paramsMap.put("action", "init");
        //数据
        paramsMap.put("returnData", orgNode);
        //展开
        paramsMap.put("miniSize", true);
        //刷新
        paramsMap.put("time", TimeServiceHelper.now().toString());
        //语言
        paramsMap.put("isEnglish", false);
        // isEnglish stays false for every language tag except "en-US".
        if ("en-US".equals(Lang.get().getLangTag())) {
            paramsMap.put("isEnglish", true);
        }
        paramsMap.put("hasSearch", false);
        paramsMap.put("isSubmit", false);
        control.setData(paramsMap);
    }

    /**
     * 获取点的汇聚面  供应网络
     *
     * @param map 多个供应组织一个承接组织
     */
    private Map<String, Set<String>> initOrgNodePointId(Map<String, Set<String>> map) {
        Map<String, Set<String>> nodePoint = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> mapEntry : map.entrySet()) {
            //被指向
            String orgId = mapEntry.getKey();
            //承接组织
            Set<String> value = mapEntry.getValue();
            for (String id : value) {
                //存在key 没有新建重复key Set
                if (nodePoint.containsKey(id)) {
                    Set<String> list = nodePoint.get(id);
                    list.add(orgId);
                } else {
                    Set<String> list = new HashSet<>(8);
                    list.add(orgId);
                    nodePoint.put(id, list);
                }
            }
        }
        return nodePoint;
    }

    /**
     * 处理点N指向点的问题
     *
     * @param orgDemandNodeMap 需求网络面数据
     * @param orgSupplyNodeMap 供应网络面数据
     */
    private void pointMine(Map<String, OrgNode> orgDemandNodeMap, Map<String, OrgNode> orgSupplyNodeMap) {
        // For each demand node whose org is also a supply node with targets: if that supply node
        // points only to itself, the supply node is dropped and the demand node gets pointId
        // [itself]. Otherwise the demand node is dropped. Example: supply S→[S] keeps demand S
        // with pointId [S]; supply S→[A,B] removes demand S.
        Iterator<Map.Entry<String, OrgNode>> iterator = orgDemandNodeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, OrgNode> next = iterator.next();
            //需求网络被指向，
            String key = next.getKey();
            OrgNode orgNode_d = next.getValue();
            //供应网络存在被指向组织
            if (orgSupplyNodeMap.containsKey(key)) {
                OrgNode orgNode = orgSupplyNodeMap.get(key);
                String[] pointId = orgNode.getPointId();
                if (pointId.length > 0) {
                    // Arrays.asList is fixed-size, so its entries are copied into an ArrayList
                    // before being set as the pointId.
                    List<String> list = Arrays.asList(pointId);
                    //供应网络范围内自指向不处理
                    if (list.contains(key)) {
                        if (list.size() == 1) {
                            orgSupplyNodeMap.remove(key);
                            List<String> list1 = new ArrayList<>(8);
                            list1.addAll(list);
                            orgNode_d.setPointId(list1.toArray(new String[1]));
                        } else {
                            //重复指向，需求网络清除
                            iterator.remove();
                        }
                    } else {
                        //存在供需网络,则清除需求网络的面
                        iterator.remove();
                    }
                }
            }
        }
    }


    /**
     * Map泛型转换为数据
     *
     * @param orgDemandNodeMap
     * @param orgSupplyNodeMap
     * @return
     */
    private OrgNode[] changeTpoArray(Map<String, OrgNode> orgDemandNodeMap, Map<String, OrgNode> orgSupplyNodeMap) {
        // The array holds demand nodes first, then supply nodes. The order within each group
        // follows HashMap iteration, so it is not stable.
        OrgNode[] orgNodes = new OrgNode[orgDemandNodeMap.size() + orgSupplyNodeMap.size()];
        // This local counter shadows the selected-row field i.
        int i = 0;
        for (Map.Entry<String, OrgNode> mapEntry : orgDemandNodeMap.entrySet()) {
            orgNodes[i] = mapEntry.getValue();
            i++;
        }
        for (Map.Entry<String, OrgNode> mapEntry : orgSupplyNodeMap.entrySet()) {
            orgNodes[i] = mapEntry.getValue();
            i++;
        }
        return orgNodes;
    }

    /**
     * @return Map<String ,Set>
     */
    private Map<String, Set<String>> getSupplyAndDemandOrg(Map<String, String> idAndName, QFilter qFilter, int row) {
        // Reads enabled node details of the row's relation that pass the extra filter. It skips
        // details whose demand org id is null, empty or "0". It records names for both demand and
        // supply orgs and groups supply ids per demand org. Example: (A,S1),(A,S2),(B,"") give
        // {A:{S1,S2}, B:{}}.
        Map<String, Set<String>> map = new HashMap<>(8);
        String muid = getParentId(row);
        DynamicObjectCollection query = QueryServiceHelper.query(NODEDETAILS, "id,demandorg,demandorg.id,demandorg.name,defaultsupply.defaultsupplyorg.id,defaultsupply.defaultsupplyorg.name,nodenumber", new QFilter[]{new QFilter(PARENTDNYID, "=", muid).and(ENABLE, "=", "1"), qFilter});
        for (DynamicObject dynamicObject : query) {
            //需求网络面参数
            String demandorgid = dynamicObject.getString("demandorg.id");
            String demandorgName = dynamicObject.getString("demandorg.name");
            //默认供应组织参数
            String defaultsupplyorgId = dynamicObject.getString("defaultsupply.defaultsupplyorg.id");
            String defaultsupplyorgName = dynamicObject.getString("defaultsupply.defaultsupplyorg.name");
            if (demandorgid != null && !demandorgid.isEmpty() && !"0".equals(demandorgid)) {
                idAndName.put(demandorgid, demandorgName);
                idAndName.put(defaultsupplyorgId, defaultsupplyorgName);
                //需求组织已存在，收集供应组织到List
                if (map.containsKey(demandorgid)) {
                    Set<String> list = map.get(demandorgid);
                    list.add(defaultsupplyorgId);
                } else {
                    Set<String> list = new HashSet<>(8);
                    // Only the first detail for a demand org is checked for an empty supplier;
                    // later details add their supplier id as read.
                    if (defaultsupplyorgId != null && !defaultsupplyorgId.isEmpty()) {
                        list.add(defaultsupplyorgId);
                    }
                    map.put(demandorgid, list);
                }
            }
        }
        return map;
    }

    /**
     * 用于初始化节点面
     *
     * @param nodePointMap 节点面的内容
     * @param idAndName    节点面的组织id 和组织名称
     * @param sign         标记供应网络或需求网络
     * @return
     */
    private Map<String, OrgNode> initOrgNode(Map<String, Set<String>> nodePointMap, Map<String, String> idAndName, String sign) {
        // Builds one node per map key, with a name from idAndName that is null when unknown.
        // Supply nodes store the set as pointId, and all other nodes store it as beDirectedId.
        Map<String, OrgNode> orgNodeMap = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> mapEntry : nodePointMap.entrySet()) {
            //被指向
            String orgId = mapEntry.getKey();
            Set<String> value = mapEntry.getValue();
            OrgNode orgNode = new OrgNode(sign);
            orgNode.setId(String.valueOf(orgId));
            orgNode.setName(idAndName.get(orgId));
            String[] pointId = value.toArray(new String[value.size()]);
            if (SUPPLY.equals(sign)) {
                orgNode.setPointId(pointId);
            } else {
                orgNode.setBeDirectedId(pointId);
            }
            orgNodeMap.put(orgId, orgNode);
        }
        return orgNodeMap;
    }
}
