/*
 * Financial institution categories, each holding the string code that getValue returns.
 */
package kd.tmc.fbp.common.enums;

/**
 * 金融机构类别
 */
public enum FinOrgTypeEnum {
    BANK("0");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
