/* Stand-in for the host platform: a report's result list; it holds the columns and rows it was given. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList {

    private final List<HyperLinkClickListener> listeners = new ArrayList<>();
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public IReportListModel getReportModel() {
        return rows::get;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void fireHyperLinkClick(int rowIndex) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, rowIndex);
        for (HyperLinkClickListener listener : listeners) {
            listener.hyperLinkClick(evt);
        }
    }
}
