// Stand-in of the attendance system's ISalaryIntegrationService (wtc/wtis), on its table t_wtis_attresult.
package kd.wtc.wtis.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.util.SWCDbUtil;

public class SalaryIntegrationService {
    /**
     * The version's distinct att file ids, ascending, at the 0-based positions start..end inclusive.
     */
    public List<Long> pullAttfile(Map<String, Object> param) {
        int start = (Integer) param.get("start");
        int end = (Integer) param.get("end");
        return SWCDbUtil.call(connection -> {
            List<Long> attFileIds = new ArrayList<>();
            for (Map<String, Object> row : SWCDbUtil.query(connection, "select distinct fattfileid from t_wtis_attresult where fversion = ?"
                    + " order by fattfileid limit ? offset ?", param.get("version"), end - start + 1, start)) {
                attFileIds.add((Long) row.get("fattfileid"));
            }
            return attFileIds;
        });
    }

    /**
     * The rows of the version's given att files.
     */
    public List<Map<String, Object>> pullAttData(Map<String, Object> param) {
        List<?> attFileIds = (List<?>) param.get("attfileids");
        List<Object> params = new ArrayList<>(attFileIds);
        params.add(0, param.get("version"));
        String sql = "select fattfileid attfileid, femployee employee, fdepemp depemp, fdate \"date\", fattitem attitem, fvalue \"value\""
                + " from t_wtis_attresult where fversion = ? and fattfileid in (" + String.join(",", Collections.nCopies(attFileIds.size(), "?")) + ")";
        return SWCDbUtil.call(connection -> SWCDbUtil.query(connection, sql, params.toArray()));
    }

    /**
     * Records each att file's integration state (results: attfileid, state) on its rows.
     */
    public void writeBackAttfile(Map<String, Object> param) {
        for (Map<String, Object> result : (List<Map<String, Object>>) param.get("results")) {
            SWCDbUtil.update(null, "update t_wtis_attresult set fintegstate = ? where fversion = ? and fattfileid = ?",
                    new Object[]{result.get("state"), param.get("version"), result.get("attfileid")});
        }
    }
}
