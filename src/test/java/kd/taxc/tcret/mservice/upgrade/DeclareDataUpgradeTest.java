/*
 * Seeds tables with SQL inserts, runs one upgrade service by name through
 * beforeExecuteSqlWithResult, then reads tables back and compares them with expected rows. Each
 * test follows the same path: Rows.load for input, run for the service call and its success
 * checks, then rows or Rows.query for output. Expected strings are the printed list of row maps,
 * so they depend on each select's column order, each query's order by, and how values print:
 * amounts with two decimals, dates as yyyy-MM-dd and nulls as null.
 */
package kd.taxc.tcret.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tcret.Rows;

/**
 * 申报数据升级：按平台的调用方式执行，检查写入的行
 */
public class DeclareDataUpgradeTest {

    /**
     * Start and end date literals for the first and second quarter of 2022, spliced into VALUES
     * lists so one constant fills two adjacent date columns.
     */
    private static final String Q1 = "DATE '2022-01-01',DATE '2022-03-31'";
    private static final String Q2 = "DATE '2022-04-01',DATE '2022-06-30'";

    @BeforeEach
    void setUp() {
        // Several assertions count or list whole tables, such as three declare entries, 23 wpsy
        // rows and a single source mapping, so they depend on every test starting without rows
        // left by another test.
        Rows.fresh();
    }

    /** errorInfo 带堆栈时失败 */
    private static UpgradeResult run(String name) {
        // The four arguments passed below are the same fixed values for every service, so these
        // tests cover no behaviour that depends on them.
        IUpgradeService service = Rows.service(name);
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "none.sql");
        assertTrue(result.isSuccess());
        // Only null or the exact text SUCCESS passes; any other error text fails the test and
        // becomes the assertion message, so the failure report shows it.
        assertTrue(result.getErrorInfo() == null || "SUCCESS".equals(result.getErrorInfo()), result.getErrorInfo());
        return result;
    }

    private static String rows(String sql) {
        // Rows are compared as the whole list's toString, so one assertion checks values, column
        // order and row order together.
        return Rows.query(sql).toString();
    }

    @Test
    void ccxwsZbHb() {
        // Declarations 101 and 102 are of type ccxws and 103 of type yhs; 101 has rows in the
        // fcs_cj and tds tables, 102 and 103 only in zb_yhs, and 102 already has one hb row.
        Rows.load("insert into t_tctb_declare_main (fid,fnsrtype) values (101,'ccxws'),(102,'ccxws'),(103,'yhs')",
                "insert into t_tcret_ccxws_zb_fcs_cj (fid,fsbbid,fewblname,fseqno,ftaxtype,fsm,fsl,fstartdate,fenddate,fjsyj,fynse,fybse)"
                        + " values (1,'101','房产税','2','房产税','从价计征','0.012'," + Q1 + ",1000,12,12)",
                "insert into t_tcret_ccxws_zb_tds (fid,fsbbid,fewblname,fseqno,ftaxtype,fsm) values (2,'101','土地','1','城镇土地使用税','一级')",
                "insert into t_tcret_ccxws_zb_yhs (fid,fsbbid,fseqno,ftaxtype) values (3,'102','1','印花税'),(4,'103','1','印花税')",
                "insert into t_tcret_ccxws_zb_hb (fid,fsbbid,ftaxtype) values (5,'102','印花税')");
        run("CcxwsZbHbUpgradePlugin");
        // For 101 the combined rows take fewblxh from fseqno, so the tds row (seqno 1) sorts ahead
        // of the house-tax row (seqno 2) although it was inserted second. Amounts the tds row
        // lacks read back as 0.00, while its missing rate and start date stay null.
        assertEquals("[{FEWBLXH=1, FEWBLNAME=土地, FSEQNO=1, FTAXTYPE=城镇土地使用税, FSM=一级, FSL=null, FSTARTDATE=null, FJSYJ=0.00, FYBSE=0.00},"
                + " {FEWBLXH=2, FEWBLNAME=房产税, FSEQNO=2, FTAXTYPE=房产税, FSM=从价计征, FSL=0.012, FSTARTDATE=2022-01-01, FJSYJ=1000.00, FYBSE=12.00}]",
                rows("select fewblxh,fewblname,fseqno,ftaxtype,fsm,fsl,fstartdate,fjsyj,fybse from t_tcret_ccxws_zb_hb where fsbbid = '101' order by fewblxh"));
        // Outside 101 the table ends with only the row 102 already had: nothing from zb_yhs is
        // added for 102 or for the yhs-type declaration 103.
        assertEquals("[{FSBBID=102}]", rows("select fsbbid from t_tcret_ccxws_zb_hb where fsbbid <> '101'"));
    }

    @Test
    void tcretQueryReport() {
        // Declaration 201 has no entry rows; 202 already has an fcs entry, and its only hb row is
        // urban land use tax.
        Rows.load("insert into t_tctb_declare_main (fid,fnsrtype) values (201,'ccxws'),(202,'ccxws')",
                "insert into t_tcret_declare_entry (fentryid,fid,ftaxtype) values (1,202,'fcs')",
                "insert into t_tcret_ccxws_zb_hb (fid,fsbbid,ftaxtype,fstartdate,fenddate,fynse,fjmse,fyjse,fybse) values"
                        + " (1,'201','房产税'," + Q1 + ",10,1,2,7),(2,'201','房产税'," + Q1 + ",20,0,0,20),"
                        + " (3,'201','印花税',DATE '2022-03-01',DATE '2022-03-31',3,0,0,3),(4,'202','城镇土地使用税',null,null,9,0,0,9)");
        assertEquals("财行税分录税种数据同步成功", run("TcretQueryReportUpgradePlugin").getLog());
        // The two house-tax rows of 201 merge into one fcs entry: fynse 10+20=30, fjmse 1+0=1, and
        // fbqybtse 27, which matches both the fybse sum 7+20 and 30-1-2. The stamp-tax row becomes
        // a yhs entry with its own March start date. 202 keeps just its existing fcs entry with
        // zero amounts and no start date, and gets nothing for its land-use-tax row.
        assertEquals("[{FID=201, FTAXTYPE=fcs, FSKSSQQ=2022-01-01, FYNSE=30.00, FJMSE=1.00, FBQYBTSE=27.00},"
                + " {FID=201, FTAXTYPE=yhs, FSKSSQQ=2022-03-01, FYNSE=3.00, FJMSE=0.00, FBQYBTSE=3.00},"
                + " {FID=202, FTAXTYPE=fcs, FSKSSQQ=null, FYNSE=0.00, FJMSE=0.00, FBQYBTSE=0.00}]",
                rows("select fid,ftaxtype,fskssqq,fynse,fjmse,fbqybtse from t_tcret_declare_entry order by fid,ftaxtype"));
        // A second run logs that the data was already synced and adds no rows, so the entry count
        // stays at 3.
        assertEquals("财行税分录税种数据已被同步过", run("TcretQueryReportUpgradePlugin").getLog());
        assertEquals(3, Rows.query("select fentryid from t_tcret_declare_entry").size());
    }

    @Test
    void tcretQueryReportNew() {
        // Row 2's tax name has stray spaces, and 302 has one land-use-tax row plus one row whose
        // tax name the mapping does not know.
        Rows.load("insert into t_tctb_declare_main (fid,fnsrtype) values (301,'ccxws'),(302,'ccxws')",
                "insert into t_tcret_ccxws_zb_hb (fid,fsbbid,ftaxtype,fstartdate,fenddate,fynse,fjmse,fyjse,fybse) values"
                        + " (1,'301','房产税'," + Q1 + ",10,1,2,7),(2,'301',' 房 产税'," + Q1 + ",20,0,0,20),"
                        + " (3,'302','城镇土地使用税',DATE '2022-01-01',DATE '2022-06-30',9,0,0,9),(4,'302','未知税',null,null,1,0,0,1)");
        String log = run("TcretQueryReportUpgradeNewPlugin").getLog();
        // Uses contains rather than equals, so the log may carry other lines; the unknown name
        // must appear in the success line, which ends with a newline.
        assertTrue(log.contains("财行税分录税种数据同步成功,异常税种名称：未知税\n"), log);
        // The spaced name still merges into 301's fcs entry (30, 1 and 27, as in
        // tcretQueryReport), the land-use-tax row maps to cztdsys, and the unknown tax gets no
        // entry at all.
        assertEquals("[{FID=301, FTAXTYPE=fcs, FSKSSQQ=2022-01-01, FYNSE=30.00, FJMSE=1.00, FBQYBTSE=27.00},"
                + " {FID=302, FTAXTYPE=cztdsys, FSKSSQQ=2022-01-01, FYNSE=9.00, FJMSE=0.00, FBQYBTSE=9.00}]",
                rows("select fid,ftaxtype,fskssqq,fynse,fjmse,fbqybtse from t_tcret_declare_entry order by fid"));
        // A rerun logs that no sync is needed and leaves the two entries as they were.
        assertTrue(run("TcretQueryReportUpgradeNewPlugin").getLog().contains("财行税分录税种数据无需同步"));
        assertEquals(2, Rows.query("select fentryid from t_tcret_declare_entry").size());
    }

    @Test
    void szysDeclareQuery() {
        // 401 has no entry and a zero fbqybtse; 402 and 403 already have entries. In the a_tax
        // table the rows with fewblxh sum hold each declaration's totals, and 401 also has a
        // detail row 1 with the same amounts.
        Rows.load("insert into t_tctb_declare_main (fid,fnsrtype,fbqybtse) values (401,'szys_a',0),(402,'szys_b',0),(403,'szys_a',5)",
                "insert into t_tctb_declare_entry (fentryid,fid,fynse) values (1,402,70),(2,403,5)",
                "insert into t_tcwat_declare_a_tax (fid,fsbbid,fewblxh,fbqynse,fbqjmse,fbqyjse,fbqybtse) values"
                        + " (1,'401','sum',100,10,20,70),(2,'401','1',100,10,20,70),(3,'402','sum',80,0,0,80),(4,'403','sum',5,0,0,5)");
        run("SzysDeclareQueryUpgradeService");
        // 401's new entry takes the sum row alone (100, 10, 20, 70); adding its detail row too
        // would give 200. The existing entries of 402 and 403 are left as loaded, so 402 keeps 70
        // although its sum row says 80.
        assertEquals("[{FID=401, FYNSE=100.00, FJMSE=10.00, FYJSE=20.00, FBQDYBTSE=70.00}, {FID=402, FYNSE=70.00, FJMSE=0.00, FYJSE=0.00, FBQDYBTSE=0.00},"
                + " {FID=403, FYNSE=5.00, FJMSE=0.00, FYJSE=0.00, FBQDYBTSE=0.00}]",
                rows("select fid,fynse,fjmse,fyjse,fbqdybtse from t_tctb_declare_entry order by fid"));
        // The main rows do take fbqybtse from the sum row: 401 goes from 0 to 70, 402 from 0 to
        // 80, and 403 stays 5.
        assertEquals("[{FID=401, FBQYBTSE=70.00}, {FID=402, FBQYBTSE=80.00}, {FID=403, FBQYBTSE=5.00}]",
                rows("select fid,fbqybtse from t_tctb_declare_main order by fid"));
    }

    @Test
    void ccxwsInfoDate() {
        // Info rows 501 and 502 share sbbid 5001 but differ in fislslf; fsbbid is numeric here and
        // text in the hb table. 5002 has hb rows but no info row, and 5004's hb row has no dates.
        Rows.load("insert into t_tcret_ccxws_info (fid,fsbbid,fislslf) values (501,5001,'1'),(502,5001,'0'),(503,5003,'1'),(504,5004,'1')",
                "insert into t_tcret_ccxws_zb_hb (fid,fsbbid,fstartdate,fenddate) values (1,'5001'," + Q2 + "),(2,'5001'," + Q1 + "),"
                        + " (3,'5002',DATE '2021-01-01',DATE '2021-12-31'),(4,'5004',null,null)");
        run("TcretCcxwsInfoDateUpgradeService");
        // Only 501 gets a period: the earliest start (Q1, 2022-01-01) and the latest end (Q2,
        // 2022-06-30) over both 5001 rows, although Q2 was inserted first. 502 with fislslf 0, 503
        // with no hb rows and 504 with null hb dates all stay null.
        assertEquals("[{FID=501, FSKSSQQ=2022-01-01, FSKSSQZ=2022-06-30}, {FID=502, FSKSSQQ=null, FSKSSQZ=null}, {FID=503, FSKSSQQ=null, FSKSSQZ=null},"
                + " {FID=504, FSKSSQQ=null, FSKSSQZ=null}]",
                rows("select fid,fskssqq,fskssqz from t_tcret_ccxws_info order by fid"));
    }

    @Test
    void fcsTdsSourceDetail() {
        String cols = " (fid,fsbbid,fnumber,fskssqq,fskssqz,fisxgm,fsourceid) values ";
        // In each table a row with fisxgm 0 carries the source id and rows with fisxgm 1 start at
        // 0.
        Rows.load("insert into t_tcret_pbt_tds_sum" + cols + "(1,601,'T1'," + Q1 + ",'0',77),(2,601,'T1'," + Q1 + ",'1',0),(3,601,'T1'," + Q2 + ",'1',0)",
                "insert into t_tcret_pbt_fcs_price_sum" + cols + "(4,601,'F1'," + Q1 + ",'0',88),(5,601,'F1'," + Q1 + ",'1',0)",
                "insert into t_tcret_pbt_fcs_hire_sum" + cols + "(6,602,'H1'," + Q1 + ",'0',99),(7,602,'H1'," + Q1 + ",'1',0),(8,603,'H1'," + Q1 + ",'1',0)");
        run("FcsTdsSourceDetailUpgradeService");
        // A fisxgm 1 row takes the source id of the fisxgm 0 row with the same fsbbid and period:
        // row 2 gets 77, while row 3, in Q2, finds no match and keeps 0.
        assertEquals("[{FID=1, FSOURCEID=77}, {FID=2, FSOURCEID=77}, {FID=3, FSOURCEID=0}]", rows("select fid,fsourceid from t_tcret_pbt_tds_sum order by fid"));
        assertEquals("[{FID=4, FSOURCEID=88}, {FID=5, FSOURCEID=88}]", rows("select fid,fsourceid from t_tcret_pbt_fcs_price_sum order by fid"));
        // Row 8 differs from row 6 only by fsbbid (603 against 602), so it keeps 0 while row 7
        // gets 99.
        assertEquals("[{FID=6, FSOURCEID=99}, {FID=7, FSOURCEID=99}, {FID=8, FSOURCEID=0}]", rows("select fid,fsourceid from t_tcret_pbt_fcs_hire_sum order by fid"));
    }

    @Test
    void tdzzsWpxs() {
        // Sale record 701 is linked by fsbbbillno to declaration 700, 702 has no link, and 703
        // already has a declaration row under its own id. The 23 entry rows for 701 are generated
        // at once, row x holding fptzz x, ffptzz 2x and fhj 3x.
        Rows.load("insert into t_tdm_tdzzs_project (fid,fnumber,fname,faddress) values (71,'P1','尾盘项目','深圳')",
                "insert into t_bastax_taxorg (fid,forg,ftaxpayer,funifiedsocialcode) values (1,1,'甲公司','91440300X')",
                "insert into t_tctb_declare_main (fid,fbillno,fnsrtype) values (700,'SBB-1','ccxws'),(703,'WP-3','latwp')",
                "insert into t_tdm_tdzzs_wpxssw (fid,forg,ftdzzsxm,fstartdate,fenddate,fybtse,fsbbbillno,fbillno,fbillstatus,fsblimit) values"
                        + " (701,1,71," + Q1 + ",50,'SBB-1','WP-1','C','quarter'),(702,1,71," + Q2 + ",0,null,'WP-2','A','quarter'),"
                        + " (703,1,71,null,null,0,null,'WP-3','A','quarter')",
                "insert into t_tdm_tdzzs_wpxssw_entry (fentryid,fid,fseq,fptzz,ffptzz,fqtlxfc,fhj) select 7000 + x, 701, x, x, 2 * x, 0, 3 * x from system_range(1, 23)",
                "insert into t_tdm_tdzzs_wpxssw_jm (fentryid,fid,fseq,fhoutype,ftaxdeduction) values (1,701,1,'ptzz',9),(2,701,2,'fptzz',8)");
        run("TdzzsWpxsUpgradePlugin");
        // 701's new declaration copies org, amount, bill number and status from the sale record,
        // takes the project as tax source and the taxpayer code and name from the tax-org row for
        // org 1, and uses the period end 2022-03-31 as declare date.
        assertEquals("[{FID=701, FNSRTYPE=latwp, FORG=1, FSKSSQQ=2022-01-01, FBQYBTSE=50.00, FTAXSOURCEID=71, FBILLNO=WP-1, FBILLSTATUS=C,"
                + " FNSRSBH=91440300X, FNSRMC=甲公司, FTEMPLATEID=1616046770893214720, FTAXLIMIT=quarter, FDECLAREDATE=2022-03-31}]",
                rows("select fid,fnsrtype,forg,fskssqq,fbqybtse,ftaxsourceid,fbillno,fbillstatus,fnsrsbh,fnsrmc,ftemplateid,ftaxlimit,fdeclaredate"
                        + " from t_tctb_declare_main where fid = 701"));
        // The new row's fsbbid points at the declaration found through SBB-1; 702 has no
        // fsbbbillno and gets null, and 703, which already existed, is not inserted a second time.
        assertEquals("[{FID=701, FSBBID=700, FBILLNO=WP-1}, {FID=702, FSBBID=null, FBILLNO=WP-2}, {FID=703, FSBBID=null, FBILLNO=WP-3}]",
                rows("select fid,fsbbid,fbillno from t_tctb_declare_main where fid > 700 order by fid"));
        assertEquals("[{FSBBID=701, FPRONUMBER=P1, FPRONAME=尾盘项目, FPROADDRESS=深圳}]",
                rows("select fsbbid,fpronumber,fproname,fproaddress from t_tcret_tdzzs_base_tax where fsbbid = '701'"));
        // c counts the whole table, so 23 rows means only 701's entries were copied; row 23
        // carries 23, 46 and 69.
        assertEquals("[{C=23, FEWBLXH=23, FPTZZ=23.00, FFPTZZ=46.00, FHJ=69.00}]",
                rows("select (select count(*) from t_tcret_tdzzs_wpsy_tax) c,fewblxh,fptzz,ffptzz,fhj from t_tcret_tdzzs_wpsy_tax where fsbbid = '701' and fewblxh = '23'"));
        // The fjmse values equal fptzz and ffptzz of entry row 23 (23 and 46), not the column
        // totals over all 23 rows (276 and 552); the deduction values 9 and 8 pass through.
        assertEquals("[{FSBBID=701, FHOUTYPE=fptzz, FTAXDEDUCTION=8, FJMSE=46.00}, {FSBBID=701, FHOUTYPE=ptzz, FTAXDEDUCTION=9, FJMSE=23.00}]",
                rows("select fsbbid,fhoutype,ftaxdeduction,fjmse from t_tcret_wp_jm_entry order by fhoutype"));
        // Exactly one mapping, from declaration 700 to source 701; 702 and 703 have no linked
        // declaration and get none.
        assertEquals("[{FSBBID=700, FTAXSOURCETYPE=tcvat_nsrxx, FTAXSOURCEID=701, FTAXTYPE=tdzzs}]",
                rows("select fsbbid,ftaxsourcetype,ftaxsourceid,ftaxtype from t_bdtaxr_source_mapping"));
    }

    @Test
    void yhsTaxSource() {
        // Main data 901 points at declaration 950 (declared, C, SBB-950), while 902 has fsbbid 0.
        Rows.load("insert into t_tcret_declare_main (fid,fsbbid) values (901,950),(902,0)",
                "insert into t_tctb_declare_main (fid,fnsrtype,fmaindataid,fdeclarestatus,fbillstatus,fbillno) values (950,'ccxws',901,'declared','C','SBB-950')",
                "insert into t_tcret_sycj_yhsxx (fid,fdatasource,forg,ftaxitem,fskssqq,fskssqz,ftaxlimit,fcalctaxamount,fgathernumber,fserialno,fmaindataid,"
                        + "fdeclarestatus,fsbbbillstatus,fsbbbillno) values (801,'system',1,11," + Q1 + ",'quarter',100,'G1','S1',901,'editing','A','OLD'),"
                        + " (802,'useradd',1,12," + Q1 + ",'quarter',200,'G2',null,902,'declared','C','SBB-X'),(803,'fromacc',1,13,null,null,null,0,'G3',null,901,'editing','A',null)");
        run("YhsTaxSourceUpgradePlugin");
        List<Map<String, Object>> sources = Rows.query("select fid,fdatasource,fgathernumber,fmaindataid,fdeclarestatus,fsbbbillstatus,fsbbbillno"
                + " from t_tcret_sycj_yhsxx order by fid");
        // 801's gather number is replaced by a generated one, so the test reads it back instead of
        // predicting it and only checks that it differs from G1.
        String newGather = (String) sources.get(0).get("FGATHERNUMBER");
        assertNotEquals("G1", newGather);
        // 801 switches from system to fromacc and takes status and bill number from declaration
        // 950 instead of its own editing, A and OLD. 802, whose main row has fsbbid 0, gets
        // maindataid 0 and empty statuses but keeps SBB-X. 803, already fromacc, is unchanged.
        assertEquals("[{FID=801, FDATASOURCE=fromacc, FGATHERNUMBER=" + newGather + ", FMAINDATAID=901, FDECLARESTATUS=declared, FSBBBILLSTATUS=C, FSBBBILLNO=SBB-950},"
                + " {FID=802, FDATASOURCE=useradd, FGATHERNUMBER=G2, FMAINDATAID=0, FDECLARESTATUS=, FSBBBILLSTATUS=, FSBBBILLNO=SBB-X},"
                + " {FID=803, FDATASOURCE=fromacc, FGATHERNUMBER=G3, FMAINDATAID=901, FDECLARESTATUS=editing, FSBBBILLSTATUS=A, FSBBBILLNO=null}]", sources.toString());
        List<Map<String, Object>> tz = Rows.query("select fid,fdatasource,forg,ftaxitem,fskssqz,fbillstatus,fdeclaretype,ftaxlimit,fcalctaxamount,fserialno,fgathernumber"
                + " from t_tcret_yhs_tz");
        // One ledger row is built from 801's values before the change (data source system, gather
        // G1, serial S1); its id is generated, so it is read back as well.
        assertEquals("[{FID=" + tz.get(0).get("FID") + ", FDATASOURCE=system, FORG=1, FTAXITEM=11, FSKSSQZ=2022-03-31, FBILLSTATUS=A, FDECLARETYPE=aqsb,"
                + " FTAXLIMIT=quarter, FCALCTAXAMOUNT=100.00, FSERIALNO=S1, FGATHERNUMBER=G1}]", tz.toString());
        // The link row ties 801's new gather number to that ledger row's id and keeps the tax item
        // and amount.
        assertEquals("[{FTAXITEM=11, FCALCTAXAMOUNT=100.00, FTAXSOURCENO=" + newGather + ", FORIGNALID=" + tz.get(0).get("FID") + "}]",
                rows("select ftaxitem,fcalctaxamount,ftaxsourceno,forignalid from t_tcret_yhs_tz_fb"));
    }

    @Test
    void yhsTzSyxxBillno() {
        // 901 has a null bill number and 902 a single space, with 901 created later than 902; 911
        // has an empty string.
        Rows.load("insert into t_tcret_yhs_tz (fid,fbillno,fcreatetime,fskssqq) values (901,null,'2022-02-01',DATE '2022-01-01'),"
                        + " (902,' ','2022-01-01',DATE '2022-01-01'),(903,'TZ-X','2021-01-01',null)",
                "insert into t_tcret_sycj_yhsxx (fid,fbillno,fcreatetime) values (911,'','2022-01-01'),(912,'SY-X',null)");
        run("YhsTzSyxxBillnoUpgradeService");
        // Missing and blank numbers are filled in creation-time order: 902 (January) gets 000001
        // and 901 (February) 000002, each after the table's prefix; an existing number such as
        // TZ-X stays.
        assertEquals("[{FID=901, FBILLNO=TCRET_YHS_TAX_ACCOUNT-000002}, {FID=902, FBILLNO=TCRET_YHS_TAX_ACCOUNT-000001}, {FID=903, FBILLNO=TZ-X}]",
                rows("select fid,fbillno from t_tcret_yhs_tz order by fid"));
        // The source-info table numbers on its own, so 911 starts again at 000001; 912 keeps SY-X.
        assertEquals("[{FID=911, FBILLNO=TCRET_YHS_TAX_SOURCE_INFO-000001}, {FID=912, FBILLNO=SY-X}]",
                rows("select fid,fbillno from t_tcret_sycj_yhsxx order by fid"));
    }
}
