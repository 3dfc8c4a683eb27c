/*
 * Fills the empty tax-period field ftaxlimit of yhs accrual entries from the period configured on
 * matching tax-rate entries. The upgrade hook runs update inside the inherited logging scaffold.
 * update reads blank accrual entries and indexes configured yhs rate entries by organisation plus
 * tax item name. It then picks the first rate entry whose validity window covers the accrual
 * period and batch-updates those accrual entries. In the same transaction, any entries still blank
 * are set to 'single'.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
 * 印花税计提明细纳税期限刷数据升级脚本
 */
public class YhsAccrualDetailTaxLimitUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(YhsAccrualDetailTaxLimitUpgradeService.class);

    /**
     * Blank is tested both as a single space and as an empty string, so both stored forms are
     * picked up.
     */
    private static final String SQL_SELECT_ACCRUAL_ENTRY = "select f.forgid,f.fskssqq,f.fskssqz,m.fentryid,m.ftaxitem " +
            "from t_tpo_declare_main_tsd f inner join t_tcret_accrual_entry m on f.fid = m.fid " +
            "where f.ftemplatetype = 'yhs' and (m.ftaxlimit = ' ' or m.ftaxlimit='')";
    /**
     * Only rate entries whose main record has ftaxationsys = 1 are read, and only with their zh_CN
     * names. The name matched against ftaxitem is therefore the zh_CN one.
     */
    private static final String SQL_SELECT_YHS_ENTRY = "select t3.fname,t2.forgid,t1.fperiod,t1.ftaxrateid,t1.feffectivedate,t1.fexpirydate " +
            "from t_tctb_yhs_entry t1 " +
            "inner join t_tctb_tax_main t2 on t1.fid=t2.fid " +
            "inner join t_tpo_tcsd_taxrateentry_l t3 on t3.fentryid=t1.ftaxrateid where t2.ftaxationsys = 1 " +
            "and t3.flocaleid='zh_CN'";
    private static final String SQL_UPDATE_ACCRUAL_ENTRY = "update t_tcret_accrual_entry set ftaxlimit = ? " +
            "where fentryid = ?";
    /**
     * Applies to every yhs accrual entry still blank after the batch, including those with no
     * matching rate entry, no covering validity window or an empty period.
     */
    private static final String SQL_UPDATE_SINGLE = "update t_tcret_accrual_entry set ftaxlimit = 'single' " +
            "where (ftaxlimit = ' ' or ftaxlimit = '') and fid in (select fid from t_tpo_declare_main_tsd where ftemplatetype ='yhs');";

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
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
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

    /**
     * 脚本目的：自动给印花税的计提明细数据增加纳税期限
     */
    private void update() {
        // 表或字段不存在时不处理
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tpo_declare_main_tsd")
                || !DB.getColumnNames(DBRoute.of("taxc"), "t_tctb_tax_main").contains("ftaxationsys")) {
            // Returns without changes when the declaration table or the ftaxationsys column is
            // absent.
            return;
        }
        List<Map<String, Object>> needUpdateDatas = DBUtils.query(SQL_SELECT_ACCRUAL_ENTRY);
        // When no blank entry exists nothing else runs, including the fallback to 'single'.
        if (EmptyCheckUtils.isNotEmpty(needUpdateDatas)) {
            List<Map<String, Object>> yhsEntrys = DBUtils.query(SQL_SELECT_YHS_ENTRY);
            // 根据组织+税目名称匹配
            Map<Object, List<Map<String, Object>>> taxitemNameIdMap = yhsEntrys.stream().collect(Collectors.groupingBy(d -> d.get("FORGID") + "" + d.get("FNAME")));
            List<Object[]> paramList = new ArrayList<>(10);
            for (Map<String, Object> row : needUpdateDatas) {
                Date skssqq = (Date) row.get("FSKSSQQ");
                Date skssqz = (Date) row.get("FSKSSQZ");
                Object orgid = row.get("FORGID");
                String taxitem = (String) row.get("FTAXITEM");
                // The lookup key is built by plain concatenation, the same way the index keys
                // were. For example, org id 100 and tax item name ABC give 100ABC.
                List<Map<String, Object>> mapList = taxitemNameIdMap.get(orgid + "" + taxitem);
                if (EmptyCheckUtils.isEmpty(mapList)) {
                    continue;
                }
                // An entry matches only if its effective date is on or before the period start and
                // its expiry date is on or after the period end. So a rate entry valid for a whole
                // year covers a monthly period inside that year. Entries with a null date never
                // match, and the first match in query order wins.
                Optional<Map<String, Object>> optional = mapList.stream().filter(d -> d.get("FEFFECTIVEDATE") != null && ((Date) d.get("FEFFECTIVEDATE")).compareTo(skssqq) <= 0)
                        .filter(d -> d.get("FEXPIRYDATE") != null && ((Date) d.get("FEXPIRYDATE")).compareTo(skssqz) >= 0)
                        .findFirst();
                if (!optional.isPresent() || EmptyCheckUtils.isEmpty(optional.get().get("FPERIOD"))) {
                    continue;
                }
                Map<String, Object> map = optional.get();
                Object ftaxlimit = map.get("FPERIOD");
                Object fentryid = row.get("FENTRYID");
                paramList.add(new Object[]{ftaxlimit, fentryid});
            }
            // Both updates share one transaction. An exception marks it for rollback and is
            // rethrown to the hook's catch.
            try (TXHandle txHandle = TX.required()) {
                try {
                    if (EmptyCheckUtils.isNotEmpty(paramList)) {
                        DBUtils.executeBatch("taxc", SQL_UPDATE_ACCRUAL_ENTRY, paramList);
                    }
                    // 其余仍为空的纳税期限置为 single
                    DBUtils.execute(SQL_UPDATE_SINGLE);
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
    }

}
