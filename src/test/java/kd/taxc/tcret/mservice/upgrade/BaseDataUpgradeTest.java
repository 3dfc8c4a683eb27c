/*
 * Runs upgrade services, looked up by name, against rows loaded into a fresh database, then
 * compares tables as "a,b;c,d" strings. Most go through beforeExecuteSqlWithResult and must report
 * SUCCESS in errorInfo; the two permission services go through afterExecuteSqlWithResult. The
 * cases cover moving pollution base data into new tables, filling references and names in solid
 * waste and accrual rows, renaming invoice type text in rule entries, and adding permission items
 * to roles that hold related ones.
 */
package kd.taxc.tcret.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tcret.Rows;

/**
 * 基础资料、计提明细与权限项的数据升级
 */
public class BaseDataUpgradeTest {

    @BeforeEach
    void fresh() {
        Rows.fresh();
    }

    /** 行写成 "a,b;c,d" */
    private static String rows(String sql) {
        // String.valueOf prints SQL nulls as "null" and a blank string as itself, so a single
        // space shows up in the expected text.
        return Rows.query(sql).stream().map(r -> r.values().stream().map(String::valueOf)
                .collect(Collectors.joining(","))).collect(Collectors.joining(";"));
    }

    /** 平台升级前调用；出错时也返回成功，故同时查 errorInfo */
    private static void before(String name) {
        UpgradeResult result = Rows.<IUpgradeService>service(name).beforeExecuteSqlWithResult("1.0", "1", "taxc", "a.sql");
        assertTrue(result.isSuccess());
        assertEquals("SUCCESS", result.getErrorInfo());
    }

    private static void after(String name) {
        UpgradeResult result = Rows.<IUpgradeService>service(name).afterExecuteSqlWithResult("1.0", "1", "taxc", "a.sql");
        // errorInfo becomes the failure message when success is false.
        assertTrue(result.isSuccess(), result.getErrorInfo());
    }

    private static final String POLLUTION = "insert into t_tdm_pollution_basedata (fid,fnumber,fstatus,forgid,fpfksszgswjg,"
            + "fstartdate,fenddate,fwrwlb,fswrwzl,fwrwmc,fzszm,fwrwpfljsff,fmark) values ";

    @Test
    void pollutionBaseData() {
        // Rows 1 and 2 share number WR01 in org 100; row 4 is already status A.
        Rows.load(POLLUTION + "(1,'WR01','C',100,200,'2020-01-01','2020-12-31',1215008151309769728,5,1215033989380037677,0,'A','m1'),"
                + "(2,'WR01','C',100,200,'2019-06-01',null,1215008151309769729,6,1215040271642025984,0,'B','m2'),"
                + "(3,'ZS01','C',100,200,'2020-01-01',null,1215008151309769730,7,8,0,'C','m3'),"
                + "(4,'WR02','A',100,200,'2020-01-01',null,1215008151309769729,7,8,0,'D','m4')",
                "insert into t_tdm_pollution_basedata_l values ('p1',1,'zh_CN','二氧化硫')");
        before("PollutionBaseDataUpgradePlugin");
        // Rows 1 and 2 merge into fid 1, taking row 2's earlier start 2019-06-01 and open end. Row
        // 4 is not moved, and ZS01 gains the suffix -ZS.
        assertEquals("1,WR01,C,100,200,2019-06-01,null;3,ZS01-ZS,C,100,200,2020-01-01,null", rows("select fid,fnumber,fstatus,"
                + "forgid,fpfksszgswjg,fstartdate,fenddate from t_tcret_pollution_basedat order by fid"));
        // Each moved old row yields one detail row under its merged fid, carrying its fmark, with
        // some id columns replaced or zeroed as listed.
        assertEquals("1,1215008151309769728,5,1342639924817457155,1580313732754455552,A,m1;"
                + "1,1215008151309769729,1221067502579091456,0,0,B,m2;"
                + "3,1215008151309769730,1221067502579091456,1221067502579091456,0,C,m3", rows("select fid,fwrwlb,fswrwzl,fwrwmc,fzszm,"
                + "fwrwpfljsff,fmark from t_tcret_pollution_wrwmc order by fid,fmark"));
        // Localized names are copied over unchanged.
        assertEquals("p1,1,zh_CN,二氧化硫", rows("select * from t_tcret_pollution_basedat_l"));
        // Every old row ends with status A, including merged row 2.
        assertEquals("A;A;A;A", rows("select fstatus from t_tdm_pollution_basedata order by fid"));
    }

    /** 同编码跨组织、同编码总树各得一个编号；再跑一次无事可做；新表已有同 fid 时整批回滚，旧行仍待升级 */
    @Test
    void pollutionBaseDataBranches() {
        // WR01 and ZS01 each occur in both org 100 and org 101.
        Rows.load(POLLUTION + "(1,'WR01','C',100,200,'2020-01-01',null,1,5,8,0,'A','m1'),(2,'WR01','C',101,200,'2020-01-01',null,1,5,8,0,'A','m2'),"
                + "(3,'ZS01','C',100,200,'2020-01-01',null,1215008151309769730,7,8,0,'C','m3'),"
                + "(4,'ZS01','C',101,200,'2020-01-01',null,1215008151309769730,7,8,0,'C','m4')");
        before("PollutionBaseDataUpgradePlugin");
        // The second run finds nothing left to move, so each fid keeps one detail row.
        before("PollutionBaseDataUpgradePlugin");
        // The same number in different orgs gets per-org suffixes: WR01-1-1, WR01-2-1, ZS01-1-ZS
        // and ZS01-2-ZS.
        assertEquals("1,WR01-1-1;2,WR01-2-1;3,ZS01-1-ZS;4,ZS01-2-ZS", rows("select fid,fnumber from t_tcret_pollution_basedat order by fid"));
        assertEquals("1,1;2,1;3,1;4,1", rows("select fid,count(*) from t_tcret_pollution_wrwmc group by fid order by fid"));
        // Pre-inserting fid 5 in the new table makes this run hit an existing key.
        Rows.load(POLLUTION + "(5,'WR05','C',100,200,'2020-01-01',null,1,5,8,0,'A','m5')", "insert into t_tcret_pollution_basedat (fid) values (5)");
        before("PollutionBaseDataUpgradePlugin");
        assertEquals("C,0", rows("select fstatus,(select count(*) from t_tcret_pollution_wrwmc where fid = 5) from t_tdm_pollution_basedata where fid = 5"));
    }

    @Test
    void solidWasteSource() {
        // WR01 is fid 11 and WR02 is fid 12 in the new table; the old rows reference pollution
        // data by these numbers.
        Rows.load("insert into t_tcret_pollution_basedat (fid,fnumber) values (11,'WR01'),(12,'WR02')",
                "insert into t_tdm_solid_waste_info values (1,'WR01',0),(2,'WR09',0),(3,'WR02',77)",
                "insert into t_tdm_solidwaste_info_tp values (1,'WR02',null)");
        before("SolidWasteSourceUpgradeService");
        // A 0 reference is filled from the matching number (WR01 → 11). WR09 has no match and
        // stays 0, and row 3 keeps its existing 77.
        assertEquals("1,11;2,0;3,77", rows("select fid,fpollutiondataid from t_tdm_solid_waste_info order by fid"));
        // A null reference in the tp table is filled too (WR02 → 12).
        assertEquals("1,12", rows("select fid,fpollutiondataid from t_tdm_solidwaste_info_tp"));
    }

    @Test
    void invoiceName() {
        // Row 2 holds the old text but has 999 in its second column, and it is left as is.
        Rows.load("insert into t_tcret_lvat_rule_entry values (1,1163062995127970816,'{\"v\":\"全电普票\"}','fname = ''全电普票'''),"
                + "(2,999,'全电普票','全电普票')",
                "insert into t_tcret_rule_fcczzj_entry values (1,1407439936361095168,'[全电专票]','全电专票 or 全电普票')");
        before("InvoiceNameUpgradeService");
        // In row 1, both the condition JSON and the filter text are rewritten, including text
        // inside quotes.
        assertEquals("1,{\"v\":\"数电票（普通发票）\"},fname = '数电票（普通发票）';2,全电普票,全电普票",
                rows("select fentryid,fconditionjson,ffiltercondition from t_tcret_lvat_rule_entry order by fentryid"));
        // Both invoice names in one filter are rewritten.
        assertEquals("[数电票（增值税专用发票）],数电票（增值税专用发票） or 数电票（普通发票）",
                rows("select ffconditionjson,ffiltercondition from t_tcret_rule_fcczzj_entry"));
    }

    /** 税源：土地 T01、出租 C01、房产 F01（组织 100），各有中文名称 */
    private static void sources() {
        Rows.load("insert into t_tdm_tds_basic_info (fid,forgid,fnumber,ftaxtimelimit) values (41,100,'T01','halfyear')",
                "insert into t_tdm_house_rental_info (fid,forg,fleasecontractno,ffcsbyhirelimit) values (21,100,'C01','month')",
                "insert into t_tdm_fcs_basic_info (fid,forg,fnumber,ftaxpaylimit) values (31,100,'F01','quarter')",
                "insert into t_tdm_tds_basic_info_l values ('a',41,'zh_CN','土地甲')",
                "insert into t_tdm_house_rental_info_l values ('b',21,'zh_CN','楼乙')",
                "insert into t_tdm_fcs_basic_info_l values ('c',31,'zh_CN','房丙')");
    }

    private static final String ENTRY = "insert into t_tcret_accrual_entry (fentryid,fid,fitemno,ftaxitem,fprojectname,ftaxsourceid) values ";

    @Test
    void accrualProjectName() {
        sources();
        // Entry 14 already has a zh_CN name, and F09 matches no source.
        Rows.load(ENTRY + "(11,1,'T01','一级',null,0),(12,1,'C01','从租计征',null,0),(13,1,'F01','从价计征',null,0),"
                + "(14,1,'F01','从价计征',null,0),(15,1,'F09','从价计征',null,0)",
                "insert into t_tcret_accrual_entry_l values ('x',14,'zh_CN','旧名')");
        before("AccrualProjectNameUpgradeService");
        // Names are looked up by item number across land, rental and house sources. Entry 14 keeps
        // 旧名, and 15 gets no row.
        assertEquals("11,zh_CN,土地甲;12,zh_CN,楼乙;13,zh_CN,房丙;14,zh_CN,旧名",
                rows("select fentryid,flocaleid,fprojectname from t_tcret_accrual_entry_l order by fentryid"));
    }

    @Test
    void fcsAccrualDetail() {
        sources();
        // Draft 1 belongs to org 100 with tax type 7, and draft 2 with 9. F02 is org 101's house.
        Rows.load("insert into t_tpo_declare_main_tsd (fid,forgid,ftaxtype) values (1,100,7),(2,100,9)",
                "insert into t_tdm_fcs_basic_info (fid,forg,fnumber,ftaxpaylimit) values (32,101,'F02','year')",
                "insert into t_tdm_fcs_basic_info_l values ('d',32,'zh_CN','房丁')",
                ENTRY + "(11,1,'F01','从价计征',null,null),(12,1,'C01','从租计征',null,0),(13,1,'X','从价计征','房丙',0),"
                + "(14,2,'X','一级','土地甲',0),(15,1,'F02','从价计征','房丁',0),(16,1,'F01','从价计征',null,99)");
        before("FcsAccrualdetailUpgradeService");
        // Entry 11's null source and entry 12's 0 are filled by number. Entries 13 and 14, whose
        // number X matches nothing, get the source that holds their project name. Entry 15 stays 0
        // with a blank limit because F02 belongs to another org, and 16 keeps 99 with a blank
        // limit.
        assertEquals("11,31,quarter;12,21,month;13,31,quarter;14,41,halfyear;15,0, ;16,99, ",
                rows("select fentryid,ftaxsourceid,ftaxlimit from t_tcret_accrual_entry order by fentryid"));
    }

    @Test
    void yhsAccrualDetailTaxLimit() {
        // Draft 1 is yhs for Q1 2024. Entries 11 and 12 have blank limits (' ' and ''), 13 already
        // has year, and 14 sits in the fcs draft.
        Rows.load("insert into t_tpo_declare_main_tsd values (1,100,8,'yhs','2024-01-01','2024-03-31'),(2,100,7,'fcs','2024-01-01','2024-03-31')",
                "insert into t_tctb_tax_main (fid,forgid) values (1,100)",
                "insert into t_tctb_yhs_entry values (1,1,1,'quarter',500,'2022-01-01','2099-12-31'),(2,1,2,'month',501,'2022-01-01','2023-12-31')",
                "insert into t_tpo_tcsd_taxrateentry_l values ('a',500,'zh_CN','购销合同'),('b',501,'zh_CN','借款合同')",
                "insert into t_tcret_accrual_entry (fentryid,fid,ftaxitem,ftaxlimit) values (11,1,'购销合同',' '),(12,1,'借款合同',''),"
                + "(13,1,'购销合同','year'),(14,2,'购销合同',' ')");
        before("YhsAccrualDetailTaxLimitUpgradeService");
        // 购销合同 (item 500, registered quarterly until 2099) gets quarter. 借款合同, whose monthly
        // registration ended on 2023-12-31, gets single. Entry 13 and the fcs entry 14 are
        // unchanged.
        assertEquals("11,quarter;12,single;13,year;14, ", rows("select fentryid,ftaxlimit from t_tcret_accrual_entry order by fentryid"));
    }

    private static final String PERM = "insert into t_perm_rolepermitem values ";

    private static String perms() {
        // Sorting by role, entity and item makes the comparison independent of insert order.
        return rows("select froleid,fentitytypeid,fpermitemid from t_perm_rolepermitem order by froleid,fentitytypeid,fpermitemid");
    }

    @Test
    void appendPermItem() {
        // r1 and r2 each hold two items on tcret_edit_sharingscheme; r3 holds one item on another
        // entity.
        Rows.load(PERM + "('r1','tcret_edit_sharingscheme','0=KX5+QVF5+R'),('r1','tcret_edit_sharingscheme','47156aff000000ac'),"
                + "('r2','tcret_edit_sharingscheme','4715e1f1000000ac'),('r2','tcret_edit_sharingscheme','47150e89000000ac'),"
                + "('r3','tcret_other','0=KX5+QVF5+R')");
        after("TcretAppendPermItemUpgradeService");
        // Only r1 gains 47150e89000000ac; r2 already holds it, and r3 is untouched.
        assertEquals("r1,tcret_edit_sharingscheme,0=KX5+QVF5+R;r1,tcret_edit_sharingscheme,47150e89000000ac;"
                + "r1,tcret_edit_sharingscheme,47156aff000000ac;r2,tcret_edit_sharingscheme,47150e89000000ac;"
                + "r2,tcret_edit_sharingscheme,4715e1f1000000ac;r3,tcret_other,0=KX5+QVF5+R", perms());
    }

    @Test
    void permItem() {
        // r1 holds 47156aff000000ac on tcret_pollution_basedata, and r2 holds 0=KX5+QVF5+R on both
        // declare entities.
        Rows.load(PERM + "('r1','tcret_pollution_basedata','47156aff000000ac'),('r2','tcret_yj_declare','0=KX5+QVF5+R'),"
                + "('r2','tcret_qs_declare','0=KX5+QVF5+R')");
        after("TcretPermItemUpgradeService");
        // r1 gains 4715a0df000000ac, and r2 gains 2+/GRX+Q1+5U on each of its two entities,
        // alongside the items they already held.
        assertEquals("r1,tcret_pollution_basedata,47156aff000000ac;r1,tcret_pollution_basedata,4715a0df000000ac;"
                + "r2,tcret_qs_declare,0=KX5+QVF5+R;r2,tcret_qs_declare,2+/GRX+Q1+5U;"
                + "r2,tcret_yj_declare,0=KX5+QVF5+R;r2,tcret_yj_declare,2+/GRX+Q1+5U", perms());
    }
}
