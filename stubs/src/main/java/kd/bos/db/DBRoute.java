// Stand-in for the platform type kd.bos.db.DBRoute: a database route; the stand-in has one database.
package kd.bos.db;

/**
 * 数据库路由。替身只有一个库，路由不起作用。
 */
public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
