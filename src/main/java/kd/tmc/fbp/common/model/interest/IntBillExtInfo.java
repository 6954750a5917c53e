/*
 * Holds the result of an interest calculation: the period's begin and end dates and the total
 * amount, set through setters, plus a list of per-segment details. The details list is created
 * once and is final, so callers fill it through getDetails instead of replacing it. Each Detail is
 * fixed at construction and has no setters.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Result of an interest calculation: the whole period, the total amount and one detail per
 * segment of constant rate and principal.
 */
public class IntBillExtInfo {

    private Date beginDate;
    private Date endDate;
    private BigDecimal amount;
    /**
     * getDetails returns this list itself, so adding to the returned list changes this object;
     * there is no setter.
     */
    private final List<Detail> details = new ArrayList<>();

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public List<Detail> getDetails() {
        return details;
    }

    /**
     * One segment: its dates, days, rate, principal and interest amount.
     */
    public static class Detail {

        private final Date beginDate;
        private final Date endDate;
        /**
         * The caller supplies this count, and nothing here checks it against beginDate and
         * endDate.
         */
        private final int days;
        private final BigDecimal rate;
        private final BigDecimal principal;
        private final BigDecimal amount;

        /**
         * Stores every value as given with no validation, so null dates, rate, principal or amount
         * are kept.
         */
        public Detail(Date beginDate, Date endDate, int days, BigDecimal rate, BigDecimal principal, BigDecimal amount) {
            this.beginDate = beginDate;
            this.endDate = endDate;
            this.days = days;
            this.rate = rate;
            this.principal = principal;
            this.amount = amount;
        }

        public Date getBeginDate() {
            return beginDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public int getDays() {
            return days;
        }

        public BigDecimal getRate() {
            return rate;
        }

        public BigDecimal getPrincipal() {
            return principal;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }
}
