/* Stand-in for the host platform: the builder returned by DataSet.join and leftJoin. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean leftJoin;
    private final List<String> leftOn = new ArrayList<>();
    private final List<String> rightOn = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftOn.add(leftField);
        rightOn.add(rightField);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftItems = leftFields;
        rightItems = rightFields;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        return select(fields, new String[0]);
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int[] li = leftOn.stream().mapToInt(f -> Row.index(lm, f)).toArray();
        int[] ri = rightOn.stream().mapToInt(f -> Row.index(rm, f)).toArray();
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] rv : right.rows) {
            List<Object> key = DataSet.key(rv, ri);
            if (!key.contains(null)) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(rv);
            }
        }
        List<Expr> le = Expr.parseSelect(leftItems);
        List<Expr> re = Expr.parseSelect(rightItems);
        Object[] none = new Object[rm.size()];
        List<Object[]> rows = new ArrayList<>();
        for (Object[] lv : left.rows) {
            List<Object> key = DataSet.key(lv, li);
            List<Object[]> matches = key.contains(null) ? Collections.emptyList() : index.getOrDefault(key, Collections.emptyList());
            if (matches.isEmpty() && leftJoin) {
                matches = Collections.singletonList(none);
            }
            for (Object[] rv : matches) {
                Object[] row = new Object[le.size() + re.size()];
                Function<String, Object> lr = resolver(lm, lv, rm, rv);
                Function<String, Object> rr = resolver(rm, rv, lm, lv);
                for (int i = 0; i < row.length; i++) {
                    row[i] = i < le.size() ? le.get(i).eval(lr) : re.get(i - le.size()).eval(rr);
                }
                rows.add(row);
            }
        }
        Field[] fields = new Field[le.size() + re.size()];
        for (int i = 0; i < fields.length; i++) {
            boolean onLeft = i < le.size();
            Expr e = onLeft ? le.get(i) : re.get(i - le.size());
            DataType type = e.column() == null ? DataType.StringType
                    : type(onLeft ? lm : rm, onLeft ? rm : lm, e.column());
            fields[i] = new Field(e.name(), DataSet.settle(rows, i, type));
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static Function<String, Object> resolver(RowMeta first, Object[] fv, RowMeta second, Object[] sv) {
        return name -> {
            int i = first.indexOf(name);
            return i >= 0 ? fv[i] : sv[Row.index(second, name)];
        };
    }

    private static DataType type(RowMeta first, RowMeta second, String name) {
        int i = first.indexOf(name);
        return i >= 0 ? first.field(i).getDataType() : second.field(Row.index(second, name)).getDataType();
    }
}
