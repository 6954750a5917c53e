/*
 * Builds the data behind a loan average-interest-rate report. It returns either one row per loan
 * and creditor or, in summary mode, one row per value of a chosen dimension, split into short-term
 * and long-term amounts. queryDataSet first stores the merged filter map in instance fields
 * through initParams. doQueryDataSet then filters the loan bills, pulls per-period cost rows,
 * splits syndicated and bond loans into per-creditor shares, derives term buckets and attaches the
 * unrepaid amount. In detail mode the base class builds subtotals from groupFields,
 * sumAmountFields and the addSubRow/addSumRow hooks; summary mode aggregates itself in
 * querySumDataSet. Fields such as statDim, isSummary, statCurrencyId and the split flags are
 * written once per query and read by every later override.
 */
package kd.tmc.cfm.report.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.CostCalRequest;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.QueryTypeEnum;
import kd.tmc.cfm.common.helper.FinCostCalCommonHelper;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.cfm.report.helper.TradeFinanceRptHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class AvgInterestRateDataRptPlugin extends AbstractTmcTreeReportDataPlugin {
    private static final Log logger = LogFactory.getLog(AvgInterestRateDataRptPlugin.class);
    /**
     * Query period from filter_dateranges. initBizdateFitler uses it to keep only loans
     * overlapping the period, and CostCalRequest receives it for the per-period cost calculation.
     */
    private Date startDate = null;
    private Date endDate = null;
    /**
     * Optional business-date range. initBizdateFitler applies it only when both ends are present.
     */
    private Date bizBeginDate = null;
    private Date bizEndDate = null;
    /**
     * Merged parameter map stored by initParams. getColumns reads filter_summary from it, so
     * getColumns relies on queryDataSet having run first.
     */
    private  Map<String, Object> paramMaps = null;

    /**
     * Dimension key such as "org", "creditor" or "org_currency". It selects the grouping,
     * ordering, hidden columns, subtotal labels and the summary aggregation branch.
     */
    private String statDim;
    private Long statCurrencyId;                    //查询参数 - 报表统计币种
    /**
     * Id of the selected organisation view, or 0. When it is empty, doQueryDataSet joins exchange
     * rates itself instead of relying on the view data.
     */
    private Long orgViewDOId;

    /**
     * Set to true by buildFilter from filter_loantype. doQueryDataSet reads it to decide whether
     * syndicated ("sl") and bond rows are split into one row per creditor share.
     */
    private Boolean splitBankCate = Boolean.FALSE;
    private Boolean splitBondCate = Boolean.FALSE;

    /**
     * True when filter_summary is set. Most overrides branch on it: summary rows are aggregated
     * here, while detail rows are left to the base class.
     */
    private boolean isSummary;
    /**
     * "1" makes the creditor summary group by bank category name instead of by individual
     * creditor.
     */
    private String bankLevel = "1";

    /**
     * Detail-mode amount columns handed to the base class through orinalAmountField. Summary mode
     * returns none of them and instead divides its own columns by filter_currencyunit in
     * queryDataSet.
     */
    private static final List<String> UNIT_AMT = Arrays.asList("balance", "converamt", "avgamt", "estimatedinterest");

    /**
     * Combo items for the original-term column. The keys are exactly the codes produced by the
     * allterm CASE in addTermFieldDS, where "n" marks perpetual or no-fixed-term loans.
     */
    private static final Map<String, String> ALL_TERMS = new HashMap<String, String>(16){
        {
            put("1", ResManager.loadKDString("1年内", "AvgInterestRateDataRptPlugin_01", "tmc-cfm-report"));
            put("2", ResManager.loadKDString("1-3年", "AvgInterestRateDataRptPlugin_02", "tmc-cfm-report"));
            put("3", ResManager.loadKDString("3-5年", "AvgInterestRateDataRptPlugin_03", "tmc-cfm-report"));
            put("4", ResManager.loadKDString("5-10年", "AvgInterestRateDataRptPlugin_04", "tmc-cfm-report"));
            put("5", ResManager.loadKDString("10年以上", "AvgInterestRateDataRptPlugin_05", "tmc-cfm-report"));
            put("n", ResManager.loadKDString("无固定期限", "AvgInterestRateDataRptPlugin_00", "tmc-cfm-report"));
        }
    };

    /**
     * Combo items for the remaining-term column. Keys "1" (settled) and "2" (overdue), the length
     * buckets "3" to "7", and "n" match the remainingterm CASE in addTermFieldDS.
     */
    private static final Map<String, String> REMAINING_TERMS = new HashMap<String, String>(16){
        {
            put("1", ResManager.loadKDString("已结清", "AvgInterestRateDataRptPlugin_06", "tmc-cfm-report"));
            put("2", ResManager.loadKDString("已逾期", "AvgInterestRateDataRptPlugin_07", "tmc-cfm-report"));
            put("3", ResManager.loadKDString("1年内", "AvgInterestRateDataRptPlugin_08", "tmc-cfm-report"));
            put("4", ResManager.loadKDString("1-3年", "AvgInterestRateDataRptPlugin_09", "tmc-cfm-report"));
            put("5", ResManager.loadKDString("3-5年", "AvgInterestRateDataRptPlugin_10", "tmc-cfm-report"));
            put("6", ResManager.loadKDString("5-10年", "AvgInterestRateDataRptPlugin_11", "tmc-cfm-report"));
            put("7", ResManager.loadKDString("10年以上", "AvgInterestRateDataRptPlugin_12", "tmc-cfm-report"));
            put("n", ResManager.loadKDString("无固定期限", "AvgInterestRateDataRptPlugin_00", "tmc-cfm-report"));
        }
    };

    /**
     * Triples of field key, caption and field type. getColumns feeds them in this order to
     * createColumn to rebuild the detail grid, so list order is column order.
     */
    private static final List<Triple<String, String, String>> detailColumnsList = new ArrayList<Triple<String, String, String>>() {
        {
            add(Triple.of("orgname", ResManager.loadKDString("借款人", "AvgInterestRateDataRptPlugin_13", "tmc-cfm-report"), "text"));
            add(Triple.of("finproduct", ResManager.loadKDString("融资品种", "AvgInterestRateDataRptPlugin_14", "tmc-cfm-report"), "text"));
            add(Triple.of("contractbillno", ResManager.loadKDString("合同单据编号", "AvgInterestRateDataRptPlugin_15", "tmc-cfm-report"), "text"));
            add(Triple.of("billno", ResManager.loadKDString("借款单号", "AvgInterestRateDataRptPlugin_16", "tmc-cfm-report"), "text"));
            add(Triple.of("textcreditor", ResManager.loadKDString("债权人", "AvgInterestRateDataRptPlugin_17", "tmc-cfm-report"), "text"));
            add(Triple.of("loantype", ResManager.loadKDString("借款类型", "AvgInterestRateDataRptPlugin_18", "tmc-cfm-report"), "text"));
            add(Triple.of("type", ResManager.loadKDString("贷款类型", "AvgInterestRateDataRptPlugin_19", "tmc-cfm-report"), "text"));
            add(Triple.of("allterm", ResManager.loadKDString("原始期限", "AvgInterestRateDataRptPlugin_20", "tmc-cfm-report"), "combofield"));
            add(Triple.of("remainingterm", ResManager.loadKDString("剩余期限", "AvgInterestRateDataRptPlugin_21", "tmc-cfm-report"), "combofield"));
            add(Triple.of("currency", ResManager.loadKDString("借款币种", "AvgInterestRateDataRptPlugin_22", "tmc-cfm-report"), "currency"));
            add(Triple.of("tarcurrency", ResManager.loadKDString("目标币", "AvgInterestRateDataRptPlugin_23", "tmc-cfm-report"), "currency"));
            add(Triple.of("yearrate", ResManager.loadKDString("年利率(%)", "AvgInterestRateDataRptPlugin_24", "tmc-cfm-report"), "decimal"));
            add(Triple.of("balance", ResManager.loadKDString("借款余额原币", "AvgInterestRateDataRptPlugin_25", "tmc-cfm-report"), "amount"));
            add(Triple.of("exchangerate", ResManager.loadKDString("汇率", "AvgInterestRateDataRptPlugin_26", "tmc-cfm-report"), "decimal"));
            add(Triple.of("converamt", ResManager.loadKDString("借款余额折算币", "AvgInterestRateDataRptPlugin_27", "tmc-cfm-report"), "amount"));
            add(Triple.of("startdate", ResManager.loadKDString("开始日", "AvgInterestRateDataRptPlugin_28", "tmc-cfm-report"), "date"));
            add(Triple.of("enddate", ResManager.loadKDString("结束日", "AvgInterestRateDataRptPlugin_29", "tmc-cfm-report"), "date"));
            add(Triple.of("day", ResManager.loadKDString("天数", "AvgInterestRateDataRptPlugin_30", "tmc-cfm-report"), "integer"));
            add(Triple.of("dayweight", ResManager.loadKDString("天数权重", "AvgInterestRateDataRptPlugin_31", "tmc-cfm-report"), "decimal"));
            add(Triple.of("avgamt", ResManager.loadKDString("平均余额折算币", "AvgInterestRateDataRptPlugin_32", "tmc-cfm-report"), "amount"));
            add(Triple.of("estimatedinterest", ResManager.loadKDString("预计年利息折算币", "AvgInterestRateDataRptPlugin_33", "tmc-cfm-report"), "amount"));
            add(Triple.of("avginterestrate", ResManager.loadKDString("平均利率(%)", "AvgInterestRateDataRptPlugin_34", "tmc-cfm-report"), "decimal"));
            add(Triple.of("sumlevel", ResManager.loadKDString("排序", "AvgInterestRateDataRptPlugin_35", "tmc-cfm-report"), "decimal"));
        }
    };

    /**
     * Descriptive columns hidden in summary mode for each dimension. Each list leaves out the
     * field of its own dimension so that column stays visible; for example, orgDim omits orgname.
     */
    private static final List<String> orgDim = Arrays.asList("textcreditor", "finproduct", "type", "allterm", "remainingterm", "currencyname");
    private static final List<String> creditorDim = Arrays.asList("orgname", "finproduct", "type", "allterm", "remainingterm", "currencyname");
    private static final List<String> finproductDim = Arrays.asList("orgname", "textcreditor", "type", "allterm", "remainingterm", "currencyname");
    private static final List<String> typeDim = Arrays.asList("orgname", "textcreditor", "finproduct", "allterm", "remainingterm", "currencyname");
    private static final List<String> alltermDim = Arrays.asList("orgname", "textcreditor", "finproduct", "type", "remainingterm", "currencyname");
    private static final List<String> remainingtermDim = Arrays.asList("orgname", "textcreditor", "finproduct", "type", "allterm", "currencyname");
    private static final List<String> currencyDim = Arrays.asList("orgname", "textcreditor", "finproduct", "type", "allterm", "remainingterm");

    /**
     * Select list for syndicated-loan bank entries. Both entryid and ecreditor carry the bank id,
     * and the creditor type comes from the bill header. combineBizTypeData joins these e-prefixed
     * aliases back onto the cost rows.
     */
    private static final String SL_FIELDS = "id,drawamount,banksyndicate_entry.e_bank.id as entryid, banksyndicate_entry.e_bank.id as ecreditor,banksyndicate_entry.e_bank.name as etextcreditor,banksyndicate_entry.e_shareamount as edrawamount,creditortype as ecreditortype";
    /**
     * Same aliases for bond investor entries. Here entryid is the entry row id, ecreditor the
     * investor id, and the creditor type comes from the entry.
     */
    private static final String BOND_FIELDS = "id,drawamount,investor_entry.id as entryid, investor_entry.e_investorid as ecreditor, investor_entry.e_investorname as etextcreditor,investor_entry.e_investamount as edrawamount,investor_entry.e_investortype as ecreditortype";

    public DataSet queryDataSet(ReportQueryParam queryParam)
    {
        // The custom parameters are copied over the transformed filter map, so a custom key
        // replaces a filter key of the same name.
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        paramMap.putAll(queryParam.getCustomParam());
        // Must run before doQueryDataSet, because buildFilter, initBizdateFitler and the
        // CostCalRequest all read the dates and ids it stores.
        initParams(paramMap);
        List<Long> orgIds = this.getQueryOrgIds(queryParam);
        DataSet resultDS = doQueryDataSet(paramMap, orgIds);
        if (this.isSummary) {
            // Summary mode supports only these six dimensions. "type" and the composite keys yield
            // an empty dataset here, even though other overrides have cases for them.
            List<String> statDims = Arrays.asList("org", "creditor", "finproduct", "allterm", "remainingterm", "currency");
            if (!statDims.contains(this.statDim)) {
                return TradeFinanceRptHelper.createEmptyDS();
            }
            // With bank level "1", creditor names are first replaced by their bank category names,
            // so creditors of one category share a textcreditor value when the creditor summary
            // groups.
            if ("creditor".equals(this.statDim) && "1".equals(this.bankLevel)) {
                resultDS = dealDataSetByBankLevel(resultDS);
            }
            resultDS = querySumDataSet(resultDS);
            // The unit value is concatenated into the expressions. With a unit of 10000, for
            // example, a shortavg of 50000 becomes 5.
            String unit = (String) paramMap.get("filter_currencyunit");
            resultDS = resultDS.updateFields(new String[] { "shortavg", "shortinterestsum", "longavg", "longinterestsum" }, new String[] { "shortavg/" + unit,
                    "shortinterestsum/" + unit, "longavg/" + unit, "longinterestsum/" + unit });
            // Combined columns are rebuilt from the scaled short and long parts. For example, an
            // occupancy of 10000 and interest of 300 give a totalavgrate of 300/10000*100 = 3.
            resultDS = resultDS.addField("shortavg+longavg", "occupancysum")
                    .addField("shortinterestsum+longinterestsum", "calculatedinterestsum")
                    .addField("calculatedinterestsum/occupancysum*100", "totalavgrate")
                    .addField(String.valueOf(this.statCurrencyId), "tarcurrency");
        } else {
            // Keeps a copy of orgname. addSubRowDataSet still reads it in its "org" and
            // "org_currency" cases, where orgname itself is rewritten.
            resultDS = resultDS.addField("orgname", "neworgname");
        }
        return resultDS;
    }

    /**
     * Sets tarcurrency to the statistics currency id on a non-empty result. When the org tree is
     * used (statDim "org") the column is added; otherwise the existing column is overwritten. A
     * null or empty dataset is returned unchanged.
     */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam)
    {
        if ((dataSet != null) && (!dataSet.isEmpty())) {
            if (this.isNeedOrgTree())
                return dataSet.addField(String.valueOf(this.statCurrencyId), "tarcurrency");
            return dataSet.updateField("tarcurrency", String.valueOf(this.statCurrencyId));
        }
        return dataSet;
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns)
            throws Throwable
    {
        // Reads from paramMaps rather than isSummary; paramMaps is null until initParams has run.
        boolean isSummary = (boolean) this.paramMaps.get("filter_summary");
        if (isSummary) {
            for (AbstractReportColumn column : columns) {
                // Each case hides the columns listed for that dimension. Columns that are not
                // ReportColumn instances, and any unknown dimension, are left as configured.
                switch (this.statDim) {
                    case "org":
                        if ((column instanceof ReportColumn)) {
                            boolean isHide = orgDim.contains(((ReportColumn)column).getFieldKey());
                            if (isHide) {
                                ((ReportColumn)column).setHide(true); }
                        }
                        break;
                    case "creditor":
                        if ((column instanceof ReportColumn)) {
                            boolean isHide = creditorDim.contains(((ReportColumn)column).getFieldKey());
                            if (isHide) {
                                ((ReportColumn)column).setHide(true); }
                        }
                        break;
                    case "finproduct":
                        if ((column instanceof ReportColumn)) {
                            boolean isHide = finproductDim.contains(((ReportColumn)column).getFieldKey());
                            if (isHide) {
                                ((ReportColumn)column).setHide(true); }
                        }
                        break;
                    case "type":
                        if ((column instanceof ReportColumn)) {
                            boolean isHide = typeDim.contains(((ReportColumn)column).getFieldKey());
                            if (isHide) {
                                ((ReportColumn)column).setHide(true); }
                        }
                        break;
                    case "allterm":
                        if ((column instanceof ReportColumn)) {
                            boolean isHide = alltermDim.contains(((ReportColumn)column).getFieldKey());
                            if (isHide) {
                                ((ReportColumn)column).setHide(true); }
                        }
                        break;
                    case "remainingterm":
                        if ((column instanceof ReportColumn)) {
                            boolean isHide = remainingtermDim.contains(((ReportColumn)column).getFieldKey());
                            if (isHide) {
                                ((ReportColumn)column).setHide(true); }
                        }
                        break;
                    case "currency":
                        if ((column instanceof ReportColumn)) {
                            boolean isHide = currencyDim.contains(((ReportColumn)column).getFieldKey());
                            if (isHide) ((ReportColumn)column).setHide(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Detail mode discards the configured columns and rebuilds them from
            // detailColumnsList. Extension columns are appended after the standard ones.
            columns.clear();
            for (Triple<String, String, String> col : detailColumnsList) {
                columns.add(createColumn(col.getLeft(), col.getMiddle(), col.getRight()));
            }
            dealExtDetailCol(columns);
        }
        return columns;
    }

    protected boolean isNeedOrgTree()
    {
        // Only the "org" dimension uses the organisation tree. statDim must already be set,
        // because equals is called on it.
        return this.statDim.equals("org");
    }

    public Pair<String, String> getBizAndReportOrgProp()
    {
        // Tells the base class which properties hold the business and report organisation:
        // orgid/orgname for the org dimension, and org/orgtext otherwise.
        return this.statDim.equals("org") ? Pair.of("orgid", "orgname") : Pair.of("org", "orgtext");
    }


    protected boolean isNeedDimCurrency()
    {
        return false;
    }

    protected boolean isNeedCurrencyUnit()
    {
        // The base class applies the currency unit only in detail mode; summary mode divides by
        // the unit itself in queryDataSet.
        return !this.isSummary;
    }

    @Override
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap)
    {
        // Summary rows already come out of querySumDataSet aggregated, so no subtotal rows are
        // added.
        if (this.isSummary) return bizDs;
        // Rows flagged sumlevel 1 get a label built from their dimension value; all other rows
        // keep orgname.
        DataSet ds = super.addSubRowDataSet(bizDs, paramMap);
        switch (this.statDim) {
        case "org":
            // For example, neworgname "Org A" followed by the text from subDisplayName.
            ds = ds.updateField("orgname", "case when sumlevel = 1 then neworgname + '" + subDisplayName() + "' else orgname end");
            break;
        case "creditor":
            // The creditor name is prefixed to whatever orgname holds on that subtotal row. The
            // finproduct and type cases below work the same way.
            ds = ds.updateField("orgname", "case when sumlevel = 1 then textcreditor + orgname else orgname end");
            break;
        case "finproduct":
            ds = ds.updateField("orgname", "case when sumlevel = 1 then finproduct + orgname else orgname end");
            break;
        case "type":
            ds = ds.updateField("orgname", "case when sumlevel = 1 then type + orgname else orgname end");
            break;
        case "org_currency":
            ds = ds.updateField("orgname", "case when sumlevel = 1 then neworgname else orgname end");
            break;
        }
        // The rate is recomputed from the summed amounts instead of summing row rates. For
        // example, interest 30 over an average balance of 1000 gives 3.
        return ds.updateField("avginterestrate", "estimatedinterest/avgamt*100");
    }

    @Override
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap)
    {
        DataSet ds = super.addSumRowDataSet(bizDs, paramMap);
        if (this.isSummary) {
            // Ratios on the total row are recomputed from the summed parts. weightterm is set to 0
            // when weightamt is 0 to avoid dividing by zero.
            ds = ds.updateFields(new String[] { "shortavgrate", "longavgrate", "totalavgrate", "weightterm" }, new String[] { "shortinterestsum/shortavg*100", "longinterestsum/longavg*100", "calculatedinterestsum/occupancysum*100", "case when weightamt=0 then 0 else weightperamt/weightamt end" });

            return ds;
        }

        return ds.updateField("avginterestrate", "estimatedinterest/avgamt*100");
    }

    /**
     * Names the column that carries the total-row label. In summary mode an unlisted dimension
     * such as "type" yields an empty string; detail mode always uses orgname.
     */
    public String sumNameField() {
        if (isSummary) {
            String sumFieldName = "";
            switch (this.statDim) {
                case "org":
                    sumFieldName = "orgname";
                    break;
                case "creditor":
                    sumFieldName = "textcreditor";
                    break;
                case "finproduct":
                    sumFieldName = "finproduct";
                    break;
                case "allterm":
                    sumFieldName = "allterm";
                    break;
                case "remainingterm":
                    sumFieldName = "remainingterm";
                    break;
                case "currency":
                    sumFieldName = "currencyname";
                    break;
            }
            return sumFieldName;
        }
        return "orgname";
    }

    public List<String> groupFields()
    {
        // tarcurrency is always a group key. Summary rows are already one per dimension value, so
        // they group only by tarcurrency and sumlevel. In detail mode an unknown dimension groups
        // by tarcurrency alone.
        List<String> groupFields = new ArrayList<>(10);
        groupFields.add("tarcurrency");
        if (isSummary) {
            groupFields.add("sumlevel");
            return groupFields;
        }
        switch (this.statDim) {
            case "org":
                groupFields.add("orgid");
                groupFields.add("orgname");
                groupFields.add("neworgname");
                break;
            case "creditor":
                groupFields.add("creditor");
                groupFields.add("textcreditor");
                break;
            case "finproduct":
                groupFields.add("finproduct");
                break;
            case "type":
                groupFields.add("type");
                break;
            case "allterm":
                groupFields.add("allterm");
                break;
            case "remainingterm":
                groupFields.add("remainingterm");
                break;
            case "currency":
                groupFields.add("currency");
                break;
            case "org_currency":
                groupFields.add("orgid");
                groupFields.add("orgname");
                groupFields.add("currency");
                groupFields.add("neworgname");
                break;
            case "type_contractbillno":
                groupFields.add("type");
                groupFields.add("contractbillno");
        }

        return groupFields;
    }

    public List<String> sumAmountFields()
    {
        // Summary mode sums the scaled amount and weight columns; the rates are not summed but
        // rebuilt in addSumRowDataSet. Detail mode sums only the three converted amounts.
        List<String> sumFields = new ArrayList<>(10);
        if (isSummary) {
            sumFields.add("shortavg");
            sumFields.add("shortinterestsum");
            sumFields.add("longavg");
            sumFields.add("longinterestsum");
            sumFields.add("occupancysum");
            sumFields.add("calculatedinterestsum");
            sumFields.add("weightperamt");
            sumFields.add("weightamt");
        } else {
            sumFields.add("converamt");
            sumFields.add("avgamt");
            sumFields.add("estimatedinterest");
        }
        return sumFields;
    }

    @Override
    public List<String> orderByFields()
    {
        List<String> orderByField = new ArrayList<>(10);
        // Sort keys follow the grouping keys of each dimension. An unknown dimension yields an
        // empty list.
        switch (this.statDim) {
            case "org":
                orderByField.add("orgname");
                break;
            case "creditor":
                orderByField.add("textcreditor");
                break;
            case "finproduct":
                orderByField.add("finproduct");
                break;
            case "type":
                orderByField.add("type");
                break;
            case "allterm":
                orderByField.add("allterm");
                break;
            case "remainingterm":
                orderByField.add("remainingterm");
                break;
            case "currency":
                orderByField.add("currency");
                break;
            case "org_currency":
                orderByField.add("orgid");
                orderByField.add("currency");
                break;
            case "type_contractbillno":
                orderByField.add("type");
                orderByField.add("contractbillno");
        }

        return orderByField;
    }

    protected List<String> orinalAmountField()
    {
        if (this.isSummary) {
            return new ArrayList<>();
        }
        return UNIT_AMT;
    }

    private void initParams(Map<String, Object> paramMap)
    {
        // Stores the whole map for getColumns before the individual values are copied out.
        this.paramMaps = paramMap;
        this.startDate = ((Date)paramMap.get("filter_dateranges_startdate"));
        this.endDate = ((Date)paramMap.get("filter_dateranges_enddate"));
        this.bizBeginDate = ((Date)paramMap.get("bizdateranges_startdate"));
        this.bizEndDate = ((Date)paramMap.get("bizdateranges_enddate"));
        this.statDim = ((String)paramMap.get("filter_statdim"));
        String queryType = (String)paramMap.get("filter_queryway");
        DynamicObject orgViewDO = (DynamicObject)paramMap.get("filter_orgview");
        // Stays 0 unless a view object was supplied and the query way is the company view.
        this.orgViewDOId = (EmptyUtil.isNoEmpty(orgViewDO)) && (QueryTypeEnum.isCompview(queryType)) ? orgViewDO.getLong("id") : 0L;

        DynamicObject statCurrency = (DynamicObject)paramMap.get("filter_statcurrency");
        // filter_statcurrency must be present: its id becomes tarcurrency and the target of every
        // currency conversion.
        this.statCurrencyId = statCurrency.getLong("id");
        // filter_summary must be a non-null Boolean, because it is unboxed directly.
        this.isSummary = (boolean) paramMap.get("filter_summary");
        this.bankLevel = ((String)paramMap.get("filter_banklevel"));
    }


    /**
     * Lets a subclass add column triples through addExtDetailColumList. They are built with the
     * same createColumn as the standard columns.
     */
    private void dealExtDetailCol(List<AbstractReportColumn> columns) {
        List<Triple<String, String, String>> extDetailColumnsList = new ArrayList<>();
        addExtDetailColumList(extDetailColumnsList);
        for (Triple<String, String, String> col : extDetailColumnsList) {
            columns.add(createColumn(col.getLeft(), col.getMiddle(), col.getRight()));
        }
    }

    /**
     * Translates a grid header filter into a QFilter on the given property, wrapping the value
     * with wildcards according to the compare type.
     */
    private QFilter filterItemInfoToQFilter(String property, FilterItemInfo filterItemInfo) {
        String cp = filterItemInfo.getCompareType();
        QFilter qFilter = null;

        switch (cp) {
        case "LIKE":
            qFilter = new QFilter(property, "like", "%" + filterItemInfo.getValue() + "%");
            break;
        case "NOT LIKE":
            qFilter = new QFilter(property, "not like", "%" + filterItemInfo.getValue() + "%");
            break;
        case "=":
            qFilter = new QFilter(property, "=", filterItemInfo.getValue());
            break;
        case "<>":
            qFilter = new QFilter(property, "!=", filterItemInfo.getValue());
            break;
        // "lIKE" builds a starts-with pattern and the lower-case "like" builds an ends-with
        // pattern; for example, the value LN gives "LN%" and "%LN" respectively.
        case "lIKE":
            qFilter = new QFilter(property, "like", filterItemInfo.getValue() + "%");
            break;
        case "like":
            qFilter = new QFilter(property, "like", "%" + filterItemInfo.getValue());
            break;
        case "ISNULL":
            qFilter = new QFilter(property, "is null", null);
            break;
        case "NOTISNULL":
            qFilter = new QFilter(property, "is not null", null);
        }

        return qFilter;
    }

    public QFilter buildFilter(Map<String, Object> paramMap, List<Long> orgIds) {
        // Only audited bills with a non-negative unrepaid amount are included.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("notrepayamount", ">=", 0);

        // The organisation restriction is always applied, using the ids resolved by
        // getQueryOrgIds.
        qFilter.and(new QFilter("org.id", "in", orgIds));
        DynamicObjectCollection finproducts = (DynamicObjectCollection)paramMap.get("filter_finproduct");
        if (!CollectionUtils.isEmpty(finproducts)) {
            qFilter.and(new QFilter("finproduct.id", "in", finproducts.stream().map(DataEntityBase::getPkValue).toArray()));
        }


        DynamicObjectCollection currency = (DynamicObjectCollection)paramMap.get("filter_currency");
        if (!CollectionUtils.isEmpty(currency)) {
            qFilter.and(new QFilter("currency.id", "in", currency.stream().map(DataEntityBase::getPkValue).toArray()));
        }


        String region = (String)paramMap.get("filter_region");
        if (region != null) {
            // The first and last characters are stripped before splitting on commas; for example,
            // ",a,b," becomes ["a","b"].
            String[] regions = region.substring(1, region.length() - 1).split(",");
            qFilter.and(new QFilter("region", "in", regions));
        }


        // The loan types are a comma list with empty parts dropped. When the parameter is absent
        // both split flags are set; when it is present but all parts are empty, neither flag is
        // set and no loantype condition is added.
        String loantype = (String)paramMap.get("filter_loantype");
        if (loantype != null) {
            List<String> loantypeList = new ArrayList<>(Arrays.asList(loantype.split(",")));
            loantypeList.removeIf(String::isEmpty);
            if (EmptyUtil.isNoEmpty(loantypeList)) {
                if (loantypeList.contains("sl")) {
                    this.splitBankCate = Boolean.TRUE;
                }
                if (loantypeList.contains("bond")) {
                    this.splitBondCate = Boolean.TRUE;
                }
                qFilter.and(new QFilter("loantype", "in", loantypeList));
            }
        } else {
            this.splitBankCate = Boolean.TRUE;
            this.splitBondCate = Boolean.TRUE;
        }

        String orgType = (String)paramMap.get("filter_orgtype");
        if (orgType != null) {
            // Same stripping and splitting as for regions, applied to lendernature.
            String[] orgTypes = orgType.substring(1, orgType.length() - 1).split(",");
            qFilter.and(new QFilter("lendernature", "in", orgTypes));
        }

        qFilter = ReportFilterParamHelper.initLenderNatureFilter(paramMap, qFilter);

        // Grid header filters are mapped from report column names to entity properties, for
        // example orgname to org.name.
        ReportQueryParam queryParam = getQueryParam();
        if (EmptyUtil.isNoEmpty(queryParam)) {
            List<FilterItemInfo> tableHeadFilters = queryParam.getFilter().getTableHeadFilterItems();
            for (FilterItemInfo filterItemInfo : tableHeadFilters) {
                if ("contractbillno".equals(filterItemInfo.getPropName())) {
                    qFilter.and(filterItemInfoToQFilter("loancontractbill.number", filterItemInfo));
                }
                if ("billno".equals(filterItemInfo.getPropName())) {
                    qFilter.and(filterItemInfoToQFilter("billno", filterItemInfo));
                }
                if ("orgname".equals(filterItemInfo.getPropName())) {
                    qFilter.and(filterItemInfoToQFilter("org.name", filterItemInfo));
                }
                if ("textcreditor".equals(filterItemInfo.getPropName())) {
                    qFilter.and(filterItemInfoToQFilter("textcreditor", filterItemInfo));
                }
                if ("finproduct".equals(filterItemInfo.getPropName())) {
                    qFilter.and(filterItemInfoToQFilter("finproduct.name", filterItemInfo));
                }
            }
        }
        // The date-overlap condition is added last and always applies.
        qFilter.and(initBizdateFitler());

        logger.info("select all qFilter:{}", qFilter);
        return qFilter;
    }

    public QFilter initBizdateFitler() {
        // Keeps loans whose interest started on or before the period end and that were cleared
        // after the period start or are not yet cleared, so any overlap with the period qualifies.
        QFilter filter = new QFilter("startintdate", "<=", DateUtils.getDataFormat(this.endDate, false));
        filter.and(new QFilter("cleardate", ">", DateUtils.getDataFormat(this.startDate, true)).or(new QFilter("cleardate", "is null", null)));

        // Both ends of the business-date range are needed; a single end is ignored.
        if ((!EmptyUtil.isEmpty(this.bizBeginDate)) && (!EmptyUtil.isEmpty(this.bizEndDate))) {
            filter.and(new QFilter("bizdate", ">=", this.bizBeginDate).and(new QFilter("bizdate", "<=", this.bizEndDate)));
        }
        return filter;
    }

    private ReportColumn createColumn(String fieldKey, String caption, String type)
    {
        // The term columns become combo columns. Their items follow HashMap iteration order, not
        // key order.
        if (("allterm".equals(fieldKey)) || ("remainingterm".equals(fieldKey))) {
            ComboReportColumn comboReportColumn = new ComboReportColumn();
            comboReportColumn.setFieldKey(fieldKey);
            comboReportColumn.setFieldType(type);
            comboReportColumn.setCaption(new LocaleString(caption));
            List<ValueMapItem> comboItems = new ArrayList<>(10);
            Map<String, String> tempMap = "allterm".equals(fieldKey) ? ALL_TERMS : REMAINING_TERMS;
            for (Map.Entry<String, String> entry : tempMap.entrySet()) {
                ValueMapItem item = new ValueMapItem();
                item.setName(new LocaleString(entry.getValue()));
                item.setValue(entry.getKey());
                comboItems.add(item);
            }
            comboReportColumn.setComboItems(comboItems);
            return comboReportColumn;
        }

        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType(type);
        // The original balance is shown in the loan's own currency; the converted amounts are
        // shown in the statistics currency.
        if ("balance".equals(fieldKey)) {
            reportColumn.setCurrencyField("currency");
        }
        if (Arrays.asList("converamt", "avgamt", "estimatedinterest").contains(fieldKey)) {
            reportColumn.setCurrencyField("tarcurrency");
        }
        // Helper columns are kept in the data but hidden from the grid.
        if (Arrays.asList("loantype", "tarcurrency", "sumlevel").contains(fieldKey)) {
            reportColumn.setHide(true);
        }
        if ("billno".equals(fieldKey)) {
            reportColumn.setHyperlink(true);
        }
        if ("estimatedinterest".equals(fieldKey)) {
            reportColumn.setZeroShow(true);
        }
        // Every column gets a scale of 10 and a width of 100px.
        reportColumn.setScale(10);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setWidth(new LocaleString("100px"));

        return reportColumn;
    }

    public DataSet doQueryDataSet(Map<String, Object> paramMap, List<Long> orgIds)
    {
        long startTime = System.currentTimeMillis();
        // buildFilter also sets splitBankCate and splitBondCate, which the branches below read, so
        // it must run before them.
        QFilter qFilters = buildFilter(paramMap, orgIds);
        // The extension hook may add conditions to qFilters in place before the request is built.
        buildExtQfilter(paramMap, qFilters);
        logger.info("qFilters: {}", qFilters.toString());
        CostCalRequest costCalRequest = new CostCalRequest("cfm_loanbill", this.startDate, this.endDate, qFilters, this.statCurrencyId, this.orgViewDOId);
        DataSet allViewData = FinCostCalCommonHelper.getAllViewData(costCalRequest, paramMap);
        // When EmptyUtil treats orgViewDOId as empty, each row gets the rate from
        // getExChangeRateDs, matched on its currency. The select below needs that rate column.
        if (EmptyUtil.isEmpty(this.orgViewDOId)) {
            DataSet exChangeDs = getExChangeRateDs(allViewData, paramMap);
            allViewData = allViewData.leftJoin(exChangeDs).on("currency", "tarcurrency").select(allViewData.getRowMeta().getFieldNames(),
                    new String[] { "rate" }).finish();
        }

        // Derived amounts: converamt = srcprinciple*rate, avgamt = converamt*dayweight,
        // estimatedinterest = avgamt*intrate/100. For example, principal 1000, rate 7, dayweight
        // 0.5 and intrate 4 give 7000, 3500 and 140. Rows where either value is not positive are
        // dropped, and the rest are summed per bill and period.
        allViewData = allViewData.select(new String[] { "id", "loantype", "interesttype", "orgid", "companyname orgname", "finproductid", "finproductname finproduct", "drawamount","contractbillno",
                "billno", "creditortype", "creditor", "textcreditor", "currency", "currencyname", "startintdate", "expiredate", "begindate startdate", "enddate", "intrate as yearrate",
                "srcprinciple as balance","rate exchangerate", "srcprinciple*rate converamt", "daynum day", "dayweight", "perpetualbond", "cleardate", "isnofixedterm", "term", "residueterm","srcprinciple*rate*dayweight  avgamt",
                "srcprinciple*rate*dayweight*intrate/100 estimatedinterest" })
                .filter("estimatedinterest>0").filter("avgamt>0")
                .groupBy(new String[] { "id", "loantype", "interesttype", "orgid", "orgname", "finproductid", "finproduct", "drawamount","contractbillno", "billno", "creditortype", "creditor", "textcreditor", "currency",
                        "currencyname", "startintdate", "expiredate", "startdate", "enddate", "yearrate", "exchangerate",  "day", "dayweight", "perpetualbond", "isnofixedterm", "cleardate"
                }).sum("balance").sum("converamt").sum("avgamt").sum("estimatedinterest")
                .finish();

        // Adds the loanbillid column that the repayment helper expects.
        DataSet loanBillDs = allViewData.copy().addField("id", "loanbillid");

        // Repayments are limited to audited, confirmed ones dated on or before the request's query
        // end date.
        DataSet repaymentDs = TradeFinanceRptHelper.getRepaymentAndOtherDs(loanBillDs, getRepaymentFilter(costCalRequest.getQueryEndDate()), false);

        // A separate copy is taken before the branches below use repaymentDs; getNotRepayDs
        // consumes it later.
        DataSet repayDsCopy = repaymentDs != null ? repaymentDs.copy() : repaymentDs;
        // Syndicated rows are split first and bond rows second. Each call passes other loan types
        // through unchanged, so the two splits compose.
        if (this.splitBankCate) {
            long splitBankStartTime = System.currentTimeMillis();
            DataSet repayResDs = repaymentDs != null ? repaymentDs.copy().filter("loantype='sl'") : null;

            allViewData = combineBizTypeData(allViewData, "cfm_loanbill", "sl", SL_FIELDS, repayResDs);
            logger.info("银团取数耗时：" + (System.currentTimeMillis() - splitBankStartTime) / 1000L);
        }
        if (this.splitBondCate) {
            long splitBankStartTime = System.currentTimeMillis();
            DataSet repayResDs = repaymentDs != null ? repaymentDs.filter("loantype='bond'") : null;
            allViewData = combineBizTypeData(allViewData, "cfm_loanbill_bond", "bond", BOND_FIELDS, repayResDs);
            logger.info("发债取数耗时：" + (System.currentTimeMillis() - splitBankStartTime) / 1000L);
        }
        // Creditor filters run only after the split, so they test per-creditor rows rather than
        // bill headers.
        if (this.splitBankCate || this.splitBondCate) {
            allViewData = filterByCreditor(allViewData, paramMap, this.splitBondCate);
        }

        // Rows whose average balance fell to zero after proportional splitting are dropped before
        // term fields are derived.
        allViewData = addTermFieldDS(allViewData.filter("avgamt>0"));

        logger.info("doQueryDataSet()方法，总共执行时间：{}", (System.currentTimeMillis() - startTime) / 1000L);
        // Attaches notrepayamt and difdays, which the summary aggregation needs to build
        // weightperamt and weightamt.
        allViewData = getNotRepayDs(allViewData, repayDsCopy);
        allViewData = reCombineExtResult(allViewData);
        return allViewData;
    }


    /**
     * Narrows the rows by creditor type and creditor, either by name text or by a list of ids.
     */
    private DataSet filterByCreditor(DataSet result, Map<String, Object> paramMap, boolean isBond) {
        String creditorType = (String)paramMap.get("filter_creditortype");

        // The creditor type is filtered only when bond splitting is active.
        if ((EmptyUtil.isNoEmpty(creditorType)) && (isBond)) {
            result = result.filter(String.format("creditortype= '%s'", creditorType));
        }
        String creditor = (String)paramMap.get("filter_creditor");

        // Without a creditor value no creditor filter applies, even if creditor ids are supplied.
        if (EmptyUtil.isEmpty(creditor)) {
            return result;
        }

        // For the OTHER creditor type the first ";"-separated part is matched as a substring of
        // textcreditor.
        if (CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
            String textCredit = creditor.split(";")[0];
            return result.filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    return row.getString("textcreditor").contains(textCredit);
                }
            });
        }
        String creditorId = (String)paramMap.get("filter_creditorid");
        if (EmptyUtil.isNoEmpty(creditorId)) {
            // Ids are separated by ";" with blank parts skipped; for example, "12;;34" yields [12,
            // 34].
            List<Long> creditList = Arrays.stream(creditorId.split(";")).filter(EmptyUtil::isNoEmpty).map(Long::valueOf).collect(Collectors.toList());
            result = result.filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    return creditList.contains(row.getLong("creditor"));
                }
            });
        }

        return result;
    }

    private static QFilter getRepaymentFilter(Date endDate) {
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()).and("bizdate", "<=", endDate);
    }

    /**
     * Replaces each bill row of the given loan type with one row per creditor entry. Amounts are
     * then prorated by each creditor's share through getSlAndBondRepayDs.
     */
    private static DataSet combineBizTypeData(DataSet result, String entityName, String loanType, String bizSelectFields, DataSet repayResDs)
    {
        // Ensures edrawamount exists, so the union at the end has matching columns on the first
        // call and on later calls.
        boolean isConDraAmount = Arrays.asList(result.getRowMeta().getFieldNames()).contains("edrawamount");
        if (!isConDraAmount) {
            result = result.addField("0", "edrawamount");
        }
        // Only rows of this loan type are expanded; all other rows are kept aside and reunited at
        // the end.
        DataSet otherResult = result.copy().filter("loantype!='" + loanType + "'");
        result = result.copy().filter(" loantype='" + loanType + "' ");

        Set<Long> slBillIds = FinCostCalCommonHelper.getDataSetIds(result, "id");
        if (EmptyUtil.isNoEmpty(slBillIds)) {
            logger.info("slorbondds size:{}", slBillIds.size());
            QFilter filter = new QFilter("id", "in", slBillIds);
            // Loads the entries of these bills with the aliases from SL_FIELDS or BOND_FIELDS.
            DataSet loanDataSet = getFinanceCostDataSet("FinanceCostDataHelper.queryDataSet" + loanType, loanType, entityName, filter, bizSelectFields);

            if (LoanTypeEnum.isBond(loanType)) {
                // A bond row without an entry (entryid 0) and without a share takes the whole
                // drawamount as its share.
                loanDataSet = loanDataSet.updateField("edrawamount", "case when entryid=0 and edrawamount is null then drawamount else edrawamount end");
            }
            // The left join produces one row per entry of each bill. A bill with no entry keeps a
            // null vamount and therefore its header creditor fields.
            result = result.leftJoin(loanDataSet).on("id", "id")
                    .select(result.getRowMeta().getFieldNames(), new String[] { "entryid", "ecreditor", "etextcreditor", "edrawamount vamount", "ecreditortype" }).finish();
            result = result.updateFields(new String[] { "edrawamount", "creditor", "textcreditor", "creditortype" }, new String[] { "case when vamount!=null then vamount else edrawamount end",
                    "case when vamount is null then creditor else ecreditor end", "case when vamount is null then textcreditor else etextcreditor end",
                    "case when vamount is null then creditortype else ecreditortype end" })
                    .select(new String[] { "id", "loantype", "interesttype", "orgid", "orgname", "finproductid", "finproduct", "drawamount", "edrawamount", "contractbillno", "billno", "creditortype",
                            "entryid", "creditor", "textcreditor", "currency", "currencyname", "startintdate", "expiredate", "startdate", "enddate", "yearrate", "balance","exchangerate",
                            "converamt","day",   "dayweight","perpetualbond", "isnofixedterm",  "cleardate","avgamt", "estimatedinterest"
                    });

            // Amounts are prorated per creditor. entryid is then removed, so the column set
            // matches the projection of otherResult.
            result = getSlAndBondRepayDs(result, repayResDs).removeFields(new String[] { "entryid" });
        }

        // otherResult is projected onto result's columns, so the output always has the column set
        // built above.
        return otherResult.select(result.getRowMeta().getFieldNames()).union(result);
    }

    /**
     * Prorates each creditor row's amounts by that creditor's outstanding share for the period.
     */
    private static DataSet getSlAndBondRepayDs(DataSet result, DataSet repayResDs) {
        if ((repayResDs != null) && (!repayResDs.isEmpty()))
        {
            // Repayments are summed per loan, entry and date, then turned into running totals by
            // getAllRepayDs.
            repayResDs = repayResDs.copy().groupBy(new String[] { "loanid", "entryid", "repaydate" }).sum("repayamt").finish();
            repayResDs = getAllRepayDs(repayResDs.copy());
            // The join matches the loan id, creditor to entryid, and period start to repayment
            // date, so a repayment reduces the share only on the row of the period that starts on
            // that date.
            result = result.leftJoin(repayResDs.copy()).on("id", "loanid").on("creditor", "entryid").on("startdate", "repaydate")
                    .select(result.getRowMeta().getFieldNames(), new String[] { "repayamt" }).finish()
                    .updateField("edrawamount", "edrawamount-(case when repayamt !=null then repayamt else 0 end)")
                    .removeFields(new String[] { "repayamt" });
            // Shares are totalled per bill and period. A zero share is replaced by 1 as the
            // divisor to avoid dividing by zero.
            DataSet creditSumAmount = result.copy().groupBy(new String[] { "id", "startdate" }).sum("edrawamount").finish();
            result = result.leftJoin(creditSumAmount).on("id", "id").on("startdate", "startdate")
                    .select(result.getRowMeta().getFieldNames(), new String[] { "case when edrawamount=0 then 1 else edrawamount end creditorSumamt" }).finish()
                    .updateFields(new String[] { "balance", "converamt", "avgamt", "estimatedinterest" }, new String[] { "balance*edrawamount/creditorSumamt", "balance*edrawamount/creditorSumamt*exchangerate", "avgamt*edrawamount/creditorSumamt", "estimatedinterest*edrawamount/creditorSumamt" });

            result = result.removeFields(new String[] { "creditorSumamt" });

            return result.orderBy(new String[] { "id", "textcreditor" });
        }
        logger.info("repayResDs is empty");

        // Without repayments, amounts are rebuilt directly from the share. For example, share 500,
        // exchangerate 1, dayweight 0.25 and yearrate 4 give balance 500, converamt 500, avgamt
        // 125 and interest 1.25.
        return result.updateFields(new String[] { "balance", "converamt", "avgamt", "estimatedinterest" }, new String[] { "edrawamount", "edrawamount*exchangerate", "edrawamount*exchangerate*dayweight", "edrawamount*exchangerate*dayweight*yearrate/100 estimatedinterest" });
    }



    private static DataSet getAllRepayDs(DataSet repayResDs)
    {
        // Turns per-date repayments into running totals per loan and entry. For example, 100 on
        // one day and 50 on a later day become 100 and 150.
        DataSetBuilder builder = Algo.create("getAllRepayDs").createDataSetBuilder(repayResDs.getRowMeta());
        for (Row payDs : repayResDs.copy()) {
            Long loanId = payDs.getLong("loanid");
            Long entryId = payDs.getLong("entryid");
            Date repayDate = payDs.getDate("repaydate");
            // For each row a fresh copy is filtered for strictly earlier dates of the same loan
            // and entry, so the work grows with the square of the row count.
            DataSet resDs = repayResDs.copy().filter("loanid=" + loanId + " and entryid=" + entryId)
                    .filter("to_char(repaydate, 'yyyyMMdd') < " + DateUtils.formatString(repayDate, "yyyyMMdd"))
                    .select(repayResDs.getRowMeta().getFieldNames()).groupBy(new String[] { "loanid", "entryid" }).sum("repayamt").finish();
            if (resDs.isEmpty()) {
                builder.append(payDs);
            }
            else {
                BigDecimal repayamt = payDs.getBigDecimal("repayamt");
                Row res = resDs.iterator().next();

                if ((resDs.isEmpty()) || (repayamt == null) || (res.getBigDecimal("repayamt") == null)) {
                    builder.append(payDs);
                } else {
                    // The values follow the input column order loanid, entryid, repaydate,
                    // repayamt, which the groupBy in getSlAndBondRepayDs produces.
                    builder.append(new Object[] { loanId, entryId, repayDate, repayamt.add(res.getBigDecimal("repayamt")) });
                }
            }
        }
        repayResDs = builder.build();

        return repayResDs;
    }

    private static DataSet getFinanceCostDataSet(String algoKey, String loanType, String entityName, QFilter filter, String selectField) {
        // Reads the entry-level rows of the given bills with the supplied aliased select list.
        DataSet billEntryDs = QueryServiceHelper.queryDataSet(algoKey + "getFinanceDataSet", entityName, selectField, new QFilter[] { filter }, null);

        if (!("cfm_loanbill".equals(entityName)) && (!LoanTypeEnum.BOND.getValue().equals(loanType))) {
            // Outside cfm_loanbill and bond types, each bill also gets a remainder row: drawamount
            // minus the summed entry shares, with null entry fields. For example, drawamount 1000
            // with entries of 600 adds a row of 400.
            DataSet headDs = billEntryDs.copy().select(new String[] { "id hid", "drawamount" }).distinct();
            DataSet entryDs = billEntryDs.copy().groupBy(new String[] { "id" }).sum("edrawamount").finish();
            // Only real entry rows with a share remain before the remainder rows are unioned in.
            billEntryDs = billEntryDs.filter("entryid!=0 and edrawamount!=null");
            DataSet subDs = headDs.leftJoin(entryDs).on("hid", "id")
                    .select(new String[] { "id", "drawamount", "case when edrawamount is null then drawamount else drawamount-edrawamount end edrawamount" }).finish();

            subDs = subDs.addNullField(new String[] { "entryid", "ecreditor", "etextcreditor", "ecreditortype" }).select(billEntryDs.getRowMeta().getFieldNames());

            return billEntryDs.union(subDs);
        }
        return billEntryDs;
    }

    private DataSet addTermFieldDS(DataSet dataSet)
    {
        // Adds the statistics currency, a constant query end date, and the day counts that drive
        // the term buckets below.
        return dataSet.addField(String.valueOf(this.statCurrencyId), "tarcurrency")
                .addField("Cast('" + DateUtils.formatString(this.endDate, "yyyy-MM-dd") + "' as Date)", "queryenddate")

                .addField("DATEDIF(startintdate,expiredate,D)", "allday")
                .addField("DATEDIF(queryenddate,expiredate,D)", "remainingday")

                .addField("case when perpetualbond   or isnofixedterm  then  'n'  when allday<=366 then '1' when allday>366 and allday <=1096 then '2' when allday>1096 and allday<=1826 then '3' when allday>1826 and allday<=3651 then '4' when allday>3651 then '5' end", "allterm")

                .addField("case when (perpetualbond  or isnofixedterm ) and (cleardate is null or  cleardate > queryenddate) then 'n' when (perpetualbond  or isnofixedterm ) and ( cleardate <= queryenddate) then '1' when remainingday<=0 and cleardate is not null and  cleardate  <= queryenddate then '1' when remainingday<=0 and (cleardate is null or  cleardate > queryenddate) then '2' when remainingday>0 and remainingday<=366 then '3' when remainingday>366 and remainingday <=1096 then '4' when remainingday>1096 and remainingday<=1826 then '5' when remainingday>1826 and remainingday<=3651 then '6' when remainingday>3651 then '7' end", "remainingterm")

                .addField("case when perpetualbond   then '" + getLongTypeMsg() + "'" + "  when isnofixedterm then '"
                        + getShortTypeMsg() + "'" + "  when DATEDIF(startintdate,expiredate,D)>366  " + " then '" + getLongTypeMsg() + "'" + "  when " + " DATEDIF(startintdate,expiredate,D)<=366" + " then '" + getShortTypeMsg() + "'"
                        + " end", "type")

                .addField("estimatedinterest/avgamt*100", "avginterestrate");
    }

    /**
     * Localized label stored as data in the type column and matched in getAmount's where clauses.
     */
    private String getLongTypeMsg()
    {
        return ResManager.loadKDString("长期借款", "AvgInterestRateDataRptPlugin_36", "tmc-cfm-report");
    }

    private String getShortTypeMsg() {
        return ResManager.loadKDString("短期借款", "AvgInterestRateDataRptPlugin_37", "tmc-cfm-report");
    }

    /**
     * Dispatches to the aggregation for the summary dimension. A dimension not listed returns the
     * copy unchanged.
     */
    private DataSet querySumDataSet(DataSet dataSet) {
        DataSet sumData = dataSet.copy();
        switch (this.statDim) {
            case "org":
                sumData = getSumDataByOrgDim(sumData);
                break;
            case "creditor":
                sumData = getSumDataByCreditorDim(sumData);
                break;
            case "finproduct":
                sumData = getSumDataByFinproductDim(sumData);
                break;
            case "allterm":
                sumData = getSumDataByAlltermDim(sumData);
                break;
            case "remainingterm":
                sumData = getSumDataByRemainingtermDim(sumData);
                break;
            case "currency":
                sumData = getSumDataByCurrencyDim(sumData);
        }

        return sumData;
    }

    /**
     * Sums per organisation and type, with weightperamt = Σ notrepayamt×difdays and weightamt = Σ
     * notrepayamt. It then creates one zero-filled row per organisation, which updateFields fills
     * from the short and long groups.
     */
    private DataSet getSumDataByOrgDim(DataSet sumData) {
        DataSet orgGroup = sumData.copy().groupBy(new String[] { "orgid", "orgname", "type" }).sum("avgamt").sum("estimatedinterest").sum("avginterestrate")
                .sum("notrepayamt * difdays", "weightperamt").sum("notrepayamt", "weightamt").finish();
        DataSet orgDS = orgGroup.copy().groupBy(new String[] { "orgid", "orgname" }).finish()
                .select(new String[] { "orgid", "orgname", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate", "0.0 as longavg",
                        "0.0 as longinterestsum", "0.0 as longavgrate" , "0.0 as weightterm" , "0.0 as weightperamt" , "0.0 as weightamt" });
        return updateFields(orgDS, orgGroup, "orgid");
    }

    /**
     * Same two-level pattern as the organisation summary, keyed on creditor id.
     */
    private DataSet getSumDataByCreditorDim(DataSet sumData) {
        DataSet creditorGroup = sumData.copy().groupBy(new String[] { "creditor", "textcreditor", "type" }).sum("avgamt").sum("estimatedinterest").sum("avginterestrate")
                .sum("notrepayamt * difdays", "weightperamt").sum("notrepayamt", "weightamt").finish();
        DataSet creditrDS = creditorGroup.copy().groupBy(new String[] { "creditor", "textcreditor" }).finish()
                .select(new String[] { "creditor", "textcreditor", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate", "0.0 as longavg",
                        "0.0 as longinterestsum", "0.0 as longavgrate" , "0.0 as weightterm" , "0.0 as weightperamt" , "0.0 as weightamt" });
        DataSet updateCreditrDS = updateFields(creditrDS, creditorGroup, "creditor");
        // With bank level "1", rows are collapsed by textcreditor, which may now hold a bank
        // category name, and every column is summed. The creditor id column is dropped.
        if ("1".equals(this.bankLevel)) {
            updateCreditrDS = updateCreditrDS.groupBy(new String[] { "textcreditor" })
                    .sum("shortavg").sum("shortinterestsum").sum("shortavgrate")
                    .sum("longavg").sum("longinterestsum").sum("longavgrate")
                    .sum("weightterm").sum("weightperamt").sum("weightamt").finish();
        }
        return updateCreditrDS;
    }

    /**
     * Same two-level pattern keyed on financing product id.
     */
    private DataSet getSumDataByFinproductDim(DataSet sumData) {
        DataSet finproductGroup = sumData.groupBy(new String[] { "finproductid", "finproduct", "type" }).sum("avgamt").sum("estimatedinterest").sum("avginterestrate")
                .sum("notrepayamt * difdays", "weightperamt").sum("notrepayamt", "weightamt").finish();
        DataSet finproductDS = finproductGroup.copy().groupBy(new String[] { "finproductid", "finproduct" }).finish()
                .select(new String[] { "finproductid", "finproduct", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate", "0.0 as longavg",
                        "0.0 as longinterestsum", "0.0 as longavgrate" , "0.0 as weightterm" , "0.0 as weightperamt" , "0.0 as weightamt" });
        return updateFields(finproductDS, finproductGroup, "finproductid");
    }

    /**
     * Same pattern keyed on the original-term code; allterm is a string, which getAmount quotes.
     */
    private DataSet getSumDataByAlltermDim(DataSet sumData) {
        DataSet alltermGroup = sumData.groupBy(new String[] { "allterm", "type" }).sum("avgamt").sum("estimatedinterest").sum("avginterestrate")
                .sum("notrepayamt * difdays", "weightperamt").sum("notrepayamt", "weightamt").finish();
        DataSet alltermDS = alltermGroup.copy().groupBy(new String[] { "allterm" }).finish()
                .select(new String[] { "allterm", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate", "0.0 as longavg", "0.0 as longinterestsum" , "0.0 as longavgrate" , "0.0 as weightterm" , "0.0 as weightperamt" , "0.0 as weightamt" });

        return updateFields(alltermDS, alltermGroup, "allterm");
    }

    /**
     * Same pattern keyed on the remaining-term code.
     */
    private DataSet getSumDataByRemainingtermDim(DataSet sumData) {
        DataSet remainingtermGroup = sumData.groupBy(new String[] { "remainingterm", "type" }).sum("avgamt").sum("estimatedinterest").sum("avginterestrate")
                .sum("notrepayamt * difdays", "weightperamt").sum("notrepayamt", "weightamt").finish();
        DataSet remainingtermDS = remainingtermGroup.copy().groupBy(new String[] { "remainingterm" }).finish()
                .select(new String[] { "remainingterm", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate", "0.0 as longavg", "0.0 as longinterestsum" , "0.0 as longavgrate" , "0.0 as weightterm" , "0.0 as weightperamt" , "0.0 as weightamt" });

        return updateFields(remainingtermDS, remainingtermGroup, "remainingterm");
    }

    /**
     * Same pattern keyed on the currency id.
     */
    private DataSet getSumDataByCurrencyDim(DataSet sumData) {
        DataSet currencyGroup = sumData.groupBy(new String[] { "currency", "currencyname", "type" }).sum("avgamt").sum("estimatedinterest").sum("avginterestrate")
                .sum("notrepayamt * difdays", "weightperamt").sum("notrepayamt", "weightamt").finish();
        DataSet currencyDS = currencyGroup.copy().groupBy(new String[] { "currency", "currencyname" }).finish()
                .select(new String[] { "currency", "currencyname", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate", "0.0 as longavg", "0.0 as longinterestsum" , "0.0 as longavgrate" , "0.0 as weightterm" , "0.0 as weightperamt" , "0.0 as weightamt" });

        return updateFields(currencyDS, currencyGroup, "currency");
    }



    /**
     * Replaces the amount and weight columns of each zero-filled row with values looked up in the
     * grouped data; every other column is copied. A column with no matching group keeps its 0.0, so
     * an organisation with only long-term rows gets a shortavg of 0.
     */
    private DataSet updateFields(DataSet zeroFilledDS, final DataSet groupedDS, final String field) {
        final RowMeta rowMeta = zeroFilledDS.getRowMeta();
        final List<String> filedNames = Arrays.asList(new String[]{"shortavg", "shortinterestsum", "longavg", "longinterestsum" , "weightterm", "weightperamt", "weightamt"});
        return zeroFilledDS.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                // For every output row a fresh copy of the grouped data is filtered, so the cost
                // grows with rows times groups.
                Map<String, BigDecimal> amountMap = getAmount(groupedDS.copy(), field, row.get(field));
                for (String filedName : rowMeta.getFieldNames()) {
                    if (filedNames.contains(filedName)) {
                        rowInfo.add(amountMap.getOrDefault(filedName, row.getBigDecimal(filedName)));
                    } else {
                        rowInfo.add(row.get(filedName));
                    }
                }
                return rowInfo.toArray();
            }

            public RowMeta getResultRowMeta()
            {
                return rowMeta;
            }

            private Map<String, BigDecimal> getAmount(DataSet dataSet, String field, Object value) {
                Map<String, BigDecimal> amountMap = new HashMap<>(4);
                DataSet shortData;
                DataSet longData;
                // Term codes are strings and must be quoted; the other keys are numeric ids and
                // are compared unquoted.
                if (("allterm".equals(field)) || ("remainingterm".equals(field))) {
                    shortData = dataSet.copy().where(field + "='" + value + "' and type = '" + getShortTypeMsg() + "'");

                    longData = dataSet.copy().where(field + "='" + value +
                            "' and type = '" + AvgInterestRateDataRptPlugin.this.getLongTypeMsg() + "' ");
                }
                else {
                    shortData = dataSet.copy().where(field + "=" + value +
                            " and type = '" + AvgInterestRateDataRptPlugin.this
                            .getShortTypeMsg() + "' ");

                    longData = dataSet.copy().where(field + "=" + value +
                            " and type = '" + AvgInterestRateDataRptPlugin.this
                            .getLongTypeMsg() + "' ");
                }

                // Short rows fill the short columns. weightperamt and weightamt accumulate across
                // both short and long rows, so they cover the whole dimension value.
                Iterator<Row> shortDataRow = shortData.iterator();
                while (shortDataRow.hasNext()) {
                    Row row = shortDataRow.next();
                    amountMap.put("shortavg", row.getBigDecimal("avgamt"));
                    amountMap.put("shortinterestsum", row.getBigDecimal("estimatedinterest"));
                    amountMap.put("weightterm", calWeightValue(row));
                    BigDecimal preWeightPerAmt = amountMap.getOrDefault("weightperamt", BigDecimal.ZERO);
                    amountMap.put("weightperamt", preWeightPerAmt.add(row.getBigDecimal("weightperamt")));
                    BigDecimal preWeightAmt = amountMap.getOrDefault("weightamt", BigDecimal.ZERO);
                    amountMap.put("weightamt", preWeightAmt.add(row.getBigDecimal("weightamt")));
                }
                Iterator<Row> longDataRow = longData.iterator();
                while (longDataRow.hasNext()) {
                    Row row = longDataRow.next();
                    amountMap.put("longavg", row.getBigDecimal("avgamt"));
                    amountMap.put("longinterestsum", row.getBigDecimal("estimatedinterest"));
                    amountMap.put("weightterm", calWeightValue(row));
                    BigDecimal preWeightPerAmt = amountMap.getOrDefault("weightperamt", BigDecimal.ZERO);
                    amountMap.put("weightperamt", preWeightPerAmt.add(row.getBigDecimal("weightperamt")));
                    BigDecimal preWeightAmt = amountMap.getOrDefault("weightamt", BigDecimal.ZERO);
                    amountMap.put("weightamt", preWeightAmt.add(row.getBigDecimal("weightamt")));
                }

                return amountMap;
            }

            // Returns weightperamt/weightamt rounded to 2 decimals, half up; for example,
            // 3650000/10000 gives 365.00. When EmptyUtil treats weightamt as empty the result is
            // zero.
            private BigDecimal calWeightValue(Row row) {
                BigDecimal weightVal = BigDecimal.ZERO;
                BigDecimal divideAmt = row.getBigDecimal("weightamt");
                if (EmptyUtil.isNoEmpty(divideAmt)) {
                    weightVal = row.getBigDecimal("weightperamt").divide(divideAmt, 2, RoundingMode.HALF_UP);
                }
                return weightVal;
            }
        });
    }

    /**
     * Looks up the bank category of every creditor id in the bank master data. textcreditor takes
     * the category name where one is found; creditors without a match keep their own name.
     */
    private DataSet dealDataSetByBankLevel(DataSet dataSet)
    {
        DataSet bankDs = dataSet.copy().select("creditor").distinct();
        Set<Long> bankSet = new HashSet<>();
        bankDs.forEach(r -> bankSet.add(r.getLong("creditor")));
        QFilter bankQF = new QFilter("id", "in", bankSet);
        DataSet bdBankDs = QueryServiceHelper.queryDataSet(getClass().getName() + "_bank", CreditorTypeEnum.BANK.getFormId(), "id bankid, bank_cate.name bankcgname,bank_cate.id bankcgid", bankQF.toArray(), null);

        dataSet = dataSet.leftJoin(bdBankDs).on("creditor", "bankid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] { "bankcgname", "bankcgid" }).finish();
        return dataSet.updateField("textcreditor", "case when bankcgname != null then bankcgname else textcreditor end");
    }

    /**
     * Extension hook for extra detail columns; the default adds none.
     */
    public void addExtDetailColumList(List<Triple<String, String, String>> extDetailColumnsList) {
    }

    /**
     * Extension hook applied at the end of doQueryDataSet; the default returns the data unchanged.
     */
    public DataSet reCombineExtResult(DataSet dataSet) {
        return dataSet;
    }

    /**
     * Extension hook for extra query conditions added to qFilters in place; the default adds none.
     */
    public void buildExtQfilter(Map<String, Object> paramMap, QFilter qFilters) {
    }

    private DataSet getNotRepayDs(DataSet allViewData, DataSet repaymentDs)
    {
        // Per bill, takes the draw amount and the earliest period start.
        DataSet loanDistinctDs = allViewData.copy().groupBy(new String[] { "id" }).max("drawamount").min("startdate").finish();

        DataSet tmpDistinctDs;
        if (null == repaymentDs) {
            tmpDistinctDs = loanDistinctDs.addField("drawamount", "notrepayamt");
        } else {
            // Repayments are summed per loan; a bill with none gets 0 instead of null.
            DataSet repayDistinctDs = repaymentDs.groupBy(new String[] { "loanid" }).sum("repayamt").finish();

            tmpDistinctDs = loanDistinctDs.leftJoin(repayDistinctDs).on("id", "loanid").select(new String[] { "id", "drawamount", "startdate", "repayamt" }).finish()
                    .updateField("repayamt", "case when repayamt is null then 0 else repayamt end")
                    .addField("drawamount-repayamt", "notrepayamt");
        }

        // Matching on both id and startdate gives the unrepaid amount only to rows of the bill's
        // earliest period; later rows become 0 below. For example, drawamount 1000 minus 300
        // repaid puts 700 on the first-period rows.
        allViewData = allViewData.leftJoin(tmpDistinctDs).on("id", "id").on("startdate", "startdate").select(allViewData.getRowMeta().getFieldNames(), new String[] { "notrepayamt" }).finish();

        // difdays is the full term in days, so a row with notrepayamt 700 and 365 days contributes
        // 255500 to weightperamt.
        return allViewData.addField("DATEDIF(startintdate,expiredate,D)", "difdays")
                .updateField("notrepayamt", "case when notrepayamt is null then 0 else notrepayamt end");
    }
}
