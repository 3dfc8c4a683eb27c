// 税务公共库 kd.taxc.bdtaxr 替身：申报表字段类型，取自动态行实体所在表的列类型。
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class DeclareReportHelpService {

    /**
     * 动态行各单元格（实体#行号#字段）的字段类型：DECIMAL 列为 Decimal
     */
    public static Map<String, EntityField> getEntityFieldsByMetadata(DeclareRequestModel requestModel, List<DynamicRowModel> dynRowList) {
        Map<String, EntityField> fields = new HashMap<>();
        for (DynamicRowModel dynRow : dynRowList) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(dynRow.getDynRowNo().split("#")[0]);
            Map<String, String> columnTypes = DB.query(DBRoute.of("taxc"),
                    "select lower(column_name), data_type from information_schema.columns where upper(table_name) = ?",
                    new Object[] {type.getTableName().toUpperCase()}, rs -> {
                        Map<String, String> types = new HashMap<>();
                        while (rs.next()) {
                            types.put(rs.getString(1), rs.getString(2).startsWith("DECIMAL") || rs.getString(2).startsWith("NUMERIC") ? "Decimal" : rs.getString(2));
                        }
                        return types;
                    });
            for (Map<String, String> row : dynRow.getRowList()) {
                for (String key : row.keySet()) {
                    fields.put(key, new EntityField(columnTypes.get(type.getColumn(key.split("#")[2]))));
                }
            }
        }
        return fields;
    }
}
