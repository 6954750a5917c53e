/* Stand-in for the host platform: entry point of the in-memory DataSet engine. */
package kd.bos.algo;

import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        DataSetBuilder builder = new DataSetBuilder(rowMeta);
        rows.forEach(builder::append);
        return builder.build();
    }
}
