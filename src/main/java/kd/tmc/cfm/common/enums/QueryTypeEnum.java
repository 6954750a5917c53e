/*
 * Org query method codes. isCompview is true only for the orgview code and false for null or any
 * other string.
 */
package kd.tmc.cfm.common.enums;

/**
 * 组织查询方式
 */
public enum QueryTypeEnum {
    ORGVIEW("orgview");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCompview(String queryType) {
        return ORGVIEW.value.equals(queryType);
    }
}
