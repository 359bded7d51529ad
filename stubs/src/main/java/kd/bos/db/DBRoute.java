// Stand-in for the platform type kd.bos.db.DBRoute: a database route; the stand-in has one database.
package kd.bos.db;

/**
 * 数据库路由。替身只有一个库，路由只被记下。
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
