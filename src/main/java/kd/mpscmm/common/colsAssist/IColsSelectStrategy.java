/*
 * Strategy contract MetaHelper uses to decide which properties become tree nodes and which
 * attributes are listed under a base-data property.
 */
package kd.mpscmm.common.colsAssist;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 字段选择策略：哪些字段可选，基础资料下可选哪些属性
 */
public interface IColsSelectStrategy {

    boolean filterPro(IDataEntityProperty pro);

    Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp);
}
