/*
 * Runs one report from the command line without a client. It loads the data store from a JSON file
 * and reads the filter JSON in its key order. It sets the request org, builds a ReportView with
 * the plugins for the chosen report and opens it. It then copies the filter entries into the form
 * model or the custom query parameters, runs the search and prints each row's visible columns.
 * After that it applies any header filters and prints again; with a fourth argument it clicks that
 * row's billno hyperlink and prints every form this opened.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.DataStore;
import kd.tmc.cfm.report.data.AvgInterestRateDataRptPlugin;
import kd.tmc.cfm.report.data.CfmLoanBillIntCalcDataPlugin;
import kd.tmc.cfm.report.data.TradeFinanceDataListPlugin;
import kd.tmc.cfm.report.form.AvgInterestRateFormRptPlugin;

/** Plays the host for one report: ReportExample <avg|intcalc|tradefinance> <data.json> <filter.json> [row] */
public class ReportExample {

    public static void main(String[] args) throws Exception {
        DataStore.load(args[1]);
        // Feature.OrderedField keeps the key order of the file, so the model fields below are set
        // in the order they are written.
        JSONObject filter = JSON.parseObject(Files.readString(Path.of(args[2])), Feature.OrderedField);
        // The org comes from the first filter_org entry, or from the root bos_org record when
        // there is none, and is put into the request context before the view is built and opened.
        RequestContext.get().setOrgId(currentOrg(filter.get("filter_org")));
        ReportView view;
        // Only the avg report gets a layout file and a form plugin; the other two reports are
        // driven by their data plugin alone.
        switch (args[0]) {
            case "avg":
                view = new ReportView("cfm_avginterestrate_rpt.json", new AvgInterestRateFormRptPlugin(), new AvgInterestRateDataRptPlugin());
                break;
            case "intcalc":
                view = new ReportView(null, null, new CfmLoanBillIntCalcDataPlugin());
                break;
            case "tradefinance":
                view = new ReportView(null, null, new TradeFinanceDataListPlugin());
                break;
            default:
                throw new IllegalArgumentException("unknown report " + args[0]);
        }
        view.open();
        // The custom object goes entry by entry into the query's custom parameters, headfilter is
        // held back until after the first search, and every other key is set as a model field.
        for (Map.Entry<String, Object> e : filter.entrySet()) {
            if ("custom".equals(e.getKey())) {
                ((JSONObject) e.getValue()).forEach((k, v) -> view.getQueryParam().getCustomParam().put(k, value(v)));
            } else if (!"headfilter".equals(e.getKey())) {
                view.getModel().setValue(e.getKey(), value(e.getValue()));
            }
        }
        view.clickSearch();
        print(view);
        // Header filters, column -> [compare type, value], each set from the column's header after the first search.
        JSONObject headFilter = filter.getJSONObject("headfilter");
        // Each header filter value is a two-item array of the compare type and the value, and the
        // value goes through value() like the other filter entries.
        if (headFilter != null) {
            headFilter.forEach((k, v) -> {
                System.out.println("headfilter: " + k + " " + v);
                view.filterColumn(k, ((JSONArray) v).getString(0), value(((JSONArray) v).get(1)));
            });
            print(view);
        }
        // The fourth argument is a row index, and the billno hyperlink of that row is clicked.
        if (args.length > 3) {
            view.clickHyperLink(Integer.parseInt(args[3]), "billno");
            for (FormShowParameter form : view.getShownForms()) {
                // Only a BaseShowParameter carries a primary key, so other forms print pk=null.
                Object pk = form instanceof BaseShowParameter ? ((BaseShowParameter) form).getPkId() : null;
                System.out.println("opened: " + form.getFormId() + " pk=" + pk + " status=" + form.getStatus()
                        + " showType=" + form.getOpenStyle().getShowType());
            }
            if (view.getShownForms().isEmpty()) {
                System.out.println("opened: nothing");
            }
        }
    }

    /**
     * Prints whether the list is a tree, the visible column keys joined by " | ", then each row's
     * index and its values in column order, formatted by text().
     */
    private static void print(ReportView view) {
        List<String> columns = view.getVisibleFieldKeys();
        System.out.println("tree: " + view.isTreeReportList());
        System.out.println("columns: " + String.join(" | ", columns));
        List<DynamicObject> rows = view.getRows();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            System.out.println(i + ": " + columns.stream().map(c -> text(row.get(c))).collect(Collectors.joining(" | ")));
        }
    }

    /** The first filter_org, else (none or an empty list) the bos_org record without parent. */
    private static long currentOrg(Object orgs) {
        // An array gives its first item, and any other value is used as it stands. An empty array
        // stays an array, matches neither branch below and falls through to the root org. For
        // example [{"id":5}] gives 5, and 7 gives 7.
        Object first = orgs instanceof JSONArray && !((JSONArray) orgs).isEmpty() ? ((JSONArray) orgs).get(0) : orgs;
        if (first instanceof JSONObject) {
            return ((JSONObject) first).getLongValue("id");
        }
        if (first instanceof Number) {
            return ((Number) first).longValue();
        }
        // The root org is the first bos_org record whose parent is null; when no record qualifies
        // the result is 0.
        return DataStore.records("bos_org").stream().filter(o -> o.get("parent") == null)
                .findFirst().map(o -> o.getLong("id")).orElse(0L);
    }

    /** A filter value as the form holds it: objects become records, arrays collections, dates Dates. */
    private static Object value(Object v) {
        // Nested objects are converted recursively, so an object inside an object also becomes a
        // record.
        if (v instanceof JSONObject) {
            DynamicObject record = new DynamicObject();
            ((JSONObject) v).forEach((k, x) -> record.set(k, value(x)));
            return record;
        }
        if (v instanceof JSONArray) {
            List<Object> items = ((JSONArray) v).stream().map(ReportExample::value).collect(Collectors.toList());
            // The array becomes a DynamicObjectCollection only when every converted item is a
            // record; mixed or scalar items give a plain list. An empty array passes allMatch and
            // yields an empty collection.
            if (!items.stream().allMatch(DynamicObject.class::isInstance)) {
                return new ArrayList<>(items);
            }
            DynamicObjectCollection records = new DynamicObjectCollection();
            items.forEach(o -> records.add((DynamicObject) o));
            return records;
        }
        // Only strings of the exact shape four digits, two digits, two digits joined by dashes are
        // parsed as dates; any other string passes through unchanged.
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        // Integers are widened to Long; Long, BigDecimal, Boolean and null come back unchanged.
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    private static String text(Object v) {
        // Amounts are rounded half-up to four places, trailing zeros are stripped and plain
        // notation is used. So 1.23456 prints 1.2346, 2.5000 prints 2.5, and 100 prints 100 rather
        // than 1E+2.
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        }
        // Dates print as yyyy-MM-dd, and everything else goes through String.valueOf, so a null
        // cell prints "null".
        return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(v) : String.valueOf(v);
    }
}
