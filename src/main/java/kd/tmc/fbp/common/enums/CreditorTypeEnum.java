/*
 * Creditor type codes, each paired with the base-data form that holds that type's creditors. Bank
 * and financial-org types share one form, and OTHER has none.
 */
package kd.tmc.fbp.common.enums;

/**
 * 债权人类型，formId 为该类型债权人的基础资料
 */
public enum CreditorTypeEnum {
    OTHER("other", null),
    BANK("bank", "bd_finorginfo"),
    FINORG("finorg", "bd_finorginfo");

    private final String value;
    /**
     * Null for OTHER, so getFormId must not be used to query other creditors.
     */
    private final String formId;

    CreditorTypeEnum(String value, String formId) {
        this.value = value;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }
}
