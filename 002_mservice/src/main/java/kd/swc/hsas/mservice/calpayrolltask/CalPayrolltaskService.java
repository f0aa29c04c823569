/*
 * Creates payroll calculation tasks for a batch of requests and submits each one for pre-tax
 * calculation. createTask converts the input maps into CreateTaskRequest objects and validates
 * them through TaskService. Each failed check becomes an error result, and that request is dropped
 * from the list. The remaining requests go to createTaskAndAddPerson, and each task with a nonzero
 * id and at least one person is sent to the hscs service's salaryCalPreTax. The result map holds
 * "success", "message" and "data", and hidden common tasks whose calculation succeeded are deleted
 * on a thread pool after the result is built.
 */
package kd.swc.hsas.mservice.calpayrolltask;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.calpayrolltask.TaskService;
import kd.swc.hsas.business.calpayrolltask.entity.CreateAndCalResult;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskResult;
import kd.swc.hsas.mservice.api.calpayrolltask.ICalPayrolltaskService;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

public class CalPayrolltaskService implements ICalPayrolltaskService {

    private static final Log logger = LogFactory.getLog(CalPayrolltaskService.class);
    @Override
    public Map<String, Object> createTask(List<Map<String, Object>> params) {

        logger.info("begin createTask,params:{}",JSONObject.toJSONString(params));

        // 返回结果
        Map<String, Object> result = initResultMap();

        // 创建任务及添加核算名单入参(保持与接口入参顺序一致)
        TaskService taskService = new TaskService();
        List<CreateTaskRequest> paramList = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            CreateTaskRequest request = (CreateTaskRequest) SWCJSONUtils.map2Bean(param, CreateTaskRequest.class);
            paramList.add(request);
        }

        // 接口返回结果
        List<CreateAndCalResult> resultList = new ArrayList<>(paramList.size());
        result.put("data", resultList);

        // 参数map
        Map<String, CreateTaskRequest> paramMap =
                paramList.stream().collect(Collectors.toMap(CreateTaskRequest::getUnionId, Function.identity()));

        // 通用任务且隐藏任务的id set
        Set<String> commonHideTaskUnionIdSet =
                paramList.stream().filter(single -> SWCStringUtils.equals("0", single.getTaskType()) && single.getHide())
                        .map(single -> single.getUnionId()).collect(Collectors.toSet());


        // 入参校验
        Map<String, String> checkMsgMap = taskService.checkCreateTaskParams(paramList);
        // Error results are added to resultList before any creation results, so "data" lists the
        // failed checks first.
        if (checkMsgMap.size() > 0) {
            // 更新paramList和results
            genErrResult(paramList, resultList, paramMap, checkMsgMap);
            // If every request fails validation, nothing is created and "success" stays true. The
            // failures appear only in "data".
            if (paramList.size() == 0) {
                // 提前返回校验阶段错误结果
                result.put("data", convertToMap(resultList));
                return result;
            }
        }
        logger.info("check params finish, msg:{}", checkMsgMap.toString());

        // 新建任务且添加核算名单
        List<CreateTaskResult> taskPersonResult;
        // If creation throws, only the check errors are returned, with "success" false.
        try {
            // 创建，添加核算名单
            taskPersonResult = taskService.createTaskAndAddPerson(paramList);
        } catch (Exception exception) {
            logger.error("createTaskAndAddPerson error", exception);
            result.put("success", false);
            result.put("message", exception.getMessage());
            result.put("data", convertToMap(resultList));
            return result;
        }
        logger.info("taskPersonResult:{}", JSONObject.toJSONString(taskPersonResult));
        // 待删除的隐藏通用任务id
        Set<Long> waitDelTaskIdSet = new HashSet<>(16);
        // 提交预核算
        for (CreateTaskResult taskResult : taskPersonResult) {
            String uniqueCode = taskResult.getUniqueCode();
            // Results are matched back to requests by unique code, which must equal the request's
            // unionId used as the paramMap key.
            CreateTaskRequest request = paramMap.get(uniqueCode);
            CreateAndCalResult ret = new CreateAndCalResult(uniqueCode, request.getPayrollGroupId(),
                    request.getPayrollSceneId(), request.getPeriodId());
            Long taskId = taskResult.getTaskId();
            List<Long> personIdList = taskResult.getPersonIdList();
            // 任务创建成功且至少有一个核算人员
            if (taskId != 0 && personIdList.size() != 0) {
                try {
                    List<Map<String, Object>> responseList = (List<Map<String, Object>>) SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService",
                            "salaryCalPreTax", new Object[]{taskId, personIdList});
                    ret.setResult(responseList);
                    // 处理成功
                    ret.setSuccess(Boolean.TRUE);
                    // 处理成功且是通用任务，且隐藏
                    if(commonHideTaskUnionIdSet.contains(uniqueCode)) {
                        waitDelTaskIdSet.add(taskId);
                    }
                } catch (Exception exception) {
                    // 处理失败
                    ret.setSuccess(Boolean.FALSE);
                    // A failed calculation is recorded only on this task's result, and the loop
                    // goes on to the next task.
                    ret.setMessage(exception.getMessage());
                }
            } else {
                ret.setSuccess(Boolean.FALSE);
                ret.setMessage(ResManager.loadKDString("创建任务或人员薪资档案添加核算名单失败。", "CalPayrolltaskService_0", "swc-hsas-mservice"));
            }
            resultList.add(ret);
        }
        result.put("data", convertToMap(resultList));
        // 隐藏的通用任务需异步删除
        ThreadPools.executeOnce("DEL_HIDECOMMONTASK_POOL_ASYNC", () -> {
            logger.info("CalPayrolltaskService.delHideCommonTask,waitDelTaskIdSet= {}", waitDelTaskIdSet);
            taskService.delHideCommonTask(waitDelTaskIdSet);
        });

        return result;
    }


    /**
     * "success" starts true. Per-request outcomes live in "data".
     */
    private Map<String, Object> initResultMap() {
        // Capacity 3 covers the keys success, message and data.
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", true);
        result.put("message", "");
        return result;
    }

    /**
     * For each check failure, builds a failed CreateAndCalResult from the request's group, scene
     * and period, adds it to resultList and removes the request from paramList. paramList is
     * therefore changed in place before the creation step. The messages are also joined without
     * separators into the returned StringBuilder.
     */
    @NotNull
    private StringBuilder genErrResult(List<CreateTaskRequest> paramList, List<CreateAndCalResult> resultList, Map<String, CreateTaskRequest> paramMap, Map<String, String> checkMsgMap) {
        StringBuilder errMsgSb = new StringBuilder();
        for (Map.Entry<String, String> msgEntry : checkMsgMap.entrySet()) {
            String uniqueCode = msgEntry.getKey();
            String errMsg = msgEntry.getValue();
            errMsgSb.append(errMsg);
            CreateTaskRequest errRequest = paramMap.get(uniqueCode);
            CreateAndCalResult errResult =
                    new CreateAndCalResult(uniqueCode, errRequest.getPayrollGroupId(), errRequest.getPayrollSceneId(), errRequest.getPeriodId(), Boolean.FALSE, errMsg);
            resultList.add(errResult);
            // 移除错误数据
            paramList.remove(errRequest);
        }
        return errMsgSb;
    }

    /**
     * 将结果对象转换为Map列表
     * @param resultList 结果集
     * @return 转换后的Map列表
     */
    private List<Map<String, Object>> convertToMap(List<CreateAndCalResult> resultList) {
        List<Map<String, Object>> list = new ArrayList<>(resultList.size());
        // If any conversion throws, the error is logged and the maps converted so far are
        // returned, so "data" can be shorter than resultList.
        try {
            for (CreateAndCalResult result : resultList) {
                list.add(SWCJSONUtils.convertObjectToMap(result));
            }
        } catch (Exception exception) {
            logger.error("convertToMap error", exception);
        }
        return list;
    }
}
