package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Copies rows of four tax-source entities into t_tcret_ccxws_zb_hb, for each ccxws declaration
 * that has no rows there yet.
 */
public class CcxwsZbHbUpgradePlugin extends AbstractUpgradeFormPlugin {
	private static final Log LOGGER = LogFactory.getLog(CcxwsZbHbUpgradePlugin.class);
	private static final String TCRET_CCXWS_ZB_FCS_CJ = "tcret_ccxws_zb_fcs_cj";
	private static final String TCRET_CCXWS_ZB_FCS_CZ = "tcret_ccxws_zb_fcs_cz";
	private static final String TCRET_CCXWS_ZB_TDS = "tcret_ccxws_zb_tds";
	private static final String TCRET_CCXWS_ZB_YHS = "tcret_ccxws_zb_yhs";
	private static final String TCVAT_NSRXX = "tcvat_nsrxx";
	private static final String T_TCRET_CCXWS_ZB_HB = "t_tcret_ccxws_zb_hb";

	/**
	 * sbbid and seqno must stay in this list, because rows are grouped and sorted by them.
	 */
	private static final String FIELDS = "id,sbbid,ewblxh,ewblname,seqno,taxtype,sm,sl,startdate,enddate,jsyj,ynse,jmse,yjse,ybse";

	/**
	 * The column order must match the Object[] built in update().
	 */
	private static final String ZLB_INSERT_STR = "insert into " + T_TCRET_CCXWS_ZB_HB + " (FID,FEWBLXH,FEWBLNAME,FSBBID,"
			+ "FSEQNO,FTAXTYPE,FSM,FSL,FSTARTDATE,FENDDATE,FJSYJ,FYNSE,FJMSE,FYJSE,FYBSE) "
			+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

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
			log = currentData + '\n' + ERROR_INFO + '\n';
			el = currentData + '\n' + getStackTraceMessage(t);
			LOGGER.error(ERROR_INFO, t);
		}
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
		List<String> entitys = Arrays.asList(TCRET_CCXWS_ZB_FCS_CJ, TCRET_CCXWS_ZB_FCS_CZ, TCRET_CCXWS_ZB_TDS, TCRET_CCXWS_ZB_YHS);
		List<DynamicObject> accounts = new ArrayList<>(256);
		for (String number : entitys) {
			Boolean isExist = metaIsExist(number);
			// One missing entity ends the whole update before any insert, so nothing is written.
			if (!isExist) {
				addLog(ERROR, String.format("The %s is not exist!", number));
				return;
			}
			DynamicObjectCollection entityRows = QueryServiceHelper.query(number, FIELDS, QFilter.isNotNull("id").toArray());
			accounts.addAll(entityRows);
		}
		// This is only a log message. The load below goes through the ORM.
		addLog(INFO, "select * from t_tctb_declare_main where fnsrtype = 'ccxws'");
		QFilter filter = new QFilter("type", "=", "ccxws");
		DynamicObject[] sbbList = BusinessDataServiceHelper.load(TCVAT_NSRXX, "id,maindataid,declarestatus,billstatus,billno", filter.toArray());
		addLog(INFO, String.format("Update range size: %d", sbbList.length));
		if(EmptyCheckUtils.isNotEmpty(sbbList)) {
			addLog(INFO, "select FID,FSBBID from " +T_TCRET_CCXWS_ZB_HB);
			List<Map<String,Object>> zbhbList = DBUtils.query("select FID,FSBBID from " +T_TCRET_CCXWS_ZB_HB);
			// Declarations that already have merged rows are skipped, so a rerun only fills the
			// rest. String.valueOf lets the ids be compared as strings.
			Set<String> zbhbIds = zbhbList.stream().map(a->String.valueOf(a.get("FSBBID"))).collect(Collectors.toSet());
			Map<String, List<DynamicObject>> sbbidGroup = accounts.stream().collect(Collectors.groupingBy(a -> a.getString("sbbid")));
			List<List<Object[]>> valueList = new ArrayList<>(sbbList.length);
			for (DynamicObject sbbObject : sbbList) {
				String sbbid = sbbObject.getString("id");
				if(!zbhbIds.contains(sbbid)){
					List<DynamicObject> taxsourceList = sbbidGroup.get(sbbid);
					if(EmptyCheckUtils.isNotEmpty(taxsourceList)){
						List<Object[]> itemList = new ArrayList<>(taxsourceList.size());
						// Sorts numerically by seqno, and a non-numeric value counts as 0. For
						// example, "10", "2" and "x" sort as "x", "2", "10". List.sort is stable,
						// so ties keep query order.
						taxsourceList.sort(Comparator.comparing(a -> Integer.valueOf(StringUtil.isNumeric(a.getString("seqno")) ? a.getString("seqno"): "0")));
						int i = 0;
						for (DynamicObject taxSource : taxsourceList) {
							// FEWBLXH gets the 1-based position after sorting, such as 1, 2, 3.
							// The source seqno goes to FSEQNO.
							itemList.add(new Object[]{
									DBUtils.getLongId(T_TCRET_CCXWS_ZB_HB),
									String.valueOf(i + 1), taxSource.getString("ewblname"), taxSource.getString("sbbid"), taxSource.getString("seqno"), taxSource.getString("taxtype"), taxSource.getString("sm"), taxSource.getString("sl"), taxSource.getDate("startdate"), taxSource.getDate("enddate"), taxSource.getBigDecimal("jsyj"), taxSource.getBigDecimal("ynse"), taxSource.getBigDecimal("jmse"), taxSource.getBigDecimal("yjse"), taxSource.getBigDecimal("ybse")});
							i++;
						}
						if(itemList.size() > 0){
							valueList.add(itemList);
						}
					}
				}
			}
			if(EmptyCheckUtils.isNotEmpty(valueList)){
				addLog(INFO, String.format("insert into t_tcret_ccxws_zb_hb batch size is: %d", valueList.size()));
				for (List<Object[]> objects : valueList) {
					// Each declaration gets its own new transaction. A failed batch rolls back
					// only that declaration's rows and is logged, and the others go on. Its rows
					// are still missing, so a later run picks it up again.
					try (TXHandle txHandle = TX.requiresNew()) {
						try {
							DBUtils.executeBatch(ZLB_INSERT_STR, objects);
						} catch (Throwable t) {
							txHandle.markRollback();
							LOGGER.error(ERROR_INFO, t);
							addLog(ERROR, getStackTraceMessage(t));
						}
					}
				}
			}
		}
	}
}
