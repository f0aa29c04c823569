/*
 * Runnable that, when run, passes one batch of attendance file ids, the summary log row and the
 * batch version id to AttIntegrateManager.integrate, so each batch can execute on its own thread.
 */
package kd.swc.hsas.business.attintegrate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成一批考勤文件的线程任务
 */
public class IntegrateTask implements Runnable {
    private final AttIntegrateManager manager;
    private final DynamicObject summaryLog;
    private final List<Long> attFileIds;
    private final String batchVersionId;

    public IntegrateTask(AttIntegrateManager manager, DynamicObject summaryLog, List<Long> attFileIds, String batchVersionId) {
        this.manager = manager;
        this.summaryLog = summaryLog;
        this.attFileIds = attFileIds;
        this.batchVersionId = batchVersionId;
    }

    @Override
    public void run() {
        // integrate takes the version before the file ids, which is the reverse of the
        // constructor's order.
        manager.integrate(summaryLog, batchVersionId, attFileIds);
    }
}
