/*
 * Migrates pollution base data from the t_tdm_pollution_basedata tables into the
 * t_tcret_pollution_basedat tables during an upgrade. The entry point checks that both old tables
 * exist. It then runs three steps in order: copy multilingual name rows not yet in the new
 * language table, convert rows of every category but one fixed category by merging them per
 * number, organization and tax authority, and convert rows of that fixed category one by one. Both
 * conversion steps read only rows with status C and, in one transaction each, insert headers and
 * entries and then set those old rows to status A, so a rerun skips them. Database failures inside
 * a conversion transaction are rolled back and logged rather than rethrown.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.taxc.bdtaxr.common.util.db.DBUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Upgrade plugin that acts as its own upgrade service; logs, addLog, currentData and the info and
 * error constants used here are inherited from the base class.
 */
public class PollutionBaseDataUpgradePlugin extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(PollutionBaseDataUpgradePlugin.class);

    /**
     * Lookup used only by updateFzs: when an entry's name id is a key here, the value becomes the
     * entry's fzszm and the name is replaced by one fixed id. Keys are Long, so only a Long name
     * value can match.
     */
    private static final Map<Object, Object> PH_WATER_MAP = new HashMap<>();


    static {
        //污染物名称 -> 子目
        PH_WATER_MAP.put(1215033989380037677L,   1580313732754455552L);

        PH_WATER_MAP.put(1215035712626515968L,    1580313732754455553L);

        PH_WATER_MAP.put(1215035712626515969L,     1580313732754455554L);

        PH_WATER_MAP.put(1215035712626515970L,     1580313732754455555L);

        PH_WATER_MAP.put(1215035712626515971L,     1580313732754455556L);

        PH_WATER_MAP.put(1215035712626515972L,     1580313732754455557L);
    }

    /**
     * Header insert shared by both conversion steps; the 23 placeholders follow the order of the
     * Object[] rows built in updateFzs and updateZsWrwlb, so a column change must be made in all
     * three places.
     */
    private static final String insertZsMainSql="INSERT INTO t_tcret_pollution_basedat" +
            "(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime," +
            "fmasterid,forgid,fstartdate,fenddate,fpfknum,fpwxkznum,fscjyszx,fsthjzgbm," +
            "fpfksszgswjg,fjingdumiao,fweidumiao,fjingdu,fjingdufen,fweidu ,fweidufen) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Entry insert: each row links to its header through fid and carries a generated fentryid and
     * a 1-based fseq.
     */
    private static final  String insertZsSonSql="INSERT INTO t_tcret_pollution_wrwmc" +
            "(fid,fentryid,fseq,fwrwlb,fswrwzl,fwrwmc,fzszm,fwrwpfljsff,fmark) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * %s is filled with the comma-joined old fids, so every source row a step read is set to
     * status A, not just the rows that became headers.
     */
    private static final String updateZsSql="update t_tdm_pollution_basedata set fstatus='A' where fid in (%s)";

    /**
     * Runs the migration only when both old tables exist; otherwise the log and error info carry
     * the reason and nothing is written.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String version, String type, String applyObj, String appId) {
        UpgradeResult result = new UpgradeResult();
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "POLLUTIONBASEDATA DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            //升级前，需要做一些判断
            boolean exitsSbbTable = DB.exitsTable(DBRoute.of("taxc"), "t_tdm_pollution_basedata");
            boolean exitsSbbEntryTable = DB.exitsTable(DBRoute.of("taxc"), "t_tdm_pollution_basedata_l");
            // The language table is needed too because update() copies names from it first.
            if (exitsSbbTable && exitsSbbEntryTable) {
                update();
            } else {
                log = "not exist t_tdm_pollution_basedata and t_tdm_pollution_basedata_l";
                info = log;
            }
        } catch (Throwable t) {
            // Catches failures outside the conversion transactions, such as the table checks, the
            // language copy and the source queries.
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("POLLUTIONBASEDATA DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        // Success is reported even when an exception was caught; a failure shows only in the log
        // and error info set above.
        result.setSuccess(true);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * 更新
     */
    private void update() {
        // The language copy runs first and outside any transaction; the two conversion steps
        // select disjoint rows (category not equal or equal to the same fixed id), so their
        // relative order does not change which rows each converts.
        updateLangTable();
        updateFzs();
        updateZsWrwlb();
    }

    /**
     * 转换非总树
     */
    private void updateFzs() {
        //查询 非总树数据
        String queryFzsSql="select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime," +
                "fmodifytime,fmasterid,forgid,fwrwname,fstartdate,fenddate,fwrwlb,fswrwzl,fwrwmc," +
                "fwrwpfljsff,fpfknum,fzszm,fpwxkznum,fscjyszx,fsthjzgbm,fmark,fpfksszgswjg," +
                "fjingdumiao,fweidumiao,fjingdu,fjingdufen,fweidu,fweidufen from t_tdm_pollution_basedata " +
                "where fstatus=? and fwrwlb<>? ";
        // Reads status C rows of every category except the fixed one handled by updateZsWrwlb;
        // each returned map is keyed by upper-case column names.
        List<Map<String, Object>> fzsQueryList = DBUtils.query(queryFzsSql, new Object[]{"C", 1215008151309769730L});
        // With no rows, nothing is written and no transaction is opened.
        if (CollectionUtils.isNotEmpty(fzsQueryList)){
            List<Object[]> paramMainList = new ArrayList<>(fzsQueryList.size());
            List<Object[]> paramSonList = new ArrayList<>(fzsQueryList.size());
            //需要在旧表更新状态的
            List<Object> updateMainIds=fzsQueryList.stream().map(s->s.get("FID")).collect(Collectors.toList());
            //根据编码分组
            Map<Object,List<Map<String,Object>>> numberGroupBy=   fzsQueryList.stream().collect(Collectors.groupingBy(s->s.get("FNUMBER")));
            // Rows sharing a number are merged into one header per organization and tax authority
            // pair; group order, and so the numeric suffixes, follows the iteration order of the
            // grouping maps.
            for (Map.Entry<Object,List<Map<String,Object>>> numberListEntry: numberGroupBy.entrySet()) {
                List<Map<String, Object>> numberValue = numberListEntry.getValue();
                //根据组织分组
                Map<Object,List<Map<String,Object>>> orgGroupBy= numberValue.stream().
                        collect(Collectors.groupingBy(s->s.get("FORGID")));
                // Numbers the organizations within one source number, starting at 1.
                int orgAddbianhao=1;
                for (Map.Entry<Object,List<Map<String,Object>>> orgListEntry: orgGroupBy.entrySet()) {
                    List<Map<String, Object>> orgValue = orgListEntry.getValue();
                    //非总树更改源编码
                    for (Map<String, Object> orgSonValue:orgValue) {
                        // The suffix is written into the row maps themselves, so the tax authority
                        // loop below appends its own suffix to this value.
                        orgSonValue.put("FNUMBER",orgSonValue.get("FNUMBER").toString()+"-"+orgAddbianhao);
                    }
                    orgAddbianhao++;
                    /**
                     * 根据主管税务机关分组
                     */
                    Map<Object,List<Map<String,Object>>> swjgGroupBy= orgValue.stream().
                            collect(Collectors.groupingBy(s->s.get("FPFKSSZGSWJG")));
                    // Restarts at 1 for each organization, so a number P with two tax authorities
                    // under its first organization and one under its second yields P-1-1, P-1-2
                    // and P-2-1.
                    int swjgAddbianhao=1;
                    for (Map.Entry<Object,List<Map<String,Object>>> swjgListEntry: swjgGroupBy.entrySet()) {
                        List<Map<String, Object>> swjgValue = swjgListEntry.getValue();
                        //非总树更改源编码
                        for (Map<String, Object> swjgSonValue:swjgValue) {
                            swjgSonValue.put("FNUMBER",swjgSonValue.get("FNUMBER").toString()+"-"+swjgAddbianhao);
                        }
                        swjgAddbianhao++;
                        //开始主表数据
                        Map<String, Object> mainValue = swjgValue.get(0);
                        // The first row of the group supplies the header's fid and all header
                        // fields; the other rows get no header of their own but are still set to
                        // status A.
                        Object fid=  mainValue.get("FID");
                        String fnumber=(String) mainValue.get("FNUMBER");
                        /**
                         * 如果单组织单税务机关
                         * 则去掉 数字后4为
                         * 正常数字后四位是 "-1-1"
                         */
                        if (orgGroupBy.size()==1&&swjgGroupBy.size()==1){
                            // Both counts being 1 means the only suffix is -1-1, exactly four
                            // characters, so P-1-1 goes back to P.
                            fnumber=fnumber.substring(0,fnumber.length()-4);
                        }
                        Object fstatus=mainValue.get("FSTATUS");
                        Object fcreatorid=mainValue.get("FCREATORID");
                        Object fmodifierid=mainValue.get("FMODIFIERID");
                        Object fenable=mainValue.get("FENABLE");
                        Object fcreatetime=mainValue.get("FCREATETIME");
                        Object fmodifytime=mainValue.get("FMODIFYTIME");
                        Object fmasterid=mainValue.get("FMASTERID");
                        Object forgid=mainValue.get("FORGID");
                        Object fpfknum=mainValue.get("FPFKNUM");
                        Object fpwxkznum=mainValue.get("FPWXKZNUM");
                        Object fscjyszx=mainValue.get("FSCJYSZX");
                        Object fsthjzgbm=mainValue.get("FSTHJZGBM");
                        Object fpfksszgswjg=mainValue.get("FPFKSSZGSWJG");
                        Object fjingdumiao=mainValue.get("FJINGDUMIAO");
                        Object fweidumiao=mainValue.get("FWEIDUMIAO");
                        Object fjingdu=mainValue.get("FJINGDU");
                        Object fjingdufen=mainValue.get("FJINGDUFEN");
                        Object fweidu=mainValue.get("FWEIDU");
                        Object fweidufen=mainValue.get("FWEIDUFEN");
                        // The date range below widens over the whole group, starting from the
                        // first row's dates.
                        Date fstartdate=(Date) mainValue.get("FSTARTDATE");
                        Date fenddate=(Date) mainValue.get("FENDDATE");
                        /**
                         * 组装 开始日期、结束日期
                         */
                        for (Map<String, Object> limitDate:swjgValue) {
                            Date limitStartDate= (Date) limitDate.get("FSTARTDATE");
                            // Start becomes the earliest non-null start; e.g. starts S2 and S1
                            // with S1 earlier give S1.
                            if (limitStartDate!=null&&limitStartDate.compareTo(fstartdate)<0){
                                fstartdate=limitStartDate;
                            }
                            // End becomes the latest end, but a single null end, including the
                            // first row's own, makes the header's end null and it stays null for
                            // the rest of the loop.
                            Date limitEndDate= (Date) limitDate.get("FENDDATE");
                            //此处不做具体时间判断  有null 则结束时间为 null
                            if (fenddate!=null&&limitEndDate!=null){
                                //结束日期算大的
                                fenddate=fenddate.compareTo(limitEndDate)>0?fenddate:limitEndDate;
                            }else {
                                //null 为有效
                                fenddate=null;
                            }

                        }
                        // Positions match the columns of insertZsMainSql.
                        paramMainList.add(new Object[]{fid, fnumber, fstatus, fcreatorid, fmodifierid, fenable,
                                fcreatetime, fmodifytime, fmasterid, forgid, fstartdate, fenddate,
                                fpfknum, fpwxkznum, fscjyszx, fsthjzgbm, fpfksszgswjg, fjingdumiao,
                                fweidumiao, fjingdu, fjingdufen, fweidu, fweidufen});
                        //开始子表
                        //根据税务机关 规则分组 同名最终分组
                        Map<String, List<Map<String, Object>>> endMap=swjgValue.stream().collect(
                                Collectors.groupingBy(s->s.get("FWRWLB").toString()+s.get("FWRWPFLJSFF")+
                                        s.get("FWRWMC")+s.get("FZSZM")+s.get("FSWRWZL")));
                        //序号
                        int seq=1;
                        // One entry per distinct combination of category, calculation method,
                        // name, fzszm and type among the group's rows; seq numbers them from 1
                        // within this header.
                        for (Map.Entry<String,List<Map<String,Object>>> endEntry:endMap.entrySet()) {
                            // Only the first row of each combination supplies the entry's values,
                            // including FMARK.
                            Map<String, Object> endValue = endEntry.getValue().get(0);
                            //开始组装子表数据
                            Object fwrwlb= endValue.get("FWRWLB");
                            Object fswrwzl= endValue.get("FSWRWZL");
                            // Type is kept only for one fixed category id; every other category
                            // gets one fixed type id.
                            if (!Objects.equals(1215008151309769728L,fwrwlb)){
                                fswrwzl=1221067502579091456L;
                            }
                            Object fwrwmc=endValue.get("FWRWMC");
                            //剔除指定的污染物名称
                            if (Objects.equals(1215040271642025984L,fwrwmc)||Objects.equals(1215040409232071681L,fwrwmc)
                                    ||Objects.equals(1215040634734534657L,fwrwmc)){
                                // These three names are cleared to 0; 0 is not a key of
                                // PH_WATER_MAP, so such entries keep fzszm 0.
                                fwrwmc=0L;
                            }
                            Object fzszm=0L;
                            // A mapped name moves its mapped value into fzszm and takes one shared
                            // name id; the source FZSZM column is never carried over.
                            if (PH_WATER_MAP.containsKey(fwrwmc)){
                                fzszm=PH_WATER_MAP.get(fwrwmc);
                                fwrwmc=1342639924817457155L;
                            }
                            // fid ties the entry to the header built above; fentryid is generated
                            // for the entry table.
                            paramSonList.add(new Object[]{fid, DBUtils.getLongId("t_tcret_pollution_wrwmc"),seq++, fwrwlb,
                                    fswrwzl,fwrwmc, fzszm, endValue.get("FWRWPFLJSFF"),endValue.get("FMARK")});
                        }
                    }
                }
            }

            // Header inserts, entry inserts and the status update share one transaction, so old
            // rows are flagged A only if their new rows were written.
            TXHandle txHandle = TX.required();
            try {
                //插入主表
                DBUtils.executeBatch(insertZsMainSql, paramMainList);
                //插入子表
                DBUtils.executeBatch(insertZsSonSql, paramSonList);
                //更新旧数据
                DBUtils.execute(String.format(updateZsSql, StringUtils.join(updateMainIds.toArray(), ",")));
            } catch (Throwable t) {
                // The error is logged and not rethrown, so the upgrade goes on to the next step
                // and still reports success.
                txHandle.markRollback();
                LOGGER.error(ERROR_INFO, t);
                addLog(ERROR,getStackTraceMessage(t));
            }finally {
                if (txHandle!=null){
                    txHandle.close();
                }
            }
        }
    }

    /**
     * 转换总树
     */
    private void updateZsWrwlb() {
        //查询 总树数据
        String queryZsSql="select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime," +
                "fmasterid,forgid,fwrwname,fstartdate,fenddate,fwrwlb,fswrwzl,fwrwmc,fwrwpfljsff,fpfknum,fzszm," +
                "fpwxkznum,fscjyszx,fsthjzgbm,fmark,fpfksszgswjg,fjingdumiao,fweidumiao,fjingdu,fjingdufen,fweidu,fweidufen " +
                "from t_tdm_pollution_basedata " +
                "where fstatus=? and fwrwlb=? ";
        // Reads status C rows of only the fixed category excluded by updateFzs; each row becomes
        // its own header.
        List<Map<String, Object>> zsQueryList = DBUtils.query(queryZsSql, new Object[]{"C", 1215008151309769730L});
        if (CollectionUtils.isNotEmpty(zsQueryList)){
            List<Object[]> paramMainList = new ArrayList<>(zsQueryList.size());
            List<Object[]> paramSonList = new ArrayList<>(zsQueryList.size());
            //需要在旧表更新状态的
            List<Object> updateMainIds=zsQueryList.stream().map(s->s.get("FID")).collect(Collectors.toList());
            //根据编码分组
            Map<Object,List<Map<String,Object>>> numberGroupBy=   zsQueryList.stream().collect(Collectors.groupingBy(s->s.get("FNUMBER")));
            // No merging here: rows sharing a number keep separate headers and get distinct
            // numbers instead.
            for (Map.Entry<Object,List<Map<String,Object>>> objectListEntry: numberGroupBy.entrySet()) {
                //相同的 需要指定 不同编码
                List<Map<String, Object>> value = objectListEntry.getValue();
                for (int i=0;i<value.size();i++) {
                    Map<String, Object> zsSingleRes = value.get(i);
                    //开始组装主表数据
                    Object fid=zsSingleRes.get("FID");
                    Object fnumber=zsSingleRes.get("FNUMBER");
                    Object fstatus=zsSingleRes.get("FSTATUS");
                    Object fcreatorid=zsSingleRes.get("FCREATORID");
                    Object fmodifierid=zsSingleRes.get("FMODIFIERID");
                    Object fenable=zsSingleRes.get("FENABLE");
                    Object fcreatetime=zsSingleRes.get("FCREATETIME");
                    Object fmodifytime=zsSingleRes.get("FMODIFYTIME");
                    Object fmasterid=zsSingleRes.get("FMASTERID");
                    Object forgid=zsSingleRes.get("FORGID");
                    Object fstartdate=zsSingleRes.get("FSTARTDATE");
                    Object fenddate=zsSingleRes.get("FENDDATE");
                    Object fpfknum=zsSingleRes.get("FPFKNUM");
                    Object fpwxkznum=zsSingleRes.get("FPWXKZNUM");
                    Object fscjyszx=zsSingleRes.get("FSCJYSZX");
                    Object fsthjzgbm=zsSingleRes.get("FSTHJZGBM");
                    Object fpfksszgswjg=zsSingleRes.get("FPFKSSZGSWJG");
                    Object fjingdumiao=zsSingleRes.get("FJINGDUMIAO");
                    Object fweidumiao=zsSingleRes.get("FWEIDUMIAO");
                    Object fjingdu=zsSingleRes.get("FJINGDU");
                    Object fjingdufen=zsSingleRes.get("FJINGDUFEN");
                    Object fweidu=zsSingleRes.get("FWEIDU");
                    Object fweidufen=zsSingleRes.get("FWEIDUFEN");
                    // Duplicates get their 1-based position in the group, e.g. two rows numbered P
                    // become P-1-ZS and P-2-ZS, while a unique P becomes P-ZS.
                    if (value.size()>1){
                        fnumber=fnumber+"-"+(i+1)+"-"+"ZS";
                    }
                    if (value.size()==1){
                        fnumber=fnumber+"-"+"ZS";
                    }

                    // Dates and header fields are copied unchanged from the single source row.
                    paramMainList.add(new Object[]{fid, fnumber, fstatus, fcreatorid, fmodifierid, fenable,
                            fcreatetime, fmodifytime, fmasterid, forgid, fstartdate, fenddate,
                            fpfknum, fpwxkznum, fscjyszx, fsthjzgbm, fpfksszgswjg, fjingdumiao,
                            fweidumiao, fjingdu, fjingdufen, fweidu, fweidufen});
                    // Each header gets exactly one entry with fseq 1, fixed type and name ids,
                    // fzszm 0 and the row's own category, method and mark.
                    paramSonList.add(new Object[]{fid,DBUtils.getLongId("t_tcret_pollution_wrwmc"),1,
                            zsSingleRes.get("FWRWLB"),1221067502579091456L,1221067502579091456L,0,
                            zsSingleRes.get("FWRWPFLJSFF"),zsSingleRes.get("FMARK")});

                }
            }
            // Same transaction pattern as updateFzs: roll back, log and continue on failure.
            TXHandle txHandle = TX.required();
            try {
                //插入主表
                DBUtils.executeBatch(insertZsMainSql, paramMainList);
                //插入子表
                DBUtils.executeBatch(insertZsSonSql, paramSonList);
                //更新旧数据
                DBUtils.execute(String.format(updateZsSql, StringUtils.join(updateMainIds.toArray(), ",")));
            } catch (Throwable t) {
                txHandle.markRollback();
                LOGGER.error(ERROR_INFO, t);
                addLog(ERROR,getStackTraceMessage(t));
            }finally {
                if (txHandle!=null){
                    txHandle.close();
                }
            }
        }
    }

    /**
     * 迁移多语言名称
     */
    private void updateLangTable() {
        // Copies only language rows whose fid is absent from the new language table, so a rerun
        // does not copy names twice; rows keep their fid, matching headers that reuse the old fid.
        String queryLangSql="select fpkid,fid,flocaleid,fname from  t_tdm_pollution_basedata_l " +
                "where fid not in (select fid from t_tcret_pollution_basedat_l)";
        List<Map<String, Object>> langSqlList = DBUtils.query(queryLangSql);
        String insertLangSql="INSERT INTO t_tcret_pollution_basedat_l(fpkid,fid,flocaleid,fname) VALUES (?, ?, ?, ?)";
        // Runs without a transaction; a failure here propagates to beforeExecuteSqlWithResult and
        // skips both conversion steps.
        if (CollectionUtils.isNotEmpty(langSqlList)){
            List<Object[]> paramList = new ArrayList<>(langSqlList.size());
            for (Map<String, Object> langRes:langSqlList) {
                Object fpkid=langRes.get("FPKID");
                Object fid=langRes.get("FID");
                Object flocaleid=langRes.get("FLOCALEID");
                Object fname=langRes.get("FNAME");
                paramList.add(new Object[]{fpkid, fid, flocaleid, fname});
            }
            //批量插入
            DBUtils.executeBatch(insertLangSql, paramList);
        }
    }

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }
}
