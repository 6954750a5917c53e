package kd.tmc.fbp.common.enums;

/**
 * 计息基准
 */
public enum BasisEnum {
    ACT_360("act_360"),
    ACT_365("act_365"),
    ACT_ACT("act_act"),
    THIRTY_360("30_360");

    private final String value;

    BasisEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant with this value, or null when none has it.
     */
    public static BasisEnum getEnum(String value) {
        for (BasisEnum basis : values()) {
            if (basis.value.equals(value)) {
                return basis;
            }
        }
        return null;
    }
}
