// 金蝶云苍穹平台 kd.bos 替身：数据库访问，落在一个 H2 数据库上（地址取系统属性 tcret.db.url）。
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.RunScript;

import kd.bos.db.tx.TX;

public class DB {

    /** 首次连接时执行的建表脚本：平台及其他应用的表，本应用的表 */
    private static final String[] SCRIPTS = {"dbscripts/platform.sql", "dbscripts/tcret.sql"};

    private static final Set<String> READY = ConcurrentHashMap.newKeySet();

    public static String url() {
        return System.getProperty("tcret.db.url", "jdbc:h2:./data/tcret;DB_CLOSE_DELAY=-1");
    }

    /**
     * 新开连接；该地址在本进程内首次连接时建立缺少的表
     */
    public static Connection openConnection() throws SQLException {
        String url = url();
        Connection conn = DriverManager.getConnection(url, "sa", "");
        if (READY.add(url)) {
            for (String script : SCRIPTS) {
                try (InputStream in = DB.class.getClassLoader().getResourceAsStream(script)) {
                    if (in != null) {
                        RunScript.execute(conn, new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    READY.remove(url);
                    conn.close();
                    throw new SQLException(script, e);
                }
            }
        }
        return conn;
    }

    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    /** 事务内使用事务的连接，否则用一个自动提交的新连接 */
    private static <T> T withConnection(Work<T> work) {
        Connection txConn = TX.currentConnection();
        try {
            if (txConn != null) {
                return work.run(txConn);
            }
            try (Connection conn = openConnection()) {
                return work.run(conn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object value = params[i];
                if (value instanceof java.util.Date && !(value instanceof java.sql.Date)) {
                    value = new java.sql.Timestamp(((java.util.Date) value).getTime());
                }
                ps.setObject(i + 1, value);
            }
        }
    }

    /**
     * The route argument is never read here: every call runs on the one H2 database from url(),
     * whereas the platform's DB picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        execute(route, sql, null);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return !getColumnNames(route, tableName).isEmpty();
    }

    /**
     * 表的列名（小写）；表不存在时为空
     */
    public static Set<String> getColumnNames(DBRoute route, String tableName) {
        return query(route, "select column_name from information_schema.columns where upper(table_name) = ?",
                new Object[] {tableName.toUpperCase()}, rs -> {
                    Set<String> names = new TreeSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toLowerCase());
                    }
                    return names;
                });
    }

    /**
     * 取一个全局唯一的长整型 id（所有表共用一个序列）
     */
    public static long genLongId(String tableName) {
        return query(DBRoute.of("sys"), "select next value for t_id_seq", rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(genLongId(tableName));
        }
        return ids;
    }
}
