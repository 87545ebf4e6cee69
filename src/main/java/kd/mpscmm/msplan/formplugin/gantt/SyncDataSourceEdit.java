/*
 * Drives a dialog that copies the parent form's data-source configuration onto one or more other
 * saved gantt data sources. The OK button checks that targets and at least one entry checkbox are
 * selected, then asks for confirmation. The confirm callback gathers the checked entries and
 * sub-entries and loads the targets by id. Inside one transaction it merges the parent's rows into
 * each target's rows, stamps the modifier and time, and saves all targets together. The parent
 * view supplies the source data throughout, so the dialog only works when opened from a form
 * holding those entries.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.consts.SyncDataSourceConst;
import kd.mpscmm.common.util.FiledSetUtil;

/**
 * Acts both as the form plugin and as the F7 listener for the target selector, so the selector's
 * lookup can read the parent view's task entity.
 */
public class SyncDataSourceEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject event) {
        BasedataEdit datasource = this.getControl("datasource");
        if (datasource != null){
            datasource.addBeforeF7SelectListener(this);
        }
        this.addClickListeners("btnok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(StringUtils.equals(name, "datasource")){
            return;
        }
        ChangeData[] changeData = e.getChangeSet();
        boolean isOpen = (boolean)changeData[0].getNewValue();

        if(StringUtils.equals(name, "crossset")){
            this.getView().setVisible(isOpen,"crosscontententry","crossmoveentry", "crossiconset");
        }else if(StringUtils.equals(name, "entityfilter")){
            this.getView().setVisible(isOpen,"subentryentity");
        }
    }

    @Override
    public void afterBindData(EventObject event) {
       // Hides the cross-task sections and the entity sub-entry on every bind, so they start
       // hidden until crossset or entityfilter is switched on.
       this.getView().setVisible(false,"crosscontententry","crossmoveentry", "crossiconset", "subentryentity");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String sourceID = evt.getProperty().getName();
        if (sourceID.equals("datasource")) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject taskEntity = (DynamicObject)this.getView().getParentView().getModel().getValue("taskentity");
            showParameter.setShowApproved(false);
            showParameter.setCustomParam("taskEntity", taskEntity.getString("number"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(StringUtils.equals("btnok", key)){
            MulBasedataDynamicObjectCollection datasource = (MulBasedataDynamicObjectCollection)this.getModel().getValue("datasource");
            // 获取设置的数据源个数
            if(datasource == null || datasource.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要同步的数据源。", "SyncDataSourceEdit_2", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }

            // 获取被选择的选项
            boolean isopen = false;
            // Stops at the first checked entry, so isopen ends true only if at least one entry is
            // selected.
            for (String entryName : SyncDataSourceConst.ENTRYNAMELIST) {
                isopen = (boolean)this.getModel().getValue(entryName);
                if(isopen){
                    break;
                }
            }

            if(!isopen){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要同步的数据源页签。", "SyncDataSourceEdit_3", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }


            String message = ResManager.loadKDString("数据源同步将以当前数据源的配置覆盖所选数据源，是否继续？", "SyncDataSourceEdit_1", "mpscmm-msplan-formplugin", new Object[0]);
            // The callback id must match the one tested in confirmCallBack, or the sync never
            // runs.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncDataSource", this);
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, confirmCallBacks);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if(messageBoxClosedEvent.getCallBackId().equals("syncDataSource") && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
            MulBasedataDynamicObjectCollection datasource = (MulBasedataDynamicObjectCollection)this.getModel().getValue("datasource");

            // 被选择的选项
            List<String> newEntryNameList = new ArrayList(10);
            Map<String, List<String>> subEntryMap = new HashMap<>();

            for (String entryName : SyncDataSourceConst.ENTRYNAMELIST) {
                boolean isopen = (boolean)this.getModel().getValue(entryName);
                if(isopen){
                    newEntryNameList.add(entryName);
                    // 设置子选项
                    List<String> subEntries = SyncDataSourceConst.map.get(entryName);
                    if (subEntries == null){
                        continue;
                    }

                    List<String> subEntryNames = new ArrayList<>(subEntries.size());
                    for (String subEntry : subEntries) {
                        isopen = (boolean)this.getModel().getValue(subEntry);
                        if(isopen){
                            subEntryNames.add(subEntry);
                        }
                    }
                    if(subEntryNames.size() > 0){
                        subEntryMap.put(entryName, subEntryNames);
                    }
                }
            }

            // One timestamp is taken so every target saved in this run gets the same modifytime.
            Date date = new Date();
            int size = datasource.size();
            List<Long> idlist = new ArrayList<>(size);


            // Each selected row wraps the referenced data source under fbasedataid; only its id is
            // kept, and the full objects are reloaded below.
            for (DynamicObject object : datasource) {
                DynamicObject ganttDataSource = object.getDynamicObject("fbasedataid");
                idlist.add(ganttDataSource.getLong("id"));
            }

            // Loads the targets as msplan_gantt_source objects so their entry collections can be
            // edited and saved.
            IDataEntityType dataType = BusinessDataServiceHelper.newDynamicObject("msplan_gantt_source").getDataEntityType();
            DynamicObject[] ganttDataSources = BusinessDataServiceHelper.load(idlist.toArray(), dataType);

            // Every target is saved in one transaction. Any throwable marks it for rollback and is
            // rethrown, so no target is half-updated and the success steps below are skipped.
            try(TXHandle txHandle = TX.required("syncDataSource")) {
                try {
                    // For each target and each checked entry, every parent row is matched against
                    // the target's rows using the key fields in filedMap.
                    for (DynamicObject ganttDataSource : ganttDataSources) {
                        for (String entryName : newEntryNameList) {
                            // 直接获取实体中的值
                            DynamicObjectCollection presentEntrys = getView().getParentView().getModel().getEntryEntity(entryName);
                            // 需要修改的实体
                            DynamicObjectCollection newEntrys = ganttDataSource.getDynamicObjectCollection(entryName);
                            // 实体字段
                            List<String> fields = SyncDataSourceConst.filedMap.get(entryName);
                            // 两层循环循环
                            for (DynamicObject presentEntry : presentEntrys) {
                                // Records whether any target row matched this parent row; if none
                                // did, the row is appended below.
                                boolean flag = false;

                                for (DynamicObject newEntry : newEntrys) {
                                    // Counts key fields that match. A field matches when both
                                    // values are null, both are base data with the same number, or
                                    // their string forms are equal. Example with fields [a,b]:
                                    // parent (null,X) and target (null,X) give index 2, a match.
                                    // Target (Y,X) skips a because only one value is null, so
                                    // index stays 1 and there is no match.
                                    int index = 0;
                                    for (String field : fields) {
                                        if (newEntry.get(field) == null && presentEntry.get(field) == null){
                                            index++;
                                            continue;
                                        }else if (newEntry.get(field) == null || presentEntry.get(field) == null){
                                            continue;
                                        }else if (newEntry.get(field) instanceof DynamicObject && presentEntry.get(field) instanceof DynamicObject){
                                            if(newEntry.getDynamicObject(field).getString("number").equals(presentEntry.getDynamicObject(field).getString("number"))){
                                                index++;
                                            }
                                        }else {
                                            if(newEntry.getString(field).equals(presentEntry.getString(field))){
                                                index++;
                                            }
                                        }
                                    }
                                    // 有相同行
                                    if(index == fields.size()){
                                        // Copies all fields except noSetFileds onto the matched
                                        // row, then replaces only the checked sub-entries. The
                                        // loop does not break, so every matching target row is
                                        // updated.
                                        FiledSetUtil.setFiledData(presentEntry, newEntry, SyncDataSourceConst.noSetFileds);
                                        setSubEntryData(newEntry, subEntryMap.get(entryName), SyncDataSourceConst.noSetFileds, presentEntry);
                                        flag = true;
                                    }
                                }
                                if(!flag){
                                    // The appended row gets seq equal to the new row count. For
                                    // example, if the target had 3 rows, the new row's seq is 4.
                                    DynamicObject newRow = newEntrys.addNew();
                                    FiledSetUtil.setFiledData(presentEntry, newRow, SyncDataSourceConst.noSetFileds);
                                    newRow.set("seq", newEntrys.size());
                                    // A new row receives every sub-entry listed in
                                    // SyncDataSourceConst.map for this entry, not just the checked
                                    // ones.
                                    setSubEntryData(newRow, SyncDataSourceConst.map.get(entryName), SyncDataSourceConst.noSetFileds, presentEntry);
                                }
                            }
                            // Writes the edited collection back onto the target before moving to
                            // the next entry.
                            ganttDataSource.set(entryName, newEntrys);
                        }
                        ganttDataSource.set("modifier", RequestContext.get().getCurrUserId());
                        ganttDataSource.set("modifytime", date);

                        // The highlight colour is a header field, so it is copied separately
                        // whenever the highlight entry is checked.
                        if(newEntryNameList.contains("highlightgroupentry")){
                            ganttDataSource.set("highcolorvalue", getView().getParentView().getModel().getValue("highcolorvalue"));
                        }
                        if(newEntryNameList.contains("colorentryentity")){
                            // Colour rows are cleared and rebuilt from the parent's six colour
                            // fields. This replaces whatever the key-field merge above left in
                            // this entry.
                            DynamicObjectCollection colorentrycolls = (DynamicObjectCollection)getView().getParentView().getModel().getValue("colorentryentity");
                            DynamicObjectCollection colls = ganttDataSource.getDynamicObjectCollection("colorentryentity");
                            colls.clear();

                            for (DynamicObject obj : colorentrycolls) {
                                DynamicObject newObj = colls.addNew();
                                newObj.set("colorconditon",obj.get("colorconditon"));
                                newObj.set("colorvalue", obj.get("colorvalue"));
                                newObj.set("color", obj.get("color"));
                                newObj.set("remark", obj.get("remark"));
                                newObj.set("colorcondfilter", obj.get("colorcondfilter"));
                                newObj.set("colorcondfilter_tag", obj.get("colorcondfilter_tag"));
                            }

                        }
                    }

                    // One save call covers all targets, so a failure in any of them rolls back the
                    // whole batch.
                    SaveServiceHelper.save(ganttDataSources);
                } catch (Throwable throwable) {
                    txHandle.markRollback();
                    throw throwable;
                }

                // Runs only after a successful save. It invokes the syncdatasource operation,
                // sends the success text to the parent, and closes the dialog.
                this.getView().invokeOperation("syncdatasource");
                this.getView().returnDataToParent(ResManager.loadKDString("同步成功。", "SyncDataSourceEdit_4", "mpscmm-msplan-formplugin", new Object[0]));
                this.getView().close();
            }
        }
    }

    private void setSubEntryData(DynamicObject newEntry, List<String> subEntryNameList, List<String> noSetFileds, DynamicObject presentEntry){
        // Replaces each named sub-entry on the target row with a copy of the parent row's
        // sub-entry, skipping noSetFileds. A null list leaves the sub-entries untouched.
        if(subEntryNameList == null){
            return;
        }

        // 两层循环循环
        for (String subEntryName : subEntryNameList) {
            // 直接获取实体中的值
            DynamicObjectCollection subPresentEntrys = presentEntry.getDynamicObjectCollection(subEntryName);
            // 需要修改的实体
            DynamicObjectCollection subNewEntrys = newEntry.getDynamicObjectCollection(subEntryName);
            // Clearing first means the target's existing sub-rows are dropped rather than merged,
            // so its sub-entry ends up holding only the copied rows.
            subNewEntrys.clear();
            FiledSetUtil.setEntryDatas(subPresentEntrys,subNewEntrys, noSetFileds);
            newEntry.set(subEntryName, subNewEntrys);
        }
    }
}
