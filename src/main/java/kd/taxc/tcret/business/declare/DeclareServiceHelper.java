/*
 * Builds a property-and-behaviour tax return for one organisation from a declaration date.
 * generate walks each tax limit, takes the period DateUtils gives as due for it at the execute
 * time, and collects rows from property and land accrual drafts and from stamp duty sources not
 * yet attached to a return. It then derives the overall period from the rows, refuses if a return
 * for exactly that period already exists, and calls save inside a transaction. save writes the
 * return header and a main record with the same id, inserts summary and combined detail rows, and
 * ties the stamp duty sources to the new return.
 */
package kd.taxc.tcret.business.declare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcret.business.accrual.AccrualServiceHelper;

/**
 * 财行税申报表生成
 */
public class DeclareServiceHelper {

    /** 财行税申报表模板 */
    public static final long CCXWS_TEMPLATE_ID = 1562467431541196800L;

    /** 分类及其税源汇总表：从价计征、从租计征、城镇土地使用税；印花税没有汇总表 */
    private static final Map<String, String> SUM_TABLES = new HashMap<>();

    static {
        // Keys are the row categories built in generate. "yhs" is absent, so stamp duty rows get
        // detail rows but no summary row.
        SUM_TABLES.put("fcscj", "t_tcret_pbt_fcs_price_sum");
        SUM_TABLES.put("fcscz", "t_tcret_pbt_fcs_hire_sum");
        SUM_TABLES.put("cztdsys", "t_tcret_pbt_tds_sum");
    }

    /**
     * 由申报日期上月到期的计提底稿和印花税税源生成财行税申报表
     *
     * @return {sbbid, billno, skssqq, skssqz}
     */
    public static Map<String, Object> generate(DeclareRequest request) {
        Long orgId = Long.valueOf(request.getOrgId());
        // A null or empty list selects all three categories. Otherwise each flag is set only if
        // its BaseTaxCategory code appears in the comma-separated text.
        List<String> categories = StringUtil.isEmpty(request.getTaxcatetory()) ? null : Arrays.asList(request.getTaxcatetory().split(","));
        boolean fcs = categories == null || categories.contains(String.valueOf(BaseTaxCategory.FCS));
        boolean tds = categories == null || categories.contains(String.valueOf(BaseTaxCategory.CZTDSYS));
        boolean yhs = categories == null || categories.contains(String.valueOf(BaseTaxCategory.YHS));
        // 每行 {分类, 编号, 税目, 税源id, 所属期起, 所属期止, 计税依据, 税率, 应纳税额}
        List<Object[]> rows = new ArrayList<>();
        List<Object> yhsSourceIds = new ArrayList<>();
        for (String taxLimit : TaxConstant.TAX_LIMITS) {
            // A null period means the limit has nothing due at this date, and it is skipped.
            Map<String, Date> period = DateUtils.getSkssqzMap(request.getExecuteTime(), taxLimit);
            if (period == null) {
                continue;
            }
            // This array serves the stamp duty query. The draft query binds the period a second
            // time for its subquery. There, a draft is dropped only when another draft of the same
            // organisation and type lies within the due period and is strictly wider on at least
            // one side, so two drafts with identical periods are both taken.
            Object[] params = {orgId, period.get("skssqq"), period.get("skssqz"), taxLimit};
            // 同一税种期内的底稿，被另一张底稿的所属期覆盖的不取（如季度底稿在时，不取其中月份的出租底稿）
            for (Map<String, Object> entry : DBUtils.query("select d.ftemplatetype, d.fskssqq, d.fskssqz, e.fitemno, e.ftaxitem, e.ftaxsourceid,"
                    + " e.fjsyj, e.fsl, e.fynse from t_tpo_declare_main_tsd d inner join t_tcret_accrual_entry e on e.fid = d.fid"
                    + " where d.forgid = ? and d.fskssqq >= ? and d.fskssqz <= ? and e.ftaxlimit = ? and d.ftemplatetype in ('fcs', 'cztdsys')"
                    + " and not exists (select 1 from t_tpo_declare_main_tsd o where o.forgid = d.forgid and o.ftemplatetype = d.ftemplatetype"
                    + " and o.fskssqq >= ? and o.fskssqz <= ? and o.fskssqq <= d.fskssqq and o.fskssqz >= d.fskssqz"
                    + " and (o.fskssqq < d.fskssqq or o.fskssqz > d.fskssqz))"
                    + " order by d.fskssqq, d.fid, e.fseq", new Object[] {orgId, period.get("skssqq"), period.get("skssqz"), taxLimit,
                    period.get("skssqq"), period.get("skssqz")})) {
                // Land drafts become "cztdsys". Property entries whose tax item equals CJJZ become
                // "fcscj", and all other property entries become "fcscz".
                String category = "cztdsys".equals(entry.get("FTEMPLATETYPE")) ? "cztdsys"
                        : AccrualServiceHelper.CJJZ.equals(entry.get("FTAXITEM")) ? "fcscj" : "fcscz";
                if ("cztdsys".equals(category) ? tds : fcs) {
                    rows.add(new Object[] {category, entry.get("FITEMNO"), entry.get("FTAXITEM"), entry.get("FTAXSOURCEID"), entry.get("FSKSSQQ"),
                            entry.get("FSKSSQZ"), entry.get("FJSYJ"), entry.get("FSL"), entry.get("FYNSE")});
                }
            }
            // Only sources with no return id (null or 0) are read. save later sets that id, so
            // running again does not declare them twice.
            if (yhs) {
                for (Map<String, Object> source : DBUtils.query("select s.fid, s.fbillno, l.fname, s.fskssqq, s.fskssqz, s.fcalctaxamount, r.frate"
                        + " from t_tcret_sycj_yhsxx s left join t_tpo_tcsd_taxrateentry r on r.fentryid = s.ftaxitem"
                        + " left join t_tpo_tcsd_taxrateentry_l l on l.fentryid = s.ftaxitem and l.flocaleid = 'zh_CN'"
                        + " where s.forg = ? and s.fskssqq >= ? and s.fskssqz <= ? and s.ftaxlimit = ? and (s.fmaindataid is null or s.fmaindataid = 0)"
                        + " order by s.fid", params)) {
                    BigDecimal jsyj = BigDecimalUtil.toBigDecimal(source.get("FCALCTAXAMOUNT"));
                    BigDecimal rate = BigDecimalUtil.toBigDecimal(source.get("FRATE"));
                    // The tax is recomputed here, not read from the source: for example, 50,000 ×
                    // 0.0003 = 15.00, rounded half-up.
                    rows.add(new Object[] {"yhs", source.get("FBILLNO"), source.get("FNAME"), source.get("FID"), source.get("FSKSSQQ"),
                            source.get("FSKSSQZ"), jsyj, rate, jsyj.multiply(rate).setScale(2, RoundingMode.HALF_UP)});
                    // The ids collected here are the sources whose return id, status and bill
                    // number save updates.
                    yhsSourceIds.add(source.get("FID"));
                }
            }
        }
        // This throws before anything is written, which also makes the min and max below safe to
        // call get on.
        if (rows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有需要申报的数据", "DeclareServiceHelper_0", "taxc-tcret-mservice"));
        }
        // The return spans the earliest start to the latest end over all rows. For example,
        // monthly rows inside a quarter with one quarterly row give the whole quarter.
        Date skssqq = rows.stream().map(r -> (Date) r[4]).min(Date::compareTo).get();
        Date skssqz = rows.stream().map(r -> (Date) r[5]).max(Date::compareTo).get();
        // Only an existing return with exactly the same start and end blocks a new one;
        // overlapping periods do not.
        if (QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter("org", "=", orgId).and("type", "=", "ccxws")
                .and("skssqq", "=", skssqq).and("skssqz", "=", skssqz).toArray()) != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("所属期%1$s至%2$s的财行税申报表已存在", "DeclareServiceHelper_1",
                    "taxc-tcret-mservice"), DateUtils.format(skssqq), DateUtils.format(skssqz)));
        }
        try (TXHandle tx = TX.required()) {
            try {
                return save(orgId, skssqq, skssqz, rows, yhsSourceIds);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static Map<String, Object> save(Long orgId, Date skssqq, Date skssqz, List<Object[]> rows, List<Object> yhsSourceIds) {
        // The header's amount due is the sum of every row's tax payable; null values pass through
        // BigDecimalUtil.toBigDecimal.
        BigDecimal total = rows.stream().map(r -> BigDecimalUtil.toBigDecimal(r[8])).reduce(BigDecimal.ZERO, BigDecimal::add);
        DynamicObject nsrxx = BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
        // One id serves the header, the main record, its maindataid, the summary and detail rows,
        // and the stamp duty write-back.
        long sbbId = DBUtils.getLongId("t_tctb_declare_main");
        nsrxx.set("id", sbbId);
        nsrxx.set("type", "ccxws");
        nsrxx.set("org", orgId);
        nsrxx.set("skssqq", skssqq);
        nsrxx.set("skssqz", skssqz);
        nsrxx.set("billstatus", "A");
        nsrxx.set("declarestatus", "editing");
        nsrxx.set("templateid", CCXWS_TEMPLATE_ID);
        // 主数据为同 id 的财行税申报主表
        nsrxx.set("maindataid", sbbId);
        nsrxx.set("bqybtse", total);
        nsrxx.set("createtime", new Date());
        // The number is requested once the header fields are set. The same number is later written
        // onto the stamp duty sources.
        String billno = CodeRuleServiceHelper.getNumber("tcvat_nsrxx", nsrxx, String.valueOf(orgId));
        nsrxx.set("billno", billno);
        // 财行税申报主表与申报表同 id，每个分类一条分录
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tcret_declare_main");
        main.set("id", sbbId);
        main.set("sbbid", sbbId);
        main.set("org", orgId);
        main.set("skssqq", skssqq);
        main.set("skssqz", skssqz);
        DynamicObjectCollection entries = main.getDynamicObjectCollection("entryentity");
        // Insertion order keeps one entry per category in the order its first row appeared.
        Map<String, DynamicObject> entryMap = new LinkedHashMap<>();
        List<Object[]> zbRows = new ArrayList<>();
        Map<String, List<Object[]>> sumRows = new HashMap<>();
        for (Object[] row : rows) {
            String category = (String) row[0];
            BigDecimal ynse = BigDecimalUtil.toBigDecimal(row[8]);
            DynamicObject entry = entryMap.get(category);
            if (entry == null) {
                entry = entries.addNew();
                entry.set("taxtype", category);
                entry.set("skssqq", row[4]);
                entry.set("skssqz", row[5]);
                entry.set("ynse", BigDecimal.ZERO);
                entry.set("jmse", BigDecimal.ZERO);
                entry.set("yjse", BigDecimal.ZERO);
                entry.set("bqybtse", BigDecimal.ZERO);
                entryMap.put(category, entry);
            }
            // The entry period widens to the earliest start and latest end of its rows.
            if (((Date) row[4]).before(entry.getDate("skssqq"))) {
                entry.set("skssqq", row[4]);
            }
            if (((Date) row[5]).after(entry.getDate("skssqz"))) {
                entry.set("skssqz", row[5]);
            }
            // Payable and amount due grow by the same tax. Reduction and prepaid stay zero, so the
            // two always match.
            entry.set("ynse", entry.getBigDecimal("ynse").add(ynse));
            entry.set("bqybtse", entry.getBigDecimal("bqybtse").add(ynse));
            if (SUM_TABLES.containsKey(category)) {
                // Summary columns are: new id, return id, item number, start, end, source id, "0"
                // for fisxgm, base and tax.
                sumRows.computeIfAbsent(category, k -> new ArrayList<>()).add(new Object[] {DBUtils.getLongId(SUM_TABLES.get(category)), sbbId, row[1],
                        row[4], row[5], row[3], "0", row[6], ynse});
            }
            String taxType = "yhs".equals(category) ? DeclareTaxType.YHS.getLocalTaxName()
                    : "cztdsys".equals(category) ? DeclareTaxType.CZTDSYS.getLocalTaxName() : DeclareTaxType.FCS.getLocalTaxName();
            // The sequence is the list size plus 1 (1, 2, 3 …), written as a string to both number
            // columns. The rate is written as plain text without trailing zeros, so 0.0120 becomes
            // "0.012".
            zbRows.add(new Object[] {DBUtils.getLongId("t_tcret_ccxws_zb_hb"), String.valueOf(sbbId), String.valueOf(zbRows.size() + 1),
                    String.valueOf(zbRows.size() + 1), taxType, row[2], BigDecimalUtil.toBigDecimal(row[7]).stripTrailingZeros().toPlainString(),
                    row[4], row[5], row[6], ynse, BigDecimal.ZERO, BigDecimal.ZERO, ynse});
        }
        // The header and main record are saved through the platform before the raw batch inserts,
        // all in the caller's transaction.
        SaveServiceHelper.save(new DynamicObject[] {nsrxx, main});
        // One batch runs per category that has rows, each into its own summary table.
        for (Map.Entry<String, List<Object[]>> sum : sumRows.entrySet()) {
            DBUtils.executeBatch("insert into " + SUM_TABLES.get(sum.getKey()) + " (fid, fsbbid, fnumber, fskssqq, fskssqz, fsourceid, fisxgm, fjsyj, fynse)"
                    + " values (?,?,?,?,?,?,?,?,?)", sum.getValue());
        }
        DBUtils.executeBatch("insert into t_tcret_ccxws_zb_hb (fid, fsbbid, fewblxh, fseqno, ftaxtype, fsm, fsl, fstartdate, fenddate, fjsyj, fynse,"
                + " fjmse, fyjse, fybse) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", zbRows);
        List<Object[]> declared = new ArrayList<>();
        for (Object sourceId : yhsSourceIds) {
            // Each source gets the return id, "editing" and "A" (matching the new header) and the
            // bill number.
            declared.add(new Object[] {sbbId, "editing", billno, "A", sourceId});
        }
        if (!declared.isEmpty()) {
            DBUtils.executeBatch("update t_tcret_sycj_yhsxx set fmaindataid = ?, fdeclarestatus = ?, fsbbbillno = ?, fsbbbillstatus = ? where fid = ?", declared);
        }
        // The id is returned as a string and the dates are formatted by DateUtils.
        Map<String, Object> result = new HashMap<>(8);
        result.put("sbbid", String.valueOf(sbbId));
        result.put("billno", billno);
        result.put("skssqq", DateUtils.format(skssqq));
        result.put("skssqz", DateUtils.format(skssqz));
        return result;
    }
}
