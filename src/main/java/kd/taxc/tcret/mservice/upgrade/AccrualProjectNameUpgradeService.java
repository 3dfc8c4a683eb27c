/*
 * Fills in missing zh_CN project-name rows in t_tcret_accrual_entry_l for accrual entries whose
 * item number matches a record in one of three source tables. For each source, it first collects
 * ids of entries that have no localized row and whose source record has localized rows. It then
 * joins those ids back to the source's zh_CN row to read the name, and batch-inserts one localized
 * row per result. beforeExecuteSqlWithResult runs this work, times it, and packs the log text into
 * an UpgradeResult.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 计提分录项目名称多语言数据升级
 * 
 */
public class AccrualProjectNameUpgradeService extends AbstractUpgradeFormPlugin {
	private static final Log LOGGER = LogFactory.getLog(InvoiceNameUpgradeService.class);

	/**
	 * The first query lists entries lacking a localized row; the house-rental and property-tax
	 * variants also filter ftaxitem through their %s placeholder, while this one has no
	 * placeholder.
	 */
	private static final String SQL_SELECT1 = "select fentryid from t_tcret_accrual_entry where fitemno in (select fnumber from t_tdm_tds_basic_info where fid in (select fid from t_tdm_tds_basic_info_l)) and fentryid not in (select fentryid from t_tcret_accrual_entry_l)";
	private static final String SQL_SELECT2 = "select fentryid from t_tcret_accrual_entry where fitemno in (select fleasecontractno from t_tdm_house_rental_info where fid in (select fid from t_tdm_house_rental_info_l)) and ftaxitem = '%s' and fentryid not in (select fentryid from t_tcret_accrual_entry_l)";
	private static final String SQL_SELECT3 = "select fentryid from t_tcret_accrual_entry where fitemno in (select fnumber from t_tdm_fcs_basic_info where fid in (select fid from t_tdm_fcs_basic_info_l)) and ftaxitem = '%s' and fentryid not in (select fentryid from t_tcret_accrual_entry_l)";
	/**
	 * These queries take a comma-joined entry id list in %s and return each entry with the zh_CN
	 * name of its matched source record.
	 */
	private static final String SQL_SELECTSQL1 = "select fentryid,fname from t_tcret_accrual_entry f inner join t_tdm_tds_basic_info m on m.fnumber = f.fitemno inner join t_tdm_tds_basic_info_l n on m.fid = n.fid where n.flocaleid = 'zh_CN' and fentryid in (%s)";
	private static final String SQL_SELECTSQL2 = "select fentryid,fbuildingname from t_tcret_accrual_entry f inner join t_tdm_house_rental_info m on m.fleasecontractno = f.fitemno inner join t_tdm_house_rental_info_l n on m.fid = n.fid where n.flocaleid = 'zh_CN' and fentryid in (%s)";
	private static final String SQL_SELECTSQL3 = "select fentryid,fname from t_tcret_accrual_entry f inner join t_tdm_fcs_basic_info m on m.fnumber = f.fitemno inner join t_tdm_fcs_basic_info_l n on m.fid = n.fid where n.flocaleid = 'zh_CN' and fentryid in (%s)";
	/**
	 * Each row holds a generated primary key, the entry id, the locale zh_CN and the copied
	 * project name.
	 */
	private static final String SQL_INSERT1 = "insert into t_tcret_accrual_entry_l (fpkid,fentryid,flocaleid,fprojectname) values (?,?,?,?)";

	@Override
	protected IUpgradeService getService() {
		return this;
	}

	@Override
	protected Log getLogger() {
		return LOGGER;
	}

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		boolean success = true;
		String log = SUCCESS_INFO;
		String el = SUCCESS_INFO;
		addLog(INFO, "DATA UPGRADE START");
		long start = System.currentTimeMillis();
		try {
			update();
		} catch (Throwable t) {
			success = true;
			// On failure the log keeps currentData with the error text, and the error info adds
			// the full stack trace.
			log = currentData + '\n' + ERROR_INFO + '\n';
			el = currentData + '\n' + getStackTraceMessage(t);
			LOGGER.error(ERROR_INFO, t);
		}
		// %S upper-cases the formatted elapsed-millisecond value, which leaves its digits
		// unchanged.
		addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - start));
		logs.append(log);
		logs.append('\n');
		result.setLog(logs.toString());
		result.setSuccess(success);
		result.setEl("");
		result.setErrorInfo(el);
		return result;
	}

	private void update() {
		// These localized labels are matched against ftaxitem for the house-rental and
		// property-tax sources respectively.
		String czjz = ResManager.loadKDString("从租计征", "AccrualProjectNameUpgradeService_2", "taxc-tcret-mservice");
		String cjjz = ResManager.loadKDString("从价计征", "AccrualProjectNameUpgradeService_3", "taxc-tcret-mservice");
		// 土地使用税基础信息
		updateTable("t_tdm_tds_basic_info", SQL_SELECT1, "",
				SQL_SELECTSQL1, "FNAME");
		// 房屋出租信息
		updateTable("t_tdm_house_rental_info", SQL_SELECT2, czjz,
				SQL_SELECTSQL2, "FBUILDINGNAME");
		// 房产税基础信息
		updateTable("t_tdm_fcs_basic_info", SQL_SELECT3, cjjz,
				SQL_SELECTSQL3, "FNAME");
	}

	/**
	 * The name parameter is the result-column key read from each row of the second query, such as
	 * FNAME or FBUILDINGNAME.
	 */
	private void updateTable(String tableName, String sql1, String item, String sql2, String name) {
		// The source is skipped without error when either the base table or its _l table is absent
		// in the taxc route.
		if (DB.exitsTable(DBRoute.of("taxc"), tableName) && DB.exitsTable(DBRoute.of("taxc"), tableName + "_l")) {
			// 缺少多语言数据的分录
			List<Map<String, Object>> query1 = DBUtils.query(String.format(sql1, item));
			// An empty first result stops here, so no IN clause with an empty list is ever built.
			if (EmptyCheckUtils.isNotEmpty(query1)) {
				// 需要补充的项目名称
				List<Map<String, Object>> query2 = DBUtils.query(String.format(sql2,
						StringUtils.join(query1.stream().map(s -> s.get("FENTRYID")).toArray(), ",")));
				// 批量插入多语言数据
				List<Object[]> paramList = new ArrayList<>(10);
				// One id is generated per joined row; an entry matching two source records with
				// zh_CN names yields two rows and takes two ids.
				String[] ids = DB.genStringIds("", query2.size());
				int i = 0;
				for (Map<String, Object> map : query2) {
					// The index i advances together with the loop, pairing row k with ids[k].
					paramList.add(new Object[] { ids[i++], map.get("FENTRYID"), "zh_CN",
							map.get(name) });
				}
				// The batch is skipped when the join returned no zh_CN names.
				if (EmptyCheckUtils.isNotEmpty(paramList)) {
					DBUtils.executeBatch("taxc", SQL_INSERT1, paramList);
				}
			}
		}
	}

}
