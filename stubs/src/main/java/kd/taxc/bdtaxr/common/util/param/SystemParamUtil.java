// 税务公共库 kd.taxc.bdtaxr 替身：系统参数，取自表 t_bdtaxr_sysparam，未设置时为 false。
package kd.taxc.bdtaxr.common.util.param;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class SystemParamUtil {

    public static boolean getZeroDeclareParameter(String appId, String key, Long orgId) {
        List<Map<String, Object>> rows = DBUtils.query("select fvalue from t_bdtaxr_sysparam where fappid = ? and fkey = ? and forgid = ?",
                new Object[] {appId, key, orgId});
        return !rows.isEmpty() && ("true".equals(rows.get(0).get("FVALUE")) || "1".equals(rows.get(0).get("FVALUE")));
    }
}
