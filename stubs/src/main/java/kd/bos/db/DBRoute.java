// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");

    private final String route;


    public DBRoute(String route) {
        this.route = route;
    }


    public static DBRoute of(String route) {
        return new DBRoute(route);
    }

    public String getRoute() {
        return route;
    }
}
