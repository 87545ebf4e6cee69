/*
 * Keeps the calculation-parameter records in line with CfgItemEnum. The init operation only opens
 * a Yes/No confirmation, and the sync runs in confirmCallBack after Yes. Records are matched to
 * enum constants by their number. A matched record gets its name refreshed and is saved. An
 * unmatched constant gets a new record, and the list is then refreshed.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.enums.CfgItemEnum;

/**
 * SQL工具汇总计算-参数配置 列表插件
 */
public class MetaSqlToolCalcSetListPlugin extends AbstractListPlugin {

    private static final String ENTITY = "msplan_metasql_calcset";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String PARAMTYPE = "paramtype";
    private static final String PARAM = "param";
    private static final String INIT = "init";
    private static final String REFRESH = "refresh";

    /**
     * 操作前
     * @param e
     */
    @Override
    public void beforeDoOperation (BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        // The operation is not cancelled here; the confirmation only sets off the callback below.
        if (INIT.equals(operateKey)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(INIT);
            getView().showConfirm(ResManager.loadKDString("是否初始化计算参数？", "MetaSqlToolCalcSetListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 弹窗回调事件
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack (MessageBoxClosedEvent messageBoxClosedEvent) {
        if (INIT.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 枚举
            CfgItemEnum[] env = CfgItemEnum.values();
            // 记录库中不存在的枚举项
            List<CfgItemEnum> cfgItemEnumList = new ArrayList<>(2);
            // 所有枚举项信息
            DynamicObject[] arr = BusinessDataServiceHelper.load(ENTITY, "id,name,number,param,paramtype", new QFilter[]{new QFilter(NUMBER, "is not null", "")});
            // 遍历枚举项 找到库中的数据
            for (CfgItemEnum em : env) {
                boolean flag = false;
                for (DynamicObject dynamicObject : arr) {
                    // A record matches when its number equals the constant's name; only the first
                    // match is updated, because of the break.
                    if (!em.name().equals(dynamicObject.getString(NUMBER))) continue;
                    // 保存
                    dynamicObject.set(NAME, em.getAlias());
                    // The parameter is reset to the enum default only when the stored paramtype no
                    // longer equals the constant's value-type name; otherwise the stored param
                    // value is kept.
                    if (!em.getValueType().name().equals(dynamicObject.getString(PARAMTYPE))) {
                        dynamicObject.set(PARAM, em.getDefaultValue());
                        dynamicObject.set(PARAMTYPE, em.getValueType());
                    }
                    // Each matched record is updated with its own call.
                    SaveServiceHelper.update(dynamicObject);
                    flag = true;
                    break;
                }
                if (flag) continue;
                // Constants with no matching record are collected so that saveRunConfigs can
                // create them.
                cfgItemEnumList.add(em);
            }
            // 新增枚举项
            saveRunConfigs(cfgItemEnumList);
            // Refreshes the list so that the updated and new records appear.
            getView().invokeOperation(REFRESH);
            getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "MetaSqlToolCalcSetListPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
        }
    }

    /**
     * 新增枚举项
     *
     * @param cfgItemEnumList
     */
    private void saveRunConfigs (List<CfgItemEnum> cfgItemEnumList) {
        // Does nothing for an empty list; otherwise it builds one record per constant, with
        // creator and modifier set to the current user, and saves them all in a single call.
        if (!cfgItemEnumList.isEmpty()) {
            DynamicObject[] objArr = new DynamicObject[cfgItemEnumList.size()];
            for (int i = 0; i < cfgItemEnumList.size(); i++) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                CfgItemEnum em = cfgItemEnumList.get(i);
                obj.set(NAME, em.getAlias());
                obj.set(NUMBER, em.name());
                obj.set(PARAMTYPE, em.getValueType());
                obj.set(PARAM, em.getDefaultValue());
                obj.set("creator", RequestContext.get().getCurrUserId());
                obj.set("modifier", RequestContext.get().getCurrUserId());
                objArr[i] = obj;
            }
            SaveServiceHelper.save(objArr);
        }
    }

}
