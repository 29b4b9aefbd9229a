// Replacement for the sibling module's raw-SQL helper (kd.swc.hsbp): runs the SQL for real on an embedded H2 database
// of the route, filled with the store's table records (entities named like tables, e.g. T_HCDM_SALARYSTDITEM).
package kd.swc.hsbp.common.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.host.Store;

public class SWCDbUtil {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // Unlike the real helper, which runs the SQL on the database behind the given route, this
        // stub opens an in-memory H2 database named after the route key. On each call it creates
        // and fills a table for every store entity named like T_ followed by capitals, digits or
        // underscores, and only then runs the query against it.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey())) {
            for (String table : Store.entities()) {
                if (table.matches("T_[A-Z0-9_]+")) {
                    load(conn, table, Store.query(table));
                }
            }
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("sql on " + route.getRouteKey() + ": " + e.getMessage(), e);
        }
    }

    /** Creates the table with a column per field the records carry (typed by the first value) and inserts the rows. */
    private static void load(Connection conn, String table, List<DynamicObject> records) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            record.rawValues().forEach((k, v) -> {
                if (v != null && !columns.containsKey(k)) {
                    columns.put(k, v instanceof Number && !(v instanceof java.math.BigDecimal) ? "BIGINT"
                            : v instanceof Number ? "DECIMAL(30,10)" : v instanceof Boolean ? "BOOLEAN" : "VARCHAR");
                }
            });
        }
        List<String> names = new ArrayList<>(columns.keySet());
        StringBuilder ddl = new StringBuilder("CREATE TABLE " + table + " (");
        names.forEach(n -> ddl.append(n).append(' ').append(columns.get(n)).append(','));
        try (Statement st = conn.createStatement()) {
            st.execute(ddl.substring(0, ddl.length() - 1) + ")");
        }
        String insert = "INSERT INTO " + table + " (" + String.join(",", names) + ") VALUES ("
                + String.join(",", names.stream().map(n -> "?").toList()) + ")";
        try (PreparedStatement ps = conn.prepareStatement(insert)) {
            for (DynamicObject record : records) {
                for (int i = 0; i < names.size(); i++) {
                    ps.setObject(i + 1, record.rawValues().get(names.get(i)));
                }
                ps.executeUpdate();
            }
        }
    }
}
