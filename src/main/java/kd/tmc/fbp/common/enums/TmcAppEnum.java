/*
 * Treasury application identifiers; each constant stores the code string that getValue returns.
 */
package kd.tmc.fbp.common.enums;

/**
 * 应用
 */
public enum TmcAppEnum {
    IFM("ifm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
