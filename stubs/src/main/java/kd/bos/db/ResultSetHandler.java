// 金蝶云苍穹平台 kd.bos 替身：结果集处理器。
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
