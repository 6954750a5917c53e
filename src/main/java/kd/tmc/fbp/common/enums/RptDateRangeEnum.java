/*
 * Report date-range choices, each holding its string code, read through getValue.
 */
package kd.tmc.fbp.common.enums;

/**
 * 报表日期范围
 */
public enum RptDateRangeEnum {
    CUSTOM("custom");

    private final String value;

    RptDateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
