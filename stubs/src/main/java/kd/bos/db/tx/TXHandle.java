// 金蝶云苍穹平台 kd.bos 替身：事务句柄，close 时提交，标记回滚后 close 时回滚。
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final Connection conn;
    private final TXHandle outer;
    /** 加入的外层事务；为空表示本句柄拥有事务 */
    private final TXHandle joined;
    private boolean rollback;

    TXHandle(Connection conn, TXHandle outer) {
        this.conn = conn;
        this.outer = outer;
        this.joined = null;
    }

    TXHandle(TXHandle joined) {
        this.conn = joined.conn;
        this.outer = null;
        this.joined = joined;
    }

    Connection connection() {
        return conn;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (joined != null) {
            return;
        }
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
            conn.close();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            TX.restore(outer);
        }
    }
}
