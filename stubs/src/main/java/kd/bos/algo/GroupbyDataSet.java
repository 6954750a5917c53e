/* Stand-in for the host platform: grouping with sum/max/min over a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    private final List<String> kinds = new ArrayList<>();
    private final List<Expr> exprs = new ArrayList<>();
    private final List<String> aliases = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, field);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        return add("sum", expr, alias);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, field);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field, field);
    }

    private GroupbyDataSet add(String kind, String expr, String alias) {
        kinds.add(kind);
        exprs.add(Expr.parse(expr));
        aliases.add(alias);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int n = fields.length;
        int[] idx = new int[n];
        Field[] out = new Field[n + exprs.size()];
        for (int i = 0; i < n; i++) {
            idx[i] = Row.index(meta, fields[i]);
            out[i] = new Field(fields[i], meta.field(idx[i]).getDataType());
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] v : source.rows) {
            Object[] g = groups.computeIfAbsent(DataSet.key(v, idx), k -> {
                Object[] row = new Object[out.length];
                for (int i = 0; i < n; i++) {
                    row[i] = v[idx[i]];
                }
                return row;
            });
            Function<String, Object> resolver = source.resolver(v);
            for (int j = 0; j < exprs.size(); j++) {
                Object x = exprs.get(j).eval(resolver);
                Object cur = g[n + j];
                if (x == null) {
                    continue;
                } else if ("sum".equals(kinds.get(j))) {
                    BigDecimal d = Row.toBigDecimal(x);
                    g[n + j] = cur == null ? d : ((BigDecimal) cur).add(d);
                } else if (cur == null || Expr.compare(x, cur) * ("max".equals(kinds.get(j)) ? 1 : -1) > 0) {
                    g[n + j] = x;
                }
            }
        }
        List<Object[]> rows = new ArrayList<>(groups.values());
        for (int j = 0; j < exprs.size(); j++) {
            String col = exprs.get(j).column();
            int src = col == null ? -1 : meta.indexOf(col);
            out[n + j] = new Field(aliases.get(j), DataSet.settle(rows, n + j, src < 0 ? DataType.BigDecimalType : meta.field(src).getDataType()));
        }
        return new DataSet(new RowMeta(out), rows);
    }
}
