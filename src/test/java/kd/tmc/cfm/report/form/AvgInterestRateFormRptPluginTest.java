/*
 * Drives the average-interest-rate report through its form plugin and data plugin together, as a
 * user would: setting filter fields, clicking search, following billno links and using column
 * header filters. open loads one organization's data and opens the report, and ready adds valid
 * organization and date filters on top. Validation failures show up as a new tip or error
 * notification rather than an exception, so many assertions count notifications. Several field
 * changes rerun the query without a search click.
 */
package kd.tmc.cfm.report.form;

import static kd.tmc.cfm.report.TestHost.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.report.ReportView;
import kd.bos.report.events.SortAndFilterEvent;
import kd.tmc.cfm.report.TestHost;
import kd.tmc.cfm.report.data.AvgInterestRateDataRptPlugin;

class AvgInterestRateFormRptPluginTest {

    private static final String DATA = "avg-form.json";
    /**
     * Expected notification when neither the chosen organization nor the root organization has an
     * exchange table; the bare data set produces it.
     */
    private static final String NO_TABLE = "tip: 所选组织或根组织没有设置对应的汇率表。";

    private static ReportView open(String data, long org) {
        TestHost.load(data, org);
        return TestHost.open("cfm_avginterestrate_rpt.json", new AvgInterestRateFormRptPlugin(), new AvgInterestRateDataRptPlugin());
    }

    /** Valid filters: orgs 101 and 102, CNY by default, the first half of 2025. */
    private static ReportView ready(String data, long org) {
        return TestHost.set(open(data, org), "filter_org", List.of(101L, 102L), "filter_dateranges", "custom",
                "filter_dateranges_startdate", date("2025-01-01"), "filter_dateranges_enddate", date("2025-06-30"));
    }

    private static ReportView search(ReportView v) {
        v.clickSearch();
        return v;
    }

    private static Object get(ReportView v, String key) {
        return v.getModel().getValue(key);
    }

    private static String lastTip(ReportView v) {
        // The newest notification is last; this throws if there are none.
        return v.getNotifications().get(v.getNotifications().size() - 1);
    }

    private static String billnos(ReportView v) {
        // nonNull drops rows without a billno; the TreeSet sorts and removes duplicates.
        return v.getRows().stream().map(r -> r.getString("billno")).filter(Objects::nonNull)
                .collect(Collectors.toCollection(TreeSet::new)).stream().collect(Collectors.joining(","));
    }

    private static List<String> statDims(ReportView v) {
        return v.getComboItems("filter_statdim").stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    private static Date day(Object d) {
        // Model dates are Date values at local midnight, so expected LocalDates are converted the
        // same way. A null passes through for cleared ranges.
        return d == null ? null : Date.from(((LocalDate) d).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void verifyQueryTipsInOrderAndFindsTheExchangeTable() {
        // Starts with every required field empty and the draw-date range reversed (start 02-02,
        // end 02-01), so each step can repair exactly one problem.
        ReportView v = TestHost.set(open(DATA, 101), "filter_statdim", null, "filter_statcurrency", null, "filter_currencyunit", null,
                "filter_dateranges", "custom", "filter_dateranges_startdate", null, "filter_dateranges_enddate", date("2025-01-01"),
                "bizdateranges_startdate", date("2025-02-02"), "bizdateranges_enddate", date("2025-02-01"));
        // Each step gives a field, a value and the expected message. A null field changes nothing,
        // and a null message means no new notification. The order is the order in which the checks
        // report, and the fifth is error level rather than a tip.
        Object[][] steps = {{null, null, "tip: 请选择统计维度"},
            {"filter_statdim", "org", "tip: 组织查询方式为资金组织,借款人组织不能为空。"},
            {"filter_queryway", "orgview", "tip: 请选择折算币种。"},
            {"filter_statcurrency", 1L, "tip: 请选择货币单位。"},
            {"filter_currencyunit", "1", "error: 请填写查询日期。"},
            {"filter_dateranges_startdate", date("2025-01-01"), "tip: 查询日期结束日必须大于查询日期开始日。"},
            {"filter_dateranges_enddate", date("2025-06-30"), "tip: 提款日期结束日必须大于等于提款日期开始日。"},
            {"bizdateranges_enddate", date("2025-02-02"), null}};
        for (int i = 0; i < steps.length; i++) {
            if (steps[i][0] != null) {
                TestHost.set(v, steps[i][0], steps[i][1]);
            }
            int n = v.getNotifications().size();
            search(v);
            // A failed search adds exactly one notification; the passing last step adds none.
            assertEquals(steps[i][2] == null ? n : n + 1, v.getNotifications().size(), "step " + i);
            if (steps[i][2] != null) {
                assertEquals(steps[i][2], lastTip(v), "step " + i);
            }
            // Rows appear only at the last step, once every check passes.
            assertEquals(i == steps.length - 1, !v.getRows().isEmpty(), "step " + i);
        }
        assertEquals("EC-1", billnos(v));
        // Org 101 resolves exchange table 2 and org 102 resolves table 1; the key is spelled
        // exchangeTabelId.
        assertEquals(2L, v.getQueryParam().getCustomParam().get("exchangeTabelId"));
        assertEquals(1L, search(ready(DATA, 102)).getQueryParam().getCustomParam().get("exchangeTabelId"));
        assertEquals(NO_TABLE, lastTip(search(ready("avg-form-bare.json", 1))));
    }

    @Test
    void filterPanelDefaultsDatePresetsAndQueryWay() {
        ReportView v = open(DATA, 101);
        // Defaults: org view 8, organization mandatory, display type hidden until summary, and
        // date range optional at first.
        assertEquals(8L, ((DynamicObject) get(v, "filter_orgview")).getPkValue());
        assertTrue(v.isMustInput("filter_org"));
        assertFalse(v.isVisible("filter_showttype"));
        assertFalse(v.isMustInput("filter_dateranges"));
        // Presets are computed from today, so the expectations hold on any run date.
        LocalDate t = LocalDate.now();
        LocalDate monday = t.with(DayOfWeek.MONDAY);
        LocalDate first = t.withDayOfMonth(1);
        LocalDate jan1 = t.withDayOfYear(1);
        // Choosing custom keeps the previous preset's dates, and an empty preset clears both ends.
        Object[][] presets = {{"filter_dateranges", "thisyear", jan1, t},
            {"filter_dateranges", "lastweek", monday.minusDays(7), monday.minusDays(1)},
            {"filter_dateranges", "thismonth", first, t},
            {"filter_dateranges", "lastmonth", first.minusMonths(1), first.minusDays(1)},
            {"filter_dateranges", "lastyear", jan1.minusYears(1), jan1.minusDays(1)},
            {"filter_dateranges", "custom", jan1.minusYears(1), jan1.minusDays(1)},
            {"bizdateranges", "thisday", t, t}, {"bizdateranges", "thisweek", monday, t},
            {"bizdateranges", "thismonth", first, t}, {"bizdateranges", "thisyear", jan1, t},
            {"bizdateranges", "custom", jan1, t}, {"bizdateranges", "", null, null}};
        for (Object[] p : presets) {
            TestHost.set(v, p[0], p[1]);
            assertEquals(Arrays.asList(day(p[2]), day(p[3])),
                    Arrays.asList(get(v, p[0] + "_startdate"), get(v, p[0] + "_enddate")), p[0] + " " + p[1]);
        }
        // Once a preset has been applied, the date range becomes mandatory.
        assertTrue(v.isMustInput("filter_dateranges"));
        TestHost.set(v, "filter_summary", true);
        assertTrue(v.isVisible("filter_showttype"));
        // The orgview query way makes organization optional and switches the display type to step;
        // going back to org restores tile.
        TestHost.set(v, "filter_queryway", "orgview");
        assertFalse(v.isMustInput("filter_org"));
        assertEquals("step", get(v, "filter_showttype"));
        TestHost.set(v, "filter_queryway", "org");
        assertTrue(v.isMustInput("filter_org"));
        assertEquals("tile", get(v, "filter_showttype"));
    }

    @Test
    void summarySwitchAndDimensionOrBankLevelChangesRequery() {
        ReportView v = ready(DATA, 101);
        TestHost.set(v, "filter_statdim", "creditor");
        assertEquals("BD-1,EC-1,FL-1,LN-1", billnos(v));
        // Rows are cleared so the next assertion can pass only if the bank-level change reruns the
        // query.
        v.getRows().clear();
        TestHost.set(v, "filter_banklevel", "2");
        assertEquals("BD-1,EC-1,FL-1,LN-1", billnos(v));
        TestHost.set(v, "filter_summary", true);
        // With summary on, type, org_currency and type_contractbillno are no longer offered,
        // statistics currency is locked and there is a single total row.
        assertEquals(List.of("org", "creditor", "finproduct", "allterm", "remainingterm", "currency"), statDims(v));
        assertFalse(v.isEnabled("filter_statcurrency"));
        assertFalse(v.isVisible("filter_showttype"));
        assertEquals(1, TestHost.rowsWhere(v, "textcreditor", "合计").size());
        TestHost.set(v, "filter_summary", false);
        assertEquals(List.of("org", "creditor", "finproduct", "type", "allterm", "remainingterm", "currency", "org_currency",
                "type_contractbillno"), statDims(v));
        assertTrue(v.isEnabled("filter_statcurrency"));
    }

    @Test
    void summaryResetsAnUnofferedDimensionWithOneSearchAndTreeNeedsSummaryOrgStep() {
        // The currency unit is cleared and "type" is chosen, a dimension that summary does not
        // offer.
        ReportView v = TestHost.set(ready(DATA, 101), "filter_currencyunit", null, "filter_queryway", "orgview", "filter_statdim", "type");
        int n = v.getNotifications().size();
        TestHost.set(v, "filter_summary", true);
        // Exactly one new notification when summary resets the dimension to org, so the reset and
        // the switch cause a single search.
        assertEquals(n + 1, v.getNotifications().size());
        assertEquals("org", get(v, "filter_statdim"));
        assertTrue(v.isVisible("filter_showttype"));
        assertEquals("step", get(v, "filter_showttype"));
        TestHost.set(v, "filter_currencyunit", "1");
        // A tree list needs summary, the org dimension and the step display type together; tile
        // gives a flat list.
        assertTrue(search(v).isTreeReportList());
        TestHost.set(v, "filter_showttype", "tile");
        assertFalse(search(v).isTreeReportList());
        TestHost.set(v, "filter_statdim", "creditor");
        assertFalse(v.isVisible("filter_showttype"));
        // Returning to org restores step and the tree without a search click.
        TestHost.set(v, "filter_statdim", "org");
        assertTrue(v.isVisible("filter_showttype"));
        assertEquals("step", get(v, "filter_showttype"));
        assertTrue(v.isTreeReportList());
        TestHost.set(v, "filter_summary", false);
        assertFalse(v.isVisible("filter_showttype"));
        assertFalse(v.isTreeReportList());
    }

    @Test
    void billnoLinkOpensTheBillFormByLoanType() {
        ReportView v = search(ready(DATA, 101));
        // The parent form id set here must reach every opened form.
        v.getFormShowParameter().setParentFormId("menu");
        // Pairs of billno and the form expected for its loan type.
        String[] forms = {"BD-1", "cfm_loanbill_bond", "EC-1", "cfm_loanbill_e_l", "FL-1", "fl_receiptbill", "LN-1", "cfm_loanbill_b_l"};
        for (int i = 0; i < forms.length; i += 2) {
            v.clickHyperLink(v.getRows().indexOf(TestHost.rowsWhere(v, "billno", forms[i]).get(0)), "billno");
            BaseShowParameter p = (BaseShowParameter) v.getShownForms().get(i / 2);
            // The bills have ids 1 to 4 in the order listed, and the page id is the pk as a
            // string.
            long id = i / 2 + 1;
            assertEquals(Arrays.asList(forms[i + 1], id, String.valueOf(id), OperationStatus.VIEW, ShowType.MainNewTabPage, "menu"),
                    Arrays.asList(p.getFormId(), p.getPkId(), p.getPageId(), p.getStatus(), p.getOpenStyle().getShowType(), p.getParentFormId()));
        }
        // The last row's billno link opens nothing, so the count stays at four.
        v.clickHyperLink(v.getRows().size() - 1, "billno");
        assertEquals(4, v.getShownForms().size());
    }

    @Test
    void fiveColumnsSortAndFilterAndHeaderFiltersNarrowTheBills() {
        ReportView v = search(ready(DATA, 101));
        // Exactly these five columns can be sorted or filtered, and each is sortable exactly when
        // it is filterable.
        assertEquals(Set.of("billno", "contractbillno", "orgname", "finproduct", "textcreditor"), v.getSortAndFilter().stream()
                .filter(e -> e.isSort() || e.isFilter()).map(SortAndFilterEvent::getColumnName).collect(Collectors.toSet()));
        assertTrue(v.getSortAndFilter().stream().allMatch(e -> e.isSort() == e.isFilter()));
        // Operators match regardless of case, ISNULL takes a null value and <> excludes a bill.
        Object[][] cases = {{"contractbillno", "ISNULL", null, "BD-1"}, {"billno", "lIKE", "L", "LN-1"},
            {"orgname", "LIKE", "orth", "BD-1,FL-1"}, {"textcreditor", "like", "Co", "EC-1"},
            {"finproduct", "=", "Lease", "FL-1"}, {"billno", "<>", "LN-1", "BD-1,EC-1,FL-1"}};
        List<FilterItemInfo> head = v.getQueryParam().getFilter().getTableHeadFilterItems();
        for (Object[] c : cases) {
            // The previous header filter is cleared so each case applies alone.
            head.clear();
            v.filterColumn((String) c[0], (String) c[1], c[2]);
            assertEquals(c[3], billnos(v), c[0] + " " + c[1]);
        }
    }
}
