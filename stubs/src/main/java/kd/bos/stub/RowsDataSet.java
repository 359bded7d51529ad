// The stand-in's own storage: the DataSet and Row implementation over the rows of a SQL query.
package kd.bos.stub;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 已读出的查询结果。按小写列名取值；getLong 对 SQL NULL 给 0。
 */
public final class RowsDataSet implements DataSet {

    private final List<Map<String, Object>> rows;

    public RowsDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().<Row>map(MapRow::new).iterator();
    }

    @Override
    public void close() {
        // 结果已全部读出，无需释放
    }

    private static final class MapRow implements Row {

        private final Map<String, Object> values;

        private MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public String getString(String column) {
            Object value = values.get(column);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String column) {
            Object value = values.get(column);
            return value == null ? 0L : ((Number) value).longValue();
        }
    }
}
