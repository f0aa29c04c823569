/*
 * Recomputes the pay state of calculation-list rows from their pay details. A row becomes paid
 * only when none of its details is in another state. It reads hsas_paydetail and hsas_caltable
 * through SWCDataServiceHelper and writes all rows back in one update call.
 */
package kd.swc.hsas.business.agencypay;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 代发单付款结果反写服务
 */
public class AgencyPayWriteBackService {
    private static final Log logger = LogFactory.getLog(AgencyPayWriteBackService.class);

    /**
     * 反写核算列表的付款状态：核算人员的发放明细全部已付款时为已付款，否则为付款中
     *
     * @param calPersonIds 核算列表Ids
     */
    public void updateCaltablePayState(Set<Long> calPersonIds) {
        // For an empty set nothing is queried or updated.
        if (calPersonIds.isEmpty()) {
            return;
        }
        DynamicObject[] details = new SWCDataServiceHelper("hsas_paydetail").query("calpersonid,paystate",
                new QFilter[]{new QFilter("calpersonid", QCP.in, calPersonIds)});
        Set<Long> payingIds = new HashSet<>(16);
        for (DynamicObject detail : details) {
            // Any detail whose paystate is not the PAID code, a null state included, marks its
            // calpersonid as still paying. For example, details PAID and PAYING for person 501 put
            // 501 into payingIds.
            if (!PayStateEnum.PAID.getCode().equals(detail.getString("paystate"))) {
                payingIds.add(detail.getLong("calpersonid"));
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] calPersons = helper.query("paystate", new QFilter[]{new QFilter("id", QCP.in, calPersonIds)});
        for (DynamicObject calPerson : calPersons) {
            // A row with no detail at all is never added to payingIds, so it is set to PAID.
            PayStateEnum payState = payingIds.contains(calPerson.getLong("id")) ? PayStateEnum.PAYING : PayStateEnum.PAID;
            calPerson.set("paystate", payState.getCode());
        }
        helper.update(calPersons);
        logger.info("反写核算列表付款状态完成：{}，条数：{}", new Date(), calPersons.length);
    }
}
