/*
 * Base of the treasury tree reports. query merges the filter items and custom parameters, runs
 * queryDataSet and, on a non-empty result, converts amounts to the statistics currency, applies
 * the currency unit, adds subtotal (sumlevel 1) and total (sumlevel 2) rows and, when asked, the
 * rowid/pid columns of the organisation tree. reDealResultDataSet always has the last word.
 */
package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractReportListDataPlugin {

    /**
     * Row level column: 0 data rows, 1 subtotal rows, 2 the total row.
     */
    protected String sumField = "sumlevel";

    private static final String RATE_FIELD = "tmc_exrate";

    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    public abstract String sumNameField();

    public abstract List<String> groupFields();

    public abstract List<String> sumAmountFields();

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        paramMap.putAll(queryParam.getCustomParam());
        DataSet ds = queryDataSet(queryParam);
        if (!ds.isEmpty()) {
            ds = addExchangeRateAndCurrencyUnit(ds, paramMap);
            if (!Arrays.asList(ds.getRowMeta().getFieldNames()).contains(sumField)) {
                ds = ds.addField("0", sumField);
            }
            ds = addSubRowDataSet(ds, paramMap);
            ds = addSumRowDataSet(ds, paramMap);
            if (isNeedOrgTree()) {
                ds = addOrgTree(ds);
            }
        }
        return reDealResultDataSet(ds, queryParam);
    }

    /**
     * Every filter item, name to value, in a new mutable map.
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        return paramMap;
    }

    /**
     * Ids of filter_org (one record or a collection); all organisations when none is chosen.
     */
    protected List<Long> getQueryOrgIds(ReportQueryParam queryParam) {
        Object org = transQueryParam(queryParam).get("filter_org");
        List<Long> orgIds = new ArrayList<>();
        if (org instanceof DynamicObject) {
            orgIds.add(((DynamicObject) org).getLong("id"));
        } else if (org instanceof Collection) {
            for (Object item : (Collection<?>) org) {
                orgIds.add(((DynamicObject) item).getLong("id"));
            }
        }
        if (orgIds.isEmpty()) {
            QueryServiceHelper.query("bos_org", "id", new QFilter[0]).forEach(o -> orgIds.add(o.getLong("id")));
        }
        return orgIds;
    }

    /**
     * Adds each original amount whose report field differs from it, converted at the rate from the
     * row's currency to the statistics currency, then divides every report field by
     * filter_currencyunit when isNeedCurrencyUnit.
     */
    protected DataSet addExchangeRateAndCurrencyUnit(DataSet bizDataSet, Map<String, Object> paramMap) {
        DataSet ds = bizDataSet;
        List<String> convertFields = orinalAmountField().stream().filter(f -> !f.equals(getReportField(f))).collect(Collectors.toList());
        if (!convertFields.isEmpty()) {
            ds = ds.leftJoin(getExChangeRateDs(ds, paramMap)).on(getCurrencyField(), "tarcurrency")
                    .select(ds.getRowMeta().getFieldNames(), new String[] {"rate " + RATE_FIELD}).finish();
            for (String field : convertFields) {
                ds = ds.addField(field + "*" + RATE_FIELD, getReportField(field));
            }
            ds = ds.removeFields(RATE_FIELD);
        }
        Object unit = paramMap.get("filter_currencyunit");
        if (isNeedCurrencyUnit() && EmptyUtil.isNoEmpty(unit)) {
            for (String field : orinalAmountField().stream().map(this::getReportField).distinct().collect(Collectors.toList())) {
                ds = ds.updateField(field, field + "/" + unit);
            }
        }
        return ds;
    }

    /**
     * One row per currency of ds: tarcurrency (that currency) and rate (to the statistics
     * currency), from the table exchangeTabelId or else the current organisation's table.
     */
    protected DataSet getExChangeRateDs(DataSet ds, Map<String, Object> paramMap) {
        Long tableId = TmcBusinessBaseHelper.getExchageTableId(paramMap);
        Object statCurrency = paramMap.get("filter_statcurrency");
        if (statCurrency == null) {
            statCurrency = paramMap.get("filter_reportcurrency");
        }
        Long tarCurrencyId = statCurrency == null ? null : ((DynamicObject) statCurrency).getLong("id");
        Set<Long> currencyIds = new LinkedHashSet<>();
        for (Row row : ds.copy()) {
            currencyIds.add(row.getLong(getCurrencyField()));
        }
        currencyIds.remove(null);
        Date date = getExChangeEffectdate();
        RowMeta rowMeta = new RowMeta(new String[] {"tarcurrency", "rate"}, new DataType[] {DataType.LongType, DataType.BigDecimalType});
        DataSetBuilder builder = Algo.create(getClass().getName() + "_rate").createDataSetBuilder(rowMeta);
        for (Long currencyId : currencyIds) {
            builder.append(new Object[] {currencyId, TmcBusinessBaseHelper.getExchangeRate(tableId, currencyId, tarCurrencyId, date)});
        }
        return builder.build();
    }

    /**
     * One subtotal row per group of groupFields, placed by orderByFields and then sumlevel.
     */
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        List<String> groupFields = groupFields();
        if (EmptyUtil.isEmpty(groupFields)) {
            return bizDs;
        }
        List<String> orderFields = new ArrayList<>(orderByFields());
        orderFields.add(sumField);
        return bizDs.union(totalRows(bizDs, groupFields, 1, subNameField(), subDisplayName()))
                .orderBy(orderFields.toArray(new String[0]));
    }

    /**
     * Appends one total row over the sumlevel 0 rows.
     */
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        String name = ResManager.loadKDString("合计", "AbstractTmcTreeReportDataPlugin_1", "tmc-fbp-report");
        return bizDs.union(totalRows(bizDs, Collections.singletonList(sumField), 2, sumNameField(), name));
    }

    /**
     * Rows in ds's layout with the sums of sumAmountFields over the sumlevel 0 rows per value of
     * keys: the keys and sums filled, level in sumField, name in nameField, all else null.
     */
    private DataSet totalRows(DataSet ds, List<String> keys, int level, String nameField, String name) {
        List<String> sumFields = sumAmountFields();
        GroupbyDataSet group = ds.copy().filter(sumField + "=0").groupBy(keys.toArray(new String[0]));
        for (String field : sumFields) {
            group = group.sum(field);
        }
        String[] names = ds.getRowMeta().getFieldNames();
        DataSetBuilder builder = Algo.create(getClass().getName() + "_total").createDataSetBuilder(ds.getRowMeta());
        for (Row row : group.finish()) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                if (sumField.equals(names[i])) {
                    values[i] = level;
                } else if (keys.contains(names[i]) || sumFields.contains(names[i])) {
                    values[i] = row.get(names[i]);
                } else if (names[i].equals(nameField)) {
                    values[i] = name;
                }
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * rowid is the organisation of the row, pid its parent (0 at the top).
     */
    private DataSet addOrgTree(DataSet ds) {
        String orgField = getBizAndReportOrgProp().getLeft();
        DataSet orgDs = QueryServiceHelper.queryDataSet(getClass().getName() + "_org", "bos_org", "id treeorgid, parent pid", new QFilter[0], null);
        return ds.leftJoin(orgDs).on(orgField, "treeorgid").select(ds.getRowMeta().getFieldNames(), new String[] {"pid"}).finish()
                .addField(orgField, "rowid").updateField("pid", "case when pid is null then 0 else pid end");
    }

    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        return dataSet;
    }

    public List<String> orderByFields() {
        return new ArrayList<>(groupFields());
    }

    public String subNameField() {
        return sumNameField();
    }

    public String subDisplayName() {
        return ResManager.loadKDString("小计", "AbstractTmcTreeReportDataPlugin_0", "tmc-fbp-report");
    }

    /**
     * Original-currency amount fields; none by default.
     */
    protected List<String> orinalAmountField() {
        return new ArrayList<>();
    }

    /**
     * Column that holds the converted amount of an original field; the field itself by default.
     */
    protected String getReportField(String field) {
        return field;
    }

    protected String getCurrencyField() {
        return "currency";
    }

    protected Date getExChangeEffectdate() {
        return DateUtils.getCurrentDate();
    }

    protected boolean isNeedCurrencyUnit() {
        return true;
    }

    protected boolean isNeedOrgTree() {
        return false;
    }

    /**
     * Properties of the business organisation (left, used for the tree) and the report one.
     */
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgtext");
    }
}
