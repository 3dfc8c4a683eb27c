/*
 * Fills in declaration data for main records of type szys_a and szys_b from the 'sum' rows of
 * t_tcwat_declare_a_tax, linked by fsbbid equal to the main record's fid.
 * beforeExecuteSqlWithResult calls update(), which inserts entry rows for main records that have
 * none, and then updateBqybtse(), which sets a main record's fbqybtse to its sum row's value where
 * the two differ. Both steps return early when a checked table is missing or no main record
 * qualifies. Each writes its batch in a transaction marked for rollback and rethrown on failure,
 * and errors are written into the result's log and error info.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class SzysDeclareQueryUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(SzysDeclareQueryUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Runs update() before updateBqybtse(); a throw from the first skips the second, and the catch
     * block records currentData and the stack trace in the result.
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
            // 为没有分录的 szys_a/szys_b 申报主表补充分录
            update();
            // 按汇总行的本期应补退税额更新申报主表
            updateBqybtse();
        } catch (Throwable t) {
            success = true;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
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
        // Selects szys_a and szys_b main records that have no row at all in the entry table.
        String exists = "select fid from t_tctb_declare_main where fid not in (select fid from t_tctb_declare_entry) and (fnsrtype = 'szys_a' or fnsrtype = 'szys_b')";
        String insertSql = "insert into t_tctb_declare_entry (fentryid,fid,fynse,fjmse,fyjse,fbqdybtse) values (?,?,?,?,?,?)";
        // Only rows with fewblxh 'sum' are read; their values are copied into the new entries.
        String szysQuerySql = "select fsbbid,fbqynse,fbqjmse,fbqyjse,fbqybtse from t_tcwat_declare_a_tax where fewblxh = 'sum'";
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_main")
                || !DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_entry")) {
            return;
        }
        List<Map<String, Object>> existsData = DBUtils.query("taxc", exists);
        if (existsData.size() == 0) {
            return;
        }
        // Holds the fid values of main records that lack entries, used to filter the sum rows.
        Set<Object> ids = existsData.stream().map(a -> a.get("FID")).collect(Collectors.toSet());
        List<Map<String, Object>> szysEntrys = DBUtils.query("taxc", szysQuerySql);
        if (!CollectionUtils.isEmpty(szysEntrys)) {
            List<Object[]> paramList = new ArrayList<>(10);
            for (Map<String, Object> row : szysEntrys) {
                // fsbbid is read as a string and parsed to a long to match the fid values in ids,
                // so "1001" matches main record 1001; each matching sum row adds one entry.
                if (!ids.contains(Long.parseLong((String) row.get("FSBBID")))) {
                    continue;
                }
                // Each entry gets its own new id from DBUtils.getLongId for the entry table.
                long fentryid = DBUtils.getLongId("t_tctb_declare_entry");
                long fsbbid = Long.parseLong((String) row.get("FSBBID"));
                Object fynse = row.get("FBQYNSE");
                Object fjmse = row.get("FBQJMSE");
                Object fyjse = row.get("FBQYJSE");
                Object fybse = row.get("FBQYBTSE");
                // Values bind in insertSql column order: fentryid, fid, then fbqynse, fbqjmse,
                // fbqyjse and fbqybtse from the sum row into fynse, fjmse, fyjse and fbqdybtse.
                paramList.add(new Object[]{fentryid, fsbbid, fynse, fjmse, fyjse, fybse});
            }
            try (TXHandle txHandle = TX.required()) {
                try {
                    if (EmptyCheckUtils.isNotEmpty(paramList)) {
                        DBUtils.executeBatch("taxc",insertSql, paramList);
                    }
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw ex;
                }
            }
        }
    }

    private void updateBqybtse() {
        // Reads every szys_a and szys_b main record with its current fbqybtse, whether or not it
        // has entries.
        String exists = "select fid,fbqybtse from t_tctb_declare_main where fnsrtype = 'szys_a' or fnsrtype = 'szys_b'";
        String updateSql = "update t_tctb_declare_main set fbqybtse = ? where fid = ?";
        String szysQuerySql = "select fsbbid,fbqynse,fbqjmse,fbqyjse,fbqybtse from t_tcwat_declare_a_tax where fewblxh = 'sum'";
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_main")) {
            return;
        }
        List<Map<String, Object>> existsData = DBUtils.query("taxc", exists);
        if (existsData.size() == 0) {
            return;
        }
        List<Map<String, Object>> szysEntrys = DBUtils.query("taxc", szysQuerySql);
        // Maps fsbbid text to the sum row's fbqybtse; for a repeated fsbbid the first row read
        // wins.
        Map<String ,Object> bqybtseMap = szysEntrys.stream().collect(Collectors.toMap(a -> a.get("FSBBID").toString(), b -> b.get("FBQYBTSE"), (m, n) -> m));
        if (!CollectionUtils.isEmpty(szysEntrys)) {
            List<Object[]> paramList = new ArrayList<>(10);
            for (Map<String, Object> row : existsData) {
                // Updates only when a sum value exists and differs by compareTo, so 10.0 against
                // 10.00 counts as equal and adds no update.
                if (bqybtseMap.get(row.get("FID").toString()) != null && ((BigDecimal) row.get("FBQYBTSE")).compareTo((BigDecimal) bqybtseMap.get(row.get("FID").toString())) != 0) {
                    Object fid = row.get("FID");
                    Object fbqybtse = bqybtseMap.get(row.get("FID").toString());
                    paramList.add(new Object[]{fbqybtse, fid});
                }
            }
            // Same transaction handling as update(): rollback is marked and the exception rethrown
            // on failure.
            try (TXHandle txHandle = TX.required()) {
                try {
                    if (EmptyCheckUtils.isNotEmpty(paramList)) {
                        DBUtils.executeBatch("taxc",updateSql, paramList);
                    }
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw ex;
                }
            }
        }
    }
}
