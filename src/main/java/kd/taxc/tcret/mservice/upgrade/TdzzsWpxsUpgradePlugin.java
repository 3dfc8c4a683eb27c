package kd.taxc.tcret.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 土地增值税 tdm_tdzzs_wpxsswdj 数据升级到纳税信息
 */
public class TdzzsWpxsUpgradePlugin extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TdzzsWpxsUpgradePlugin.class);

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
            // A failure still leaves success true, so the upgrade goes on. The current data and
            // the stack trace go only to the log and errorInfo.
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

    /**
     * 将尚未进入申报主表的单据生成纳税信息、基础信息、分录、减免及数据关联
     */
    private void update() {
        // Selects bills with no declare main row yet. Once a bill's id is in t_tctb_declare_main,
        // it is not processed again.
        String queryFidSql = "select fid from  t_tdm_tdzzs_wpxssw  where fid not in (select fid from t_tctb_declare_main)";
        List<Map<String, Object>> needUpdateFidList = DBUtils.query(queryFidSql);
        if (CollectionUtils.isNotEmpty(needUpdateFidList)) {
            List<Object> updateMainIds = needUpdateFidList.stream().map(row -> row.get("FID")).collect(Collectors.toList());
            // Loads the selected ids as tdm_tdzzs_wpxsswdj bills, together with their entryentity
            // and jmentry collections.
            DynamicObject[] tdzzsWpxsswdjs = BusinessDataServiceHelper.load(updateMainIds.toArray(), MetadataServiceHelper.getDataEntityType("tdm_tdzzs_wpxsswdj"));
            List<DynamicObject> tcvatNsrxxList = new ArrayList<>(tdzzsWpxsswdjs.length);
            List<DynamicObject> baseTaxList = new ArrayList<>(tdzzsWpxsswdjs.length);
            List<DynamicObject> wpsyTaxList = Lists.newArrayList();
            List<DynamicObject> jmmsgList = Lists.newArrayList();
            List<DynamicObject> ysgxObjList = Lists.newArrayList();
            // Everything is built in memory first and saved per entity type afterwards. An
            // exception while building any bill therefore saves nothing at all.
            for (DynamicObject tdzzsWpxsswdj : tdzzsWpxsswdjs) {
                DynamicObject tcvatNsrxx = BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
                setNsrxx(tdzzsWpxsswdj, tcvatNsrxx);
                tcvatNsrxxList.add(tcvatNsrxx);
                //构造基础信息
                DynamicObject baseTax = BusinessDataServiceHelper.newDynamicObject("tcret_tdzzs_base_tax");
                // Each bill gets exactly one base row, numbered 1.
                baseTax.set("ewblxh", "1");
                baseTax.set("ewblname", "1");
                baseTax.set("sbbid", tdzzsWpxsswdj.getString("id"));
                baseTax.set("pronumber", tdzzsWpxsswdj.get("tdzzsxm.number"));
                baseTax.set("proname", tdzzsWpxsswdj.get("tdzzsxm.name"));
                baseTax.set("proaddress", tdzzsWpxsswdj.get("tdzzsxm.address"));
                baseTaxList.add(baseTax);
                DynamicObjectCollection entryentity = tdzzsWpxsswdj.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    DynamicObject wpsyTax = BusinessDataServiceHelper.newDynamicObject("tcret_tdzzs_wpsy_tax");
                    // Row numbers follow the seq of the source entry.
                    wpsyTax.set("ewblxh", entry.getString("seq"));
                    wpsyTax.set("sbbid", tdzzsWpxsswdj.getString("id"));
                    wpsyTax.set("ptzz", entry.get("ptzz"));
                    wpsyTax.set("fptzz", entry.get("fptzz"));
                    wpsyTax.set("qtlxfc", entry.get("qtlxfc"));
                    String hjStr = entry.getString("hj");
                    // A hj value that cannot be converted is left unset, and the row is still
                    // saved.
                    try {
                        wpsyTax.set("hj", BigDecimalUtil.toBigDecimal(hjStr));
                    } catch (Exception e) {
                        //兼容计算异常
                    }
                    wpsyTaxList.add(wpsyTax);
                }
                DynamicObjectCollection jmentry = tdzzsWpxsswdj.getDynamicObjectCollection("jmentry");
                for (DynamicObject jmen : jmentry) {
                    DynamicObject jmmsg = BusinessDataServiceHelper.newDynamicObject("tcret_wp_jm_entry");
                    jmmsg.set("houtype", jmen.get("houtype"));
                    jmmsg.set("taxdeduction", jmen.get("taxdeduction.id"));
                    jmmsg.set("sbbid", tdzzsWpxsswdj.getLong("id"));
                    // The amount is read from the row at index 22 of entryentity, in the field
                    // named by the houtype value. A bill with fewer than 23 rows throws here, and
                    // the run stops before any save.
                    jmmsg.set("jmse", entryentity.get(22).get(jmen.getString("houtype")));
                    jmmsgList.add(jmmsg);
                }
                //添加数据关联
                if (tcvatNsrxx.get("sbbid") != null) {
                    DynamicObject ysgxObj = BusinessDataServiceHelper.newDynamicObject("bdtaxr_source_mapping");
                    ysgxObj.set("sbbid", tcvatNsrxx.get("sbbid"));
                    ysgxObj.set("taxsourcetype", "tcvat_nsrxx");
                    // taxsourceid equals the source bill id, because setNsrxx copies that id onto
                    // the nsrxx record.
                    ysgxObj.set("taxsourceid", tcvatNsrxx.getLong("id"));
                    ysgxObj.set("taxtype", "tdzzs");
                    ysgxObjList.add(ysgxObj);
                }
            }
            // The nsrxx records are saved first, and the other four lists follow in separate
            // calls.
            SaveServiceHelper.save(tcvatNsrxxList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(baseTaxList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(wpsyTaxList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(jmmsgList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(ysgxObjList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 设置纳税信息参数
     */
    private void setNsrxx(DynamicObject tdzzsWpxsswdj, DynamicObject tcvatNsrxx) {
        // The new record reuses the source bill id, so the mapping row's taxsourceid points at the
        // same id.
        tcvatNsrxx.set("id", tdzzsWpxsswdj.get("id"));
        tcvatNsrxx.set("org", tdzzsWpxsswdj.getLong("org.id"));
        tcvatNsrxx.set("type", "latwp");
        tcvatNsrxx.set("skssqq", tdzzsWpxsswdj.get("startdate"));
        tcvatNsrxx.set("skssqz", tdzzsWpxsswdj.get("enddate"));
        tcvatNsrxx.set("bqybtse", tdzzsWpxsswdj.get("ybtse"));
        tcvatNsrxx.set("maindataid", tdzzsWpxsswdj.get("maindataid"));
        tcvatNsrxx.set("taxsourceid", tdzzsWpxsswdj.get("tdzzsxm.id"));
        //sbbbillno对应纳税信息的billno
        String sbbbillno = tdzzsWpxsswdj.getString("sbbbillno");
        // With an empty sbbbillno, or one that matches no billno, sbbid stays unset and no mapping
        // row is created.
        if (StringUtils.isNotEmpty(sbbbillno)) {
            DynamicObject sbbNsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{new QFilter("billno", "=", sbbbillno)});
            if (sbbNsrxx != null) {
                tcvatNsrxx.set("sbbid", sbbNsrxx.get("id"));
            }
        }
        tcvatNsrxx.set("billno", tdzzsWpxsswdj.get("billno"));
        tcvatNsrxx.set("billstatus", tdzzsWpxsswdj.get("billstatus"));
        tcvatNsrxx.set("creator", tdzzsWpxsswdj.get("creator.id"));
        tcvatNsrxx.set("auditor", tdzzsWpxsswdj.get("auditor.id"));
        tcvatNsrxx.set("modifier", tdzzsWpxsswdj.get("modifier.id"));
        tcvatNsrxx.set("auditdate", tdzzsWpxsswdj.get("auditdate"));
        tcvatNsrxx.set("createtime", tdzzsWpxsswdj.get("createtime"));
        tcvatNsrxx.set("modifytime", tdzzsWpxsswdj.get("modifytime"));
        //查询组织对应的纳税信息
        DynamicObject bastaxTaxorg = QueryServiceHelper.queryOne("bastax_taxorg", "taxpayer,unifiedsocialcode", new QFilter[]{new QFilter("org", "=", tdzzsWpxsswdj.getLong("org.id"))});
        // If the org has no bastax_taxorg row, nsrsbh and nsrmc stay unset.
        if (bastaxTaxorg != null) {
            tcvatNsrxx.set("nsrsbh", bastaxTaxorg.get("unifiedsocialcode"));
            tcvatNsrxx.set("nsrmc", bastaxTaxorg.get("taxpayer"));
        }
        tcvatNsrxx.set("ewblxh", "1");
        tcvatNsrxx.set("templateid", "1616046770893214720");
        tcvatNsrxx.set("taxlimit", tdzzsWpxsswdj.get("sblimit"));
        tcvatNsrxx.set("datatype", "1");
        tcvatNsrxx.set("sblx", "1");
        // The declare date is the period end date.
        tcvatNsrxx.set("declaredate", tdzzsWpxsswdj.get("enddate"));
    }

}
