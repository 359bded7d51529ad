// Stand-in for the platform type kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils: day part of a date.
package kd.hr.haos.business.service.adminorg;

import java.util.Calendar;
import java.util.Date;

public class AdminOrgHisDynamicUtils {

    /**
     * 去掉时分秒，只保留日期；null 返回 null。
     */
    public static Date dateWithoutTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
