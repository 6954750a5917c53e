/*
 * Loan type codes as stored on bills. isBond compares a raw code with the bond code, so a null or
 * unknown code gives false.
 */
package kd.tmc.cfm.common.enums;

/**
 * 借款类型
 */
public enum LoanTypeEnum {
    BANKLOAN("bankloan"),
    BANKSLOAN("sl"),
    ENTRUSTLOAN("entrust"),
    LINKLEND("ec"),
    BOND("bond"),
    FINLEASE("finlease");

    private final String value;

    LoanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * BOND.value is never null, so the comparison is null-safe for loanType.
     */
    public static boolean isBond(String loanType) {
        return BOND.value.equals(loanType);
    }
}
