/*
 * Gathers the source detail of one return under four keys: the two property summary tables read
 * directly, land summary rows with land number and name, and stamp duty sources from
 * YhsTaxSourceServiceHelper.
 */
package kd.taxc.tcret.business.taxsource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 财行税申报表的税源明细
 */
public class CcxwsTaxSourceDetailServiceHelper {

    /**
     * {fcscj: 从价计征汇总行, fcscz: 从租计征汇总行, cztdsys: 土地汇总行, yhs: 印花税税源}
     */
    public static Map<String, List<Map<String, Object>>> getTaxSourceDetailBySbbId(Long sbbId) {
        // LinkedHashMap keeps the keys in the order fcscj, fcscz, cztdsys, yhs, and each is
        // present even when its list is empty.
        Map<String, List<Map<String, Object>>> detail = new LinkedHashMap<>();
        detail.put("fcscj", DBUtils.query("select * from t_tcret_pbt_fcs_price_sum where fsbbid = ? order by fid", new Object[] {sbbId}));
        detail.put("fcscz", DBUtils.query("select * from t_tcret_pbt_fcs_hire_sum where fsbbid = ? order by fid", new Object[] {sbbId}));
        detail.put("cztdsys", TdsTaxSourceServiceHelper.getTdsTaxSourceInfoBySbbId(sbbId));
        detail.put("yhs", YhsTaxSourceServiceHelper.getYhsTaxSourceInfoBySbbId(sbbId));
        return detail;
    }
}
