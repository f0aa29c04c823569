/*
 * Result of one create-and-precalculate request, echoing its unique code and the payroll group,
 * scene and period it named. The identifying fields are fixed at construction. success, message
 * and result are filled in afterwards, or success and message are passed at once through the
 * longer constructor.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.util.List;
import java.util.Map;

/**
 * 一个请求的创建任务及预核算结果
 */
public class CreateAndCalResult {
    private final String uniqueCode;
    private final Long payrollGroupId;
    private final Long payrollSceneId;
    private final Long periodId;
    /**
     * Boxed, so it stays null until set; a reader needs a null check to tell an unset result from
     * false.
     */
    private Boolean success;
    private String message;
    /**
     * One map per result row; it stays null until setResult is called.
     */
    private List<Map<String, Object>> result;

    public CreateAndCalResult(String uniqueCode, Long payrollGroupId, Long payrollSceneId, Long periodId) {
        this.uniqueCode = uniqueCode;
        this.payrollGroupId = payrollGroupId;
        this.payrollSceneId = payrollSceneId;
        this.periodId = periodId;
    }

    public CreateAndCalResult(String uniqueCode, Long payrollGroupId, Long payrollSceneId, Long periodId, Boolean success, String message) {
        this(uniqueCode, payrollGroupId, payrollSceneId, periodId);
        this.success = success;
        this.message = message;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public Long getPayrollGroupId() {
        return payrollGroupId;
    }

    public Long getPayrollSceneId() {
        return payrollSceneId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Map<String, Object>> getResult() {
        return result;
    }

    public void setResult(List<Map<String, Object>> result) {
        this.result = result;
    }
}
