// Stand-in for the platform type kd.hr.haos.business.util.LocalDateRangeUtils: the ends of a LocalDateRange as Dates.
package kd.hr.haos.business.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.hr.haos.common.util.LocalDateRange;

public class LocalDateRangeUtils {

    public static Date getStartDate(LocalDateRange range) {
        return toDate(range.getStart());
    }

    public static Date getEndInclusiveDate(LocalDateRange range) {
        return toDate(range.getEndInclusive());
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
