/*
 * Creates calculation tasks and their calculation lists from requests, checks those requests for
 * missing fields, and deletes given tasks together with their lists. Each method works through
 * SWCDataServiceHelper instances held as fields and bound to hsas_calpayrolltask, hsas_caltable
 * and hsas_salaryfile. createTaskAndAddPerson does no checks of its own, so requests that fail
 * checkCreateTaskParams should not reach it. delHideCommonTask deletes whatever ids it is given,
 * without looking at the hide flag or the task type.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskResult;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 核算任务服务：创建任务、添加核算名单、删除隐藏的通用任务
 */
public class TaskService {
    private static final Log logger = LogFactory.getLog(TaskService.class);

    private final SWCDataServiceHelper taskService = new SWCDataServiceHelper("hsas_calpayrolltask");
    private final SWCDataServiceHelper calTableService = new SWCDataServiceHelper("hsas_caltable");
    private final SWCDataServiceHelper salaryFileService = new SWCDataServiceHelper("hsas_salaryfile");

    /**
     * 入参校验
     *
     * @return unionId -> 缺少参数的提示
     */
    public Map<String, String> checkCreateTaskParams(List<CreateTaskRequest> requests) {
        // Only requests with at least one missing field get an entry, keyed by unionId; a
        // duplicate unionId keeps the later message. An empty map means every request passed.
        Map<String, String> checkMsgMap = new HashMap<>(16);
        for (CreateTaskRequest request : requests) {
            List<String> missing = new ArrayList<>(5);
            if (request.getPayrollGroupId() == null) {
                missing.add("payrollGroupId");
            }
            if (request.getPayrollSceneId() == null) {
                missing.add("payrollSceneId");
            }
            if (request.getPeriodId() == null) {
                missing.add("periodId");
            }
            if (StringUtils.isEmpty(request.getTaskType())) {
                missing.add("taskType");
            }
            if (CollectionUtils.isEmpty(request.getSalaryFileIds())) {
                missing.add("salaryFileIds");
            }
            if (!missing.isEmpty()) {
                // The message is the localised prefix followed by the missing names joined with
                // commas. For example, a request lacking periodId and taskType gets
                // "缺少参数：periodId,taskType".
                checkMsgMap.put(request.getUnionId(), ResManager.loadKDString("缺少参数：", "TaskService_0", "swc-hsas-business")
                        + String.join(",", missing));
            }
        }
        return checkMsgMap;
    }

    /**
     * 每个请求创建一个核算任务，请求中存在的薪资档案添加到核算名单
     */
    public List<CreateTaskResult> createTaskAndAddPerson(List<CreateTaskRequest> requests) {
        List<CreateTaskResult> results = new ArrayList<>(requests.size());
        for (CreateTaskRequest request : requests) {
            DynamicObject task = taskService.generateEmptyDynamicObject();
            task.set("number", CodeRuleHelper.getNumber(task, null));
            task.set("payrollgroup", request.getPayrollGroupId());
            task.set("payrollscene", request.getPayrollSceneId());
            task.set("period", request.getPeriodId());
            task.set("tasktype", request.getTaskType());
            task.set("hide", request.getHide());
            // Saving first gives the task its id, which the calculation-list rows below store as
            // caltask.
            taskService.saveOne(task);
            long taskId = task.getLong("id");

            // Only salary files that exist as stored rows are added; ids with no row are dropped
            // without notice, and an id listed twice still matches one row.
            DynamicObject[] salaryFiles = salaryFileService.query("id",
                    new QFilter[]{new QFilter("id", QCP.in, request.getSalaryFileIds())});
            DynamicObject[] calPersons = new DynamicObject[salaryFiles.length];
            for (int i = 0; i < salaryFiles.length; i++) {
                calPersons[i] = calTableService.generateEmptyDynamicObject();
                calPersons[i].set("caltask", taskId);
                calPersons[i].set("salaryfile", salaryFiles[i].getLong("id"));
            }
            // All rows are saved in one batch and their ids are read back afterwards, so
            // personIdList follows the order of salaryFiles.
            calTableService.save(calPersons);
            List<Long> personIdList = new ArrayList<>(calPersons.length);
            for (DynamicObject calPerson : calPersons) {
                personIdList.add(calPerson.getLong("id"));
            }
            logger.info("createTaskAndAddPerson unionId={}, taskId={}, person count={}", request.getUnionId(), taskId, personIdList.size());
            // personIdList can be empty when none of the salary files exist; the task is saved
            // regardless.
            results.add(new CreateTaskResult(request.getUnionId(), taskId, personIdList));
        }
        return results;
    }

    /**
     * 删除隐藏的通用任务及其核算名单
     */
    public void delHideCommonTask(Set<Long> taskIds) {
        if (taskIds.isEmpty()) {
            return;
        }
        // List rows are deleted before their tasks. If the task delete then fails, tasks are left
        // without lists rather than lists pointing at deleted tasks.
        calTableService.delete(new QFilter[]{new QFilter("caltask", QCP.in, taskIds)});
        taskService.delete(new QFilter[]{new QFilter("id", QCP.in, taskIds)});
    }
}
