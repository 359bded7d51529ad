// Stand-in for the platform type kd.hrmp.hbpm.business.utils.DynamicConvertUtils: value comparisons (true = same).
package kd.hrmp.hbpm.business.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class DynamicConvertUtils {

    /**
     * 各语言的非空文本相同即相同。
     */
    public static boolean compareMulLangTextCol(ILocaleString one, ILocaleString other) {
        return nonEmptyTexts(one).equals(nonEmptyTexts(other));
    }

    /**
     * null 与空串视为相同；数值按数值比较；其余按 equals。
     */
    public static boolean compareCommonCol(Object one, Object other) {
        if (isBlank(one) || isBlank(other)) {
            return isBlank(one) && isBlank(other);
        }
        if (one instanceof Number && other instanceof Number) {
            return new BigDecimal(one.toString()).compareTo(new BigDecimal(other.toString())) == 0;
        }
        return Objects.equals(one, other);
    }

    /**
     * 两个集合引用的数据(多选基础资料取 fbasedataid 的 id，否则取行 id)相同即相同。
     */
    public static boolean compareDynaCollectCol(DynamicObjectCollection one, DynamicObjectCollection other) {
        return ids(one).equals(ids(other));
    }

    /**
     * 同为 null 或时间相同即相同。
     */
    public static boolean compareDateCol(Date one, Date other) {
        return one == null || other == null ? one == other : one.getTime() == other.getTime();
    }

    private static Map<String, String> nonEmptyTexts(ILocaleString value) {
        Map<String, String> texts = new HashMap<>();
        value.forEach((lang, text) -> {
            if (text != null && !text.isEmpty()) {
                texts.put(lang, text);
            }
        });
        return texts;
    }

    private static boolean isBlank(Object value) {
        return value == null || "".equals(value);
    }

    private static Set<Long> ids(DynamicObjectCollection rows) {
        return rows.stream()
                .map(row -> row.containsProperty("fbasedataid") ? row.getLong("fbasedataid.id") : row.getLong("id"))
                .collect(Collectors.toSet());
    }
}
