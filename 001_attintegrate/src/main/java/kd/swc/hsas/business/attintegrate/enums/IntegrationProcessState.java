/*
 * Processing state of an integration, persisted as the codes "0" to "3" in the summary, file,
 * detail and item logs.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 集成处理状态，也用于明细日志和项目日志的状态
 */
public enum IntegrationProcessState {
    PENDING("0"),
    RUNNING("1"),
    COMPLETED("2"),
    FAILED("3");

    private final String code;

    IntegrationProcessState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
