// 金蝶云苍穹平台 kd.bos 替身：业务数据服务（读取、新建动态对象）。
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * 按条件读取，只带所列字段
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> columns = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String field : ("id," + selectProperties).split(",")) {
            String name = field.trim();
            if (!names.contains(name)) {
                names.add(name);
                columns.add(type.getColumn(name));
            }
        }
        List<Object> params = new ArrayList<>();
        String sql = "select " + String.join(",", columns) + " from " + type.getTableName()
                + QFilter.toWhere(filters, type, "", params) + " order by fid";
        return QueryServiceHelper.read(type, sql, params.toArray(), names).toArray(new DynamicObject[0]);
    }

    /**
     * 按 id 读取整张单据，含分录
     */
    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        if (pkIds.length == 0) {
            return new DynamicObject[0];
        }
        String marks = String.join(",", Collections.nCopies(pkIds.length, "?"));
        List<DynamicObject> rows = QueryServiceHelper.read(type,
                "select * from " + type.getTableName() + " where fid in (" + marks + ") order by fid", pkIds, null);
        for (DynamicObject row : rows) {
            for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
                row.getDynamicObjectCollection(entry.getKey()).addAll(QueryServiceHelper.read(entry.getValue(),
                        "select * from " + entry.getValue().getTableName() + " where fid = ? order by fseq, fentryid",
                        new Object[] {row.get("id")}, null));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pkId, String entityName) {
        DynamicObject[] rows = load(new Object[] {pkId}, EntityMetadataCache.getDataEntityType(entityName));
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
