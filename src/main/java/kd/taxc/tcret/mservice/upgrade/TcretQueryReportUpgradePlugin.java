/*
 * Copies per-tax totals from the ccxws summary table t_tcret_ccxws_zb_hb into
 * t_tcret_declare_entry as an upgrade step. The upgrade hook calls update. update first collects
 * declaration ids in t_tctb_declare_main that have no entry rows yet. It then sums the summary
 * table per declaration, tax type and period, keeps only rows for those ids, and batch-inserts
 * them in one transaction. Every outcome, failures included, ends as a text log while the result
 * stays marked successful.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 将 t_tcret_ccxws_zb_hb 的汇总税种数据同步到 t_tcret_declare_entry（fnsrtype = 'ccxws'）
 **/
public class TcretQueryReportUpgradePlugin implements IUpgradeService {
    /**
     * Maps the localized display name of each tax to the code stored in ftaxtype. Keys are
     * resolved once when the class loads, so FTAXTYPE must hold the name exactly as that locale's
     * resource text gives it. An unknown name yields null for ftaxtype.
     */
    private static final Map<String, String> taxTypeMap = new HashMap<String, String>() {
        {
            put(ResManager.loadKDString("城镇土地使用税", "TcretQueryReportUpgradePlugin_0", "taxc-tcret", new Object[0]), "cztdsys");
            put(ResManager.loadKDString("印花税", "TcretQueryReportUpgradePlugin_1", "taxc-tcret", new Object[0]), "yhs");
            put(ResManager.loadKDString("房产税", "TcretQueryReportUpgradePlugin_2", "taxc-tcret", new Object[0]), "fcs");
            put(ResManager.loadKDString("环境保护税", "TcretQueryReportUpgradePlugin_3", "taxc-tcret", new Object[0]), "hbs");
            put(ResManager.loadKDString("车船税", "TcretQueryReportUpgradePlugin_4", "taxc-tcret", new Object[0]), "ccs");
            put(ResManager.loadKDString("契税", "TcretQueryReportUpgradePlugin_5", "taxc-tcret", new Object[0]), "qs");
            put(ResManager.loadKDString("耕地占用税", "TcretQueryReportUpgradePlugin_6", "taxc-tcret", new Object[0]), "gdzys");
            put(ResManager.loadKDString("资源税", "TcretQueryReportUpgradePlugin_7", "taxc-tcret", new Object[0]), "zys");
            put(ResManager.loadKDString("土地增值税", "TcretQueryReportUpgradePlugin_8", "taxc-tcret", new Object[0]), "tdzzs");
            put(ResManager.loadKDString("烟叶税", "TcretQueryReportUpgradePlugin_9", "taxc-tcret", new Object[0]), "yys");
        }
    };

    /**
     * Success is set to true whatever happens. The log carries update's message, which is one of
     * four texts: the missing-table text, the already-synced text, the success text, or an
     * exception message.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(update());
        return result;
    }

    private String update() {
        try {
            String exists = "select fid from t_tctb_declare_main where fid not in (select fid from t_tcret_declare_entry)" +
                    " and fnsrtype = 'ccxws'";
            String insertSql = "insert into t_tcret_declare_entry (fentryid,fid,ftaxtype,fskssqq,fskssqz,fynse,fjmse,fyjse,fbqybtse)" +
                    " values (?,?,?,?,?,?,?,?,?)";
            // Grouping collapses summary rows: two rows sharing fsbbid, ftaxtype and both dates,
            // with fynse 10 and 5, become one row with fynse 15.
            String tcretQuerySql = "select fsbbid,ftaxtype,fstartdate,fenddate,sum(fynse) as fynse,sum(fjmse) as fjmse,sum(fyjse) as fyjse,sum(fybse) as fybse from t_tcret_ccxws_zb_hb " +
                    "group by fsbbid,ftaxtype,fstartdate,fenddate ";
            // 检查表情况
            if (!DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_main")) return String.format("The %s is not exist!", "t_tctb_declare_main");
            List<Map<String, Object>> existsData = DBUtils.query("taxc", exists);
            // With no pending declaration the method stops before reading the summary table,
            // reporting that the entries were already synchronized.
            if (existsData.size() == 0) return ResManager.loadKDString("财行税分录税种数据已被同步过", "TcretQueryReportUpgradePlugin_10", "taxc-tcret", new Object[0]);
            Set<Object> ids = existsData.stream().map(item -> item.get("FID")).collect(Collectors.toSet());
            // 查询税种表

            List<Map<String, Object>> tcretEntrys = DBUtils.query("taxc", tcretQuerySql);
            // 进行税种插入
            if (!CollectionUtils.isEmpty(tcretEntrys)) {
                List<Object[]> paramList = new ArrayList<>(10);
                for (Map<String, Object> row : tcretEntrys) {
                    // Rows for declarations outside the pending id set are skipped. FSBBID is read
                    // as text and parsed, so a non-numeric value throws, and the outer catch
                    // returns its message as the log.
                    if (!ids.contains(Long.parseLong((String) row.get("FSBBID")))) {
                        continue;
                    }
                    long fentryid = DBUtils.getLongId("t_tcret_declare_entry");
                    long fsbbid = Long.parseLong((String) row.get("FSBBID"));
                    Object ftaxtype = taxTypeMap.get(row.get("FTAXTYPE").toString());
                    Object fskssqq = row.get("FSTARTDATE");
                    Object fskssqz = row.get("FENDDATE");
                    Object fynse = row.get("FYNSE");
                    Object fjmse = row.get("FJMSE");
                    Object fyjse = row.get("FYJSE");
                    Object fybse = row.get("FYBSE");
                    // The summed fybse goes into fbqybtse, following the column order of
                    // insertSql.
                    paramList.add(new Object[]{fentryid, fsbbid, ftaxtype, fskssqq, fskssqz, fynse, fjmse, fyjse, fybse});
                }
                // The batch runs inside a required transaction. On failure the transaction is
                // marked for rollback so no partial insert remains, and the exception is rethrown
                // so the outer catch returns its message.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        if (EmptyCheckUtils.isNotEmpty(paramList)) {
                            DBUtils.executeBatch("taxc", insertSql, paramList);
                        }
                    } catch (Exception e) {
                        txHandle.markRollback();
                        throw e;
                    }
                }
            }
            return ResManager.loadKDString("财行税分录税种数据同步成功", "TcretQueryReportUpgradePlugin_11", "taxc-tcret", new Object[0]);
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
    }
}
