/* Stand-in for the host platform: a report's window (stand-in only), built from a form definition, a
   form plug-in and a data plug-in; it holds the model, runs the query cycle and records what it is told. */
package kd.bos.report;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DataStore;

public class ReportView implements IReportView {

    private final JSONObject definition;
    private final AbstractReportFormPlugin formPlugin;
    private final AbstractReportListDataPlugin dataPlugin;
    private final Map<String, JSONObject> fields = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> controls = new HashMap<>();
    private final ReportList reportList = new ReportList();
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final FormShowParameter showParameter = new FormShowParameter();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<SortAndFilterEvent> sortAndFilter = new ArrayList<>();
    private final IDataModel model = new Model();
    private boolean treeReportList;
    private boolean initializing;

    /** definitionResource: a classpath JSON form definition, or null for a bare form. */
    public ReportView(String definitionResource, AbstractReportFormPlugin formPlugin, AbstractReportListDataPlugin dataPlugin) {
        this.definition = definitionResource == null ? new JSONObject() : load(definitionResource);
        this.formPlugin = formPlugin == null ? new AbstractReportFormPlugin() : formPlugin;
        this.dataPlugin = dataPlugin;
        showParameter.setFormId(definition.getString("formId"));
        JSONArray filters = definition.getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONObject field = filters.getJSONObject(i);
            fields.put(field.getString("key"), field);
            JSONArray items = field.getJSONArray("items");
            if (items != null) {
                List<ComboItem> comboItems = new ArrayList<>();
                for (int j = 0; j < items.size(); j++) {
                    JSONArray item = items.getJSONArray(j);
                    comboItems.add(new ComboItem(new LocaleString(item.getString(1)), item.getString(0)));
                }
                ComboEdit comboEdit = new ComboEdit();
                comboEdit.setComboItems(comboItems);
                controls.put(field.getString("key"), comboEdit);
            }
        }
        controls.put("reportlistap", reportList);
        controls.put("reportfilterap", new ReportFilter(this::search));
        reportList.getColumns().addAll(configuredColumns(null));
        this.formPlugin.setView(this);
    }

    private static JSONObject load(String resource) {
        try (InputStream in = ReportView.class.getClassLoader().getResourceAsStream(resource)) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read form definition " + resource, e);
        }
    }

    /** Sets the definition's defaults and fires the creation events in the host's order. */
    public void open() {
        EventObject e = new EventObject(this);
        formPlugin.registerListener(e);
        model.beginInit();
        fields.forEach((key, field) -> {
            if (field.containsKey("default")) {
                model.setValue(key, field.get("default"));
            }
        });
        model.endInit();
        formPlugin.afterCreateNewData(e);
        formPlugin.beforeBindData(e);
        formPlugin.afterBindData(e);
    }

    /** The user presses the filter panel's search button; a business exception is shown as an error notification. */
    public void clickSearch() {
        try {
            search();
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    /** The filter panel's search: verifyQuery, beforeQuery, the query, the columns, the tree flag and the rows. */
    public void search() {
        FilterInfo filter = queryParam.getFilter();
        filter.getFilterItems().clear();
        values.forEach(filter::addFilterItem);
        if (!formPlugin.verifyQuery(queryParam)) {
            return;
        }
        formPlugin.beforeQuery(queryParam);
        dataPlugin.setQueryParam(queryParam);
        DataSet ds;
        List<AbstractReportColumn> columns;
        try {
            ds = dataPlugin.query(queryParam, null);
            columns = dataPlugin.getColumns(configuredColumns(ds));
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        reportList.getColumns().clear();
        reportList.getColumns().addAll(columns);
        TreeReportListEvent treeEvent = new TreeReportListEvent();
        formPlugin.setTreeReportList(treeEvent);
        treeReportList = treeEvent.isTreeReportList();
        sortAndFilter.clear();
        for (AbstractReportColumn column : columns) {
            sortAndFilter.add(new SortAndFilterEvent(((ReportColumn) column).getFieldKey()));
        }
        formPlugin.setSortAndFilter(sortAndFilter);
        reportList.getRows().clear();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject();
            for (String name : names) {
                obj.set(name, row.get(name));
            }
            reportList.getRows().add(obj);
        }
    }

    /** The definition's columns; a bare form shows every field of the data. */
    private List<AbstractReportColumn> configuredColumns(DataSet ds) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONArray defined = definition.getJSONArray("columns");
        if (defined == null) {
            for (String name : ds == null ? new String[0] : ds.getRowMeta().getFieldNames()) {
                columns.add(column(name, false));
            }
            return columns;
        }
        for (int i = 0; i < defined.size(); i++) {
            JSONObject c = defined.getJSONObject(i);
            columns.add(column(c.getString("key"), c.getBooleanValue("hide")));
        }
        return columns;
    }

    private static ReportColumn column(String key, boolean hide) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(key);
        column.setHide(hide);
        return column;
    }

    /** A number set into a basedata field becomes that record; numbers in a multi-basedata field likewise. */
    private Object convert(String key, Object value) {
        JSONObject field = fields.get(key);
        String type = field == null ? null : field.getString("type");
        if ("basedata".equals(type) && value instanceof Number) {
            return DataStore.find(field.getString("entity"), value);
        }
        if ("mulbasedata".equals(type) && value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection records = new DynamicObjectCollection();
            for (Object o : (Collection<?>) value) {
                records.add(o instanceof Number ? DataStore.find(field.getString("entity"), o) : (DynamicObject) o);
            }
            return records;
        }
        return value;
    }

    private class Model implements IDataModel {

        @Override
        public Object getValue(String key) {
            return values.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            Object oldValue = values.get(key);
            Object newValue = convert(key, value);
            values.put(key, newValue);
            if (!initializing && !Objects.equals(oldValue, newValue)) {
                formPlugin.propertyChanged(new PropertyChangedArgs(key, new ChangeData[] {new ChangeData(newValue)}));
            }
        }

        @Override
        public void beginInit() {
            initializing = true;
        }

        @Override
        public void endInit() {
            initializing = false;
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /**
     * The parameter is only recorded in shownForms, where getShownForms reads it back; no form
     * opens, unlike the platform, which shows the form the parameter describes.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error: " + message);
    }

    /**
     * Both kinds of notification end here: the text, prefixed "tip: " or "error: ", is kept for
     * getNotifications and printed to standard output rather than shown on a page as the platform
     * does.
     */
    private void notify(String text) {
        notifications.add(text);
        System.out.println(text);
    }

    /**
     * Nothing is refreshed here, since this view has no page behind it; on the platform updateView
     * pushes the model's current value of that control to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Visibility, like enablement and required input below, is only stored per key and read back
     * through isVisible, isEnabled and isMustInput, whose defaults for a key never set are true,
     * true and false; nothing reaches a page as it would on the platform.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setMustInput(String key, boolean mustInput) {
        this.mustInput.put(key, mustInput);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isMustInput(String key) {
        return mustInput.getOrDefault(key, false);
    }

    public List<ComboItem> getComboItems(String key) {
        return ((ComboEdit) controls.get(key)).getComboItems();
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** Notifications as shown, each "tip: ..." or "error: ...". */
    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public List<SortAndFilterEvent> getSortAndFilter() {
        return sortAndFilter;
    }

    public List<AbstractReportColumn> getColumns() {
        return reportList.getColumns();
    }

    public List<String> getVisibleFieldKeys() {
        List<String> keys = new ArrayList<>();
        for (AbstractReportColumn column : reportList.getColumns()) {
            if (!((ReportColumn) column).isHide()) {
                keys.add(((ReportColumn) column).getFieldKey());
            }
        }
        return keys;
    }

    public List<DynamicObject> getRows() {
        return reportList.getRows();
    }

    /** A filter set from the header of column fieldKey: taken only if setSortAndFilter left the column filterable, then the list searches again. */
    public void filterColumn(String fieldKey, String compareType, Object value) {
        if (sortAndFilter.stream().noneMatch(e -> e.isFilter() && e.getColumnName().equals(fieldKey))) {
            return;
        }
        queryParam.getFilter().getTableHeadFilterItems().add(new FilterItemInfo(fieldKey, value, compareType));
        search();
    }

    /** A click on the link in field fieldName of row rowIndex of the result list. */
    public void clickHyperLink(int rowIndex, String fieldName) {
        // fieldName is not passed on: the event carries only the row index, while the platform's
        // event also tells which field was clicked.
        reportList.fireHyperLinkClick(rowIndex);
    }
}
