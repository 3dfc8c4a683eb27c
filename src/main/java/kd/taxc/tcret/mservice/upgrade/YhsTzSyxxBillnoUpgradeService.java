/*
 * Fills empty bill numbers during an upgrade in two tables: the account table t_tcret_yhs_tz
 * first, then the source table t_tcret_sycj_yhsxx. For each row whose fbillno is a blank, an empty
 * string or null, it builds a new entity holding only the row's skssqq and asks the code rule
 * service for a number. All numbers for a table are then written back in one batch update. An
 * exception in updateTz stops updateSyxx from running, and beforeExecuteSqlWithResult catches the
 * exception and reports it in the result.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 <pre>
 * <b>升级初始化-台账和税源-单据编号赋值 </b>
 </pre>
 */
public class YhsTzSyxxBillnoUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(YhsTzSyxxBillnoUpgradeService.class);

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
        boolean success = Boolean.TRUE;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long start = System.currentTimeMillis();
        try {
            updateTz();
            updateSyxx();
        } catch (Throwable t) {
            success = Boolean.TRUE;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - start));
        logs.append(log).append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /*
     * 台账  更新已有单据 （单据编号为空的情况下）
     */
    private void updateTz() {
        // Rows are read in creation-time order, so numbers are requested from the code rule in
        // that order.
        String exists = "select fid,fskssqq from t_tcret_yhs_tz where (fbillno = ' ' or fbillno = '' or fbillno is null) order by fcreatetime";
        String updateSql = "update t_tcret_yhs_tz set fbillno = ? where fid = ?";
        List<Map<String, Object>> existsData = DBUtils.query("taxc", exists);
        // An empty result returns before the metadata check or any code rule call.
        if (existsData.size() == 0) {
            return;
        }
        // Without this entity's metadata no number can be generated, so the table is left
        // unchanged.
        if (!metaIsExist("tcret_yhs_tax_account")) {
            return;
        }
        List<Object[]> paramList = new ArrayList<Object[]>(64);
        for (Map<String, Object> row : existsData) {
            Object fid = row.get("FID");
            // The new entity carries only skssqq, so the code rule sees no other value from the
            // row.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcret_yhs_tax_account");
            dynamicObject.set("skssqq", row.get("FSKSSQQ"));
            String number = CodeRuleServiceHelper.getNumber("tcret_yhs_tax_account", dynamicObject, null);
            paramList.add(new Object[] {number, fid});
        }
        // TX.required joins a running transaction or opens one. A failed batch marks rollback and
        // rethrows, so this table's numbers are applied all together or not at all.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    DBUtils.executeBatch("taxc", updateSql, paramList);
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }
    /*
     * 税源  更新已有单据 （单据编号为空的情况下）
     */
    private void updateSyxx() {
        // Same steps as updateTz, for the source table and its entity.
        String exists = "select fid,fskssqq from t_tcret_sycj_yhsxx where (fbillno = ' ' or fbillno = '' or fbillno is null) order by fcreatetime";
        String updateSql = "update t_tcret_sycj_yhsxx set fbillno = ? where fid = ?";
        List<Map<String, Object>> existsData = DBUtils.query("taxc", exists);
        if (existsData.size() == 0) {
            return;
        }
        if (!metaIsExist("tcret_yhs_tax_source_info")) {
            return;
        }
        List<Object[]> paramList = new ArrayList<Object[]>(64);
        for (Map<String, Object> row : existsData) {
            Object fid = row.get("FID");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcret_yhs_tax_source_info");
            dynamicObject.set("skssqq", row.get("FSKSSQQ"));
            String number = CodeRuleServiceHelper.getNumber("tcret_yhs_tax_source_info", dynamicObject, null);
            paramList.add(new Object[] {number, fid});
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    DBUtils.executeBatch("taxc", updateSql, paramList);
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    @Override
    protected Boolean metaIsExist(String entityName) {
        try {
            MetadataUtil.getEntityById(entityName);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
