/*
 * Moves attendance files from WTC into non-recurring payroll business data, one batch version at a
 * time. dispatchTask makes sure a PUSH summary log exists for the version. It then pulls any
 * missing file ids from WTC in ranges into the file log table. Next it picks the files not yet
 * written back whose processing is not running, or has run past the overtime threshold, and hands
 * them in chunks of 1000 to a thread pool as IntegrateTask instances that receive this manager.
 * integrate turns running files into detail logs, item logs and business data, writes each file's
 * state back to WTC, and closes the summary log once every file is stored and written back.
 * Mapping schemes, item pairs and sorted period types are loaded once in the constructor and
 * shared by every task built from this instance.
 */
package kd.swc.hsas.business.attintegrate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.attinteg.IAttIntegrateExtPlugin;
import kd.swc.hsas.business.attintegrate.enums.IntegrationProcessState;
import kd.swc.hsas.business.attintegrate.enums.IntegrationStatus;
import kd.swc.hsas.business.attintegrate.enums.OperationType;
import kd.swc.hsas.business.attintegrate.enums.WriteBackState;
import kd.swc.hsas.business.bizdata.service.BizDataServiceHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.BizDataSrcSystemEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 管理集成任务
 * 一个batchVersionId(版本)对应一条集成汇总日志(summaryLog)
 */
public class AttIntegrateManager {
    private static final Log logger = LogFactory.getLog(AttIntegrateManager.class);

    /**
     * Summary rows are looked up by batch version plus operation type PUSH. File log rows are
     * keyed by batch version plus attendance file id and carry both a processing state and a
     * write-back state.
     */
    private final SWCDataServiceHelper summaryLogService = new SWCDataServiceHelper("hsas_attintegsumlog");
    /**
     * Detail log rows are created one per attendance file and employment (depemp) group in
     * integrateFiles.
     */
    private final SWCDataServiceHelper detailLogService = new SWCDataServiceHelper("hsas_attintegdetaillog");
    /**
     * Item log rows are created one per attendance file, employment and attendance item in
     * integrateFiles.
     */
    private final SWCDataServiceHelper itemDetailLogService = new SWCDataServiceHelper("hsas_attintegitemlog");
    private final SWCDataServiceHelper fileLogService = new SWCDataServiceHelper("hsas_attintegfilelog");
    /**
     * Salary files are resolved from the depemp ids of the pulled rows, giving the org and country
     * that select a mapping scheme.
     */
    private final SWCDataServiceHelper salaryFileService = new SWCDataServiceHelper("hsas_salaryfile");
    private final SWCDataServiceHelper integMapScmService = new SWCDataServiceHelper("hsbs_attintegmapscm");
    private final SWCDataServiceHelper calPeriodTypeService = new SWCDataServiceHelper("hsbs_calperiodtype");
    /**
     * Receives the business data rows built for each successful attendance row.
     */
    private final SWCDataServiceHelper bizDataService = new SWCDataServiceHelper("hsas_nonrecurbizdata");
    private final BizDataServiceHelper bizDataServiceHelper = new BizDataServiceHelper();

    /**
     * 每次分批从WTC拉取文件id的批次大小
     */
    private static final Integer PULL_FILE_BATCH_SIZE = 10000;

    /**
     * 每次分配给线程处理的批次大小
     */
    private static final Integer INTEGRATE_FILE_BATCH_SIZE = 1000;

    /**
     * 超过 10 分钟认为超时（10*60*1000）
     */
    private static final Integer INTEGRATE_OVERTIME = 600000;

    /**
     * orgId country -> integmapscmId
     */
    private Map<String, Long> orgCountryToScmMap;

    /**
     * Key templates joining longs with underscores; for example, org 10 and country 86 give
     * "10_86".
     */
    private static final String TWO_LONG_TPL = "%d_%d";

    private static final String THREE_LONG_TPL = "%d_%d_%d";

    /**
     * Key format for orgCountryToScmMap: org id, then country id.
     */
    private static final String orgCountryToScmMapKeyTpl = TWO_LONG_TPL;

    /**
     * Key format for grouping item logs: attendance file id, depemp id, attendance item id.
     */
    private static final String fileDepEmpItemStateKeyTpl = THREE_LONG_TPL;

    /**
     * Key format for grouping attendance rows by attendance file id and depemp id.
     */
    private static final String fileDepEmpStateKeyTpl = TWO_LONG_TPL;

    /**
     * Key format for the salary-file lookup: employee id, then depemp id, so a row matches only
     * when both agree.
     */
    private static final String depEmpToFileKeyTpl = TWO_LONG_TPL;

    /**
     * Scheme id to its full scheme row, used to reach the scheme's calperiodtype.
     */
    private Map<Long, DynamicObject> scmMap;

    /**
     * Period type id to its row; init sorts each row's entryentity by startdate ascending.
     */
    private Map<Long, DynamicObject> periodTypeMap;

    /**
     * hsbs_attintegmapscm.id ,(entryentity.attitem.id, entryentity.bizitem.id)
     */
    private Map<Long, Map<Long, Long>> scmToItemMap;

    /**
     * Becomes false when no enabled scheme exists. dispatchTask then returns without doing
     * anything, and the maps stay null.
     */
    private boolean initSuccess = true;

    /**
     * When false, dispatchTask waits for each chunk before submitting the next. A chunk's
     * exception is logged and does not stop the chunks after it.
     */
    private boolean asyncModel = true;


    /**
     * Plugin proxy backed by DefaultAttIntegrateExtPlugin; integrateFiles calls its
     * afterCreateBizData after the business data is saved.
     */
    private HRPluginProxy<IAttIntegrateExtPlugin> extProxy = HRPlugInProxyFactory.create(
            new DefaultAttIntegrateExtPlugin(), IAttIntegrateExtPlugin.class,
            IAttIntegrateExtPlugin.class.getName() + "#afterCreateBizData",
            null);

    /**
     * Construction queries the configuration immediately and can throw KDBizException on duplicate
     * schemes or period rows that lack dates.
     */
    public AttIntegrateManager() {
        init();
    }

    public void setAsyncModel(boolean asyncModel) {
        this.asyncModel = asyncModel;
    }

    /**
     * Fills orgCountryToScmMap, scmMap, scmToItemMap and periodTypeMap from the enabled schemes
     * and the period types they reference.
     */
    private void init() {

        // Only schemes whose enable flag is "1" take part.
        DynamicObject[] result = integMapScmService.query("org,country,attperiod,calperiodtype,matchtype,attitem,bizitem",
                new QFilter[]{new QFilter("enable", QCP.equals, "1")});

        if (result.length == 0) {
            logger.warn("hsbs_attintegmapscm data is empty");
            this.initSuccess = false;
            return;
        }
        orgCountryToScmMap = Maps.newHashMapWithExpectedSize(result.length);
        scmToItemMap = Maps.newHashMapWithExpectedSize(result.length);
        scmMap = Maps.newHashMapWithExpectedSize(result.length);
        Set<Long> periodTypeIdSet = Sets.newHashSetWithExpectedSize(result.length);
        for (DynamicObject dynamicObject : result) {
            long salaryCalcOrg = dynamicObject.getLong("org.id");
            long country = dynamicObject.getLong("country.id");
            String key = String.format(orgCountryToScmMapKeyTpl, salaryCalcOrg, country);
            // At most one enabled scheme may exist per org and country; a second one aborts
            // construction, so no lookup is ever ambiguous.
            if (orgCountryToScmMap.containsKey(key)) {
                logger.warn("hsbs_attintegmapscm data is duplicated, salaryCalcOrgId= {} ,countryId= {} ", salaryCalcOrg, country);
                throw new KDBizException(String.format("hsbs_attintegmapscm data is duplicated, salaryCalcOrgId= %d ,countryId= %d ", salaryCalcOrg, country));
            }

            long scmId = dynamicObject.getLong("id");
            orgCountryToScmMap.put(key, scmId);
            scmMap.put(scmId, dynamicObject);
            periodTypeIdSet.add(dynamicObject.getLong("calperiodtype.id"));
            // If a scheme lists the same attendance item twice, put keeps the later row's business
            // item.
            Map<Long, Long> pairs = scmToItemMap.computeIfAbsent(scmId, id -> Maps.newHashMap());
            DynamicObjectCollection entryRows = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryRows) {
                long attItemId = entryRow.getLong("attitem.id");
                long bizItemId = entryRow.getLong("bizitem.id");
                pairs.put(attItemId, bizItemId);
            }
        }

        // All period types referenced by the schemes are fetched in a single IN query.
        DynamicObject[] periodTypeResult = calPeriodTypeService.query("id,startdate,enddate", new QFilter[]{new QFilter("id", QCP.in, periodTypeIdSet)});
        periodTypeMap = Maps.newHashMapWithExpectedSize(periodTypeResult.length);
        for (DynamicObject periodTypeObj : periodTypeResult) {
            DynamicObjectCollection periodEntry = periodTypeObj.getDynamicObjectCollection("entryentity");
            long id = periodTypeObj.getLong("id");
            for (DynamicObject periodRow : periodEntry) {
                // Every period row must carry both dates; otherwise the whole manager fails to
                // construct, because integrateFiles compares against both bounds.
                if (periodRow.get("startdate") == null || periodRow.get("enddate") == null) {
                    logger.warn("periodType data error");
                    throw new KDBizException("periodType data error");
                }
            }
            //先排序
            periodEntry.sort(Comparator.comparing(object -> object.getDate("startdate")));
            periodTypeMap.putIfAbsent(id, periodTypeObj);
        }
    }

    /**
     * Stamps laststarttime on every file log row of the chunk and moves PENDING rows to RUNNING.
     * The rows are saved before the task is submitted, so a concurrent dispatchTask skips them
     * until the overtime threshold passes.
     */
    private Future submitIntegrateTask(DynamicObject summaryLog, String batchVersionId, List<Long> attFileIds) {

        logger.info("submitIntegrateTask param -> batchVersionId={}, attFileIds={}", batchVersionId, StringUtils.join(attFileIds, ","));

        DynamicObject[] fileLogObjs = this.fileLogService.query(
                "id,laststarttime,processstate",
                new QFilter[]{
                        new QFilter("attfileid", QCP.in, attFileIds),
                        new QFilter("batchversionid", QCP.equals, batchVersionId)
                });

        Date now = new Date();
        // COMPLETED and FAILED rows keep their state, so for them integrate only retries the
        // write-back.
        for (DynamicObject fileLogObj : fileLogObjs) {
            fileLogObj.set("laststarttime", now);
            String processState = fileLogObj.getString("processstate");
            if (StringUtils.equals(processState, IntegrationProcessState.PENDING.getCode())) {
                fileLogObj.set("processstate", IntegrationProcessState.RUNNING.getCode());
            }
        }
        this.fileLogService.save(fileLogObjs);
        return SWCThreadPoolFactory.getAttIntegrateThreadPool()
                .submit(new IntegrateTask(this, summaryLog, attFileIds, batchVersionId));
    }

    /**
     * Can be called again for the same version to resume. fileCount is the total number of files
     * for the version and is only validated when no summary log exists yet.
     */
    public void dispatchTask(String batchVersionId, int fileCount, Long operator) {

        if (!this.initSuccess) {
            return;
        }

        // An existing PUSH summary for the version is reused, so later calls neither recreate it
        // nor change its filequantity.
        DynamicObject summaryLog = summaryLogService
                .queryOne("id,batchversionid,filequantity,processstate,writebackstate",
                        new QFilter[]{
                                new QFilter("batchversionid", QCP.equals, batchVersionId),
                                new QFilter("operationtype", QCP.equals, OperationType.PUSH.getCode())
                        });
        if (summaryLog == null) {
            // A zero file count is rejected only on the first dispatch of a version.
            if (fileCount == 0) {
                logger.warn("fileCount is zero,batchVersionId={}", batchVersionId);
                throw new KDBizException("fileCount is zero");
            }
            summaryLog = initSummaryLog(batchVersionId, operator, OperationType.PUSH.getCode(), fileCount);
            this.summaryLogService.saveOne(summaryLog);
        }

        // Tops up the file log rows before selection, so files pulled now are dispatched in this
        // same call.
        checkAndCompleteFile(batchVersionId, fileCount);

        // Only files whose result has not yet been written back to WTC are candidates.
        DynamicObject[] result = this.fileLogService.query(
                "id,attfileid,processstate,writebackstate,laststarttime",
                new QFilter[]{new QFilter("batchversionid", QCP.equals, batchVersionId),
                        new QFilter("writebackstate", QCP.equals, WriteBackState.INCOMPLETE.getCode())
                });

        Date now = new Date();
        List<Long> fileIds = Arrays.stream(result)
                .filter(obj -> {
                    Date lastStartTime = obj.getDate("laststarttime");
                    String processState = obj.getString("processstate");
                    // 非运行中，或运行超过集成时间限制的任务执行
                    return (!StringUtils.equals(IntegrationProcessState.RUNNING.getCode(), processState)) ||
                            SWCDateTimeUtils.dateDiff(lastStartTime, now) >= INTEGRATE_OVERTIME;
                })
                .map(obj -> obj.getLong("attfileid"))
                .collect(Collectors.toList());

        logger.info("dispatchTask total file count ={}", fileIds.size());


        // An empty selection usually means every remaining file is still running inside its time
        // limit.
        if (fileIds.size() == 0) {
            logger.info("after filtered,need deal file count =0 ,program may processing");
            return;
        }
        // For example, 2500 selected files become chunks of 1000, 1000 and 500, each submitted as
        // its own task.
        List<List<Long>> partition = Lists.partition(fileIds, INTEGRATE_FILE_BATCH_SIZE);
        for (List<Long> batchFileIds : partition) {
            Future future = submitIntegrateTask(summaryLog, batchVersionId, batchFileIds);
            if (!asyncModel) {
                try {
                    future.get();
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Builds an unsaved summary row that starts RUNNING, PENDING and INCOMPLETE, with its number
     * taken from the code rule.
     */
    private DynamicObject initSummaryLog(String batchVersionId, Long operator, String operationType, int fileCount) {
        DynamicObject logObj = this.summaryLogService.generateEmptyDynamicObject();
        logObj.set("number", CodeRuleHelper.getNumber(logObj, null));
        logObj.set("frontendsystem", BizDataSrcSystemEnum.WTC.getCode());
        logObj.set("createtime", new Date());
        logObj.set("creator", operator);
        logObj.set("operationtype", operationType);
        logObj.set("integrationstatus", IntegrationStatus.RUNNING.getCode());
        logObj.set("batchversionid", batchVersionId);
        logObj.set("filequantity", fileCount);
        logObj.set("processstate", IntegrationProcessState.PENDING.getCode());
        logObj.set("writebackstate", WriteBackState.INCOMPLETE.getCode());
        return logObj;
    }

    /**
     * 文件日志表中的记录数少于文件数时,从wtc补全文件记录到文件日志表中
     */
    private void checkAndCompleteFile(String batchVersionId, int fileCount) {

        // The number of file rows already stored doubles as the start offset for pulling the rest,
        // so a resumed dispatch asks only for ranges past it.
        int total = this.fileLogService.count(new QFilter[]{new QFilter("batchversionid", QCP.equals, batchVersionId)});

        if (total < fileCount) {
            logger.info("continue processing,current count is {} ,totalcount is {}", total, fileCount);
            tryPullFileIdsByRPC(total, fileCount, PULL_FILE_BATCH_SIZE, batchVersionId);
        }
    }

    /**
     * Requests file ids from WTC pullAttfile range by range and saves one PENDING, INCOMPLETE file
     * log row per returned id. With start 0, fileCount 25000 and batch 10000, the ranges sent are
     * 0–10000, 10001–20001 and 20002–25000.
     */
    private void tryPullFileIdsByRPC(int start, int fileCount, int batchSize, String batchVersionId) {

        logger.info("tryPullFileIdsByRPC param -> start={}; fileCount={}; batchSize={}; batchVersionId={}", start, fileCount, batchSize, batchVersionId);

        if (start == fileCount) {
            return;
        }
        // One parameter map is reused across ranges and cleared after each call.
        HashMap<Object, Object> pullRpcParam = Maps.newHashMapWithExpectedSize(3);

        for (int i = start; i <= fileCount; ) {
            int begin = i;
            int end = Math.min(begin + batchSize, fileCount);
            i = end + 1;

            logger.info("tryPullFileIdsByRPC_invokeBizService_pullAttfile param -> begin={}; end={}; batchVersionId={}", begin, end, batchVersionId);

            pullRpcParam.put("version", batchVersionId);
            pullRpcParam.put("start", begin);
            pullRpcParam.put("end", end);
            // 按批次区间从wtc拉取文件id
            List<Long> attFileIds = (List<Long>) SWCMServiceUtils.invokeBizService("wtc",
                    "wtis",
                    "ISalaryIntegrationService",
                    "pullAttfile",
                    new Object[]{
                            pullRpcParam
                    });
            pullRpcParam.clear();

            logger.info("tryPullFileIdsByRPC_invokeBizService_pullAttfile response ->{}", JSON.toJSONString(attFileIds));

            // An empty answer stops the remaining ranges. The stored count then stays below
            // fileCount, so the next dispatch tries again from there.
            if (CollectionUtils.isEmpty(attFileIds)) {
                logger.error("wtc api response empty, start={} end={}", start, end);
                break;
            }

            ArrayList<DynamicObject> fileObjList = Lists.newArrayListWithExpectedSize(attFileIds.size());
            for (Long attFileId : attFileIds) {
                DynamicObject fileObj = this.fileLogService.generateEmptyDynamicObject();
                fileObjList.add(fileObj);
                fileObj.set("batchversionid", batchVersionId);
                fileObj.set("attfileid", attFileId);
                fileObj.set("processstate", IntegrationProcessState.PENDING.getCode());
                fileObj.set("writebackstate", WriteBackState.INCOMPLETE.getCode());
            }
            // Each range is saved before the next is requested, so a failure later on keeps the
            // rows already pulled.
            this.fileLogService.save(fileObjList.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * 集成一批文件：运行中的文件生成业务数据和日志，已完成或失败的文件只重试回写wtc，最后检查汇总日志
     */
    void integrate(DynamicObject summaryLog, String batchVersionId, List<Long> attFileIds) {
        DynamicObject[] fileLogObjs = this.fileLogService.query(
                "id,attfileid,processstate,writebackstate",
                new QFilter[]{
                        new QFilter("attfileid", QCP.in, attFileIds),
                        new QFilter("batchversionid", QCP.equals, batchVersionId)
                });
        // Only files that submitTask moved to RUNNING get business data; COMPLETED or FAILED files
        // from an earlier run are not regenerated.
        List<DynamicObject> runningFileLogs = Arrays.stream(fileLogObjs)
                .filter(obj -> StringUtils.equals(IntegrationProcessState.RUNNING.getCode(), obj.getString("processstate")))
                .collect(Collectors.toList());
        if (!runningFileLogs.isEmpty()) {
            // Any file not returned as failed is marked COMPLETED, including files for which WTC
            // returned no rows.
            Set<Long> failedFileIds = integrateFiles(batchVersionId,
                    runningFileLogs.stream().map(obj -> obj.getLong("attfileid")).collect(Collectors.toList()));
            for (DynamicObject fileLogObj : runningFileLogs) {
                IntegrationProcessState state = failedFileIds.contains(fileLogObj.getLong("attfileid"))
                        ? IntegrationProcessState.FAILED : IntegrationProcessState.COMPLETED;
                fileLogObj.set("processstate", state.getCode());
            }
            this.fileLogService.save(runningFileLogs.toArray(new DynamicObject[]{}));
        }

        // 回写wtc失败时文件保持未回写，下次dispatchTask只重试回写
        List<Map<String, Object>> results = new ArrayList<>(fileLogObjs.length);
        // Every file of the chunk is reported with its current processing state, including files
        // finished in an earlier run.
        for (DynamicObject fileLogObj : fileLogObjs) {
            Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
            result.put("attfileid", fileLogObj.getLong("attfileid"));
            result.put("state", fileLogObj.getString("processstate"));
            results.add(result);
        }
        HashMap<Object, Object> writeBackParam = Maps.newHashMapWithExpectedSize(2);
        writeBackParam.put("version", batchVersionId);
        writeBackParam.put("results", results);
        // If the write-back throws, the processing states are already saved, so a retry only
        // repeats the write-back and does not create business data twice.
        try {
            SWCMServiceUtils.invokeBizService("wtc", "wtis", "ISalaryIntegrationService", "writeBackAttfile",
                    new Object[]{writeBackParam});
        } catch (Exception e) {
            logger.error("writeBackAttfile error, batchVersionId={}", batchVersionId, e);
            return;
        }
        for (DynamicObject fileLogObj : fileLogObjs) {
            fileLogObj.set("writebackstate", WriteBackState.COMPLETE.getCode());
        }
        this.fileLogService.save(fileLogObjs);

        // 版本的文件全部拉取且全部回写后，汇总日志完成
        DynamicObject[] allFileLogs = this.fileLogService.query("processstate,writebackstate",
                new QFilter[]{new QFilter("batchversionid", QCP.equals, batchVersionId)});
        // Files still waiting for their write-back keep the version open.
        boolean allWrittenBack = Arrays.stream(allFileLogs)
                .noneMatch(obj -> StringUtils.equals(WriteBackState.INCOMPLETE.getCode(), obj.getString("writebackstate")));
        // For example, if filequantity is 3000 but only 2999 file rows are stored, the summary
        // stays open even when all of them are written back.
        if (allFileLogs.length != summaryLog.getLong("filequantity") || !allWrittenBack) {
            return;
        }
        // Once the version is closed, the integration status is FAILED if any single file failed,
        // and SUCCESS otherwise.
        boolean anyFailed = Arrays.stream(allFileLogs)
                .anyMatch(obj -> StringUtils.equals(IntegrationProcessState.FAILED.getCode(), obj.getString("processstate")));
        summaryLog.set("processstate", IntegrationProcessState.COMPLETED.getCode());
        summaryLog.set("writebackstate", WriteBackState.COMPLETE.getCode());
        summaryLog.set("integrationstatus", (anyFailed ? IntegrationStatus.FAILED : IntegrationStatus.SUCCESS).getCode());
        this.summaryLogService.saveOne(summaryLog);
    }

    /**
     * 从wtc拉取文件的考勤数据，按人员生成非经常性业务数据、明细日志和项目日志
     *
     * @return 集成失败的文件id
     */
    private Set<Long> integrateFiles(String batchVersionId, List<Long> attFileIds) {
        HashMap<Object, Object> pullDataParam = Maps.newHashMapWithExpectedSize(2);
        pullDataParam.put("version", batchVersionId);
        pullDataParam.put("attfileids", attFileIds);
        List<Map<String, Object>> attRows = (List<Map<String, Object>>) SWCMServiceUtils.invokeBizService("wtc",
                "wtis",
                "ISalaryIntegrationService",
                "pullAttData",
                new Object[]{pullDataParam});

        // Salary files are queried by depemp alone, then keyed by employee and depemp together.
        Set<Object> depEmpIds = attRows.stream().map(row -> row.get("depemp")).collect(Collectors.toSet());
        Map<String, DynamicObject> depEmpToFileMap = Maps.newHashMapWithExpectedSize(depEmpIds.size());
        for (DynamicObject salaryFile : this.salaryFileService.query("id,employee,depemp,org,country",
                new QFilter[]{new QFilter("depemp", QCP.in, depEmpIds)})) {
            depEmpToFileMap.put(String.format(depEmpToFileKeyTpl, salaryFile.getLong("employee.id"), salaryFile.getLong("depemp.id")), salaryFile);
        }

        // 文件+任职 -> 考勤数据行
        Map<String, List<Map<String, Object>>> fileDepEmpRows = attRows.stream().collect(Collectors.groupingBy(
                row -> String.format(fileDepEmpStateKeyTpl, row.get("attfileid"), row.get("depemp")),
                Maps::newLinkedHashMap, Collectors.toList()));
        List<DynamicObject> detailLogs = new ArrayList<>(fileDepEmpRows.size());
        Map<String, DynamicObject> itemLogMap = Maps.newLinkedHashMap();
        List<DynamicObject> bizDataList = new ArrayList<>(attRows.size());
        Set<Long> failedFileIds = Sets.newHashSet();
        for (List<Map<String, Object>> rows : fileDepEmpRows.values()) {
            Map<String, Object> firstRow = rows.get(0);
            DynamicObject detailLog = newLog(this.detailLogService, batchVersionId, firstRow);
            detailLog.set("employee", firstRow.get("employee"));
            detailLogs.add(detailLog);
            // Looks up the salary file with the first row's employee and depemp, which stand for
            // the whole group.
            DynamicObject salaryFile = depEmpToFileMap.get(String.format(depEmpToFileKeyTpl, firstRow.get("employee"), firstRow.get("depemp")));
            Long scmId = salaryFile == null ? null : orgCountryToScmMap.get(
                    String.format(orgCountryToScmMapKeyTpl, salaryFile.getLong("org.id"), salaryFile.getLong("country.id")));
            // The group fails first for a missing salary file, then for a missing scheme for that
            // file's org and country.
            String message = salaryFile == null ? "salary file not found" : scmId == null ? "hsbs_attintegmapscm not found for org and country" : null;
            if (message == null) {
                detailLog.set("salaryfile", salaryFile.getLong("id"));
                DynamicObject periodType = periodTypeMap.get(scmMap.get(scmId).getLong("calperiodtype.id"));
                // A missing period type yields an empty collection, so every row then fails with
                // "no calperiod holds the date".
                DynamicObjectCollection periodRows = periodType == null ? new DynamicObjectCollection() : periodType.getDynamicObjectCollection("entryentity");
                for (Map<String, Object> row : rows) {
                    Date date = (Date) row.get("date");
                    Long bizItemId = scmToItemMap.get(scmId).get(row.get("attitem"));
                    // Both bounds are inclusive. With a period from the 1st to the 31st, a date on
                    // the 31st matches, and so does one on the 1st.
                    DynamicObject periodRow = periodRows.stream()
                            .filter(obj -> !date.before(obj.getDate("startdate")) && !date.after(obj.getDate("enddate")))
                            .findFirst().orElse(null);
                    // Rows with the same file, depemp and item share one item log. attitem,
                    // bizitem and value are overwritten, so the last row's values remain.
                    DynamicObject itemLog = itemLogMap.computeIfAbsent(
                            String.format(fileDepEmpItemStateKeyTpl, row.get("attfileid"), row.get("depemp"), row.get("attitem")),
                            key -> newLog(this.itemDetailLogService, batchVersionId, row));
                    itemLog.set("attitem", row.get("attitem"));
                    itemLog.set("bizitem", bizItemId);
                    itemLog.set("value", row.get("value"));
                    // A failing row marks its item FAILED and replaces the group's message. The
                    // loop goes on, so the group's other rows can still produce business data.
                    String itemMessage = bizItemId == null ? "att item not mapped to a biz item" : periodRow == null ? "no calperiod holds the date" : null;
                    if (itemMessage != null) {
                        itemLog.set("state", IntegrationProcessState.FAILED.getCode());
                        itemLog.set("message", itemMessage);
                        message = itemMessage;
                        continue;
                    }
                    // The state is set only while still empty, so an item that has failed stays
                    // FAILED even when later rows succeed.
                    if (itemLog.get("state") == null) {
                        itemLog.set("state", IntegrationProcessState.COMPLETED.getCode());
                    }
                    // One business data row is built for each successful attendance row, tied to
                    // the salary file, the mapped business item and the matching period.
                    DynamicObject bizData = this.bizDataService.generateEmptyDynamicObject();
                    bizData.set("salaryfile", salaryFile.getLong("id"));
                    bizData.set("bizitem", bizItemId);
                    bizData.set("value", row.get("value"));
                    bizData.set("bizdate", date);
                    bizData.set("calperiod", periodRow.getLong("id"));
                    bizData.set("batchversionid", batchVersionId);
                    bizData.set("attfileid", row.get("attfileid"));
                    bizData.set("datasource", BizDataSrcSystemEnum.WTC.getCode());
                    bizDataList.add(bizData);
                }
            }
            detailLog.set("state", (message == null ? IntegrationProcessState.COMPLETED : IntegrationProcessState.FAILED).getCode());
            detailLog.set("message", message);
            // One failing group marks its whole file failed, yet business data built from the
            // file's other groups is still saved.
            if (message != null) {
                failedFileIds.add((Long) firstRow.get("attfileid"));
            }
        }
        // Detail logs, item logs and business data are saved in that order, and only then does the
        // plugin receive the full list for this chunk.
        this.detailLogService.save(detailLogs.toArray(new DynamicObject[]{}));
        this.itemDetailLogService.save(itemLogMap.values().toArray(new DynamicObject[]{}));
        this.bizDataService.save(bizDataList.toArray(new DynamicObject[]{}));
        extProxy.invoke(plugin -> plugin.afterCreateBizData(bizDataList));
        logger.info("integrateFiles finish, batchVersionId={}, bizData count={}, failed files={}", batchVersionId, bizDataList.size(), failedFileIds);
        return failedFileIds;
    }

    /**
     * Sets the version, file and employment fields shared by detail and item logs; the caller sets
     * the rest.
     */
    private DynamicObject newLog(SWCDataServiceHelper logService, String batchVersionId, Map<String, Object> attRow) {
        DynamicObject logObj = logService.generateEmptyDynamicObject();
        logObj.set("batchversionid", batchVersionId);
        logObj.set("attfileid", attRow.get("attfileid"));
        logObj.set("depemp", attRow.get("depemp"));
        return logObj;
    }

}
