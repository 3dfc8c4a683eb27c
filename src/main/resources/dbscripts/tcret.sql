-- 财产和行为税（tcret）的表，首次连接时建立缺少的表
-- 计提底稿分录
CREATE TABLE IF NOT EXISTS t_tcret_accrual_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fitemno VARCHAR(50), ftaxitem VARCHAR(200),
  fprojectname VARCHAR(200), ftaxsourceid BIGINT DEFAULT 0, ftaxlimit VARCHAR(20) DEFAULT ' ', fjsyj DECIMAL(23,2) DEFAULT 0, fsl DECIMAL(19,6) DEFAULT 0,
  fynse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_accrual_entry_l (fpkid VARCHAR(36) PRIMARY KEY, fentryid BIGINT, flocaleid VARCHAR(10), fprojectname VARCHAR(200));
-- 印花税：税源信息、台账、台账与税源的关联
CREATE TABLE IF NOT EXISTS t_tcret_sycj_yhsxx (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcreatetime TIMESTAMP, fdatasource VARCHAR(20), forg BIGINT,
  ftaxitem BIGINT, fskssqq DATE, fskssqz DATE, fvoucherno VARCHAR(50), fvoucherdate DATE, fdeductioncode VARCHAR(50), fcalctaxamount DECIMAL(23,2) DEFAULT 0,
  fdeclaretype VARCHAR(20), ftaxation VARCHAR(20), fverifyrate DECIMAL(19,6) DEFAULT 0, fverifybasis DECIMAL(23,2) DEFAULT 0, fserialno VARCHAR(50),
  ftaxlimit VARCHAR(20), fgathernumber VARCHAR(50), fmaindataid BIGINT DEFAULT 0, fdeclarestatus VARCHAR(50), fsbbbillstatus VARCHAR(10), fsbbbillno VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_tcret_yhs_tz (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcreatetime TIMESTAMP, fdatasource VARCHAR(20), forg BIGINT,
  ftaxitem BIGINT, fskssqq DATE, fskssqz DATE, fbillstatus VARCHAR(10), fvoucherno VARCHAR(50), fvoucherdate DATE, fdeclaretype VARCHAR(20),
  ftaxlimit VARCHAR(20), ftaxation VARCHAR(20), fverifyrate DECIMAL(19,6) DEFAULT 0, fcalctaxamount DECIMAL(23,2) DEFAULT 0, fdeductioncode VARCHAR(50),
  fserialno VARCHAR(50), fgathernumber VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_tcret_yhs_tz_fb (fid BIGINT PRIMARY KEY, forg BIGINT, ftaxitem BIGINT, fskssqq DATE, fskssqz DATE, fvoucherno VARCHAR(50),
  fvoucherdate DATE, fdeclaretype VARCHAR(20), ftaxlimit VARCHAR(20), ftaxation VARCHAR(20), fverifyrate DECIMAL(19,6) DEFAULT 0,
  fcalctaxamount DECIMAL(23,2) DEFAULT 0, fdeductioncode VARCHAR(50), ftaxsourceno VARCHAR(50), forignalid BIGINT, fcreatetime TIMESTAMP);
-- 财行税申报：主表、分录、税源汇总、合并主表、减免明细、信息
CREATE TABLE IF NOT EXISTS t_tcret_declare_main (fid BIGINT PRIMARY KEY, fsbbid BIGINT, forg BIGINT, fskssqq DATE, fskssqz DATE);
CREATE TABLE IF NOT EXISTS t_tcret_declare_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, ftaxtype VARCHAR(50), fskssqq DATE, fskssqz DATE,
  fynse DECIMAL(23,2) DEFAULT 0, fjmse DECIMAL(23,2) DEFAULT 0, fyjse DECIMAL(23,2) DEFAULT 0, fbqybtse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_pbt_fcs_price_sum (fid BIGINT PRIMARY KEY, fsbbid BIGINT, fnumber VARCHAR(50), fskssqq DATE, fskssqz DATE,
  fsourceid BIGINT DEFAULT 0, fisxgm VARCHAR(1) DEFAULT '0', fjsyj DECIMAL(23,2) DEFAULT 0, fynse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_pbt_fcs_hire_sum (fid BIGINT PRIMARY KEY, fsbbid BIGINT, fnumber VARCHAR(50), fskssqq DATE, fskssqz DATE,
  fsourceid BIGINT DEFAULT 0, fisxgm VARCHAR(1) DEFAULT '0', fjsyj DECIMAL(23,2) DEFAULT 0, fynse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_pbt_tds_sum (fid BIGINT PRIMARY KEY, fsbbid BIGINT, fnumber VARCHAR(50), fskssqq DATE, fskssqz DATE,
  fsourceid BIGINT DEFAULT 0, fisxgm VARCHAR(1) DEFAULT '0', fjsyj DECIMAL(23,2) DEFAULT 0, fynse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_ccxws_zb_hb (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50), fewblxh VARCHAR(50), fewblname VARCHAR(200), fseqno VARCHAR(50),
  ftaxtype VARCHAR(50), fsm VARCHAR(200), fsl VARCHAR(50), fstartdate DATE, fenddate DATE, fjsyj DECIMAL(23,2) DEFAULT 0, fynse DECIMAL(23,2) DEFAULT 0,
  fjmse DECIMAL(23,2) DEFAULT 0, fyjse DECIMAL(23,2) DEFAULT 0, fybse DECIMAL(23,2) DEFAULT 0);
-- 原各税种主表：从价、从租、土地、印花税
CREATE TABLE IF NOT EXISTS t_tcret_ccxws_zb_fcs_cj (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50), fewblxh VARCHAR(50), fewblname VARCHAR(200), fseqno VARCHAR(50),
  ftaxtype VARCHAR(50), fsm VARCHAR(200), fsl VARCHAR(50), fstartdate DATE, fenddate DATE, fjsyj DECIMAL(23,2) DEFAULT 0, fynse DECIMAL(23,2) DEFAULT 0,
  fjmse DECIMAL(23,2) DEFAULT 0, fyjse DECIMAL(23,2) DEFAULT 0, fybse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_ccxws_zb_fcs_cz (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50), fewblxh VARCHAR(50), fewblname VARCHAR(200), fseqno VARCHAR(50),
  ftaxtype VARCHAR(50), fsm VARCHAR(200), fsl VARCHAR(50), fstartdate DATE, fenddate DATE, fjsyj DECIMAL(23,2) DEFAULT 0, fynse DECIMAL(23,2) DEFAULT 0,
  fjmse DECIMAL(23,2) DEFAULT 0, fyjse DECIMAL(23,2) DEFAULT 0, fybse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_ccxws_zb_tds (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50), fewblxh VARCHAR(50), fewblname VARCHAR(200), fseqno VARCHAR(50),
  ftaxtype VARCHAR(50), fsm VARCHAR(200), fsl VARCHAR(50), fstartdate DATE, fenddate DATE, fjsyj DECIMAL(23,2) DEFAULT 0, fynse DECIMAL(23,2) DEFAULT 0,
  fjmse DECIMAL(23,2) DEFAULT 0, fyjse DECIMAL(23,2) DEFAULT 0, fybse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_ccxws_zb_yhs (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50), fewblxh VARCHAR(50), fewblname VARCHAR(200), fseqno VARCHAR(50),
  ftaxtype VARCHAR(50), fsm VARCHAR(200), fsl VARCHAR(50), fstartdate DATE, fenddate DATE, fjsyj DECIMAL(23,2) DEFAULT 0, fynse DECIMAL(23,2) DEFAULT 0,
  fjmse DECIMAL(23,2) DEFAULT 0, fyjse DECIMAL(23,2) DEFAULT 0, fybse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_ccxws_jm (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50), fewblxh VARCHAR(50), ftaxtype VARCHAR(50), fjmxzdm VARCHAR(200),
  fjmse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_ccxws_info (fid BIGINT PRIMARY KEY, fsbbid BIGINT, fislslf VARCHAR(1), fskssqq DATE, fskssqz DATE);
-- 规则分录（过滤条件）
CREATE TABLE IF NOT EXISTS t_tcret_lvat_rule_entry (fentryid BIGINT PRIMARY KEY, ftable BIGINT, fconditionjson VARCHAR(4000), ffiltercondition VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_tcret_rule_fcczzj_entry (fentryid BIGINT PRIMARY KEY, ftable BIGINT, ffconditionjson VARCHAR(4000), ffiltercondition VARCHAR(4000));
-- 污染物基础资料
CREATE TABLE IF NOT EXISTS t_tcret_pollution_basedat (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fstatus VARCHAR(1), fcreatorid BIGINT, fmodifierid BIGINT,
  fenable VARCHAR(1), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmasterid BIGINT, forgid BIGINT, fstartdate DATE, fenddate DATE, fpfknum VARCHAR(50),
  fpwxkznum VARCHAR(50), fscjyszx VARCHAR(200), fsthjzgbm VARCHAR(200), fpfksszgswjg BIGINT, fjingdumiao VARCHAR(20), fweidumiao VARCHAR(20),
  fjingdu VARCHAR(20), fjingdufen VARCHAR(20), fweidu VARCHAR(20), fweidufen VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_tcret_pollution_basedat_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_tcret_pollution_wrwmc (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fwrwlb BIGINT, fswrwzl BIGINT, fwrwmc BIGINT,
  fzszm BIGINT, fwrwpfljsff VARCHAR(50), fmark VARCHAR(200));
-- 土地增值税尾盘销售申报：基础信息、收入、减免
CREATE TABLE IF NOT EXISTS t_tcret_tdzzs_base_tax (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50), fewblxh VARCHAR(50), fewblname VARCHAR(200),
  fpronumber VARCHAR(50), fproname VARCHAR(200), fproaddress VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_tcret_tdzzs_wpsy_tax (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50), fewblxh VARCHAR(50), fptzz DECIMAL(23,2) DEFAULT 0,
  ffptzz DECIMAL(23,2) DEFAULT 0, fqtlxfc DECIMAL(23,2) DEFAULT 0, fhj DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_tcret_wp_jm_entry (fid BIGINT PRIMARY KEY, fsbbid BIGINT, fhoutype VARCHAR(20), ftaxdeduction BIGINT, fjmse DECIMAL(23,2) DEFAULT 0);
-- 财行税申报表模板的动态行：合并主表从第 1 行起，减免明细从第 1 行起
MERGE INTO t_bdtaxr_template_dynrow KEY (ftemplateid, fentity) VALUES (1562467431541196800, 'tcret_ccxws_zb_hb', 1);
MERGE INTO t_bdtaxr_template_dynrow KEY (ftemplateid, fentity) VALUES (1562467431541196800, 'tcret_ccxws_jm', 1);
