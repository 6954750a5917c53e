/* Stand-in for the host platform: queries over the stored data; each record is flattened over the
   entries that the select list or the filters name, and evaluated with the DataSet expressions. */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** The entry properties of the stored entities; others count as entries when a record holds a collection there. */
    private static final Set<String> ENTRIES = Set.of("banksyndicate_entry", "investor_entry", "rateadjust_entry", "loans",
            "slentryentity", "buyback_entry", "entry");

    /**
     * orderBys is ignored here, so rows keep the order of the stored records and their entries,
     * whereas the platform sorts the result by it.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Expr> items = Expr.parseSelect(selectFields);
        List<Object[]> rows = select(entityName, items, filters);
        String[] names = new String[items.size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name();
            types[i] = columnType(rows, i);
        }
        return Algo.create(algoKey).createDataSet(rows, new RowMeta(names, types));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<Expr> items = Expr.parseSelect(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] row : select(entityName, items, filters)) {
            DynamicObject obj = new DynamicObject();
            for (int i = 0; i < row.length; i++) {
                obj.set(items.get(i).name(), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<Object[]> select(String entityName, List<Expr> items, QFilter[] filters) {
        Set<String> columns = new HashSet<>();
        items.forEach(e -> columns.addAll(e.columns()));
        for (QFilter f : filters) {
            columns.addAll(f.columns());
        }
        List<DynamicObject> records = DataStore.records(entityName);
        List<String> entries = entries(records, columns);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            for (Function<String, Object> row : flatten(record, entries)) {
                if (Arrays.stream(filters).allMatch(f -> f.test(row))) {
                    Object[] values = new Object[items.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = items.get(i).eval(row);
                    }
                    rows.add(values);
                }
            }
        }
        return rows;
    }

    private static List<String> entries(List<DynamicObject> records, Set<String> columns) {
        List<String> entries = new ArrayList<>();
        for (String column : columns) {
            String head = column.split("\\.")[0];
            if (column.contains(".") && !entries.contains(head) && (ENTRIES.contains(head)
                    || records.stream().anyMatch(r -> r.get(head) instanceof DynamicObjectCollection))) {
                entries.add(head);
            }
        }
        return entries;
    }

    private static List<Function<String, Object>> flatten(DynamicObject record, List<String> entries) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (String entry : entries) {
            DynamicObjectCollection elements = record.getDynamicObjectCollection(entry);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                for (DynamicObject element : elements.isEmpty() ? Collections.<DynamicObject>singletonList(null) : elements) {
                    Map<String, DynamicObject> more = new HashMap<>(combo);
                    more.put(entry, element);
                    next.add(more);
                }
            }
            combos = next;
        }
        List<Function<String, Object>> rows = new ArrayList<>();
        combos.forEach(combo -> rows.add(name -> resolve(record, combo, name.split("\\."))));
        return rows;
    }

    private static Object resolve(DynamicObject record, Map<String, DynamicObject> combo, String[] path) {
        boolean inEntry = path.length > 1 && combo.containsKey(path[0]);
        Object v = inEntry ? combo.get(path[0]) : record;
        if (v == null) {
            return path.length == 2 && "id".equals(path[1]) ? 0L : null;
        }
        for (int i = inEntry ? 1 : 0; i < path.length && v != null; i++) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).get(path[i]);
            } else if (!"id".equals(path[i])) {
                v = null;
            }
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static DataType columnType(List<Object[]> rows, int i) {
        DataType type = null;
        for (Object[] row : rows) {
            Object v = row[i];
            DataType t = v instanceof Long ? DataType.LongType : v instanceof Number ? DataType.BigDecimalType
                    : v instanceof Date ? DataType.DateType : v instanceof Boolean ? DataType.BooleanType : v == null ? null : DataType.StringType;
            if (type == null || type == DataType.LongType && t == DataType.BigDecimalType) {
                type = t;
            }
        }
        for (Object[] row : rows) {
            if (row[i] instanceof Number && (type == DataType.LongType || type == DataType.BigDecimalType)) {
                row[i] = type == DataType.LongType ? (Object) ((Number) row[i]).longValue() : new BigDecimal(row[i].toString());
            }
        }
        return type == null ? DataType.StringType : type;
    }
}
