/*
 * Report organisation query ways, each holding the string code exposed through getValue.
 */
package kd.tmc.fbp.common.enums;

/**
 * 报表组织查询方式
 */
public enum ReportOrgQueryWayEnum {
    ORG("org");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
