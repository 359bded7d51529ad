// The stand-in's own storage: evaluates QFilter conditions against stored objects in Java.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * QFilter 的求值：
 * <ul>
 * <li>运算符 = != &lt;&gt; &gt;= &lt;= in "not in"；过滤数组及 and 的条件全部满足才匹配。</li>
 * <li>引用字段名本身比较引用的 id；带点的路径沿引用导航。</li>
 * <li>数字按数值比较（Integer 与 Long 相同）；Character 与同文本的 String 相等；&gt;= &lt;= 比较日期，含边界。</li>
 * <li>in 的值可为 Collection、对象数组或单个值；空的 in 不匹配任何行，空的 not in 匹配所有行。</li>
 * <li>与数字比较时空值按 0，与文本比较时空值按空串（库中的空值）。</li>
 * </ul>
 */
final class FilterMatcher {

    private FilterMatcher() {
    }

    static boolean matches(DynamicObject object, QFilter[] filters) {
        for (QFilter filter : filters) {
            if (!matches(object, filter)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject object, QFilter filter) {
        if (!test(object, filter.getProperty(), filter.getCP(), filter.getValue())) {
            return false;
        }
        for (QFilter and : filter.getAnds()) {
            if (!matches(object, and)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(DynamicObject object, String property, String cp, Object value) {
        Object left = value(object, property);
        // Only these operators are handled here, and >= and <= match only when both sides are
        // dates; the platform's QFilter also takes operators such as like, > and <, and applies >=
        // and <= to numbers and text as well.
        switch (cp) {
            case "=":
                return eq(left, value);
            case "!=":
            case "<>":
                return !eq(left, value);
            case ">=":
                return bothDates(left, value) && ((Date) left).getTime() >= ((Date) value).getTime();
            case "<=":
                return bothDates(left, value) && ((Date) left).getTime() <= ((Date) value).getTime();
            case "in":
                return values(value).stream().anyMatch(candidate -> eq(left, candidate));
            case "not in":
                return values(value).stream().noneMatch(candidate -> eq(left, candidate));
            default:
                throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
        }
    }

    /**
     * @return the value at a path: a reference field itself gives the referenced id, a multi-language text its current text
     */
    static Object value(DynamicObject object, String path) {
        IDataEntityProperty prop = path.indexOf('.') < 0 ? object.getDataEntityType().getProperty(path) : null;
        if (prop instanceof BasedataProp) {
            return object.getLong(path + ".id");
        }
        Object value = object.get(path);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static boolean eq(Object left, Object right) {
        left = normalize(left, right);
        right = normalize(right, left);
        if (left == null || right == null) {
            return left == null && right == null;
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal a = number(left);
            BigDecimal b = number(right);
            return a != null && b != null && a.compareTo(b) == 0;
        }
        return left.toString().equals(right.toString());
    }

    private static boolean bothDates(Object left, Object right) {
        return left instanceof Date && right instanceof Date;
    }

    /**
     * Character as its text; a stored null as the empty value of the other side's kind.
     */
    private static Object normalize(Object value, Object other) {
        if (value instanceof Character) {
            return value.toString();
        }
        if (value == null) {
            if (other instanceof Number) {
                return 0L;
            }
            if (other instanceof String || other instanceof Character) {
                return "";
            }
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<Object> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }
}
