// Stand-in of the platform's SWCDataServiceHelper: the entity's rows on H2. The schema's table comments
// name the entity ("hsas_paydetail") or entry ("hsas_agencypaybill.entryentity") that a table holds.
package kd.swc.hsbp.business.servicehelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCDbUtil;

public class SWCDataServiceHelper {
    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    /**
     * Every property of the matched headers, with all their entry rows.
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        // selectProperties is ignored here, so every column of the header and entry tables is
        // loaded, unlike the platform's helper, which loads only the listed properties.
        return SWCDbUtil.call(connection -> {
            Map<String, String> tables = tables(connection);
            List<Object> params = new ArrayList<>();
            String where = where(filters, params);
            Map<Long, DynamicObject> headers = new LinkedHashMap<>();
            for (Map<String, Object> row : SWCDbUtil.query(connection, "select * from " + tables.get(entityName) + where + " order by fid", params.toArray())) {
                DynamicObject header = toObject(entityName, row, "fid");
                headers.put(header.getLong("id"), header);
            }
            for (Map.Entry<String, String> table : tables.entrySet()) {
                if (!table.getKey().startsWith(entityName + ".")) {
                    continue;
                }
                String entryName = table.getKey().substring(entityName.length() + 1);
                String sql = "select * from " + table.getValue() + " where fid in (select fid from " + tables.get(entityName) + where + ") order by fentryid";
                for (Map<String, Object> row : SWCDbUtil.query(connection, sql, params.toArray())) {
                    headers.get((Long) row.get("fid")).getDynamicObjectCollection(entryName).add(toObject(table.getKey(), row, "fentryid"));
                }
            }
            return headers.values().toArray(new DynamicObject[0]);
        });
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] result = query(selectProperties, filters);
        return result.length == 0 ? null : result[0];
    }

    public int count(QFilter[] filters) {
        return SWCDbUtil.call(connection -> {
            List<Object> params = new ArrayList<>();
            String sql = "select count(*) cnt from " + tables(connection).get(entityName) + where(filters, params);
            return ((Number) SWCDbUtil.query(connection, sql, params.toArray()).get(0).get("cnt")).intValue();
        });
    }

    /**
     * Inserts an object without an id, setting a new one on it, and updates the others.
     */
    public void save(DynamicObject[] objects) {
        SWCDbUtil.call(connection -> {
            String table = tables(connection).get(entityName);
            List<String> columns = SWCDbUtil.query(connection, "select column_name from information_schema.columns where table_name = ?", table)
                    .stream().map(row -> row.get("column_name").toString().toLowerCase()).collect(Collectors.toList());
            for (DynamicObject object : objects) {
                boolean insert = object.getLong("id") == 0;
                if (insert) {
                    object.set("id", SWCDbUtil.query(connection, "select next value for t_swc_id_seq id").get(0).get("id"));
                }
                List<String> names = new ArrayList<>();
                List<Object> params = new ArrayList<>();
                for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
                    if (columns.contains("f" + value.getKey()) && !"id".equals(value.getKey())) {
                        names.add("f" + value.getKey());
                        params.add(value.getValue());
                    }
                }
                params.add(object.getLong("id"));
                String sql = insert
                        ? "insert into " + table + " (" + String.join(",", names) + ",fid) values (" + "?,".repeat(names.size()) + "?)"
                        : "update " + table + " set " + names.stream().map(name -> name + " = ?").collect(Collectors.joining(",")) + " where fid = ?";
                SWCDbUtil.execute(connection, sql, params.toArray());
            }
            return null;
        });
    }

    public void saveOne(DynamicObject object) {
        save(new DynamicObject[]{object});
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void delete(QFilter[] filters) {
        SWCDbUtil.call(connection -> {
            List<Object> params = new ArrayList<>();
            return SWCDbUtil.execute(connection, "delete from " + tables(connection).get(entityName) + where(filters, params), params.toArray());
        });
    }

    private static Map<String, String> tables(Connection connection) throws SQLException {
        Map<String, String> tables = new HashMap<>();
        for (Map<String, Object> row : SWCDbUtil.query(connection, "select table_name, remarks from information_schema.tables where remarks <> ''")) {
            tables.put(row.get("remarks").toString(), row.get("table_name").toString());
        }
        return tables;
    }

    private static String where(QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters) {
            conditions.add(filter.toSql(params));
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    /**
     * Column "fx" is property "x"; idColumn is property "id", and an entry row's parent id is left out.
     */
    private static DynamicObject toObject(String name, Map<String, Object> row, String idColumn) {
        DynamicObject object = new DynamicObject(name);
        for (Map.Entry<String, Object> column : row.entrySet()) {
            if (column.getKey().equals(idColumn)) {
                object.set("id", column.getValue());
            } else if (!"fid".equals(column.getKey())) {
                object.set(column.getKey().substring(1), column.getValue());
            }
        }
        return object;
    }
}
