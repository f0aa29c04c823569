/*
 * Command-line driver that stands in for the calls a host platform would make. It turns a JSON
 * file of bills into agentpaybill objects for the pay or cancel-pay write-back. It also sends a
 * JSON request list to task creation and prints the reply, or runs one synchronous attendance
 * integration for a version.
 */
package kd.swc.hsas.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.attintegrate.AttIntegrateManager;
import kd.swc.hsas.mservice.CasWriteBackServiceImpl;
import kd.swc.hsas.mservice.calpayrolltask.CalPayrolltaskService;

/**
 * 示例：做宿主平台那部分的调用，数据库为系统属性 swc.db.url
 * pay FILE | cancelPay FILE | createTask FILE | integrate VERSION FILECOUNT OPERATOR
 */
public class ExampleMain {
    public static void main(String[] args) throws Exception {
        // With no arguments it falls through to the usage text; a known command with too few
        // arguments fails with an index exception instead.
        switch (args.length == 0 ? "" : args[0]) {
            case "pay":
            case "cancelPay":
                List<DynamicObject> bills = new ArrayList<>();
                for (Object billJson : JSON.parseArray(Files.readString(Path.of(args[1])))) {
                    DynamicObject bill = new DynamicObject("agentpaybill");
                    for (Object entJson : ((JSONObject) billJson).getJSONArray("entry")) {
                        DynamicObject ent = new DynamicObject("agentpaybill.entry");
                        ((JSONObject) entJson).forEach(ent::set);
                        bill.getDynamicObjectCollection("entry").add(ent);
                    }
                    bills.add(bill);
                }
                Map<String, Object> synParam = new HashMap<>(2);
                // The command name itself is the operate value, so only "pay" and "cancelPay"
                // reach the write-back.
                synParam.put("operate", args[0]);
                synParam.put("info", bills.toArray());
                new CasWriteBackServiceImpl().execute(synParam);
                break;
            case "createTask":
                List<Map<String, Object>> params = (List) JSON.parseArray(Files.readString(Path.of(args[1])));
                System.out.println(JSON.toJSONString(new CalPayrolltaskService().createTask(params)));
                break;
            case "integrate":
                AttIntegrateManager manager = new AttIntegrateManager();
                manager.setAsyncModel(false);
                // The arguments are version, file count and operator id; a non-numeric count or id
                // throws NumberFormatException.
                manager.dispatchTask(args[1], Integer.parseInt(args[2]), Long.valueOf(args[3]));
                break;
            default:
                System.err.println("usage: pay FILE | cancelPay FILE | createTask FILE | integrate VERSION FILECOUNT OPERATOR");
                // Exit code 2 marks a usage error.
                System.exit(2);
        }
    }
}
