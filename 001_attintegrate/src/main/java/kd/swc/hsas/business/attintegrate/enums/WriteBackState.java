/*
 * Whether results were written back to attendance, persisted as "0" for incomplete or "1" for
 * complete.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 回写考勤状态
 */
public enum WriteBackState {
    INCOMPLETE("0"),
    COMPLETE("1");

    private final String code;

    WriteBackState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
