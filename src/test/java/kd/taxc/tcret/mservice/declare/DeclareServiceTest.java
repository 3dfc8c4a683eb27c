/*
 * Runs DeclareService.generate end to end on a fresh database. From one org's accrual drafts,
 * rentals and stamp duty ledger rows it builds a report header, per-tax entries, per-source sum
 * rows, main-form rows and bound stamp duty sources, and the tests also check its rejections. The
 * shared fixture registers two stamp duty items with validity dates for orgs 100 and 200, plus a
 * land draft for org 100's first quarter. Where a test needs house drafts, AccrualService runs
 * first; one test queries the taxable list against the same registrations.
 */
package kd.taxc.tcret.mservice.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.tcret.Rows;
import kd.taxc.tcret.mservice.api.AccrualService;
import kd.taxc.tcret.mservice.api.DeclareService;
import kd.taxc.tcret.mservice.api.TaxableListQueryService;

class DeclareServiceTest {

    private final DeclareService service = Rows.service("DeclareService");

    /** 组织 100、200 登记的印花税税目：购销合同按月（200 的已失效），借款合同按季 */
    @BeforeEach
    void setUp() {
        Rows.fresh();
        // Org 200's item 501 ended on 2023-12-31 and its item 502 starts on 2024-01-01, so on a
        // 2024 date org 200 has only 502. Draft 61 is org 100's first-quarter land draft with 1500
        // tax.
        Rows.load("insert into t_tpo_tcsd_taxrateentry values (501, 1, 0.0003), (502, 1, 0.00005)",
                "insert into t_tpo_tcsd_taxrateentry_l values ('a', 501, 'zh_CN', '购销合同'), ('b', 502, 'zh_CN', '借款合同')",
                "insert into t_tctb_tax_main (fid, forgid) values (71, 100), (72, 200)",
                "insert into t_tctb_yhs_entry values (81, 71, 1, 'month', 501, '2020-01-01', null), (82, 71, 2, 'quarter', 502, null, null),"
                        + " (83, 72, 1, 'month', 501, null, '2023-12-31'), (84, 72, 2, 'quarter', 502, '2024-01-01', null)",
                "insert into t_tpo_declare_main_tsd values (61, 100, 9, 'cztdsys', '2024-01-01', '2024-03-31')",
                "insert into t_tcret_accrual_entry values (62, 61, 1, 'TD001', '一级', '厂区', 31, 'quarter', 1000, 6, 1500)");
    }

    static String values(String sql) {
        // Rows print back to back in select order.
        return Rows.query(sql).stream().map(r -> r.values().toString()).reduce("", String::concat);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String json) {
        return SerializationUtils.fromJsonString(service.generate(json), Map.class);
    }

    @Test
    void 由底稿出租和台账生成财行税申报表() {
        // HT001 and HT002 are both monthly rentals, but only HT001 matches the call's taxauthority
        // 1. Ledger row 93 belongs to org 200.
        Rows.load("insert into t_tdm_fcs_basic_info values (11, 100, 'FC001', 'quarter', 1000000, 0.3)",
                "insert into t_tdm_house_rental_info values (21, 100, 'HT001', 'month', 10000, 1), (22, 100, 'HT002', 'month', 5000, 2)",
                "insert into t_tcret_yhs_tz (fid, forg, ftaxitem, fskssqq, fskssqz, ftaxlimit, fcalctaxamount) values"
                        + " (91, 100, 501, '2024-03-01', '2024-03-31', 'month', 100000), (92, 100, 501, '2024-03-01', '2024-03-31', 'month', 50000),"
                        + " (93, 200, 501, '2024-03-01', '2024-03-31', 'month', 70000)");
        AccrualService accrual = Rows.service("AccrualService");
        accrual.generate("{\"orgId\":100,\"category\":\"fcs\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-03-31\"}");
        // With executeTime 2024-04-15, quarterly items are declared for the first quarter of 2024
        // and monthly ones for March, as the asserted periods show.
        Map<String, Object> result = call("{\"orgId\":\"100\",\"executeTime\":\"2024-04-15\",\"taxauthority\":1}");
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        String sbbid = (String) data.get("sbbid");
        assertEquals("[2024-01-01, 2024-03-31, " + data.get("billno") + "]", Arrays.asList(data.get("skssqq"), data.get("skssqz"), data.get("billno")).toString());
        // The total 4845.00 = 1200 + 45 + 1500 + 2100, the four entries checked next.
        assertEquals("[ccxws, 100, 2024-01-01, 2024-03-31, A, editing, 1562467431541196800, 4845.00, " + sbbid + "]", values("select fnsrtype, forg,"
                + " fskssqq, fskssqz, fbillstatus, fdeclarestatus, ftemplateid, fbqybtse, fmaindataid from t_tctb_declare_main where fid = " + sbbid));
        // 从租：10000 × 12%（税务机关 1 的出租）；印花税：150000 × 0.03%，借款合同空台账 0
        assertEquals("[" + sbbid + ", fcscz, 2024-03-01, 2024-03-31, 1200.00][" + sbbid + ", yhs, 2024-01-01, 2024-03-31, 45.00]"
                + "[" + sbbid + ", cztdsys, 2024-01-01, 2024-03-31, 1500.00][" + sbbid + ", fcscj, 2024-01-01, 2024-03-31, 2100.00]",
                values("select m.fsbbid, e.ftaxtype, e.fskssqq, e.fskssqz, e.fbqybtse from t_tcret_declare_main m"
                        + " join t_tcret_declare_entry e on e.fid = m.fid where m.fid = " + sbbid + " order by e.fseq"));
        // Each source gets a sum row under the new report: FC001 from the accrual draft, HT001 for
        // March only, and TD001 from the fixture draft.
        String sum = " fnumber, fskssqq, fskssqz, fsourceid, fisxgm, fjsyj, fynse from t_tcret_pbt_";
        assertEquals("[FC001, 2024-01-01, 2024-03-31, 11, 0, 700000.00, 2100.00][HT001, 2024-03-01, 2024-03-31, 21, 0, 10000.00, 1200.00]"
                + "[TD001, 2024-01-01, 2024-03-31, 31, 0, 1000.00, 1500.00]", values("select" + sum + "fcs_price_sum where fsbbid = " + sbbid
                + " union all select" + sum + "fcs_hire_sum where fsbbid = " + sbbid + " union all select" + sum + "tds_sum where fsbbid = " + sbbid));
        // Main-form rows follow fseqno order. Item 502 appears for the quarter with zero amounts
        // even though it had no ledger row.
        assertEquals("[1, 房产税, 从租计征, 0.12, 2024-03-01, 2024-03-31, 10000.00, 1200.00, 0.00, 0.00, 1200.00]"
                + "[2, 印花税, 购销合同, 0.0003, 2024-03-01, 2024-03-31, 150000.00, 45.00, 0.00, 0.00, 45.00]"
                + "[3, 城镇土地使用税, 一级, 6, 2024-01-01, 2024-03-31, 1000.00, 1500.00, 0.00, 0.00, 1500.00]"
                + "[4, 房产税, 从价计征, 0.012, 2024-01-01, 2024-03-31, 700000.00, 2100.00, 0.00, 0.00, 2100.00]"
                + "[5, 印花税, 借款合同, 0.00005, 2024-01-01, 2024-03-31, 0.00, 0.00, 0.00, 0.00, 0.00]",
                values("select fewblxh, ftaxtype, fsm, fsl, fstartdate, fenddate, fjsyj, fynse, fjmse, fyjse, fybse from t_tcret_ccxws_zb_hb"
                        + " where fsbbid = '" + sbbid + "' order by fseqno"));
        // Both sources are bound to the new report, with its id, status editing, its bill number
        // and bill status A. Source 501 holds two link rows (ledger 91 and 92), and 502 holds
        // none.
        assertEquals("[501, system, 150000.00, " + sbbid + ", editing, " + data.get("billno") + ", A, 2]"
                + "[502, system, 0.00, " + sbbid + ", editing, " + data.get("billno") + ", A, 1]",
                values("select s.ftaxitem, s.fdatasource, s.fcalctaxamount, s.fmaindataid, s.fdeclarestatus, s.fsbbbillno, s.fsbbbillstatus,"
                        + " (select count(*) from t_tcret_yhs_tz_fb f where f.ftaxsourceno = s.fgathernumber) from t_tcret_sycj_yhsxx s order by s.ftaxitem"));
        // The only ledger row with a bill number is one made during declaring, for item 502's
        // quarter, with data source system.
        assertEquals("[502, 2024-01-01, 2024-03-31, quarter, system]",
                values("select ftaxitem, fskssqq, fskssqz, ftaxlimit, fdatasource from t_tcret_yhs_tz where fbillno is not null"));
        // 再次申报被拒，已申报台账不再采集成税源
        assertEquals("400", call("{\"orgId\":\"100\",\"executeTime\":\"2024-04-15\"}").get("code"));
        assertEquals("[2]", values("select count(*) from t_tcret_sycj_yhsxx"));
    }

    @Test
    void 按季出租_季度底稿在时不取月份底稿_只有月份底稿时相加() {
        // Org 300 has quarterly HT141 at 1000 and monthly HT142 at 500. Org 400 has quarterly
        // HT241 at 1000, but drafts only for January and February.
        Rows.load("insert into t_tdm_house_rental_info values (41, 300, 'HT141', 'quarter', 1000, 1), (42, 300, 'HT142', 'month', 500, 1),"
                + " (43, 400, 'HT241', 'quarter', 1000, 1)");
        AccrualService accrual = Rows.service("AccrualService");
        accrual.generate("{\"orgId\":300,\"category\":\"fcs\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-03-31\"}");
        accrual.generate("{\"orgId\":400,\"category\":\"fcs\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-01-31\"}");
        accrual.generate("{\"orgId\":400,\"category\":\"fcs\",\"skssqq\":\"2024-02-01\",\"skssqz\":\"2024-02-29\"}");
        // For 300: 1000 × 3 × 0.12 = 360 plus 500 × 0.12 = 60 gives 420. For 400: 1000 × 0.12 =
        // 120 a month over three months gives 360.
        call("{\"orgId\":\"300\",\"executeTime\":\"2024-04-10\"}");
        call("{\"orgId\":\"400\",\"executeTime\":\"2024-04-10\"}");
        // 300：季度底稿 1000 × 3 × 12%，按月的 3 月 500 × 12%；400：1、2 月底稿与申报时采集的 3 月底稿相加
        assertEquals("[300, 420.00][400, 360.00]", values("select forg, fbqybtse from t_tctb_declare_main order by forg"));
    }

    @Test
    void 零申报参数_生成零税源() {
        // The zerodeclare parameter is on for org 100. taxcatetory 8 leaves out the fixture's land
        // draft, as the 0.00 total shows.
        Rows.load("insert into t_bdtaxr_sysparam values ('tcret', 'zerodeclare', 100, 'true')",
                "insert into t_tcret_yhs_tz (fid, forg, ftaxitem, fskssqq, fskssqz, ftaxlimit, fcalctaxamount) values"
                        + " (91, 100, 501, '2024-03-01', '2024-03-31', 'month', 100000)");
        Map<String, Object> result = call("{\"orgId\":\"100\",\"executeTime\":\"2024-04-15\",\"taxcatetory\":\"8\"}");
        // Despite ledger row 91 at 100000, the report total and both sources are 0.00, and no
        // ledger row is added.
        assertEquals("[true, 0.00]", Arrays.asList(result.get("success"), Rows.query("select fbqybtse from t_tctb_declare_main").get(0).get("FBQYBTSE")).toString());
        assertEquals("[501, 2024-03-01, 2024-03-31, month, 0.00, editing][502, 2024-01-01, 2024-03-31, quarter, 0.00, editing]",
                values("select ftaxitem, fskssqq, fskssqz, ftaxlimit, fcalctaxamount, fdeclarestatus from t_tcret_sycj_yhsxx order by ftaxitem"));
        assertEquals("[1]", values("select count(*) from t_tcret_yhs_tz"));
    }

    @Test
    void 应税列表_两个组织在该日有效的税目() {
        TaxableListQueryService query = Rows.service("TaxableListQueryService");
        // On 2024-03-01 org 200's item 501 has ended, so only 502 is listed for it; org 100 lists
        // both items, with rates at six decimals.
        assertEquals("[{ORGID=100, TAXITEMID=501, TAXITEMNAME=购销合同, RATE=0.000300, TAXLIMIT=month},"
                + " {ORGID=100, TAXITEMID=502, TAXITEMNAME=借款合同, RATE=0.000050, TAXLIMIT=quarter},"
                + " {ORGID=200, TAXITEMID=502, TAXITEMNAME=借款合同, RATE=0.000050, TAXLIMIT=quarter}]",
                query.queryDeclareTaxableList(Arrays.asList(100L, 200L), Collections.singletonList("8"), Date.valueOf("2024-03-01")).toString());
    }

    @Test
    void 拒绝_缺参数_无可申报_按税种过滤_已存在() {
        // An empty orgId counts as missing, and data is null here, unlike the accrual replies.
        assertEquals("{success=false, code=400, message=组织不能为空, data=null}", call("{\"orgId\":\"\"}").toString());
        assertEquals("申报日期不能为空", call("{\"orgId\":\"100\"}").get("message"));
        // taxcatetory 7 finds nothing to declare for org 100, which has no house data in this
        // test.
        assertEquals("没有需要申报的数据", call("{\"orgId\":\"100\",\"executeTime\":\"2024-04-15\",\"taxcatetory\":\"7\"}").get("message"));
        // taxcatetory 9 declares only the fixture's land draft: one 1500.00 row, with no ledger
        // rows and no stamp duty sources.
        assertEquals(true, call("{\"orgId\":\"100\",\"executeTime\":\"2024-04-15\",\"taxcatetory\":\"9\"}").get("success"));
        assertEquals("[城镇土地使用税, 1500.00]", values("select ftaxtype, fynse from t_tcret_ccxws_zb_hb"));
        assertEquals("[0, 0]", values("select (select count(*) from t_tcret_yhs_tz), (select count(*) from t_tcret_sycj_yhsxx)"));
        // Repeating the call for the same quarter is refused as already existing.
        assertEquals("{success=false, code=400, message=所属期2024-01-01至2024-03-31的财行税申报表已存在, data=null}",
                call("{\"orgId\":\"100\",\"executeTime\":\"2024-04-15\",\"taxcatetory\":\"9\"}").toString());
    }
}
