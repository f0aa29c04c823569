/*
 * Kind of integration operation, persisted by its code; PUSH is the only value.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 集成操作类型
 */
public enum OperationType {
    PUSH("1");

    private final String code;

    OperationType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
