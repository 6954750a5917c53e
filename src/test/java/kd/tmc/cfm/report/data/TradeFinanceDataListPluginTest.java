/*
 * Exercises the trade-finance list report end to end, and its comprehensive-rate step on its own.
 * The data is reloaded before every test, so the investor amount edited in dataSourcesAndCreditors
 * does not reach other tests. search applies a standard filter set and then the extras. It stores
 * the requested column keys as a custom query parameter and triggers the filter panel's search.
 * Rows are compared as pipe-joined text from text, which rounds numbers to four places and prints
 * dates as yyyy-MM-dd.
 */
package kd.tmc.cfm.report.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.DataStore;
import kd.tmc.cfm.report.TestHost;

public class TradeFinanceDataListPluginTest {

    @BeforeEach
    void load() {
        TestHost.load("tradefinance.json", 100L);
    }

    /** Searches with the usual filters (all sources, both natures), then the extra ones. */
    static ReportView search(String columnKeys, Object... extra) {
        ReportView view = TestHost.open(null, null, new TradeFinanceDataListPlugin());
        // Defaults: cutoff 2025-06-30, closed-out bills excluded, grouping by financing company,
        // all four data sources and both lender natures. The statistics currency record carries
        // amtprecision 1.
        TestHost.set(view, "filter_cutoffdate", TestHost.date("2025-06-30"), "filter_includecloseout", false,
                "filter_statdim", "fincompanyname", "filter_datasource", "bankloan,bond,entrustloan,fl",
                "filter_lendernature", ",outgroup,ingroup,", "filter_statcurrency", TestHost.record("id", 1L, "amtprecision", 1));
        TestHost.set(view, extra);
        // Column keys reach the plugin only through the query's custom parameters, so they must be
        // put in before the search runs.
        view.getQueryParam().getCustomParam().put("columnkeys", columnKeys);
        view.<ReportFilter>getControl("reportfilterap").search();
        return view;
    }

    static String line(DynamicObject row, String fields) {
        return Arrays.stream(fields.split(",")).map(f -> text(row.get(f))).collect(Collectors.joining("|"));
    }

    public static String text(Object v) {
        // Rounds half-up to four places and then strips zeros: 15.208333 gives "15.2083" and 100.0
        // gives "100". A null falls through to String.valueOf and prints "null", as in the empty
        // cells of summary rows.
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        }
        return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(v) : String.valueOf(v);
    }

    static String rows(ReportView view, String fields) {
        return view.getRows().stream().map(r -> line(r, fields)).collect(Collectors.joining("\n"));
    }

    @Test
    void financingElements() {
        // Only the north region. The last two rows are the subtotal and total, whose detail
        // columns are all null.
        ReportView view = search("region_ek,x", "filter_region_ek", "north");
        assertEquals(String.join("\n",
                "1|Alpha|bank|1000|400|600|25|35|10|7",
                "21|Alpha|bank|600|100|500|30|30|30|15.2083",
                "22|Delta|finorg|400|0|400|10|30|20|15.2083",
                "31|Alpha|bank|300|100|200|6|9|3|6",
                "32|Omega|other|500|0|500|10|15|5|6",
                "5|Sister|other|200|200|0|0|2|0|9.125",
                "3|其他|other|200|50|150|4|6|2|6",
                "4|其他|other|500|0|500|0|0|0|0",
                "null|null|null|null|null|null|null|null|null|null",
                "null|null|null|null|null|null|null|null|null|null"),
                rows(view, "id,fincreditorname,fincreditortype,drawamount,paidamt,unpaidamt,paidintamt,unpaidintamt,feeamt,comprate_statccy"));
        String amounts = "drawamount_statccy,paidamt_statccy,unpaidamt_statccy,estinterestamt_statccy,paidintamt_statccy,feeamt_statccy,compamt_statccy";
        // First row in the statistics currency: paid 2849.4 + unpaid 4274.1 = drawn 7123.5.
        assertEquals("2025-12-27|3.5|north|7123.5|2849.4|4274.1|427.4|178.1|71.2345|498.6415",
                line(view.getRows().get(0), "expiredate,intrate,region_ek," + amounts));
        assertEquals("north|2025-06-10|40", line(view.getRows().get(5), "region_ek,comprateenddate,compdays"));
        assertEquals("north|2025-05-01|500|500", line(view.getRows().get(7), "region_ek,expiredate,drawamount1,contractamt"));
        // A single group leaves subtotal and total with the same sums; here too paid 3299.4 +
        // unpaid 6524.1 = 9823.5.
        assertEquals("1|小计|9823.5|3299.4|6524.1|579.4|238.1|131.2345|710.6415", line(view.getRows().get(8), "sumlevel,term," + amounts));
        assertEquals("2|合计|9823.5|3299.4|6524.1|579.4|238.1|131.2345|710.6415", line(view.getRows().get(9), "sumlevel,term," + amounts));
    }

    /** Which lender rows come out of each data source and creditor choice. */
    @Test
    void dataSourcesAndCreditors() {
        // Each case holds filter key/value pairs and then the expected detail-row ids,
        // comma-joined. An empty string means no rows.
        String[][] cases = {
                {"filter_datasource", "entrustloan", "filter_lendernature", ",ingroup,", "5"},
                {"filter_datasource", "bond", "filter_lendernature", ",ingroup,", ""},
                {"filter_datasource", "fl", "filter_lendernature", ",outgroup,", "6"},
                {"filter_creditorid", "1", "3,4"},
                {"filter_creditorid", "2", "32,5,3,4"},
                {"filter_creditortype", "bank", "1,21,31"},
                {"filter_creditortype", "other", "filter_creditor", "e", "32,5"}};
        for (String[] c : cases) {
            // copyOf drops the expected ids. The cast to Object[] spreads the remaining strings as
            // the filter pairs.
            assertEquals(c[c.length - 1], ids(search("", (Object[]) Arrays.copyOf(c, c.length - 1))), Arrays.toString(c));
        }
        // bank category 9: the bank loan of category 1, the lease and the entrusted loan leave
        assertEquals("3,4", ids(search("", "filter_banktype", TestHost.record("id", 9L))));
        // investors that cover the whole bond leave no 'other' row
        DataStore.find("cfm_loanbill", 3L).getDynamicObjectCollection("investor_entry").get(1).set("e_investamount", 700L);
        assertEquals("4", ids(search("", "filter_creditorid", "1")));
    }

    static String ids(ReportView view) {
        // Compares text, so a sumlevel held as Integer or Long matches "0" either way; summary
        // rows are skipped.
        return view.getRows().stream().filter(r -> "0".equals(text(r.get("sumlevel"))))
                .map(r -> text(r.get("id"))).collect(Collectors.joining(","));
    }

    /** Day-count bases, the clear-date end, missing basis, zero draw amount and the per-bill maximum. */
    @Test
    void comprehensiveRateBases() {
        // 2024 is a leap year, so draw to expiry is 1 day to Feb 29 plus 31 days to Mar 31, 32
        // days in all.
        Date start = TestHost.date("2024-02-28"), end = TestHost.date("2024-03-31"), clear = TestHost.date("2024-03-04");
        // Per row: loanbillid, cleardate, unpaidamt, basis and drawamount. Bill 6 appears twice.
        Object[][] rows = {{1L, clear, 10, "act_360", 1000}, {2L, null, 10, "act_365", 1000}, {3L, null, 10, "act_act", 1000},
                {4L, null, 10, "30_360", 1000}, {5L, null, 10, null, 1000}, {6L, clear, 0, "act_360", 1000},
                {6L, null, 0, "act_360", 1000}, {8L, null, 10, "act_360", 0}};
        DataSetBuilder builder = Algo.create("t").createDataSetBuilder(new RowMeta(
                new String[]{"loanbillid", "drawdate", "expiredate", "cleardate", "unpaidamt", "basis", "drawamount", "estinterestamt", "feeamt"},
                new DataType[]{DataType.LongType, DataType.DateType, DataType.DateType, DataType.DateType, DataType.IntegerType,
                        DataType.StringType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType}));
        for (Object[] r : rows) {
            // Every row shares estimated interest 30 and fee 3, so act_360 gives (30 + 3) / 1000 ×
            // 360 / 32 × 100 = 37.125.
            builder.append(new Object[]{r[0], start, end, r[1], r[2], r[3], r[4], 30, 3});
        }
        StringBuilder out = new StringBuilder();
        new TradeFinanceDataListPlugin().addComprehensiveRate(builder.build())
                .forEach(r -> out.append(text(r.get("comprateenddate"))).append('|').append(r.get("compyearday")).append('|')
                        .append(r.get("compdays")).append('|').append(text(r.get("comprate_statccy"))).append(' '));
        // act_365 gives 37.6406, act_act uses 366 days for 2024 (37.7438), and 30_360 counts 33
        // days (36). A null basis yields 0 year days, 1 day and rate 0, and a zero draw yields
        // rate 0. Bill 1 has a clear date but unpaid 10, so it still ends at expiry. Bill 6's
        // cleared row ends 2024-03-04 yet shows 32 days, its other row's count, the per-bill
        // maximum.
        assertEquals("2024-03-31|360|32|37.125 2024-03-31|365|32|37.6406 2024-03-31|366|32|37.7438 2024-03-31|360|33|36 "
                + "2024-03-31|0|1|0 2024-03-04|360|32|37.125 2024-03-31|360|32|37.125 2024-03-31|360|32|0 ", out.toString());
    }
}
