/*
 * Builds an interest report: for each audited loan bill matching the query it computes interest
 * over the query period and returns one row per bill, per syndicate bank or per bond investor.
 * queryDataSet runs the whole flow. It loads the bills, picks one year rate per bill in
 * dealRateDS, and computes interest in callInterest, which calls InterestCalcHelper in batches. It
 * then joins the results back to the bills. Finally dealSlLoand and dealBond split syndicated and
 * bond rows, prorating interest by share. initParams must run first, because sumNameField,
 * groupFields and reDealResultDataSet read the fields it fills.
 */
package kd.tmc.cfm.report.data;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.cfm.report.helper.TradeFinanceRptHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class CfmLoanBillIntCalcDataPlugin extends AbstractTmcTreeReportDataPlugin {

	private final static Log logger = LogFactory.getLog(CfmLoanBillIntCalcDataPlugin.class);

	// start: 公用属性
	// 统计维度
	private String statDim;
	// 报表来源
	private String isFrom;
	// 报表币种
	private DynamicObject reportCurrency;
	// end
	// 查询组织
	private static final String ORG = "org";
	/**
	 * Used as the sum name field when the statistics dimension is "org".
	 */
	private static final String TEXTCREDITOR = "textcreditor";
	// IFM来源
	private static final String IFM_APP = TmcAppEnum.IFM.getValue();

	/**
	 * Shared by every loan source and by the bond query; dealSlLoand and dealBond rely on columns
	 * such as loantype, drawamount and textcreditor being present.
	 */
	private static final String SELECT_LOAN_FIELDS =
			"id, loancontractbill.number contractbillno, loancontractbill.contractno contractno, billno, org.id orgid, org.name org, currency, currency.name, finproduct.name finproduct,  creditor, textcreditor, startintdate, expiredate, drawamount, loantype";

	//银团贷款额外查询字段
	private static final String SELECT_SL_FIELDS =
			",banksyndicate_entry.e_bank bankid, banksyndicate_entry.e_shareamount shareamount,banksyndicate_entry.e_bank.name creditorname";

	/**
	 * effectdate is selected twice so that dealRateDS can overwrite loandate with each bill's
	 * earliest effective date while keeping effectdate per entry.
	 */
	private static final String SELECT_LOANRATE_FIELDS =
			"id, rateadjust_entry.ra_effectdate effectdate, rateadjust_entry.ra_yearrate yearrate, rateadjust_entry.ra_effectdate loandate";

	@SuppressWarnings("unchecked")
	@Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
		// The same transQueryParam conversion is repeated inside getLoanBillDataSet and
		// getQFilter.
		Map<String, Object> paramMap = this.transQueryParam(queryParam);
		this.initParams(paramMap);

		// 1、获取符合条件的信贷业务
		DataSet loanBillDS = getLoanBillDataSet(queryParam);
		// 如果无满足条件的信贷业务，直接返回空集
		if (loanBillDS == null || loanBillDS.isEmpty()) {
			// The empty result has only an orgname column, not the normal report columns.
			return createEmptyDs();
		}
		// Bond ids are collected before the rate join so the investor-level rows can be loaded up
		// front and split in dealBond.
		Set<Long> bondIds = this.getBondIds(loanBillDS);
		DataSet bondDataSet = this.getBondDataSet(bondIds, paramMap);

		// 2.1、根据是否选中放款对象or查全部做处理
		// 放款对象类型
		String creditorType = (String)paramMap.get("filter_creditortype");
		// A creditor type of "other", null or empty counts as no specific creditor filter.
		boolean hasSpecificCreditorFilter = !"other".equals(creditorType) && EmptyUtil.isNoEmpty(creditorType);
		if (hasSpecificCreditorFilter) {
			// Keeps only bond rows whose entryid differs from the bill id.
			bondDataSet = bondDataSet.filter("entryid != id");
		}

		// 2.2、关联信贷业务和贷款利率
		Set<Long> ids = this.getDataSetIds(loanBillDS);
		// Rate entries are limited to those effective on or before the end date; dealRateDS then
		// keeps one entry per bill.
		DataSet loanRateDS = getLoanRateDataSet(ids, paramMap);

		loanRateDS = dealRateDS(loanRateDS, paramMap);

		// A left join keeps bills that have no rate entry, with yearrate left null.
		loanBillDS = loanBillDS.leftJoin(loanRateDS).on("id", "id")
				.select(loanBillDS.getRowMeta().getFieldNames(), new String[] {"yearrate"}).finish();

		// 3、计算利息
		DataSet intBillSet = this.callInterest(paramMap, loanBillDS);

		// The filter on a positive day count also drops bills that got no interest row in
		// callInterest, since their joined columns are empty.
		DataSet resultSet = loanBillDS.leftJoin(intBillSet).on("id", "id")
				.select(loanBillDS.getRowMeta().getFieldNames(),
						new String[] {"begindate", "enddate", "interestdays", "origccy_intamt", "principle", "intdetail"})
				.finish().filter("interestdays > 0");
		Date beginDate = (Date)paramMap.get("filter_begindate");
		// Syndicated rows are split before bonds; dealBond projects bond rows onto resultSet's
		// columns, so both steps need the same row layout.
		resultSet = dealSlLoand(resultSet, beginDate);
		resultSet = dealBond(resultSet, bondDataSet, beginDate);
		return resultSet;
	}

	/**
	 * 初始化参数
	 * 
	 * @param paramMap
	 */
	private void initParams(Map<String, Object> paramMap) {
		statDim = (String)paramMap.get("filter_statdim");
		isFrom = (String)paramMap.get("isfrom");
		// reDealResultDataSet calls getPkValue on this value, so the report currency must be set
		// whenever data is returned.
		reportCurrency = (DynamicObject)paramMap.get("filter_reportcurrency");
	}

	/**
	 * 不需要单位
	 */
	protected boolean isNeedCurrencyUnit() {
		return false;
	}

	/**
	 * 报表金额字段
	 */
	protected List<String> orinalAmountField() {
		return Collections.singletonList("origccy_intamt");
	}

	/**
	 * 外币转本币字段
	 */
	@Override
	protected String getReportField(String field) {
		// Every original amount field maps to the single converted column rptccy_intamt.
		return "rptccy_intamt";
	}

	/**
	 * 处理币种相关字段
	 */
	@Override
	public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
		if (dataSet == null || dataSet.isEmpty()) {
			return dataSet;
		}

		// src_currency copies each row's currency; rpt_currency is a constant expression holding
		// the report currency's primary key.
		dataSet = dataSet.addFields(new String[] {"currency", reportCurrency.getPkValue().toString()},
				new String[] {"src_currency", "rpt_currency"});

		return dataSet;
	}

	/**
	 * 求和字段
	 */
	@Override
	public String sumNameField() {
		// IFM reports sum by settlement center; otherwise grouping by org sums by creditor text,
		// and any other dimension sums by org.
		if (IFM_APP.equals(isFrom)) {
			return "settlecenter";
		}
		return ORG.equals(statDim) ? TEXTCREDITOR : ORG;
	}

	/**
	 * 分组字段
	 */
	@Override
	public List<String> groupFields() {
		List<String> groupFields = new ArrayList<>(10);
		// IFM 来源按组织分组
		if (IFM_APP.equals(isFrom)) {
			groupFields.add(ORG);
			return groupFields;
		}
		// For non-IFM sources the group field is whatever filter_statdim holds, so a null
		// dimension adds a null entry.
		groupFields.add(statDim);
		return groupFields;
	}

	@Override
	public List<String> sumAmountFields() {
		return Collections.singletonList("rptccy_intamt");
	}

	/**
	 * Rows with loantype 'sl' arrive once per syndicate entry from SELECT_SL_FIELDS; this splits
	 * bill-level interest onto each bank's share.
	 */
	private DataSet dealSlLoand(DataSet resultSet, Date date) {

		// The copy lets resultSet still be filtered below for the non-syndicated rows.
		DataSet slLoandDs = resultSet.copy().filter("loantype='sl'");
		if (slLoandDs.isEmpty()) {
			return resultSet;
		}
		resultSet = resultSet.filter("loantype!='sl'");
		//银团贷款分户begin
		slLoandDs = slLoandDs
				.updateField("drawamount",
						"case when shareamount!=null then shareamount else drawamount end")
				.updateField("creditor",
						"case when loantype='sl' then bankid else creditor end")
				.updateField("textcreditor",
						"case when loantype='sl' then creditorname else textcreditor end");
		if (EmptyUtil.isNoEmpty(date)) {
			// Repaid amounts are looked up per bill and bank up to the day DateUtils.getLastDay
			// derives from the begin date.
			DataSet repaymentSlDs = TradeFinanceRptHelper.repaymentSlDs(new ArrayList<>(getDataSetIds(slLoandDs)),
					DateUtils.getLastDay(date, 1));
			// Example: share 400, paid 100, bill principle 1000 and interest 50 give interest
			// (400-100)*50/1000 = 15 and principle 300; no repayment row means paid 0.
			slLoandDs = slLoandDs.leftJoin(repaymentSlDs).on("id", "loanbillid").on("creditor", "bankid")
					.select(resultSet.getRowMeta().getFieldNames(), new String[] {"paidamount"}).finish()
					.updateField("paidamount", "case when paidamount!=null then paidamount else 0 end")
					.updateField("origccy_intamt", "(drawamount-paidamount)*origccy_intamt/principle")
					.updateField("principle", "drawamount-paidamount").removeFields(new String[] {"paidamount"});
		} else {
			// Without a begin date, the share alone scales interest: 50/1000*400 = 20, with
			// principle 400.
			slLoandDs = slLoandDs
					.updateField("origccy_intamt", "origccy_intamt/principle*drawamount")
					.updateField("principle", "drawamount");
		}
		// The union works because both halves were filtered from the same dataset and keep the
		// same columns.
		return resultSet.union(slLoandDs);
	}

	/**
	 * Replaces each bond bill's row with one row per investor, sized by the investor's amount.
	 */
	private DataSet dealBond(DataSet resultSet, DataSet bondDataSet, Date date) {
		if (bondDataSet == null || bondDataSet.isEmpty()) {
			return resultSet;
		}
		// Ids are kept as strings for the "not in" expression below; the empty check above
		// guarantees the list is never empty.
		List<String> bondIds = new ArrayList<>(16);
		bondDataSet.copy().forEach(o -> {
			bondIds.add(o.getString("id"));
		});

		// The join to interest rows and the drawamount filter drop investors whose bill produced
		// no interest row; investamount1 preserves the original investment for drawamount.
		bondDataSet = bondDataSet.leftJoin(resultSet.copy()).on("id", "id")
				.select(new String[] {"investorname", "investorid", "investamount", "entryid"},
						resultSet.getRowMeta().getFieldNames())
				.finish().filter("drawamount != null").addField("investamount", "investamount1");

		if (EmptyUtil.isNoEmpty(date)) {
			DataSet repaymentBackDs = getBondRepaymentBackDs(
					bondIds.stream().map(Long::parseLong).collect(Collectors.toSet()), date);
			if (!repaymentBackDs.isEmpty()) {
				// Matching is on bill id and investor entry; vamount is the investor's repaid
				// total, subtracted from the invested amount.
				bondDataSet = bondDataSet.leftJoin(repaymentBackDs).on("id", "loanid").on("entryid", "inverstentryid")
						.select(bondDataSet.getRowMeta().getFieldNames(), new String[] {"vamount"}).finish()
						.updateField("investamount",
								"case when vamount!=null then investamount-vamount else investamount end");
			}
		}

		// Example: investment 200, bill principle 1000 and interest 50 give investor interest 10
		// and principle 200.
		bondDataSet = bondDataSet.updateField("origccy_intamt", "(investamount/principle)*origccy_intamt")
				.updateField("textcreditor", "investorname").updateField("principle", "investamount")
				.updateField("drawamount", "investamount1");

		// Bill-level bond rows are removed and the investor rows, projected onto the same columns,
		// take their place.
		resultSet = resultSet.filter("id not in (" + String.join(",", bondIds) + ")")
				.union(bondDataSet.select(resultSet.getRowMeta().getFieldNames()));
		return resultSet;
	}

	private DataSet getBondRepaymentBackDs(final Set<Long> bondIdSet, Date date) {
		// Only audited, confirmed repayments dated before the begin date reduce an investor's
		// amount.
		QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
				.and("bizdate", "<", DateUtils.getDataFormat(date, true))
				.and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());

		DataSet notSlRepaymentDs =
				TradeFinanceRptHelper.getBondRepayBillAndOtherDs(new ArrayList<>(bondIdSet), qFilter);

		// Rows are summed per bill and investor entry; the per-investor repaid total becomes
		// vamount.
		notSlRepaymentDs = notSlRepaymentDs.groupBy(new String[] {"loanid", "inverstentryid"})
				.sum("repayamt", "repayamt").sum("repayentryamt", "vamount").finish();

		return notSlRepaymentDs;
	}

	/**
	 * 计算利息，调用信贷利息函数 InterestCalcHelper.callInt
	 * 
	 * @param paramMap
	 * @param loanBillDS
	 * @return
	 */
	private DataSet callInterest(Map<String, Object> paramMap, DataSet loanBillDS) {
		Date beginDate = (Date)paramMap.get("filter_begindate");
		Date endDate = (Date)paramMap.get("filter_enddate");
		DataSetBuilder datasetBuilder = Algo.create("intBill").createDataSetBuilder(getRowMeta());

		// id - 年利率
		Map<Long, BigDecimal> loanBillIdMap = new HashMap<>(10);
		for (Row loanBillRow : loanBillDS.copy()) {
			loanBillIdMap.put(loanBillRow.getLong("id"), loanBillRow.getBigDecimal("yearrate"));
		}

		// Bills are loaded and computed in batches of 500 ids.
		List<List<Long>> loanBillIdLists = ListUtils.splitList(new ArrayList<>(loanBillIdMap.keySet()), 500L);

		// 计算利息
		for (List<Long> loanBillIdList : loanBillIdLists) {
			List<DynamicObject> loanBills = InterestCalcHelper.getLoanBills(loanBillIdList);
			for (DynamicObject loanBill : loanBills) {
				long loanBillId = loanBill.getLong("id");
				// The principle comes from the bill as of the begin date; an empty principle skips
				// the bill entirely.
				BigDecimal principle = InterestCalcHelper.getPrinciple(loanBill, beginDate);
				if (EmptyUtil.isEmpty(principle)) {
					continue;
				}
				BigDecimal yearrate = loanBillIdMap.get(loanBillId);
				IntBillExtInfo info;
				try {
					// The period end handed to callInt is DateUtils.getNextDay(endDate, 1), not
					// endDate itself.
					info = InterestCalcHelper.callInt(loanBill, beginDate, DateUtils.getNextDay(endDate, 1), principle);
				} catch (TmcBizException e) {
					// 计算失败的信贷业务不纳入结果
					logger.error("计算利息失败: loanBillId={}, error: {}", loanBillId, e.getMessage());
					// A failed bill is logged and left out, so it drops from the report through
					// the positive-day filter.
					continue;
				}
				// Results without detail lines add no row.
				if (EmptyUtil.isNoEmpty(info) && EmptyUtil.isNoEmpty(info.getDetails())) {
					Date intStartDate = info.getBeginDate();
					Date intEndDate = info.getEndDate();
					int interestDays = DateUtils.getDiffDays(intStartDate, intEndDate);
					BigDecimal intAmt = info.getAmount();
					// Value order must match getRowMeta column for column.
					Object[] row =
							new Object[] {loanBillId, intStartDate, intEndDate, interestDays, intAmt, principle, yearrate, JSON.toJSONString(info)};
					datasetBuilder.append(row);
				}
			}
		}

		DataSet intBillSet = datasetBuilder.build();

		Boolean isDisplayZore = (Boolean)paramMap.get("filter_isplayzore");
		// Zero-interest rows are removed only when the option is explicitly false; null keeps
		// them.
		if (isDisplayZore != null && !isDisplayZore) {
			intBillSet = intBillSet.filter("origccy_intamt <> 0");
		}
		return intBillSet;
	}

	/**
	 * Column layout of the dataset built in callInterest; queryDataSet joins all of it except id
	 * and yearrate onto the bills.
	 */
	private RowMeta getRowMeta() {
		List<Field> field = new ArrayList<>();
		field.add(new Field("id", DataType.LongType));
		field.add(new Field("begindate", DataType.DateType));
		field.add(new Field("enddate", DataType.DateType));
		field.add(new Field("interestdays", DataType.IntegerType));
		field.add(new Field("origccy_intamt", DataType.BigDecimalType));
		field.add(new Field("principle", DataType.BigDecimalType));
		field.add(new Field("yearrate", DataType.BigDecimalType));
		field.add(new Field("intdetail", DataType.StringType));
		return new RowMeta(field.toArray(new Field[0]));

	}

	/**
	 * 处理有开始统计日期的逻辑
	 * 
	 * @param loanRateDS
	 * @param paramMap
	 * @return
	 */
	private DataSet dealRateDS(DataSet loanRateDS, Map<String, Object> paramMap) {

		Date beginDate = (Date)paramMap.get("filter_begindate");

		// Earliest effective date per bill; without a begin date the join below picks the rate in
		// force at that first date.
		DataSet dataSet = loanRateDS.copy().groupBy(new String[] {"id"}).min("loandate").finish();
		String joinField = "loandate";
		// With a begin date, a bill whose first rate starts on or after it takes that first rate,
		// and an older bill takes the latest rate effective on or before the begin date.
		if (EmptyUtil.isNoEmpty(beginDate)) {
			DataSet loanDS = loanRateDS.removeFields(new String[] {"loandate"});
			loanRateDS = loanDS.leftJoin(dataSet).on("id", "id")
					.select(loanDS.getRowMeta().getFieldNames(), new String[] {"loandate"}).finish();

			// 贷款日期不早于开始日期
			DataSet lessDS = loanRateDS.copy()
					.filter("to_char(loandate, 'yyyyMMdd') >= " + DateUtils.formatString(beginDate, "yyyyMMdd"))
					.groupBy(new String[] {"id"}).min("effectdate").finish();
			// 贷款日期小于开始日期
			DataSet largeDS = loanRateDS.copy()
					.filter("to_char(loandate, 'yyyyMMdd') < " + DateUtils.formatString(beginDate, "yyyyMMdd"))
					.filter("to_char(effectdate, 'yyyyMMdd') <= " + DateUtils.formatString(beginDate, "yyyyMMdd"))
					.groupBy(new String[] {"id"}).max("effectdate").finish();
			dataSet = lessDS.union(largeDS);
			joinField = "effectdate";
		}

		// Joining back on id and the chosen date recovers the year rate of the selected entry.
		dataSet = dataSet.leftJoin(loanRateDS).on("id", "id").on(joinField, "effectdate")
				.select(loanRateDS.getRowMeta().getFieldNames()).finish();
		return dataSet;
	}

	private DataSet getLoanRateDataSet(Set<Long> ids, Map<String, Object> paramMap) {
		QFilter filter = new QFilter("id", "in", ids);
		Date endDate = (Date)paramMap.get("filter_enddate");
		filter.and(new QFilter("rateadjust_entry.ra_effectdate", "<=", endDate));
		return QueryServiceHelper.queryDataSet("loanBillRate", "cfm_loanbill",
				SELECT_LOANRATE_FIELDS, filter.toArray(), null);

	}

	/**
	 * 获取信贷业务
	 * 
	 * @param queryParam
	 * @return
	 */
	private DataSet getLoanBillDataSet(final ReportQueryParam queryParam) {
		// The source is chosen by isfrom: IFM bills for one settlement center, finance leases, the
		// bond entity with its creditor filter, or by default all credit bills with syndicate
		// columns.
		QFilter qFilter = getQFilter(queryParam);
		DataSet loanBillDS;

		Map<String, Object> paramMap = this.transQueryParam(queryParam);

		// 报表来源 IFM
		if (IFM_APP.equals(paramMap.get("isfrom"))) {
			DynamicObject settleCenter = (DynamicObject)paramMap.get("filter_settlecenter");
			// The settlement center filter is mandatory for IFM; its name column feeds
			// sumNameField.
			qFilter.and(new QFilter("settlecenter.id", "=", settleCenter.getPkValue()));
			String selectFileds = SELECT_LOAN_FIELDS + ", settlecenter.name settlecenter";
			loanBillDS = QueryServiceHelper.queryDataSet("IFM_LoanBill", "ifm_loanbill",
					selectFileds, qFilter.toArray(), null);
		}
		// 融资租赁
		else if ("fl".equals(paramMap.get("isfrom"))) {
			qFilter.and(new QFilter("loantype", "=", LoanTypeEnum.FINLEASE.getValue()));
			loanBillDS = QueryServiceHelper.queryDataSet("LoanBill", "cfm_loanbill",
					SELECT_LOAN_FIELDS, qFilter.toArray(), null);
		} else if ("bdim".equals(paramMap.get("isfrom"))) {
			qFilter.and(TradeFinanceRptHelper.getCreditorFilter(paramMap, "bond"));
			loanBillDS = QueryServiceHelper.queryDataSet("LoanBill", "cfm_loanbill_bond",
					SELECT_LOAN_FIELDS, qFilter.toArray(), null);
		} else {
			// Including syndicate entry fields yields one row per bank for syndicated bills, which
			// dealSlLoand later splits.
			loanBillDS = QueryServiceHelper.queryDataSet("LoanBill", "cfm_loanbill",
					SELECT_LOAN_FIELDS + SELECT_SL_FIELDS, qFilter.toArray(), null);
		}
		return loanBillDS;
	}

	private DataSet getBondDataSet(final Set<Long> bondIds, Map<String, Object> paramMap) {
		QFilter filter = new QFilter("id", "in", bondIds);
		filter.and(TradeFinanceRptHelper.getCreditorFilter(paramMap, "bond"));
		// Investor-level bond rows come from TradeFinanceRptHelper, limited to the given bills and
		// to the creditor filter.
		return TradeFinanceRptHelper.getBondBillAndOtherDs(new ArrayList<>(bondIds), filter, SELECT_LOAN_FIELDS);
	}

	/**
	 * 构造查询过滤条件
	 * 
	 * @param queryParam
	 * @return
	 */
	private QFilter getQFilter(final ReportQueryParam queryParam) {
		Map<String, Object> paramMap = this.transQueryParam(queryParam);
		// By default bills must be audited and belong to the queried organizations.
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());

		// 查询条件-信贷业务id
		String loanBillIds = (String)paramMap.get("filter_loanbill");
		if (EmptyUtil.isEmpty(loanBillIds)) {
			filter.and(new QFilter("org.id", "in", this.getQueryOrgIds(queryParam)));
		} else {
			@SuppressWarnings("unchecked")
			Set<Long> idSet = SerializationUtils.fromJsonString(loanBillIds, Set.class);
			// Explicit bill ids replace the whole filter, so neither audit status nor organization
			// is applied to them.
			filter = new QFilter("id", "in", idSet);
		}

		// 查询条件-业务来源
		String dataSource = (String)paramMap.get("filter_datasource");

		// 查询条件-结息日
		Date endDate = (Date)paramMap.get("filter_enddate");
		// Only bills whose interest starts on or before the end date can accrue in the period.
		filter.and(new QFilter("startintdate", "<=", endDate));

		// 根据授信主体类型，授信主体id 进行过滤
		filter = ReportFilterParamHelper.initLenderNatureFilter(paramMap, filter);

		// 添加业务来源过滤条件
		if (!EmptyUtil.isEmpty(dataSource)) {
			// 债券穿透逻辑
			if (dataSource.contains("bond")) {
				// Example: "bankloan,bond" becomes (bank loan types with the creditor filter) or
				// bond types; with only "bond" the remaining sources are empty, so only the bond
				// filter applies.
				String[] split = dataSource.split(",");
				String[] newSource =
						Arrays.stream(split).filter(o -> !o.equals("bond")).toArray(String[]::new);
				String join = String.join(",", newSource);
				QFilter noBondSourceFilter = this.getDataSourceFilter(join);
				QFilter bondSourceFilter = this.getDataSourceFilter("bond");
				filter =
						noBondSourceFilter != null
								? filter.and(noBondSourceFilter.and(
										TradeFinanceRptHelper.getCreditorFilter(paramMap, ""))
										.or(bondSourceFilter))
								: filter.and(bondSourceFilter);
			} else {
				// Without bonds, the creditor filter and the source filter both apply.
				QFilter sourceFilter = this.getDataSourceFilter(dataSource);
				filter.and(TradeFinanceRptHelper.getCreditorFilter(paramMap, "")).and(sourceFilter);
			}
		}

		return filter;
	}

	/**
	 * 获取业务来源
	 * 
	 * @param dataSource
	 * @return
	 */
	private QFilter getDataSourceFilter(final String dataSource) {
		// Maps source codes to loan types; unknown codes are ignored, and null is returned when
		// nothing maps.
		QFilter qfilter = null;
		if (!EmptyUtil.isEmpty(dataSource)) {
			String[] split = dataSource.split(",");
			List<String> loanTypes = new ArrayList<>(4);
			for (int i = 0; i < split.length; i++) {
				final String item = split[i];
				if (EmptyUtil.isNotEmpty(item)) {
					if ("bankloan".equals(item)) {
						loanTypes.add(LoanTypeEnum.BANKLOAN.getValue());
						loanTypes.add(LoanTypeEnum.BANKSLOAN.getValue());
					} else if ("entrustloan".equals(item)) {
						loanTypes.add(LoanTypeEnum.ENTRUSTLOAN.getValue());
						loanTypes.add(LoanTypeEnum.LINKLEND.getValue());
					} else if ("bond".equals(item)) {
						loanTypes.add(LoanTypeEnum.BOND.getValue());
					} else if ("fl".equals(item) || "finlease".equals(item)) {
						loanTypes.add(LoanTypeEnum.FINLEASE.getValue());
					}
				}
			}
			if (loanTypes.size() > 0) {
				qfilter = new QFilter("loantype", "in", loanTypes);
			}
		}
		return qfilter;
	}

	private Set<Long> getBondIds(DataSet dataSet) {
		Set<Long> ids = new HashSet<>(16);
		dataSet.copy().forEach(o -> {
			// LoanTypeEnum.isBond decides which bill rows count as bonds.
			if (LoanTypeEnum.isBond(o.getString("loantype"))) {
				ids.add(o.getLong("id"));
			}
		});
		return ids;
	}

	private Set<Long> getDataSetIds(DataSet dataSet) {
		Set<Long> ids = new HashSet<>(16);
		// The set removes duplicate ids such as repeated syndicated rows.
		dataSet.copy().forEach(o -> {
			ids.add(o.getLong("id"));
		});
		return ids;
	}

	public static DataSet createEmptyDs() {
		RowMeta rowMeta = new RowMeta(new String[] {"orgname"}, new DataType[] {DataType.StringType});
		return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
	}

}
