// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.basedata.cache;

/** The platform's caches of base-data control strategies; the stand-in keeps none, so there is nothing to clear. */
public class BaseDataCtrlCacheMrg {
    public static String getType4BaseDataFilter() {
        return "basedatafilter";
    }

    public static void clearCache(String type, String key) {
    }
}
