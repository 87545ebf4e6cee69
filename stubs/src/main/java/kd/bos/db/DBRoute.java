// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.db;

/** A database route; the stand-in has one database, so every route reaches it. */
public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
