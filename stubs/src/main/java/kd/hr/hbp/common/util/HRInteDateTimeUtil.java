// Stand-in for the platform type kd.hr.hbp.common.util.HRInteDateTimeUtil: formats a date field as yyyy-MM-dd.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRInteDateTimeUtil {

    /**
     * 按字段的日期格式(此处统一为 yyyy-MM-dd)格式化；日期为空时返回空串。
     */
    public static String formatDate(String entityNumber, String fieldKey, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
