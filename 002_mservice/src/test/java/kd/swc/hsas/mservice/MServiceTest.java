/*
 * Exercises the service layer against a fresh in-memory H2 database per test. It covers the pay
 * and cancel-pay write-back through CasWriteBackServiceImpl, and task creation with
 * pre-calculation through CalPayrolltaskService. execute builds the agentpaybill objects the
 * write-back reads, load runs a seed script, and rows renders a query result as text for
 * comparison.
 */
package kd.swc.hsas.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.mservice.calpayrolltask.CalPayrolltaskService;
import kd.swc.hsbp.common.util.SWCDbUtil;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 发放明细和核算人员的付款状态码：PAYING 1、PAID 2
 */
class MServiceTest {

    @BeforeEach
    void newDatabase() {
        // Only the URL is set here; each test loads its own seed script into the new database.
        System.setProperty("swc.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    @Test
    void payAndCancelPayWriteBack() throws Exception {
        load("pay.sql");
        // Entries 11 and 12 succeed and 13 fails. The two paid details get a paid time and code 2.
        // The calculation row whose details are all paid turns PAID (2), and the other stays
        // PAYING (1).
        execute("pay", 11, true, 12, true, 13, false);
        assertEquals("[{fpaystate=1}, {fpaystate=1}, {fpaystate=-1}]", rows("select fpaystate from t_hsas_agencypayent order by fentryid"));
        assertEquals("[{fauditstatus=K, fpaidcount=2, funpaycount=1}]", rows("select fauditstatus, fpaidcount, funpaycount from t_hsas_agencypaybill"));
        assertEquals("[{fpaystate=2, payed=true}, {fpaystate=2, payed=true}, {fpaystate=1, payed=false}]",
                rows("select fpaystate, fpayedtime is not null payed from t_hsas_paydetail order by fid"));
        assertEquals("[{fpaystate=2}, {fpaystate=1}]", rows("select fpaystate from t_hsas_caltable order by fid"));

        // Cancel-pay over the same entries clears every paid time and puts all pay details and
        // calculation rows back to PAYING (1).
        execute("cancelPay", 11, true, 12, true, 13, false);
        assertEquals("[{fpaystate=0}, {fpaystate=0}, {fpaystate=0}]", rows("select fpaystate from t_hsas_agencypayent order by fentryid"));
        assertEquals("[{fauditstatus=B, funpaycount=3}]", rows("select fauditstatus, funpaycount from t_hsas_agencypaybill"));
        assertEquals("[{fpaystate=1, n=3}]", rows("select fpaystate, count(*) n from t_hsas_paydetail where fpayedtime is null group by 1"));
        assertEquals("[{fpaystate=1}, {fpaystate=1}]", rows("select fpaystate from t_hsas_caltable order by fid"));

        // 部分付款：单据为 J，核算人员 501 只有一条明细已付款，仍为付款中
        execute("pay", 11, true);
        assertEquals("[{fauditstatus=J}]", rows("select fauditstatus from t_hsas_agencypaybill"));
        assertEquals("[{fpaystate=1}, {fpaystate=1}]", rows("select fpaystate from t_hsas_caltable order by fid"));
    }

    @Test
    void createTaskCalculatesAndDeletesHiddenCommonTask() throws Exception {
        load("integrate.sql");
        List<Map<String, Object>> params = (List) JSON.parseArray(Files.readString(Path.of("../example/tasks.json")));
        // Results are keyed by uniqueCode, and Collectors.toMap throws on a duplicate key, so the
        // codes in the request file must be distinct.
        Map<Object, Map<String, Object>> results = ((List<Map<String, Object>>) new CalPayrolltaskService().createTask(params).get("data"))
                .stream().collect(Collectors.toMap(result -> result.get("uniqueCode"), result -> result));
        // A request without periodId fails with exactly the message that checkCreateTaskParams
        // builds.
        assertEquals(List.of(false, "缺少参数：periodId"), List.of(results.get("noperiod").get("success"), results.get("noperiod").get("message")));
        assertEquals(List.of(true, 2), List.of(results.get("hidden").get("success"), ((List<?>) results.get("hidden").get("result")).size()));
        assertEquals(List.of(true, 1), List.of(results.get("visible").get("success"), ((List<?>) results.get("visible").get("result")).size()));
        // The nofile request fails with a creation message rather than a parameter message, so it
        // passed the parameter check.
        assertEquals(List.of(false, "创建任务或人员薪资档案添加核算名单失败。"),
                List.of(results.get("nofile").get("success"), results.get("nofile").get("message")));

        // 隐藏的通用任务及其核算名单异步删除
        String tasks = "select ftasktype from t_hsas_calpayrolltask order by fid";
        // Deletion is asynchronous, so the test polls up to 50 times at 100 ms each, about five
        // seconds, until no task of type "0" remains.
        for (int i = 0; i < 50 && rows(tasks).contains("=0"); i++) {
            Thread.sleep(100);
        }
        assertEquals("[{ftasktype=1}, {ftasktype=1}]", rows(tasks));
        // The hidden task's two list rows are deleted with it, which leaves one row.
        assertEquals("[{n=1}]", rows("select count(*) n from t_hsas_caltable"));

        // 创建任务出错：success 为 false
        SWCDbUtil.update(null, "drop table t_hsas_caltable", new Object[0]);
        assertEquals(false, new CalPayrolltaskService().createTask(params).get("success"));
    }

    private static void execute(String operate, Object... entryIdAndSuccess) {
        DynamicObject bill = new DynamicObject("agentpaybill");
        // Arguments come in pairs of source entry id and success flag; an odd count reads past the
        // end of the array.
        for (int i = 0; i < entryIdAndSuccess.length; i += 2) {
            DynamicObject ent = new DynamicObject("agentpaybill.entry");
            // Every entry points at source bill 1, so all pairs refer to one agency pay bill.
            ent.set("sourcebillid", 1L);
            ent.set("sourceentryid", entryIdAndSuccess[i]);
            ent.set("e_issuccess", entryIdAndSuccess[i + 1]);
            bill.getDynamicObjectCollection("entry").add(ent);
        }
        Map<String, Object> synParam = new HashMap<>(2);
        synParam.put("operate", operate);
        // The bills are passed under info as an Object array, the same shape ExampleMain builds.
        synParam.put("info", new Object[]{bill});
        new CasWriteBackServiceImpl().execute(synParam);
    }

    private static void load(String file) throws Exception {
        String sql = Files.readString(Path.of("../example", file));
        SWCDbUtil.call(connection -> RunScript.execute(connection, new StringReader(sql)));
    }

    private static String rows(String sql) {
        return SWCDbUtil.call(connection -> SWCDbUtil.query(connection, sql)).toString();
    }
}
