/* Stand-in for the host platform: column types of the in-memory DataSet engine. */
package kd.bos.algo;

/** The number types are in widening order (DataSet.settle relies on it). */
public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, DateType, BooleanType
}
