/*
 * Draw type codes, holding just the close-out code, stored as closeout.
 */
package kd.tmc.cfm.common.enums;

/**
 * 提款类型
 */
public enum DrawTypeEnum {
    CLOSEOUT("closeout");

    private final String value;

    DrawTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
