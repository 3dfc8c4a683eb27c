/*
 * Recomputes the by-rent property entries of one organisation's property draft for a period given
 * as text. Only entries whose tax item is the by-rent label are replaced; by-value entries stay.
 */
package kd.taxc.tcret.business.taxsource;

import java.sql.Date;

import kd.taxc.tcret.business.accrual.AccrualServiceHelper;

/**
 * 从租计征房产税自动计提
 */
public class HouseRentServiceHelper {

    /**
     * 该组织该所属期的房产税底稿，按出租信息重新计提从租计征分录
     *
     * @param skssqq 所属期起 yyyy-MM-dd
     * @param skssqz 所属期止 yyyy-MM-dd
     * @param taxauthority 主管税务机关，为空时全部出租信息
     */
    public static void gatherHouseRent(String orgId, String skssqq, String skssqz, Long taxauthority) {
        Long org = Long.valueOf(orgId);
        // java.sql.Date.valueOf throws IllegalArgumentException on text not in yyyy-[m]m-[d]d
        // form. The draft is matched on these exact dates.
        Date start = Date.valueOf(skssqq);
        Date end = Date.valueOf(skssqz);
        AccrualServiceHelper.saveDraft(org, "fcs", start, end, AccrualServiceHelper.CZJZ,
                AccrualServiceHelper.queryRentEntries(org, start, end, taxauthority));
    }
}
