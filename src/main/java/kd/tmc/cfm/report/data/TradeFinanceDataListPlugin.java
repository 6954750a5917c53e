/*
 * Builds the row set for a financing report from loan bills. queryDataSet first loads bills from
 * cfm_loanbill and cfm_loanbill_bond for each selected data source: bonds give one row per
 * investor entry, 'sl' loans one row per syndicate entry, and other types one row per bill. When
 * requested, it adds 'other' lender rows for the part of a bond's draw amount that no investor
 * covers. It then joins, in a fixed order, repayments, paid interest, interest rate, fees and a
 * comprehensive rate. initParams must run first, because cutoffdate and groupFields are instance
 * state that the later steps and the grouping hooks read.
 */
package kd.tmc.cfm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.cfm.report.helper.TradeFinanceFilterHelper;
import kd.tmc.cfm.report.helper.TradeFinanceRptHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * @description 融资要素 数据集
 */
public class TradeFinanceDataListPlugin extends AbstractTmcTreeReportDataPlugin {


    /**
     * Select list for plain cfm_loanbill rows, one row per bill, where id doubles as loanbillid.
     * drawamount and drawamount1 both hold the bill's draw amount, so the share ratio
     * drawamount/drawamount1 used later is 1. The zero repay columns are placeholders that
     * getLoanAndRepaymentDs fills. All three select lists use the same aliases in the same order,
     * which the unions in queryLoanBillDS rely on.
     */
    protected static final String LOANBILL_FORM_PROPS = "id, id as loanbillid, '' as summarycol, 0 as findebtslevel," +
            "org.id as orgid, org.name as fincompanyname," +
            "startintdate as drawdate, case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate, billno as loanbillno, finproduct.name as finproductname, " +
            "textcreditor as fincreditorname," +
            "creditortype as fincreditortype, loantype," +
            "amount,payinterestamount+calculaterateamount estinterestamt,creditortype,creditor as creditorid, "+
            "currency as loancurrency, currency.name as loancurrencyname, " +
            "drawamount, drawamount as drawamount1,0 repayamt,0 repayamt1,0 notrepayamt,interesttype," +
            "loancontractbill.number as contractbillno,loancontractbill.contractno as contractno," +
            "loancontractbill.currency as concurrency, loancontractbill.guarantee as guaranteeway, amount as contractamt, settleintmode, repaymentway," +
            "term,basis,cleardate";

    /**
     * Bond select list, one row per investor entry, where id and creditorid are the entry id.
     * drawamount is the investor's amount while drawamount1 keeps the bill total. For example, an
     * investor with 300 on a 1000 bill gets a share of 0.3, which later splits the bill's interest
     * and fees.
     */
    protected static final String BOND_FORM_PROPS =
            "investor_entry.id as id, id as loanbillid, '' as summarycol, 0 as findebtslevel, " +
                    "org.id as orgid, org.name as fincompanyname, " +
                    "startintdate as drawdate,case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate, " +
                    "billno as loanbillno," +
                    "finproduct.name as finproductname," +
                    "investor_entry.e_investorname as fincreditorname, investor_entry.e_investortype as fincreditortype, loantype," +
                    "amount,payinterestamount+calculaterateamount estinterestamt,'' as creditortype, investor_entry.id as creditorid, "+
                    "currency as loancurrency,currency.name as loancurrencyname,investor_entry.e_investamount as drawamount," +
                    "drawamount as drawamount1,0 repayamt,0 repayamt1,0 notrepayamt, interesttype, '' as contractbillno, '' as contractno,"+
                    "loancontractbill.currency as concurrency, loancontractbill.guarantee as guaranteeway, amount as contractamt," +
                    "settleintmode, repaymentway,term,basis,cleardate";

    /**
     * Select list for syndicate rows, one per syndicate entry, where drawamount is the entry's
     * share amount. The constant 'bank' in fincreditortype and the raw creditortype are both
     * rewritten right after the query in queryLoanBillDS.
     */
    protected static final String BANK_TEAM_PROPS =
            "banksyndicate_entry.id as id, id as loanbillid, '' as summarycol, 0 as findebtslevel," +
                    "org.id as orgid, org.name as fincompanyname," +
                    "startintdate as drawdate,case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate, billno as loanbillno, " +
                    "finproduct.name as finproductname," +
                    "banksyndicate_entry.e_bank.name as fincreditorname," +
                    "'bank' as fincreditortype, loantype," +
                    "amount,payinterestamount+calculaterateamount estinterestamt,banksyndicate_entry.e_bank.finorgtype.type as creditortype," +
                    "banksyndicate_entry.e_bank.id as creditorid, " +
                    "currency as loancurrency, currency.name as loancurrencyname, " +
                    "banksyndicate_entry.e_shareamount as drawamount, drawamount as drawamount1," +
                    "0 repayamt,0 repayamt1,0 notrepayamt," +
                    "interesttype, loancontractbill.number as contractbillno,loancontractbill.contractno as contractno," +
                    "loancontractbill.currency as concurrency, loancontractbill.guarantee as guaranteeway, amount as contractamt, settleintmode, repaymentway,term,basis,cleardate";

    /**
     * Bill-level columns that are equal on every lender row of the same bill. addExtraLoanBillDs
     * groups by them to fold investor rows back into one row per bill, and copies them unchanged
     * into the 'other' rows. Per-lender columns such as id, creditorid, drawamount and
     * fincreditorname are deliberately absent.
     */
    protected static final String[] COMMON_GROUP_PROPS = {"loanbillid","summarycol","orgid","fincompanyname",
            "drawdate","expiredate","loanbillno","finproductname", "loantype",
            "amount","estinterestamt","creditortype","loancurrency","loancurrencyname","drawamount1","interesttype","contractbillno","contractno",
            "concurrency","guaranteeway","contractamt", "settleintmode", "repaymentway" ,"term","basis","cleardate"};

    /**
     * Select list for bond bills that have no investor rows. Its columns match the grouped set in
     * addExtraLoanBillDs plus fincreditortype, so the two can be unioned. drawamount is 0 here, so
     * the later drawamount1-drawamount step yields the bill's full draw amount for the 'other'
     * row.
     */
    private final static String NO_INVESTOR_BOND_PROPS="id loanbillid,"
        +"'' as summarycol,"
        +"org.id as orgid,"
        +"org.name as fincompanyname,"
        +"'' as fincreditortype,"
        +"startintdate as drawdate, "
        +"case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate,"
        +"billno as loanbillno,"
        +"finproduct.name as finproductname,"
        +"loantype,amount,"
        +"payinterestamount+calculaterateamount estinterestamt,"
        +"'' as creditortype,"
        +"currency as loancurrency,currency.name as loancurrencyname,"
        +"drawamount as drawamount1,"
        +"interesttype, '' as contractbillno, '' as contractno,loancontractbill.currency as concurrency,"
        +"loancontractbill.guarantee as guaranteeway,"
        +"amount as contractamt,settleintmode,"
        +"repaymentway,0 as drawamount,term,basis,cleardate";

    /**
     * 合计金额字段（统计币种）
     */
    protected static final String[] AMOUNT_SUM_FIELDS = {"drawamount_statccy", "unpaidamt_statccy",
            "unpaidintamt_statccy", "paidamt_statccy", "estinterestamt_statccy", "paidintamt_statccy", "feeamt_statccy", "compamt_statccy"};

    /**
     * 定制字段后缀
     */
    private static final String CUST_FIELD_SUFFIX = "_ek";

    /**
     * 截止日期
     */
    protected Date cutoffdate;

    /**
     * 动态分组维度
     */
    protected List<String> groupFields = new ArrayList<>(10);

    private static final Log logger = LogFactory.getLog(TradeFinanceDataListPlugin.class);

    /**
     * Runs the pipeline in an order where each step needs the columns added before it: repayments
     * add unpaidamt, interest adds paidintamt, and fees add feeamt, and all three feed the
     * comprehensive rate computed last.
     */
    public DataSet queryDataSet(ReportQueryParam queryParam) {

        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        // Must come first, because cutoffdate limits the repayment and interest queries below.
        initParams(paramMap);

        // 根据条件拼装过滤条件,首先得到基本的放款数据
        DataSet loanBillDS = queryLoanBillDS(queryParam, paramMap);
        // null means no data source branch produced a query.
        if(loanBillDS==null) {
            return TradeFinanceRptHelper.createEmptyDS();
        }

        // 是否考虑其他贷款方
        if(TradeFinanceRptHelper.isAddOther(paramMap)){
            //针对债券填补1层虚拟数据
            DataSet dsTemp = loanBillDS.copy();
            // Only bond rows can have an uncovered remainder. The filter runs on a copy so that
            // loanBillDS stays usable for the union below.
            DataSet extraLoanBillDs = addExtraLoanBillDs( dsTemp.filter("loantype='bond'"), queryParam, paramMap);
            // When only 'other' lenders are requested, the investor rows are replaced entirely;
            // otherwise the 'other' rows are appended. The union works because addExtraLoanBillDs
            // selects columns in loanBillDS's own field order.
            if(TradeFinanceRptHelper.isOnlyOther(paramMap.get("filter_creditorid"))){
                loanBillDS = extraLoanBillDs;
            } else {
                loanBillDS = loanBillDS.union(extraLoanBillDs);
            }
        }

        // 此处判断为空表示追加无投资人债券放款单后仍无数据
        if(loanBillDS.isEmpty()){
            return TradeFinanceRptHelper.createEmptyDS();
        }

        // 仅查询其他贷款方
        if(TradeFinanceRptHelper.isOther(paramMap.get("filter_creditorid"))){
            // Keeps only the rows built by addExtraLoanBillDs, which is the only place that sets
            // fincreditortype to 'other'.
            loanBillDS = loanBillDS.filter("fincreditortype='other'");
        }
        // Collected once and reused by the interest, rate, fee and calc-interest steps. Bills
        // split into several entry rows contribute their id once per row.
        List<Long> loanBillIds = TradeFinanceRptHelper.getLoanBillIds(loanBillDS);
        Class clazz = this.getClass();
        //找出当前所对应的还款单数据
        DataSet repaymentDS = TradeFinanceFilterHelper.repaymentDs(loanBillDS,cutoffdate);
        // Adds repayamt, notrepayamt, paidamt and unpaidamt per lender row.
        loanBillDS = getLoanAndRepaymentDs(loanBillDS,repaymentDS);

        // 已付利息
        DataSet interestDS = TradeFinanceFilterHelper.interestDS(loanBillIds, cutoffdate, clazz);
        // Adds paidintamt. A bond row whose drawamount1 is not above 0 does not survive this step.
        loanBillDS = getLoanAndInterestDs(loanBillDS,interestDS);

        // 对于计划应付利息按照比例算取
        loanBillDS = loanBillDS
                .updateField("estinterestamt", "case when estinterestamt is null then 0 else estinterestamt end")
                .updateField("estinterestamt", "case when loantype in ('sl', 'bond') then estinterestamt*(drawamount/drawamount1) else estinterestamt end");

        // Unpaid interest is the pro-rated estimate minus paid interest, floored at 0. For
        // example, an 'sl' row with 300 of a 1000 bill and a bill estinterestamt of 50 is scaled
        // above to 15; with paidintamt 20 the difference of -5 becomes 0.
        loanBillDS = loanBillDS.addField("estinterestamt-paidintamt", "unpaidintamt")
                .updateField("unpaidintamt", "case when unpaidintamt>=0 then unpaidintamt else 0 end");

        // 当前融资放款单 - 利率数据
        DataSet interestRateDS = TradeFinanceFilterHelper.interestRateDS(loanBillIds, cutoffdate, clazz);
        // Left join, so rows with no rate keep a null intrate while every existing column is kept.
        loanBillDS = loanBillDS.leftJoin(interestRateDS).on("loanbillid", "loanbillid").select(loanBillDS.getRowMeta().getFieldNames(), new String[]{"intrate"}).finish();

        // 后台费用数据-费用原币*汇率
        loanBillDS = addFeeAmtDs(loanBillDS,loanBillIds);

        // 计息金额，供子类扩展
        loanBillDS = addCalIntAmtDs(loanBillDS,loanBillIds);

        // Runs last because it reads drawamount, unpaidamt, estinterestamt and feeamt.
        loanBillDS = addComprehensiveRate(loanBillDS);

        return loanBillDS;
    }

    /**
     * 计算综合借款费率
     * 综合借款费率=（费用+计划利息）* 100 * 年度计息天数 /（放款金额 * 占用天数）
     * 1-如果放款单已结清，日期字段上取“结清日”。
     * 2-放款单未结清，取“到期日”。
     */
    public DataSet addComprehensiveRate(DataSet loanBillDS) {
        // 计算计息结束日期
        loanBillDS = loanBillDS.addField("case when unpaidamt=0 and cleardate is not null then cleardate else expiredate end", "comprateenddate");

        // 计算年度计息天数及占用天数
        DataSet compDs = buildCompCalcDs(loanBillDS.copy());
        // compDs has one row per bill, so every entry row of a bill receives the same compyearday
        // and compdays.
        loanBillDS = loanBillDS.leftJoin(compDs).on("loanbillid", "compid")
                .select(loanBillDS.getRowMeta().getFieldNames(), new String[]{"compyearday", "compdays"})
                .finish();

        // Example: estinterestamt 30, feeamt 10, compyearday 360, drawamount 1000 and compdays 180
        // give 40*100*360/(1000*180) = 8. The result is computed from the row's own amounts and
        // written straight into the _statccy column.
        loanBillDS = loanBillDS.addField("case when drawamount=0 or compdays=0 then 0 else (estinterestamt + feeamt) * 100 * compyearday  /(drawamount * compdays) end",
                "comprate_statccy");
        return loanBillDS;
    }

    /**
     * 初始截止日和分组维度
     */
    protected void initParams(Map<String, Object> paramMap) {
        // Stored on the instance for the repayment and interest queries and for
        // getExChangeEffectdate.
        cutoffdate = ReportCommonHelper.getCutOffDate(paramMap);
        String statDim = (String) paramMap.get("filter_statdim");
        // Replaces the whole list on each query; groupFields() hands out copies of it.
        groupFields = getGroupFieldByDim(statDim);
    }

    /**
     * Overridable hook naming the column that holds each row's original currency.
     */
    protected String getCurrencyField() {
        return "loancurrency";
    }

    /**
     * Uses the cutoff date truncated to the day, or today when no cutoff was given.
     */
    protected Date getExChangeEffectdate() {
        return DateUtils.truncateDate(cutoffdate == null ? DateUtils.getCurrentDate() : cutoffdate);
    }

    /**
     * Appends to the parent's ordering, so among rows equal on the parent's keys, level-0 lender
     * rows come before level-1 'other' rows, then by draw date.
     */
    @Override
    public List<String> orderByFields() {
        List<String> orderByField = super.orderByFields();
        orderByField.add("findebtslevel");
        orderByField.add("drawdate");
        return orderByField;
    }

    /**
     * Both the sub-total and the total label use the term column.
     */
    @Override
    public String subNameField() {
        return "term";
    }

    public String sumNameField(){
        return "term";
    }

    /**
     * Returns a copy, so callers cannot change the instance's list.
     */
    public List<String> groupFields() {
        return new ArrayList<>(groupFields);
    }

    public List<String> sumAmountFields() {
        return Arrays.asList(AMOUNT_SUM_FIELDS);
    }

    /**
     * Original-currency amounts; getReportField maps each one to its stat-currency column, for
     * example feeamt to feeamt_statccy. contractamt is converted but is not among
     * AMOUNT_SUM_FIELDS.
     */
    protected List<String> orinalAmountField() {
        return Arrays.asList(new String[]{"contractamt", "drawamount", "unpaidamt", "unpaidintamt", "paidamt", "estinterestamt", "paidintamt", "feeamt", "compamt"});
    }

    protected String getReportField(String field) {
        return field + "_statccy";
    }

    // 将参数解析为dataset
    protected DataSet queryLoanBillDS(ReportQueryParam queryParam, Map<String, Object> paramMap) {
        // Builds one base filter from the report parameters and then derives a filter per data
        // source, each adding its own loan type and lender filters. Every branch appends the
        // requested _ek columns to its select list. The method returns null when no branch ran.
        String selectProps;
        List<String> extendedColumns = getExtendedColumnKeys(queryParam);
        String extendSelectProps = createExtendedColumnSelectStr(extendedColumns);
        List<Long> orgIds = getQueryOrgIds(queryParam);
        // 基础过滤、财务组织 等等
        QFilter loanBillQFilter = TradeFinanceRptHelper.loanBillQFilter(paramMap, orgIds);
        ReportFilterParamHelper.addExtFilter(paramMap, loanBillQFilter);
        // 排除借款人类型为客户、其他的数据
        loanBillQFilter.and(new QFilter("debtortype", "not in", Arrays.asList("custom", "other")));
        // The copies are taken before the creditor and lender-nature filters, so the bond, 'sl'
        // and 'fl' branches can apply their own entry-level or re-added versions instead.
        QFilter slQFilter = loanBillQFilter.copy();
        QFilter bondQFilter = loanBillQFilter.copy();
        QFilter flQFilter = loanBillQFilter.copy();

        // 放款方条件过滤
        loanBillQFilter.and(TradeFinanceFilterHelper.initCriditorFilter(paramMap));
        //贷款方类型&贷款方性质：
        loanBillQFilter = ReportFilterParamHelper.initLenderNatureFilter(paramMap,loanBillQFilter);
        // Taken after the creditor and nature filters. The 'entrustloan' branch mutates
        // loanBillQFilter, so the 'bankloan' branch needs its own copy to avoid inheriting that
        // loan-type condition.
        QFilter loanQFilter = loanBillQFilter.copy();
        selectProps = "";
        List<DataSet> dataDS = new ArrayList<>();
        // Data sources are matched with substring tests on this one string, so several branches
        // can run for the same query.
        String dataSource = paramMap.get("filter_datasource").toString();

        // 债券按投资人分录取数
        if (dataSource.contains(LoanTypeEnum.BOND.getValue())){
            String lenderNature = (String)paramMap.get("filter_lendernature");
            // Bond rows are loaded only when the lender nature includes 'outgroup'.
            if(lenderNature.contains("outgroup")){
                QFilter bondTypeFilter = TradeFinanceRptHelper.getLoanTypeFilter(LoanTypeEnum.BOND.getValue());
                bondQFilter.and(bondTypeFilter);
                // 债券投资人字段过滤
                QFilter bondCredFilter = TradeFinanceRptHelper.getBondCreditorFilter(paramMap);
                bondQFilter.and(bondCredFilter);
                // 定制字段后缀结合
                selectProps = EmptyUtil.isEmpty(extendSelectProps) ? BOND_FORM_PROPS :  BOND_FORM_PROPS + ", " + extendSelectProps;
                // 根据条件查询 放款单 债券数据
                DataSet bondDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill_bond", selectProps, bondQFilter.toArray(), null);
                dataDS.add(bondDS);
            }
        }

        // 融资租赁的取放款单
        if (dataSource.contains("fl")) {
            // The creditor and lender-nature filters are added here because flQFilter was copied
            // before they were applied.
            flQFilter.and(TradeFinanceFilterHelper.initCriditorFilter(paramMap));
            flQFilter.and(new QFilter("loantype", "=", LoanTypeEnum.FINLEASE.getValue()));
            //贷款方类型&贷款方性质：
            flQFilter = ReportFilterParamHelper.initLenderNatureFilter(paramMap,flQFilter);
            selectProps = EmptyUtil.isEmpty(extendSelectProps) ? LOANBILL_FORM_PROPS :  LOANBILL_FORM_PROPS + ", " + extendSelectProps;
            // 融资租赁 表 cfm_loanbill
            DataSet flDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill", selectProps, flQFilter.toArray(), null);
            dataDS.add(flDS);
        }

        // 委托贷款、企业间借款
        if (dataSource.contains("entrustloan")) {
            // Adds loan types 'entrust' and 'ec' to loanBillQFilter itself, which is safe because
            // no later branch reads it.
            loanBillQFilter.and(new QFilter("loantype", "in", Arrays.asList("entrust", "ec")));
            // 从表cfm_loanbill中取
            selectProps = EmptyUtil.isEmpty(extendSelectProps) ? LOANBILL_FORM_PROPS :  LOANBILL_FORM_PROPS + ", " + extendSelectProps;
            DataSet entrustloanBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill", selectProps, loanBillQFilter.toArray(), null);
            dataDS.add(entrustloanBillDS);
        }

        if (dataSource.contains("bankloan")) {
            // Single-lender rows of this type come from the whole bill.
            loanQFilter.and("loantype", "=", LoanTypeEnum.BANKLOAN.getValue());
            selectProps = EmptyUtil.isEmpty(extendSelectProps) ? LOANBILL_FORM_PROPS :  LOANBILL_FORM_PROPS + ", " + extendSelectProps;
            DataSet loanBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill", selectProps, loanQFilter.toArray(), null);

            // Syndicate rows are taken only from entries with a share amount above 0.
            slQFilter.and(new QFilter("loantype", "=", LoanTypeEnum.BANKSLOAN.getValue()).and("banksyndicate_entry.e_shareamount", ">", 0));
            // 银团贷款方字段过滤
            QFilter slCredFilter = TradeFinanceRptHelper.getSlCreditorFilter(paramMap);
            slQFilter.and(slCredFilter);
            //贷款方类型&贷款方性质：银行银团
            slQFilter = ReportFilterParamHelper.initLenderNatureFilter(paramMap,slQFilter);
            selectProps = EmptyUtil.isEmpty(extendSelectProps) ? BANK_TEAM_PROPS  : BANK_TEAM_PROPS + ", " + extendSelectProps;
            DataSet slDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill", selectProps, slQFilter.toArray(), null);
            // A creditortype of '0' becomes 'bank' and any other value becomes 'finorg'.
            // fincreditortype is then set to that same value, replacing the constant 'bank'.
            slDS = slDS.updateField("creditortype", "case when creditortype='0' then 'bank' else 'finorg' end")
                    .updateField("fincreditortype", "creditortype");
            // Both sets come from select lists with identical aliases in identical order, so their
            // union lines up column by column.
            dataDS.add(loanBillDS.union(slDS));
        }

        // Unions the branch results pairwise.
        return dataDS.isEmpty() ? null : dataDS.stream().reduce(DataSet::union).get();
    }

    /**
     * 按逗号拆分统计维度
     */
    protected List<String> getGroupFieldByDim(String statdim) {
        // Splits without trimming, so "a, b" yields "a" and " b". The list is fixed-size and
        // backed by the array.
        String[] groupFields = statdim.split(",");
        return Arrays.asList(groupFields);
    }

    /**
     * 查询不在已取数据中的债券放款单（无投资人）
     *
     * @param dataSet    已取的债券数据集
     * @param queryParam 查询参数
     * @param paramMap   过滤参数
     * @return 无投资人的债券放款单数据集，不满足条件时为null
     */
    protected DataSet getNoInvestorBondBill(DataSet dataSet, ReportQueryParam queryParam, Map<String, Object> paramMap) {
        // Finds bond bills that have no investor rows in dataSet. It returns null unless 'other'
        // lenders are requested, the lender nature includes 'outgroup' and the data source
        // includes 'bond'. The filter is the base filter only, without creditor or lender-nature
        // conditions.
        if(!TradeFinanceRptHelper.isAddOther(paramMap)){
            return null;
        }

        List<String> extendedColumns = getExtendedColumnKeys(queryParam);
        String extendSelectProps = createExtendedColumnSelectStr(extendedColumns);

        List<Long> orgIds = getQueryOrgIds(queryParam);
        // 基础过滤、财务组织 等等
        QFilter loanBillQFilter = TradeFinanceRptHelper.loanBillQFilter(paramMap, orgIds);
        ReportFilterParamHelper.addExtFilter(paramMap, loanBillQFilter);

        String lenderNature = (String)paramMap.get("filter_lendernature");
        String dataSource = paramMap.get("filter_datasource").toString();
        // 只有外部贷款方性质时追加无投资人的债券数据
        if(!lenderNature.contains("outgroup")){
            return null;
        }
        // 没有债券类型数据
        if(!dataSource.contains("bond")){
            return null;
        }

        // The exclusion is added only when at least one bond id was collected.
        Set<Long> bondIds = TradeFinanceRptHelper.getBondIds(dataSet);
        if(bondIds.size()>0) {
            loanBillQFilter.and(new QFilter("id", "not in", bondIds));
        }

        loanBillQFilter.and(new QFilter("loantype", "=", LoanTypeEnum.BOND.getValue()));

        // 定制字段后缀结合
        String selectProps = EmptyUtil.isEmpty(extendSelectProps) ? NO_INVESTOR_BOND_PROPS :  NO_INVESTOR_BOND_PROPS + ", " + extendSelectProps;
        // Queries the same entity as the bond branch but without entries, using the NO_INVESTOR_BOND_PROPS layout.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill_bond", selectProps, loanBillQFilter.toArray(), null);
    }

    /**
     * 为债券追加“其他”贷款方数据：放款金额减去投资人金额后的剩余部分
     *
     * @param loanBillDS 债券数据集
     * @param queryParam 查询参数
     * @param paramMap   过滤参数
     * @return 剩余金额大于0的“其他”数据集
     */
    protected DataSet addExtraLoanBillDs(DataSet loanBillDS, ReportQueryParam queryParam, Map<String, Object> paramMap) {
        // Example: a bond bill with drawamount1 1000 and investors of 300 and 500. Grouping by the
        // bill-level columns sums drawamount to 800. The mapping below then sets drawamount to
        // 1000-800 = 200, so one 'other' row of 200 is returned. If the investors cover the full
        // 1000, the difference is 0 and the where clause drops the row.
        DataSet dsTemp = loanBillDS.copy();
        String[] selectProps = TradeFinanceDataListPlugin.COMMON_GROUP_PROPS;

        List<String> extendedColumns = getExtendedColumnKeys(queryParam);
        // _ek columns join the grouping keys so that they survive the aggregation.
        if ( !EmptyUtil.isEmpty(extendedColumns)) {
            List<String> strings = new ArrayList<>(Arrays.asList(TradeFinanceDataListPlugin.COMMON_GROUP_PROPS));
            strings.addAll(extendedColumns);
            selectProps = strings.toArray(new String[0]);
        }
        // 按照上述分组 合并后计算得到对应额剩余的放款金额
        GroupbyDataSet gdsTemp = dsTemp.groupBy(selectProps)
                        .sum("drawamount");
        // The grouped set has no fincreditortype; adding it as null gives it the same columns as
        // NO_INVESTOR_BOND_PROPS, so the select below can reorder it for the union.
        DataSet ds = gdsTemp.finish().addNullField("fincreditortype");

        // 获取没有投资人的放款单
        DataSet noInvestords = getNoInvestorBondBill(loanBillDS.copy(), queryParam, paramMap);
        if(noInvestords != null && !noInvestords.isEmpty()) {
            ds = ds.select(noInvestords.getRowMeta().getFieldNames());
            ds = ds.union(noInvestords);
        }

        // Builds the select list in loanBillDS's field order, so the result lines up with the main
        // data set in the union in queryDataSet.
        List<String> selectField = new LinkedList<>();
        Field[] fields = loanBillDS.getRowMeta().getFields();
        for (Field field : fields) {
            if (Arrays.asList(TradeFinanceDataListPlugin.COMMON_GROUP_PROPS).contains(field.getName())) {

                selectField.add(field.getName());
            } else if ("drawamount".equals(field.getName())) {
                // drawamount here is the grouped investor total, so the expression gives the
                // uncovered remainder.
                selectField.add("drawamount1-drawamount as " + field.getName());
            } else if (field.getName().equals("fincreditorname")) {
                selectField.add(String.format("'%1$s' as %2$s", TradeFinanceRptHelper.getOtherInfo(), field.getName()));
            } else if (field.getName().equals("findebtslevel")) {
                // 明细列表
                selectField.add("1 as findebtslevel");
            } else if (field.getName().equals("id")) {
                selectField.add("loanbillid as id");
            } else if (field.getName().equals(sumField)) {
                selectField.add( "0 as " + sumField);
            } else if(field.getName().endsWith(CUST_FIELD_SUFFIX)){
                selectField.add(field.getName());
            } else if(field.getName().equals("fincreditortype")){
                selectField.add("'other' as fincreditortype");
            } else if(field.getName().equals("creditorid")){
                // 其他贷款方id取放款单id
                selectField.add("loanbillid as creditorid");
            }
            else {
                // Any remaining per-lender column, such as repayamt or notrepayamt, has no value
                // for the 'other' lender.
                selectField.add("NULL as " + field.getName());
            }
        }
        // Only rows with a positive remainder are kept, whether from the grouped investors or from
        // bills with no investors.
        return ds.select(String.join(",", selectField)).where("drawamount > 0");
    }

    /**
     * 获取放款/已还款/未还款集合
     * 分两类处理：银团贷款、债券 | 其它
     *      银团贷款、债券：按放款单id和贷款方id（分录）汇总还款金额
     *      其它：按放款单id汇总还款金额
     *
     * @param loanBillDS 放款单集合
     * @param repaymentDS 还款数据集合
     */
    private DataSet getLoanAndRepaymentDs(DataSet loanBillDS, DataSet repaymentDS){
        // Without repayment data the set is returned unchanged.
        if(repaymentDS==null) {
            return loanBillDS;
        }
        // 放款--未还款 数据集
        loanBillDS = loanBillDS.updateField("notrepayamt","drawamount");
        // 银团贷款和债券的还款
        DataSet slBondRepayRaw = repaymentDS.copy().filter("loantype='sl' or loantype='bond'");
        // 非银团贷款和债券的还款
        DataSet commonRepayRaw = repaymentDS.copy().filter("loantype!='sl' and loantype!='bond'");

        // 区分银团贷款和债券的放款单
        DataSet slBondLoanDs = loanBillDS.copy().filter("loantype='sl' or loantype='bond'");
        // The two groups are matched differently: 'sl' and bond rows per lender entry, all other
        // rows per bill.
        DataSet commonLoanDs = loanBillDS.copy().filter("loantype!='sl' and loantype!='bond'");

        DataSet  resultDs = null;

        // 银团贷款、债券
        DataSet slorbackRepayDs = slBondRepayRaw.groupBy(new String[]{"loanid","entryid"}).sum("repayamt").finish();
        // Repayments for 'sl' and bond rows are summed per loanid and entryid and matched on
        // loanbillid and creditorid. The join brings back vrepayamt, notrepayamt becomes
        // drawamount minus repayamt, and vrepayamt is then dropped.
        if(!slorbackRepayDs.isEmpty()){
            resultDs = slBondLoanDs.leftJoin(slorbackRepayDs).on("loanbillid","loanid").on("creditorid","entryid")
                    .select(loanBillDS.getRowMeta().getFieldNames(),new String[]{"repayamt vrepayamt"})
                    .finish().updateField("repayamt","case when vrepayamt!=null then vrepayamt else 0 end")
                    .updateField("notrepayamt","drawamount-repayamt").removeFields("vrepayamt");
        }else{
            // With no such repayments, repayamt keeps its placeholder and notrepayamt stays equal
            // to drawamount.
            resultDs = slBondLoanDs;
        }

        // 非银团贷款、债券
        DataSet notSlorbackRepayDs = commonRepayRaw.groupBy(new String[]{"loanid"}).sum("repayamt").finish();
        if(!notSlorbackRepayDs.isEmpty()){
            commonLoanDs = commonLoanDs.leftJoin(notSlorbackRepayDs).on("loanbillid","loanid")
                    .select(loanBillDS.getRowMeta().getFieldNames(),new String[]{"repayamt vrepayamt"})
                    .finish().updateField("repayamt","case when vrepayamt!=null then vrepayamt else 0 end")
                    .updateField("notrepayamt","drawamount-repayamt")
                    .removeFields(new String[]{"vrepayamt"});
        }

        // Puts both groups back together under the layout of the original set.
        loanBillDS = resultDs.union(commonLoanDs);

        // 已还款金额取还款金额
        loanBillDS = loanBillDS.addField("repayamt","paidamt");

        // 已还款金额不超过放款金额，未还款金额非负
        loanBillDS = loanBillDS.updateField("paidamt", "case when paidamt=null then 0 else paidamt end")
                .updateField("paidamt","case when paidamt>drawamount then drawamount else paidamt end")
                .addField("case when drawamount-paidamt>0 then drawamount-paidamt else 0 end", "unpaidamt");

        return loanBillDS;
    }

    @Override
    protected DataSet addExchangeRateAndCurrencyUnit(
            DataSet bizDataSet, Map<String, Object> paramMap) {
        // Example: a precision of 2 rounds 123.456 to 123.46. The precision defaults to 2 when no
        // stat currency is set. Fee, composite and unpaid-principal-free columns other than those
        // listed keep the unrounded values.
        DataSet resDs = super.addExchangeRateAndCurrencyUnit(bizDataSet, paramMap);
        // 基于统计币种精度，对值进行四舍五入，处理精度问题
        DynamicObject standCur = (DynamicObject) paramMap.get("filter_statcurrency");
        int amtPrecision = EmptyUtil.isNoEmpty(standCur) ? standCur.getInt("amtprecision") : 2;
        // 金额重新四舍五入计算
        return resDs.updateFields(new String[]{"drawamount_statccy", "paidamt_statccy", "unpaidamt_statccy",
                        "estinterestamt_statccy", "paidintamt_statccy", "unpaidintamt_statccy"},
                new String[]{String.format("round(drawamount_statccy, %s)", amtPrecision),
                        String.format("round(paidamt_statccy, %s)", amtPrecision),
                        String.format("round(unpaidamt_statccy, %s)", amtPrecision),
                        String.format("round(estinterestamt_statccy, %s)", amtPrecision),
                        String.format("round(paidintamt_statccy, %s)", amtPrecision),
                        String.format("round(unpaidintamt_statccy, %s)", amtPrecision)});
    }

    /**
     * 根据实际还款金额，限定差额
     *
     * @param subAmt 差额
     * @param notRepayAmt 未还款金额
     * @param repayAmt 还款金额
     */
    private BigDecimal getSubAmount(BigDecimal subAmt, BigDecimal notRepayAmt, BigDecimal repayAmt) {
        if(EmptyUtil.isEmpty(subAmt)) {
            return subAmt;
        }
        BigDecimal subAmount = notRepayAmt.subtract(repayAmt);
        if (subAmt.compareTo(BigDecimal.ZERO) > 0) {
            // 正数
            if (subAmount.compareTo(subAmt) > 0) {
                subAmount = subAmt;
            }
        } else {
            // 负数
            if (repayAmt.compareTo(subAmt.abs()) > 0) {
                subAmount = subAmt;
            } else {
                subAmount = repayAmt.negate();
            }
        }
        return subAmount;
    }

    /**
     * 获取已付利息
     * @param loanBillDS 放款单集合
     * @param interestDS 付息集合
     */
    private DataSet getLoanAndInterestDs(DataSet loanBillDS, DataSet interestDS){
        // 非银团贷款、非债券
        DataSet notSlRepaymentDs = interestDS.copy().filter("loantype!='sl' and loantype!='bond'");
        // Paid interest is joined in three partitions that are unioned back together. Other loan
        // types are summed per bill. 'sl' rows are summed per bill and bankid and matched on
        // creditorid. Bond rows are pro-rated: with 50 paid on a 1000 bill, a 300 investor row
        // gets 15 and a 200 'other' row gets 10.
        notSlRepaymentDs = notSlRepaymentDs.groupBy(new String[]{"loanbillid"}).sum("paidintamt").finish();
        DataSet notSlloanBillDs = loanBillDS.copy().filter("loantype!='sl' and loantype!='bond'").leftJoin(notSlRepaymentDs).on("loanbillid","loanbillid")
                .select(loanBillDS.getRowMeta().getFieldNames(),new String[]{"paidintamt"}).finish();
        // 银团贷款
        DataSet slRepaymentDs = interestDS.copy().filter("loantype='sl'").groupBy(new String[]{"loanbillid","bankid"}).sum("slpaidintamt").finish();
        // For 'sl' rows creditorid is the syndicate entry's bank id, which is why it is matched
        // against bankid.
        DataSet slloanBillDs = loanBillDS.copy().filter("loantype='sl'").leftJoin(slRepaymentDs).on("loanbillid","loanbillid").on("creditorid", "bankid")
                .select(loanBillDS.getRowMeta().getFieldNames(),new String[]{"slpaidintamt paidintamt"})
                .finish();

        // 债券-实付利息：仅取放款金额大于0的记录，按投资金额占放款金额的比例分摊
        DataSet bondInterestDs = interestDS.filter("loantype='bond'").groupBy(new String[]{"loanbillid"}).sum("paidintamt").finish();
        // Bond rows with drawamount1 of 0 or less are filtered out and do not reach the union
        // below.
        DataSet bondloanBillDs = loanBillDS.filter("loantype='bond' and drawamount1>0").leftJoin(bondInterestDs).on("loanbillid","loanbillid")
                .select(loanBillDS.getRowMeta().getFieldNames(),new String[]{"drawamount*paidintamt/drawamount1 paidintamt"})
                .finish();

        // Rows with no payment get 0 instead of null.
        loanBillDS = notSlloanBillDs.union(slloanBillDs).union(bondloanBillDs)
                .updateField("paidintamt","case when paidintamt=null then 0 else paidintamt end");

        return loanBillDS;
    }

    /**
     * 获取定制字段列表
     */
    protected List<String> getExtendedColumnKeys(ReportQueryParam param) {
        // Keeps only keys ending in _ek; for example "a_ek,b,c_ek" gives [a_ek, c_ek]. A missing
        // or empty value gives an empty list.
        String columnkeyStr = (String) param.getCustomParam().get("columnkeys");
        if (EmptyUtil.isEmpty(columnkeyStr)) {
            return Collections.emptyList();
        }

        //字段以“_ek“结尾为定制字段
        String[] columns = columnkeyStr.split(",");
        List<String> keys = new ArrayList<>(columns.length);
        for (String column : columns) {
            if (column.endsWith(CUST_FIELD_SUFFIX)) {
                keys.add(column);
            }
        }
        return keys;
    }

    /**
     * 定制字段查询语句创建
     *
     * @return select col1 as key ...
     */
    protected String createExtendedColumnSelectStr(List<String> keys) {
        // Strips the last _ek to get the source property; for example "a_ek" becomes "a as a_ek",
        // and "x_ek_ek" becomes "x_ek as x_ek_ek". An empty list gives an empty string, which
        // callers test before appending.
        List<String> sel = new ArrayList<>(keys.size());
        for (String key : keys) {
            String str = key.substring(0, key.lastIndexOf(CUST_FIELD_SUFFIX)) + " as " + key;
            sel.add(str);
        }
        return String.join(",", sel);
    }

    /**
     * 获取放款单对应费用，并计算综合成本金额
     */
    protected DataSet addFeeAmtDs(DataSet loanBillDS, List<Long> loanBillIds) {
        // Takes fee entries whose srcbillid is one of the loan bills. An entry qualifies when its
        // feesource is LINKGEN, or when the bill is audited and its feesource is HAND, BIZPATCH or
        // BATCHINPUT.
        QFilter feeIdFilter = new QFilter("entry.srcbillid", "in", loanBillIds);
        QFilter dataIsoRateFilter = new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue()).or(
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("feesource", "in", Arrays.asList(FeeSourceEnum.HAND.getValue(),
                        FeeSourceEnum.BIZPATCH.getValue(), FeeSourceEnum.BATCHINPUT.getValue()))
        );
        DataSet feeDs = QueryServiceHelper.queryDataSet("TradeFinanceDataListPlugin_Fee", "cfm_feebill",
                "entry.srcbillid as srcbillid,entry.feedetailamt as feedetailamt,entry.excrate as excrate",
                new QFilter[]{feeIdFilter, dataIsoRateFilter}, "");
        if (!feeDs.isEmpty()) {
            // 费用原币*汇率，按照放款单维度聚合
            DataSet midFeeDs = feeDs.groupBy(new String[]{"srcbillid"}).sum("feedetailamt*excrate", "feeamt").finish().select("srcbillid,feeamt");
            // Fees are converted entry by entry and summed per bill; for example entries 100*1 and
            // 50*7 give 450. Bills with no fee get 0 after the left join.
            loanBillDS = loanBillDS.leftJoin(midFeeDs).on("loanbillid", "srcbillid")
                    .select(loanBillDS.getRowMeta().getFieldNames(), new String[]{"feeamt"})
                    .finish().updateField("feeamt", "case when feeamt is null then 0 else feeamt end");
        } else {
            // No fee rows at all means every row gets a fee of 0.
            loanBillDS = loanBillDS.addField("0", "feeamt");
        }
        // 对于银团贷款和债券的费用按照份额比例分割
        loanBillDS = loanBillDS.updateField("feeamt", "case when loantype in ('sl', 'bond') then feeamt*(drawamount/drawamount1) else feeamt end");
        // Before this, 'sl' and bond fees are split by share; for example a fee of 40 on a 1000
        // bill gives 12 to a 300 row. The composite cost is the pro-rated estimated interest plus
        // that fee.
        return loanBillDS.addField("estinterestamt + feeamt", "compamt");
    }

    /**
     * 获取计息金额，默认不处理
     * loanBillIds：放款单Id列表
     */
    protected DataSet addCalIntAmtDs(DataSet loanBillDS, List<Long> loanBillIds) {
        // Hook for subclasses to add interest-bearing amounts; this version returns the set
        // unchanged.
        return loanBillDS;
    }

    /**
     * Sorts every row except those with sumlevel 2, then appends the sumlevel 2 rows, so they
     * always stay at the end whatever the sort order.
     */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        if (dataSet == null || dataSet.isEmpty()) {
            return dataSet;
        }
        DataSet totalDs = dataSet.copy().filter("sumlevel=2");
        dataSet = dataSet.copy().filter("sumlevel!=2");
        dataSet = dataSet.orderBy(orderByFields().toArray(new String[0]));
        dataSet = dataSet.union(totalDs);
        return dataSet;
    }


    /**
     * 按放款单计算综合利率所需的年度计息天数及占用天数
     * 起始日取放款日，结束日取计算得到的综合利率结束日；同一放款单取最大值。
     */
    private DataSet buildCompCalcDs(DataSet dataSet) {
        // Computes the day counts for the comprehensive rate: from drawdate to comprateenddate
        // under each row's basis. When the dates or basis are missing, it uses a yearDay of 0 and
        // a diffDays of 1, which makes the rate 0 without dividing by zero.
        List<Field> field = new ArrayList<>(8);
        field.add(new Field("compid", DataType.LongType));
        field.add(new Field("compyearday", DataType.IntegerType));
        field.add(new Field("compdays", DataType.IntegerType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        DataSetBuilder builder = Algo.create("Build_Day_Calc_Ds").createDataSetBuilder(rowMeta);
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Date startDate = row.getDate("drawdate");
            Date endDate = row.getDate("comprateenddate");
            String basis = row.getString("basis");
            int yearDay, diffDays;
            if (EmptyUtil.isAnyoneEmpty(startDate, endDate, basis)) {
                // 日期或计息基准缺失时，综合利率按0计
                yearDay = 0;
                diffDays = 1;
            } else {
                yearDay = TermHelper.getBasis_YearDay(startDate, endDate, BasisEnum.getEnum(basis));
                diffDays = TermHelper.getBasis_BetweenDay(startDate, endDate, BasisEnum.getEnum(basis), null);
            }
            Object[] rowArr = {row.getLong("loanbillid"), yearDay, diffDays};
            builder.append(rowArr);
        }
        // comprateenddate depends on each row's unpaidamt, so entry rows of one bill can differ.
        // Taking the max per bill gives them a single pair of values; for example, a repaid entry
        // ending at its clear date and an open one ending at expiry take the larger span.
        return builder.build().groupBy(new String[]{"compid"}).max("compyearday").max("compdays").finish();
    }

}
