/*
 * Test helpers: fresh points the tcret.db.url property at a new H2 in-memory database, load runs
 * statements one by one, query returns rows, and service casts a ServiceFactory lookup.
 */
package kd.taxc.tcret;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcret.servicehelper.ServiceFactory;

/**
 * 测试数据：每个测试一个新的内存库，用 SQL 装入自己的行
 */
public class Rows {

    private static int count;

    /** 换一个新的内存库，首次连接时建表 */
    public static void fresh() {
        // The counter gives each test its own database name, and DB_CLOSE_DELAY=-1 keeps that
        // database alive between connections.
        System.setProperty("tcret.db.url", "jdbc:h2:mem:tcret" + (++count) + ";DB_CLOSE_DELAY=-1");
    }

    public static void load(String... statements) {
        for (String sql : statements) {
            DBUtils.execute(sql);
        }
    }

    public static List<Map<String, Object>> query(String sql) {
        return DBUtils.query(sql);
    }

    @SuppressWarnings("unchecked")
    public static <T> T service(String name) {
        return (T) ServiceFactory.getService(name);
    }
}
