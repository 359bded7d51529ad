// Stand-in for the platform type kd.hr.hbp.common.util.HRStringUtils: null-safe string helpers.
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    public static boolean equals(String one, String other) {
        return Objects.equals(one, other);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
