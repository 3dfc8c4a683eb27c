/*
 * Rewrites invoice-type names inside the filter conditions stored in two rule entry tables. For
 * each old/new name pair in replaceMap, updateTable selects the rows whose filter condition
 * contains the old name and whose ftable is one of three listed ids. It replaces the old name in
 * every selected column except the entry id and issues one UPDATE per row. The upgrade hook runs
 * this before the SQL script and catches any failure.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * @Description 将表 t_tcret_lvat_rule_entry、t_tcret_rule_fcczzj_entry 过滤条件中的全电发票名称替换为数电票名称
 */
public class InvoiceNameUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(InvoiceNameUpgradeService.class);
    /**
     * TABLENAME and INVOICENAME are literal placeholders that updateTable swaps out with
     * String.replace. The two queries differ only in the name of the json column.
     */
    private static final String SQL_SELECT1 = "select fentryid,fconditionjson,ffiltercondition"
            + " from TABLENAME"
            + " where ffiltercondition like '%INVOICENAME%' and ftable in (1163062995127970816,1407439936361095168,1407464068331102208);";
    private static final String SQL_SELECT2 = "select fentryid,ffconditionjson,ffiltercondition"
            + " from TABLENAME"
            + " where ffiltercondition like '%INVOICENAME%' and ftable in (1163062995127970816,1407439936361095168,1407464068331102208);";

    /**
     * The keys supply the old names that are searched for, and the values supply the replacement
     * names.
     */
    private static final Map<MultiLangEnumBridge, MultiLangEnumBridge> replaceMap = new HashMap<>();

    static {
        replaceMap.put(new MultiLangEnumBridge("全电普票", "InvoiceNameUpgradeService_0", "taxc-tcret-mservice"),
                new MultiLangEnumBridge("数电票（普通发票）", "InvoiceNameUpgradeService_1", "taxc-tcret-mservice"));
        replaceMap.put(new MultiLangEnumBridge("全电专票", "InvoiceNameUpgradeService_2", "taxc-tcret-mservice"),
                new MultiLangEnumBridge("数电票（增值税专用发票）", "InvoiceNameUpgradeService_3", "taxc-tcret-mservice"));
    }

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
        // 更新 t_tcret_lvat_rule_entry
        updateTable("t_tcret_lvat_rule_entry", SQL_SELECT1);
        // 更新 t_tcret_rule_fcczzj_entry
        updateTable("t_tcret_rule_fcczzj_entry", SQL_SELECT2);
    }

    /**
     * Each map entry triggers its own select, so a row containing both old names is rewritten once
     * per pair.
     */
    private void updateTable(String table, String selectSql) {
        for (Map.Entry<MultiLangEnumBridge, MultiLangEnumBridge> entry : replaceMap.entrySet()) {
            String oldName = entry.getKey().loadKDString();
            // The old name is loaded with loadKDString while the new one comes from toString().
            String newName = entry.getValue().toString();
            // The old name is inserted straight into the LIKE pattern, so the match is a plain
            // substring test.
            List<Map<String, Object>> query1 = DBUtils.query(selectSql.replace("TABLENAME", table)
                    .replace("INVOICENAME", oldName));
            if (EmptyCheckUtils.isNotEmpty(query1)) {
                for (Map<String, Object> map : query1) {
                    StringBuilder updateSql = new StringBuilder(String.format("update %s set ", table));
                    int count = 0;
                    for (Map.Entry<String, Object> objectEntry : map.entrySet()) {
                        if (!"FENTRYID".equalsIgnoreCase(objectEntry.getKey())) {
                            // Each non-id column is cast to String before the old name is replaced
                            // within it.
                            String value = (String) objectEntry.getValue();
                            String replace = value.replace(oldName, newName);
                            // 转义单引号，避免破坏 SQL 字面量
                            updateSql.append(objectEntry.getKey()).append("= '").append(replace.replace("'", "''"))
                                    .append("'");
                            // The comma goes only after the first column written. With the two
                            // text columns this query returns, that yields "colA= 'x',colB= 'y'".
                            if (count == 0) {
                                updateSql.append(",");
                            }
                            count++;
                        }
                    }
                    // The entry id is appended as read from the same row, so each UPDATE targets
                    // exactly the row it was built from.
                    updateSql.append("where fentryid = ").append(map.get("FENTRYID"));
                    DBUtils.execute(updateSql.toString());
                }
            }
        }
    }
}
