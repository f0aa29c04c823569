/*
 * Creates payroll tasks from a list of request maps and returns one reply map for the batch.
 */
package kd.swc.hsas.mservice.api.calpayrolltask;

import java.util.List;
import java.util.Map;

/**
 * 创建核算任务并提交预核算服务
 */
public interface ICalPayrolltaskService {
    Map<String, Object> createTask(List<Map<String, Object>> params);
}
