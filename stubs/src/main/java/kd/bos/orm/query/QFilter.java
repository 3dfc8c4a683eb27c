// 金蝶云苍穹平台 kd.bos 替身：查询条件（=、!=、in、is not null，用 and 连接）。
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        and(field, cp, value);
    }

    public static QFilter isNotNull(String field) {
        return new QFilter(field, "is not null", null);
    }

    public QFilter and(String field, String cp, Object value) {
        conditions.add(new Object[] {field, cp.trim().toLowerCase(), value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * 生成 where 子句，参数放入 params
     */
    public static String toWhere(QFilter[] filters, DynamicObjectType type, String alias, List<Object> params) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                for (Object[] c : filter.conditions) {
                    String column = alias + type.getColumn((String) c[0]);
                    String cp = (String) c[1];
                    if ("is not null".equals(cp) || "is null".equals(cp)) {
                        parts.add(column + " " + cp);
                    } else if ("in".equals(cp)) {
                        Collection<?> values = c[2] instanceof Collection ? (Collection<?>) c[2] : Arrays.asList((Object[]) c[2]);
                        if (values.isEmpty()) {
                            parts.add("1 = 0");
                        } else {
                            parts.add(column + " in (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")");
                            params.addAll(values);
                        }
                    } else {
                        parts.add(column + " " + ("!=".equals(cp) ? "<>" : cp) + " ?");
                        params.add(c[2]);
                    }
                }
            }
        }
        return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
    }
}
