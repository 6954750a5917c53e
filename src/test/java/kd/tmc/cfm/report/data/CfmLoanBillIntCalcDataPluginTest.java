/*
 * Runs the loan interest-calculation report over data that is loaded once and only read. Each test
 * opens a fresh view through run, which sets the statistics dimension, report currency,
 * organization and date range, applies any extra filter pairs and searches. Detail, subtotal and
 * total rows are told apart by sumlevel 0, 1 and 2. Detail rows are looked up by billno and
 * creditor text. Amounts are compared after trailing zeros are stripped, so "2500.00" matches
 * "2500".
 */
package kd.tmc.cfm.report.data;

import static kd.tmc.cfm.report.TestHost.date;
import static kd.tmc.cfm.report.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportView;
import kd.tmc.cfm.report.TestHost;

class CfmLoanBillIntCalcDataPluginTest {

    /**
     * Default query range shared by most tests: the first half of 2025.
     */
    private static final String H1 = "2025-01-01", H2 = "2025-06-29";

    @BeforeAll
    static void load() {
        TestHost.load("intcalc.json", 1L);
    }

    /**
     * more holds alternating filter keys and values. They are set after the defaults, so they can
     * override them.
     */
    private static ReportView run(long org, String begin, String end, Object... more) {
        ReportView view = TestHost.open(null, null, new CfmLoanBillIntCalcDataPlugin());
        TestHost.set(view, "filter_statdim", "org", "filter_reportcurrency", record("id", 1L),
                "filter_org", record("id", org), "filter_begindate", date(begin), "filter_enddate", date(end));
        TestHost.set(view, more);
        view.search();
        return view;
    }

    private static String bills(ReportView view) {
        // Only detail rows (sumlevel 0) count. The TreeSet sorts the billnos and drops duplicates,
        // such as BD, which appears once per creditor.
        return TestHost.rowsWhere(view, "sumlevel", 0).stream().map(r -> r.getString("billno"))
                .collect(Collectors.toCollection(TreeSet::new)).stream().collect(Collectors.joining(","));
    }

    private static DynamicObject row(ReportView view, String billno, String creditor) {
        List<DynamicObject> rows = TestHost.rowsWhere(view, "billno", billno).stream()
                .filter(r -> String.valueOf(creditor).equals(String.valueOf(r.get("textcreditor")))).collect(Collectors.toList());
        assertEquals(1, rows.size(), billno + "/" + creditor);
        return rows.get(0);
    }

    private static void amt(String expected, Object actual, String what) {
        assertEquals(expected, new BigDecimal(String.valueOf(actual)).stripTrailingZeros().toPlainString(), what);
    }

    /** billno, creditor, interest, principle, checked on the rows of the view. */
    private static void check(ReportView view, String... cases) {
        // cases must come in groups of four; a shorter last group throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < cases.length; i += 4) {
            DynamicObject r = row(view, cases[i], cases[i + 1]);
            amt(cases[i + 2], r.get("origccy_intamt"), cases[i] + " interest");
            amt(cases[i + 3], r.get("principle"), cases[i] + " principle");
        }
    }

    @Test
    void interestPerSourceWithZeroOptionAndReportCurrency() {
        ReportView view = run(1, H1, H2);
        // ZERO is listed because zero-interest rows are shown by default; turning
        // filter_isplayzore off below removes it.
        assertEquals("BD,BK-USD,FL,SL,ZERO", bills(view));
        check(view, "BK-USD", "Bank A", "2500", "100000", "SL", "Bank A", "10000", "500000", "SL", "Bank B", "8000", "400000",
                "BD", "Bank A", "21600", "1200000", "BD", "Fund F", "10800", "600000", "BD", "其他", "3600", "200000",
                "FL", null, "10306.85", "500000", "ZERO", null, "0", "100000");
        DynamicObject usd = row(view, "BK-USD", "Bank A");
        // BK-USD has source currency 2 against report currency 1, so its 2500 becomes 17750. The
        // subtotal shows that the other amounts carry over unchanged.
        amt("17750", usd.get("rptccy_intamt"), "converted");
        assertEquals("2/1/180", usd.get("src_currency") + "/" + usd.get("rpt_currency") + "/" + usd.get("interestdays"));
        DynamicObject sub = TestHost.rowsWhere(view, "sumlevel", 1).get(0);
        DynamicObject total = TestHost.rowsWhere(view, "sumlevel", 2).get(0);
        assertEquals("North 小计 合计", sub.get("org") + " " + sub.get("textcreditor") + " " + total.get("textcreditor"));
        // The subtotal adds the report-currency amounts: 17750 + 10000 + 8000 + 21600 + 10800 +
        // 3600 + 10306.85 + 0 = 82056.85. There is one organization, so the grand total is the
        // same.
        amt("82056.85", sub.get("rptccy_intamt"), "subtotal");
        amt("82056.85", total.get("rptccy_intamt"), "total");

        assertEquals("BD,BK-USD,FL,SL", bills(run(1, H1, H2, "filter_isplayzore", false)));
        // Bond source plus bank creditor type keeps only BD's Bank A row; Fund F and the other
        // creditor drop out.
        view = run(1, H1, H2, "isfrom", "bdim", "filter_creditortype", "bank");
        assertEquals(1, TestHost.rowsWhere(view, "sumlevel", 0).size());
        check(view, "BD", "Bank A", "21600", "1200000");
        // A range crossing the year end gives FL a different interest, 5006.74 instead of
        // 10306.85, on the same principal.
        assertEquals("FL", bills(view = run(1, "2024-12-01", "2025-01-30", "isfrom", "fl")));
        check(view, "FL", null, "5006.74", "500000");

        view = run(1, H1, H2, "isfrom", "ifm", "filter_settlecenter", record("id", 31L));
        assertEquals("IFM-E", bills(view));
        check(view, "IFM-E", null, "6000", "300000");
        // For the settlement-center source, the subtotal and total labels go into settlecenter
        // rather than textcreditor.
        assertEquals("小计", TestHost.rowsWhere(view, "sumlevel", 1).get(0).get("settlecenter"));
        assertEquals("合计", TestHost.rowsWhere(view, "sumlevel", 2).get(0).get("settlecenter"));
    }

    @Test
    void dayCountBases() {
        // Same principal under four day-count bases. A365 is A360 scaled by 360/365: 6000 × 360 /
        // 365 = 5917.81.
        ReportView view = run(2, "2024-01-31", "2024-03-30");
        check(view, "A360", null, "6000", "1000000", "A365", null, "5917.81", "1000000",
                "T360", null, "6000", "1000000", "T360B", null, "3100", "1000000");
    }

    @Test
    void ratesPrincipalAndInterestPeriod() {
        ReportView view = run(3, H1, H2);
        assertEquals("LATE,RATECHG,REPAID", bills(view));
        check(view, "RATECHG", null, "22500", "1000000", "LATE", null, "5172", "360000", "REPAID", null, "14400", "800000");
        amt("4.2", row(view, "RATECHG", null).get("yearrate"), "rate in force at the begin date");
        DynamicObject late = row(view, "LATE", null);
        amt("5.4", late.get("yearrate"), "first rate of a later start");
        // LATE starts after the range begins, so its own dates apply: Feb 1 to May 1 is 28 + 31 +
        // 30 = 89 days.
        assertEquals(Arrays.asList(date("2025-02-01"), date("2025-05-01"), 89),
                Arrays.asList(late.get("begindate"), late.get("enddate"), late.get("interestdays")));
    }

    @Test
    void dataSourceLenderNatureAndBillFilters() {
        // Each case lists the expected bills, then filter pairs for run. Multi-select sources are
        // comma-joined, lender nature is comma-wrapped and loan bill ids are a bracketed list.
        Object[][] cases = {{"BK,BK2,SL5", "filter_datasource", "bankloan"}, {"EC,EN", "filter_datasource", "entrustloan"},
            {"FL5", "filter_datasource", "fl"}, {"BD5", "filter_datasource", "bond"},
            {"BD5,BK,SL5", "filter_datasource", "bankloan,bond", "filter_creditortype", "bank"},
            {"BK2", "filter_lendernature", ",ingroup,"}, {"BDX,BK-USD", "filter_loanbill", "[101,58]"}};
        for (Object[] c : cases) {
            assertEquals(c[0], bills(run(5, H1, H2, Arrays.copyOfRange(c, 1, c.length))), Arrays.toString(c));
        }
    }
}
