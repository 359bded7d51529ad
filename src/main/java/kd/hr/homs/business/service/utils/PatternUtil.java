/*
 * Tells whether a field name is an extension field by matching the whole name against one
 * precompiled pattern.
 */
package kd.hr.homs.business.service.utils;

import java.util.regex.Pattern;

/**
 * <p>字段名规则工具类</p>
 */
public class PatternUtil {

    /**
     * 扩展字段：字段名(或其最后一个下划线之后的部分)为"ex"加数字，如批量维护分录的"ex1"、
     * 页面分录的"parent_ex1"
     */
    private static final Pattern EX_PROPERTY_PATTERN = Pattern.compile("(.*_)?ex\\d+");

    private PatternUtil() {
    }

    /**
     * 是否扩展字段
     *
     * @param propertyName 字段名
     * @return 扩展字段-true
     */
    public static boolean isExProperty(String propertyName) {
        // matches requires the entire name to fit, so "parent_ex1" passes, but "ex" and
        // "parent_ex1_x" fail.
        return EX_PROPERTY_PATTERN.matcher(propertyName).matches();
    }
}
