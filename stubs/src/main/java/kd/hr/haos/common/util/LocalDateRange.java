// Stand-in for the platform type kd.hr.haos.common.util.LocalDateRange: a closed range of calendar days.
package kd.hr.haos.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class LocalDateRange {

    private final LocalDate start;

    private final LocalDate endInclusive;

    private LocalDateRange(LocalDate start, LocalDate endInclusive) {
        this.start = start;
        this.endInclusive = endInclusive;
    }

    public static LocalDateRange ofClosed(Date start, Date endInclusive) {
        return new LocalDateRange(toLocalDate(start), toLocalDate(endInclusive));
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEndInclusive() {
        return endInclusive;
    }

    /**
     * 两个闭区间的交集，不相交时为null；首尾同一天也算相交。
     */
    public LocalDateRange intersection(LocalDateRange other) {
        LocalDate from = start.isAfter(other.start) ? start : other.start;
        LocalDate to = endInclusive.isBefore(other.endInclusive) ? endInclusive : other.endInclusive;
        return from.isAfter(to) ? null : new LocalDateRange(from, to);
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
