// 金蝶云苍穹平台 kd.bos 替身：实体类型，取自资源 metadata/*.properties（实体对应的表、分录、引用和特殊列名）。
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class DynamicObjectType {

    private final String name;
    private final String tableName;
    private final boolean entry;
    /** 字段 -> 列，只记列名不是 f+字段的 */
    private final Map<String, String> columns = new HashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private final Map<String, String> refs = new HashMap<>();

    private DynamicObjectType(String name, String tableName, boolean entry) {
        this.name = name;
        this.tableName = tableName;
        this.entry = entry;
    }

    public static DynamicObjectType of(String name, Properties meta) {
        String table = meta.getProperty(name);
        if (table == null) {
            return null;
        }
        DynamicObjectType type = new DynamicObjectType(name, table, false);
        for (String key : meta.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && parts[0].equals(name)) {
                String value = meta.getProperty(key);
                if ("col".equals(parts[1])) {
                    type.columns.put(parts[2], value);
                } else if ("entry".equals(parts[1])) {
                    type.entries.put(parts[2], new DynamicObjectType(parts[2], value, true));
                } else if ("ref".equals(parts[1])) {
                    type.refs.put(parts[2], value);
                }
            }
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isEntry() {
        return entry;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** 字段所引用的实体 */
    public String getRef(String field) {
        return refs.get(field);
    }

    public String getColumn(String field) {
        if ("id".equals(field)) {
            return entry ? "fentryid" : "fid";
        }
        return columns.getOrDefault(field, "f" + field);
    }

    public String getField(String column) {
        String col = column.toLowerCase();
        if (col.equals(entry ? "fentryid" : "fid")) {
            return "id";
        }
        for (Map.Entry<String, String> e : columns.entrySet()) {
            if (e.getValue().equalsIgnoreCase(col)) {
                return e.getKey();
            }
        }
        return col.startsWith("f") ? col.substring(1) : col;
    }
}
