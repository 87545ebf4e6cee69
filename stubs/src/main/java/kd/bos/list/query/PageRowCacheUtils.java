// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.list.query;

/** The platform pages list rows through a cache; the stand-in's lists query every time, so there is nothing to clear. */
public class PageRowCacheUtils {
    public static void clearPageRowcache(String pageId, String listKey) {
    }
}
