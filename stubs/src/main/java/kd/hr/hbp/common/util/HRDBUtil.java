// Stand-in for the platform type kd.hr.hbp.common.util.HRDBUtil: runs SQL on the stand-in's H2 database.
package kd.hr.hbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.stub.H2Store;
import kd.bos.stub.RowsDataSet;

/**
 * 数据库工具。
 */
public class HRDBUtil {

    /**
     * 原样执行查询 SQL（与 ORM 同一个库）。
     *
     * @param algoKey 查询标识
     * @param route   路由（替身只有一个库）
     * @param sql     SQL
     * @param params  参数，可为 null
     * @return 结果数据集
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new RowsDataSet(H2Store.querySql(sql, params));
    }
}
