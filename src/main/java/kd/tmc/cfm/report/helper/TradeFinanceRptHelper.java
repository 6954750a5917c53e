/*
 * Builds the ORM filters and algo DataSets behind the financing statistics reports, and reorders
 * the report's columns. Filter builders (loanBillQFilter, initBizdateFitler, the creditor and
 * loan-type filters) turn the report parameter map into QFilters for the loan-bill query.
 * Repayment helpers query cfm_repaymentbill three ways: ordinary loans by loans entry, syndicated
 * loans ("sl") by slentryentity per bank, and bonds by buyback_entry per investor entry.
 * addPaidAmtField then joins those amounts back onto loan rows to derive paid and unpaid amounts.
 * Most DataSet reads go through copy() first, so the caller's DataSet can still be used
 * afterwards.
 */
package kd.tmc.cfm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资统计报表帮助类
 */
public class TradeFinanceRptHelper {
    /**
     * Report fields that count as configurable statistic dimensions; initQueryColumn hides any of
     * them that the chosen statdim does not name.
     */
    private static final String[] DIM_FIELDS = new String[]{"orgname", "creditorname", "fincreditortype", "finproductname", "loancurrencyname"};

    /**
     * Returns a DataSet with one string column named "empty" and no rows, for callers that need a
     * DataSet but have nothing to query.
     */
    public static DataSet createEmptyDS() {
        RowMeta rowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }

    /**
     * Sums audited, confirmed syndicated-loan repayments up to the cutoff, keyed by loan bill and
     * bank, so a loan repaid by several banks yields one row per bank.
     */
    public static DataSet repaymentSlDs(List<Long> loanBillIds, Date cutoffDate) {

        // Restricts to BANKSLOAN repayments, whose amounts live in slentryentity rather than in
        // the loans entry used by repaymentDS.
        QFilter qFilter = getRepaySLFilter(loanBillIds, cutoffDate).and("loantype", "=", LoanTypeEnum.BANKSLOAN.getValue());
        DataSet repaymentDS = QueryServiceHelper.queryDataSet(TradeFinanceRptHelper.class.getName() + "_slrepayment",
                "cfm_repaymentbill",
                "slentryentity.s_loanbillno as loanbillid , slentryentity.s_repayamount as paidamount,slentryentity.s_bank bankid",
                qFilter.toArray(), null);
        // Two repayment rows for the same loan and bank, e.g. 100 and 50, collapse into one row
        // with paidamount 150.
        repaymentDS = repaymentDS.groupBy(new String[]{"loanbillid", "bankid"}).sum("paidamount", "paidamount").finish();
        return repaymentDS;
    }

    /**
     * Sums audited, confirmed repayments up to the cutoff for every loan type except syndicated
     * loans, one row per loan bill; buyback repayments are left out.
     */
    public static DataSet repaymentDS(List<Long> loanBillIds, Date cutoffDate) {
        QFilter qFilter = getRepayFilter(loanBillIds, cutoffDate)
                .and("isbuyback", "=", false)
                .and("loantype", "!=", LoanTypeEnum.BANKSLOAN.getValue());
        DataSet repaymentDS = QueryServiceHelper.queryDataSet(TradeFinanceRptHelper.class.getName() + "_repayment",
                "cfm_repaymentbill",
                "loans.e_loanbill as loanbillid , loans.e_repayamount as paidamount",
                qFilter.toArray(), null);
        repaymentDS = repaymentDS.groupBy(new String[]{"loanbillid"}).sum("paidamount", "paidamount").finish();
        return repaymentDS;
    }

    /**
     * Shared base filter for the loans-entry repayment queries. The bizdate bound is "less than"
     * the day after the cutoff, so repayments dated on the cutoff day itself count.
     */
    static QFilter getRepayFilter(List<Long> loanBillIds, Date cutoffDate) {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("bizdate", "<", DateUtils.getDataFormat(DateUtils.getNextDay(cutoffDate, 1), true))
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        // With a null or empty id list the filter covers every loan bill; addPaidAmtField relies
        // on this by passing null and adding id conditions later.
        if (EmptyUtil.isNoEmpty(loanBillIds)) {
            return qFilter.and("loans.e_loanbill", "in", loanBillIds);
        }
        return qFilter;
    }


    /**
     * Same base conditions as getRepayFilter, but the id restriction is on the syndicated entry's
     * loan bill number.
     */
    private static QFilter getRepaySLFilter(List<Long> loanBillIds, Date cutoffDate) {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("bizdate", "<", DateUtils.getDataFormat(DateUtils.getNextDay(cutoffDate, 1), true))
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        if (EmptyUtil.isNoEmpty(loanBillIds)) {
            return qFilter.and("slentryentity.s_loanbillno", "in", loanBillIds);
        }
        return qFilter;
    }

    /**
     * Combines every loan-bill condition from the report parameters: audited and confirmed status,
     * close-out handling, org ids, the bizdate range, financial products and currencies.
     */
    public static QFilter loanBillQFilter(Map<String, Object> paramMap, List<Long> orgIds) {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()));

        // When closed-out bills are excluded, a bill is still kept if it has no closeoffdate, or
        // was closed after the cutoff, or was closed on or before the cutoff but by a draw type
        // other than CLOSEOUT and still shows notrepayamount above zero.
        Boolean includeClose = (Boolean) paramMap.get("filter_includecloseout");
        if (!includeClose) {
            QFilter noCloseOffDate = new QFilter("closeoffdate", "=", null);
            Date cutOffDate = ReportCommonHelper.getCutOffDate(paramMap);
            // 正常还清的数据，只取<=统计截止日期的
            QFilter lessThanCutOffDate = new QFilter("closeoffdate", "<=", cutOffDate)
                    .and(new QFilter("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue()))
                    .and(new QFilter("notrepayamount", ">", BigDecimal.ZERO));
            // 核销日期则要取>统计截止日期
            QFilter largeThanCutOffDate = new QFilter("closeoffdate", ">", cutOffDate);
            // The three alternatives are OR-ed together and then AND-ed onto the status filter;
            // calling qFilter.and here changes qFilter itself, and the return value is not needed.
            qFilter.and(lessThanCutOffDate.or(largeThanCutOffDate).or(noCloseOffDate));
        }
        //组织
        qFilter.and(new QFilter("org.id", "in", orgIds));
        //贷款日期
        qFilter.and(initBizdateFitler(paramMap));
        //融资产品
        qFilter.and(initFinProductFilter(paramMap));
        //币种
        qFilter.and(initCurrencyFilter(paramMap));
        return qFilter;
    }

    /**
     * 贷款日期过滤条件
     */
    public static QFilter initBizdateFitler(Map<String, Object> paramMap) {
        // bizdateranges selects a quick range ("thisday", "thisweek", "thismonth") or the custom
        // range; an empty value leaves only the cutoff bound.
        String bizDate = (String) paramMap.get("bizdateranges");
        Date cutoffdate = ReportCommonHelper.getCutOffDate(paramMap);
        Date currentDate = DateUtils.getCurrentDate();
        // With no cutoff in the parameters the current date is used, and the value is truncated so
        // the upper bound below starts at a day boundary.
        cutoffdate = DateUtils.truncateDate(cutoffdate == null ? currentDate : cutoffdate);
        // This bound always applies: loans dated after the cutoff day are excluded, whatever range
        // is chosen below.
        QFilter filter = new QFilter("bizdate", "<", DateUtils.getNextDay(cutoffdate, 1));
        if (!EmptyUtil.isEmpty(bizDate)) {
            // The quick ranges are measured from the current date, not from the cutoff. For
            // example, "thismonth" keeps bizdate from the first day of this month up to, but not
            // including, the first day of next month, on top of the cutoff bound.
            switch (bizDate) {
                case "thisday":
                    filter.and(new QFilter("bizdate", ">=", currentDate)
                            .and(new QFilter("bizdate", "<", DateUtils.getNextDay(currentDate, 1))));
                    break;
                case "thisweek":
                    filter.and(new QFilter("bizdate", ">=", DateUtils.getFirstDayOfWeek(currentDate))
                            .and(new QFilter("bizdate", "<", DateUtils.getNextWeekMonday(currentDate))));
                    break;
                case "thismonth":
                    filter.and(new QFilter("bizdate", ">=", DateUtils.getFirstDayOfMonth(currentDate))
                            .and(new QFilter("bizdate", "<", DateUtils.getFirstDateOfNextMonth(currentDate))));
            }
        }
        // The custom range is added only when both its start and end are present, and both ends
        // are inclusive; if either is missing, only the cutoff bound applies.
        if (RptDateRangeEnum.CUSTOM.getValue().equals(bizDate)) {
            Object bizDateStartDate = paramMap.get("bizdateranges_startdate");
            Object bizDateEndDate = paramMap.get("bizdateranges_enddate");
            if (EmptyUtil.isNoEmpty(bizDateStartDate) && EmptyUtil.isNoEmpty(bizDateEndDate)) {
                filter.and(new QFilter("bizdate", ">=", bizDateStartDate)
                        .and(new QFilter("bizdate", "<=", bizDateEndDate)));
            }
        }
        return filter;
    }

    /**
     * 融资产品过滤器
     */
    public static QFilter initFinProductFilter(Map<String, Object> paramMap) {
        // Gathers the ids of the selected financial products; with no selection it returns null
        // rather than an empty "in" filter.
        List<Object> finList = new ArrayList<>();
        DynamicObjectCollection finproducts = (DynamicObjectCollection) paramMap.get("filter_finproduct");
        if (!EmptyUtil.isEmpty(finproducts)) {
            for (DynamicObject finproduct : finproducts) {
                finList.add(finproduct.getLong("id"));
            }
        }
        QFilter qfilter = null;
        if (finList.size() > 0) {
            qfilter = new QFilter("finproduct.id", "in", finList);
        }
        return qfilter;
    }

    /**
     * 币别过滤器
     */
    public static QFilter initCurrencyFilter(Map<String, Object> paramMap) {
        // Same pattern as initFinProductFilter for the selected currencies: an id "in" filter, or
        // null when none are chosen.
        List<Object> cnyList = new ArrayList<>();
        DynamicObjectCollection currencys = (DynamicObjectCollection) paramMap.get("filter_currencies");
        if (!EmptyUtil.isEmpty(currencys)) {
            for (DynamicObject currency : currencys) {
                cnyList.add(currency.getLong("id"));
            }
        }
        QFilter qfilter = null;
        if (cnyList.size() > 0) {
            qfilter = new QFilter("currency.id", "in", cnyList);
        }
        return qfilter;
    }

    /**
     * Collects the distinct loanbillid values of the rows; it iterates a copy, so dataSet itself
     * is left readable.
     */
    @SdkDeprecated
    public static Set<Long> getBondIds(DataSet dataSet) {
        Set<Long> ids = new HashSet<>(16);
        dataSet.copy().forEach(o -> {
            ids.add(o.getLong("loanbillid"));
        });
        return ids;
    }

    /**
     * Builds the creditor condition for one loan type from filter_creditortype, filter_creditor
     * and filter_creditorid. It returns null when no type and no creditor text are given.
     */
    public static QFilter getCreditorFilter(Map<String, Object> paramMap, String loanType) {

        // 债权人类型（往来单位、银行、第三方机构）
        QFilter typeFilter = null;
        String creditorType = (String) paramMap.get("filter_creditortype");
        if (EmptyUtil.isNoEmpty(creditorType)) {
            // Bonds keep creditor data on investor entries, so the type test moves to
            // investor_entry.e_investortype; other loan types use the header creditortype.
            if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
                typeFilter = new QFilter("investor_entry.e_investortype", "=", creditorType);
            } else {
                typeFilter = new QFilter("creditortype", "=", creditorType);
            }
        }
        // 债权人
        QFilter credFilter = null;
        String creditor = (String) paramMap.get("filter_creditor");
        // The creditor condition is built only when filter_creditor text is present; an id list
        // without that text adds nothing.
        if ((typeFilter != null || (typeFilter == null && EmptyUtil.isNoEmpty(creditor))) && EmptyUtil.isNoEmpty(creditor)) {
            // 非债权人，是文本，存名称
            if (CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
                credFilter = getLikeCreditorNameFilter(loanType, creditor);
            } else {
                // 类型（往来单位、银行、第三方机构）
                String creditorId = (String) paramMap.get("filter_creditorid");
                credFilter = getInCreditorIdFilter(loanType, creditorId);
            }

        }

        // If both parts exist they are AND-ed; otherwise whichever part exists is returned, which
        // may be null.
        return typeFilter != null ? typeFilter.and(credFilter) : credFilter;
    }

    /**
     * 按债权人ID过滤数据
     *
     * @param loanType
     * @param creditorId
     * @return
     */
    private static QFilter getInCreditorIdFilter(String loanType, String creditorId) {
        QFilter credFilter;
        // Ids arrive as one string joined by ";", e.g. "101;202" becomes [101, 202]. A null or
        // empty string gives an empty "in" list, and a non-numeric part makes Long.valueOf throw
        // NumberFormatException.
        String[] ids = EmptyUtil.isNoEmpty(creditorId) ? creditorId.split(";") : new String[]{};
        List<Long> idList = Arrays.stream(ids).map(Long::valueOf).collect(Collectors.toList());
        // Chooses the id column that matches where each loan type stores its creditor: syndicate
        // bank, bond investor, or the header creditor.
        if (LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
            credFilter = new QFilter("banksyndicate_entry.e_bank.id", "in", idList);
        } else if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
            credFilter = new QFilter("investor_entry.e_investorid", "in", idList);
        } else {
            credFilter = new QFilter("creditor", "in", idList);
        }
        return credFilter;
    }

    /**
     * 按债权人名称模糊查询数据
     *
     * @param loanType
     * @param creditor
     * @return
     */
    private static QFilter getLikeCreditorNameFilter(String loanType, String creditor) {
        QFilter credFilter;
        // Wraps the text in % on both sides, so "abc" matches any name containing "abc".
        String creditorName = "%" + creditor + "%";
        // Chooses the name column by loan type; for loan types other than BANKSLOAN and BOND the
        // name is matched against textcreditor.
        if (LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
            credFilter = new QFilter("banksyndicate_entry.e_bank.name", "like", creditorName);
        } else if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
            credFilter = new QFilter("investor_entry.e_investorname", "like", creditorName);
        } else {
            credFilter = new QFilter("textcreditor", "like", creditorName);
        }
        return credFilter;
    }

    /**
     * 根据贷款类型获取过滤条件
     *
     * @param loanType
     * @return
     */
    public static QFilter getLoanTypeFilter(String loanType) {
        // 其他贷款类型默认是 in (entrust,ec)
        QFilter qFilter;
        // Syndicated loans and bonds also require a non-zero entry id in their syndicate or
        // investor entry.
        if (LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
            qFilter = new QFilter("loantype", "=", loanType).and(new QFilter("banksyndicate_entry.id", "!=", 0));
        } else if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
            qFilter = new QFilter("loantype", "=", loanType).and(new QFilter("investor_entry.id", "!=", 0));
        } else if (LoanTypeEnum.FINLEASE.getValue().equals(loanType) || LoanTypeEnum.BANKLOAN.getValue().equals(loanType)) {
            qFilter = new QFilter("loantype", "=", loanType);
        } else {
            // Any loan type other than the four named above, including null, falls back to both
            // "entrust" and "ec".
            qFilter = new QFilter("loantype", "in", new String[]{"entrust", "ec"});
        }
        return qFilter;
    }

    /**
     * 根据维度获取分组字段
     *
     * @param statdim
     * @return
     */
    public static List<String> getGroupFieldByDim(String statdim) {
        // Splits the comma-separated dimension list and always appends loancurrency, so amounts
        // are never summed across currencies; e.g. "org,creditor" gives [org, creditor,
        // loancurrency].
        String[] groupFields = statdim.split(",");
        List<String> groupFieldList = Arrays.stream(groupFields).collect(Collectors.toList());
        groupFieldList.add("loancurrency");
        return groupFieldList;
    }

    /**
     * 银行类债权人名称替换为银行类别名称
     *
     * @param loanBillDS
     * @return
     */
    public static DataSet transToBankCate(DataSet loanBillDS) {
        // Collects the creditor ids of bank rows first, so that bank categories are fetched in one
        // batch rather than once per row.
        DataSet bankLoanDs = loanBillDS.copy().filter("creditortype = 'bank'");
        Set<Long> bankIds = new HashSet<>(16);
        // 得到银行负债信息集合
        bankLoanDs.forEach(bankLoan -> bankIds.add(bankLoan.getLong("creditorid")));
        Map<Long, String> bankCateMap = getBankCateMap(bankIds);
        RowMeta rowMeta = loanBillDS.getRowMeta();
        // Rebuilds each row with the same row meta. Only creditorname on bank rows is replaced,
        // and only when a category name was found; all other fields are copied through in their
        // original order.
        loanBillDS = loanBillDS.map(new MapFunction() {
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                boolean isBankLoan = CreditorTypeEnum.BANK.getValue().equals(row.getString("creditortype"));
                for (String fieldName : rowMeta.getFieldNames()) {
                    if (isBankLoan && "creditorname".equals(fieldName)) {
                        String bankCateName = bankCateMap.get(row.getLong("creditorid"));
                        rowInfo.add(EmptyUtil.isNoEmpty(bankCateName) ? bankCateName : row.get(fieldName));
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
        return loanBillDS;
    }

    /**
     * Resolves bank id to bank category name in two steps: bank to bank_cate id, then
     * bd_bankcgsetting to its name. Banks without a matching category are absent from the map.
     */
    public static Map<Long, String> getBankCateMap(Set<Long> bankIds) {
        DataSet bankDs = getBankDs(bankIds);
        Set<Long> bakcgIds = new HashSet<>(16);
        // Iterates a copy because bankDs is still needed for the join below.
        bankDs.copy().forEach(bank -> {
            bakcgIds.add(bank.getLong("bankcgid"));
        });
        QFilter bankcgQF = new QFilter("id", "in", bakcgIds);
        DataSet bankcgDs = QueryServiceHelper.queryDataSet(TradeFinanceRptHelper.class.getName() + "_bankcgsetting", "bd_bankcgsetting",
                "id bankcgid,name bankcgname", bankcgQF.toArray(), null);
        // An inner join, so banks whose category id has no setting row drop out here.
        DataSet bankcgNameDs = bankDs.join(bankcgDs).on("bankcgid", "bankcgid").select(new String[]{"bankid", "bankcgname"}).finish();
        Map<Long, String> bankCgNameMap = new HashMap<>(16);
        bankcgNameDs.forEach(b -> bankCgNameMap.put(b.getLong("bankid"), b.getString("bankcgname")));
        return bankCgNameMap;
    }

    /**
     * Reads each bank's id and bank_cate from the form given by CreditorTypeEnum.BANK, renamed to
     * bankid and bankcgid.
     */
    public static DataSet getBankDs(Set<Long> bankIds) {
        QFilter bankQF = new QFilter("id", "in", bankIds);
        return QueryServiceHelper.queryDataSet(TradeFinanceRptHelper.class.getName() + "_bank",
                CreditorTypeEnum.BANK.getFormId(), "id bankid, bank_cate bankcgid",
                bankQF.toArray(), null);
    }

    /**
     * Groups a copy of rowSet by groupFields and sums each sum field under its own name; rowSet
     * itself stays readable.
     */
    public static DataSet groupAndSumDataSet(DataSet rowSet, String[] groupFields, String[] sumFields) {
        DataSet dsTemp = rowSet.copy();
        GroupbyDataSet gdsTemp = dsTemp.groupBy(groupFields);
        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        return gdsTemp.finish();
    }

    /**
     * 取得截止日期前单据的已还款信息
     * 
     * @param loanBillDS
     * @param cutoffdate
     * @return
     */
    public static DataSet addPaidAmtField(DataSet loanBillDS, Date cutoffdate) {
        // An empty input is returned as is, and so is the input when no repayment of any loan type
        // is found.
        if (loanBillDS.isEmpty()) {
            return loanBillDS;
        }
        QFilter repayFilter = getRepayFilter(null, cutoffdate);
        DataSet repaymentDs = getRepaymentAndOtherDs(loanBillDS, repayFilter, true);
        if (repaymentDs == null) {
            return loanBillDS;
        }
        // Starts notrepayamt at the full drawamount; the syndicated and bond repayments below
        // subtract from it.
        loanBillDS = loanBillDS.updateField("notrepayamt", "drawamount");
        // 分子银行及债券融资
        DataSet slorbackRepayDs = repaymentDs.copy().filter("loantype='sl' or loantype='bond'").groupBy(new String[]{"loanid", "entryid"}).sum("repayamt").finish();
        if (!slorbackRepayDs.isEmpty()) {
            loanBillDS = loanBillDS.leftJoin(slorbackRepayDs).on("loanbillid", "loanid").on("entryid", "entryid").select(loanBillDS.getRowMeta().getFieldNames(),
                            new String[]{"repayamt vrepayamt"}).finish().updateField("repayamt", "case when vrepayamt!=null then vrepayamt else 0 end")
                    .updateField("notrepayamt", "notrepayamt-repayamt").removeFields(new String[]{"vrepayamt"});
        }
        // 非分子银行及债券融资
        DataSet notSlorbackRepayDs = repaymentDs.copy().filter("loantype!='sl' and loantype !='bond'").groupBy(new String[]{"loanid"}).sum("repayamt").finish();
        if (!notSlorbackRepayDs.isEmpty()) {
            // Computes, per loan bill, the summed drawamount (named drawamount1 in the join) minus
            // the repaid amount. This becomes totaldrawamount, the denominator of the share.
            DataSet loanRepayAmountDs = loanBillDS.copy().groupBy(new String[]{"loanbillid"}).sum("drawamount").sum("repayamt").finish()
                    .updateField("repayamt", "case when repayamt=null then 0 else repayamt end");
            loanBillDS = loanBillDS.leftJoin(loanRepayAmountDs).on("loanbillid", "loanbillid").select(loanBillDS.getRowMeta().getFieldNames(),
                    new String[]{"drawamount1-repayamt totaldrawamount"}).finish();
            // Example: a bill with rows drawing 600 and 400 and no entry-level repayments has
            // totaldrawamount 1000. A repayment of 250 gives repayamtrate 250*600/1000=150 and
            // 250*400/1000=100, which is copied into repayamt1.
            loanBillDS = loanBillDS.leftJoin(notSlorbackRepayDs).on("loanbillid", "loanid").select(loanBillDS.getRowMeta().getFieldNames(),
                            new String[]{"case when repayamt!=null then repayamt*notrepayamt/totaldrawamount else 0 end repayamtrate"})
                    .finish().updateField("repayamt1", "repayamtrate");
        }
        // Nulls become 0, and paidamt is the entry-level plus the proportional share. unpaidamt is
        // drawamount minus paidamt. paidamt is then capped at drawamount and unpaidamt floored at
        // 0, so overpayments never show as negative balances.
        loanBillDS = loanBillDS.updateFields(new String[]{"repayamt", "repayamt1"},
                        new String[]{"case when repayamt = null then 0 else repayamt end", "case when repayamt1 = null then 0 else repayamt1 end"})
                .addField("repayamt+repayamt1", "paidamt")
                .addField("drawamount-paidamt", "unpaidamt")
                .updateField("paidamt", "case when paidamt>drawamount then drawamount else paidamt end")
                .updateField("unpaidamt", "case when unpaidamt>0 then unpaidamt else 0 end");
        return loanBillDS;
    }

    /**
     * 获取还款信息，按普通贷款、债券融资、分子银行分别查询后合并
     * 
     * @param loanBillDs
     * @param qFilter
     * @param isQueryOtherInvestor 债券融资是否包含其他投资人的还款
     * @return
     */
    public static DataSet getRepaymentAndOtherDs(DataSet loanBillDs, QFilter qFilter, boolean isQueryOtherInvestor) {

        // Splits the loan rows into ordinary, bond and syndicated groups, because each group keeps
        // its repayment amounts in a different entry. The result is null when all three groups are
        // empty.
        List<Long> commonLoanBillIds = getLoanBillIds(loanBillDs.copy().filter("loantype!='sl' and loantype!='bond'"));
        List<Long> bondLoanBillIds = getLoanBillIds(loanBillDs.copy().filter("loantype='bond'"));
        List<Long> slloanBillIds = getLoanBillIds(loanBillDs.copy().filter("loantype='sl'"));
        DataSet repaymentDs = null;
        if (EmptyUtil.isNoEmpty(commonLoanBillIds)) {
            // The caller's filter is copied before the id condition is added, so the same qFilter
            // can serve the bond and syndicated queries below.
            QFilter notSlFilter = qFilter.copy().and("loans.e_loanbill", "in", commonLoanBillIds);
            // Ordinary repayments use a constant entryid of 0, so their rows match the column
            // layout of the bond and syndicated rows in the unions below.
            repaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_notsl", "cfm_repaymentbill",
                    "id,bizdate repaydate,loantype,loans.e_loanbill loanid,loans.e_repayamount repayamt,0 entryid",
                    new QFilter[]{notSlFilter}, null);
        }
        if (EmptyUtil.isNoEmpty(bondLoanBillIds)) {
            DataSet bondRepayBillDs = null;
            // With isQueryOtherInvestor, bond repayments not covered by buyback entries are kept
            // as a remainder row keyed by the loan id; otherwise only buyback entry amounts are
            // returned.
            if (isQueryOtherInvestor) {
                bondRepayBillDs = getBondRepayBillAndOtherDs(bondLoanBillIds, qFilter).select("id,repaydate,loantype,loanid,repayentryamt as repayamt ,inverstentryid as  entryid");
            } else {
                bondRepayBillDs = getBondRepayBillDs(bondLoanBillIds, qFilter).select("id,repaydate,loantype,loanid,repayamt,entryid");
            }
            // Each group is unioned onto whatever earlier groups produced; the selected columns
            // keep the same order (id, repaydate, loantype, loanid, repayamt, entryid).
            repaymentDs = repaymentDs != null ? repaymentDs.union(bondRepayBillDs) : bondRepayBillDs;
        }
        if (EmptyUtil.isNoEmpty(slloanBillIds)) {
            QFilter slFilter = qFilter.copy().and("slentryentity.s_loanbillno", "in", slloanBillIds);
            // For syndicated loans the bank of the repayment entry serves as entryid, matching the
            // per-bank rows in the loan data.
            DataSet slLoandDs = QueryServiceHelper.queryDataSet("getRepaymentDs_sl", "cfm_repaymentbill",
                    "id,bizdate repaydate,loantype,slentryentity.s_loanbillno loanid,slentryentity.s_repayamount repayamt,slentryentity.s_bank entryid", new QFilter[]{slFilter},
                    null);

            repaymentDs = repaymentDs != null ? repaymentDs.union(slLoandDs) : slLoandDs;
        }

        return repaymentDs;
    }

    /**
     * 获取债券单据及投资人信息，投资金额不足部分补充为其他投资人
     *
     * @param selectHeadFields 需要查询的头字段,以,分隔
     */
    public static DataSet getBondBillAndOtherDs(List<Long> bondIds, QFilter origQFilter, String selectHeadFields) {
        // and is applied to origQFilter itself, as elsewhere in this class where and is used for
        // its side effect, so the caller's filter also carries the bond id condition afterwards.
        QFilter bondFilter = origQFilter.and(new QFilter("id", "in", bondIds));
        // One row per investor entry. A bill with no investor entry yields one row whose entryid
        // and investorid are the bill id, with type 'other', the localized "other" name, and the
        // full drawamount.
        String selectProps = String.format("%s,case when investor_entry.id>0  then investor_entry.id "
                + " else  id end  as entryid,"
                + "case when investor_entry.id>0  then investor_entry.e_investortype else 'other' end  as  investortype,"
                + "case when investor_entry.id>0  then investor_entry.e_investorid else id end  as  investorid,"
                + "case when investor_entry.id>0  then investor_entry.e_investorname else '%s' end  as   investorname,"
                + "case when investor_entry.id>0  then investor_entry.e_investamount else drawamount end  as investamount", selectHeadFields, getOtherInfo());
        DataSet initBondDS = QueryServiceHelper.queryDataSet("cfm_loanbill_bond", "cfm_loanbill_bond", selectProps, bondFilter.toArray(), null);
        // The head fields, without the five investor columns, form the grouping key, so each
        // bill's investor amounts can be summed.
        List<String> groupProps = Arrays.stream(initBondDS.getRowMeta().getFieldNames()).collect(Collectors.toList());
        groupProps.removeAll(Arrays.asList("entryid",
                "investortype", "investorid", "investorname", "investamount"));
        String[] groupFields = groupProps.toArray(new String[] {});
        // Rows whose investamount equals drawamount (including the no-entry rows above) are left
        // out of the shortfall check.
        DataSet bondDS = initBondDS.copy().filter("drawamount!=investamount");
        if (!bondDS.isEmpty()) {
            // Example: drawamount 1000 with investors at 300 and 500 sums to 800, not 1000. So an
            // extra 'other' row with entryid equal to the bill id and investamount 200 is added.
            DataSet entryAmtSumDs = bondDS.groupBy(groupFields).sum("investamount", "investamountsum").finish();
            entryAmtSumDs = entryAmtSumDs.filter("investamountsum!=drawamount");
            if (!entryAmtSumDs.isEmpty()) {
                entryAmtSumDs = entryAmtSumDs.select(String.format("%s,"
                                + "  id as entryid,"
                                + "'" + "other" + "'" + "  as  investortype," + " id as investorid," + " '%s'  as   investorname," 
                                + " (drawamount-investamountsum) as"
                                + "  investamount",
                        String.join(",", groupFields), getOtherInfo()));
                DataSet unionset = initBondDS.union(entryAmtSumDs);
                // The union is ordered by billno and entryid, which requires billno among the
                // selected head fields; without a shortfall the query rows are returned unordered.
                return unionset.orderBy(new String[] {"billno", "entryid"});
            }
        }
        return initBondDS;
    }

    /**
     * Localized display name for the synthetic investor, used both as a query literal and as
     * investorname.
     */
    public static String getOtherInfo() {
        return ResManager.loadKDString("其他", "TradeFinanceRptHelper_01", "tmc-cfm-report");
    }

    /**
     * 获取债券还款信息，按回购分录拆分到投资人
     * 
     * @param origQFilter
     * @param bondIds
     * @return
     */
    public static DataSet getBondRepayBillAndOtherDs(List<Long> bondIds, QFilter origQFilter) {
        // Reads every bond repayment from the loans entry; inverstentryid and repayentryamt start
        // as the loan id and the full amount and are refined below.
        QFilter qfilter = origQFilter.copy().and("loans.e_loanbill", "in", bondIds);

        DataSet repaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_bond", "cfm_repaymentbill",
                "id, bizdate as repaydate, loantype, loans.e_loanbill loanid, loans.e_repayamount repayamt," 
                        + "loans.e_loanbill as inverstentryid, loans.e_repayamount as repayentryamt",
                new QFilter[] {qfilter}, null);
        // 还款活动取债券回购单信息
        QFilter bondFilter = origQFilter.copy().and("buyback_entry.e_bondbillno", "in", bondIds);

        // Fetches the buyback entries, which record how much of a repayment went to each investor
        // entry.
        DataSet bondRepaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_bond_repay", "cfm_repaymentbill",
                "id, buyback_entry.e_bondbillno loanid, buyback_entry.e_investentryid e_investentryid,buyback_entry.e_buybackamt e_buybackamt", bondFilter.toArray(), null);

        if (!bondRepaymentDs.isEmpty()) {
            // The left join on repayment id and loan id keeps repayments with no buyback entry;
            // for those, the investor entry falls back to the loan id and the amount to the whole
            // repayment.
            DataSet initRepaymentDs = repaymentDs.copy().leftJoin(bondRepaymentDs)
                    .on("id", "id").on("loanid", "loanid")
                    .select(new String[] {"id", "repaydate", "loantype", "loanid", "repayamt",
                            "case when e_investentryid is null then loanid else e_investentryid end as inverstentryid",
                            "case when e_buybackamt is null then repayamt else e_buybackamt end as repayentryamt"})
                    .finish();
            DataSet repayInverstDS = initRepaymentDs.copy().filter("repayamt!=repayentryamt");
            if (!repayInverstDS.isEmpty()) {
                // Example: a repayment of 1000 with buyback entries of 400 and 500 sums to 900. A
                // remainder row of 100 keyed by the loan id is added, which lines up with the
                // 'other' investor row of getBondBillAndOtherDs.
                DataSet entryAmtSumDs = initRepaymentDs.copy().groupBy(new String[] {"id", "repaydate", "loantype", "loanid", "repayamt"}).sum("repayentryamt", "entryamtsum").finish();
                entryAmtSumDs = entryAmtSumDs.filter("repayamt!=entryamtsum");
                if (!entryAmtSumDs.isEmpty()) {
                    entryAmtSumDs = entryAmtSumDs.select("id, repaydate, loantype, loanid, repayamt,"
                            + "loanid as inverstentryid, (repayamt-entryamtsum) as repayentryamt");
                    return initRepaymentDs.union(entryAmtSumDs);
                }
            }
            return initRepaymentDs;
        } else {
            // Without any buyback entry, inverstentryid and repayentryamt are the loan id and full
            // repayment taken straight from the first query.
            return repaymentDs;
        }
    }

    /**
     * 获取债券回购还款信息
     * 
     * @param origQFilter
     * @param bondIds
     * @return
     */
    public static DataSet getBondRepayBillDs(List<Long> bondIds, QFilter origQFilter) {
        // 还款活动取债券回购单信息
        QFilter bondFilter = origQFilter.copy().and("buyback_entry.e_bondbillno", "in", bondIds);

        DataSet bondRepaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_bond_repay", "cfm_repaymentbill",
            "id, bizdate as repaydate, loantype,buyback_entry.e_bondbillno as loanid, buyback_entry.e_buybackamt "
                + "repayamt,buyback_entry.e_investentryid  as entryid", bondFilter.toArray(),
            null);

        return bondRepaymentDs;
    }

    /**
     * 关联债券信息与还款信息
     * 
     * @param bondDs
     * @param repayDs
     * @return
     */
    public static DataSet getBondBanlanceDs(DataSet bondDs, DataSet repayDs) {
        // Left-joins bond investor rows to repayments on bill id and investor entry id, so
        // investors with no repayment keep a row with null repayment fields. It returns null when
        // repayDs is empty.
        if (!repayDs.isEmpty()) {
            // 添加还款日期
            return bondDs
                .leftJoin(repayDs).on("id", "loanid").on("investorEntryid", "inverstentryid").select(
                    new String[] {"id", "bizdate", "billno", "loantype", "drawamount",
                        "investortype", "investorname", "investorEntryid", "investamount",
                        "repaydate", "repayamt", "repayentryamt"})
                .finish();
        } else {
            return null;
        }
    }

    /**
     * Reads loanbillid from every row of a copy, in row order; duplicates are kept.
     */
    public static List<Long> getLoanBillIds(DataSet loanBillDS) {
        List<Long> ids = new ArrayList<>(10);
        loanBillDS.copy().forEach(row -> ids.add(row.getLong("loanbillid")));
        return ids;
    }

    /**
     * 设置查询器列顺序
     * 
     * @param view
     * @param statdim
     * @param showStep
     */
    public static void initQueryColumn(IReportView view, String statdim, boolean showStep) {
        // Works on the column list of the "reportlistap" control in place: it is cleared and
        // refilled in the new order.
        if (view == null || statdim == null) {
            return;
        }
        ReportList listTable = (ReportList) view.getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>(columns.size());
        // 先按统计维度顺序放入维度列
        String[] dimFields = statdim.split(",");
        // Dimension columns go first, in the order given by statdim, not in their order on the
        // form; only ReportColumn instances are considered.
        for (String dim : dimFields) {
            for (AbstractReportColumn column : columns) {
                if (!(column instanceof ReportColumn)) {
                    continue;
                }
                ReportColumn reportColumn = (ReportColumn) column;
                if (reportColumn.getFieldKey().equals(dim)) {
                    rebuildColumns.add(reportColumn);
                }
            }
        }
        
        Set<String> allDimSet = Arrays.stream(DIM_FIELDS).collect(Collectors.toSet());
        List<String> amts = Arrays.asList("drawamount", "unpaidamt");
        // In step display the currency column is removed even if statdim names it.
        if (showStep) {
            rebuildColumns.removeIf(c -> ((ReportColumn) c).getFieldKey().equals("loancurrencyname"));
        }
        
        view.getFormShowParameter().getFormId();

        // The remaining columns follow in form order. Dimension columns not chosen in statdim are
        // dropped, and with showStep so are drawamount and unpaidamt. For example, statdim
        // "creditorname,orgname" puts creditorname and orgname first and hides finproductname,
        // fincreditortype and loancurrencyname. Columns that are not ReportColumn, such as
        // column groups, are kept.
        for (AbstractReportColumn column : columns) {
            // 如果是可配的维度字段，但是不是已经配置了的维度字段，则不显示
            if (!rebuildColumns.contains(column) && (!(column instanceof ReportColumn) || !allDimSet.contains(((ReportColumn) column).getFieldKey())
                    && (!showStep || !amts.contains(((ReportColumn) column).getFieldKey())))) {
                rebuildColumns.add(column);
            }

        }

        columns.clear();
        columns.addAll(rebuildColumns);
    }

    /**
     * Returns the root node id of the org view with the given number, or null when no root node is
     * found.
     */
    public static String getOrgRootId(String orgViewNumber) {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);

        return rootNode != null ? rootNode.getId() : null;
    }

    /**
     * 获取汇率表id
     * 
     * @param orgId
     * @return
     * @see TmcBusinessBaseHelper#getExchageTableId(Long)
     */
    @Deprecated
    public static Long getExchageTableId(Long orgId) {
        // Delegates unchanged to TmcBusinessBaseHelper.
        return TmcBusinessBaseHelper.getExchageTableId(orgId);
    }

    /**
     * Copies every row of dataSet into a new DataSet with the same row meta, giving each field
     * named in ids a fresh global long id per row. dataSet is iterated directly, not through a
     * copy.
     */
    public static DataSet genId(List ids, DataSet dataSet) {
        List<Object[]> list = new ArrayList<>();
        Field[] fs = dataSet.getRowMeta().getFields();
        for (Iterator<Row> it = dataSet.iterator(); it.hasNext();) {
            Row row = it.next();
            Object[] arr = new Object[fs.length];
            for (int i = 0; i < fs.length; i++) {
                String name = fs[i].getName();
                arr[i] = row.get(name);
                if (ids.contains(name)) {
                    arr[i] = DBServiceHelper.genGlobalLongId();
                }
            }
            list.add(arr);
        }
        return Algo.create("EmptyDataSet").createDataSet(list, dataSet.getRowMeta());
    }

    /**
     * 分子银行查询债权人过滤
     * 
     * @param paramMap
     * @return
     */
    @SdkDeprecated
    public static QFilter getSlCreditorFilter(Map<String, Object> paramMap) {
        // Starts from the syndicated loan type and narrows it by creditor type, creditor ids or
        // name text, and bank category from the parameters.
        QFilter creditorTypeFilter = new QFilter("loantype", "=", LoanTypeEnum.BANKSLOAN.getValue());
        // 债权人类型（往来单位、银行、第三方机构）
        String creditorType = (String) paramMap.get("filter_creditortype");
        if (EmptyUtil.isNoEmpty(creditorType)) {
            // Creditor types other than FINORG and BANK cannot match a syndicated loan, so the
            // result is an always-false condition.
            if (!(CreditorTypeEnum.FINORG.getValue().equals(creditorType) || CreditorTypeEnum.BANK.getValue().equals(creditorType))) {
                return QFilter.of("1!=1");// 分子银行无法选择其他，则直接置为否
            } else {
                if (CreditorTypeEnum.FINORG.getValue().equals(creditorType)) {
                    // FINORG and BANK differ only in whether the syndicate bank's financial-org
                    // type is BANK.
                    creditorTypeFilter.and("banksyndicate_entry.e_bank.finorgtype.type", "!=", FinOrgTypeEnum.BANK.getValue());
                }
                if (CreditorTypeEnum.BANK.getValue().equals(creditorType)) {
                    creditorTypeFilter.and("banksyndicate_entry.e_bank.finorgtype.type", "=", FinOrgTypeEnum.BANK.getValue());
                }
            }
        }
        // 债权人文本
        String creditorText = (String) paramMap.get("filter_creditor");
        // 债权人ID（都是分子银行，金融组织，银行）
        String creditorId = (String) paramMap.get("filter_creditorid");
        List<Long> idList = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(creditorId)) {
            String[] ids = creditorId.split(";");
            // Parses the ";"-joined ids; when any remain, the name text below is ignored.
            idList = Arrays.stream(ids).map(Long::valueOf).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            if (idList.size() > 0) {
                creditorTypeFilter.and("banksyndicate_entry.e_bank", "in", idList);
            }
        }
        if (EmptyUtil.isNoEmpty(creditorText) && idList.size() == 0) {
            QFilter likeCreditorNameFilter = getLikeCreditorNameFilter(LoanTypeEnum.BANKSLOAN.getValue(), creditorText);
            creditorTypeFilter.and(likeCreditorNameFilter);
        }
        // 银行分类
        DynamicObject bankType = (DynamicObject) paramMap.get("filter_banktype");
        if (EmptyUtil.isNoEmpty(bankType)) {
            // Bank category narrows the syndicate banks by their bank_cate primary key.
            creditorTypeFilter.and("banksyndicate_entry.e_bank.bank_cate", "=", bankType.getPkValue());
        }
        return creditorTypeFilter;
    }

    /**
     * 债券查询债权人过滤
     * 
     * @param paramMap
     * @return
     */
    @SdkDeprecated
    public static QFilter getBondCreditorFilter(Map<String, Object> paramMap) {
        // Starts from the bond loan type and narrows by investor type, investor ids (or those of
        // the chosen bank category), or investor name.
        QFilter creditorTypeFilter = new QFilter("loantype", "=", LoanTypeEnum.BOND.getValue());
        // 债权人类型（往来单位、银行、第三方机构）
        String creditorType = (String) paramMap.get("filter_creditortype");
        if (EmptyUtil.isNoEmpty(creditorType)) {
            creditorTypeFilter.and("investor_entry.e_investortype", "=", creditorType);
        }
        // 债权人文本
        String creditorText = (String) paramMap.get("filter_creditor");
        // 债权人ID
        String creditorId = (String) paramMap.get("filter_creditorid");
        DynamicObject bankType = (DynamicObject) paramMap.get("filter_banktype");// 银行分类
        List<Long> idList = new ArrayList<>();
        // 有债权人ID或银行分类，且债权人类型不是其他
        if ((EmptyUtil.isNoEmpty(creditorId) || EmptyUtil.isNoEmpty(bankType))
            && !CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
            // 债权人ID
            String[] ids = EmptyUtil.isNoEmpty(creditorId) ? creditorId.split(";") : new String[]{};
            // Ids 0, 1 and 2 are dropped here; the same values "1" and "2" are what isOnlyOther
            // and isOther test for. If nothing remains and a bank category is set, every financial
            // org of that category is used instead.
            idList = Arrays.stream(ids).map(Long::valueOf).filter(o -> o != 1 && o != 2 && o != 0).collect(Collectors.toList());
            if (idList.size() == 0 && EmptyUtil.isNoEmpty(bankType)) {
                DynamicObjectCollection finorgs = QueryServiceHelper.query("bd_finorginfo", "id",
                    new QFilter[] {new QFilter("bank_cate", "=", bankType.getPkValue())});
                idList.addAll(finorgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
            }
            if (idList.size() > 0) {
                creditorTypeFilter.and("investor_entry.e_investorid", "in", idList);
            }
        }
        // The name is used only when no usable id remains: an exact match when a creditor id
        // string was given, a contains match when none was.
        if (EmptyUtil.isNoEmpty(creditorText) && idList.size() == 0) {
            QFilter likeCreditorNameFilter = new QFilter("investor_entry.e_investorname", "=", creditorText);
            if (EmptyUtil.isEmpty(creditorId)) {
                likeCreditorNameFilter = getLikeCreditorNameFilter(LoanTypeEnum.BOND.getValue(), creditorText);
            }
            creditorTypeFilter.and(likeCreditorNameFilter);
        }
        return creditorTypeFilter;
    }

    /**
     * id是其他，则按其他数据查， 否则查的是非其他数据
     *
     * @param paramMap
     * @return
     */
    @SdkDeprecated
    public static boolean isAddOther(Map<String, Object> paramMap) {
        // True when neither creditor type nor creditor text is set, or when the creditor id is "1"
        // or "2"; isOnlyOther's case is already covered by isOther.
        Object creditorType = paramMap.get("filter_creditortype");
        Object creditor = paramMap.get("filter_creditor");
        Object creditorId = paramMap.get("filter_creditorid");
        return (EmptyUtil.isEmpty(creditorType) && EmptyUtil.isEmpty(creditor)) || isOnlyOther(creditorId) || isOther(creditorId);
    }

    /**
     * id是其他，则按其他数据查， 否则查的是非其他数据
     *
     * @param creditorId
     * @return
     */
    @SdkDeprecated
    public static boolean isOnlyOther(Object creditorId) {
        // Compares the string form of creditorId, so Long 1 and "1" both match.
        return EmptyUtil.isNoEmpty(creditorId) && "1".equals(String.valueOf(creditorId));
    }

    /**
     * id是其他，则按其他数据查， 否则查的是非其他数据
     *
     * @param creditorId
     * @return
     */
    @SdkDeprecated
    public static boolean isOther(Object creditorId) {
        // True for "1" (through isOnlyOther) or "2", by string form.
        return isOnlyOther(creditorId) || EmptyUtil.isNoEmpty(creditorId) && "2".equals(String.valueOf(creditorId));
    }

}
