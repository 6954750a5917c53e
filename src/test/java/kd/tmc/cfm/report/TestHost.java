package kd.tmc.cfm.report;

import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.report.ReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DataStore;

/** Plays the host in the tests: loads test data, sets the current org and opens report views. */
public final class TestHost {

    private TestHost() {
    }

    /** Loads a JSON data file from src/test/resources and makes orgId the current organisation. */
    public static void load(String resource, long orgId) {
        try {
            DataStore.load(Paths.get(TestHost.class.getResource("/" + resource).toURI()).toString());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        RequestContext.get().setOrgId(orgId);
    }

    /** Opens a report view; definition null and form null give a bare form. */
    public static ReportView open(String definition, AbstractReportFormPlugin form, AbstractReportListDataPlugin data) {
        ReportView view = new ReportView(definition, form, data);
        view.open();
        return view;
    }

    /** Sets filter values through the model in the order given (name, value, name, value ...). */
    public static ReportView set(ReportView view, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            view.getModel().setValue((String) nameValues[i], nameValues[i + 1]);
        }
        return view;
    }

    public static Date date(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A record as a filter value holds it, e.g. record("id", 1L). */
    public static DynamicObject record(Object... nameValues) {
        DynamicObject record = new DynamicObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            record.set((String) nameValues[i], nameValues[i + 1]);
        }
        return record;
    }

    /** The rows of the last search whose field equals value (compared as text). */
    public static List<DynamicObject> rowsWhere(ReportView view, String field, Object value) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : view.getRows()) {
            if (String.valueOf(value).equals(String.valueOf(row.get(field)))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
