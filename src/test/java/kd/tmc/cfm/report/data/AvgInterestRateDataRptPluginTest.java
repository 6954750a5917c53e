/*
 * Runs the average-rate report end to end through a report view over the data in avg-data.json,
 * with org 101 as the current organisation. view opens the report and sets a default filter set,
 * then applies the caller's filters, so a later value replaces a default with the same name;
 * search then runs the query. one picks a single row by matching fields as text. check compares
 * expected values, rounding numbers to six places. values collects the sorted, distinct values of
 * a field over the sumlevel 0 rows only.
 */
package kd.tmc.cfm.report.data;

import static kd.tmc.cfm.report.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportView;
import kd.bos.report.filter.ReportFilter;
import kd.tmc.cfm.report.form.AvgInterestRateFormRptPlugin;

/** Data side of the average-rate report, driven through the report view; data in avg-data.json. */
class AvgInterestRateDataRptPluginTest {

    private static final String SHORT = "短期借款", LONG = "长期借款";
    /**
     * Amount columns the summary view shows after the dimension column, in this order.
     */
    private static final List<String> AMOUNTS = Arrays.asList("shortavg", "shortinterestsum", "shortavgrate", "longavg",
            "longinterestsum", "longavgrate", "occupancysum", "calculatedinterestsum", "totalavgrate", "weightterm");

    @BeforeEach
    void setUp() {
        load("avg-data.json", 101);
    }

    /** Opens the report, sets orgs 101/102, statistics currency CNY, range 2025-01-01..04-10 (100 days), then the given filters. */
    private static ReportView view(Object... filters) {
        ReportView v = open("cfm_avginterestrate_rpt.json", new AvgInterestRateFormRptPlugin(), new AvgInterestRateDataRptPlugin());
        set(v, "filter_org", Arrays.asList(101L, 102L), "filter_statcurrency", 1L, "filter_dateranges", "custom",
                "filter_dateranges_startdate", date("2025-01-01"), "filter_dateranges_enddate", date("2025-04-10"));
        return set(v, filters);
    }

    private static ReportView search(Object... filters) {
        ReportView v = view(filters);
        v.<ReportFilter>getControl("reportfilterap").search();
        return v;
    }

    /** The one row whose fields (name, value, ...) match as text. */
    private static DynamicObject one(ReportView v, Object... kv) {
        List<DynamicObject> rows = new ArrayList<>(v.getRows());
        for (int i = 0; i < kv.length; i += 2) {
            // Intersects the candidates with each field's matches; the assertion then demands
            // exactly one row and names the pairs on failure.
            rows.retainAll(rowsWhere(v, (String) kv[i], kv[i + 1]));
        }
        assertEquals(1, rows.size(), Arrays.toString(kv));
        return rows.get(0);
    }

    /** Numbers compare by value to 6 places, other values as text. */
    private static void check(DynamicObject row, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object exp = kv[i + 1], act = row.get((String) kv[i]);
            String msg = kv[i] + " of " + row;
            // A null actual value falls through to the text branch, so an expected number then
            // fails against "null".
            if (exp instanceof Number && act != null) {
                assertEquals(num(exp), num(act), msg);
            } else {
                assertEquals(String.valueOf(exp), String.valueOf(act), msg);
            }
        }
    }

    private static BigDecimal num(Object n) {
        // Both sides are rounded HALF_UP to six places, so 3.142705 matches 88.31 / 2810 × 100.
        return new BigDecimal(n.toString()).setScale(6, RoundingMode.HALF_UP);
    }

    /** The values of a field over the data rows (sumlevel 0). */
    private static Set<String> values(ReportView v, Object field) {
        // TreeSet sorts and removes duplicates, so toString gives a stable list such as [501,
        // 502].
        return rowsWhere(v, "sumlevel", 0).stream().map(r -> String.valueOf(r.get((String) field))).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void detailRowsPerBillAndPeriodWithSplitsSubtotalsAndTotal() {
        ReportView v = search();
        List<String> names = new ArrayList<>(Collections.nCopies(9, "North"));
        names.addAll(Arrays.asList("North小计", "South", "South小计", "合计"));
        // Nine North data rows come first, then North's subtotal, South's row and subtotal, and
        // the total last at index 12; each subtotal name is the group name followed by 小计.
        assertEquals(names, v.getRows().stream().map(r -> r.getString("orgname")).collect(Collectors.toList()));
        // billno, creditor, period start, balance, converamt, avgamt, estimatedinterest
        Object[][] rows = {{"L1", 501, "01-01", 900, 900, 279, 11.16}, {"L1", 501, "02-01", 900, 900, 351, 17.55},
            {"L1", 501, "03-12", 700, 700, 210, 10.5}, {"S1", 501, "01-01", 600, 600, 420, 12.6}, {"S1", 501, "03-12", 500, 500, 150, 4.5},
            {"S1", 502, "01-01", 400, 400, 280, 8.4}, {"S1", 502, "03-12", 400, 400, 120, 3.6}, {"B1", 701, "01-01", 700, 700, 700, 14},
            {"B1", 702, "01-01", 300, 300, 300, 6}, {"U1", 503, "02-01", 100, 700, 210, 12.6}};
        // avgamt is converamt × period days / 100 and estimatedinterest is avgamt × the yearly
        // rate. For example, L1 from 01-01 spans 31 days: 900 × 31 / 100 = 279, and 11.16 / 279
        // implies 4%.
        for (Object[] r : rows) {
            check(one(v, "billno", r[0], "creditor", r[1], "startdate", date("2025-" + r[2])),
                    "balance", r[3], "converamt", r[4], "avgamt", r[5], "estimatedinterest", r[6], "tarcurrency", 1);
        }
        check(one(v, "billno", "S1", "creditor", 502, "startdate", date("2025-01-01")), "textcreditor", "Bank B");
        check(one(v, "billno", "B1", "creditor", 702), "textcreditor", "Inv B", "creditortype", "other");
        // U1's balance of 100 at rate 7 gives converamt 700, and its 30 days give 700 × 30 / 100 =
        // 210.
        check(one(v, "billno", "U1"), "exchangerate", 7);
        // The subtotal sums the nine North rows, and avginterestrate = 88.31 / 2810 × 100 =
        // 3.142705.
        check(one(v, "orgname", "North小计"), "sumlevel", 1, "converamt", 5400, "avgamt", 2810, "estimatedinterest", 88.31, "avginterestrate", 3.142705);
        check(one(v, "orgname", "South小计"), "converamt", 700, "avgamt", 210, "estimatedinterest", 12.6, "avginterestrate", 6);
        // The total row, at sumlevel 2, gives 100.91 / 3020 × 100 = 3.341391.
        check(v.getRows().get(12), "sumlevel", 2, "converamt", 6100, "avgamt", 3020, "estimatedinterest", 100.91, "avginterestrate", 3.341391);
        // billno, allterm, remainingterm, type
        Object[][] terms = {{"L1", 1, 3, SHORT}, {"S1", 2, 3, LONG}, {"B1", 4, 5, LONG}, {"U1", 1, 1, SHORT}};
        // Every row of a bill, split or not, carries the same terms and type.
        for (Object[] t : terms) {
            for (DynamicObject row : rowsWhere(v, "billno", t[0])) {
                check(row, "allterm", t[1], "remainingterm", t[2], "type", t[3]);
            }
        }
    }

    @Test
    void summaryPerDimensionWithOrgTreeUnitAndHiddenColumns() {
        // amounts in units of 10000
        ReportView v = view("filter_currencyunit", "10000", "filter_queryway", "orgview", "filter_summary", true);
        // At unit 10000 the sums shrink, e.g. occupancysum 2810 / 10000 = 0.281, while
        // totalavgrate stays 3.142705; org 101 gets pid 100.
        check(one(v, "orgname", "North"), "occupancysum", 0.281, "calculatedinterestsum", 0.008831,
                "totalavgrate", 3.142705, "weightterm", 1161.022222, "rowid", 101, "pid", 100);
        check(one(v, "orgname", "South"), "shortinterestsum", 0.00126, "occupancysum", 0.021, "rowid", 102);
        // The short rows L1 and U1 give 1050 / 10000 = 0.105 and 51.81 / 1050 × 100 = 4.934286.
        // The long rows S1 and B1 give 49.1 / 1970 × 100 = 2.492386. weightterm = 5227500 / 4600,
        // and the total row has pid 0.
        check(v.getRows().get(2), "orgname", "合计", "sumlevel", 2, "shortavg", 0.105, "shortavgrate", 4.934286, "longavgrate", 2.492386,
                "occupancysum", 0.302, "weightperamt", 5227500, "weightamt", 4600, "weightterm", 1136.413043, "pid", 0);
        // filter, value, the dimension's column, then (key, shortavg, longavg) per row
        Object[][] dims = {{"filter_statdim", "org", "orgname", "North", 0.084, 0.197, "South", 0.021, 0},
            {"filter_statdim", "allterm", "allterm", "1", 0.105, 0, "2", 0, 0.097, "4", 0, 0.1},
            {"filter_statdim", "remainingterm", "remainingterm", "1", 0.021, 0, "3", 0.084, 0.097, "5", 0, 0.1},
            {"filter_statdim", "currency", "currencyname", "CNY", 0.084, 0.197, "USD", 0.021, 0},
            {"filter_statdim", "creditor", "textcreditor", "Commercial", 0.105, 0.057, "Foreign", 0, 0.04, "Inv A", 0, 0.07, "Inv B", 0, 0.03},
            {"filter_banklevel", "2", "textcreditor", "Bank A", 0.084, 0.057, "Bank B", 0, 0.04, "Bank C", 0.021, 0,
                "Inv A", 0, 0.07, "Inv B", 0, 0.03}};
        // The same view is reused, so each case adds to the earlier filters; the banklevel case
        // runs with filter_statdim still set to creditor.
        for (Object[] d : dims) {
            set(v, d[0], d[1]);
            List<String> visible = new ArrayList<>(Collections.singletonList((String) d[2]));
            visible.addAll(AMOUNTS);
            // Only the chosen dimension column and AMOUNTS stay visible.
            assertEquals(visible, v.getVisibleFieldKeys(), String.valueOf(d[1]));
            Set<String> keys = new TreeSet<>();
            for (int i = 3; i < d.length; i += 3) {
                check(one(v, d[2], d[i]), "shortavg", d[i + 1], "longavg", d[i + 2]);
                keys.add((String) d[i]);
            }
            // The data rows hold exactly the listed keys and no others.
            assertEquals(keys, values(v, d[2]), String.valueOf(d[1]));
        }
        // The data rows still carry all five creditor ids, whatever the dimension.
        assertEquals("[501, 502, 503, 701, 702]", values(v, "creditor").toString());
    }

    @Test
    void costPeriodsCutInsideTheRangeAndBoundedByTheBill() {
        // 40 days: L1's rate change on the first day is no cut, its repayment on the last day is; the repayment
        // of 2024-12-01 lowers the principal from the start; U1 runs from its startintdate to its expiredate
        ReportView v = search("filter_dateranges_startdate", date("2025-02-01"), "filter_dateranges_enddate", date("2025-03-12"));
        // Only the repayment on 03-12 cuts L1, giving two rows in the 40-day range.
        assertEquals(2, rowsWhere(v, "billno", "L1").size());
        // billno, creditor, start, end, day, dayweight, yearrate, balance
        Object[][] rows = {{"L1", 501, "02-01", "03-11", 39, 0.975, 5, 900}, {"L1", 501, "03-12", "03-12", 1, 0.025, 5, 700},
            {"U1", 503, "02-01", "03-02", 30, 0.75, 6, 100}, {"B1", 701, "02-01", "03-12", 40, 1, 2, 700}};
        // day counts both ends and dayweight is day / 40, e.g. 39 / 40 = 0.975; B1 covers the
        // whole range with weight 1.
        for (Object[] r : rows) {
            check(one(v, "billno", r[0], "creditor", r[1], "startdate", date("2025-" + r[2])),
                    "enddate", date("2025-" + r[3]), "day", r[4], "dayweight", r[5], "yearrate", r[6], "balance", r[7]);
        }
    }

    @Test
    void conversionToUsdByTheReverseRateWithUnit() {
        // only USD to CNY (7) is stored: CNY to USD at 1/7, USD at 1; balance and the converted amounts divided by the unit 1000
        ReportView v = search("filter_statcurrency", 2L, "filter_currencyunit", "1000");
        // U1 is already USD, so its rate is 1. Its balance is 100 / 1000 = 0.1, its avgamt 100 ×
        // 30 / 100 / 1000 = 0.03, and its interest 0.03 × 6% = 0.0018.
        check(one(v, "billno", "U1"), "exchangerate", 1, "balance", 0.1, "converamt", 0.1, "avgamt", 0.03, "estimatedinterest", 0.0018, "tarcurrency", 2);
        // L1 converts at 1 / 7 = 0.142857, giving 900 / 7 / 1000 = 0.128571, then × 31 / 100 =
        // 0.039857 and × 4% = 0.001594.
        check(one(v, "billno", "L1", "startdate", date("2025-01-01")), "exchangerate", 0.142857, "balance", 0.9, "converamt", 0.128571,
                "avgamt", 0.039857, "estimatedinterest", 0.001594);
    }

    @Test
    void creditorFilters() {
        // filters, then the creditors left
        Object[][] cases = {{new Object[] {"filter_creditortype", "bank"}, "[501, 502, 503]"},
            {new Object[] {"filter_creditortype", "other", "filter_creditor", "Inv B;Inv A"}, "[702]"},
            {new Object[] {"filter_creditortype", "bank", "filter_creditor", "x", "filter_creditorid", "501;;503"}, "[501, 503]"},
            {new Object[] {"filter_creditorid", "502"}, "[501, 502, 503, 701, 702]"}};
        // Each case runs a fresh search, so filters do not carry over. The third case expects 501
        // and 503 despite the name x and the empty item between the semicolons. The fourth expects
        // all five creditors from an id list with no creditor type.
        for (Object[] c : cases) {
            assertEquals(c[1], values(search((Object[]) c[0]), "creditor").toString(), Arrays.toString((Object[]) c[0]));
        }
    }

    @Test
    void loanTypeFilterAndSplitFlags() {
        // syndicated split per bank; no bond split, so the creditor type is not filtered
        ReportView v = search("filter_loantype", ",sl,bankloan,", "filter_creditortype", "other");
        // B1 is not among the chosen loan types, and only bank creditors remain despite
        // creditortype other.
        assertEquals("[L1, S1, U1]", values(v, "billno").toString());
        assertEquals("[501, 502, 503]", values(v, "creditor").toString());
        // an empty choice: no loan-type condition and no split
        v = search("filter_loantype", "");
        // Without a split, S1 is one row of 600 + 400 = 1000, with avgamt 1000 × 70 / 100 = 700.
        check(one(v, "billno", "S1", "startdate", date("2025-01-01")), "creditor", 501, "balance", 1000, "avgamt", 700);
        // B1 likewise merges 701 and 702 into one row: 700 + 300 = 1000 and interest 14 + 6 = 20.
        check(one(v, "billno", "B1"), "textcreditor", "Holders", "balance", 1000, "estimatedinterest", 20);
    }

    @Test
    void billFiltersOnBizdateAndCleardate() {
        // both ends count; X (bizdate 2024-06-01) is out, cleared on the range's first day
        ReportView v = search("bizdateranges", "custom", "bizdateranges_startdate", date("2024-01-01"), "bizdateranges_enddate", date("2024-07-01"));
        assertEquals("[B1, L1, S1]", values(v, "billno").toString());
        // one end alone is no condition
        v = search("bizdateranges", "custom", "bizdateranges_startdate", date("2025-01-01"));
        assertEquals("[B1, L1, S1, U1]", values(v, "billno").toString());
    }
}
