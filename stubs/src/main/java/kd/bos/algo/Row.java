// Stand-in for the platform type kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

/**
 * 数据集的一行，按小写列名取值。
 */
public interface Row {

    /**
     * @return 列的文本，SQL NULL 为 null
     */
    String getString(String column);

    /**
     * @return 列的数值，SQL NULL 为 0
     */
    Long getLong(String column);
}
