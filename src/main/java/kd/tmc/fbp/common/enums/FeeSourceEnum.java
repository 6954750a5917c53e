/*
 * Fee source codes. getValue returns the stored code for each of the four sources.
 */
package kd.tmc.fbp.common.enums;

/**
 * 费用来源
 */
public enum FeeSourceEnum {
    LINKGEN("linkgen"),
    HAND("hand"),
    BIZPATCH("bizpatch"),
    BATCHINPUT("batchinput");

    private final String value;

    FeeSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
