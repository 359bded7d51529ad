// Stand-in for the platform type kd.bos.dataentity.utils.ObjectUtils: emptiness test for any value.
package kd.bos.dataentity.utils;

import java.util.Map;

public class ObjectUtils {

    /**
     * null、空字符串、空 Map 均视为空。
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }
}
