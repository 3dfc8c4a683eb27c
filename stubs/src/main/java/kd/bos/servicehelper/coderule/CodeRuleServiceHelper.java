// 金蝶云苍穹平台 kd.bos 替身：编码规则，每个实体一个流水号（表 t_bos_coderule）。
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CodeRuleServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    /**
     * In this stub, dataObject and orgId are ignored. The number is the upper-cased entity number,
     * a dash and a six-digit counter kept per entity, so the first call gives the entity number
     * followed by -000001. The platform instead builds the number from the coding rule configured
     * for the entity.
     */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        if (DB.execute(ROUTE, "update t_bos_coderule set fvalue = fvalue + 1 where fentity = ?", new Object[] {entityNumber}) == 0) {
            DB.execute(ROUTE, "insert into t_bos_coderule (fentity, fvalue) values (?, 1)", new Object[] {entityNumber});
        }
        long value = DB.query(ROUTE, "select fvalue from t_bos_coderule where fentity = ?", new Object[] {entityNumber}, rs -> {
            rs.next();
            return rs.getLong(1);
        });
        return entityNumber.toUpperCase() + "-" + String.format("%06d", value);
    }
}
