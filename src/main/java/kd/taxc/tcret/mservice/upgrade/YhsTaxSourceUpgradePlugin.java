/*
 * Migrates source records during an upgrade, after first checking that metadata exists for four
 * entities. It loads the source records whose datasource is useradd or system. For each system
 * record it builds an account record and a companion record, then relabels the source as fromacc.
 * It then follows each source's maindataid through the declare main table to a declaration form
 * id. It copies that form's declare status, bill status and bill number onto the source, or clears
 * the link when any step of that chain finds nothing. All changed sources and new records are
 * saved in one new transaction, and beforeExecuteSqlWithResult reports the outcome.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * Upgrade hook whose real work is in update(); getService returns this instance so the base class
 * drives this same object.
 */
public class YhsTaxSourceUpgradePlugin extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(YhsTaxSourceUpgradePlugin.class);

    private static final String YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    private static final String YHS_TAX_ACCOUNT_FB = "tcret_yhs_tax_account_fb";
    private static final String YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    /**
     * Loads copy sources for the new accounts together with maindataid and the three status fields
     * that update() rewrites on every loaded record.
     */
    private static final String FIELDS = "id,datasource,org,taxitem,skssqq,skssqz,voucherno,voucherdate,deductioncode,calctaxamount,declaretype,taxation,verifyrate,verifybasis,serialno,taxlimit,gathernumber,maindataid,declarestatus,sbbbillstatus,sbbbillno";
    private static final String T_TCRET_YHS_TZ = "t_tcret_yhs_tz";
    private static final String TCVAT_NSRXX="tcvat_nsrxx";
    private static final String MAINDATAID="maindataid";
    private static final String TCRET_DECLARE_MAIN="tcret_declare_main";
    /**
     * Zero id marks a source as unlinked, and a zero sbbid is treated the same as a missing one.
     */
    private static final Long ZERO=Long.valueOf("0");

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
            update();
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
    
    /**
     * 更新税源信息数据：数据来源为 system 的税源信息创建对应的台账信息，并同步申报表状态
     */
    private void update() {
        // The first entity without metadata is logged and the whole update stops, so nothing is
        // loaded or saved.
        for (String number : Arrays.asList(YHS_TAX_SOURCE_INFO, YHS_TAX_ACCOUNT, YHS_TAX_ACCOUNT_FB,TCVAT_NSRXX)) {
            Boolean isExist = metaIsExist(number);
            if (!isExist) {
                addLog(ERROR, String.format("The %s is not exist!", number));
                return;
            }
        }

        long start = System.currentTimeMillis();
        addLog(INFO, "select * from t_tcret_sycj_yhsxx where fdatasource in ('useradd','system')");
        QFilter qFilter = new QFilter("datasource", "in", Arrays.asList("useradd", "system"));
        // 查询数据来源为 useradd / system 的税源数据
        DynamicObject[] load = BusinessDataServiceHelper.load(YHS_TAX_SOURCE_INFO, FIELDS, qFilter.toArray());
        long loadEnd = System.currentTimeMillis();
        addLog(INFO, String.format("Result Size: %d", load == null ? 0 : load.length));
        addLog(INFO, String.format("Use Time(ms): %d", (loadEnd - start)));

        if (load == null || load.length == 0) {
            return;
        }

        ArrayList<DynamicObject> accounts = new ArrayList<>();
        ArrayList<DynamicObject> accounts_fb = new ArrayList<>();

        // Only system records get accounts. The fromacc relabel is saved with them, so a later run
        // will not build accounts for the same source again. useradd records skip this step but
        // still go through the status sync below.
        Arrays.stream(load).filter(taxSource-> Objects.equals(taxSource.getString("datasource"), "system")).forEach(taxSource->{
                buildAccount(taxSource,accounts_fb,accounts);
                taxSource.set("datasource", "fromacc");
            });
            //将税源信息关联的申报表的申报状态、单据状态和单据编号同步到税源信息上
            long sbbStart = System.currentTimeMillis();
            addLog(INFO, "select * from t_tctb_declare_main where maindataid is not null and fnasrtype='ccxws'");
            // Keeps only forms of type ccxws whose maindataid is neither null nor zero.
            QFilter and = QFilter.isNotNull(MAINDATAID).and(MAINDATAID, "!=", ZERO).and("type", "=", "ccxws");
            DynamicObject[] sbb = BusinessDataServiceHelper.load(TCVAT_NSRXX,"id,maindataid,declarestatus,billstatus,billno", and.toArray());
            //申报表申报状态和业务状态
            Map<Long, DynamicObject> idMap = Arrays.stream(sbb).collect(Collectors.toMap(row->row.getLong("id"),row->row,(existing ,replacement)->existing));

            long sbbEnd = System.currentTimeMillis();
            addLog(INFO, String.format("Result Size: %d", sbb == null ? 0 : sbb.length));
            addLog(INFO, String.format("Use Time(ms): %d", (sbbEnd - sbbStart)));

            //申报主表id与申报表id的映射
            addLog(INFO, "select * from t_tcret_declare_main where id is not null");
            DynamicObjectCollection tcretMains = QueryServiceHelper.query(TCRET_DECLARE_MAIN, "id,sbbid", new QFilter[] {QFilter.isNotNull("id")});
            // Maps declare main id to its sbbid; when an id repeats, the first row is kept.
            Map<Long, Object> tcretMainToSbbMap = tcretMains.stream().collect(Collectors.toMap(row->row.getLong("id"),row->row.get("sbbid"),(existing ,replacement)->existing));

            long mainEnd = System.currentTimeMillis();
            addLog(INFO, String.format("Result Size: %d", tcretMains.size()));
            addLog(INFO, String.format("Use Time(ms): %d", (mainEnd - sbbEnd)));

            // Each source passes through maindataid, then declare main id, then sbbid, then the
            // form. Example: maindataid 5, main row 5 with sbbid 9, and form 9 loaded, so the
            // source gets form 9's declarestatus, billstatus and billno. If main 5 is absent,
            // sbbid is 0, or form 9 was not loaded, clearSbbRelation resets the source instead.
            Arrays.stream(load).forEach(source -> {
                if(source.get(MAINDATAID)!=null && source.getLong(MAINDATAID)!=0){
                    long declareid = source.getLong(MAINDATAID);
                    Object sbbid = tcretMainToSbbMap.get(declareid);
                    if(sbbid!=null && !Objects.equals(sbbid,ZERO)){
                        DynamicObject object = idMap.get(sbbid);
                        if(object!=null){
                            source.set("declarestatus",object.get("declarestatus"));
                            source.set("sbbbillstatus",object.get("billstatus"));
                            source.set("sbbbillno",object.get("billno"));
                        }else {
                            clearSbbRelation(source);
                        }
                    }else {
                        clearSbbRelation(source);
                    }
                }else {
                    clearSbbRelation(source);
                }
            });

        // requiresNew opens a transaction of its own. On any failure it marks rollback, so
        // sources, accounts and companion records are saved together or not at all. The wrapped
        // exception then reaches the catch in beforeExecuteSqlWithResult.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (load != null && load.length > 0) {
                    SaveServiceHelper.save(load);
                }
                if (accounts.size() > 0) {
                    SaveServiceHelper.save(accounts.toArray(new DynamicObject[accounts.size()]));
                }
                if (accounts_fb.size() > 0) {
                    SaveServiceHelper.save(accounts_fb.toArray(new DynamicObject[accounts_fb.size()]));
                }
            } catch(Throwable t) {
                txHandle.markRollback();
                LOGGER.error(ERROR_INFO, t);
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Unlinks a source by setting maindataid to 0 and emptying declarestatus and sbbbillstatus;
     * sbbbillno keeps its value.
     */
    private void clearSbbRelation(DynamicObject taxSource) {
        taxSource.set(MAINDATAID,ZERO);
        taxSource.set("declarestatus","");
        taxSource.set("sbbbillstatus","");
    }

    /**
     * Builds two unsaved records from one source and appends them to the given lists; the caller
     * saves them later.
     */
    private void buildAccount(DynamicObject taxSource, ArrayList<DynamicObject> accounts_fb, ArrayList<DynamicObject> accounts) {
        Object orgId = taxSource.get("org.id");
        Object taxitemId = taxSource.get("taxitem.id");
        Object skssqq = taxSource.get(SKSSQQ);
        Object skssqz = taxSource.get(SKSSQZ);
        String gathernumber = taxSource.getString("gathernumber");
        String serialno = taxSource.getString("serialno");

        // The account copies the source's period, amounts and voucher fields. It sets billstatus
        // A, declaretype aqsb and datasource system, and keeps the source's original serialno and
        // gathernumber.
        DynamicObject account = new DynamicObject(EntityMetadataCache.getDataEntityType(YHS_TAX_ACCOUNT));
        account.set(ORG, orgId);
        account.set("taxitem", taxitemId);
        account.set(SKSSQQ, skssqq);
        account.set(SKSSQZ, skssqz);
        account.set("billstatus", "A");
        account.set("voucherno", taxSource.get("voucherno"));
        account.set("voucherdate", taxSource.get("voucherdate"));
        account.set("declaretype", "aqsb");
        account.set("taxlimit",taxSource.get("taxlimit"));
        account.set("taxation", taxSource.get("taxation"));
        account.set("verifyrate", taxSource.get("verifyrate"));
        account.set("calctaxamount", taxSource.get("calctaxamount"));
        account.set("deductioncode", taxSource.get("deductioncode"));
        account.set("createtime", new Date());
        account.set("datasource", "system");

        account.set("serialno", serialno);
        account.set("gathernumber", gathernumber);
        // The id is taken from the T_TCRET_YHS_TZ sequence up front, so the companion record's
        // orignalid can point to the account before either is saved.
        long tzid = DBUtils.getLongId(T_TCRET_YHS_TZ);
        account.set("id", tzid);
        accounts.add(account);

        // A new random number becomes the companion's taxsourceno and replaces the source's
        // gathernumber. The source is then tied to the companion, while the account keeps the old
        // gathernumber.
        String new_gathernumber = UUID.randomUUID();
        DynamicObject account_fb = new DynamicObject(EntityMetadataCache.getDataEntityType(YHS_TAX_ACCOUNT_FB));
        account_fb.set(ORG, orgId);
        account_fb.set("taxitem", taxitemId);
        account_fb.set(SKSSQQ, skssqq);
        account_fb.set(SKSSQZ, skssqz);
        account_fb.set("voucherno", taxSource.get("voucherno"));
        account_fb.set("voucherdate", taxSource.get("voucherdate"));
        account_fb.set("declaretype", "aqsb");
        account_fb.set("taxlimit", taxSource.get("taxlimit"));
        account_fb.set("taxation", taxSource.get("taxation"));
        account_fb.set("verifyrate", taxSource.get("verifyrate"));
        account_fb.set("calctaxamount", taxSource.get("calctaxamount"));
        account_fb.set("deductioncode", taxSource.get("deductioncode"));
        account_fb.set("taxsourceno", new_gathernumber);
        account_fb.set("orignalid", tzid);
        account_fb.set("createtime", new Date());
        accounts_fb.add(account_fb);
        taxSource.set("gathernumber", new_gathernumber);
    }
}
