/*
 * Computes a loan bill's interest over a date range, taking account of rate adjustments,
 * repayments and, for the act_act basis, year boundaries. getLoanBills loads bills from
 * cfm_loanbill and then from ifm_loanbill for ids not found there. getPrinciple gives the
 * principal at a start date. callInt splits the range at cut dates and sums the interest of each
 * segment. Repayments come from audited, confirmed cfm_repaymentbill lines, summed per bill and
 * day by getRepays. rateAt, later and earlier are shared with FinCostCalCommonHelper.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 借款单利息计算
 */
public class InterestCalcHelper {

    /**
     * basis and rateadjust_entry are loaded because callInt reads them.
     */
    private static final String LOANBILL_PROPS = "id, billno, drawamount, startintdate, expiredate, basis, rateadjust_entry";

    /**
     * 整单加载借款单，cfm_loanbill 中没有的再取 ifm_loanbill
     */
    public static List<DynamicObject> getLoanBills(List<Long> ids) {
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load("cfm_loanbill", LOANBILL_PROPS, new QFilter("id", "in", ids).toArray())));
        // Ids are matched against the loaded primary keys by equality, so only ids with no
        // cfm_loanbill record are looked up again.
        List<Object> found = bills.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        List<Long> restIds = ids.stream().filter(id -> !found.contains(id)).collect(Collectors.toList());
        if (!restIds.isEmpty()) {
            bills.addAll(Arrays.asList(BusinessDataServiceHelper.load("ifm_loanbill", LOANBILL_PROPS, new QFilter("id", "in", restIds).toArray())));
        }
        return bills;
    }

    /**
     * 放款金额减去开始日前已审核、已确认的还款
     */
    public static BigDecimal getPrinciple(DynamicObject bill, Date beginDate) {
        BigDecimal principle = bill.getBigDecimal("drawamount");
        if (beginDate == null || principle == null) {
            return principle;
        }
        // headMap excludes beginDate, so a repayment on the start day is not subtracted here.
        // callInt applies it from that day instead, through its inclusive tailMap.
        return principle.subtract(getRepays(bill).headMap(DateUtils.truncateDate(beginDate)).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    /**
     * 已审核、已确认的还款：单据 - 还款日 - 当日还款金额
     */
    static Map<Long, TreeMap<Date, BigDecimal>> getRepays(Collection<Long> ids) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())
                .and("loans.e_loanbill", "in", ids);
        DataSet repayDs = QueryServiceHelper.queryDataSet("InterestCalc_repay", "cfm_repaymentbill",
                "loans.e_loanbill loanid, loans.e_repayamount repayamt, bizdate", filter.toArray(), null);
        Map<Long, TreeMap<Date, BigDecimal>> repays = new HashMap<>(16);
        for (Row row : repayDs) {
            // Lines without an amount are skipped, and several repayments on the same day are
            // summed into one entry by merge.
            if (row.getBigDecimal("repayamt") != null) {
                repays.computeIfAbsent(row.getLong("loanid"), k -> new TreeMap<>())
                        .merge(DateUtils.truncateDate(row.getDate("bizdate")), row.getBigDecimal("repayamt"), BigDecimal::add);
            }
        }
        return repays;
    }

    private static TreeMap<Date, BigDecimal> getRepays(DynamicObject bill) {
        // Runs a separate repayment query for this one bill on every call.
        return getRepays(Collections.singletonList(bill.getLong("id"))).getOrDefault(bill.getLong("id"), new TreeMap<>());
    }

    /**
     * 计算 [max(开始日, 起息日), min(结束日, 到期日)) 的利息，按利率调整、期间内还款（本金自还款日起减少）
     * 及 act_act 的每个 1 月 1 日切分，合计保留两位小数
     */
    public static IntBillExtInfo callInt(DynamicObject bill, Date beginDate, Date endDate, BigDecimal principal) {
        BasisEnum basis = BasisEnum.getEnum(bill.getString("basis"));
        if (basis == null) {
            throw new TmcBizException("借款单" + bill.getString("billno") + "没有计息基准。");
        }
        TreeMap<Date, BigDecimal> rates = new TreeMap<>();
        // Entries missing either the effective date or the rate are ignored; a bill whose entries
        // are all incomplete fails as having no rate.
        for (DynamicObject entry : bill.getDynamicObjectCollection("rateadjust_entry")) {
            if (entry.getDate("ra_effectdate") != null && entry.getBigDecimal("ra_yearrate") != null) {
                rates.put(DateUtils.truncateDate(entry.getDate("ra_effectdate")), entry.getBigDecimal("ra_yearrate"));
            }
        }
        if (rates.isEmpty()) {
            throw new TmcBizException("借款单" + bill.getString("billno") + "没有利率。");
        }
        Date begin = later(beginDate, bill.getDate("startintdate"));
        Date end = earlier(endDate, bill.getDate("expiredate"));
        IntBillExtInfo info = new IntBillExtInfo();
        info.setBeginDate(begin);
        info.setEndDate(end);
        BigDecimal total = BigDecimal.ZERO;
        // An empty or inverted range, or a missing date, yields amount 0.00 with no details.
        if (begin != null && end != null && begin.before(end)) {
            // 开始日前的还款已从 principal 中扣除
            NavigableMap<Date, BigDecimal> repaid = getRepays(bill);
            // Only repayments on or after beginDate count here, since earlier ones are expected to
            // be already deducted from principal. With a null beginDate, every repayment is kept.
            if (beginDate != null) {
                repaid = repaid.tailMap(DateUtils.truncateDate(beginDate), true);
            }
            // 切分日：利率生效日、还款日、act_act 的 1 月 1 日，早于 begin 的不起作用
            TreeSet<Date> cuts = new TreeSet<>(rates.keySet());
            cuts.addAll(repaid.keySet());
            for (Date jan = DateUtils.getFirstYearDate(begin); basis == BasisEnum.ACT_ACT && jan.before(end); jan = DateUtils.getLastYear(jan, -1)) {
                cuts.add(jan);
            }
            // end is added as a cut so the last segment stops at end. Cuts earlier than begin are
            // never reached, because higher() starts from begin.
            cuts.add(end);
            // Each segment covers from up to to, with to itself belonging to the next segment.
            for (Date from = begin, to = cuts.higher(from); from.before(end); from = to, to = cuts.higher(to)) {
                BigDecimal rate = rateAt(rates, from);
                // Repayments on or before from are subtracted, so interest on a repayment day is
                // charged on the reduced principal.
                BigDecimal left = principal.subtract(repaid.headMap(from, true).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
                int days = TermHelper.getBasis_BetweenDay(from, to, basis, false);
                int yearDays = TermHelper.getBasis_YearDay(from, to, basis);
                // Interest is left × rate% × days / (100 × yearDays), kept at 10 places. For
                // example, 1,000,000 at 3.65 for 10 days on a 365-day year gives 36,500,000 /
                // 36,500 = 1000.
                BigDecimal amount = left.multiply(rate).multiply(BigDecimal.valueOf(days))
                        .divide(BigDecimal.valueOf(100L * yearDays), 10, RoundingMode.HALF_UP);
                info.getDetails().add(new IntBillExtInfo.Detail(from, to, days, rate, left, amount));
                total = total.add(amount);
            }
        }
        // Only the total is rounded to two places; each detail amount keeps its 10 places.
        info.setAmount(total.setScale(2, RoundingMode.HALF_UP));
        return info;
    }

    /**
     * 某日适用的年利率：该日及之前最近生效的一条，早于首条生效日时取首条
     */
    static BigDecimal rateAt(TreeMap<Date, BigDecimal> rates, Date date) {
        // For example, with rates from day 5 and day 20, day 12 takes the day 5 rate, and day 2
        // also takes it because it is the first. An empty map gives null.
        Map.Entry<Date, BigDecimal> entry = rates.floorEntry(date);
        if (entry == null) {
            entry = rates.firstEntry();
        }
        return entry == null ? null : entry.getValue();
    }

    static Date later(Date a, Date b) {
        // A null a gives b; a null b gives a; two nulls give null.
        return a == null || (b != null && b.after(a)) ? b : a;
    }

    static Date earlier(Date a, Date b) {
        // A null a gives b; a null b gives a; two nulls give null.
        return a == null || (b != null && b.before(a)) ? b : a;
    }
}
