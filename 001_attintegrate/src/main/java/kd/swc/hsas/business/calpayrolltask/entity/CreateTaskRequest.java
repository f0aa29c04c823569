/*
 * Mutable request for one task to create: the payroll group, scene and period, the task type and
 * hidden flag, and the salary files for the calculation list. TaskService returns unionId as the
 * uniqueCode of the matching result, so callers can pair answers with requests.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.util.List;

/**
 * 创建核算任务及添加核算名单的请求，taskType为"0"是通用任务
 */
public class CreateTaskRequest {
    private String unionId;
    private String taskType;
    /**
     * Primitive, so it defaults to false and is never null, unlike the boxed ids that
     * checkCreateTaskParams tests for null.
     */
    private boolean hide;
    private Long payrollGroupId;
    private Long payrollSceneId;
    private Long periodId;
    /**
     * checkCreateTaskParams rejects the request when this list is null or empty.
     */
    private List<Long> salaryFileIds;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public boolean getHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public Long getPayrollGroupId() {
        return payrollGroupId;
    }

    public void setPayrollGroupId(Long payrollGroupId) {
        this.payrollGroupId = payrollGroupId;
    }

    public Long getPayrollSceneId() {
        return payrollSceneId;
    }

    public void setPayrollSceneId(Long payrollSceneId) {
        this.payrollSceneId = payrollSceneId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public List<Long> getSalaryFileIds() {
        return salaryFileIds;
    }

    public void setSalaryFileIds(List<Long> salaryFileIds) {
        this.salaryFileIds = salaryFileIds;
    }
}
