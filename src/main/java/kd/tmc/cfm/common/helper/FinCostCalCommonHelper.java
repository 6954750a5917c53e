/*
 * Splits every bill in a query range into periods where both the annual rate and the outstanding
 * principal stay fixed, and returns one DataSet row per bill and period. getAllViewData queries
 * the bills with the request filter and collects their ids. It loads rate adjustments through
 * getRates and audited, confirmed repayments through InterestCalcHelper.getRepays. It then appends
 * rows laid out by getRowMeta, and the values must be added in exactly that field order. When an
 * org view is set, an exchange rate column is added, looked up once per currency.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.CostCalRequest;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资成本计算：按利率、本金不变的区间切分查询期间内的借款单
 */
public class FinCostCalCommonHelper {

    /**
     * The aliases here (orgid, companyname, contractbillno and the rest) are the names HEAD_FIELDS
     * and TAIL_FIELDS look up. If one is renamed in only one place, getField finds no field for
     * it.
     */
    private static final String BILL_FIELDS = "id, loantype, interesttype, org.id orgid, org.name companyname, finproduct.id finproductid, "
            + "finproduct.name finproductname, drawamount, loancontractbill.number contractbillno, billno, creditortype, creditor, textcreditor, "
            + "currency, currency.name currencyname, startintdate, expiredate, perpetualbond, cleardate, isnofixedterm, term";

    /**
     * Bill columns copied to every period row, before and after the period columns.
     */
    private static final String[] HEAD_FIELDS = {"id", "loantype", "interesttype", "orgid", "companyname", "finproductid", "finproductname",
            "drawamount", "contractbillno", "billno", "creditortype", "creditor", "textcreditor", "currency", "currencyname", "startintdate", "expiredate"};
    /**
     * Bill columns placed after the period columns, followed by residueterm and the optional rate
     * column.
     */
    private static final String[] TAIL_FIELDS = {"perpetualbond", "cleardate", "isnofixedterm", "term"};

    /**
     * Reads a copy of the DataSet so the caller can still iterate ds afterwards; repeated ids
     * collapse into one entry.
     */
    public static Set<Long> getDataSetIds(DataSet ds, String field) {
        Set<Long> ids = new HashSet<>(16);
        ds.copy().forEach(row -> ids.add(row.getLong(field)));
        return ids;
    }

    /**
     * One row per bill and period inside the query range in which rate and principal stay the same.
     */
    public static DataSet getAllViewData(CostCalRequest request, Map<String, Object> paramMap) {
        // Truncating to the day makes the comparisons and day counts below ignore the time of day.
        Date start = DateUtils.truncateDate(request.getQueryStartDate());
        Date end = DateUtils.truncateDate(request.getQueryEndDate());
        DataSet billDs = QueryServiceHelper.queryDataSet("FinCostCal_bill", request.getEntityName(), BILL_FIELDS,
                new QFilter[]{request.getQFilter()}, null);
        Set<Long> ids = getDataSetIds(billDs, "id");
        Map<Long, TreeMap<Date, BigDecimal>> rates = getRates(request.getEntityName(), ids);
        Map<Long, TreeMap<Date, BigDecimal>> repays = InterestCalcHelper.getRepays(ids);
        // An org view turns on currency conversion, which adds the rate column and needs the
        // exchange table.
        boolean needRate = EmptyUtil.isNoEmpty(request.getOrgViewId());
        Map<Long, BigDecimal> exRates = new HashMap<>(8);
        Long exTableId = needRate ? TmcBusinessBaseHelper.getExchageTableId(paramMap) : null;

        RowMeta meta = getRowMeta(billDs.getRowMeta(), needRate);
        DataSetBuilder builder = Algo.create("FinCostCal_view").createDataSetBuilder(meta);
        // The range is counted inclusively, so a range that starts and ends on the same day has 1
        // day.
        BigDecimal rangeDays = BigDecimal.valueOf(DateUtils.getDiffDays(start, end) + 1L);
        for (Row bill : billDs) {
            Long id = bill.getLong("id");
            // The period runs from the later of the range start and the interest start to the
            // earlier of the range end and the expiry date. A null date on either side falls back
            // to the other.
            Date begin = InterestCalcHelper.later(start, bill.getDate("startintdate"));
            Date last = InterestCalcHelper.earlier(end, bill.getDate("expiredate"));
            // A bill that does not overlap the range produces no rows.
            if (begin.after(last)) {
                continue;
            }
            // A bill with no rate entries gets an empty map, so rateAt returns null and its
            // intrate is null.
            TreeMap<Date, BigDecimal> rateMap = rates.getOrDefault(id, new TreeMap<>());
            TreeMap<Date, BigDecimal> repayMap = repays.getOrDefault(id, new TreeMap<>());
            // 区间切分点：期间内的利率生效日与还款日
            TreeSet<Date> cuts = new TreeSet<>();
            // begin is always a cut. Changes dated on or before begin are excluded from the cut
            // set, because rateAt and the repaid sum already take them into account for the first
            // period.
            cuts.add(begin);
            cuts.addAll(rateMap.subMap(begin, false, last, true).keySet());
            cuts.addAll(repayMap.subMap(begin, false, last, true).keySet());
            BigDecimal drawAmount = bill.getBigDecimal("drawamount");
            // computeIfAbsent caches one rate per currency. The rate is taken at the current date,
            // not at the period's date.
            BigDecimal rate = needRate ? exRates.computeIfAbsent(bill.getLong("currency"),
                    cur -> TmcBusinessBaseHelper.getExchangeRate(exTableId, cur, request.getStatCurrencyId(), DateUtils.getCurrentDate())) : null;
            // residueterm is the day count from the range end to the expiry date. It is null
            // without an expiry date and negative when the bill expires before the range end.
            Integer residueTerm = bill.getDate("expiredate") == null ? null : DateUtils.getDiffDays(end, bill.getDate("expiredate"));
            for (Date periodBegin : cuts) {
                Date next = cuts.higher(periodBegin);
                // Each period ends the day before the next cut, and the last one ends at last. For
                // example, cuts on day 1 and day 11 with last on day 20 give day 1 to day 10 and
                // day 11 to day 20, 10 days each.
                Date periodEnd = next == null ? last : DateUtils.getLastDay(next, 1);
                // The sum covers repayments on or before the period's first day, including those
                // before begin. So principal drops from the repayment day itself.
                BigDecimal repaid = repayMap.headMap(periodBegin, true).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                int dayNum = DateUtils.getDiffDays(periodBegin, periodEnd) + 1;
                List<Object> values = new ArrayList<>(meta.getFieldNames().length);
                Arrays.stream(HEAD_FIELDS).forEach(f -> values.add(bill.get(f)));
                values.add(periodBegin);
                values.add(periodEnd);
                values.add(InterestCalcHelper.rateAt(rateMap, periodBegin));
                // srcprinciple stays null when the bill has no draw amount.
                values.add(drawAmount == null ? null : drawAmount.subtract(repaid));
                values.add(dayNum);
                // dayweight is the period's share of the whole range at 10 places. For example, 10
                // days in a 30-day range gives 0.3333333333.
                values.add(BigDecimal.valueOf(dayNum).divide(rangeDays, 10, RoundingMode.HALF_UP));
                Arrays.stream(TAIL_FIELDS).forEach(f -> values.add(bill.get(f)));
                values.add(residueTerm);
                // The rate is appended last and only when needRate is set, matching the optional
                // last field of getRowMeta.
                if (needRate) {
                    values.add(rate);
                }
                builder.append(values.toArray());
            }
        }
        return builder.build();
    }

    /**
     * Builds the row layout in the same order getAllViewData appends values: head fields, the six
     * period fields, tail fields, residueterm and, when needRate is set, rate.
     */
    private static RowMeta getRowMeta(RowMeta billMeta, boolean needRate) {
        List<Field> fields = new ArrayList<>(32);
        Arrays.stream(HEAD_FIELDS).forEach(f -> fields.add(getField(billMeta, f)));
        fields.add(new Field("begindate", DataType.DateType));
        fields.add(new Field("enddate", DataType.DateType));
        fields.add(new Field("intrate", DataType.BigDecimalType));
        fields.add(new Field("srcprinciple", DataType.BigDecimalType));
        fields.add(new Field("daynum", DataType.IntegerType));
        fields.add(new Field("dayweight", DataType.BigDecimalType));
        Arrays.stream(TAIL_FIELDS).forEach(f -> fields.add(getField(billMeta, f)));
        fields.add(new Field("residueterm", DataType.IntegerType));
        if (needRate) {
            fields.add(new Field("rate", DataType.BigDecimalType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private static Field getField(RowMeta rowMeta, String name) {
        // The field is taken from the bill query, so each copied column keeps its queried name and
        // type. The result is null when the alias is absent.
        return Arrays.stream(rowMeta.getFields()).filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * 借款单利率调整分录：单据 - 生效日 - 年利率
     */
    private static Map<Long, TreeMap<Date, BigDecimal>> getRates(String entityName, Set<Long> ids) {
        // One row comes back per bill and rate adjustment entry.
        DataSet rateDs = QueryServiceHelper.queryDataSet("FinCostCal_rate", entityName,
                "id, rateadjust_entry.ra_effectdate effectdate, rateadjust_entry.ra_yearrate yearrate",
                new QFilter[]{new QFilter("id", "in", ids)}, null);
        Map<Long, TreeMap<Date, BigDecimal>> rates = new HashMap<>(16);
        for (Row row : rateDs) {
            // Entries without an effective date are skipped. When two entries fall on the same
            // day, the later row read overwrites the earlier one. A null rate is kept.
            if (row.getDate("effectdate") != null) {
                rates.computeIfAbsent(row.getLong("id"), k -> new TreeMap<>())
                        .put(DateUtils.truncateDate(row.getDate("effectdate")), row.getBigDecimal("yearrate"));
            }
        }
        return rates;
    }
}
