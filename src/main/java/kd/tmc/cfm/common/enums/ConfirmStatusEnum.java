/*
 * Confirmation status codes; only the confirmed code is defined, and the repayment queries use it.
 */
package kd.tmc.cfm.common.enums;

/**
 * 确认状态
 */
public enum ConfirmStatusEnum {
    YETCONFIRM("yetconfirm");

    private final String value;

    ConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
