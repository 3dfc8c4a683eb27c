// 金蝶云苍穹平台 kd.bos 替身：数据库路由，所有路由都指向同一个 H2 数据库。
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
