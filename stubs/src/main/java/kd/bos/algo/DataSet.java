// Stand-in for the platform type kd.bos.algo.DataSet: the rows of a query.
package kd.bos.algo;

/**
 * 查询结果数据集。
 */
public interface DataSet extends Iterable<Row> {

    void close();
}
