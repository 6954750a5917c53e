/*
 * Builds the queries behind the trade finance report. It makes a creditor filter narrowed by bank
 * category, and DataSets of repayments, paid interest and the latest annual rate per loan bill.
 * Each DataSet is bounded by a cut-off date that defaults to today. The query names start with the
 * calling class name.
 */
package kd.tmc.cfm.report.helper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资要素报表取数帮助类：放款方过滤、还款、已付利息、利率
 */
public class TradeFinanceFilterHelper {

    /**
     * 放款方过滤：债权人条件，选了银行分类时只留该分类银行放款的单据
     */
    public static QFilter initCriditorFilter(Map<String, Object> paramMap) {
        // The creditor filter from the parameters may be null, which the last line handles.
        QFilter creditorFilter = TradeFinanceRptHelper.getCreditorFilter(paramMap, "");
        // 银行分类
        DynamicObject bankType = (DynamicObject) paramMap.get("filter_banktype");
        if (EmptyUtil.isEmpty(bankType)) {
            return creditorFilter;
        }
        // Collects the ids of bank base-data records in the chosen bank category.
        List<Long> bankIds = QueryServiceHelper.query(CreditorTypeEnum.BANK.getFormId(), "id",
                new QFilter[]{new QFilter("bank_cate", "=", bankType.getPkValue())})
                .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        QFilter bankFilter = new QFilter("creditortype", "=", CreditorTypeEnum.BANK.getValue()).and("creditor", "in", bankIds);
        // Bank bills must match both the creditor filter and the bank category, or only the
        // category when there is no creditor filter.
        return creditorFilter == null ? bankFilter : creditorFilter.and(bankFilter);
    }

    /**
     * 截止日（为空取当天）前已审核、已确认的还款
     */
    public static DataSet repaymentDs(DataSet loanBillDS, Date cutoffdate) {
        // The cut-off falls back to today before the repayment filter is built.
        QFilter repayFilter = TradeFinanceRptHelper.getRepayFilter(null, cutOff(cutoffdate));
        return TradeFinanceRptHelper.getRepaymentAndOtherDs(loanBillDS, repayFilter, true);
    }

    /**
     * 截止日前已审核付息单的实付利息
     */
    public static DataSet interestDS(List<Long> loanBillIds, Date cutoffdate, Class clazz) {
        // Only audited interest bills for the given loan bills, with a business date on or before
        // the cut-off, are read.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("loanbill", "in", loanBillIds)
                .and("bizdate", "<=", DateUtils.getDataFormat(cutOff(cutoffdate), false));
        return QueryServiceHelper.queryDataSet(clazz.getName() + "_interest", "cfm_interestbill",
                "loanbill loanbillid, loantype, actualinstamt paidintamt, slentryentity.s_bank bankid, slentryentity.s_actualinstamt slpaidintamt",
                qFilter.toArray(), null);
    }

    /**
     * 每笔放款单截止日前最近生效的年利率
     */
    public static DataSet interestRateDS(List<Long> loanBillIds, Date cutoffdate, Class clazz) {
        QFilter qFilter = new QFilter("id", "in", loanBillIds)
                .and("rateadjust_entry.ra_effectdate", "<=", DateUtils.getDataFormat(cutOff(cutoffdate), false));
        DataSet rateDs = QueryServiceHelper.queryDataSet(clazz.getName() + "_rate", "cfm_loanbill",
                "id, rateadjust_entry.ra_effectdate effectdate, rateadjust_entry.ra_yearrate yearrate", qFilter.toArray(), null);
        // LinkedHashMap keeps bills in the order they are first read.
        Map<Long, Object[]> latest = new LinkedHashMap<>(16);
        for (Row row : rateDs) {
            Object[] pre = latest.get(row.getLong("id"));
            Date effectDate = row.getDate("effectdate");
            // An entry with the same or a later effective date replaces the one held, so on a tie
            // the last row read wins.
            if (pre == null || ((Date) pre[0]).compareTo(effectDate) <= 0) {
                latest.put(row.getLong("id"), new Object[]{effectDate, row.getBigDecimal("yearrate")});
            }
        }
        RowMeta rowMeta = new RowMeta(new String[]{"loanbillid", "intrate"}, new DataType[]{DataType.LongType, DataType.BigDecimalType});
        DataSetBuilder builder = Algo.create(clazz.getName() + "_intrate").createDataSetBuilder(rowMeta);
        // Only the rate is written; the effective date was needed just to pick the latest entry.
        latest.forEach((id, rate) -> builder.append(new Object[]{id, rate[1]}));
        return builder.build();
    }

    private static Date cutOff(Date cutoffdate) {
        // A null cut-off means today, so every query in this class is bounded.
        return cutoffdate == null ? DateUtils.getCurrentDate() : cutoffdate;
    }
}
