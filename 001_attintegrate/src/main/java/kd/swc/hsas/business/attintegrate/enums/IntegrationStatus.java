/*
 * Final status of an integration summary log, persisted as the string code that getCode returns.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 集成汇总状态
 */
public enum IntegrationStatus {
    RUNNING("1"),
    SUCCESS("2"),
    FAILED("3");

    private final String code;

    IntegrationStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
