/*
 * Covers the read side of declarations and the status write-back on one shared fixture. The
 * fixture has report 100 with its declare main, two house rows, a land row and a relief row, plus
 * a second report 101 in the same template. Each test fetches a service, calls it with report 100
 * (or 999 for a missing report), and checks how rows are summed, rounded, split and filtered to
 * that report.
 */
package kd.taxc.tcret.mservice.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.taxc.tcret.Rows;
import kd.taxc.tcret.mservice.api.CcxwsTaxSourceDetailService;
import kd.taxc.tcret.mservice.api.DeclareService;
import kd.taxc.tcret.mservice.api.DraftWriteBackService;
import kd.taxc.tcret.mservice.api.TdsTaxSourceService;
import kd.taxc.tcret.mservice.api.YhsTaxSourceService;

/**
 * 申报表查询与回写：申报表 100，两条从价计征行、一条土地行、一条减免行
 */
@SuppressWarnings("unchecked")
public class DeclareQueryServiceTest {

    /**
     * Template id stored on both reports and passed to getProcessedDeclareData.
     */
    private static final long TEMPLATE = 1562467431541196800L;

    @BeforeEach
    public void setUp() {
        Rows.fresh();
        // Report 101 has no t_tcret_declare_main row and only TD002 under it. The two stamp duty
        // sources differ only in fmaindataid: 100 for YHS1 and 0 for YHS2.
        Rows.load("INSERT INTO t_tctb_declare_main (fid, fnsrtype, forg, fbillno, fdeclarestatus, ftemplateid) VALUES"
                        + " (100, 'ccxws', 1, 'SBB1', 'declared', " + TEMPLATE + "), (101, 'ccxws', 1, 'SBB2', 'declared', " + TEMPLATE + ")",
                "INSERT INTO t_tcret_declare_main (fid, fsbbid) VALUES (100, 100)",
                "INSERT INTO t_tcret_declare_entry (fentryid, fid, ftaxtype, fskssqq, fskssqz) VALUES"
                        + " (1, 100, 'fcscj', DATE '2024-01-01', DATE '2024-03-31'), (2, 100, 'cztdsys', DATE '2024-01-01', DATE '2024-03-31')",
                "INSERT INTO t_tcret_ccxws_zb_hb (fid, fsbbid, ftaxtype, fsm, fsl, fjsyj, fynse, fybse) VALUES"
                        + " (11, '100', '房产税', '从价计征', '0.012', 700000, 2100, 2100), (12, '100', '房产税', '从价计征', '0.012', 100000, 300.005, 300.005),"
                        + " (13, '100', '城镇土地使用税', '一级土地', '6', 1000, 1500, 1500)",
                "INSERT INTO t_tcret_ccxws_jm (fid, fsbbid, fewblxh, ftaxtype, fjmxzdm, fjmse) VALUES (21, '100', '1', '房产税', '0008049901困难减免', 300.456)",
                "INSERT INTO t_tpo_taxdeduction (fid, fnumber, fsecondcode, fname) VALUES (31, '0008049901', 'SXA031900185', '困难减免')",
                "INSERT INTO t_tcret_pbt_fcs_price_sum (fid, fsbbid, fnumber, fsourceid, fynse) VALUES (41, 100, 'FC001', 1, 2100)",
                "INSERT INTO t_tcret_pbt_tds_sum (fid, fsbbid, fnumber, fsourceid, fynse) VALUES (42, 100, 'TD001', 3, 1500), (43, 101, 'TD002', 3, 9)",
                "INSERT INTO t_tdm_tds_basic_info (fid, forgid, fnumber) VALUES (3, 1, 'TD001')",
                "INSERT INTO t_tdm_tds_basic_info_l (fpkid, fid, flocaleid, fname) VALUES ('3', 3, 'zh_CN', '厂区用地')",
                "INSERT INTO t_tcret_sycj_yhsxx (fid, forg, fbillno, fmaindataid) VALUES (51, 1, 'YHS1', 100), (52, 1, 'YHS2', 0)");
    }

    @Test
    public void processedDeclareDataSumsTaxTypeAndItemAndSplitsRelief() {
        DeclareService service = Rows.service("DeclareService");
        Map<String, Object> data = (Map<String, Object>) service.getProcessedDeclareData(TEMPLATE, 100L).get("data");
        List<Map<String, String>> zb = (List<Map<String, String>>) ((Map<String, Object>) data.get("zbData")).get("tcret_ccxws_zb_hb");
        // The two 从价计征 rows merge by tax type and item, so three rows become two.
        assertEquals(2, zb.size());
        Map<String, String> cj = zb.stream().filter(r -> "从价计征".equals(r.get("sm"))).findFirst().get();
        // 700000 + 100000.
        assertEquals("800000.00", cj.get("jsyj"));
        // 2100 + 300.005 = 2400.005, shown at two decimals as 2400.01.
        assertEquals("2400.01", cj.get("ynse"));
        // Row dates come from the declare entries: the house row takes the fcscj entry's period,
        // and the land row takes the cztdsys entry's period.
        assertEquals("2024-01-01", cj.get("startdate"));
        assertEquals("2024-03-31", zb.stream().filter(r -> "一级土地".equals(r.get("sm"))).findFirst().get().get("enddate"));
        Map<String, String> jm = ((Map<String, List<Map<String, String>>>) data.get("jmData")).get("tcret_ccxws_jm").get(0);
        // The stored value '0008049901困难减免' splits into the code and the name. swsxdm is the
        // fsecondcode of the t_tpo_taxdeduction row with that fnumber.
        assertEquals("0008049901", jm.get("jmxzdm"));
        assertEquals("困难减免", jm.get("jmxzshowdata"));
        assertEquals("SXA031900185", jm.get("swsxdm"));
        // 300.456 rounded to two decimals.
        assertEquals("300.46", jm.get("jmse"));
        assertEquals("SBB1", data.get("billno"));
        // 没有该申报表：空结果
        assertTrue(((Map<String, Object>) service.getProcessedDeclareData(TEMPLATE, 999L).get("data")).isEmpty());
    }

    @Test
    public void yhsTaxSourcesOfTheDeclaration() {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) Rows.<YhsTaxSourceService>service("YhsTaxSourceService")
                .getYhsTaxSourceInfoBySbbId(100L).get("data");
        // Only YHS1 points at report 100's declare main; YHS2, with 0, is left out.
        assertEquals(1, rows.size());
        assertEquals("YHS1", rows.get(0).get("FBILLNO"));
    }

    @Test
    public void tdsTaxSourcesWithTheirLand() {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) Rows.<TdsTaxSourceService>service("TdsTaxSourceService")
                .getTdsTaxSourceInfoBySbbId(100L).get("data");
        // TD002 sits under report 101, so only TD001 comes back, joined to its zh_CN land name.
        assertEquals(1, rows.size());
        assertEquals("厂区用地", rows.get(0).get("FLANDNAME"));
    }

    @Test
    public void taxSourceDetailByCategory() {
        Map<String, List<Map<String, Object>>> detail = (Map<String, List<Map<String, Object>>>) Rows
                .<CcxwsTaxSourceDetailService>service("CcxwsTaxSourceDetailService").getTaxSourceDetailBySbbId(100L).get("data");
        assertEquals("FC001", detail.get("fcscj").get(0).get("FNUMBER"));
        // A category with no rows maps to an empty list, not a missing key.
        assertEquals(0, detail.get("fcscz").size());
        assertEquals("TD001", detail.get("cztdsys").get(0).get("FNUMBER"));
        // The yhs list holds the same single source that getYhsTaxSourceInfoBySbbId returns.
        assertEquals(1, detail.get("yhs").size());
    }

    @Test
    public void writeBackSetsEditingOnTheListedDeclarationsOnly() {
        // Only ids in the list are written back; report 101 keeps its declared status.
        Rows.<DraftWriteBackService>service("DraftWriteBackService").writeBackDeclareReportByField(Arrays.asList(100L));
        assertEquals("editing", Rows.query("select fdeclarestatus from t_tctb_declare_main where fid = 100").get(0).get("FDECLARESTATUS"));
        assertEquals("declared", Rows.query("select fdeclarestatus from t_tctb_declare_main where fid = 101").get(0).get("FDECLARESTATUS"));
    }
}
