/*
 * Lists every property of a chosen entity object in the entryentityinfo grid, and on request
 * exports the same rows as a spreadsheet. Both buttons run doSearchInfo. It reads entity metadata
 * by the object's number, and buildDataEntityData walks the property tree recursively into rows of
 * name, key, type and database field. populateEntryEntity replaces the grid with those rows. For
 * an export, exportData then prepends a localized header row and hands everything to ExportHelper.
 */
package kd.mpscmm.msplan.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msplan.business.helper.ExportHelper;

/**
 * 获取单据对象属性
 */
public class GetFieldsFormPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * 查询按钮
     */
    private static final String BUTTON_GETINFO = "getinfo";

    /**
     * 导出按钮
     */
    private static final String BUTTON_EXPORTENTRYDATA = "exportentrydata";

    /**
     * 表格字段
     */
    private static final String[] fields = {"propertynameinfo", "propertykeyinfo", "typeinfo", "databasefield"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BUTTON_GETINFO});
        this.addClickListeners(new String[]{BUTTON_EXPORTENTRYDATA});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            Button bt = (Button) evt.getSource();
            String keyValue = bt.getKey();
            if (BUTTON_GETINFO.equals(keyValue)) {
                this.doSearchInfo(false);
            } else if (BUTTON_EXPORTENTRYDATA.equals(keyValue)) {
                this.doSearchInfo(true);
            }
        }
    }

    /**
     * 查询单据字段
     */
    private void doSearchInfo(boolean isExport) {
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("entityobj");
        if (dynamicObject == null) {
            // Clearing the grid keeps rows from an earlier lookup from staying on screen when no
            // object is chosen.
            this.getModel().deleteEntryData("entryentityinfo");
            this.getView().showTipNotification(ResManager.loadKDString("请填写需要查询的单据对象。", "GetFieldsFormPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }
        String entityobjNumber = dynamicObject.getString("number");
        IDataEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityobjNumber);
        List<List<String>> resultList = new ArrayList<>(16);
        // 获取业务单据字段
        this.buildDataEntityData(mainEntityType.getProperties(), resultList);
        // The grid is filled before exporting, because exportData decides whether there is data by
        // reading the grid.
        this.populateEntryEntity(resultList, fields, "entryentityinfo");
        // 导出
        if (isExport) {
            this.exportData(resultList);
        }
    }

    /**
     * 导出数据
     *
     * @param resultList 导出的数据
     */
    private void exportData(List<List<String>> resultList) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentityinfo");
        // An object with no properties yields an empty grid, so the export stops here with a tip.
        if (entryentity == null || entryentity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "GetFieldsFormPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }
        List<List<String>> excel = new ArrayList<>(16);
        List<String> listName = new ArrayList<>(16);
        listName.add(ResManager.loadKDString("属性名称", "GetFieldsFormPlugin_2", "mpscmm-msplan-formplugin", new Object[0]));
        listName.add(ResManager.loadKDString("属性标识", "GetFieldsFormPlugin_3", "mpscmm-msplan-formplugin", new Object[0]));
        listName.add(ResManager.loadKDString("类型", "GetFieldsFormPlugin_4", "mpscmm-msplan-formplugin", new Object[0]));
        listName.add(ResManager.loadKDString("数据库字段", "GetFieldsFormPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
        excel.add(listName);
        // The header has the same four-column order as the data rows, so each column lines up with
        // its title.
        excel.addAll(resultList);
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        // Month and day as two digits each, giving a suffix such as "_" plus four digits that is
        // inserted into the file name's %s placeholder.
        String dateStr = sdf.format(new Date());
        String suffix = "_".concat(dateStr);
        ExportHelper.export(excel, String.format(ResManager.loadKDString("单据对象字段%s", "GetFieldsFormPlugin_7", "mpscmm-msplan-formplugin", new Object[0]), suffix), this.getView());
    }

    /**
     * 获取单据字段属性
     *
     * @param propertyCollection 单据属性集合
     * @param resultList 查询结果集
     */
    private void buildDataEntityData(DataEntityPropertyCollection propertyCollection, List<List<String>> resultList) {
        List<IDataEntityProperty> list = new LinkedList<>();
        List<String> propertyList = null;
        // Plain properties are written first, in collection order, and entry properties are held
        // back, so each level lists its own fields before any entry block.
        for (IDataEntityProperty pro : propertyCollection) {
            String name = pro.getName();
            String alias = pro.getAlias();
            String type = pro.getPropertyType() != null ? pro.getPropertyType().getSimpleName() : "";
            String displayName = pro.getDisplayName() != null ? pro.getDisplayName().toString() : "";
            if (pro instanceof EntryProp) {
                list.add(pro);
            } else {
                propertyList = new ArrayList<>(16);
                propertyList.add(displayName);
                propertyList.add(name);
                propertyList.add(type);
                // The alias fills the database field column.
                propertyList.add(alias);
                resultList.add(propertyList);
            }

        }
        for (IDataEntityProperty property : list) {
            EntryProp entryProp = (EntryProp) property;
            DataEntityPropertyCollection entryProperties = entryProp._collectionItemPropertyType.getProperties();
            propertyList = new ArrayList<>(16);
            propertyList.add(entryProp.getDisplayName() + "");
            propertyList.add(entryProp.getName());
            // An entry header row has three values, leaving its database field column empty.
            propertyList.add("EntryProp");
            resultList.add(propertyList);
            // Recursion is depth-first: each entry's header row is followed by all of its child
            // properties, and nested entries repeat the same pattern.
            this.buildDataEntityData(entryProperties, resultList);
        }
    }

    /**
     * 填充单据行
     *
     * @param resultList 数据集
     * @param fields 字段
     * @param entryKey 分录标识
     */
    private void populateEntryEntity(List<List<String>> resultList, String[] fields, String entryKey) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter tvs = new TableValueSetter(fields);
        for (List<String> result : resultList) {
            // Values are matched to fields by position, so a four-value row fills all columns and
            // a three-value entry row leaves databasefield empty.
            tvs.addRow(result.toArray());
        }
        // Existing rows are deleted first, so each lookup replaces the grid rather than appending
        // to it.
        model.deleteEntryData(entryKey);
        model.batchCreateNewEntryRow(entryKey, tvs);
        this.getView().updateView(entryKey);
        EntryGrid entryentityinfo = (EntryGrid) this.getControl("entryentityinfo");
        if(entryentityinfo != null){
            // The grid returns to the first page so a new result is not shown starting from a page
            // left over from an earlier one.
            entryentityinfo.setPageIndex(1);
        }
    }
}
