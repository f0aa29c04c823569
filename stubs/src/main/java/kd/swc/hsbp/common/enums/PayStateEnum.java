// Stand-in of the platform's PayStateEnum: the pay state of pay details and calc persons.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    PAYING("1"),
    PAID("2");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
