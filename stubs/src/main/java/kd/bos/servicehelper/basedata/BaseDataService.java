// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.basedata;

/** Base-data caches: the stand-in caches no base-data filter, so there is nothing to clear. */
public class BaseDataService {
    public void clearBaseDataFilterCache(String entityNumber, Long orgId) {
    }
}
