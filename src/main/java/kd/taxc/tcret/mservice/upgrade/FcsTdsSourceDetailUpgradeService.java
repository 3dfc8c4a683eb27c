package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
 * @Description fcs tds 税源明细补充
 */
public class FcsTdsSourceDetailUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(FcsTdsSourceDetailUpgradeService.class);
    /**
     * Rows with fisxgm '1' are the targets; SQL_SELECT2 reads the fisxgm '0' rows that supply
     * fsourceid.
     */
    private static final String SQL_SELECT1 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid"
            + " from t_tcret_pbt_tds_sum where fisxgm = '1'";
    private static final String SQL_SELECT2 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid"
            + " from t_tcret_pbt_tds_sum where fisxgm = '0'";
    private static final String SQL_SELECT3 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid"
            + " from t_tcret_pbt_fcs_price_sum where fisxgm = '1'";
    private static final String SQL_SELECT4 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid"
            + " from t_tcret_pbt_fcs_price_sum where fisxgm = '0'";
    private static final String SQL_SELECT5 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid"
            + " from t_tcret_pbt_fcs_hire_sum where fisxgm = '1'";
    private static final String SQL_SELECT6 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid"
            + " from t_tcret_pbt_fcs_hire_sum where fisxgm = '0'";
    private static final String SQL_UPDATE1 = "update t_tcret_pbt_tds_sum set fsourceid = ? where fid = ?";
    private static final String SQL_UPDATE2 = "update t_tcret_pbt_fcs_price_sum set fsourceid = ? where fid = ?";
    private static final String SQL_UPDATE3 = "update t_tcret_pbt_fcs_hire_sum set fsourceid = ? where fid = ?";

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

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
        // 补充tds汇总行的来源id
        updateTable("t_tcret_pbt_tds_sum", SQL_SELECT1, SQL_SELECT2, SQL_UPDATE1);
        // 补充fcs从价汇总行的来源id
        updateTable("t_tcret_pbt_fcs_price_sum", SQL_SELECT3, SQL_SELECT4, SQL_UPDATE2);
        // 补充fcs从租汇总行的来源id
        updateTable("t_tcret_pbt_fcs_hire_sum", SQL_SELECT5, SQL_SELECT6, SQL_UPDATE3);
    }

    /**
     * Pairs each fisxgm '1' summary row with the fisxgm '0' row that has the same form id, number
     * and period. Target rows are not filtered on an existing fsourceid, so a rerun writes the
     * values again from the current '0' rows.
     */
    private void updateTable(String tableName, String sql1, String sql2, String updatesql) {
        // Only the summary table is checked; a missing table skips the step without logging.
        if (DB.exitsTable(DBRoute.of("taxc"), tableName)) {
            List<Map<String, Object>> query1 = DBUtils.query(sql1);
            List<Map<String, Object>> query2 = DBUtils.query(sql2);
            if (EmptyCheckUtils.isNotEmpty(query1)) {
                // Key joins fsbbid, fnumber, fskssqq and fskssqz with no separator, e.g. 5, "N1",
                // 2023-01-01 and 2023-03-31 give "5N12023-01-012023-03-31", using each value's
                // string form. When keys repeat, the first row wins.
                Map<String, Object> sourceidMap = query2.stream()
                        .collect(Collectors.toMap(
                                record -> record.get("FSBBID") + "" + record.get("FNUMBER") + "" + record.get("FSKSSQQ") + ""
                                        + record.get("FSKSSQZ") + "",
                                value -> value.get("FSOURCEID"), (first, second) -> first));
                List<Object[]> paramList = new ArrayList<>(10);
                for (Map<String, Object> row : query1) {
                    // Rows with no counterpart keep their current fsourceid.
                    if (sourceidMap.get(row.get("FSBBID") + "" + row.get("FNUMBER") + "" + row.get("FSKSSQQ") + ""
                            + row.get("FSKSSQZ") + "") == null) {
                        continue;
                    }
                    Object fid = row.get("FID");
                    Object fsourceid = sourceidMap.get(row.get("FSBBID") + "" + row.get("FNUMBER") + "" + row.get("FSKSSQQ") + ""
                            + row.get("FSKSSQZ") + "");
                    paramList.add(new Object[]{fsourceid, fid});
                }
                // One transaction per table; a failure rolls back only this table and rethrows.
                try (TXHandle handle = TX.required()) {
                    try {
                        if (EmptyCheckUtils.isNotEmpty(paramList)) {
                            DBUtils.executeBatch("taxc", updatesql, paramList);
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
