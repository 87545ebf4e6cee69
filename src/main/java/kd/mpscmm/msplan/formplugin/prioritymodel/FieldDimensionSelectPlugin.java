/*
 * Runs a pop-up that lists the fields of one bill entity, lets the user pick some, and returns
 * them to the caller. After binding, it loads the entity given by the "entityId" custom parameter
 * and fills the entry grid with one row per qualifying field. It keeps those rows in `entrys` for
 * searching, then preselects the ids in the comma-separated "fieldKeyValues" parameter. The
 * current picks live in the page cache under "valueTextItems" as a JSON list of ValueTextItem
 * (field id, field name). Row clicks and removals from the F7 selected list keep that cache in
 * step. OK returns the cached picks to the parent as an id-to-name map and closes the form.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 优先级模型配置字段弹窗
 */
public class FieldDimensionSelectPlugin extends AbstractFormPlugin implements F7SelectedListRemoveListener,
        RowClickEventListener, SearchEnterListener {

    public static final String BTNOK = "btnok";
    public static final String F7SELECTEDLISTAP = "f7selectedlistap";
    public static final String ENTRYENTITY = "entryentity";
    public static final String SEARCHAP = "searchap";

    /**
     * Set only in initEntryentity; search filters from this collection, not from the grid.
     */
    private DynamicObjectCollection entrys;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        F7SelectedList f7SelectedList = getControl(F7SELECTEDLISTAP);
        if (f7SelectedList != null) {
            f7SelectedList.addF7SelectedListRemoveListener(this);
            // The same handler serves single removal and remove-all; RemoveClick tells them apart
            // by whether the event param is null.
            f7SelectedList.addF7SelectedListRemoveAllListener(this);
        }
        // 注册分录行单击监听
        EntryGrid entryentity = this.getControl(ENTRYENTITY);
        if (entryentity != null) {
            entryentity.addRowClickListener(this);
        }
        //注册查询监听
        Search serach = this.getControl(SEARCHAP);
        if (serach != null){
            serach.addEnterListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        // LinkedHashMap keeps the returned fields in the order they were picked.
        Map<String, Object> params = new LinkedHashMap<String, Object>(16);
        String key = btn.getKey();
        // 点击确定按钮
        if (BTNOK.equals(key)) {
            //取出缓存中的标记
            String values = this.getPageCache().get("valueTextItems");
            if (StringUtils.isNotEmpty(values)) {
                List<ValueTextItem> valueTextItems = JSON.parseArray(values, ValueTextItem.class);
                for (Iterator valueTextItemsIterator = valueTextItems.iterator(); valueTextItemsIterator.hasNext();){
                    ValueTextItem valueTextItem = (ValueTextItem) valueTextItemsIterator.next();
                    // A repeated field id would overwrite the earlier entry; initF7selectedlistap
                    // keeps ids unique.
                    params.put(valueTextItem.getValue(), valueTextItem.getText());
                }
            }
            //返回数据到父页面
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter =  this.getView().getFormShowParameter();
        // 获取传递的参数
        Map<String, Object> parameterParams = parameter.getCustomParams();
        Object entityId = parameterParams.get("entityId");
        if(entityId != null){
            // The entity is loaded from bos_entityobject; its primary key is then used in
            // initEntryentity as the entity number.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entityId,
                    "bos_entityobject");
            initEntryentity(dynamicObject);
        }
        String fieldKeyValues = (String) parameterParams.get("fieldKeyValues");
        if (StringUtils.isNotBlank(fieldKeyValues)) {
            // Preselection runs after initEntryentity so the rows to select already exist.
            selectEntryentityRows(fieldKeyValues);
        }
    }

    /**
     * 查询监听
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        //得到查询的文本
        String searchText = searchEnterEvent.getText();
        // Non-empty text is compiled as a regular expression and searched with find() in each
        // field's name and id. A hit on either keeps the row, so "qty" keeps "baseqty". Text that
        // is not a valid expression makes Pattern.compile throw. Empty text restores every row.
        if(StringUtils.isNotEmpty(searchText)){
            Set<String> set = new HashSet<>(16);
            //遍历字段集合
            for (DynamicObject dy : entrys){
                String fieldname = dy.getString("fieldname");
                String fieldid = dy.getString("fieldid");
                //正则匹配
                Pattern pattern = Pattern.compile(searchText);
                Matcher matcherFieldname = pattern.matcher(fieldname);
                Matcher matcherFieldid = pattern.matcher(fieldid);

                if (matcherFieldname.find() || matcherFieldid.find()){
                    set.add(fieldid);
                }
            }
            this.buildEntryentity(entrys,set);
        }else {
            this.buildEntryentity(entrys,null);
        }
    }

    /*
     * 加载分录
     */
    private void buildEntryentity(DynamicObjectCollection entrys,Set<String> set) {
        // The grid is cleared before the null or empty check, so an empty source leaves an empty
        // grid.
        this.getModel().deleteEntryData("entryentity");
        if (entrys == null || entrys.isEmpty()) {
            return;
        }

        //批量新增数据
        EntryGrid entryGrid = this.getControl("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) entryGrid.getModel();
        // Rows are gathered in a TableValueSetter and added in one batch between beginInit and
        // endInit, then the grid is refreshed.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[] { "fieldid", "fieldname", "fieldtype", "billnumber", "billname" });
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dynamicObject = entrys.get(i);
            String fieldid = dynamicObject.getString("fieldid");
            // A null set means no filtering; otherwise only field ids in the set are kept.
            // Afterwards the grid holds only these rows, so later selected indexes refer to the
            // filtered list.
            if (set == null || set.contains(fieldid)){
                String fieldname = dynamicObject.getString("fieldname");
                String fieldtype = dynamicObject.getString("fieldtype");
                String billnumber = dynamicObject.getString("billnumber");
                String billname = dynamicObject.getString("billname");
                vs.addRow(new Object[] { fieldid, fieldname, fieldtype, billnumber, billname });
            }
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 分录行单击监听
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
       // Each click adds any selected rows not yet in the cached picks; it never removes picks for
       // rows that were deselected.
       this.initF7selectedlistap();
    }

    /**
     * 初始化字段分录
     * @param entity 单据实体
     */
    private void initEntryentity(DynamicObject entity) {
        this.getModel().deleteEntryData("entryentity");
        // Each field row is built from the MainEntityType found by this primary key.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType((String) entity.getPkValue());

        if (dataEntityType != null) {
            // 过滤掉基础资料、无别名的字段以及编码和名称
            Map<String, EntityType> allFields = dataEntityType.getAllEntities();
            // The rows follow this HashSet's iteration order, not the field order in the metadata.
            Set<String> fieldSet = new HashSet(allFields.size());
            for (Map.Entry<String, EntityType> entry : allFields.entrySet()) {
                EntityType mainEntity = entry.getValue();
                // Only main entity types in getAllEntities are scanned, through their getFields
                // map.
                if ((mainEntity instanceof MainEntityType)) {
                    Collection<IDataEntityProperty> propertyColl = ((MainEntityType) mainEntity).getFields().values();
                    for (IDataEntityProperty property : propertyColl) {
                        // Keeps fields that are not base-data properties, have a non-blank alias
                        // and are not named "number" or "name".
                        if (!(property instanceof  BasedataProp) && StringUtils.isNotBlank(property.getAlias())
                                && !"number".equals(property.getName()) && !"name".equals(property.getName())) {
                            fieldSet.add(property.getName());
                        }
                    }
                }
            }
            if (fieldSet.size() > 0) {
                // 新增行
                this.getModel().batchCreateNewEntryRow("entryentity", fieldSet.size());
                int rowIndex = 0;
                for (Iterator<String>  fieldIterator = fieldSet.iterator();fieldIterator.hasNext();) {
                    String field = fieldIterator.next();
                    // 填值
                    this.buildRow(dataEntityType, rowIndex++, field, entity);
                }
            }
            // Keeps the filled rows as the unfiltered source for search.
            entrys = this.getModel().getEntryEntity("entryentity");
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 填值
     *
     * @param dataEntityType
     * @param rowIndex
     * @param field
     * @param entity
     */
    private void buildRow(MainEntityType dataEntityType, int rowIndex, String field, DynamicObject entity) {
        DynamicProperty findProperty = (DynamicProperty) dataEntityType.findProperty(field);
        // 字段标识
        this.getModel().setValue("fieldid", field, rowIndex);
        if (findProperty.getParent() instanceof EntryType) {
            EntryType entry = (EntryType) findProperty.getParent();
            // --标识单据体字段ID 格式：单据体key.字段key
            this.getModel().setValue("fieldid", entry.getName() + '.' + field, rowIndex);
        } else {
            // 字段标识
            this.getModel().setValue("fieldid", field, rowIndex);
        }
        // 字段名称
        LocaleString displayName = findProperty.getDisplayName();
        this.getModel().setValue("fieldname",displayName ,rowIndex);
        // 字段类型
        String dataType = BillFieldEntityHelper.getMetaDataFieldType(findProperty);
        this.getModel().setValue("fieldtype", dataType, rowIndex);
        // 单据标识
        this.getModel().setValue("billnumber", entity.getString("number"), rowIndex);
        // 单据名称
        this.getModel().setValue("billname", entity.getString("name"), rowIndex);
    }

    /**
     * 选中传递过来的标识
     *
     * @param fieldKeyValues 字段标识
     */
    private void selectEntryentityRows(String fieldKeyValues) {
        // Splits on commas and matches ids exactly without trimming, so "a, b" looks for " b".
        String[] values = fieldKeyValues.split(",");
        List<String> list = Arrays.asList(values);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        List<Integer> selectRows = new ArrayList();
        for (Iterator entryIterator = entrys.iterator(); entryIterator.hasNext();) {
            DynamicObject entry = (DynamicObject) entryIterator.next();
            if (list.contains(entry.getString("fieldid"))) {
                // seq is 1-based and grid indexes are 0-based, so seq 3 selects row 2.
                selectRows.add(entry.getInt("seq") - 1);
            }
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.selectRows(selectRows.stream().mapToInt(Integer::valueOf).toArray(), 0);
        // Adds the preselected rows to the F7 list and the cache.
        this.initF7selectedlistap();
    }

    /**
     * 获取缓存中的标记
     *
     * @return 标记 List<ValueTextItem>
     */
    public List<ValueTextItem> getCurrentValueItems(){
        String values = this.getPageCache().get("valueTextItems");
        List<ValueTextItem> valueTextItems = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(values)) {
            valueTextItems = JSON.parseArray(values, ValueTextItem.class);
        }
        // Returns a new mutable empty list when nothing is cached, so callers may add to it.
        return valueTextItems;
    }

    /**
     * 初始化F7上的呈现字段
     */
    private void initF7selectedlistap() {
        List<ValueTextItem> valueTextItems = getCurrentValueItems();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        F7SelectedList f7SelectedList = this.getView().getControl(F7SELECTEDLISTAP);
        // 保存值
        int[] rows = entryGrid.getSelectRows();
        for (int index = 0; index < rows.length; index++) {
            int i = rows[index];
            String fileldis = entrys.get(i).getString("fieldid");
            // Field ids already cached are skipped, keeping each id once.
            boolean isMatch = valueTextItems.stream().anyMatch(t -> StringUtils.equals(t.getValue(), fileldis));
            if (!isMatch) {
                ValueTextItem item = new ValueTextItem(entrys.get(i).getString("fieldid"),
                        entrys.get(i).getString("fieldname"));
                valueTextItems.add(item);
            }
        }
        // 动态将选中的设为显示字段
        f7SelectedList.addItems(valueTextItems);
        // 缓存选中的字段
        this.getPageCache().put("valueTextItems", JSON.toJSONString(valueTextItems));
    }


    /**
     * 快速删除响应事件
     *
     * @param f7SelectedListRemoveEvent
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        // 获取分录控件
        EntryGrid entryGrid = this.getControl("entryentity");
        // A non-null param is the removed item's value, which is the field id; null means
        // remove-all.
        if (f7SelectedListRemoveEvent.getParam() != null) {
            String param = (String) f7SelectedListRemoveEvent.getParam();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            for (Iterator rowIterator = entrys.iterator(); rowIterator.hasNext();) {
                DynamicObject entry = (DynamicObject) rowIterator.next();
                // 取消对应行的选中状态
                if (StringUtils.equals(entry.getString("fieldid"), param)) {
                    // Rebuilds the selection without the matching row: selected [0, 2, 5] with the
                    // removed field at seq 3 becomes [0, 5].
                    List<Integer> rows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toList());
                    rows = rows.stream().filter(f -> entry.getInt("seq") - 1 != f).collect(Collectors.toList());
                    entryGrid.selectRows(rows.stream().mapToInt(Integer::valueOf).toArray(), 0);
                    // Only the first row with that field id is handled.
                    break;
                }
            }

            String values = this.getPageCache().get("valueTextItems");
            if (StringUtils.isNotEmpty(values)) {
                List<ValueTextItem> valueTextItems = JSON.parseArray(values, ValueTextItem.class);
                // 从缓存的已选项中移除该字段
                valueTextItems.removeIf(f -> StringUtils.equals(param, f.getValue()));
                this.getPageCache().put("valueTextItems", JSON.toJSONString(valueTextItems));
            }
        } else {
            // 当删除全部时，同时清除缓存，和分录的选中效果
            entryGrid.clearEntryState();
            this.getPageCache().remove("valueTextItems");
        }
    }
}
