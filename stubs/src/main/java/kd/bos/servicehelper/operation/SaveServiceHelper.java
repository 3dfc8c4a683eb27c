// 金蝶云苍穹平台 kd.bos 替身：保存服务。按 id 新增或更新，更新只写对象持有的字段；持有的分录整体重写。
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SaveServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("taxc");

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject object : dataEntities) {
            DynamicObjectType type = object.getDataEntityType();
            if (object.getLong("id") == 0L) {
                object.set("id", DB.genLongId(type.getTableName()));
            }
            Object id = object.get("id");
            boolean exists = DB.query(ROUTE, "select 1 from " + type.getTableName() + " where fid = ?",
                    new Object[] {id}, rs -> rs.next());
            List<String> columns = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (Map.Entry<String, Object> e : object.getValues().entrySet()) {
                if (!type.getEntries().containsKey(e.getKey()) && !(exists && "id".equals(e.getKey()))) {
                    columns.add(type.getColumn(e.getKey()));
                    params.add(e.getValue());
                }
            }
            if (exists) {
                if (!columns.isEmpty()) {
                    params.add(id);
                    DB.execute(ROUTE, "update " + type.getTableName() + " set " + String.join(" = ?,", columns)
                            + " = ? where fid = ?", params.toArray());
                }
            } else {
                insert(type.getTableName(), columns, params);
            }
            for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
                if (object.getValues().containsKey(entry.getKey())) {
                    saveEntries(entry.getValue(), id, object.getDynamicObjectCollection(entry.getKey()));
                }
            }
        }
        return dataEntities;
    }

    private static void saveEntries(DynamicObjectType type, Object parentId, DynamicObjectCollection rows) {
        DB.execute(ROUTE, "delete from " + type.getTableName() + " where fid = ?", new Object[] {parentId});
        int seq = 1;
        for (DynamicObject row : rows) {
            if (row.getLong("id") == 0L) {
                row.set("id", DB.genLongId(type.getTableName()));
            }
            if (row.get("seq") == null) {
                row.set("seq", seq);
            }
            seq++;
            List<String> columns = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            columns.add("fid");
            params.add(parentId);
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                columns.add(type.getColumn(e.getKey()));
                params.add(e.getValue());
            }
            insert(type.getTableName(), columns, params);
        }
    }

    private static void insert(String table, List<String> columns, List<Object> params) {
        DB.execute(ROUTE, "insert into " + table + " (" + String.join(",", columns) + ") values ("
                + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")", params.toArray());
    }
}
