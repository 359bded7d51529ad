// Stand-in for the platform type kd.bos.dataentity.utils.StringUtils: null-safe string tests.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
