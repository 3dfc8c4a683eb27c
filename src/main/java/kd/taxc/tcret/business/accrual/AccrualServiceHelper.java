/*
 * Builds the accrual working draft for one organisation, category and period. generate reads the
 * tax sources of the category and turns each into an eight-element entry {item number, tax item,
 * project name, source id, tax limit, taxable base, rate, tax payable}. For property it reads
 * basic info (by value) and rental info (by rent); for land it reads land basic info; otherwise it
 * reads stamp duty source records. It hands the entries to saveDraft, which finds or creates the
 * draft header and replaces its entries in one transaction. HouseRentServiceHelper reuses
 * queryRentEntries and saveDraft to refresh only the by-rent entries. months prorates annual
 * amounts.
 */
package kd.taxc.tcret.business.accrual;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

/**
 * 计提底稿：每个税源一条分录 {项目编号, 税目, 项目名称, 税源id, 纳税期限, 计税依据, 税率, 应纳税额}
 */
public class AccrualServiceHelper {

    /**
     * The two labels are stored as the tax item of property entries. DeclareServiceHelper compares
     * the stored tax item with CJJZ to tell by-value rows from by-rent rows, so entries saved
     * under different text are counted as by-rent.
     */
    public static final String CJJZ = ResManager.loadKDString("从价计征", "AccrualServiceHelper_0", "taxc-tcret-mservice");
    public static final String CZJZ = ResManager.loadKDString("从租计征", "AccrualServiceHelper_1", "taxc-tcret-mservice");

    /** 从价计征税率 1.2% */
    private static final BigDecimal FCS_PRICE_RATE = new BigDecimal("0.012");
    /** 从租计征税率 12% */
    private static final BigDecimal FCS_RENT_RATE = new BigDecimal("0.12");
    /**
     * Annual amounts are multiplied by the period's months and then divided by this, so rounding
     * to 2 places happens once at the end.
     */
    private static final BigDecimal MONTHS_OF_YEAR = new BigDecimal(12);

    /**
     * Copies only organisation, category and period. Category and dates are checked separately by
     * AccrualRequestValidator.validateAndSetDefault.
     */
    public static AccrualCalcDto buildAccrualCalcDto(AccrualRequest request) {
        AccrualCalcDto dto = new AccrualCalcDto();
        dto.setOrgId(request.getOrgId());
        dto.setCategory(request.getCategory());
        dto.setSkssqq(request.getSkssqq());
        dto.setSkssqz(request.getSkssqz());
        return dto;
    }

    /**
     * 生成计提底稿，替换该组织该税种该所属期的底稿分录
     */
    public static void generate(AccrualCalcDto dto) {
        Long orgId = dto.getOrgId();
        Date skssqq = dto.getSkssqq();
        Date skssqz = dto.getSkssqz();
        // One month count serves every entry of the period; for example, a quarter gives 3.
        BigDecimal months = new BigDecimal(months(skssqq, skssqz));
        List<Object[]> entries = new ArrayList<>();
        if ("fcs".equals(dto.getCategory())) {
            for (Map<String, Object> row : DBUtils.query("select b.fid, b.fnumber, l.fname, b.ftaxpaylimit, b.foriginalvalue, b.fdeductionratio"
                    + " from t_tdm_fcs_basic_info b left join t_tdm_fcs_basic_info_l l on l.fid = b.fid and l.flocaleid = 'zh_CN'"
                    + " where b.forg = ? order by b.fid", new Object[] {orgId})) {
                // 计税余值 = 原值 × (1 - 扣除比例)
                BigDecimal jsyj = BigDecimalUtil.toBigDecimal(row.get("FORIGINALVALUE"))
                        .multiply(BigDecimal.ONE.subtract(BigDecimalUtil.toBigDecimal(row.get("FDEDUCTIONRATIO"))));
                // Worked example: original value 1,000,000 with deduction ratio 0.3 gives a base
                // of 700,000. That is 8,400 a year at 1.2%, and for a 3-month period 8,400 × 3 /
                // 12 = 2,100.00.
                entries.add(new Object[] {row.get("FNUMBER"), CJJZ, row.get("FNAME"), row.get("FID"), row.get("FTAXPAYLIMIT"),
                        jsyj, FCS_PRICE_RATE, jsyj.multiply(FCS_PRICE_RATE).multiply(months).divide(MONTHS_OF_YEAR, 2, RoundingMode.HALF_UP)});
            }
            // By-rent rows from every tax authority (null filter) are appended after the by-value
            // rows, and both are saved in one draft.
            entries.addAll(queryRentEntries(orgId, skssqq, skssqz, null));
        } else if ("cztdsys".equals(dto.getCategory())) {
            // For land, the tax item column holds the land grade, the base is the area and the
            // rate is the annual unit tax.
            for (Map<String, Object> row : DBUtils.query("select b.fid, b.fnumber, l.fname, b.ftaxtimelimit, b.farea, b.funittax, b.flandgrade"
                    + " from t_tdm_tds_basic_info b left join t_tdm_tds_basic_info_l l on l.fid = b.fid and l.flocaleid = 'zh_CN'"
                    + " where b.forgid = ? order by b.fid", new Object[] {orgId})) {
                BigDecimal area = BigDecimalUtil.toBigDecimal(row.get("FAREA"));
                BigDecimal unitTax = BigDecimalUtil.toBigDecimal(row.get("FUNITTAX"));
                // Example: area 500 × unit tax 6 = 3,000 a year, so a one-month period gives
                // 250.00.
                entries.add(new Object[] {row.get("FNUMBER"), row.get("FLANDGRADE"), row.get("FNAME"), row.get("FID"), row.get("FTAXTIMELIMIT"),
                        area, unitTax, area.multiply(unitTax).multiply(months).divide(MONTHS_OF_YEAR, 2, RoundingMode.HALF_UP)});
            }
        } else {
            // Any category other than fcs and cztdsys takes this branch. Only stamp duty sources
            // whose own period lies inside the requested one are read.
            for (Map<String, Object> row : DBUtils.query("select s.fid, s.fbillno, l.fname, s.ftaxlimit, s.fcalctaxamount, r.frate"
                    + " from t_tcret_sycj_yhsxx s left join t_tpo_tcsd_taxrateentry r on r.fentryid = s.ftaxitem"
                    + " left join t_tpo_tcsd_taxrateentry_l l on l.fentryid = s.ftaxitem and l.flocaleid = 'zh_CN'"
                    + " where s.forg = ? and s.fskssqq >= ? and s.fskssqz <= ? order by s.fid", new Object[] {orgId, skssqq, skssqz})) {
                BigDecimal jsyj = BigDecimalUtil.toBigDecimal(row.get("FCALCTAXAMOUNT"));
                BigDecimal rate = BigDecimalUtil.toBigDecimal(row.get("FRATE"));
                // The tax-item name fills both the tax item and the project name. Stamp duty is
                // not prorated: tax = base × rate, rounded half-up to 2 places.
                entries.add(new Object[] {row.get("FBILLNO"), row.get("FNAME"), row.get("FNAME"), row.get("FID"), row.get("FTAXLIMIT"),
                        jsyj, rate, jsyj.multiply(rate).setScale(2, RoundingMode.HALF_UP)});
            }
        }
        // A null tax item makes saveDraft replace every entry of this draft.
        saveDraft(orgId, dto.getCategory(), skssqq, skssqz, null, entries);
    }

    /**
     * 从租计征分录：月租金 × 月数 × 12%
     *
     * @param taxauthority 主管税务机关，为空时全部
     */
    public static List<Object[]> queryRentEntries(Long orgId, Date skssqq, Date skssqz, Long taxauthority) {
        BigDecimal months = new BigDecimal(months(skssqq, skssqz));
        List<Object[]> entries = new ArrayList<>();
        // The tax authority is bound twice so that a null value turns the "? is null" test true
        // and disables the filter.
        for (Map<String, Object> row : DBUtils.query("select r.fid, r.fleasecontractno, l.fbuildingname, r.ffcsbyhirelimit, r.fmonthlyrent"
                + " from t_tdm_house_rental_info r left join t_tdm_house_rental_info_l l on l.fid = r.fid and l.flocaleid = 'zh_CN'"
                + " where r.forg = ? and (? is null or r.ftaxauthority = ?) order by r.fid", new Object[] {orgId, taxauthority, taxauthority})) {
            // Rent is monthly, so the base is rent × months with no division by 12. For example,
            // 10,000 × 3 = 30,000, taxed at 12% = 3,600.00.
            BigDecimal jsyj = BigDecimalUtil.toBigDecimal(row.get("FMONTHLYRENT")).multiply(months);
            entries.add(new Object[] {row.get("FLEASECONTRACTNO"), CZJZ, row.get("FBUILDINGNAME"), row.get("FID"), row.get("FFCSBYHIRELIMIT"),
                    jsyj, FCS_RENT_RATE, jsyj.multiply(FCS_RENT_RATE).setScale(2, RoundingMode.HALF_UP)});
        }
        return entries;
    }

    /**
     * 保存底稿，没有时新建
     *
     * @param taxItem 只替换该税目的分录；为空时替换全部分录
     */
    public static void saveDraft(Long orgId, String category, Date skssqq, Date skssqz, String taxItem, List<Object[]> entries) {
        // The header insert and the entry deletes and inserts share this transaction. Any runtime
        // exception marks it for rollback and is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                // A draft is keyed by organisation, category and the exact start and end dates. A
                // different period range creates a separate header.
                List<Map<String, Object>> drafts = DBUtils.query("select fid from t_tpo_declare_main_tsd where forgid = ? and ftemplatetype = ?"
                        + " and fskssqq = ? and fskssqz = ?", new Object[] {orgId, category, skssqq, skssqz});
                long draftId;
                if (drafts.isEmpty()) {
                    draftId = DBUtils.getLongId("t_tpo_declare_main_tsd");
                    // Every category other than fcs and yhs is mapped to the land tax type.
                    long taxType = "fcs".equals(category) ? BaseTaxCategory.FCS : "yhs".equals(category) ? BaseTaxCategory.YHS : BaseTaxCategory.CZTDSYS;
                    DBUtils.execute("insert into t_tpo_declare_main_tsd (fid, forgid, ftaxtype, ftemplatetype, fskssqq, fskssqz) values (?,?,?,?,?,?)",
                            new Object[] {draftId, orgId, taxType, category, skssqq, skssqz});
                } else {
                    // When several headers match, the first row returned is used.
                    draftId = (Long) drafts.get(0).get("FID");
                }
                // With a tax item, only that item's entries are replaced. Refreshing the by-rent
                // entries, for example, keeps the by-value ones.
                String entryFilter = " where fid = ?" + (taxItem == null ? "" : " and ftaxitem = ?");
                Object[] params = taxItem == null ? new Object[] {draftId} : new Object[] {draftId, taxItem};
                // The name rows go first because their subquery looks up the entries that the next
                // statement deletes.
                DBUtils.execute("delete from t_tcret_accrual_entry_l where fentryid in (select fentryid from t_tcret_accrual_entry" + entryFilter + ")", params);
                DBUtils.execute("delete from t_tcret_accrual_entry" + entryFilter, params);
                // Numbering continues after the entries that were kept. If none remain, coalesce
                // gives 0 and numbering starts at 1.
                List<Map<String, Object>> seq = DBUtils.query("select coalesce(max(fseq), 0) as fseq from t_tcret_accrual_entry where fid = ?", new Object[] {draftId});
                int nextSeq = ((Number) seq.get(0).get("FSEQ")).intValue() + 1;
                List<Object[]> rows = new ArrayList<>();
                List<Object[]> names = new ArrayList<>();
                for (Object[] entry : entries) {
                    long entryId = DBUtils.getLongId("t_tcret_accrual_entry");
                    // The entry elements 0–7 map in order onto fitemno through fynse.
                    rows.add(new Object[] {entryId, draftId, nextSeq++, entry[0], entry[1], entry[2], entry[3], entry[4], entry[5], entry[6], entry[7]});
                    // Each entry gets one zh_CN name row, which carries the project name.
                    names.add(new Object[] {DB.genStringIds("t_tcret_accrual_entry_l", 1)[0], entryId, "zh_CN", entry[2]});
                }
                // With no entries the header stays and its replaced entries are simply gone, so an
                // empty result clears the draft.
                if (!rows.isEmpty()) {
                    DBUtils.executeBatch("insert into t_tcret_accrual_entry (fentryid, fid, fseq, fitemno, ftaxitem, fprojectname, ftaxsourceid, ftaxlimit,"
                            + " fjsyj, fsl, fynse) values (?,?,?,?,?,?,?,?,?,?,?)", rows);
                    DBUtils.executeBatch("insert into t_tcret_accrual_entry_l (fpkid, fentryid, flocaleid, fprojectname) values (?,?,?,?)", names);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 所属期的整月数
     */
    public static int months(Date skssqq, Date skssqz) {
        Calendar start = Calendar.getInstance();
        start.setTime(skssqq);
        Calendar end = Calendar.getInstance();
        end.setTime(skssqz);
        // Counts calendar months inclusively and ignores the day of month. A single month gives 1;
        // a period from November to the following February gives 1 × 12 + 1 − 10 + 1 = 4. The
        // zero-based Calendar.MONTH values cancel out in the difference.
        return (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH) + 1;
    }
}
