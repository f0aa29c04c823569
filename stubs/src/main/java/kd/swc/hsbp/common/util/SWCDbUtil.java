// Stand-in of the platform's SWCDbUtil: SQL on the H2 database of the system property swc.db.url.
package kd.swc.hsbp.common.util;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;

import org.h2.tools.RunScript;

public class SWCDbUtil {
    private static final Set<String> READY_URLS = new HashSet<>();

    public interface SqlCall<T> {
        T apply(Connection connection) throws Exception;
    }

    /**
     * A new connection; the first one to a database creates the stand-ins' tables and the project's schema.
     */
    public static Connection open() {
        String url = System.getProperty("swc.db.url", "jdbc:h2:mem:swc;DB_CLOSE_DELAY=-1");
        try {
            Connection connection = DriverManager.getConnection(url);
            synchronized (READY_URLS) {
                if (READY_URLS.add(url)) {
                    for (String script : new String[]{"stubs-schema.sql", "schema.sql"}) {
                        URL resource = SWCDbUtil.class.getClassLoader().getResource(script);
                        RunScript.execute(connection, new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8));
                    }
                }
            }
            return connection;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the call on the thread's transaction, or else on a connection of its own.
     */
    public static <T> T call(SqlCall<T> call) {
        try {
            Connection txConnection = TX.current();
            if (txConnection != null) {
                return call.apply(txConnection);
            }
            try (Connection connection = open()) {
                return call.apply(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The route argument is ignored and every call goes to the single H2 database, unlike the
     * platform, where the route picks which database the SQL runs on.
     */
    public static int update(String route, String sql, Object[] params) {
        return call(connection -> execute(connection, sql, params));
    }

    public static int execute(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    /**
     * The rows as maps of lower-case column labels.
     */
    public static List<Map<String, Object>> query(Connection connection, String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(connection, sql, params); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            boolean utilDate = param instanceof Date && !(param instanceof java.sql.Date);
            statement.setObject(i + 1, utilDate ? new Timestamp(((Date) param).getTime()) : param);
        }
        return statement;
    }
}
