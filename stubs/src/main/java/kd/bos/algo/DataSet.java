/* Stand-in for the host platform: an in-memory DataSet; every operation returns a new one and, as on the host, uses up the one it reads, which copy() leaves to be read again. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public class DataSet implements Iterable<Row> {
    private final RowMeta meta;
    final List<Object[]> rows;
    private boolean used;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Marks this DataSet read; a second read fails, as on the host. */
    DataSet use() {
        if (used) {
            throw new IllegalStateException("DataSet already consumed");
        }
        used = true;
        return this;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    @Override
    public Iterator<Row> iterator() {
        use();
        return rows.stream().map(v -> new Row(meta, v)).iterator();
    }

    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        return keep(v -> Expr.isTrue(e.eval(resolver(v))));
    }

    public DataSet filter(FilterFunction function) {
        return keep(v -> function.test(new Row(meta, v)));
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    private DataSet keep(Predicate<Object[]> test) {
        use();
        List<Object[]> kept = new ArrayList<>();
        for (Object[] v : rows) {
            if (test.test(v)) {
                kept.add(v);
            }
        }
        return new DataSet(meta, kept);
    }

    public DataSet select(String... items) {
        use();
        List<Expr> exprs = Expr.parseSelect(items);
        List<Object[]> out = new ArrayList<>();
        for (Object[] v : rows) {
            Function<String, Object> resolver = resolver(v);
            Object[] row = new Object[exprs.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = exprs.get(i).eval(resolver);
            }
            out.add(row);
        }
        Field[] fields = new Field[exprs.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(exprs.get(i).name(), settle(out, i, typeOf(exprs.get(i), DataType.StringType)));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet addField(String expr, String name) {
        return addFields(new String[] {expr}, new String[] {name});
    }

    public DataSet addFields(String[] exprs, String[] names) {
        return put(names, exprs, false);
    }

    public DataSet addNullField(String... names) {
        return put(names, new String[names.length], false);
    }

    public DataSet updateField(String name, String expr) {
        return updateFields(new String[] {name}, new String[] {expr});
    }

    public DataSet updateFields(String[] names, String[] exprs) {
        return put(names, exprs, true);
    }

    /** Sets each named column (added at the end when new) to its expression (null when none), all read from the old row. */
    private DataSet put(String[] names, String[] exprs, boolean update) {
        use();
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        int[] target = new int[names.length];
        Expr[] es = new Expr[names.length];
        for (int i = 0; i < names.length; i++) {
            target[i] = update ? Row.index(meta, names[i]) : meta.indexOf(names[i]);
            if (target[i] < 0) {
                target[i] = fields.size();
                fields.add(new Field(names[i], DataType.StringType));
            }
            es[i] = exprs[i] == null ? null : Expr.parse(exprs[i]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] v : rows) {
            Object[] row = Arrays.copyOf(v, fields.size());
            Function<String, Object> resolver = resolver(v);
            for (int i = 0; i < names.length; i++) {
                row[target[i]] = es[i] == null ? null : es[i].eval(resolver);
            }
            out.add(row);
        }
        for (int i = 0; i < names.length; i++) {
            DataType old = fields.get(target[i]).getDataType();
            DataType type = settle(out, target[i], es[i] == null ? old : typeOf(es[i], old));
            fields.set(target[i], new Field(fields.get(target[i]).getName(), type));
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    public DataSet removeFields(String... names) {
        use();
        Set<Integer> drop = new LinkedHashSet<>();
        for (String name : names) {
            drop.add(Row.index(meta, name));
        }
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < meta.size(); i++) {
            if (!drop.contains(i)) {
                fields.add(meta.field(i));
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] v : rows) {
            Object[] row = new Object[fields.size()];
            for (int i = 0, j = 0; i < v.length; i++) {
                if (!drop.contains(i)) {
                    row[j++] = v[i];
                }
            }
            out.add(row);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(use(), fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(use(), right.use(), false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(use(), right.use(), true);
    }

    public DataSet union(DataSet other) {
        use();
        other.use();
        List<Object[]> out = new ArrayList<>();
        rows.forEach(v -> out.add(v.clone()));
        other.rows.forEach(v -> out.add(v.clone()));
        Field[] fields = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(fields[i].getName(), settle(out, i, fields[i].getDataType()));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet orderBy(String... fields) {
        use();
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            int i = Row.index(meta, field);
            order = order.thenComparing((a, b) -> Expr.compare(a[i], b[i]));
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(order);
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        int[] all = new int[meta.size()];
        Arrays.setAll(all, i -> i);
        Set<List<Object>> seen = new LinkedHashSet<>();
        return keep(v -> seen.add(key(v, all)));
    }

    public DataSet map(MapFunction function) {
        use();
        DataSetBuilder builder = new DataSetBuilder(function.getResultRowMeta());
        for (Object[] v : rows) {
            builder.append(function.map(new Row(meta, v)));
        }
        return builder.build();
    }

    Function<String, Object> resolver(Object[] values) {
        return name -> values[Row.index(meta, name)];
    }

    private DataType typeOf(Expr e, DataType otherwise) {
        int i = e.column() == null ? -1 : meta.indexOf(e.column());
        return i < 0 ? otherwise : meta.field(i).getDataType();
    }

    /** The values at idx, numbers by value and dates by time, for grouping and matching. */
    static List<Object> key(Object[] values, int[] idx) {
        Object[] key = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            Object v = values[idx[i]];
            key[i] = v instanceof Number ? Row.toBigDecimal(v).stripTrailingZeros()
                    : v instanceof Date ? (Object) ((Date) v).getTime() : v;
        }
        return Arrays.asList(key);
    }

    /** The type of column i from its values (the widest among numbers, which are converted to it), else fallback. */
    static DataType settle(List<Object[]> rows, int i, DataType fallback) {
        DataType type = null;
        for (Object[] v : rows) {
            DataType t = typeOf(v[i]);
            if (type == null || t != null && isNumber(type) && isNumber(t) && t.ordinal() > type.ordinal()) {
                type = t;
            }
        }
        if (type == null) {
            return fallback;
        }
        if (isNumber(type)) {
            for (Object[] v : rows) {
                if (v[i] instanceof Number) {
                    v[i] = DataSetBuilder.coerce(v[i], type);
                }
            }
        }
        return type;
    }

    private static boolean isNumber(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType || t == DataType.BigDecimalType;
    }

    private static DataType typeOf(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof Integer) {
            return DataType.IntegerType;
        } else if (v instanceof Long) {
            return DataType.LongType;
        } else if (v instanceof Number) {
            return DataType.BigDecimalType;
        } else if (v instanceof Date) {
            return DataType.DateType;
        } else if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        return DataType.StringType;
    }
}
