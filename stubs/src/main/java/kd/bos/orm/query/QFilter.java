// Stand-in for the platform type kd.bos.orm.query.QFilter: a query condition (property, operator, value), evaluated by the stand-in's store.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件。运算符：= != &lt;&gt; &gt;= &lt;= in "not in"。
 * and(...) 把条件加到本对象上并返回本对象。
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * 追加一个并且条件（修改本对象）。
     *
     * @return 本对象
     */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /**
     * 追加一个并且条件（修改本对象）。
     *
     * @return 本对象
     */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /**
     * @return 只含本条件的数组
     */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return 用 and 追加的条件
     */
    public List<QFilter> getAnds() {
        return ands;
    }
}
