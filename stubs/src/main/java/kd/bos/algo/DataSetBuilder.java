/* Stand-in for the host platform: collects rows into a DataSet. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] row = new Object[rowMeta.size()];
        for (int i = 0; i < row.length && i < values.length; i++) {
            row[i] = coerce(values[i], rowMeta.field(i).getDataType());
        }
        rows.add(row);
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(row.values());
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }

    static Object coerce(Object v, DataType type) {
        if (v == null) {
            return v;
        }
        switch (type) {
            case LongType:
                return Row.toLong(v);
            case IntegerType:
                return Row.toInteger(v);
            case BigDecimalType:
                return Row.toBigDecimal(v);
            default:
                return v;
        }
    }
}
