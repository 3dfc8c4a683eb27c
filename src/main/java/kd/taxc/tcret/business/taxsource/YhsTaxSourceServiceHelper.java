/*
 * Turns rows of the t_tcret_yhs_tz ledger into system-made tax source rows in t_tcret_sycj_yhsxx,
 * and reads those sources back for a declaration. gatherTaxSource selects the ledger rows of one
 * org, period and tax limit that no declared source holds yet. Inside one transaction it deletes
 * the period's undeclared system sources with their link rows, then saves one source per tax item
 * with the summed amount and one link row per ledger row. Source and link are tied only by the
 * random gather number that newTaxSource sets, and a source counts as declared once its
 * fmaindataid is nonzero. gatherZeroDeclareTaxSource adds zero-amount sources for taxable items
 * that have none, and getYhsTaxSourceInfoBySbbId lists the sources bound to a report.
 */
package kd.taxc.tcret.business.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 印花税税源信息
 */
public class YhsTaxSourceServiceHelper {

    /**
     * Entity built by newTaxSource; the saved sources are the rows that the SQL below finds and
     * deletes in t_tcret_sycj_yhsxx.
     */
    private static final String YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    /**
     * Link entity with one row per gathered ledger row. Its taxsourceno holds the owning source's
     * gathernumber and its orignalid holds the ledger fid, and the ledger query follows both to
     * skip rows already in a declared source.
     */
    private static final String YHS_TAX_ACCOUNT_FB = "tcret_yhs_tax_account_fb";
    /** 该所属期、该纳税期限未申报的系统税源 */
    private static final String UNDECLARED_SYSTEM_SOURCE = " from t_tcret_sycj_yhsxx where forg = ? and fskssqq >= ? and fskssqz <= ? and ftaxlimit = ?"
            + " and fdatasource = 'system' and (fmaindataid is null or fmaindataid = 0)";

    /**
     * 台账采集成税源：该所属期该纳税期限的台账按税目汇总为系统税源，替换该期未申报的系统税源
     *
     * @param accountIds 只采集这些台账的税目；为空时全部
     * @param strict 没有台账时是否报错；否则记入 messages
     */
    public static void gatherTaxSource(Long orgId, Date skssqq, Date skssqz, List<Object> accountIds, boolean strict, Set<String> messages,
            String taxLimit) {
        // 已采集进已申报税源的台账不再采集
        String sql = "select fid, ftaxitem, fcalctaxamount from t_tcret_yhs_tz where forg = ? and fskssqq >= ? and fskssqz <= ? and ftaxlimit = ?"
                + " and not exists (select 1 from t_tcret_yhs_tz_fb f join t_tcret_sycj_yhsxx s on s.fgathernumber = f.ftaxsourceno"
                + " where f.forignalid = t_tcret_yhs_tz.fid and s.fmaindataid <> 0)";
        // 只采集部分台账时，只替换这些台账的税目的税源，该税目的台账一并重新采集
        String replaced = UNDECLARED_SYSTEM_SOURCE;
        // A null or empty list gathers every tax item. Otherwise the ledger query and the deletion
        // both narrow to the tax items of the given rows, so a partial gather still rewrites whole
        // items: ids [91] with item 501 re-gather every item-501 ledger row of the period and
        // delete only item 501's undeclared source.
        if (accountIds != null && !accountIds.isEmpty()) {
            // Each id goes through Long.valueOf(toString()), so a non-numeric id throws
            // NumberFormatException before any SQL runs.
            String taxItems = " and ftaxitem in (select ftaxitem from t_tcret_yhs_tz where fid in ("
                    + StringUtil.join(accountIds.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()), ",") + "))";
            sql += taxItems;
            replaced += taxItems;
        }
        // The added IN clause has no placeholders, so the four parameters still line up. Ordering
        // by fid keeps each item's link rows in ledger order after grouping.
        List<Map<String, Object>> accounts = DBUtils.query(sql + " order by fid", new Object[] {orgId, skssqq, skssqz, taxLimit});
        // Returning here, before the transaction, leaves the existing undeclared sources untouched
        // when no ledger row qualifies.
        if (accounts.isEmpty()) {
            String message = String.format(ResManager.loadKDString("所属期%1$s至%2$s没有印花税台账，未生成税源。", "YhsTaxSourceServiceHelper_0",
                    "taxc-tcret-mservice"), DateUtils.format(skssqq), DateUtils.format(skssqz));
            // strict turns the message into a KDBizException; otherwise the message is only added
            // to messages, which must then be non-null.
            if (strict) {
                throw new KDBizException(message);
            }
            messages.add(message);
            return;
        }
        Object[] period = {orgId, skssqq, skssqz, taxLimit};
        try (TXHandle tx = TX.required()) {
            try {
                // Links go first because their subquery picks the gather numbers of the sources
                // about to be deleted. Deleting the sources first would leave that subquery empty
                // and the old links orphaned.
                DBUtils.execute("delete from t_tcret_yhs_tz_fb where ftaxsourceno in (select fgathernumber" + replaced + ")", period);
                // Only sources with datasource 'system' and fmaindataid null or 0 are removed;
                // declared or hand-entered sources stay.
                DBUtils.execute("delete" + replaced, period);
                // Keys are the upper-case column names that DBUtils.query returns, such as
                // FTAXITEM and FCALCTAXAMOUNT.
                Map<Object, List<Map<String, Object>>> byTaxItem = accounts.stream().collect(Collectors.groupingBy(a -> a.get("FTAXITEM")));
                List<DynamicObject> sources = new ArrayList<>();
                List<DynamicObject> links = new ArrayList<>();
                for (Map.Entry<Object, List<Map<String, Object>>> item : byTaxItem.entrySet()) {
                    // The amounts of one item are summed from zero: ledger rows of 100000 and
                    // 50000 for item 501 give one source of 150000 with two link rows.
                    BigDecimal amount = item.getValue().stream().map(a -> BigDecimalUtil.toBigDecimal(a.get("FCALCTAXAMOUNT")))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    DynamicObject source = newTaxSource(orgId, item.getKey(), skssqq, skssqz, taxLimit, amount);
                    sources.add(source);
                    for (Map<String, Object> account : item.getValue()) {
                        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(YHS_TAX_ACCOUNT_FB);
                        link.set("org", orgId);
                        link.set("taxitem", item.getKey());
                        link.set("skssqq", skssqq);
                        link.set("skssqz", skssqz);
                        link.set("taxlimit", taxLimit);
                        link.set("calctaxamount", account.get("FCALCTAXAMOUNT"));
                        // The gather number is the only tie between link and source, and both
                        // deletes above and the ledger query's not-exists filter rely on it.
                        link.set("taxsourceno", source.get("gathernumber"));
                        link.set("orignalid", account.get("FID"));
                        link.set("createtime", new Date());
                        links.add(link);
                    }
                }
                // Sources are saved before the links that point at them. A failure in either save
                // reaches the catch and is rolled back together with the deletes.
                SaveServiceHelper.save(sources.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                // Marking rollback and rethrowing undoes the deletes when a save fails, and still
                // hands the error to the caller.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 零申报：该所属期应申报、还没有税源的税目，各建一条税额为 0 的税源
     */
    public static void gatherZeroDeclareTaxSource(Long orgId, Date skssqq, Date skssqz) {
        // Only the TAXITEMID and TAXLIMIT values of each taxable item are read.
        for (Map<String, Object> item : YhsAccountServiceHelper.queryTaxableItems(orgId, skssqq, skssqz)) {
            // Any existing source of the item inside the period skips it, whatever its data
            // source, tax limit or declared state, so repeated calls add no second zero source.
            if (DBUtils.query("select fid from t_tcret_sycj_yhsxx where forg = ? and ftaxitem = ? and fskssqq >= ? and fskssqz <= ?",
                    new Object[] {orgId, item.get("TAXITEMID"), skssqq, skssqz}).isEmpty()) {
                SaveServiceHelper.save(new DynamicObject[] {
                        newTaxSource(orgId, item.get("TAXITEMID"), skssqq, skssqz, (String) item.get("TAXLIMIT"), BigDecimal.ZERO)});
            }
        }
    }

    /**
     * 申报表的印花税税源：税源的申报主表为该申报表的财行税申报主表
     */
    public static List<Map<String, Object>> getYhsTaxSourceInfoBySbbId(Long sbbId) {
        // Only sources whose fmaindataid is the fid of a t_tcret_declare_main row with this fsbbid
        // come back, so sources with fmaindataid 0 never match. The left join adds the zh_CN item
        // name as ftaxitemname and keeps sources that have no name.
        return DBUtils.query("select s.*, l.fname as ftaxitemname from t_tcret_sycj_yhsxx s"
                + " left join t_tpo_tcsd_taxrateentry_l l on l.fentryid = s.ftaxitem and l.flocaleid = 'zh_CN'"
                + " where s.fmaindataid in (select fid from t_tcret_declare_main where fsbbid = ?) order by s.fid", new Object[] {sbbId});
    }

    /**
     * Builds an unsaved source. datasource 'system' with fmaindataid left unset is exactly what
     * the undeclared-source filter matches, so the source stays replaceable until a declaration
     * binds it.
     */
    private static DynamicObject newTaxSource(Long orgId, Object taxItem, Date skssqq, Date skssqz, String taxLimit, BigDecimal amount) {
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject(YHS_TAX_SOURCE_INFO);
        source.set("org", orgId);
        source.set("taxitem", taxItem);
        source.set("skssqq", skssqq);
        source.set("skssqz", skssqz);
        source.set("taxlimit", taxLimit);
        source.set("calctaxamount", amount);
        source.set("datasource", "system");
        // Each source gets a fresh random gather number, which is copied into every link row of
        // its ledger rows.
        source.set("gathernumber", UUID.randomUUID());
        source.set("createtime", new Date());
        // The bill number is set last, so the code rule receives the object with every other field
        // already set, keyed by the org id as text.
        source.set("billno", CodeRuleServiceHelper.getNumber(YHS_TAX_SOURCE_INFO, source, String.valueOf(orgId)));
        return source;
    }
}
