/*
 * Field-selection strategy that MetaHelper consults when it builds a field tree: it lets through
 * every property except entries and ref-id properties, and offers number and name under each
 * base-data field.
 */
package kd.mpscmm.common.colsAssist;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.RefIdProp;

/**
 * 需求单据字段选择：普通字段都可选，基础资料可选编码、名称
 */
public class DemandSelectStrategy implements IColsSelectStrategy {

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        // Entry properties never reach this check in MetaHelper because they recurse first, so in
        // practice this excludes ref-id properties.
        return !(pro instanceof EntryProp) && !(pro instanceof RefIdProp);
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        // The LinkedHashSet keeps number ahead of name, so the child nodes appear in that order.
        Set<String> cols = new LinkedHashSet<>();
        cols.add("number");
        cols.add("name");
        return cols;
    }
}
