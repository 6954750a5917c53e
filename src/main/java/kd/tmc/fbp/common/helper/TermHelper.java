package kd.tmc.fbp.common.helper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Day counts of the interest bases.
 */
public class TermHelper {

    /**
     * Days of a year under the basis: 365 for ACT_365, the days of start's year for ACT_ACT, 360
     * otherwise.
     */
    public static int getBasis_YearDay(Date start, Date end, BasisEnum basis) {
        if (basis == BasisEnum.ACT_365) {
            return 365;
        }
        if (basis == BasisEnum.ACT_ACT) {
            return toLocal(start).lengthOfYear();
        }
        return 360;
    }

    /**
     * Days from start to end: 30/360 days for THIRTY_360, actual days otherwise, one more when
     * includeEndDay is true.
     */
    public static int getBasis_BetweenDay(Date start, Date end, BasisEnum basis, Boolean includeEndDay) {
        int days;
        if (basis == BasisEnum.THIRTY_360) {
            LocalDate from = toLocal(start);
            LocalDate to = toLocal(end);
            int d1 = Math.min(from.getDayOfMonth(), 30);
            int d2 = to.getDayOfMonth() == 31 && d1 == 30 ? 30 : to.getDayOfMonth();
            days = 360 * (to.getYear() - from.getYear()) + 30 * (to.getMonthValue() - from.getMonthValue()) + d2 - d1;
        } else {
            days = DateUtils.getDiffDays(start, end);
        }
        return Boolean.TRUE.equals(includeEndDay) ? days + 1 : days;
    }

    private static LocalDate toLocal(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
