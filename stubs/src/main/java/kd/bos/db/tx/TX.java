// 金蝶云苍穹平台 kd.bos 替身：事务。同一线程在事务内的语句共用事务的连接。
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    /** 已有事务时加入，否则开启新事务 */
    public static TXHandle required() {
        TXHandle current = CURRENT.get();
        return current == null ? requiresNew() : new TXHandle(current);
    }

    /** 总是开启新事务，结束后恢复外层事务 */
    public static TXHandle requiresNew() {
        try {
            Connection conn = DB.openConnection();
            conn.setAutoCommit(false);
            TXHandle handle = new TXHandle(conn, CURRENT.get());
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static Connection currentConnection() {
        TXHandle current = CURRENT.get();
        return current == null ? null : current.connection();
    }

    static void restore(TXHandle outer) {
        if (outer == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(outer);
        }
    }
}
