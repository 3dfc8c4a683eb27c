/*
 * Calls AccrualService.generate with JSON and parses the JSON it returns, on a fresh in-memory
 * database per test. The tests cover drafts built from house, rental, land and stamp duty sources
 * for two orgs, replacement of entries on a rerun, 400 replies for bad input, the default
 * current-month period, and refusal while the task's lock is held. Results are checked as
 * concatenated row strings from the draft header, entry and localized entry tables.
 */
package kd.taxc.tcret.mservice.accrual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.Rows;
import kd.taxc.tcret.mservice.api.AccrualService;

class AccrualServiceTest {

    /**
     * The service is looked up when the test object is built, before setUp switches the database.
     */
    private final AccrualService service = Rows.service("AccrualService");

    @BeforeEach
    void setUp() {
        Rows.fresh();
    }

    static String values(String sql) {
        // Each row's values print in select order with no separator between rows, so an expected
        // result reads "[...][...]".
        return Rows.query(sql).stream().map(r -> r.values().toString()).collect(Collectors.joining());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String json) {
        // generate returns JSON text; parsing it into a Map lets the tests compare success, code,
        // message and data.
        return SerializationUtils.fromJsonString(service.generate(json), Map.class);
    }

    /**
     * Joins the draft header, its entries and their localized project names; callers append the
     * org id and an order by. In the asserted rows the first column is 7 for the fcs call, 8 for
     * yhs and 9 for cztdsys.
     */
    private static final String ENTRIES = "select d.ftaxtype, d.fskssqq, d.fskssqz, e.fitemno, e.ftaxitem, l.fprojectname, e.ftaxsourceid,"
            + " e.ftaxlimit, e.fjsyj, e.fsl, e.fynse from t_tpo_declare_main_tsd d join t_tcret_accrual_entry e on e.fid = d.fid"
            + " join t_tcret_accrual_entry_l l on l.fentryid = e.fentryid where d.forgid = ";

    @Test
    void 按税源计提两个组织的底稿_再次计提替换分录() {
        // Org 100 owns house FC001 and rental HT001 at 10000 a month; FC001's taxed base 700000 is
        // 1000000 × (1 − 0.3). Org 200 owns house FC002, land TD001 and stamp duty sources 41 and
        // 43, while source 42 belongs to org 100.
        Rows.load("insert into t_tdm_fcs_basic_info values (11, 100, 'FC001', 'quarter', 1000000, 0.3), (12, 200, 'FC002', 'quarter', 500000, 0.2)",
                "insert into t_tdm_fcs_basic_info_l values ('a', 11, 'zh_CN', '办公楼'), ('b', 12, 'zh_CN', '仓库')",
                "insert into t_tdm_house_rental_info values (21, 100, 'HT001', 'month', 10000, 1)",
                "insert into t_tdm_house_rental_info_l values ('c', 21, 'zh_CN', '商铺')",
                "insert into t_tdm_tds_basic_info values (31, 200, 'TD001', 'halfyear', 1000, 6, '一级')",
                "insert into t_tdm_tds_basic_info_l values ('d', 31, 'zh_CN', '厂区')",
                "insert into t_tpo_tcsd_taxrateentry values (501, 1, 0.0003)",
                "insert into t_tpo_tcsd_taxrateentry_l values ('e', 501, 'zh_CN', '购销合同')",
                "insert into t_tcret_sycj_yhsxx (fid, fbillno, forg, ftaxitem, fskssqq, fskssqz, ftaxlimit, fcalctaxamount) values"
                        + " (41, 'YS1', 200, 501, '2024-01-01', '2024-03-31', 'quarter', 100000),"
                        + " (42, 'YS2', 100, 501, '2024-01-01', '2024-03-31', 'quarter', 50000),"
                        + " (43, 'YS3', 200, 501, '2024-04-01', '2024-04-30', 'month', 70000)");
        // data echoes the requested period.
        assertEquals("{skssqz=2024-03-31, skssqq=2024-01-01}",
                call("{\"orgId\":100,\"category\":\"fcs\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-03-31\"}").get("data").toString());
        call("{\"orgId\":200,\"category\":\"cztdsys\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-06-30\"}");
        // Only source 41 falls inside org 200's first quarter: 43 covers April and 42 belongs to
        // another org, so the yhs draft holds one entry.
        call("{\"orgId\":200,\"category\":\"yhs\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-03-31\"}");
        // 700000 × 1.2% × 3/12 = 2100；10000 × 3 × 12% = 3600
        assertEquals("[7, 2024-01-01, 2024-03-31, FC001, 从价计征, 办公楼, 11, quarter, 700000.00, 0.012000, 2100.00]"
                + "[7, 2024-01-01, 2024-03-31, HT001, 从租计征, 商铺, 21, month, 30000.00, 0.120000, 3600.00]", values(ENTRIES + "100 order by e.fseq"));
        // 1000 × 6 × 6/12 = 3000；100000 × 0.03% = 30
        assertEquals("[9, 2024-01-01, 2024-06-30, TD001, 一级, 厂区, 31, halfyear, 1000.00, 6.000000, 3000.00]"
                + "[8, 2024-01-01, 2024-03-31, YS1, 购销合同, 购销合同, 41, quarter, 100000.00, 0.000300, 30.00]",
                values(ENTRIES + "200 order by d.ftaxtype desc"));

        // Doubling the original value and removing the rental before regenerating shows that
        // entries are replaced, not added: 2000000 × 0.7 = 1400000 gives 4200, and HT001 is gone.
        Rows.load("update t_tdm_fcs_basic_info set foriginalvalue = 2000000 where fid = 11", "delete from t_tdm_house_rental_info");
        call("{\"orgId\":100,\"category\":\"fcs\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-03-31\"}");
        assertEquals("[7, 2024-01-01, 2024-03-31, FC001, 从价计征, 办公楼, 11, quarter, 1400000.00, 0.012000, 4200.00]",
                values(ENTRIES + "100 order by e.fseq"));
        // The rerun reuses org 100's header instead of adding a second one.
        assertEquals("[1]", values("select count(*) from t_tpo_declare_main_tsd where forgid = 100"));
    }

    @Test
    void 校验拒绝与默认所属期() {
        // Without an org, the period in data stays null.
        assertEquals("{success=false, code=400, message=组织不能为空, data={skssqz=null, skssqq=null}}", call("{\"category\":\"fcs\"}").toString());
        // The category tdzzs is refused, and the parsed period is still echoed.
        assertEquals("{success=false, code=400, message=不支持的报税种类：tdzzs, data={skssqz=2024-03-31, skssqq=2024-01-01}}",
                call("{\"orgId\":100,\"category\":\"tdzzs\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-03-31\"}").toString());
        // A start later than the end is refused.
        assertEquals("{success=false, code=400, message=所属期起不能晚于所属期止, data={skssqz=2024-03-31, skssqq=2024-04-01}}",
                call("{\"orgId\":100,\"category\":\"fcs\",\"skssqq\":\"2024-04-01\",\"skssqz\":\"2024-03-31\"}").toString());
        // With no dates, the period defaults to the first and last day of the current month.
        Map<String, Object> ok = call("{\"orgId\":100,\"category\":\"yhs\"}");
        assertEquals(true, ok.get("success"));
        assertEquals("{skssqz=" + DateUtils.format(DateUtils.getLastDateOfMonth1(new Date())) + ", skssqq="
                + DateUtils.format(DateUtils.getFirstDateOfMonth(new Date())) + "}", ok.get("data").toString());
    }

    @Test
    void 同一任务正在执行时拒绝() {
        // The lock name joins org, start, end and category; holding it makes generate refuse the
        // same task.
        try (DLock lock = DLock.create("TCRET_ACCRUAL_LOCK_1002024-01-012024-03-31fcs")) {
            lock.tryLock(1000L);
            assertEquals("{success=false, code=400, message=计提底稿任务生成失败，已存在相同任务正在执行, data={skssqz=2024-03-31, skssqq=2024-01-01}}",
                    call("{\"orgId\":100,\"category\":\"fcs\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-03-31\"}").toString());
        }
        // The refused call wrote no draft header.
        assertEquals("[0]", values("select count(*) from t_tpo_declare_main_tsd"));
    }
}
