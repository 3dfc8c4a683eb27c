/*
 * Reads the land summary rows of one return, adding each land's number and zh_CN name; the left
 * joins keep rows whose land record is missing.
 */
package kd.taxc.tcret.business.taxsource;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 城镇土地使用税税源
 */
public class TdsTaxSourceServiceHelper {

    /**
     * 申报表的土地税源汇总行，带土地编号和名称
     */
    public static List<Map<String, Object>> getTdsTaxSourceInfoBySbbId(Long sbbId) {
        return DBUtils.query("select s.*, b.fnumber as flandnumber, l.fname as flandname from t_tcret_pbt_tds_sum s"
                + " left join t_tdm_tds_basic_info b on b.fid = s.fsourceid"
                + " left join t_tdm_tds_basic_info_l l on l.fid = b.fid and l.flocaleid = 'zh_CN'"
                + " where s.fsbbid = ? order by s.fid", new Object[] {sbbId});
    }
}
