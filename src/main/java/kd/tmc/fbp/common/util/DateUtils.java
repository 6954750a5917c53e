package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Date helpers on whole days: every result has its time cleared, except getDataFormat(d, false),
 * which gives the last second of the day.
 */
public class DateUtils {

    private static LocalDate toLocal(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    public static Date truncateDate(Date date) {
        return toDate(toLocal(date));
    }

    public static Date getLastDay(Date date, int days) {
        return toDate(toLocal(date).minusDays(days));
    }

    public static Date getNextDay(Date date, int days) {
        return toDate(toLocal(date).plusDays(days));
    }

    public static Date getLastMonth(Date date, int months) {
        return toDate(toLocal(date).minusMonths(months));
    }

    public static Date getLastYear(Date date, int years) {
        return toDate(toLocal(date).minusYears(years));
    }

    /**
     * Monday of the date's week.
     */
    public static Date getFirstDayOfWeek(Date date) {
        LocalDate day = toLocal(date);
        return toDate(day.minusDays(day.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue()));
    }

    public static Date getNextWeekMonday(Date date) {
        return getNextDay(getFirstDayOfWeek(date), 7);
    }

    public static Date getFirstDayOfMonth(Date date) {
        return toDate(toLocal(date).withDayOfMonth(1));
    }

    public static Date getFirstDateOfNextMonth(Date date) {
        return toDate(toLocal(date).withDayOfMonth(1).plusMonths(1));
    }

    public static Date getFirstYearDate(Date date) {
        return toDate(toLocal(date).withDayOfYear(1));
    }

    /**
     * 31 December of the date's year.
     */
    public static Date getLastYearDate(Date date) {
        return toDate(toLocal(date).withMonth(12).withDayOfMonth(31));
    }

    /**
     * Start of the day, or its last second when isStart is false.
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        Date start = truncateDate(date);
        return isStart ? start : new Date(getNextDay(start, 1).getTime() - 1000L);
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Whole days from start to end, negative when end is earlier.
     */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocal(start), toLocal(end));
    }
}
