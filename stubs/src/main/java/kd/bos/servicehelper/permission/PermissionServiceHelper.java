// 金蝶云苍穹平台 kd.bos 替身：权限服务，角色权限存于表 t_perm_rolepermitem。
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    /**
     * 追加权限项：持有旧实体旧权限项的角色，也获得新实体的新权限项
     *
     * @param oldEntPerItem2NewMapList 每行 {旧实体, 旧权限项, 新实体, 新权限项, 权限规则}
     * @param processInfo 处理信息
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder processInfo) {
        try {
            for (Object[] row : oldEntPerItem2NewMapList) {
                int count = DB.execute(ROUTE, "insert into t_perm_rolepermitem (froleid, fentitytypeid, fpermitemid)"
                        + " select distinct r.froleid, ?, ? from t_perm_rolepermitem r"
                        + " where r.fentitytypeid = ? and r.fpermitemid = ? and not exists (select 1 from t_perm_rolepermitem n"
                        + " where n.froleid = r.froleid and n.fentitytypeid = ? and n.fpermitemid = ?)",
                        new Object[] {row[2], row[3], row[0], row[1], row[2], row[3]});
                processInfo.append(row[2]).append(' ').append(row[3]).append(": ").append(count).append('\n');
            }
            return new PermResult(true);
        } catch (RuntimeException e) {
            processInfo.append(e.getMessage());
            return new PermResult(false);
        }
    }
}
