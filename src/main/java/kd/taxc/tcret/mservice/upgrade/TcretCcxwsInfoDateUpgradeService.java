/*
 * Fills in missing tax-period start and end dates on flagged tax-info rows using the summary rows
 * that share the same filing id. The upgrade entry point calls update, which first checks that
 * both tables exist and loads the info rows whose start and end are both null. It then loads the
 * matching summary rows and reduces each filing id to its earliest start and latest end date. It
 * writes those values back in one batch inside a transaction.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
 * 将财行税信息表中为空的税款所属期起止更新为汇总表中的最小起始日期和最大结束日期
 */
public class TcretCcxwsInfoDateUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TcretCcxwsInfoDateUpgradeService.class);
    /**
     * Only rows flagged fislslf = '1' with both bounds null are picked; a row with just one bound
     * missing is left untouched.
     */
    private static final String SQL_SELECT_CCXWS_INFO = "select fid,fsbbid,fskssqq,fskssqz from t_tcret_ccxws_info where fislslf = '1' and fskssqq is null and fskssqz is null";
    /**
     * The %s is replaced by a comma-separated list of single-quoted filing ids built in update.
     */
    private static final String SQL_SELECT_CCXWS_ZB = "select fid,fsbbid,fstartdate,fenddate from t_tcret_ccxws_zb_hb where fsbbid in (%s)";
    /**
     * Parameter order is start, end, id, matching the arrays built in update.
     */
    private static final String SQL_UPDATE = "update t_tcret_ccxws_info set fskssqq = ?,fskssqz = ? where fid = ?";

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Runs the date fill and catches any Throwable so the upgrade still returns a result; the
     * error's stack trace goes into the error info.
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
            log = this.currentData + '\n' + ERROR_INFO + '\n';
            info = this.currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO,String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // Nothing is done unless both tables exist in the taxc route.
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tcret_ccxws_zb_hb") || !DB.exitsTable(DBRoute.of("taxc"), "t_tcret_ccxws_info")){
            return ;
        }
        List<Map<String, Object>> needUpdateDatas = DBUtils.query(SQL_SELECT_CCXWS_INFO);
        if (EmptyCheckUtils.isEmpty(needUpdateDatas)){
            return ;
        }
        // Each filing id is quoted and later joined into the IN list; repeated ids are simply
        // repeated in the list.
        List<String> sbbIds = needUpdateDatas.stream().map(s->s.get("FSBBID")).map(s->"'"+s+"'").collect(Collectors.toList());
        List<Map<String, Object>> ccxwsZbDatas = DBUtils.query(String.format(SQL_SELECT_CCXWS_ZB,StringUtils.join(sbbIds.toArray(),",")));
        Map<Object, List<Map<String,Object>>> sbbidMap = ccxwsZbDatas.stream().collect(Collectors.groupingBy(a->a.get("FSBBID")));
        Map<Object, Map<String,Object>> sbbidDateMap = new HashMap<>(10);
        for (Map.Entry<Object, List<Map<String, Object>>> map : sbbidMap.entrySet()) {
            Map<String,Object> dateMap = new HashMap<>(10);
            // Null dates are dropped before taking min and max; if every start or end is null,
            // null is stored and then written back.
            List<Date> startDates = map.getValue().stream().filter(a -> a.get("FSTARTDATE") != null).map(a -> (Date)a.get("FSTARTDATE")).collect(Collectors.toList());
            List<Date> endDates = map.getValue().stream().filter(a -> a.get("FENDDATE") != null).map(a -> (Date)a.get("FENDDATE")).collect(Collectors.toList());
            // For example, summary rows spanning January–March and April–June yield January as the
            // start and June as the end.
            dateMap.put("FSTARTDATE", startDates.isEmpty() ? null : Collections.min(startDates));
            dateMap.put("FENDDATE", endDates.isEmpty() ? null : Collections.max(endDates));
            sbbidDateMap.put(map.getKey(),dateMap);
        }
        List<Object[]> paramList = new ArrayList<>(10);
        for (Map<String, Object> row : needUpdateDatas) {
            // The lookup uses the id's string form; info rows with no entry under that key are
            // skipped and keep their null dates.
            if (sbbidDateMap.get(row.get("FSBBID") + "")==null){
                continue;
            }
            Object fid = row.get("FID");
            Object fskssqq = sbbidDateMap.get(row.get("FSBBID") + "").get("FSTARTDATE");
            Object fskssqz = sbbidDateMap.get(row.get("FSBBID") + "").get("FENDDATE");
            paramList.add(new Object[]{fskssqq,fskssqz,fid});
        }
        // Any batch failure marks the transaction for rollback and is rethrown to the catch in the
        // entry point.
        try (TXHandle h = TX.required()) {
            try{
                if (EmptyCheckUtils.isNotEmpty(paramList)){
                    DBUtils.executeBatch("taxc",SQL_UPDATE,paramList);
                }
            }catch (Exception e){
                h.markRollback();
                throw e;
            }
        }
    }
}
