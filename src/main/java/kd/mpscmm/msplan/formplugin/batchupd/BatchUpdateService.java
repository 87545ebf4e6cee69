package kd.mpscmm.msplan.formplugin.batchupd;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量修改服务：按批量修改配置（msplan_batch_edit）把单据的一个字段改为新值
 */
public abstract class BatchUpdateService {

    /**
     * @return "error"：单据id → 失败原因；"success"：修改成功的单据id
     */
    public abstract Map<String, Object> batchUpdate(List<Long> ids, String entityNumber, DynamicObject batchEdit, Object newValue);
}
