/*
 * Lists the stamp duty tax items registered for the given organisations and valid on a date, with
 * rate, tax limit and zh_CN name.
 */
package kd.taxc.tcret.business.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 申报应税列表
 */
public class DeclareItemServiceHelper {

    /**
     * 组织登记的、在该日期有效的印花税税目 {ORGID, TAXITEMID, TAXITEMNAME, RATE, TAXLIMIT}
     */
    public static List<Map<String, Object>> queryDeclareTaxableList(List<Long> orgIds, Date date) {
        // A null or empty list returns a new empty list without querying, which also avoids
        // building an empty "in ()" clause.
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Parameter order must match the SQL: one per organisation id for the IN placeholders,
        // then the date for the effective check, then the date for the expiry check.
        List<Object> params = new ArrayList<>(orgIds);
        params.add(date);
        params.add(date);
        // A null effective or expiry date counts as open-ended. Rows come grouped by organisation
        // in registration entry order.
        return DBUtils.query("select m.forgid as orgid, e.ftaxrateid as taxitemid, l.fname as taxitemname, r.frate as rate, e.fperiod as taxlimit"
                + " from t_tctb_tax_main m inner join t_tctb_yhs_entry e on e.fid = m.fid"
                + " left join t_tpo_tcsd_taxrateentry r on r.fentryid = e.ftaxrateid"
                + " left join t_tpo_tcsd_taxrateentry_l l on l.fentryid = e.ftaxrateid and l.flocaleid = 'zh_CN'"
                + " where m.forgid in (" + String.join(",", Collections.nCopies(orgIds.size(), "?")) + ")"
                + " and (e.feffectivedate is null or e.feffectivedate <= ?) and (e.fexpirydate is null or e.fexpirydate >= ?)"
                + " order by m.forgid, e.fseq, e.fentryid", params.toArray());
    }
}
