/*
 * Writes payment results from finance bills back onto salary agency-pay bills. execute reads an
 * operation and an array of finance bills, and pay or cancelPay gathers the source entry and bill
 * ids from their entries. Inside one new transaction, updatePayBillEnt first sets the entry pay
 * states by SQL. updatePayBill then recounts each source bill's entries, sets its header counts
 * and status, and hands the affected pay detail ids to updatePayBillPayDetail, which updates those
 * details and then the calculation list through AgencyPayWriteBackService. The entry update must
 * run first, because the header recount reads the entry states it writes.
 */
package kd.swc.hsas.mservice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.mservice.api.CasWriteBackService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资支付结果反写薪资代发单服务
 *
 */
public class CasWriteBackServiceImpl implements CasWriteBackService {
    /**
     * Key under which the parameter map carries the finance bills, as an Object[] of
     * DynamicObject.
     */
    protected final static String TARGET_BILL_LIST = "info";
    private static Log logger = LogFactory.getLog(CasWriteBackServiceImpl.class);

    /**
     * The parameter must be a Map holding a String "operate" and an Object[] under "info". Any
     * other operate value does nothing, and a null one makes the string switch throw
     * NullPointerException.
     */
    public void execute(Object synParam) {
        Map<String, Object> agentPayWbParam = (Map<String, Object>) synParam;
        String operate = (String) agentPayWbParam.get("operate");
        ArrayList<Object> agentBillList = new ArrayList<>(Arrays.asList((Object[]) agentPayWbParam.get(TARGET_BILL_LIST)));
        switch (operate) {
            case "pay":
                //反写易薪代发单分录付款状态（成功或失败）
                this.pay(agentBillList);
                break;
            case "cancelPay":
                //反写易薪代发单分录付款状态为未付款
                this.cancelPay(agentBillList);
                break;
        }
    }

    /**
     * Splits source entry ids into success and failure sets by each entry's e_issuccess flag, and
     * gathers every source bill id. The sets collapse ids that repeat across finance bills.
     */
    private void pay(ArrayList<Object> agentBillList) {
        Set<Long> succeedEntIds = new HashSet<>(16);
        Set<Long> failEntIds = new HashSet<>(16);
        Set<Long> updateBillIds = new HashSet<>(16);
        for (Object value : agentBillList) {
            DynamicObject dyObj = (DynamicObject) value;
            DynamicObjectCollection entry = dyObj.getDynamicObjectCollection("entry");
            for (DynamicObject ent : entry) {
                long srcEntId = ent.getLong("sourceentryid");
                if (ent.getBoolean("e_issuccess")) {
                    succeedEntIds.add(srcEntId);
                } else {
                    failEntIds.add(srcEntId);
                }
                long srcBillId = ent.getLong("sourcebillid");
                updateBillIds.add(srcBillId);
            }
        }
        // Runs in a new transaction of its own. Any exception is logged, rolled back and rethrown.
        TXHandle tx = TX.requiresNew();
        try {
            logger.info("财务工资代发单反写薪资代发单事务开启：{}", new Date());
            // Entry states are written before the header recount in updatePayBill, which reads
            // them to set the counts and the status.
            this.updatePayBillEnt(succeedEntIds, true, false);
            this.updatePayBillEnt(failEntIds, false, false);
            this.updatePayBill(updateBillIds, succeedEntIds, failEntIds);
            logger.info("财务工资代发单反写薪资代发单事务完成：{}", new Date());
        } catch (Exception e) {
            logger.error("财务工资代发单反写薪资代发单付款状态异常");
            logger.error("错误信息为：{}", e.getMessage());
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    private void cancelPay(ArrayList<Object> agentBillList) {
        Set<Long> updateEntIds = new HashSet<>(16);
        Set<Long> updateBillIds = new HashSet<>(16);
        for (Object value : agentBillList) {
            DynamicObject dyObj = (DynamicObject) value;
            DynamicObjectCollection entry = dyObj.getDynamicObjectCollection("entry");
            for (DynamicObject ent : entry) {
                long srcBillId = ent.getLong("sourcebillid");
                long srcEntId = ent.getLong("sourceentryid");
                updateEntIds.add(srcEntId);
                updateBillIds.add(srcBillId);
            }
        }
        // Same transaction handling as pay: on any exception it logs, marks rollback and rethrows,
        // and close always runs.
        TXHandle tx = TX.requiresNew();
        try {
            logger.info("财务工资代发单反写薪资代发单事务开启：{}", new Date());
            // isCancel forces state '0' whatever isSuccess says.
            this.updatePayBillEnt(updateEntIds, false, true);
            // Cancelled entries go in as the failure set with an empty success set, so their pay
            // details are set to the PAYING code rather than PAID.
            this.updatePayBill(updateBillIds, new HashSet<Long>(16), updateEntIds);
            logger.info("财务工资代发单反写薪资代发单事务完成：{}", new Date());
        } catch (Exception e) {
            logger.error("财务工资代发单反写薪资代发单付款状态异常");
            logger.error("错误信息为：{}", e.getMessage());
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }


    /**
     * 反写易薪代发单分录数据，批量更新
     *
     * @param updateEntIds 待反写的易薪代发单分录Ids
     * @param isSuccess    是否是付款成功
     * @param isCancel     是否是取消付款
     */
    public void updatePayBillEnt(Set<Long> updateEntIds, boolean isSuccess, boolean isCancel) {
        logger.info("反写代发单分录开启：{}", new Date());
        // Returns early because an empty set would produce "in ()", which is not valid SQL.
        if (updateEntIds.isEmpty()) {
            logger.info("本次没有需要反写内容");
            logger.info("反写代发单分录结束：{}", new Date());
            return;
        }
        // Flag order: isCancel wins and writes '0'. Otherwise isSuccess gives '1' and false gives
        // '-1'. These are the values that updatePayBill counts.
        StringBuilder stateSql;
        if (isSuccess) {
            stateSql = new StringBuilder("update t_hsas_agencypayent set fpaystate = '1' where fentryid in (");
        } else {
            stateSql = new StringBuilder("update t_hsas_agencypayent set fpaystate = '-1' where fentryid in (");
        }
        if (isCancel) {
            stateSql = new StringBuilder("update t_hsas_agencypayent set fpaystate = '0' where fentryid in (");
        }
        Object[] entryIds = updateEntIds.toArray();
        // Adds one placeholder per id, comma-separated, so three ids give "in (?,?,?)". The id
        // array is then bound as parameters in the same order.
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
        logger.info("反写代发单分录结束：{}", new Date());
    }

    /**
     * 反写单据头数据
     *
     * @param updateBillIds    待更新单据Ids
     * @param succeedEntIds 付款成功的易薪代发单分录Ids
     * @param failEntIds   付款失败的易薪代发单分录Ids
     */
    public void updatePayBill(Set<Long> updateBillIds, Set<Long> succeedEntIds, Set<Long> failEntIds) {
        logger.info("反写代发单单据头开启：{}", new Date());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_agencypaybill");
        String selectProperties = "unpaycount,paidcount,auditstatus,entryentity.id,entryentity.paydetail,entryentity.paystate";
        QFilter filter = new QFilter("id", QCP.in, updateBillIds);
        QFilter[] filters = {filter};
        // Each bill is loaded with all of its entries, not only those in this batch, so the counts
        // cover the whole bill.
        DynamicObject[] bills = helper.query(selectProperties, filters);
        Set<Long> succeedDetailIds = new HashSet<>(16);
        Set<Long> failDetailIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection ents = bill.getDynamicObjectCollection("entryentity");
            // 付款成功的分录数
            int paidCount = 0;
            // 未付款的分录数
            int unpayCount = 0;
            // 付款失败的分录数
            int payFailed = 0;
            for (DynamicObject ent : ents) {
                // Success membership is checked first, so an id in both sets is recorded here only
                // as a success.
                if (succeedEntIds.contains(ent.getLong("id"))) {
                    succeedDetailIds.add(ent.getLong("paydetail.id"));
                } else if (failEntIds.contains(ent.getLong("id"))) {
                    failDetailIds.add(ent.getLong("paydetail.id"));
                }
                // Any paystate other than '1' or '-1', including '0' or null, counts as unpaid.
                String paystate = ent.getString("paystate");
                if (SWCStringUtils.equals("1", paystate)) {
                    paidCount++;
                } else if (SWCStringUtils.equals("-1", paystate)) {
                    payFailed++;
                } else {
                    unpayCount++;
                }
            }
            // Example: entry states 1, 1, -1 give paid 2, failed 1 and unpaid 0, so status K,
            // unpaycount 1 and paidcount 2. States 1, 0 give paid 1 and unpaid 1, so J. States -1,
            // 0 give paid 0, so B.
            if (unpayCount == 0) {
                bill.set("auditstatus", "K");
            } else if (paidCount == 0) {
                bill.set("auditstatus", "B");
            } else {
                bill.set("auditstatus", "J");
            }
            // Failed entries are added into the stored unpaid count, so only successes are kept
            // apart.
            bill.set("unpaycount", unpayCount + payFailed);
            bill.set("paidcount", paidCount);
        }
        helper.update(bills);
        logger.info("反写代发单单据头结束：{}", new Date());
        logger.info("反写发放明细开始：{}", new Date());
        updatePayBillPayDetail(succeedDetailIds, failDetailIds);
        logger.info("反写发放明细结束：{}", new Date());
    }

    /**
     * 更新易薪代发单分录对应的发放明细
     *
     * @param succeedDetailIds 付款成功的易薪代发单分录详情Ids
     * @param failDetailIds   付款失败的易薪代发单分录详情Ids
     */
    public void updatePayBillPayDetail(Set<Long> succeedDetailIds, Set<Long> failDetailIds) {
        Set<Long> caltableIdSet = new HashSet<>(16);
        // The union of both sets drives a single query, and each loaded detail is then matched
        // against the two sets separately.
        Set<Long> updateDetailIds = Sets.newHashSetWithExpectedSize(16);
        updateDetailIds.addAll(succeedDetailIds);
        updateDetailIds.addAll(failDetailIds);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        String selectProperties = "paystate,calpersonid,payedtime";
        QFilter filter = new QFilter("id", QCP.in, updateDetailIds);
        QFilter[] filters = {filter};
        DynamicObject[] details = helper.query(selectProperties, filters);
        for (DynamicObject detail : details) {
            long detailId = detail.getLong("id");
            if (succeedDetailIds.contains(detailId)) {
                detail.set("paystate", PayStateEnum.PAID.getCode());
                detail.set("payedtime", new Date());
                caltableIdSet.add(detail.getLong("calpersonid"));
            }
            // This check is not an else branch, so a detail id in both sets ends with the failure
            // values.
            if (failDetailIds.contains(detailId)) {
                detail.set("paystate", PayStateEnum.PAYING.getCode());
                detail.set("payedtime", null);
                caltableIdSet.add(detail.getLong("calpersonid"));
            }

        }
        helper.update(details);
        // 反写核算列表的付款状态
        AgencyPayWriteBackService agencyPayWriteBackService = new AgencyPayWriteBackService();
        logger.info("反写核算列表数据开始：{}", new Date());
        // Receives the calpersonid of every detail changed here, whether success or failure.
        agencyPayWriteBackService.updateCaltablePayState(caltableIdSet);
        logger.info("反写核算列表数据结束：{}", new Date());

    }
}
