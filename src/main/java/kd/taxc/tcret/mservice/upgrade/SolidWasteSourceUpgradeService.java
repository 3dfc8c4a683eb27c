/*
 * Backfills the pollution base data id on solid waste rows by matching each row's number against
 * t_tcret_pollution_basedat. beforeExecuteSqlWithResult calls update() for t_tdm_solid_waste_info
 * and then updateTp() for t_tdm_solidwaste_info_tp. Each step selects rows whose id is 0 or null
 * and builds a quoted IN list from their numbers. It then maps base data numbers to ids and
 * batch-updates the matched rows inside a transaction. A throw in update() skips updateTp(), and
 * the catch block writes the stack trace into the result's error info.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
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
 * 按编码匹配污染物基础资料，回填固体废物信息中缺失的污染物数据
 */
public class SolidWasteSourceUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(SolidWasteSourceUpgradeService.class);
    /**
     * Rows whose pollution id is 0 or null are the ones still to be backfilled, so rows already
     * filled are never read again.
     */
    private static final String SQL_SELECT_SOLID_WASTE = "select fid,fnumber from t_tdm_solid_waste_info where fpollutiondataid = 0 or fpollutiondataid is null";
    /**
     * The %s slot takes the comma-joined, quoted numbers built in update() and updateTp(), so one
     * query serves both tables.
     */
    private static final String SQL_SELECT_POLLUTION = "select fid,fnumber from t_tcret_pollution_basedat where fnumber in (%s)";
    private static final String SQL_SELECT_SOLID_WASTE_TP = "select fid,fnumber from t_tdm_solidwaste_info_tp where fpollutiondataid = 0 or fpollutiondataid is null";
    /**
     * Parameters bind in the order new id, then row fid, matching the Object[] pairs built in the
     * loops.
     */
    private static final String SQL_UPDATE_SOLID_WASTE = "update t_tdm_solid_waste_info set fpollutiondataid = ? where fid = ?";
    private static final String SQL_UPDATE_SOLID_WASTE_TP = "update t_tdm_solidwaste_info_tp set fpollutiondataid = ? where fid = ?";

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Runs the two backfill steps in order and turns their outcome into an UpgradeResult; on a
     * throw the log gets currentData and ERROR_INFO, and the error info gets currentData and the
     * stack trace in place of SUCCESS_INFO.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 默认执行成功
        boolean success = true;
        // 默认输出日志
        String log = SUCCESS_INFO;
        // 默认输出错误信息
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            // 回填 t_tdm_solid_waste_info 的污染物数据
            update();
            // 回填 t_tdm_solidwaste_info_tp 的污染物数据
            updateTp();
        } catch (Throwable t) {
            success = true;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        // The elapsed time in milliseconds, measured from startTime, goes to the inherited log
        // before the result text is appended.
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // Both the target table and the base data table must exist on the taxc route; otherwise
        // the step does nothing.
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tdm_solid_waste_info")
                && DB.exitsTable(DBRoute.of("taxc"), "t_tcret_pollution_basedat")) {
            List<Map<String, Object>> needUpdateDatas = DBUtils.query(SQL_SELECT_SOLID_WASTE);
            if (EmptyCheckUtils.isNotEmpty(needUpdateDatas)) {
                // Each number becomes a quoted SQL literal with single quotes doubled, so numbers
                // W01 and A'2 become 'W01','A''2' in the IN list.
                List<Object> numbers = needUpdateDatas.stream()
                        .map(s -> s.get("FNUMBER"))
                        .map(s -> "'" + String.valueOf(s).replace("'", "''") + "'")
                        .collect(Collectors.toList());
                List<Map<String, Object>> pollutionDatas = DBUtils.query(String.format(SQL_SELECT_POLLUTION, StringUtils.join(numbers.toArray(), ",")));
                // Keys are number strings; when base data holds the same number twice, the merge
                // function keeps the first id read.
                Map<String, Object> idMap = pollutionDatas.stream().collect(Collectors.toMap(a -> a.get("FNUMBER") + "", b -> b.get("FID"), (m, n) -> m));
                List<Object[]> paramList = new ArrayList<>(10);
                for (Map<String, Object> row : needUpdateDatas) {
                    // Rows whose number has no base data match are left at 0 or null and will be
                    // selected again on a later run.
                    if (idMap.get(row.get("FNUMBER") + "") == null) {
                        continue;
                    }
                    Object fid = row.get("FID");
                    Object fpollutiondataid = idMap.get(row.get("FNUMBER") + "");
                    paramList.add(new Object[]{fpollutiondataid, fid});
                }
                // The batch runs in a transaction; on failure it is marked for rollback and the
                // exception is rethrown to beforeExecuteSqlWithResult.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        // When no number matched, the batch is skipped but the transaction is
                        // still opened and closed.
                        if (EmptyCheckUtils.isNotEmpty(paramList)) {
                            DBUtils.executeBatch("taxc", SQL_UPDATE_SOLID_WASTE, paramList);
                        }
                    } catch (Exception ex) {
                        txHandle.markRollback();
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * Same steps as update() against t_tdm_solidwaste_info_tp, with the same base data query and
     * number-to-id matching.
     */
    private void updateTp() {
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tdm_solidwaste_info_tp")
                && DB.exitsTable(DBRoute.of("taxc"), "t_tcret_pollution_basedat")) {
            List<Map<String, Object>> needUpdateDatas = DBUtils.query(SQL_SELECT_SOLID_WASTE_TP);
            if (EmptyCheckUtils.isNotEmpty(needUpdateDatas)) {
                List<Object> numbers = needUpdateDatas.stream()
                        .map(s -> s.get("FNUMBER"))
                        .map(s -> "'" + String.valueOf(s).replace("'", "''") + "'")
                        .collect(Collectors.toList());
                List<Map<String, Object>> pollutionDatas = DBUtils.query(String.format(SQL_SELECT_POLLUTION, StringUtils.join(numbers.toArray(), ",")));
                Map<String, Object> idMap = pollutionDatas.stream().collect(Collectors.toMap(a -> a.get("FNUMBER") + "", b -> b.get("FID"), (m, n) -> m));
                List<Object[]> paramList = new ArrayList<>(10);
                for (Map<String, Object> row : needUpdateDatas) {
                    if (idMap.get(row.get("FNUMBER") + "") == null) {
                        continue;
                    }
                    Object fid = row.get("FID");
                    Object fpollutiondataid = idMap.get(row.get("FNUMBER") + "");
                    paramList.add(new Object[]{fpollutiondataid, fid});
                }
                try (TXHandle txHandle = TX.required()) {
                    try {
                        if (EmptyCheckUtils.isNotEmpty(paramList)) {
                            DBUtils.executeBatch("taxc", SQL_UPDATE_SOLID_WASTE_TP, paramList);
                        }
                    } catch (Exception ex) {
                        txHandle.markRollback();
                        throw ex;
                    }
                }
            }
        }
    }
}
