/*
 * Fills in missing tax-type entry rows for 'ccxws' declarations by reading their amounts from
 * t_tcret_ccxws_zb_hb and inserting summed rows into t_tcret_declare_entry.
 * beforeExecuteSqlWithResult runs update() once and catches any Throwable, so the upgrade result
 * is always marked successful and failures show only in the log and error text. update() finds
 * declarations without entry rows, groups their summary rows by declaration, tax type and period,
 * and maps each tax-type name to a short code through taxTypeMap. It then sums the four amounts
 * per group and inserts all groups in one batch inside a transaction.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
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
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 财行税分录税种数据同步
 */
public class TcretQueryReportUpgradeNewPlugin extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TcretQueryReportUpgradeNewPlugin.class);

    private static final String SEPARATOR = "_";
    /**
     * Keys are the localized display names loaded through ResManager, so a summary row's FTAXTYPE
     * matches only if its text, with blanks stripped, equals one of these names; unmatched names
     * are reported, not inserted.
     */
    private final Map<String, String> taxTypeMap = new HashMap<String, String>() {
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

    @Override
    protected IUpgradeService getService() {
        // Returning this compiles because the base class already makes the plugin an
        // IUpgradeService.
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            logs.append(update());
        } catch (Throwable t) {
            // On failure the log and error text carry currentData plus the error header or the
            // stack trace; success is still set to true below.
            log = this.currentData + '\n' + ERROR_INFO + '\n';
            info = this.currentData + '\n' + getStackTraceMessage(t);
            LOGGER.info(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(true);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private String update() {
        // Selects 'ccxws' declarations that have no row yet in t_tcret_declare_entry, so a rerun
        // skips declarations already filled.
        String exists = "select fid from t_tctb_declare_main where fid not in (select fid from t_tcret_declare_entry) and fnsrtype = 'ccxws'";
        String insertSql = "insert into t_tcret_declare_entry (fentryid,fid,ftaxtype,fskssqq,fskssqz,fynse,fjmse,fyjse,fbqybtse) values (?,?,?,?,?,?,?,?,?)";
        String tcretQuerySql = "select fsbbid,ftaxtype,fstartdate,fenddate,fynse,fjmse,fyjse,fybse from t_tcret_ccxws_zb_hb where fsbbid in (%s)";
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_main")) {
            return String.format("The %s is not exist!", "t_tctb_declare_main");
        }
        StringBuilder stringBuilder = new StringBuilder();
        List<Map<String, Object>> needUpdateDatas = DBUtils.query(exists);
        if (EmptyCheckUtils.isNotEmpty(needUpdateDatas)) {
            //报税申报表id
            String fsbbidStr = needUpdateDatas.stream().map(e -> String.valueOf(e.get("FID"))).collect(Collectors.joining("','"));
            List<Map<String, Object>> tcretEntrys = DBUtils.query("taxc", String.format(tcretQuerySql, "'" + fsbbidStr + "'"));
            if (EmptyCheckUtils.isNotEmpty(tcretEntrys)) {
                // Rows that share declaration id, blank-stripped tax type, start date and end date
                // fall into one group, keyed by those four values joined with underscores; each
                // group becomes one entry row.
                Map<Object, List<Map<String, Object>>> tcretEntrysMap = tcretEntrys.stream().collect(Collectors.groupingBy(d -> String.valueOf(d.get("FSBBID")) + SEPARATOR
                        + StringUtil.formatStringNoBlank(String.valueOf(d.get("FTAXTYPE"))) + SEPARATOR
                        + String.valueOf(d.get("FSTARTDATE")) + SEPARATOR
                        + String.valueOf(d.get("FENDDATE"))));
                List<Object[]> paramList = new ArrayList<>(10);
                for (Map.Entry<Object, List<Map<String, Object>>> map : tcretEntrysMap.entrySet()) {
                    if (EmptyCheckUtils.isNotEmpty(map.getValue())) {
                        List<Map<String, Object>> list = map.getValue();
                        String taxtype = StringUtil.formatStringNoBlank(String.valueOf(list.get(0).get("FTAXTYPE")));
                        // Unknown tax-type names are collected for the result message, and their
                        // group is skipped before any entry id is taken.
                        if (taxTypeMap.get(taxtype) == null) {
                            stringBuilder.append(taxtype).append("\n");
                            continue;
                        }
                        long fentryid = DBUtils.getLongId("t_tcret_declare_entry");
                        // FSBBID is cast to String and parsed, so the insert stores the
                        // declaration fid as a long.
                        long fsbbid = Long.parseLong((String) list.get(0).get("FSBBID"));
                        Object ftaxtype = taxTypeMap.get(taxtype);
                        Object fskssqq = list.get(0).get("FSTARTDATE");
                        Object fskssqz = list.get(0).get("FENDDATE");
                        BigDecimal fynse = BigDecimal.ZERO;
                        BigDecimal fjmse = BigDecimal.ZERO;
                        BigDecimal fyjse = BigDecimal.ZERO;
                        BigDecimal fybse = BigDecimal.ZERO;
                        // Amounts are summed across the group: two rows with FYNSE 100 and 50 give
                        // fynse 150. FYBSE fills the fbqybtse column.
                        for (Map<String, Object> objectMap : list) {
                            fynse = fynse.add((BigDecimal) objectMap.get("FYNSE"));
                            fjmse = fjmse.add((BigDecimal) objectMap.get("FJMSE"));
                            fyjse = fyjse.add((BigDecimal) objectMap.get("FYJSE"));
                            fybse = fybse.add((BigDecimal) objectMap.get("FYBSE"));
                        }
                        paramList.add(new Object[]{fentryid, fsbbid, ftaxtype, fskssqq, fskssqz, fynse, fjmse, fyjse, fybse});
                    }
                }
                // All inserts go in one batch within a required transaction; on an exception the
                // transaction is marked for rollback and the failure message is returned.
                try (TXHandle h = TX.required()) {
                    try {
                        if (EmptyCheckUtils.isNotEmpty(paramList)) {
                            DBUtils.executeBatch("taxc", insertSql, paramList);
                        }
                    } catch (Exception e) {
                        h.markRollback();
                        LOGGER.error("update Error!", e);
                        return String.format(ResManager.loadKDString("财行税分录税种数据同步失败,异常税种名称：%s", "TcretQueryReportUpgradeNewPlugin_0", "taxc-tcret-mservice", new Object[0]), stringBuilder);
                    }
                }
                // Success is reported even when paramList stayed empty because every tax type was
                // unknown; the names gathered in stringBuilder are appended either way.
                return String.format(ResManager.loadKDString("财行税分录税种数据同步成功,异常税种名称：%s", "TcretQueryReportUpgradeNewPlugin_1", "taxc-tcret-mservice", new Object[0]), stringBuilder);
            }
        }
        // Reached when no declaration lacks entries or none of those declarations has summary
        // rows.
        return ResManager.loadKDString("财行税分录税种数据无需同步", "TcretQueryReportUpgradeNewPlugin_2", "taxc-tcret-mservice", new Object[0]);
    }
}
