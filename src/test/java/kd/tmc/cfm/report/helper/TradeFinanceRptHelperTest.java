/*
 * Tests the static helpers behind the trade-finance report: repayment datasets, creditor,
 * loan-type and date QFilters, bond investor expansion, bank categories, column visibility, id
 * generation and grouping. The data is reloaded before each test because billFilterDates edits
 * bill 6. Filters are checked by running them against cfm_loanbill and comparing the sorted
 * distinct values they select. Datasets are built in memory by ds and flattened to text by rows.
 */
package kd.tmc.cfm.report.helper;

import static kd.tmc.cfm.report.data.TradeFinanceDataListPluginTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.report.TestHost;

class TradeFinanceRptHelperTest {

    @BeforeEach
    void load() {
        TestHost.load("tradefinance.json", 100L);
    }

    static DataSet ds(String names, DataType[] types, Object[]... rows) {
        // Each row must follow the order of names and types.
        DataSetBuilder builder = Algo.create("t").createDataSetBuilder(new RowMeta(names.split(","), types));
        Arrays.stream(rows).forEach(builder::append);
        return builder.build();
    }

    static String rows(DataSet ds, String fields) {
        List<String> lines = new ArrayList<>();
        // Rows are separated by spaces and fields by "|". Numbers and dates go through the shared
        // text formatter.
        ds.forEach(r -> lines.add(Arrays.stream(fields.split(",")).map(f -> text(r.get(f))).collect(Collectors.joining("|"))));
        return String.join(" ", lines);
    }

    /** Distinct values of one select item over the bills that pass the filter. */
    static String ids(String item, QFilter filter) {
        Set<Long> ids = new TreeSet<>();
        // The alias x lets any select item, including entry ids, be read by one name. A null
        // filter becomes an empty array, which selects every bill, and the TreeSet prints as "[1,
        // 2]".
        QueryServiceHelper.query("cfm_loanbill", item + " x", filter == null ? new QFilter[0] : filter.toArray()).forEach(o -> ids.add(o.getLong("x")));
        return ids.toString();
    }

    static Map<String, Object> params(Object... nameValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are name/value pairs; an odd count throws.
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    @Test
    void repaymentsAndPaidAmounts() {
        List<Long> ids = Arrays.asList(1L, 2L, 3L, 5L);
        // The cutoff decides which repayments count: bill 1 has paid 400 by 06-30 and 500 by
        // 07-15, and bill 5 has paid 200 by both.
        assertEquals("1|400 5|200", rows(TradeFinanceRptHelper.repaymentDS(ids, TestHost.date("2025-06-30")).orderBy("loanbillid"), "loanbillid,paidamount"));
        assertEquals("1|500 5|200", rows(TradeFinanceRptHelper.repaymentDS(ids, TestHost.date("2025-07-15")).orderBy("loanbillid"), "loanbillid,paidamount"));
        // Syndicated-loan repayments are kept per bank: bill 2, bank 501, 100.
        assertEquals("2|501|100", rows(TradeFinanceRptHelper.repaymentSlDs(ids, TestHost.date("2025-06-30")), "loanbillid,bankid,paidamount"));
        DataType l = DataType.LongType;
        DataSet loans = ds("loanbillid,loantype,entryid,drawamount,drawamount1,notrepayamt,repayamt,repayamt1",
                new DataType[]{l, DataType.StringType, l, l, l, l, l, l},
                new Object[]{1L, "bankloan", 0L, 600L, 1000L, null, null, null}, new Object[]{1L, "bankloan", 0L, 400L, 1000L, null, null, null},
                new Object[]{2L, "sl", 501L, 80L, 1000L, null, null, null}, new Object[]{2L, "sl", 504L, 400L, 1000L, null, null, null},
                new Object[]{3L, "bond", 31L, 300L, 1000L, null, null, null}, new Object[]{3L, "bond", 3L, 200L, 1000L, null, null, null});
        // Bill 1's 400 is split by draws of 600:400 into 240 and 160, leaving 360 and 240 unpaid.
        // Bill 2 matches entries to banks by entryid: entry 501 shows paid 80 and unpaid 0
        // although 100 was repaid, and entry 504 shows nothing paid. Bond 3's entries of 300 and
        // 200 get 100 and 50.
        assertEquals("1|240|360 1|160|240 2|80|0 2|0|400 3|100|200 3|50|150",
                rows(TradeFinanceRptHelper.addPaidAmtField(loans, TestHost.date("2025-06-30")), "loanbillid,paidamt,unpaidamt"));
    }

    @Test
    void creditorAndLoanTypeFilters() {
        // Each case gives the loan type passed in, the expected ids and the filter pairs. The bond
        // type is checked on investor entry ids, the rest on bill ids.
        Object[][] creditor = {
                {"", "[1, 2]", "filter_creditortype", "bank"},
                {"", "[1]", "filter_creditortype", "bank", "filter_creditor", "x", "filter_creditorid", "501"},
                {"", "[5]", "filter_creditortype", "other", "filter_creditor", "ist", "filter_creditorid", "5"},
                {"", "[6]", "filter_creditor", "x", "filter_creditorid", "504"},
                {"", "[1, 2, 3, 4, 5, 6]", "filter_creditorid", "504"},
                {"bond", "[32]", "filter_creditortype", "other", "filter_creditor", "meg"},
                {"bond", "[31]", "filter_creditortype", "bank", "filter_creditor", "x", "filter_creditorid", "501"},
                {"sl", "[2]", "filter_creditortype", "bank", "filter_creditor", "x", "filter_creditorid", "504"}};
        for (Object[] c : creditor) {
            Map<String, Object> map = params(Arrays.copyOfRange(c, 2, c.length));
            String item = "bond".equals(c[0]) ? "investor_entry.id" : "id";
            assertEquals(c[1], ids(item, TradeFinanceRptHelper.getCreditorFilter(map, (String) c[0])), Arrays.toString(c));
        }
        // An empty loan type selects bill 5 alone.
        String[][] loanTypes = {{"sl", "[2]"}, {"bond", "[3]"}, {"finlease", "[6]"}, {"", "[5]"}};
        for (String[] c : loanTypes) {
            assertEquals(c[1], ids("id", TradeFinanceRptHelper.getLoanTypeFilter(c[0])), c[0]);
        }
        DynamicObject cate1 = TestHost.record("id", 1L);
        // Syndicate entry ids. The name "lph" alone picks 21, but with id 504 it picks 22.
        Object[][] sl = {
                {"[]", "filter_creditortype", "other"},
                {"[22]", "filter_creditortype", "finorg"},
                {"[21]", "filter_creditortype", "bank"},
                {"[22]", "filter_creditorid", "504", "filter_creditor", "lph"},
                {"[21]", "filter_creditor", "lph"},
                {"[21]", "filter_banktype", cate1}};
        for (Object[] c : sl) {
            assertEquals(c[0], ids("banksyndicate_entry.id", TradeFinanceRptHelper.getSlCreditorFilter(params(Arrays.copyOfRange(c, 1, c.length)))), Arrays.toString(c));
        }
        Object[][] bond = {
                {"[32]", "filter_creditortype", "other", "filter_creditorid", "501"},
                {"[31]", "filter_creditorid", "501;1", "filter_creditor", "Omega"},
                {"[]", "filter_creditorid", "1", "filter_creditor", "meg"},
                {"[32]", "filter_creditor", "meg"},
                {"[31]", "filter_banktype", cate1}};
        for (Object[] c : bond) {
            assertEquals(c[0], ids("investor_entry.id", TradeFinanceRptHelper.getBondCreditorFilter(params(Arrays.copyOfRange(c, 1, c.length)))), Arrays.toString(c));
        }
    }

    @Test
    void bondInvestorsAndBankCategories() {
        QFilter filter = new QFilter("billstatus", "=", "C");
        DataSet bonds = TradeFinanceRptHelper.getBondBillAndOtherDs(Arrays.asList(3L, 4L), filter, "id,billno,drawamount");
        // Bill 3 expands to investors 31 (bank 501, 300) and 32 (other 701, 500), plus an "other"
        // remainder of 200 keyed by the bill id. Bill 4 has no investors and becomes one 500 row
        // with entryid 4.
        assertEquals("3|other|3|其他|200 31|bank|501|Alpha|300 32|other|701|Omega|500 4|other|4|其他|500",
                rows(bonds, "entryid,investortype,investorid,investorname,investamount"));
        // The filter passed in still selects bills 3 and 4 after the call.
        assertEquals("[3, 4]", ids("id", filter));
        DataType s = DataType.StringType;
        DataSet loans = ds("creditortype,creditorid,creditorname", new DataType[]{s, DataType.LongType, s},
                new Object[]{"bank", 501L, "Alpha"}, new Object[]{"bank", 503L, "Beta"}, new Object[]{"finorg", 501L, "Alpha"});
        // The bank row for 501 takes its category name, Commercial. Bank 503 keeps Beta, and the
        // finorg row with the same id 501 is left alone.
        assertEquals("bank|501|Commercial bank|503|Beta finorg|501|Alpha",
                rows(TradeFinanceRptHelper.transToBankCate(loans), "creditortype,creditorid,creditorname"));
    }

    @Test
    void columnsIdsAndGrouping() {
        // Each case gives the dimension keys, the flag and the expected visible keys in column
        // order.
        String[][] cases = {{"creditorname,orgname", "false", "[creditorname, orgname, rate, drawamount, unpaidamt]"},
                {"loancurrencyname,orgname", "true", "[orgname, rate]"}};
        for (String[] c : cases) {
            ReportView view = TestHost.open(null, null, null);
            for (String key : "rate,orgname,creditorname,drawamount,fincreditortype,finproductname,loancurrencyname,unpaidamt".split(",")) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(key);
                view.getColumns().add(column);
            }
            AbstractReportColumn group = new AbstractReportColumn() { };
            // The anonymous group column at index 1 must survive the call; remove returns true
            // only if it is still there.
            view.getColumns().add(1, group);
            TradeFinanceRptHelper.initQueryColumn(view, c[0], Boolean.parseBoolean(c[1]));
            assertTrue(view.getColumns().remove(group), c[0]);
            // With false, the dimension columns plus rate, drawamount and unpaidamt stay visible.
            // With true, only orgname and rate do, so loancurrencyname is hidden.
            assertEquals(c[2], view.getVisibleFieldKeys().toString());
        }
        DataType l = DataType.LongType;
        DataSet ds = ds("id,grp,amt", new DataType[]{l, l, l}, new Object[]{7L, 1L, 5L}, new Object[]{7L, 1L, 6L}, new Object[]{7L, 2L, null});
        // Works on a copy so ds stays available for the grouping below.
        DataSet withIds = TradeFinanceRptHelper.genId(Arrays.asList("id"), ds.copy());
        assertEquals("1|5 1|6 2|null", rows(withIds.copy(), "grp,amt"));
        List<Long> newIds = new ArrayList<>();
        withIds.forEach(r -> newIds.add(r.getLong("id")));
        // Three rows sharing id 7 get three distinct new ids, none of them 7, while grp and amt
        // keep their order.
        assertTrue(new HashSet<>(newIds).size() == 3 && !newIds.contains(7L), newIds.toString());
        // Group 1 sums 5 + 6 = 11, and group 2 holds only a null, which stays null rather than 0.
        assertEquals("1|11 2|null", rows(TradeFinanceRptHelper.groupAndSumDataSet(ds, new String[]{"grp"}, new String[]{"amt"}), "grp,amt"));
        // loancurrency is appended after the requested dimensions.
        assertEquals("[org, creditor, loancurrency]", TradeFinanceRptHelper.getGroupFieldByDim("org,creditor").toString());
    }

    /** Closed-out bills against the cutoff, the business-date ranges and the currency choice. */
    @Test
    void billFilterDates() {
        DynamicObject b6 = DataStore.find("cfm_loanbill", 6L);
        // Each case gives closeoffdate, drawtype, notrepayamount, includecloseout and whether bill
        // 6 passes. A closeout dated on the cutoff with 100 outstanding is dropped. A normal bill
        // with 0 outstanding is dropped. A closeout after the cutoff is kept, and so is any bill
        // when closeouts are included.
        Object[][] closeout = {{"2025-06-30", "closeout", 100, false, false}, {"2025-06-30", "normal", 100, false, true},
                {"2025-06-30", "normal", 0, false, false}, {"2025-07-01", "closeout", 0, false, true}, {"2025-06-30", "closeout", 0, true, true}};
        for (Object[] c : closeout) {
            b6.set("closeoffdate", TestHost.date((String) c[0]));
            b6.set("drawtype", c[1]);
            b6.set("notrepayamount", c[2]);
            Map<String, Object> map = params("filter_includecloseout", c[3], "filter_cutoffdate", TestHost.date("2025-06-30"));
            // contains("6") is enough because every bill id is a single digit.
            assertEquals(c[4], ids("id", TradeFinanceRptHelper.loanBillQFilter(map, Arrays.asList(100L))).contains("6"), Arrays.toString(c));
        }
        // The closeout date is cleared so the closeout rules do not affect the date cases.
        b6.set("closeoffdate", null);
        DynamicObjectCollection usd = new DynamicObjectCollection();
        usd.add(TestHost.record("id", 2L));
        // Cutoff 04-30 with no range gives bills 1 to 4, and a Feb 1 to Mar 1 range narrows them
        // to 2 and 3. A start date alone with cutoff 05-01 adds 5, thisday keeps only bill 6 and
        // currency 2 keeps bill 1.
        Object[][] dates = {
                {"[1, 2, 3, 4]", "filter_cutoffdate", TestHost.date("2025-04-30"), "bizdateranges", ""},
                {"[2, 3]", "filter_cutoffdate", TestHost.date("2025-04-30"), "bizdateranges", "custom",
                        "bizdateranges_startdate", TestHost.date("2025-02-01"), "bizdateranges_enddate", TestHost.date("2025-03-01")},
                {"[1, 2, 3, 4, 5]", "filter_cutoffdate", TestHost.date("2025-05-01"), "bizdateranges", "custom", "bizdateranges_startdate", TestHost.date("2025-03-01")},
                {"[6]", "bizdateranges", "thisday"},
                {"[1]", "filter_currencies", usd}};
        // Bill 6's business date is today, so thisday matches it whatever the run date.
        b6.set("bizdate", TestHost.date(LocalDate.now().toString()));
        for (Object[] c : dates) {
            Map<String, Object> map = params(Arrays.copyOfRange(c, 1, c.length));
            // Closed-out bills are included so the closeout rules hide nothing from the date
            // checks.
            map.put("filter_includecloseout", true);
            assertEquals(c[0], ids("id", TradeFinanceRptHelper.loanBillQFilter(map, Arrays.asList(100L))), Arrays.toString(c));
        }
    }
}
