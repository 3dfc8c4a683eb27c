// 金蝶云苍穹平台 kd.bos 替身：查询服务。"a, entryentity.b as c" 对每条分录给一行。
package kd.bos.servicehelper;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> columns = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String join = "";
        for (String item : selectFields.split(",")) {
            String[] pathAlias = item.trim().split("\\s+(?i)as\\s+");
            String path = pathAlias[0].trim();
            names.add(pathAlias.length > 1 ? pathAlias[1].trim() : path);
            int dot = path.indexOf('.');
            DynamicObjectType entry = dot < 0 ? null : type.getEntries().get(path.substring(0, dot));
            if (entry != null) {
                columns.add("e." + entry.getColumn(path.substring(dot + 1)));
                join = " left join " + entry.getTableName() + " e on e.fid = m.fid";
            } else {
                // 引用字段只取其 id
                columns.add("m." + type.getColumn(dot < 0 ? path : path.substring(0, dot)));
            }
        }
        List<Object> params = new ArrayList<>();
        String sql = "select " + String.join(",", columns) + " from " + type.getTableName() + " m" + join
                + QFilter.toWhere(filters, type, "m.", params) + " order by m.fid";
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(read(null, sql, params.toArray(), names));
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 读出行：names 为空时按实体类型由列名得字段名
     */
    static List<DynamicObject> read(DynamicObjectType type, String sql, Object[] params, List<String> names) {
        return DB.query(DBRoute.of("taxc"), sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String name = names != null ? names.get(i - 1) : type.getField(md.getColumnLabel(i));
                    if (!(type != null && type.isEntry() && "fid".equalsIgnoreCase(md.getColumnLabel(i)))) {
                        row.set(name, rs.getObject(i));
                    }
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
