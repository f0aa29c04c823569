/*
 * Immutable outcome of one created task: the request's unionId, the new task id and the ids of the
 * calculation-list rows added for it.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.util.List;

/**
 * 创建的核算任务及其核算名单，uniqueCode为请求的unionId
 */
public class CreateTaskResult {
    private final String uniqueCode;
    private final Long taskId;
    /**
     * Stored as given without a copy; it may be empty when no salary file was found.
     */
    private final List<Long> personIdList;

    public CreateTaskResult(String uniqueCode, Long taskId, List<Long> personIdList) {
        this.uniqueCode = uniqueCode;
        this.taskId = taskId;
        this.personIdList = personIdList;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public Long getTaskId() {
        return taskId;
    }

    public List<Long> getPersonIdList() {
        return personIdList;
    }
}
