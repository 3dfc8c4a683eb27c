// 税务公共库 kd.taxc.bdtaxr 替身：SQL 工具，行以大写列名为键。
package kd.taxc.bdtaxr.common.util.db;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBUtils {

    private static final String DB_KEY = "taxc";

    public static List<Map<String, Object>> query(String dbKey, String sql, Object[] params) {
        return DB.query(DBRoute.of(dbKey), sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static List<Map<String, Object>> query(String sql) {
        return query(DB_KEY, sql, null);
    }

    public static List<Map<String, Object>> query(String sql, Object[] params) {
        return query(DB_KEY, sql, params);
    }

    public static List<Map<String, Object>> query(String dbKey, String sql) {
        return query(dbKey, sql, null);
    }

    public static void execute(String sql) {
        DB.execute(DBRoute.of(DB_KEY), sql);
    }

    public static void execute(String sql, Object[] params) {
        DB.execute(DBRoute.of(DB_KEY), sql, params);
    }

    public static void executeBatch(String sql, List<Object[]> params) {
        executeBatch(DB_KEY, sql, params);
    }

    public static void executeBatch(String dbKey, String sql, List<Object[]> params) {
        DB.executeBatch(DBRoute.of(dbKey), sql, params);
    }

    public static long getLongId(String tableName) {
        return DB.genLongId(tableName);
    }
}
