/*
 * Fills in the missing tax source id and tax limit on accrual entry rows whose tax source is zero
 * or null, by matching each row to a record in a source table. The upgrade hook calls update(),
 * which runs updateTable six times, two passes per source table: one matches on a number or
 * contract number, the other on the zh_CN name. Each pass reads the still-unlinked entries and all
 * source records, keys the source records by organization plus match value, and batch-updates the
 * matched entries inside a transaction. Because each pass re-queries only unlinked rows, a name
 * pass touches only rows that the number pass before it left unmatched.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * @Description fcs从价从租及tds计提明细税源信息补充
 */
public class FcsAccrualdetailUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(FcsAccrualdetailUpgradeService.class);
    /**
     * The %s placeholder receives the tax item label from update(), so only tax-type-7 entries of
     * that item whose tax source is zero or null are returned.
     */
    private static final String SQL_SELECT1 = "select f.forgid,m.fitemno,m.fentryid" + " from t_tpo_declare_main_tsd f"
            + " inner join t_tcret_accrual_entry m on f.fid = m.fid" + " where f.ftaxtype = 7"
            + " and m.ftaxitem = '%s'" + " and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
    /**
     * Source records here are keyed later by FORG plus FNUMBER and supply FID and FTAXPAYLIMIT for
     * the update.
     */
    private static final String SQL_SELECT2 = "select fid,ftaxpaylimit,forg,fnumber" + " from t_tdm_fcs_basic_info";
    private static final String SQL_SELECT3 = "select f.forgid,m.fitemno,m.fentryid" + " from t_tpo_declare_main_tsd f"
            + " inner join t_tcret_accrual_entry m on f.fid = m.fid" + " where f.ftaxtype = 7"
            + " and m.ftaxitem = '%s'" + " and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
    private static final String SQL_SELECT4 = "select fid,ffcsbyhirelimit,forg,fleasecontractno"
            + " from t_tdm_house_rental_info";
    /**
     * Same unlinked-entry query, but it returns the project name, so a pass using it matches
     * entries against source names rather than numbers.
     */
    private static final String SQL_SELECT5 = "select f.forgid,m.fprojectname,m.fentryid" + " from t_tpo_declare_main_tsd f"
            + " inner join t_tcret_accrual_entry m on f.fid = m.fid" + " where f.ftaxtype = 7"
            + " and m.ftaxitem = '%s'" + " and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
    /**
     * Joining the locale table on zh_CN means name matching compares only against the
     * Chinese-locale name of each source record.
     */
    private static final String SQL_SELECT6 = "select f.fid,f.ftaxpaylimit,f.forg,m.fname"
            + " from t_tdm_fcs_basic_info f" + " inner join t_tdm_fcs_basic_info_l m on f.fid = m.fid"
            + " where m.flocaleid = 'zh_CN'";
    private static final String SQL_SELECT7 = "select f.forgid,m.fprojectname,m.fentryid" + " from t_tpo_declare_main_tsd f"
            + " inner join t_tcret_accrual_entry m on f.fid = m.fid" + " where f.ftaxtype = 7"
            + " and m.ftaxitem = '%s'" + " and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
    private static final String SQL_SELECT8 = "select f.fid,f.ffcsbyhirelimit,f.forg,m.fbuildingname"
            + " from t_tdm_house_rental_info f" + " inner join t_tdm_house_rental_info_l m on f.fid = m.fid"
            + " where m.flocaleid = 'zh_CN'";
    /**
     * This query has no %s placeholder, so formatting it with the empty item string from update()
     * leaves it unchanged.
     */
    private static final String SQL_SELECT9 = "select f.forgid,m.fitemno,m.fentryid" + " from t_tpo_declare_main_tsd f"
            + " inner join t_tcret_accrual_entry m on f.fid = m.fid" + " where f.ftaxtype = 9"
            + " and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
    private static final String SQL_SELECT10 = "select fid,ftaxtimelimit,forgid,fnumber" + " from t_tdm_tds_basic_info";
    private static final String SQL_SELECT11 = "select f.forgid,m.fprojectname,m.fentryid" + " from t_tpo_declare_main_tsd f"
            + " inner join t_tcret_accrual_entry m on f.fid = m.fid" + " where f.ftaxtype = 9"
            + " and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
    private static final String SQL_SELECT12 = "select f.fid,f.ftaxtimelimit,f.forgid,m.fname"
            + " from t_tdm_tds_basic_info f" + " inner join t_tdm_tds_basic_info_l m on f.fid = m.fid"
            + " where m.flocaleid = 'zh_CN'";
    /**
     * Parameter order (source id, tax limit, entry id) must match the Object[] rows built in
     * updateTable.
     */
    private static final String SQL_UPDATE1 = "update t_tcret_accrual_entry set ftaxsourceid = ?,ftaxlimit = ? where fentryid = ?";

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Runs before the SQL script. Any Throwable from update() is caught and logged, and its stack
     * trace goes into the error info instead of propagating. Elapsed milliseconds are recorded in
     * the log.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = true;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", (System.currentTimeMillis() - startTime)));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // The two labels are substituted into the %s of the tax-type-7 entry queries, restricting
        // those passes to entries of that tax item.
        String czjz = ResManager.loadKDString("从租计征", "FcsAccrualdetailUpgradeService_0", "taxc-tcret-mservice");
        String cjjz = ResManager.loadKDString("从价计征", "FcsAccrualdetailUpgradeService_1", "taxc-tcret-mservice");
        // 更新fcs从价行信息
        updateTable("t_tdm_fcs_basic_info", SQL_SELECT1, cjjz, SQL_SELECT2, "FNUMBER", "FTAXPAYLIMIT", "FITEMNO", "FORG");
        // 更新fcs从租行信息
        updateTable("t_tdm_house_rental_info", SQL_SELECT3, czjz, SQL_SELECT4, "FLEASECONTRACTNO", "FFCSBYHIRELIMIT",
                "FITEMNO", "FORG");
        // 更新fcs从价行名称
        updateTable("t_tdm_fcs_basic_info", SQL_SELECT5, cjjz, SQL_SELECT6, "FNAME", "FTAXPAYLIMIT", "FPROJECTNAME",
                "FORG");
        // 更新fcs从租行名称
        updateTable("t_tdm_house_rental_info", SQL_SELECT7, czjz, SQL_SELECT8, "FBUILDINGNAME", "FFCSBYHIRELIMIT",
                "FPROJECTNAME", "FORG");
        // 更新tds信息
        updateTable("t_tdm_tds_basic_info", SQL_SELECT9, "", SQL_SELECT10, "FNUMBER", "FTAXTIMELIMIT", "FITEMNO",
                "FORGID");
        // 更新tds名称
        updateTable("t_tdm_tds_basic_info", SQL_SELECT11, "", SQL_SELECT12, "FNAME", "FTAXTIMELIMIT", "FPROJECTNAME",
                "FORGID");
    }

    /**
     * tableName is only checked for existence. sql1 returns unlinked entries, and sql2 returns
     * source records. number and field are the matching columns on each side, taxlimit is the
     * source column copied into ftaxlimit, and orgfield is the source organization column.
     */
    private void updateTable(String tableName, String sql1, String item, String sql2, String number, String taxlimit,
            String field, String orgfield) {
        // When either table is absent the whole pass does nothing.
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tpo_declare_main_tsd")
                && DB.exitsTable(DBRoute.of("taxc"), tableName)) {
            // Rows are read with upper-case keys such as FORGID, FID and FENTRYID, so the column
            // names passed in are upper case too.
            List<Map<String, Object>> query1 = DBUtils.query(String.format(sql1, item));
            List<Map<String, Object>> query2 = DBUtils.query(sql2);
            if (EmptyCheckUtils.isNotEmpty(query1)) {
                // The key is organization and match value concatenated as text. For example, org
                // 100 and number A01 give "100A01". When several source records share a key, the
                // merge function keeps the first.
                Map<String, Object> idMap = query2.stream()
                        .collect(Collectors.toMap(
                                record -> record.get(orgfield) + "" + record.get(number) + "",
                                value -> value.get("FID"), (first, second) -> first));
                // Built with the same key as idMap, so a key found in idMap yields the tax limit
                // of that same first-kept record.
                Map<String, Object> taxlimitMap = query2.stream()
                        .collect(Collectors.toMap(
                                record -> record.get(orgfield) + "" + record.get(number) + "",
                                value -> value.get(taxlimit), (first, second) -> first));
                List<Object[]> paramList = new ArrayList<>(10);
                for (Map<String, Object> row : query1) {
                    // Entries with no matching source record are skipped and stay unlinked, so a
                    // later pass can still match them.
                    if (idMap.get(row.get("FORGID") + "" + row.get(field) + "") == null) {
                        continue;
                    }
                    Object fid = idMap.get(row.get("FORGID") + "" + row.get(field) + "");
                    Object ftaxlimit = taxlimitMap.get(row.get("FORGID") + "" + row.get(field) + "");
                    Object fentryid = row.get("FENTRYID");
                    paramList.add(new Object[]{fid, ftaxlimit, fentryid});
                }
                // On a batch failure the transaction is marked for rollback before rethrowing, so
                // no partial batch is committed.
                try (TXHandle handle = TX.required()) {
                    try {
                        if (EmptyCheckUtils.isNotEmpty(paramList)) {
                            DBUtils.executeBatch("taxc", SQL_UPDATE1, paramList);
                        }
                    } catch (Exception e) {
                        handle.markRollback();
                        throw e;
                    }
                }
            }
        }
    }
}
