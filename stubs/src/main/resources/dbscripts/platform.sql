-- 平台及其他应用（tctb、tpo、tdm、tcwat、bastax、bdtaxr）的表：替身用的最简结构，首次连接时建立缺少的表
CREATE SEQUENCE IF NOT EXISTS t_id_seq START WITH 1000000;
CREATE TABLE IF NOT EXISTS t_bos_coderule (fentity VARCHAR(100) PRIMARY KEY, fvalue BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_rolepermitem (froleid VARCHAR(50), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_bdtaxr_sysparam (fappid VARCHAR(50), fkey VARCHAR(50), forgid BIGINT, fvalue VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_bdtaxr_template_dynrow (ftemplateid BIGINT, fentity VARCHAR(100), fstartrow INT, PRIMARY KEY (ftemplateid, fentity));
CREATE TABLE IF NOT EXISTS t_bdtaxr_source_mapping (fid BIGINT PRIMARY KEY, fsbbid BIGINT, ftaxsourcetype VARCHAR(50), ftaxsourceid BIGINT, ftaxtype VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_bastax_taxorg (fid BIGINT PRIMARY KEY, forg BIGINT, ftaxpayer VARCHAR(200), funifiedsocialcode VARCHAR(50));
-- 纳税信息（申报表）tcvat_nsrxx
CREATE TABLE IF NOT EXISTS t_tctb_declare_main (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(10), fnsrtype VARCHAR(50),
  forg BIGINT, fskssqq DATE, fskssqz DATE, fbqybtse DECIMAL(23,2) DEFAULT 0, fmaindataid BIGINT DEFAULT 0, ftaxsourceid BIGINT, fsbbid BIGINT,
  fdeclarestatus VARCHAR(50), fcreator BIGINT, fauditor BIGINT, fmodifier BIGINT, fauditdate TIMESTAMP, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  fnsrsbh VARCHAR(50), fnsrmc VARCHAR(200), fewblxh VARCHAR(50), ftemplateid BIGINT, ftaxlimit VARCHAR(20), fdatatype VARCHAR(10), fsblx VARCHAR(10), fdeclaredate DATE);
CREATE TABLE IF NOT EXISTS t_tctb_declare_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fynse DECIMAL(23,2) DEFAULT 0, fjmse DECIMAL(23,2) DEFAULT 0,
  fyjse DECIMAL(23,2) DEFAULT 0, fbqdybtse DECIMAL(23,2) DEFAULT 0);
-- 税种登记：印花税税目
CREATE TABLE IF NOT EXISTS t_tctb_tax_main (fid BIGINT PRIMARY KEY, forgid BIGINT, ftaxationsys INT DEFAULT 1);
CREATE TABLE IF NOT EXISTS t_tctb_yhs_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fperiod VARCHAR(20), ftaxrateid BIGINT, feffectivedate DATE, fexpirydate DATE);
CREATE TABLE IF NOT EXISTS t_tpo_tcsd_taxrateentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, frate DECIMAL(19,6) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tpo_tcsd_taxrateentry_l (fpkid VARCHAR(36) PRIMARY KEY, fentryid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_tpo_taxdeduction (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fsecondcode VARCHAR(50), fname VARCHAR(200));
-- 计提底稿
CREATE TABLE IF NOT EXISTS t_tpo_declare_main_tsd (fid BIGINT PRIMARY KEY, forgid BIGINT, ftaxtype INT, ftemplatetype VARCHAR(50), fskssqq DATE, fskssqz DATE);
-- 税源：房产、出租、土地
CREATE TABLE IF NOT EXISTS t_tdm_fcs_basic_info (fid BIGINT PRIMARY KEY, forg BIGINT, fnumber VARCHAR(50), ftaxpaylimit VARCHAR(20),
  foriginalvalue DECIMAL(23,2) DEFAULT 0, fdeductionratio DECIMAL(10,4) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tdm_fcs_basic_info_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_tdm_house_rental_info (fid BIGINT PRIMARY KEY, forg BIGINT, fleasecontractno VARCHAR(50), ffcsbyhirelimit VARCHAR(20),
  fmonthlyrent DECIMAL(23,2) DEFAULT 0, ftaxauthority BIGINT);
CREATE TABLE IF NOT EXISTS t_tdm_house_rental_info_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fbuildingname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_tdm_tds_basic_info (fid BIGINT PRIMARY KEY, forgid BIGINT, fnumber VARCHAR(50), ftaxtimelimit VARCHAR(20),
  farea DECIMAL(23,2) DEFAULT 0, funittax DECIMAL(19,4) DEFAULT 0, flandgrade VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_tdm_tds_basic_info_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(200));
-- 污染物、固体废物
CREATE TABLE IF NOT EXISTS t_tdm_pollution_basedata (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fstatus VARCHAR(1), fcreatorid BIGINT, fmodifierid BIGINT,
  fenable VARCHAR(1), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmasterid BIGINT, forgid BIGINT, fwrwname VARCHAR(200), fstartdate DATE, fenddate DATE,
  fwrwlb BIGINT, fswrwzl BIGINT, fwrwmc BIGINT, fwrwpfljsff VARCHAR(50), fpfknum VARCHAR(50), fzszm BIGINT, fpwxkznum VARCHAR(50), fscjyszx VARCHAR(200),
  fsthjzgbm VARCHAR(200), fmark VARCHAR(200), fpfksszgswjg BIGINT, fjingdumiao VARCHAR(20), fweidumiao VARCHAR(20), fjingdu VARCHAR(20), fjingdufen VARCHAR(20),
  fweidu VARCHAR(20), fweidufen VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_tdm_pollution_basedata_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_tdm_solid_waste_info (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fpollutiondataid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tdm_solidwaste_info_tp (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fpollutiondataid BIGINT DEFAULT 0);
-- 水资源税申报
CREATE TABLE IF NOT EXISTS t_tcwat_declare_a_tax (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50), fewblxh VARCHAR(50), fbqynse DECIMAL(23,2) DEFAULT 0,
  fbqjmse DECIMAL(23,2) DEFAULT 0, fbqyjse DECIMAL(23,2) DEFAULT 0, fbqybtse DECIMAL(23,2) DEFAULT 0);
-- 土地增值税：项目、旧房转让（尾盘销售）税源登记
CREATE TABLE IF NOT EXISTS t_tdm_tdzzs_project (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(200), faddress VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_tdm_tdzzs_wpxssw (fid BIGINT PRIMARY KEY, forg BIGINT, ftdzzsxm BIGINT, fstartdate DATE, fenddate DATE, fybtse DECIMAL(23,2) DEFAULT 0,
  fmaindataid BIGINT DEFAULT 0, fsbbbillno VARCHAR(50), fbillno VARCHAR(50), fbillstatus VARCHAR(10), fcreator BIGINT, fauditor BIGINT, fmodifier BIGINT,
  fauditdate TIMESTAMP, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fsblimit VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_tdm_tdzzs_wpxssw_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fptzz DECIMAL(23,2) DEFAULT 0, ffptzz DECIMAL(23,2) DEFAULT 0,
  fqtlxfc DECIMAL(23,2) DEFAULT 0, fhj VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_tdm_tdzzs_wpxssw_jm (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fhoutype VARCHAR(20), ftaxdeduction BIGINT);
