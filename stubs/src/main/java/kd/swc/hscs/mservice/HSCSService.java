// Stand-in of the salary calculation engine's IHSCSService (hscs): the engine is not rebuilt, so pre-tax
// calculation gives one result map per calc person, built from its input.
package kd.swc.hscs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HSCSService {
    public List<Map<String, Object>> salaryCalPreTax(Long taskId, List<Long> calPersonIds) {
        List<Map<String, Object>> results = new ArrayList<>(calPersonIds.size());
        for (Long calPersonId : calPersonIds) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("caltaskid", taskId);
            result.put("calpersonid", calPersonId);
            results.add(result);
        }
        return results;
    }
}
