// Stand-in for the Kingdee Cosmic platform class of this name: which base data an org may use, i.e. the records it
// created, and those shared with every org (control strategy "5") where the entity has a control strategy.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityNumber, java.util.List<Long> orgIds, boolean includeDisabled) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityNumber);
        QFilter f = new QFilter("createorg", "in", orgIds);
        if (t.getProperty("ctrlstrategy") != null) {
            f.or(new QFilter("ctrlstrategy", "=", "5"));
        }
        return f;
    }

    /** Drops the cached copies of base data; the stand-in keeps none. */
    public static void clearCache(kd.bos.dataentity.entity.DynamicObject data) {
    }

    /** Refreshes the orgs' use range of a base data: the stand-in computes it on each query, so nothing is kept. */
    public static void refreshBaseDataUseRange(String entityNumber, java.util.List<Long> orgIds) {
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return getBaseDataFilter(entityNumber, java.util.Collections.singletonList(orgId), false);
    }
}
